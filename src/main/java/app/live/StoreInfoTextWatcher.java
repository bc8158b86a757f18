/*
 * TextWatcher for StoreInfoActivity that acts only in afterTextChanged; beforeTextChanged and
 * onTextChanged have no effect. Kind 0 marks a pending save and refreshes the summary, and any
 * other kind only refreshes the summary.
 */
package app.live;

import android.text.Editable;
import android.text.TextWatcher;

import com.obtaza.ailive.StoreInfoActivity;

public final class StoreInfoTextWatcher implements TextWatcher {
    public final int kind;
    public final StoreInfoActivity activity;

    public StoreInfoTextWatcher(StoreInfoActivity storeInfoActivity, int i) {
        this.kind = i;
        this.activity = storeInfoActivity;
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        switch (this.kind) {
        }
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        switch (this.kind) {
        }
    }

    private final void skipChangeOne(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void skipChangeTwo(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void skipChangeThree(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void skipChangeFour(int i, int i2, int i3, CharSequence charSequence) {
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        switch (this.kind) {
            case 0:
                StoreInfoActivity activity = this.activity;
                // Changes made while populating is set are ignored. Filling the fields
                // programmatically therefore neither marks a pending save nor refreshes the
                // summary.
                if (!activity.populating) {
                    activity.hasPendingSave = true;
                    activity.refreshSummary();
                    return;
                }
                return;
            default:
                StoreInfoActivity activity2 = this.activity;
                if (!activity2.populating) {
                    activity2.refreshSummary();
                    return;
                }
                return;
        }
    }
}
