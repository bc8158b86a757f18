package app.live;

import android.content.Context;

/**
 * Holder for a Context reference.
 */
public final class ContextHolder {
    /**
     * Stored as given; it is not converted to the application context.
     */
    public final Context mContext;

    public ContextHolder(Context context) {
        mContext = context;
    }
}
