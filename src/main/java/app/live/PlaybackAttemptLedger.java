/*
 * Serves as one of several unrelated helpers picked by mode, with period holding what that helper
 * needs: attempt storage in a PreferenceStore (mode 7), an AtomicFile ledger (mode 2), a metric
 * map (mode 6), an AES-GCM keystore key (mode 8, built through mode 9), or a probe session, voice
 * screen or loader for the callbacks. Attempt methods load, change and persist: loadAttempts
 * parses stored JSON into a fresh insertion-ordered map keyed by attemptId, callers edit that map,
 * and persistAttempts writes it back under a cap. Methods that use period cast it to their mode's
 * type, so calling one on another mode fails.
 */
package app.live;

import android.content.Context;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.util.AtomicFile;
import android.util.Base64;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.BroadcastConfigActivity;
import com.obtaza.ailive.VoiceSelectionActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.LinkedHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public final class PlaybackAttemptLedger implements EventCallback, StatusListener, MessageCallback {

    /**
     * Mode 0 with no period, so it suits only the empty callbacks; any method that reads period
     * would dereference null.
     */
    public static final PlaybackAttemptLedger EMPTY = new PlaybackAttemptLedger(0, null);

    private static final String KEY_ATTEMPTS = "attempts";
    private static final int MAX_ATTEMPTS = 128;

    // Selects the role of this instance, which decides what period holds.
    public final int mode;
    public Object period;

    public PlaybackAttemptLedger(int mode, Object period) {
        this.mode = mode;
        this.period = period;
    }

    public PlaybackAttemptLedger(AssistantForegroundService service) {
        mode = 7;
        this.period = new PreferenceStore(service);
    }

    public PlaybackAttemptLedger(Context context) {
        mode = 2;
        File filesDir = context.getApplicationContext().getFilesDir();
        period = new AtomicFile(new File(filesDir, "gapless_durable_ledger.json"));
    }

    /**
     * Mode 6 starts an empty metric map. Mode 9 opens or creates the keystore key and wraps it in
     * a mode-8 instance kept in period, and encrypt and decrypt must be called on that inner
     * instance. Other modes leave period null.
     */
    public PlaybackAttemptLedger(int mode) {
        this.mode = mode;
        switch (mode) {
            case 6:
                period = new LinkedHashMap<>();
                return;
            case 9:
                {
                    SecretKey key;
                    try {
                        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                        key = null;
                        try {
                            // The Android keystore must be loaded before use. Its IOException is
                            // rewrapped so that every failure here ends as the
                            // IllegalStateException below.
                            keyStore.load(null);
                        } catch (IOException e) {
                            throw new GeneralSecurityException(e);
                        }
                        Key stored = keyStore.getKey("obtaza-ailive-reference-script-recovery-v2", null);
                        // An entry under this alias that is not a SecretKey counts as missing, so
                        // a new AES key is generated under the same alias.
                        key = stored instanceof SecretKey ? (SecretKey) stored : key;
                        if (key == null) {
                            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                            // Purpose 3 allows both encryption and decryption. Randomized
                            // encryption makes the cipher choose each IV, which is why encrypt
                            // returns the IV with the ciphertext.
                            generator.init(new KeyGenParameterSpec.Builder("obtaza-ailive-reference-script-recovery-v2",
                                    3).setBlockModes("GCM").setEncryptionPaddings("NoPadding")
                                    .setRandomizedEncryptionRequired(true).build());
                            key = generator.generateKey();
                        }
                    } catch (Exception e) {
                        throw new IllegalStateException("Could not open recovery key.", e);
                    }
                    period = new PlaybackAttemptLedger(8, key);
                    return;
                }
            default:
                return;
        }
    }

    // Each unfinished attempt also reserves slots depending on its last state.
    public static boolean withinCapacity(java.util.LinkedHashMap attempts) {
        // Example: an enqueued, unfinished attempt in state queued with 3 unacked receipts adds 6,
        // and one with blank state and no receipts adds 4. The count of 10 plus 4 is 14, which is
        // within 127; the added 4 equals the cost of a blank-state attempt.
        int count = 0;
        for (Object obj : attempts.values()) {
            PlaybackAttempt attempt = (PlaybackAttempt) obj;
            count += attempt.unackedReceipts.size();
            if (attempt.enqueued && !ActivityHelper.isTerminalState(attempt.acceptedTerminal)) {
                // Null or whitespace-only states count as blank and cost the most; states outside
                // the four listed cost nothing.
                String state = trimOrEmpty(attempt.lastState);
                int baseCost;
                if (state.isEmpty()) baseCost = 4;
                else if ("queued".equals(state)) baseCost = 3;
                else if ("started".equals(state)) baseCost = 2;
                else if ("interrupted".equals(state)) baseCost = 1;
                else baseCost = 0;
                count += baseCost;
            }
        }
        return count + 4 <= 127;
    }

    public static PlaybackAttemptLedger ofMetric(long value, String key) {
        PlaybackAttemptLedger metrics = new PlaybackAttemptLedger(6);
        metrics.putMetric(value, key);
        return metrics;
    }

    /**
     * Null becomes the empty string and anything else is trimmed, so callers treat blank and null
     * ids or states alike.
     */
    public static String trimOrEmpty(String text) {
        if (text == null) {
            return "";
        }
        return text.trim();
    }

    /**
     * Reloads the whole stored map on every call and returns null when no attempt has the trimmed
     * id.
     */
    public synchronized PlaybackAttempt getAttempt(String attemptId) {
        return (PlaybackAttempt) loadAttempts().get(trimOrEmpty(attemptId));
    }

    /**
     * An empty file gives an empty string, and so does any failure, such as a missing file,
     * unparsable JSON or a missing gapless_items field.
     */
    public synchronized String readGaplessItems() {
        try {
            byte[] data = ((AtomicFile) period).readFully();
            if (data.length != 0) {
                return new JSONObject(new String(data, StandardCharsets.UTF_8)).optString("gapless_items", "");
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void onAudio(byte[] data, String text) {}

    /** Mode 13: the hidden page of a WeixinLiveLoader (period) that reached the live build page (code 2) counts as loaded. */
    @Override
    public void onCode(int statusCode) {
        if (statusCode == 2) ((WeixinLiveLoader) period).loaded = true;
    }

    @Override
    public void onBytes(byte[] bytes, String contentType) {}

    @Override
    public void onText(String text) {}

    @Override
    public void onComplete() {}

    @Override
    public void onError(ChannelsAccount account) {}

    @Override
    public void onDone(String text) {
        // Only a session that already has a result is finished here; an unresolved one stays open
        // for the other callbacks.
        ProbeSession session = (ProbeSession) period;
        if (!session.finished && session.resolved) {
            session.finish();
        }
    }

    @Override
    public void onError(int code) {
        ProbeSession session = (ProbeSession) period;
        // Only code 1 ends an open probe as failed. The activity drops its pending probe and
        // result and removes the cached result under the current probe key. It then refreshes its
        // state, buttons and status text.
        if (!session.finished && code == 1) {
            session.finish();
            BroadcastConfigActivity activity = ((ProbeOwner) session.owner).activity;
            activity.pendingProbe = null;
            activity.probing = false;
            activity.probeFailed = true;
            activity.probeResult = null;
            activity.probeCache.remove(activity.probeKey);
            activity.refreshProbeState();
            activity.updateButtons();
            activity.probeStatusText.setTextColor(activity.getColor(2131100726));
            activity.probeStatusText.setText(2131886681);
        }
    }

    @Override
    public void onFinished() {
        // Mode 11 posts through the voice slots fragment; every other mode treats period as the voice
        // selection activity.
        switch (mode) {
            case 11:
                ((VoiceSlotsFragment) period).runOnUiThread(new app.sheet.TaskRunnable(20, this));
                return;
            default:
                {
                    VoiceSelectionActivity activity = (VoiceSelectionActivity) period;
                    activity.runOnUiThread(new VoiceSelectionTask(activity, 2));
                    return;
                }
        }
    }

    /** A preview that played to its end: the same step as onFinished. */
    @Override
    public void onSuccess() {
        onFinished();
    }

    @Override
    public void onFailure(String message) {
        // The message goes to a UI-thread runnable: variant 17 for the mode-11 fragment and
        // variant 18 for the activity in every other mode.
        switch (mode) {
            case 11:
                ((VoiceSlotsFragment) period).runOnUiThread(new ActionRunnable4(this, 17, message));
                return;
            default:
                ((VoiceSelectionActivity) period).runOnUiThread(new ActionRunnable4(this, 18, message));
                return;
        }
    }

    @Override
    public void onClosed() {
        ProbeSession session = (ProbeSession) period;
        if (!session.finished) {
            // Read before finish, so a close that comes before any result resets the activity's
            // probing flag and buttons. A resolved session was already applied to the activity by
            // onResult.
            boolean wasResolved = session.resolved;
            session.finish();
            if (!wasResolved) {
                BroadcastConfigActivity activity = ((ProbeOwner) session.owner).activity;
                activity.pendingProbe = null;
                activity.probing = false;
                activity.updateButtons();
            }
        }
    }

    @Override
    public void onResult(ProbeResult result) {
        ProbeSession session = (ProbeSession) period;
        // The first non-null result of an open session wins, and its timeout task is removed from
        // the handler so it cannot run afterwards. The cache is written only when the result
        // differs by equals, but the ready and refresh calls always run.
        if (!session.finished && !session.resolved && result != null) {
            session.resolved = true;
            ((Handler) session.handler).removeCallbacks((TimeoutTask) session.timeout);
            BroadcastConfigActivity activity = ((ProbeOwner) session.owner).activity;
            activity.probing = false;
            if (!result.equals(activity.probeResult)) {
                activity.probeResult = result;
                activity.probeCache.put(activity.probeKey, result);
            }
            activity.onProbeReady();
            activity.refreshProbeState();
            activity.updateButtons();
        }
    }

    /**
     * Blank ids are ignored. Each receipt with the id is removed from every attempt, and each
     * changed attempt is saved through saveAttempt, which reloads and rewrites the whole map once
     * per changed attempt.
     */
    public synchronized void removeReceipt(String receiptId) {
        String id = trimOrEmpty(receiptId);
        if (id.isEmpty()) return;
        java.util.LinkedHashMap attempts = loadAttempts();
        for (PlaybackAttempt attempt : (java.util.Collection<PlaybackAttempt>) attempts.values()) {
            boolean modified = false;
            java.util.Iterator it = attempt.unackedReceipts.iterator();
            while (it.hasNext()) {
                PlaybackReceipt receipt = (PlaybackReceipt) it.next();
                if (id.equals(receipt.receiptId)) {
                    it.remove();
                    modified = true;
                }
            }
            if (modified) saveAttempt(attempt);
        }
    }

    /**
     * Attempts holding a started, interrupted or terminal receipt are all written; of the rest,
     * only the last ones in map order that fit under MAX_ATTEMPTS are kept. Example: 120 kept and
     * 15 others give maxTerminal 8 and skipTerminal 7, so the first 7 others are dropped and 128
     * are written. With 130 kept, every other attempt is dropped and all 130 are still written.
     * Kept attempts are written first, so the next load sees that order.
     */
    public void persistAttempts(java.util.LinkedHashMap attempts) {
        JSONArray items = new JSONArray();
        java.util.ArrayList terminal = new java.util.ArrayList();
        java.util.ArrayList active = new java.util.ArrayList();
        java.util.Iterator it = attempts.values().iterator();
        while (it.hasNext()) {
            PlaybackAttempt a = (PlaybackAttempt) it.next();
            boolean hasTerminal = false;
            java.util.Iterator rit = a.unackedReceipts.iterator();
            while (rit.hasNext()) {
                PlaybackReceipt r = (PlaybackReceipt) rit.next();
                if (r != null) {
                    String state = r.state;
                    if (ActivityHelper.isTerminalState(state) || ActivityHelper.isInterrupted(state) || "started".equals(state)) {
                        hasTerminal = true;
                        break;
                    }
                }
            }
            if (hasTerminal) active.add(a);
            else terminal.add(a);
        }

        int maxTerminal = Math.max(0, MAX_ATTEMPTS - active.size());
        int skipTerminal = Math.max(0, terminal.size() - maxTerminal);

        for (Object a : active) items.put(((PlaybackAttempt) a).toJson());
        for (int i = skipTerminal; i < terminal.size(); i++) {
            items.put(((PlaybackAttempt) terminal.get(i)).toJson());
        }

        JSONObject root = new JSONObject();
        try {
            root.put("items", items);
            ((PreferenceStore) period).saveString(KEY_ATTEMPTS, root.toString());
        } catch (JSONException e) {
            throw new IllegalStateException("Could not persist playback attempts.", e);
        }
    }

    /**
     * Records a request refused for capacity as an attempt that has already failed. It holds one
     * failed receipt at sequence 1 with the backpressure reason, and KeyBuilder builds the receipt
     * id from liveId, ':', message and ':1'. Nothing is stored when the request has no message or
     * when 128 or more unacked receipts are already held. An attempt with the same attemptId is
     * replaced and the full map is persisted.
     */
    public void recordBackpressure(LinkedHashMap attempts, LiveSlot2 request) {
        if (request.hasMessage()) {
            int receipts = 0;
            for (PlaybackAttempt attempt : (Collection<PlaybackAttempt>) attempts.values()) {
                receipts += attempt.unackedReceipts.size();
            }
            if (receipts < 128) {
                PlaybackAttempt attempt = new PlaybackAttempt(request.message, request.liveId, request.scriptName,
                        request.startTime, request.endTime, request.slotId, request.mode,
                        request.createdTime, request.durationMs, request.note);
                attempt.lastState = "failed";
                attempt.lastReceiptSeq = 1;
                attempt.acceptedTerminal = "failed";
                attempt.backpressured = true;
                PlaybackReceipt receipt = new PlaybackReceipt(
                        KeyBuilder.build(new StringBuilder().append(request.liveId).append(":"), request.message, ":1"),
                        request.liveId, request.scriptName, request.startTime, request.endTime, request.message,
                        request.slotId, 1, "failed", 0L, request.durationMs, "playback_evidence_capacity_backpressured");
                attempt.unackedReceipts.add(receipt);
                attempts.put(attempt.attemptId, attempt);
                persistAttempts(attempts);
            }
        }
    }

    /**
     * Needs a mode-8 instance whose period is the keystore key. Each call gets a new IV from the
     * cipher, and the sealed bytes and the IV come back as Base64 without line breaks. Decryption
     * needs the same aad, or the GCM tag check fails. Security errors become
     * IllegalStateException.
     */
    public DistributorInfo encrypt(byte[] aad, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(1, (SecretKey) period);
            cipher.updateAAD(aad);
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return new DistributorInfo(Base64.encodeToString(sealed, 2), Base64.encodeToString(cipher.getIV(), 2), (byte) 0);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not protect recovery draft.", e);
        }
    }

    public void putMetric(long value, String key) {
        AbstractMap metrics = (LinkedHashMap) period;
        // Mode 6 only. Keys must match the pattern, and at most 8 distinct keys are held, though
        // an existing key can still be overwritten when the map is full. Values are clamped to
        // plus or minus 10^12, so 5,000,000,000,000 is stored as 1,000,000,000,000.
        if (!MetricKeys.KEY_PATTERN.matcher(key).matches() || !metrics.containsKey(key) && metrics.size() >= 8) {
            return;
        }
        metrics.put(key, Math.max(-1000000000000L, Math.min(1000000000000L, value)));
    }

    public void putFlag(String key, boolean value) {
        putMetric(value ? 1L : 0L, key);
    }

    public String decrypt(byte[] aad, DistributorInfo sealed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Cipher mode 2 decrypts, taking the IV from sealed.token and the ciphertext from
        // sealed.key, with a 128-bit GCM tag. A wrong aad or key, or altered data, throws a
        // BadPaddingException subtype.
        cipher.init(2, (SecretKey) period, new GCMParameterSpec(128, Base64.decode(sealed.token, 2)));
        cipher.updateAAD(aad);
        byte[] plain = cipher.doFinal(Base64.decode(sealed.key, 2));
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * Reloads the map, puts the attempt by id and persists it. An existing id keeps its place in
     * insertion order, while a new one is appended.
     */
    public void saveAttempt(PlaybackAttempt attempt) {
        java.util.LinkedHashMap attempts = loadAttempts();
        attempts.put(attempt.attemptId, attempt);
        persistAttempts(attempts);
    }

    /**
     * Returns a fresh map on every call, so edits stay local until persisted. Missing or blank
     * text and unparsable JSON give an empty map, and entries fromJson returns as null are
     * skipped. On duplicate ids the later entry wins but keeps the first one's position.
     */
    public java.util.LinkedHashMap loadAttempts() {
        java.util.LinkedHashMap ordered = new java.util.LinkedHashMap();
        String text = ((PreferenceStore) period).readValue(KEY_ATTEMPTS);
        try {
            if (text == null || text.trim().isEmpty()) { /* skip parsing */ } else {
                JSONArray items = new JSONObject(text).optJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        PlaybackAttempt attempt = PlaybackAttempt.fromJson(items.optJSONObject(i));
                        if (attempt != null) ordered.put(attempt.attemptId, attempt);
                    }
                }
            }
        } catch (JSONException ignored) { }
        return ordered;
    }
}
