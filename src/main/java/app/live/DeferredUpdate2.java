/*
 * Kind 0 marks a LiveStatusFragment's slot load as failed, stores flag as its network-error marker
 * and re-renders. Any other kind resets a ProfileFragment's status text to the unresolved-nickname
 * message and hides its expiry text.
 */
package app.live;

import androidx.fragment.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.obtaza.ailive.R;

/**
 * Applies a result to a fragment only if it still matches the fragment's current request id.
 */
public final class DeferredUpdate2 implements Runnable {
    public final int kind;
    public final Fragment target;
    public final int index;
    public final boolean flag;

    public DeferredUpdate2(Fragment fragment, int index, boolean success, int kind) {
        this.kind = kind;
        this.target = fragment;
        this.index = index;
        this.flag = success;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                LiveStatusFragment fragment = (LiveStatusFragment) target;
                // An index that no longer equals slotsRequestSeq belongs to an older request and
                // is dropped, so it cannot overwrite newer state.
                if (index == fragment.slotsRequestSeq) {
                    fragment.slotsFailed = true;
                    fragment.slotsNetworkError = flag;
                    fragment.renderUi();
                }
            }
            default -> {
                ProfileFragment fragment = (ProfileFragment) target;
                // Only a failed result (flag false) for the current dialogRequestId changes the
                // views. A success or a stale id returns at once.
                if (index != fragment.dialogRequestId || flag) {
                    return;
                }
                // The status text is set to full width and wrap-content height, and its background
                // is cleared before the message is shown.
                ViewGroup.LayoutParams params = fragment.statusText.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                fragment.statusText.setLayoutParams(params);
                fragment.statusText.setBackgroundResource(0);
                fragment.statusText.setText(R.string.channel_nickname_unresolved);
                fragment.expiryText.setVisibility(View.GONE);
            }
        }
    }
}
