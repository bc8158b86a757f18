package com.obtaza.ailive;

import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.live.ActionReceiver;
import app.live.ActionTask;
import app.live.AudioCapture;
import app.live.CancelableDialog;
import app.live.CheckedChangeHandler;
import app.live.CommercialCredentialStore;
import app.live.HttpClientFactory;
import app.live.LiveHelpers;
import app.live.PlaybackAttemptLedger;
import app.live.RequestBuilder;
import app.live.RuntimeStore;
import app.live.ServerAddress;
import app.live.VoiceCloneClickListener;
import app.live.VoiceProfileClient;
import app.live.WavPlayer;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Clones the merchant's own voice: a 3 to 30 s clip, recorded from the microphone through
 * AudioCapture or picked from a file, with the speaker's consent, is named and uploaded as a new
 * voice profile. Recording and uploading are refused while a live session runs.
 */
public final class VoiceCloneActivity extends AppCompatActivity {
    // Read by helpers only so that this class is initialized first.
    public static final int DEFAULT_FLAG = 0;
    public static final int REQUEST_CODE = 0;

    public String backendUrl = "";
    public CommercialCredentialStore authSession;
    public RequestBuilder merchant;
    public VoiceProfileClient cloneApi;
    public ExecutorService executor;
    public PlaybackAttemptLedger captureListener;
    public AudioCapture capture;
    public WavPlayer player;
    public WavPlayer previewPlayer;
    public ActionReceiver runtimeReceiver;
    public ActivityResultLauncher<String> audioPicker;

    /** The clip as a WAV file, recorded or picked, and its length. */
    public byte[] audioFile;
    public long durationMs;
    public byte[] sampleAudio;
    /** 1 records from the microphone, 2 takes a file. */
    public int step = 1;
    public boolean active;
    public boolean recording;
    public boolean listening;
    public boolean importing;
    public boolean uploading;
    public boolean processing;
    public boolean busy;
    public boolean submitting;
    public String blockReason = "";

    public String uploadId;
    public String referenceToken;
    public String uploadRequestId;
    public String submitRequestId;
    public ServerAddress cloneRequest;

    public CancelableDialog nameDialog;
    public CancelableDialog confirmDialog;
    public CheckBox consentCheckBox;
    public View recordButton;
    public View nextButton;
    public View submitButton;
    public View pickAudioButton;
    public View importProgress;
    public View recordPanel;
    public View filePanel;
    public TextView recordHintText;
    public TextView recordStatusText;
    public TextView timerText;
    public TextView audioNameView;
    public TextView audioInfoView;
    public TextView statusText;
    public TextView errorText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backendUrl = LiveHelpers.normalizeBaseUrl(getIntent().getStringExtra("voiceCloneBackendUrl"));
        authSession = new CommercialCredentialStore(this);
        merchant = authSession.getMerchant();
        cloneApi = new VoiceProfileClient(HttpClientFactory.defaultClient);
        executor = Executors.newSingleThreadExecutor();
        captureListener = new PlaybackAttemptLedger(14, this);
        player = new WavPlayer();
        previewPlayer = player;
        audioPicker = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onAudioPicked);
        setContentView(R.layout.activity_voice_clone);
        consentCheckBox = findViewById(R.id.vc_consent);
        recordButton = findViewById(R.id.vc_record);
        nextButton = findViewById(R.id.vc_next);
        submitButton = nextButton;
        pickAudioButton = findViewById(R.id.vc_pick_audio);
        importProgress = findViewById(R.id.vc_import_progress);
        recordPanel = findViewById(R.id.vc_record_panel);
        filePanel = findViewById(R.id.vc_file_panel);
        recordHintText = findViewById(R.id.vc_record_hint);
        recordStatusText = recordHintText;
        timerText = findViewById(R.id.vc_timer);
        audioNameView = findViewById(R.id.vc_audio_name);
        audioInfoView = findViewById(R.id.vc_audio_info);
        statusText = findViewById(R.id.vc_status);
        errorText = findViewById(R.id.vc_error);
        nextButton.setOnClickListener(new VoiceCloneClickListener(this, 0));
        findViewById(R.id.vc_close).setOnClickListener(new VoiceCloneClickListener(this, 1));
        findViewById(R.id.vc_source_record).setOnClickListener(new VoiceCloneClickListener(this, 2));
        findViewById(R.id.vc_source_file).setOnClickListener(new VoiceCloneClickListener(this, 3));
        recordButton.setOnClickListener(new VoiceCloneClickListener(this, 4));
        findViewById(R.id.vc_back).setOnClickListener(new VoiceCloneClickListener(this, 5));
        findViewById(R.id.vc_reset).setOnClickListener(new VoiceCloneClickListener(this, 7));
        pickAudioButton.setOnClickListener(v -> {
            if (!importing && !isBusy()) {
                audioPicker.launch("audio/*");
            }
        });
        consentCheckBox.setOnCheckedChangeListener(new CheckedChangeHandler(this, 0));
        runtimeReceiver = new ActionReceiver(3, this);
        recordHintText.setText(R.string.vc_record_hint);
        switchSource(1);
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
        listening = true;
        registerReceiver(runtimeReceiver, new IntentFilter("com.obtaza.ailive.RUNTIME_UPDATED"), RECEIVER_NOT_EXPORTED);
        refresh();
    }

    @Override
    public void onStop() {
        active = false;
        listening = false;
        unregisterReceiver(runtimeReceiver);
        if (recording) {
            stopRecording();
        }
        player.stop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (capture != null) {
            capture.stopRecording(0);
            capture = null;
        }
        if (nameDialog != null) {
            nameDialog.dismiss();
        }
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4101 && grantResults.length > 0 && grantResults[0] == 0) {
            startRecording();
        } else if (requestCode == 4101) {
            showStatus(getString(R.string.vc_mic_denied), true);
        }
    }

    public final boolean isLoggedIn() {
        String token = authSession.getToken();
        return token != null && !token.isEmpty() && merchant.isReady();
    }

    public final boolean isBusy() {
        return busy || submitting || uploading || processing || importing;
    }

    /** Checks again whether a live session blocks cloning, then redraws. */
    public final void refresh() {
        String androidId = Settings.Secure.getString(getContentResolver(), "android_id");
        blockReason = LiveHelpers.voiceCloneBlockReason(this, LiveHelpers.checkSessionRecovery(new RuntimeStore(this),
                authSession.getUsername(), androidId == null ? "" : androidId, ""));
        if (!blockReason.isEmpty() && recording) {
            stopRecording();
        }
        refreshControls();
    }

    public final void refreshControls() {
        boolean blocked = !blockReason.isEmpty();
        recordButton.setEnabled(!blocked && (recording || !isBusy()));
        pickAudioButton.setEnabled(!blocked && !isBusy());
        if (blocked) {
            showStatus(blockReason, true);
        }
        updateActionState();
    }

    public final void refreshState() {
        refreshControls();
    }

    public final boolean canSubmit() {
        return blockReason.isEmpty() && !recording && !isBusy() && audioFile != null && consentCheckBox.isChecked();
    }

    public final void setSubmitEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    public final void updateActionState() {
        setSubmitEnabled(canSubmit());
    }

    public final void switchSource(int source) {
        if (recording || isBusy()) {
            return;
        }
        step = source == 2 ? 2 : 1;
        recordPanel.setVisibility(step == 1 ? View.VISIBLE : View.GONE);
        filePanel.setVisibility(step == 2 ? View.VISIBLE : View.GONE);
        findViewById(R.id.vc_source_record).setSelected(step == 1);
        findViewById(R.id.vc_source_file).setSelected(step == 2);
        refreshState();
    }

    public final void goBack() {
        if (step == 2) {
            switchSource(1);
        } else {
            finish();
        }
    }

    public final void startRecording() {
        if (recording || !blockReason.isEmpty()) {
            return;
        }
        player.stop();
        deleteRecording();
        setError("");
        capture = new AudioCapture(captureListener);
        if (!capture.start()) {
            capture = null;
            showStatus(getString(R.string.vc_record_failed), true);
            return;
        }
        recording = true;
        resetTimer();
        recordStatusText.setText(R.string.vc_recording);
        recordButton.setAlpha(0.6f);
        showStatus("", false);
        refreshControls();
    }

    public final void stopRecording() {
        if (capture != null) {
            capture.stopRecording(0);
        }
        onCaptureStopped(0);
    }

    /** Takes what the recorder holds once it has stopped, by the user or by itself. */
    public final void onCaptureStopped(int reason) {
        AudioCapture stopped = capture;
        recording = false;
        capture = null;
        recordButton.setAlpha(1.0f);
        recordStatusText.setText(R.string.vc_record_hint);
        if (stopped != null) {
            audioFile = stopped.toWav();
            durationMs = Math.max(0L, app.live.AudioUtils.pcmDurationMillis(Math.max(0, audioFile.length - 44)));
            updateProgress(durationMs);
            resetPreview();
        }
        refreshControls();
    }

    public final void updateProgress(long elapsedMs) {
        long seconds = Math.max(0L, elapsedMs) / 1000L;
        timerText.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
    }

    public final void resetTimer() {
        updateProgress(0L);
    }

    public final void resetRecordingState() {
        if (capture != null) {
            capture.stopRecording(0);
            capture = null;
        }
        recording = false;
        resetTimer();
    }

    public final void deleteRecording() {
        audioFile = null;
        durationMs = 0L;
        sampleAudio = null;
    }

    /** The clip can be listened to again before it is sent. */
    public final void resetPreview() {
        player.stop();
        sampleAudio = audioFile;
    }

    public final void onAudioPicked(Uri uri) {
        if (uri == null) {
            return;
        }
        String name = displayName(uri);
        importing = true;
        importProgress.setVisibility(View.VISIBLE);
        pickAudioButton.setEnabled(false);
        try {
            executor.execute(new ActionTask(4, this, uri, name));
        } catch (RejectedExecutionException e) {
            importing = false;
        }
    }

    public final String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
        }
        String last = uri.getLastPathSegment();
        return last == null ? "" : last;
    }

    public final String formatAudioName(String name) {
        return name == null || name.trim().isEmpty() ? getString(R.string.vc_audio_unnamed) : name.trim();
    }

    public final String describeAudioStatus(String status) {
        return describeStatus(status);
    }

    /** The text for a ViewUtils.validateAudioClip status other than "ready". */
    public final String describeStatus(String status) {
        switch (status) {
            case "too_large":
                return getString(R.string.vc_audio_too_large);
            case "invalid_duration":
                return getString(R.string.vc_audio_bad_duration);
            case "consent_required":
                return getString(R.string.vc_consent_required);
            default:
                return getString(R.string.vc_audio_missing);
        }
    }

    public final void showAudioError(String name, String message) {
        audioNameView.setText(formatAudioName(name));
        setError(message);
    }

    public final void setError(String message) {
        errorText.setText(message);
        errorText.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public final void showMessage(String message, boolean error) {
        showStatus(message, error);
    }

    public final void showStatus(String message, boolean error) {
        statusText.setTextColor(getColor(error ? R.color.status_error_text : R.color.text_muted));
        statusText.setText(message);
        statusText.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public final void setBusy(boolean value) {
        busy = value;
        refreshControls();
    }

    public final void setSubmitting(boolean value) {
        submitting = value;
        uploading = value;
        refreshControls();
    }

    public final void finishSuccess() {
        setResult(RESULT_OK);
        finish();
    }
}
