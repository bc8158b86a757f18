/*
 * TextWatcher that runs the given Runnable after every text change. Every mode branch runs it the
 * same way, so mode does not change the behaviour. The other two callbacks do nothing.
 */
package app.live;

import android.text.Editable;
import android.text.TextWatcher;

public final class RunOnChangeWatcher implements TextWatcher {
    public final int mode; public final Runnable r;
    public RunOnChangeWatcher(int mode, Runnable r) { this.mode = mode; this.r = r; }
    @Override
    public void afterTextChanged(Editable s) {
        switch(mode) {
            case 1: r.run(); break;
            case 0: r.run(); break;
            default: r.run(); break;
        }
    }
    @Override
    public void beforeTextChanged(CharSequence s, int st, int c, int after) { /* no-op */ }
    @Override
    public void onTextChanged(CharSequence s, int st, int c, int after) { /* no-op */ }
}
