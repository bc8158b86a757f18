package actions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.common.RowCallback;
import app.live.ActionClickListener4;
import app.live.ContactQrCache;
import app.live.DistributorInfo;
import app.live.VoiceSlotsFragment;

import com.obtaza.ailive.LinkImportProgressActivity;
import com.obtaza.ailive.MainActivity;
import com.obtaza.ailive.MandatoryUpdateActivity;
import com.obtaza.ailive.R;
import com.obtaza.ailive.VoiceCloneActivity;

/**
 * The app's click actions on a screen; kind selects what a click on the view does with target.
 */
public final class ActivityClickAction implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActivityClickAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 3:
            case 5: {
                // The back buttons of the go-live guide (3) and of the legal page (5).
                ((Activity) target).finish();
                return;
            }
            case 6: {
                // Contact support: shows the cached contact of the backend, or loads it first.
                RowCallback callback = (RowCallback) target;
                LinkImportProgressActivity activity = (LinkImportProgressActivity) callback.owner;
                DistributorInfo cached = ContactQrCache.findEntry(activity.backendUrl);
                if (cached != null) {
                    callback.onEvent(cached);
                } else {
                    ContactQrCache.loadAsync(activity, activity.backendUrl, callback);
                }
                return;
            }
            case 7: {
                // The account button asks before logging out.
                MainActivity activity = (MainActivity) target;
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.logout_confirm_title)
                        .setMessage(R.string.logout_confirm_message)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.logout_confirm_action, null)
                        .create();
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(new ActionClickListener4(activity, 24, dialog));
                return;
            }
            case 8: {
                // Opens the download page of the mandatory update, when one is known.
                MandatoryUpdateActivity activity = (MandatoryUpdateActivity) target;
                if (!activity.downloadUrl.isEmpty()) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.downloadUrl)));
                }
                return;
            }
            case 9: {
                VoiceSlotsFragment fragment = (VoiceSlotsFragment) target;
                fragment.startActivity(new Intent(fragment.requireContext(), VoiceCloneActivity.class)
                        .putExtra("voiceCloneBackendUrl", fragment.merchantId));
                return;
            }
            default:
                // Kinds 3 and 5: the back button closes the screen.
                ((Activity) target).finish();
        }
    }
}
