/*
 * Routes clicks on the voice-clone screen by kind. Kind 0 validates the clip and opens a naming
 * bottom sheet whose cancel, confirm and dismiss actions are wired to other listeners; nameDialog
 * blocks a second sheet while one is stored. Kind 4 toggles recording after a permission check.
 * The default kind resets the recording, or goes back at step 2.
 */
package app.live;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtaza.ailive.VoiceCloneActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * VoiceCloneActivity 点击动作的统一实现：按 kind 分派到提交命名对话框、关闭页面、切换来源、
 * 录音开关、返回和重置录音等操作。
 */
public final class VoiceCloneClickListener implements View.OnClickListener {

    public final int kind;
    public final VoiceCloneActivity activity;

    public VoiceCloneClickListener(VoiceCloneActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        VoiceCloneActivity activity = this.activity;
        switch (kind) {
            case 0: {
                // The validator returns a status string: "ready" continues, "consent_required"
                // shows the consent text, and any other status is described by describeStatus.
                String v2 = ViewUtils.validateAudioClip(activity.audioFile, activity.durationMs,
                        activity.consentCheckBox.isChecked());
                if ("consent_required".equals(v2)) {
                    activity.showMessage(activity.getString(2131888205), true);
                } else if (!"ready".equals(v2)) {
                    activity.showMessage(activity.describeStatus(v2), true);
                } else if (activity.isLoggedIn() && ((List) activity.merchant.entries).contains("merchant.manage")) {
                    // 弹出编辑卡片填写音色名称，默认名称带当天日期
                    if (activity.audioFile != null && activity.nameDialog == null) {
                        View sf = activity.getLayoutInflater().inflate(2131558460, null);
                        CancelableDialog sd = ViewUtils.createBottomSheet(activity, sf);
                        EditText err2 = (EditText) sf.findViewById(2131363927);
                        TextView msg = (TextView) sf.findViewById(2131363924);
                        TextView bcan = (TextView) sf.findViewById(2131363935);
                        TextView bsure = (TextView) sf.findViewById(2131363952);
                        // The default name is built from today's date as MMdd; for example, 5
                        // March gives "0305".
                        err2.setText(activity.getString(2131888340,
                                new SimpleDateFormat("MMdd", Locale.CHINA).format(new Date())));
                        // Puts the cursor after the default name.
                        err2.setSelection(err2.length());
                        bcan.setOnClickListener(new ActionClickListener4(activity, 27, msg));
                        bsure.setOnClickListener(new VoiceCloneSubmitListener(activity, err2, msg, sd, bcan, bsure));
                        sd.setOnDismissListener(new ConnectDismissListener(activity, 0));
                        // The sheet is stored before show(), so a repeated tap sees it and
                        // returns.
                        activity.nameDialog = sd;
                        sd.show();
                    }
                } else {
                    activity.showMessage(activity.getString(2131888229), true);
                }
                break;
            }
            case 1: {
                int code = VoiceCloneActivity.DEFAULT_FLAG;
                activity.finish();
                break;
            }
            case 2: {
                int code = VoiceCloneActivity.DEFAULT_FLAG;
                activity.switchSource(1);
                break;
            }
            case 3: {
                int code = VoiceCloneActivity.DEFAULT_FLAG;
                activity.switchSource(2);
                break;
            }
            case 4:
                // A tap stops an active recording. Starting is blocked while uploading, processing
                // or busy.
                if (activity.recording) {
                    activity.stopRecording();
                } else if (!activity.uploading && !activity.processing && !activity.isBusy()) {
                    // 0 is PERMISSION_GRANTED. Without it, the audio permission is requested with
                    // code 4101 and recording does not start on this tap.
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") != 0) {
                        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.RECORD_AUDIO"}, 4101);
                    } else {
                        activity.startRecording();
                    }
                }
                break;
            case 5: {
                int code = VoiceCloneActivity.DEFAULT_FLAG;
                activity.goBack();
                break;
            }
            case 6: {
                int code = VoiceCloneActivity.DEFAULT_FLAG;
                activity.goBack();
                break;
            }
            default:
                // Nothing happens while uploading or processing. At step 2 the tap goes back
                // instead of resetting.
                if (!activity.uploading && !activity.processing) {
                    if (activity.step == 2) {
                        activity.goBack();
                    } else {
                        // The reset stops playback, deletes the file, zeroes the duration and
                        // timer, restores the hint and button, disables Next, clears the error and
                        // message, and then refreshes the state.
                        WavPlayer player = activity.player;
                        if (player != null) {
                            player.stop();
                        }
                        activity.deleteRecording();
                        activity.audioFile = null;
                        activity.durationMs = 0L;
                        activity.resetTimer();
                        activity.recordHintText.setText(2131888277);
                        activity.recordButton.setAlpha(1.0F);
                        activity.nextButton.setEnabled(false);
                        activity.setError("");
                        activity.showMessage("", false);
                        activity.refreshState();
                    }
                }
                break;
        }
    }
}
