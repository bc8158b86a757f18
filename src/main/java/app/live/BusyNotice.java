package app.live;

import android.content.Context;
import android.widget.Toast;

import com.obtaza.ailive.R;

/** Tells the user that a request is still running, so a tap starts nothing new. */
public final class BusyNotice {
    private BusyNotice() {
    }

    public static void show(Context context) {
        Toast.makeText(context, R.string.store_info_busy, Toast.LENGTH_SHORT).show();
    }
}
