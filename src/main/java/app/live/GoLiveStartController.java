package app.live;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtaza.ailive.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;


/**
 * The parts that share this name, each built by its own constructor:
 * <ul>
 * <li>a channel quota form's duration inputs (constructor with the form's root view): slot holds
 * the days input and second the hours input, with preset day chips and the form's labels;</li>
 * <li>the contact QR image cache (constructor with a cache folder): slot holds the key of the image
 * kept in memory and payload its bytes; the image is also kept as one file in the folder;</li>
 * <li>the go-live start in flight (constructor with a Handler): payload holds the current start
 * request (a RetryingFetcher whose cursor takes the start's result, a RunQueue, once it has
 * settled) and slot the PlaybackAttemptLedger whose period is the Handler the result is posted on
 * (TaskRunnable, DeferredDispatch).</li>
 * </ul>
 */
public final class GoLiveStartController {
    /** Preset day counts of the duration chips; the first is the default. */
    public static final long[] periodDays = {30L, 90L, 180L, 365L};
    public static final long[] presetValues = periodDays;
    public static final int[] PRESET_IDS = {R.id.channel_duration_preset_0, R.id.channel_duration_preset_1,
            R.id.channel_duration_preset_2, R.id.channel_duration_preset_3};

    public final Object host;
    public Object slot;
    public Object payload;
    public Object second;
    /** A link import's result (SyncSnapshot.contentHash): the store info items it organized. */
    public Object items;

    public GoLiveStartController(View root) {
        this.host = root;
        this.slot = root.findViewById(R.id.channel_quota_start_input);
        this.second = root.findViewById(R.id.channel_quota_end_input);
    }

    /** The item that holds audio focus (AudioFocusHolder.owner): its service, the item and its player. */
    public GoLiveStartController(com.obtaza.ailive.AssistantForegroundService service, AudioTrackInfo item, android.media.MediaPlayer player) {
        this.host = item;
        this.slot = player;
        this.payload = service;
    }

    public GoLiveStartController(android.os.Handler handler) {
        this.host = handler;
        this.slot = new PlaybackAttemptLedger(0, handler);
    }

    public GoLiveStartController(File folder, Object loader, Object clock) {
        this.host = folder;
    }

    /** Sets the form's duration labels: its title, its hint and the unit after the days input. */
    public final void setStatusLabels(int titleRes, int hintRes, int unitRes) {
        View root = (View) host;
        ((TextView) root.findViewById(R.id.channel_duration_label)).setText(titleRes);
        ((TextView) root.findViewById(R.id.channel_duration_hint)).setText(hintRes);
        ((TextView) root.findViewById(R.id.channel_duration_unit)).setText(unitRes);
    }

    /** Marks the preset chip whose day count is in the days input, if any. */
    public final void updateDurationSelection() {
        View root = (View) host;
        long days = LiveHelpers.parseSecondsInput(((EditText) slot).getText());
        for (int i = 0; i < PRESET_IDS.length; i++) {
            root.findViewById(PRESET_IDS[i]).setSelected(periodDays[i] == days);
        }
    }

    /**
     * Fills each preset chip with its day count and, on tap, the days input; runs onChange after
     * every edit of either input and keeps the chip marks up to date.
     */
    public final void bindInputs(Runnable onChange) {
        View root = (View) host;
        for (int i = 0; i < PRESET_IDS.length; i++) {
            TextView chip = root.findViewById(PRESET_IDS[i]);
            chip.setText(root.getContext().getString(R.string.channel_duration_preset, periodDays[i]));
            chip.setOnClickListener(new FillTextClickListener(this, periodDays[i]));
        }
        EditText days = (EditText) slot;
        days.addTextChangedListener(new RunOnChangeWatcher(0, this::updateDurationSelection));
        days.addTextChangedListener(new RunOnChangeWatcher(1, onChange));
        ((EditText) second).addTextChangedListener(new RunOnChangeWatcher(1, onChange));
        updateDurationSelection();
    }

    /** Marks a start request settled with its result, unless it has settled already. */
    public static void finishStart(RetryingFetcher request, RunQueue result) {
        synchronized (request) {
            if (request.cursor == null) request.cursor = result;
        }
    }

    /**
     * On the main thread: a start's result arrives; only the current start's result is kept and
     * handed to the request's listener, if it still has one (else the request is let go).
     */
    public final void onSettled(RetryingFetcher request, RunQueue result) {
        if (payload != request) return;
        finishStart(request, result);
        BroadcastConfigResultHandler listener = (BroadcastConfigResultHandler) request.locale;
        if (listener != null) listener.onActivityResult(request);
        new TaskRunnable(this, request, 0).run();
    }

    /** The current start settled with no one left to take its result: it is let go. */
    public final void onAbandoned(RetryingFetcher request) {
        if (payload == request) payload = null;
    }

    /** The cache key of a QR image: both parts trimmed and joined, or null when either is blank. */
    public static String combineTrimmed(String owner, String image) {
        String a = owner == null ? "" : owner.trim();
        String b = image == null ? "" : image.trim();
        return a.isEmpty() || b.isEmpty() ? null : a + "\n" + b;
    }

    /**
     * Returns the contact QR image at the path image of the backend owner: from memory, else from
     * the cached file, else fetched and cached (the previous file is deleted). Null when it cannot
     * be had.
     */
    public final byte[] loadQrImage(String owner, String image) {
        String key = combineTrimmed(owner, image);
        if (key == null) return null;
        synchronized (this) {
            if (key.equals(slot) && payload != null) return (byte[]) payload;
        }
        File folder = (File) host;
        String name = fileName(key);
        File file = new File(folder, name);
        byte[] bytes = null;
        try {
            if (file.isFile()) {
                bytes = Files.readAllBytes(file.toPath());
            } else {
                bytes = new ApiClient(HttpClientFactory.defaultClient).fetchContactQr(owner.trim(), image);
                if (bytes != null) {
                    folder.mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(bytes);
                    }
                    deleteCachedFilesExcept(name);
                }
            }
        } catch (IOException | IllegalArgumentException | ApiException e) {
            return null;
        }
        if (bytes != null) {
            synchronized (this) {
                slot = key;
                payload = bytes;
            }
        }
        return bytes;
    }

    /** Deletes every cached image file but the one named keep (all of them when keep is null). */
    public final void deleteCachedFilesExcept(String keep) {
        File[] files = ((File) host).listFiles();
        if (files == null) return;
        for (File file : files) {
            if (!file.getName().equals(keep)) file.delete();
        }
    }

    private static String fileName(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (int i = 0; i < 16; i++) name.append(String.format("%02x", digest[i]));
            return name.append(".img").toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(key.hashCode()) + ".img";
        }
    }
}
