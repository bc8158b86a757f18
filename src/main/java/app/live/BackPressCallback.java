/*
 * Swallows back presses with an empty handler while enabled; whether it does so depends on the
 * flag given here and any later setEnabled call.
 */
package app.live;

import androidx.activity.OnBackPressedCallback;

/** 拦截返回键，不做任何处理。 */
public final class BackPressCallback extends OnBackPressedCallback {
    public BackPressCallback(boolean enabled) { super(enabled); }

    @Override
    public final void handleOnBackPressed() {}
}
