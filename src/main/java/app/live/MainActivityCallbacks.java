package app.live;

import com.obtaza.ailive.MainActivity;

/**
 * Keeps the main activity for the two callback interfaces it implements.
 */
public final class MainActivityCallbacks implements z0.i_2, z0.h_2 {
    public final MainActivity activity;

    public MainActivityCallbacks(MainActivity activity) {
        this.activity = activity;
    }
}
