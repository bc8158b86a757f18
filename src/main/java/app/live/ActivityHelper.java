/*
 * Static helpers shared by the live screens and service: they classify incoming run-state updates,
 * format durations, balances and quota checks into resource strings, group voices by category, and
 * start screens with intents whose extras carry slot and backend data. Other helpers adjust views
 * (keyboard focus, dimming, reordering tagged children), try settings screens in a fixed fallback
 * order, build JSON bodies for link imports and carry-over snapshots, and turn an audio file into
 * 16 kHz mono WAV bytes. For audio, loadAudio prepares the extractor and decoder before
 * decodeAudio drains them. Two volatile statics hold process-wide state, and pendingValue is
 * replaced only through the synchronized setPendingValue. Instances carry a service, a target and
 * a classType, and their one job is to post connection events to that service's task runner.
 */
package app.live;

import okhttp3.Dispatcher;
import app.util.EnumOrdinals;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtaza.ailive.AiScriptActivity;
import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.LinkImportPasteActivity;
import com.obtaza.ailive.LinkImportProgressActivity;
import com.obtaza.ailive.ReferenceScriptActivity;
import com.obtaza.ailive.SlotPasteActivity;
import com.obtaza.ailive.StoreInfoActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.ItemFactory;
import okhttp3.OkHttpClient;
import okhttp3.WebSocket;
import androidx.appcompat.app.AppCompatActivity;

public final class ActivityHelper {
    /**
     * Latest value stored by setPendingValue, replaced as a whole object so a reader never sees a
     * half-built entry; its expiresAt is an elapsedRealtime deadline 30 s after the call.
     */
    public static volatile PendingValue pendingValue;
    public static volatile boolean initialized;
    public static final long[] RETRY_DELAYS_MS = {1000L, 3000L, 8000L};
    public static final int[] CATEGORY_VIEW_IDS = {2131362023, 2131362028, 2131362026, 2131362025, 2131362014};
    public static final int[] CATEGORY_LABEL_IDS = {2131886944, 2131886948, 2131886946, 2131886945, 2131886937};
    /**
     * The order here is the order of groups returned by groupByCategory. Both it and
     * categoryLabelRes match a category against these keys and send anything unmatched to "other".
     * The loops over this array hard-code five entries, so its length must stay five.
     */
    public static final String[] CATEGORY_KEYS = {"promo_female", "promo_male", "female", "male", "other"};

    /**
     * Zero selects one ConnectionEventTask constructor in postConnectionEvent and any other value
     * selects the other; target is passed through unchanged.
     */
    public final int classType;
    public final AssistantForegroundService service;
    public final int target;

    /**
     * The flags argument is stored as target.
     */
    public ActivityHelper(AssistantForegroundService service, int flags, int classType) {
        this.classType = classType;
        this.service = service;
        this.target = flags;
    }

    /**
     * Does nothing for a null or disabled field; otherwise it focuses the field, moves the cursor
     * to the end and asks the input method to show as an implicit request rather than an explicit
     * one.
     */
    public static void focusAndShowKeyboard(EditText text) {
        if (text != null && text.isEnabled()) {
            text.requestFocus();
            CharSequence content = text.getText();
            // The cursor goes after the last character; a null text gives position 0.
            text.setSelection(content == null ? 0 : content.length());
            Context context = text.getContext();
            if (context != null) {
                Object systemService = context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The instanceof test also rejects a null service, so the keyboard request is
                // simply skipped when none is available.
                if (systemService instanceof InputMethodManager) {
                    ((InputMethodManager) systemService).showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }
    }

    /** Classifies an incoming run state against the current one; returns a code from 1 to 5. */
    public static int classifyStateUpdate(int currentSequence, int incomingSequence, String currentState,
            String incomingState) {
        // Only currentState may be null; incomingState is trimmed directly. Results: 5 for a blank
        // incoming state or a sequence of zero or less, 1 to accept, 2 when it repeats the current
        // state, 3 when the transition is refused, and 4 for an older sequence or the same
        // sequence with a different state.
        String current = trimToEmpty(currentState);
        String incoming = incomingState.trim();
        if (incoming.isEmpty() || incomingSequence <= 0) {
            return 5;
        }
        // With no current state, anything valid is accepted before any sequence comparison.
        if (current.isEmpty()) {
            return 1;
        }
        if (incomingSequence < currentSequence) {
            return 4;
        }
        // Equal sequences: the same state is a duplicate (2), and a different state a conflict
        // (4).
        if (incomingSequence == currentSequence && current.equals(incoming)) {
            return 2;
        }
        if (incomingSequence == currentSequence) {
            return 4;
        }
        // A terminal current state is never left: repeating it gives 2, anything else 3. Example:
        // current "completed" at sequence 3 and incoming "started" at 4 return 3.
        if (isTerminalState(current)) {
            if (current.equals(incoming)) {
                return 2;
            }
            return 3;
        }
        // The one way out of "interrupted" is to "completed"; any other different state ends at 3
        // below, because the guard on the next check excludes an interrupted current state.
        if (isInterrupted(current) && "completed".equals(incoming)) {
            return 1;
        }
        if (current.equals(incoming)) {
            return 2;
        }
        // Allowed forward moves: queued to started, and queued or started to interrupted or a
        // terminal state. Example: "started" at 2 then "failed" at 3 gives 1, while "started" then
        // "queued" gives 3.
        if (!isInterrupted(current) && ("queued".equals(current) && "started".equals(incoming)
                || "queued".equals(current) && (isInterrupted(incoming) || isTerminalState(incoming))
                || "started".equals(current) && (isInterrupted(incoming) || isTerminalState(incoming)))) {
            return 1;
        }
        return 3;
    }

    public static String formatHoursMinutes(Context context, long seconds) {
        if (context == null) {
            return "";
        }
        // Negative input counts as zero, and seconds under a full minute are dropped. Example:
        // 3725 s gives hours 1 and minutes 2 for the first string, 90 s gives minutes 1 for the
        // second, and 59 s falls through to the argument-free third string.
        long total = Math.max(0L, seconds);
        long hours = total / 3600L;
        long minutes = total % 3600L / 60L;
        if (hours > 0L) {
            return context.getString(2131886894, hours, minutes);
        }
        if (minutes > 0L) {
            return context.getString(2131886895, minutes);
        }
        return context.getString(2131886896);
    }

    public static String formatMinutesSeconds(long seconds, String secondsFormat, String minutesFormat) {
        // Example: 125 s becomes minutesFormat with 2 and 5, while 45 s becomes secondsFormat with
        // 45; the fixed locale keeps the number formatting the same whatever the device locale.
        long total = Math.max(0L, seconds);
        long minutes = total / 60L;
        long rest = total % 60L;
        if (minutes <= 0L) {
            return String.format(Locale.CHINA, secondsFormat, rest);
        }
        return String.format(Locale.CHINA, minutesFormat, minutes, rest);
    }

    public static List<NamedItems> groupByCategory(ArrayList<CloneVoice> voices, LinkedHashMap order) {
        // A null order is replaced by an empty map before it reaches ItemComparator.
        Map sortOrder = order;
        if (order == null) {
            sortOrder = Collections.EMPTY_MAP;
        }
        // All five buckets are created up front in CATEGORY_KEYS order, so the result order is
        // fixed no matter how the voices arrive.
        Map<String, List<CloneVoice>> groups = new LinkedHashMap<>();
        for (int index = 0; index < 5; index++) {
            groups.put(CATEGORY_KEYS[index], new ArrayList<>());
        }
        if (voices != null) {
            for (CloneVoice voice : voices) {
                if (voice == null) {
                    continue;
                }
                // The category is trimmed and matched exactly and case-sensitively; null, blank or
                // unknown categories land in "other".
                String category = nullToTrimmed(voice.category);
                String key = "other";
                for (int index = 0; index < 5; index++) {
                    if (CATEGORY_KEYS[index].equals(category)) {
                        key = CATEGORY_KEYS[index];
                        break;
                    }
                }
                groups.get(key).add(voice);
            }
        }
        List<NamedItems> result = new ArrayList<>();
        for (int index = 0; index < 5; index++) {
            String key = CATEGORY_KEYS[index];
            List<CloneVoice> members = groups.get(key);
            // Empty buckets are left out. Each kept list is sorted in place and wrapped read-only,
            // so callers cannot change the groups. Example: two "male" voices and one with
            // category "x" give two groups, male then other.
            if (!members.isEmpty()) {
                members.sort(new ItemComparator(1, sortOrder));
                result.add(new NamedItems(key, Collections.unmodifiableList(members)));
            }
        }
        return Collections.unmodifiableList(result);
    }

    public static int kindIconRes(String source, String slotKind) {
        // normalizeKind always yields one of four values; "store" has no case of its own and takes
        // the default icon.
        switch (normalizeKind(source, slotKind)) {
            case "ai_script":
                return 2131231208;
            case "link_import":
                return 2131231214;
            case "pasted":
                return 2131231221;
            default:
                return 2131231223;
        }
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (context == null) {
            return false;
        }
        // False when the context is null or PowerManager is unavailable, so callers treat an
        // unknown state as not exempt.
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static boolean isInterrupted(String state) {
        return "interrupted".equals(trimToEmpty(state));
    }

    public static boolean isTerminalState(String state) {
        // These five states end a run; classifyStateUpdate never moves away from them.
        String value = trimToEmpty(state);
        return "completed".equals(value) || "cancelled".equals(value) || "skipped".equals(value)
                || "expired".equals(value) || "failed".equals(value);
    }

    public static String enabledPrefKey(String scriptId) {
        // The key is the normalized script id plus ".enabled"; isScriptFree and saveScriptFlags
        // build the matching ".free" key from the same normalized prefix, so both flags of one
        // script sit side by side in the ai_script_config preferences.
        return LiveHelpers.normalizeBaseUrl(scriptId == null ? "" : scriptId) + ".enabled";
    }

    public static String kindLabel(Context context, String source, String slotKind) {
        // Same four-way choice as kindIconRes, with "store" and any fallback sharing the default
        // label.
        switch (normalizeKind(source, slotKind)) {
            case "ai_script":
                return context.getString(2131886579);
            case "link_import":
                return context.getString(2131887063);
            case "pasted":
                return context.getString(2131887287);
            default:
                return context.getString(2131887289);
        }
    }

    public static int categoryLabelRes(String category) {
        // Uses the same trimmed, exact match as groupByCategory, so a voice always gets the label
        // of the group it was placed in; unmatched values get the "other" label.
        String value = nullToTrimmed(category);
        String key = "other";
        for (int index = 0; index < 5; index++) {
            if (CATEGORY_KEYS[index].equals(value)) {
                key = CATEGORY_KEYS[index];
                break;
            }
        }
        if ("promo_female".equals(key)) {
            return 2131888194;
        }
        if ("promo_male".equals(key)) {
            return 2131888195;
        }
        if ("female".equals(key)) {
            return 2131888191;
        }
        if ("male".equals(key)) {
            return 2131888192;
        }
        return 2131888193;
    }

    public static String remainingBalanceText(Context context, UsageLimit balance, long units, long seconds) {
        if (balance == null) {
            return "";
        }
        // Requested units and seconds are subtracted from the balance and floored at zero.
        // Example: 5 seats, 7200 live seconds, 1 unit and 3600 s give 4 and 3600 s, formatted with
        // the two-value string.
        long remainingUnits = Math.max(0L, balance.seats - units);
        long remainingSeconds = Math.max(0L, balance.liveSeconds - seconds);
        if (units > 0L && seconds > 0L) {
            return context.getString(2131886328, LiveHelpers.formatGrouped(remainingUnits),
                    LiveHelpers.formatDuration(context, remainingSeconds));
        }
        // With only units requested, the time string is skipped; in every other case, including
        // zero seconds, the time-only string is used.
        if (units > 0L) {
            return context.getString(2131886330, LiveHelpers.formatGrouped(remainingUnits));
        }
        return context.getString(2131886329, LiveHelpers.formatDuration(context, remainingSeconds));
    }

    public static String joinLines(String... lines) {
        // Null and empty entries are skipped without leaving blank lines. Example: ("a", null, "",
        // "b") gives "a\nb", and all-empty input gives an empty string.
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            if (line != null && !line.isEmpty()) {
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(line);
            }
        }
        return builder.toString();
    }

    public static boolean matchesFingerprint(String expected, String key, String value) {
        // A blank expected value never matches. Blank input never matches either, because
        // fingerprint returns an empty string for it and the empty result is rejected.
        String trimmed = expected == null ? "" : expected.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        String actual = fingerprint(key, value);
        return !actual.isEmpty() && trimmed.equals(actual);
    }

    /** Checks a marker of the form "deviceSession#account#…#sequence" against the run identity. */
    public static boolean matchesMarker(RunIdentity identity, String marker, String runId, long epoch) {
        // The -1 limit keeps trailing empty parts, so "d#a#x#" still yields four parts; the third
        // part is not compared. The run id must be non-empty and equal identity.runId, and the
        // epochs must match. Example: "d1#acc#any#7" matches an identity with deviceSessionId d1,
        // accountId acc and sequence 7.
        String[] parts = marker.split("#", -1);
        return parts.length == 4 && !runId.isEmpty() && runId.equals(identity.runId) && identity.epoch == epoch
                && parts[0].equals(identity.deviceSessionId) && parts[1].equals(identity.accountId)
                && parts[3].equals(String.valueOf(identity.sequence));
    }

    public static boolean isEventForSession(String json, String sessionId, String runId, String deviceSessionId,
            boolean matchRun) {
        try {
            // An event carrying this sessionId matches whatever its type.
            JSONObject object = new JSONObject(json);
            if (sessionId.equals(object.optString("sessionId"))) {
                return true;
            }
            String type = object.optString("type");
            // Events without the session id count only when they are "completed" or "aborted" and,
            // with matchRun set, carry both the same runId and deviceSessionId; malformed JSON
            // yields false.
            if (!"completed".equals(type) && !"aborted".equals(type)) {
                return false;
            }
            if (matchRun && runId.equals(object.optString("runId"))
                    && deviceSessionId.equals(object.optString("deviceSessionId"))) {
                return true;
            }
        } catch (JSONException ignored) {
        }
        return false;
    }

    public static FloatPoint anchorFor(LayoutBounds bounds, int x, int y) {
        // The point is clamped first, so both fractions stay in 0..1. Example: minContentWidth 10,
        // padding 5 and contentWidth 115 give minX 15 and width 100, so x 65 maps to 0.5. A span
        // of zero or less maps to 0 instead of being divided by.
        Point point = clampPoint(bounds, x, y);
        int inset = bounds.padding;
        int minX = bounds.minContentWidth + inset;
        int width = bounds.contentWidth() - minX;
        float relativeX = width <= 0 ? 0.0F : (float) (point.x - minX) / width;
        int minY = bounds.minContentHeight + inset;
        int height = bounds.contentHeight() - minY;
        float relativeY = height > 0 ? (float) (point.y - minY) / height : 0.0F;
        return new FloatPoint(relativeX, relativeY);
    }

    public static String trimToEmpty(String value) {
        if (value == null) {
            return "";
        }
        return value.trim();
    }

    /** First 32 hex characters of SHA-256 over the normalized key and the trimmed value. */
    public static String fingerprint(String key, String value) {
        // Key and value are joined with a newline between them; both must be non-blank after
        // normalizing and trimming, or the result is empty.
        String normalizedKey = LiveHelpers.normalizeKey(key);
        String trimmedValue = value == null ? "" : value.trim();
        if (!normalizedKey.isEmpty() && !trimmedValue.isEmpty()) {
            String input = normalizedKey + "\n" + trimmedValue;
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
                StringBuilder builder = new StringBuilder(digest.length * 2);
                for (byte b : digest) {
                    // Shifting the signed byte sign-extends, and the 0xf mask keeps only the high
                    // nibble. Example: byte -1 (0xFF) shifts to -1, masks to 15 and prints "f".
                    builder.append(Character.forDigit(b >> 4 & 0xf, 16));
                    builder.append(Character.forDigit(b & 0xf, 16));
                }
                // The 32 hex characters are the first 16 of the 32 digest bytes.
                return builder.substring(0, 32);
            } catch (NoSuchAlgorithmException e) {
                // An empty result makes matchesFingerprint fail rather than throw.
                return "";
            }
        }
        return "";
    }

    public static void openAiScript(Context context, String backendUrl) {
        context.startActivity(new Intent(context, AiScriptActivity.class).putExtra("aiScriptBackendUrl", backendUrl));
    }

    public static boolean openAutoStartSettings(Context context, int vendor) {
        // Components are tried in list order, and the first that starts ends the search; a missing
        // activity or a refused launch moves on to the next. With an empty list it goes straight
        // to this app's details screen, and false comes only if that fails too.
        for (ComponentName target : autoStartTargets(vendor)) {
            try {
                Intent intent = new Intent();
                intent.setComponent(target);
                // NEW_TASK lets a context that is not an activity start the screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException e) {
                continue;
            }
            return true;
        }
        try {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
        return true;
    }

    public static void openSlotEditor(AppCompatActivity activity, String backendUrl, LiveSlot slot, boolean live) {
        // Ordinals 0 and 1 open the slot's content, 2 shows a generate dialog for the slot, 3
        // opens the reference screen with the candidate flag set, and anything else opens it with
        // the flag cleared.
        int destination = EnumOrdinals.ordinal(ViewUtils.scriptActionKind(slot));
        if (destination == 0 || destination == 1) {
            openSlotContent(activity, backendUrl, slot, live);
        } else if (destination == 2) {
            ReferenceScriptLauncher.showGenerateDialog(activity, backendUrl, slot.id, slot.title, null);
        } else if (destination == 3) {
            activity.startActivity(referenceScriptIntent(activity, backendUrl, slot, live, true));
        } else {
            activity.startActivity(referenceScriptIntent(activity, backendUrl, slot, live, false));
        }
    }

    public static void openLinkImportPaste(Context context, String backendUrl) {
        context.startActivity(new Intent(context, LinkImportPasteActivity.class)
                .putExtra("linkImportPasteBackendUrl", backendUrl));
    }

    public static void openLinkImportProgress(Context context, String backendUrl, String importId) {
        context.startActivity(new Intent(context, LinkImportProgressActivity.class)
                .putExtra("linkImportProgressBackendUrl", backendUrl)
                .putExtra("linkImportProgressImportId", importId));
    }

    /** Reuses, binds and reorders the layout's children tagged with the given group so they match the items. */
    public static void syncChildren(LinearLayout layout, List<?> items, String group, ItemFactory keySelector,
            ViewFactory factory, ViewBinder binder) {
        // A null list is treated as empty, so every child tagged with this group is removed at the
        // end.
        if (items == null) {
            items = Collections.emptyList();
        }
        // Only children of this group whose key tag is a String can be reused; children of other
        // groups and untagged children are never reused or removed. If two children share a key,
        // the later one replaces the earlier one in the map.
        Map<String, View> reusable = new LinkedHashMap<>();
        for (int index = 0; index < layout.getChildCount(); index++) {
            View child = layout.getChildAt(index);
            Object groupTag = child.getTag(2131363439);
            Object keyTag = child.getTag(2131363438);
            if (group.equals(groupTag) && keyTag instanceof String) {
                reusable.put((String) keyTag, child);
            }
        }
        List<View> views = new ArrayList<>(items.size());
        for (Object item : items) {
            String key;
            // The key type follows keySelector.kind: 21 reads CalendarEntry, 22 reads SessionRecord,
            // and anything else reads CloneVoice. An item of another type fails with
            // ClassCastException.
            switch (keySelector.kind) {
                case 21:
                    key = ((CalendarEntry) item).id;
                    break;
                case 22:
                    key = ((SessionRecord) item).sessionId;
                    break;
                default:
                    key = ((CloneVoice) item).id;
                    break;
            }
            // Removing the entry means each old view is reused at most once; a second item with
            // the same key gets a new view from the factory.
            View view = reusable.remove(key);
            if (view == null) {
                view = factory.createView(item);
            }
            // Tags are rewritten on every view, new or reused, so the next call can find it by
            // group and key.
            view.setTag(2131363439, group);
            view.setTag(2131363438, key);
            binder.bind(view, item);
            views.add(view);
        }
        // Managed views are placed at indices 0 to n-1 in item order, which pushes any other
        // children after them. A view already at its index is left alone, which avoids a needless
        // detach and re-add. The Math.min guards against an index past the current end.
        for (int index = 0; index < views.size(); index++) {
            View view = views.get(index);
            if (view.getParent() != layout || layout.getChildAt(index) != view) {
                ViewGroup parent = view.getParent() instanceof ViewGroup ? (ViewGroup) view.getParent() : null;
                if (parent != null) {
                    parent.removeView(view);
                }
                layout.addView(view, Math.min(index, layout.getChildCount()));
            }
        }
        // Walking backwards keeps the indices of unvisited children valid while removing; only
        // leftover views of this group past the managed range are dropped.
        for (int index = layout.getChildCount() - 1; index >= views.size(); index--) {
            if (group.equals(layout.getChildAt(index).getTag(2131363439))) {
                layout.removeViewAt(index);
            }
        }
    }

    public static void openStoreInfoForImport(Context context, String backendUrl, String linkImportId) {
        context.startActivity(new Intent(context, StoreInfoActivity.class).putExtra("storeInfoBackendUrl", backendUrl)
                .putExtra("storeInfoLinkImportId", linkImportId));
    }

    public static void applyIconSize(ImageView view, boolean large) {
        // The cast assumes margin-capable layout params; with none set, the view is left
        // unchanged.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (layoutParams == null) {
            return;
        }
        Resources resources = view.getResources();
        // Width and height get the same size, so the icon stays square, and both margins switch
        // with the same flag.
        layoutParams.height = layoutParams.width = resources.getDimensionPixelSize(large ? 2131165749 : 2131165747);
        layoutParams.topMargin = resources.getDimensionPixelOffset(large ? 2131165751 : 2131165752);
        layoutParams.setMarginEnd(resources.getDimensionPixelOffset(large ? 2131165750 : 2131165748));
        view.setLayoutParams(layoutParams);
    }

    public static void openStoreProduct(Context context, String backendUrl, String slotId) {
        // Opens the store screen for one product slot by setting the slot id and the fixed kind
        // "store_product", without a title extra.
        context.startActivity(new Intent(context, StoreInfoActivity.class).putExtra("storeInfoBackendUrl", backendUrl)
                .putExtra("com.obtaza.ailive.extra.LIVE_SLOT_ID", slotId)
                .putExtra("com.obtaza.ailive.extra.LIVE_SLOT_KIND", "store_product"));
    }

    public static void setDimmed(ImageView view, boolean dimmed) {
        // Dimming lowers both opacity and color saturation to 0.6. Undimming restores full opacity
        // and removes the filter, which also clears any other color filter set on the view.
        view.setAlpha(dimmed ? 0.6F : 1.0F);
        if (dimmed) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0.6F);
            view.setColorFilter(new ColorMatrixColorFilter(matrix));
            return;
        }
        view.clearColorFilter();
    }

    public static void openSlotContent(AppCompatActivity activity, String backendUrl, LiveSlot slot, boolean live) {
        // Only the "pasted_script" kind goes to the paste screen; every other kind, including
        // null, opens the store-info screen. Both screens receive the three slot extras and a live
        // flag under screen-specific keys.
        if ("pasted_script".equals(slot.kind)) {
            activity.startActivity(putSlotExtras(new Intent(activity, SlotPasteActivity.class), slot)
                    .putExtra("slotPasteBackendUrl", backendUrl).putExtra("slotPasteIsLive", live));
            return;
        }
        activity.startActivity(putSlotExtras(new Intent(activity, StoreInfoActivity.class), slot)
                .putExtra("storeInfoBackendUrl", backendUrl).putExtra("storeInfoIsLive", live));
    }

    public static void applyStatusStyle(View view, int status) {
        Context context = view.getContext();
        // The background follows EnumOrdinals.ordinal(status): ordinals 1, 2 and 3 each have their
        // own drawable, and the rest share one. The alpha test uses the raw status value 4, not
        // the ordinal. Text color has separate values for ordinals 2 and 3 only, and the label
        // found by id must be a TextView.
        int ordinal = EnumOrdinals.ordinal(status);
        view.setBackgroundResource(ordinal != 1 ? ordinal != 2 ? ordinal != 3 ? 2131230985 : 2131230986
                : 2131230987 : 2131230988);
        view.setAlpha(status == 4 ? 0.72F : 1.0F);
        TextView label = (TextView) view.findViewById(2131362820);
        int colorOrdinal = EnumOrdinals.ordinal(status);
        label.setTextColor(context.getColor(colorOrdinal != 2 ? colorOrdinal != 3 ? 2131099801 : 2131099802
                : 2131099803));
    }

    public static String optTrimmedString(JSONObject object, String key) {
        // Returns an empty string for a missing key, a JSON null, or a value whose trimmed text is
        // literally "null"; otherwise it returns the trimmed string. Example: {"a":" x "} gives
        // "x".
        if (object.has(key) && !object.isNull(key)) {
            String value = object.optString(key, "");
            if (value != null) {
                String trimmed = value.trim();
                if (!"null".equals(trimmed)) {
                    return trimmed;
                }
            }
        }
        return "";
    }

    public static void bindFocusTarget(View root, int triggerId, int textId) {
        // Both views are looked up under the root. Wiring happens only when the text view is an
        // EditText, and focusOnClick also skips a missing trigger.
        if (root != null) {
            View trigger = root.findViewById(triggerId);
            View text = root.findViewById(textId);
            if (text instanceof EditText) {
                focusOnClick(trigger, (EditText) text);
            }
        }
    }

    public static void saveScriptFlags(Context context, String scriptId, boolean enabled, boolean free) {
        // Both flags are written in one edit and saved with apply, which returns before the write
        // reaches disk; isScriptEnabled and isScriptFree read them back.
        context.getApplicationContext().getSharedPreferences("ai_script_config", 0).edit()
                .putBoolean(enabledPrefKey(scriptId), enabled)
                .putBoolean(LiveHelpers.normalizeBaseUrl(scriptId == null ? "" : scriptId) + ".free", free)
                .apply();
    }

    public static void focusOnClick(View trigger, EditText text) {
        if (trigger != null && text != null) {
            // Each click on the trigger runs a ClearTextClickListener built with this field and 0;
            // any earlier click listener on the trigger is replaced.
            trigger.setOnClickListener(new ClearTextClickListener(text, 0));
        }
    }

    public static String buildLiveEndedMessage(String detail) {
        // A blank detail gives just the fixed text; otherwise a space and the trimmed detail are
        // appended. The returned string holds that message twice, separated by a newline.
        String trimmed = detail == null ? "" : detail.trim();
        String message;
        if (trimmed.isEmpty()) {
            message = "\u672c\u573a\u76f4\u64ad\u5df2\u7531\u5176\u4ed6\u8bbe\u5907\u6216\u540e\u53f0\u7ed3\u675f";
        } else {
            message = "\u672c\u573a\u76f4\u64ad\u5df2\u7531\u5176\u4ed6\u8bbe\u5907\u6216\u540e\u53f0\u7ed3\u675f "
                    .concat(trimmed);
        }
        return message + "\n" + message;
    }

    public static String autoStartStatus(Context context) {
        // Returns null unless detectVendor reports 1; otherwise it maps checkAutoStartPermission's
        // 1, 2 and 3 to "allowed", "ignored" and "unknown". checkAutoStartPermission returns only
        // these three codes, so the default branch is not reached.
        if (detectVendor() != 1) {
            return null;
        }
        int status;
        if (detectVendor() != 1) {
            status = 3;
        } else {
            status = checkAutoStartPermission(context, 1);
        }
        String name;
        switch (status) {
            case 1:
                name = "ALLOWED";
                break;
            case 2:
                name = "IGNORED";
                break;
            case 3:
                name = "UNKNOWN";
                break;
            default:
                throw new NullPointerException();
        }
        return name.toLowerCase(Locale.ROOT);
    }

    /** Returns 1 when already exempt or a settings screen opened, 2 when only the last fallback opened, 3 on failure. */
    public static int requestIgnoreBatteryOptimizations(Activity activity) {
        // An app that is already exempt returns 1 with no screen shown.
        if (isIgnoringBatteryOptimizations(activity)) {
            return 1;
        }
        // The direct request screen and the details screen take the app as a package: URI; the
        // list screen takes no data.
        String packageUri = "package:" + activity.getPackageName();
        List<String> attempts = Arrays.asList("request", "details", "list");
        // Attempts run in order, and a missing activity or a refused launch falls through to the
        // next. The two fallback screens also show a long toast. Example: if the request screen is
        // missing but details opens, the result is 1.
        for (int index = 0; index < attempts.size(); index++) {
            boolean last = index == attempts.size() - 1;
            String attempt = attempts.get(index);
            try {
                if ("request".equals(attempt)) {
                    activity.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                            Uri.parse(packageUri)));
                } else if ("details".equals(attempt)) {
                    activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.parse(packageUri)));
                    Toast.makeText(activity, 2131886671, Toast.LENGTH_LONG).show();
                } else {
                    activity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                    Toast.makeText(activity, 2131886598, Toast.LENGTH_LONG).show();
                }
                return last ? 2 : 1;
            } catch (ActivityNotFoundException | SecurityException ignored) {
            }
        }
        return 3;
    }

    public static synchronized PendingValue setPendingValue(String value) {
        // elapsedRealtime keeps counting through wall-clock changes, so a clock change cannot
        // shift the 30-second expiry.
        long expiresAt = SystemClock.elapsedRealtime() + 30000L;
        PendingValue pending = new PendingValue();
        // Null becomes an empty string and other values are trimmed; the whole object is built
        // before it is published through the volatile field.
        pending.value = value == null ? "" : value.trim();
        pending.expiresAt = expiresAt;
        pendingValue = pending;
        return pending;
    }

    public static String requireText(String value, String name) {
        // Example: " abc " returns "abc", while null or "   " with name "merchantId" throws
        // IllegalArgumentException("merchantId is required.").
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException(name.concat(" is required."));
        }
        return trimmed;
    }

    public static JSONObject buildLinkImportRequest(String merchantId, String liveShareContent,
            String liveScriptRunId, Platform source, ChannelsAccount account) throws JSONException {
        // merchantId is always required. When the source's platform check passes, the body needs
        // an account and carries source.code plus an account object, with finderUsername taken
        // from account.accountId and nickname from account.finderId. Otherwise it carries trimmed
        // share content.
        String merchant = requireText(merchantId, "merchantId");
        JSONObject object = new JSONObject().put("merchantId", merchant);
        if (source.isWechatChannels()) {
            if (account == null) {
                throw new IllegalArgumentException("platformAccount is required.");
            }
            object.put("platform", source.code);
            object.put("platformAccount", new JSONObject().put("finderUsername", account.accountId)
                    .put("nickname", account.finderId));
        } else {
            String content = requireText(liveShareContent, "liveShareContent");
            // Length counts UTF-16 chars after trimming, so 8000 chars pass and 8001 fail.
            if (content.length() > 8000) {
                throw new IllegalArgumentException("liveShareContent is too long.");
            }
            object.put("liveShareContent", content);
        }
        // A blank run id is left out instead of being sent empty.
        if (liveScriptRunId != null && !liveScriptRunId.trim().isEmpty()) {
            object.put("liveScriptRunId", liveScriptRunId.trim());
        }
        return object;
    }

    public static String requireNonBlank(String value, String name) {
        // Same checks and message as requireText.
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException(name.concat(" is required."));
        }
        return trimmed;
    }

    public static boolean isScriptEnabled(Context context, String scriptId) {
        // A script that was never saved reads as disabled.
        return context.getApplicationContext().getSharedPreferences("ai_script_config", 0)
                .getBoolean(enabledPrefKey(scriptId), false);
    }

    public static String normalizeKind(String source, String slotKind) {
        // The four known sources pass through trimmed. Any other source, including null or blank,
        // is derived from slotKind: "pasted_script" gives "pasted" and everything else gives
        // "store". Example: (" ai_script ", null) gives "ai_script", and (null, "pasted_script")
        // gives "pasted".
        String value = source == null ? "" : source.trim();
        switch (value) {
            case "pasted":
            case "store":
            case "ai_script":
            case "link_import":
                return value;
            default:
                if ("pasted_script".equals(slotKind)) {
                    return "pasted";
                }
                return "store";
        }
    }

    public static boolean isScriptFree(Context context, String scriptId) {
        // A script that was never saved reads as not free.
        return context.getApplicationContext().getSharedPreferences("ai_script_config", 0)
                .getBoolean(LiveHelpers.normalizeBaseUrl(scriptId == null ? "" : scriptId) + ".free", false);
    }

    /** Cuts the text at a code point boundary so its UTF-8 form fits in 123 bytes. */
    public static String truncateUtf8(String text) {
        // Text already within the limit is returned as is, without copying.
        if (text.getBytes(StandardCharsets.UTF_8).length <= 123) {
            return text;
        }
        StringBuilder builder = new StringBuilder();
        int byteCount = 0;
        int codePoint;
        // Whole code points are added while the running byte count stays within 123, so a
        // surrogate pair or multi-byte character is never split. Example: 50 three-byte characters
        // (150 bytes) keep the first 41, exactly 123 bytes.
        for (int index = 0; index < text.length(); index += Character.charCount(codePoint)) {
            codePoint = text.codePointAt(index);
            String character = new String(Character.toChars(codePoint));
            byteCount += character.getBytes(StandardCharsets.UTF_8).length;
            if (byteCount > 123) {
                break;
            }
            builder.append(character);
        }
        return builder.toString();
    }

    public static boolean canCarryOver(PlayItem item, ReceiptLedger ledger, RunIdentity identity, RunLease lease) {
        // Every condition must hold: a live, unremoved item with no receipt yet, from another
        // device session of the same account, while the lease has a token and belongs to this run.
        // The item's own lease must also be for this run, its status ordinal must fall outside 6
        // to 9, and the lease's expiresAt must be an ISO-8601 instant still in the future.
        if (item != null && item.active && !item.isRemoved() && !ledger.hasReceipt(item.playId)
                && !identity.deviceSessionId.equals(item.deviceSessionId)
                && identity.accountId.equals(item.accountId) && !lease.token.isEmpty()
                && identity.runId.equals(lease.runId)) {
            RunLease itemLease = item.lease;
            if (itemLease != null && identity.runId.equals(itemLease.runId)) {
                switch (EnumOrdinals.ordinal(item.status)) {
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        break;
                    default:
                        try {
                            // An expiry that does not parse counts as expired, so the item is not
                            // carried.
                            if (Instant.parse(lease.expiresAt).toEpochMilli() > System.currentTimeMillis()) {
                                return true;
                            }
                        } catch (RuntimeException ignored) {
                        }
                        break;
                }
            }
        }
        return false;
    }

    public static Intent referenceScriptIntent(AppCompatActivity activity, String backendUrl, LiveSlot slot,
            boolean liveLocked, boolean openCandidate) {
        // Adds the three slot extras, then the backend URL and the two flags under the
        // reference-screen keys.
        return putSlotExtras(new Intent(activity, ReferenceScriptActivity.class), slot)
                .putExtra("referenceScriptBackendUrl", backendUrl)
                .putExtra("referenceScriptLiveLocked", liveLocked)
                .putExtra("referenceScriptOpenCandidate", openCandidate);
    }

    public static JSONObject buildCarryOverSnapshot(ReceiptLedger ledger, ArrayList<PlayItem> items,
            ArrayList<PlayItem> carriedItems, String deviceSessionId, String accountId, String runId)
            throws JSONException {
        // Receipts are kept only when they come from another device session of the same account
        // and the same run. Each one is encoded by ReceiptCodec and reparsed, so it nests as an
        // object rather than as a string.
        JSONArray receipts = new JSONArray();
        for (Receipt receipt : (List<Receipt>) ledger.receipts()) {
            if (!deviceSessionId.equals(receipt.deviceSessionId) && accountId.equals(receipt.accountId)
                    && runId.equals(ReceiptLedger.runIdOf(receipt, ""))) {
                receipts.put(new JSONObject(ReceiptCodec.encode(receipt, runId)));
            }
        }
        // A LinkedHashSet removes duplicates while keeping first-seen order, so an id present in
        // both lists is sent once.
        Set<String> playIds = new LinkedHashSet<>();
        for (PlayItem item : items) {
            // Uses the same ownership, activity and receipt filter as canCarryOver, without its
            // token and expiry checks; status ordinals 6 to 9 are skipped here.
            if (item != null && !deviceSessionId.equals(item.deviceSessionId) && accountId.equals(item.accountId)
                    && item.active && !item.isRemoved() && !ledger.hasReceipt(item.playId) && item.lease != null
                    && runId.equals(item.lease.runId)) {
                switch (EnumOrdinals.ordinal(item.status)) {
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        continue;
                    default:
                        playIds.add(item.playId);
                        continue;
                }
            }
        }
        for (PlayItem item : carriedItems) {
            // Items already carried pass the same filter but are added whatever their status.
            if (item != null && !deviceSessionId.equals(item.deviceSessionId) && accountId.equals(item.accountId)
                    && item.active && !item.isRemoved() && !ledger.hasReceipt(item.playId) && item.lease != null
                    && runId.equals(item.lease.runId)) {
                playIds.add(item.playId);
            }
        }
        // Limits are at most 256 receipts and 16 play ids. Example: 17 distinct ids throw
        // JSONException, and nothing partial is returned.
        if (receipts.length() > 256 || playIds.size() > 16) {
            throw new JSONException("Carry-over snapshot exceeds protocol limits");
        }
        return new JSONObject().put("receipts", receipts).put("onTrainPlayIds", new JSONArray(playIds));
    }

    public static void setTitleAndSubtitle(View view, String title, String subtitle) {
        // The title is always shown. The subtitle is hidden with GONE, so it takes no space,
        // whenever it is null or empty, and its text is reset so no old subtitle lingers.
        TextView titleView = (TextView) view.findViewById(2131362817);
        TextView subtitleView = (TextView) view.findViewById(2131362818);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
        boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
        subtitleView.setVisibility(hasSubtitle ? View.VISIBLE : View.GONE);
        subtitleView.setText(hasSubtitle ? subtitle : "");
    }

    /** Reads the MIUI auto-start app op; returns 1 allowed, 2 denied, 3 unknown. */
    public static int checkAutoStartPermission(Context context, int vendor) {
        // Only vendor 1 with a non-null context is checked; everything else returns unknown (3).
        if (context != null && vendor == 1) {
            try {
                AppOpsManager appOps = (AppOpsManager) context.getSystemService("appops");
                if (appOps != null) {
                    // checkOpNoThrow(int, int, String) is looked up by reflection and called with
                    // op 10008, this process's uid and the package name.
                    Class[] parameterTypes = new Class[3];
                    parameterTypes[1] = parameterTypes[0] = int.class;
                    parameterTypes[2] = String.class;
                    int mode = (Integer) AppOpsManager.class.getMethod("checkOpNoThrow", parameterTypes)
                            .invoke(appOps, 10008, android.os.Process.myUid(), context.getPackageName());
                    // Mode 0 (allowed) gives 1, and modes 1 and 2 (ignored, errored) give 2. Any
                    // other mode, a missing service, or any error thrown during the lookup or call
                    // falls through to 3, with errors logged as a warning.
                    if (mode == 0) {
                        return 1;
                    }
                    if (mode == 1 || mode == 2) {
                        return 2;
                    }
                }
            } catch (Throwable e) {
                Log.w("AutoStartHelper", "Could not check MIUI auto-start permission: " + e.getMessage());
            }
        }
        return 3;
    }

    public static List<ComponentName> autoStartTargets(int vendor) {
        ArrayList<ComponentName> targets = new ArrayList<>();
        // Vendor 0 is treated as 5 before EnumOrdinals.ordinal maps it. Ordinals 0 to 3 each list
        // settings activities of one system package family, in the order openAutoStartSettings
        // tries them; any other ordinal gives an empty, read-only list.
        int ordinal = EnumOrdinals.ordinal(vendor == 0 ? 5 : vendor);
        if (ordinal == 0) {
            targets.add(new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            targets.add(new ComponentName("com.miui.securitycenter", "com.miui.securityscan.MainActivity"));
        } else if (ordinal == 1) {
            targets.add(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
            targets.add(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
            targets.add(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.mainscreen.MainScreenActivity"));
        } else if (ordinal == 2) {
            targets.add(new ComponentName("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            targets.add(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"));
            targets.add(new ComponentName("com.iqoo.secure", "com.iqoo.secure.MainActivity"));
        } else if (ordinal == 3) {
            targets.add(new ComponentName("com.coloros.safecenter",
                    "com.coloros.safecenter.startupapp.StartupAppListActivity"));
            targets.add(new ComponentName("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            targets.add(new ComponentName("com.oppo.safe",
                    "com.oppo.safe.permission.startup.StartupAppListActivity"));
            targets.add(new ComponentName("com.oneplus.security",
                    "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"));
        }
        return Collections.unmodifiableList(targets);
    }

    public static void openSlotSetup(Context context, String backendUrl, String slotKind) {
        // Same two-way choice as openSlotContent, but without slot extras or a live flag, so the
        // screen starts with no slot.
        if ("pasted_script".equals(slotKind)) {
            context.startActivity(new Intent(context, SlotPasteActivity.class)
                    .putExtra("slotPasteBackendUrl", backendUrl));
            return;
        }
        context.startActivity(new Intent(context, StoreInfoActivity.class).putExtra("storeInfoBackendUrl", backendUrl));
    }

    public static String afterFirstLine(String text) {
        // Example: "  Title\nBody " trims to "Title\nBody" and returns "Body". Text without a
        // newline is returned whole after trimming, and null gives an empty string.
        String trimmed = text == null ? "" : text.trim();
        int newline = trimmed.indexOf('\n');
        if (newline < 0) {
            return trimmed;
        }
        return trimmed.substring(newline + 1);
    }

    public static Point clampPoint(LayoutBounds bounds, int x, int y) {
        // Each axis is held between the minimum content size plus padding and the content size.
        // Example: minContentWidth 10, padding 5 and contentWidth 115 turn x 3 into 15 and x 200
        // into 115. If the content size is below the minimum, the minimum wins.
        int inset = bounds.padding;
        return new Point(Math.max(bounds.minContentWidth + inset, Math.min(x, bounds.contentWidth())),
                Math.max(bounds.minContentHeight + inset, Math.min(y, bounds.contentHeight())));
    }

    public static String formatPair(long elapsed, long total, String secondsFormat, String minutesFormat,
            String template) {
        // A negative elapsed time shows a dash placeholder instead of a time; the total is always
        // formatted, with negatives counting as zero.
        return String.format(Locale.CHINA, template,
                elapsed < 0L ? "\u2014" : formatMinutesSeconds(elapsed, secondsFormat, minutesFormat),
                formatMinutesSeconds(total, secondsFormat, minutesFormat));
    }

    public static boolean containsAny(String text, String... parts) {
        // Matching is a plain, case-sensitive substring search; with no parts it returns false.
        for (String part : parts) {
            if (text.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** Returns a blocking result when the balance cannot cover the requested units or seconds, else null. */
    public static QuotaCheck checkBalance(Context context, UsageLimit balance, long units, long seconds,
            int quantity, long hours, int unitsActionRes, int secondsActionRes, boolean multiple) {
        // A null balance blocks nothing. Units are checked before time, so only the first shortage
        // is reported.
        if (balance != null) {
            long availableUnits = balance.seats;
            // Example: 3 seats and 5 requested units give the units message with 5 and 3; multiple
            // chooses the variant that also shows the quantity. A negative balance is shown as 0.
            if (units > 0L && availableUnits < units) {
                String message = multiple
                        ? context.getString(2131886471, quantity, LiveHelpers.formatGrouped(units),
                                LiveHelpers.formatGrouped(Math.max(0L, availableUnits)))
                        : context.getString(2131886483, LiveHelpers.formatGrouped(units),
                                LiveHelpers.formatGrouped(Math.max(0L, availableUnits)));
                String title = context.getString(2131886485);
                String action = context.getString(unitsActionRes);
                return new QuotaCheck(false, true, false, title, null, message, action, false);
            }
            // Zero or negative seconds skip the time check, and the multiple variant also reports
            // the per-item hours.
            if (seconds > 0L) {
                long availableSeconds = balance.liveSeconds;
                if (availableSeconds < seconds) {
                    String available = LiveHelpers.formatDuration(context, Math.max(0L, availableSeconds));
                    String message = multiple
                            ? context.getString(2131886470, quantity,
                                    context.getString(2131886372, LiveHelpers.formatGrouped(Math.max(0L, hours))),
                                    LiveHelpers.formatDuration(context, seconds), available)
                            : context.getString(2131886474, LiveHelpers.formatDuration(context, seconds), available);
                    String title = context.getString(2131886477);
                    String action = context.getString(secondsActionRes);
                    return new QuotaCheck(false, true, false, title, null, message, action, false);
                }
            }
        }
        return null;
    }

    public static QuotaCheck tooManyDaysResult(Context context) {
        // 3650 is passed as the message argument and matches the day limit checked throughout
        // checkPlan.
        return QuotaCheck.createNotice(context.getString(2131886314, 3650), null, null, false);
    }

    /** Cancels all calls of a non-shared client, stops its executor and evicts its connection pool. */
    public static void shutdownClient(OkHttpClient client) {
        if (client != null) {
            // The shared default client, and any client sharing its dispatcher or connection pool,
            // are left untouched, because cancelling or evicting there would affect every other
            // user of those resources. A client with its own dispatcher but the shared pool is not
            // shut down at all.
            OkHttpClient shared = HttpClientFactory.defaultClient;
            if (client != shared) {
                Dispatcher dispatcher = client.dispatcher();
                if (dispatcher != shared.dispatcher() && client.connectionPool() != shared.connectionPool()) {
                    dispatcher.cancelAll();
                    // Shutting down the executor stops it taking new work; this call does not wait
                    // for the cancelled calls to finish.
                    dispatcher.executorService().shutdown();
                    // Eviction runs on a daemon thread, so it neither blocks the caller nor keeps
                    // the process alive.
                    Thread thread = new Thread(new ConnectionCloser(client, 0), "okhttp-connection-pool-evict");
                    thread.setDaemon(true);
                    thread.start();
                }
            }
        }
    }

    public static int runRelation(String runId, RunState state) {
        // The order of checks decides the result: 1 for a locally owned run, 4 when it is neither
        // started nor queued, 3 when its status is terminal and runId matches state.runId after
        // trimming, and 2 otherwise. A null or blank runId never yields 3.
        if (state.ownedLocally) {
            return 1;
        }
        if (!state.started && !state.queued) {
            return 4;
        }
        String status = state.status.trim();
        // Example: status "failed" with runId " r1 " and state.runId "r1" gives 3, while the same
        // state with runId "r2" gives 2.
        if (("completed".equals(status) || "failed".equals(status) || "expired".equals(status)
                || "skipped".equals(status) || "cancelled".equals(status))
                && (!(runId == null ? "" : runId.trim()).isEmpty()
                        && (runId != null ? runId.trim() : "").equals(state.runId.trim()))) {
            return 3;
        }
        return 2;
    }

    public static String slotTitle(String title, int index) {
        // A blank title takes a fixed default text. The result is capped at 30 UTF-16 chars and
        // trimmed again in case the cut leaves a trailing space.
        String trimmed = title.trim();
        String base = truncateCodePoints(trimmed.isEmpty()
                ? "\u6296\u97f3\u5bfc\u5165\u7684\u76f4\u64ad\u4f4d" : trimmed, 30).trim();
        if (index <= 0) {
            return base;
        }
        // Index 0 gets no suffix; index n gets " n+1", and the base is shortened to make room.
        // Example: index 1 adds " 2", so the base is cut to 28 chars and the total stays within
        // 30.
        String suffix = " " + (index + 1);
        return truncateCodePoints(base, 30 - suffix.length()).trim() + suffix;
    }

    /** Decodes the selected track and resamples it to 16 kHz mono 16-bit PCM. */
    public static CachedBytes decodeAudio(MediaExtractor extractor, MediaCodec codec, MediaFormat format)
            throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Without sample-rate or channel-count keys, 16000 Hz and one channel are assumed until
        // the decoder reports its output format.
        int sampleRate = format.containsKey("sample-rate") ? format.getInteger("sample-rate") : 16000;
        int channels = format.containsKey("channel-count") ? format.getInteger("channel-count") : 1;
        boolean outputDone = false;
        boolean inputDone = false;
        // 2 = 16-bit PCM, 4 = float PCM
        int pcmEncoding = 2;
        while (!outputDone) {
            if (!inputDone) {
                // Both dequeue calls wait at most 10,000 microseconds (10 ms), so the loop
                // alternates between feeding input and draining output instead of blocking on
                // either.
                int inputIndex = codec.dequeueInputBuffer(10000L);
                if (inputIndex >= 0) {
                    ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                    if (inputBuffer == null) {
                        throw new IOException("codec_input_unavailable");
                    }
                    inputBuffer.clear();
                    int sampleSize = extractor.readSampleData(inputBuffer, 0);
                    // A negative size means the track is exhausted. An empty buffer flagged as end
                    // of stream tells the decoder to flush, and no more input is sent after it.
                    if (sampleSize < 0) {
                        codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        // Each sample keeps its presentation time and flags, and the extractor
                        // advances to the next sample only after this one is queued.
                        codec.queueInputBuffer(inputIndex, 0, sampleSize, extractor.getSampleTime(),
                                extractor.getSampleFlags());
                        extractor.advance();
                    }
                }
            }
            int outputIndex = codec.dequeueOutputBuffer(info, 10000L);
            // The decoder's real output format replaces the track's values, and a missing
            // pcm-encoding key means 16-bit.
            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat outputFormat = codec.getOutputFormat();
                sampleRate = outputFormat.containsKey("sample-rate") ? outputFormat.getInteger("sample-rate") : 16000;
                channels = outputFormat.containsKey("channel-count") ? outputFormat.getInteger("channel-count") : 1;
                if (outputFormat.containsKey("pcm-encoding")) {
                    pcmEncoding = outputFormat.getInteger("pcm-encoding");
                } else {
                    pcmEncoding = 2;
                }
            } else if (outputIndex >= 0) {
                if (info.size > 0) {
                    ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                    if (outputBuffer == null) {
                        throw new IOException("codec_output_unavailable");
                    }
                    // Position and limit bound the copy to the valid region the decoder reported.
                    outputBuffer.position(info.offset);
                    outputBuffer.limit(info.offset + info.size);
                    int size = info.size;
                    byte[] chunk = new byte[size];
                    outputBuffer.get(chunk);
                    stream.write(chunk, 0, size);
                    // Accumulated decoded bytes are capped at 48,000,000 to bound memory use.
                    if (stream.size() > 48000000) {
                        throw new IOException("decoded_audio_too_large");
                    }
                }
                // Every output buffer is released after copying so the decoder can reuse it; the
                // loop ends on the buffer flagged as end of stream.
                outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                codec.releaseOutputBuffer(outputIndex, false);
            }
        }
        byte[] pcm = stream.toByteArray();
        // At least one 16-bit sample per channel must have been decoded.
        if (pcm.length < Math.max(2, channels * 2)) {
            throw new IOException("empty_audio");
        }
        if (sampleRate <= 0 || channels <= 0) {
            throw new IOException("invalid_pcm_format");
        }
        int bytesPerSample;
        if (pcmEncoding == 2) {
            bytesPerSample = 2;
        } else {
            if (pcmEncoding != 4) {
                throw new IOException("unsupported_pcm_encoding");
            }
            bytesPerSample = 4;
        }
        // Example: stereo 16-bit gives 4-byte frames; integer division ignores a trailing partial
        // frame.
        int frameSize = channels * bytesPerSample;
        int frameCount = pcm.length / frameSize;
        if (frameCount <= 0) {
            throw new IOException("empty_audio");
        }
        long frames = frameCount;
        long rate = sampleRate;
        // Output length scales the frame count by 16000 over the source rate. Example: 441,000
        // frames at 44,100 Hz give 160,000 output frames. A result under one frame fails, and the
        // upper limit keeps outputCount * 2 within int range.
        long outputFrames = frames * 16000L / rate;
        if (outputFrames <= 0L || outputFrames > 1073741823L) {
            throw new IOException("invalid_audio_duration");
        }
        int outputCount = (int) outputFrames;
        // Samples are read and written little-endian.
        ByteOrder order = ByteOrder.LITTLE_ENDIAN;
        ByteBuffer source = ByteBuffer.wrap(pcm).order(order);
        ByteBuffer output = ByteBuffer.allocate(outputCount * 2).order(order);
        for (int index = 0; index < outputCount; index++) {
            // Resampling picks source frame floor(index * rate / 16000), capped at the last frame,
            // with no interpolation; the long rate keeps the product from overflowing. Example: at
            // 44,100 Hz, output frame 1 reads frame 2, at byte offset 8 for stereo 16-bit.
            int offset = (int) Math.min(frames - 1L, index * rate / 16000L) * frameSize;
            int sum = 0;
            for (int channel = 0; channel < channels; channel++) {
                int position = channel * bytesPerSample + offset;
                // Float samples are clamped to -1..1 and scaled by 32767; 16-bit samples are used
                // as they are.
                sum = (pcmEncoding == 4
                        ? Math.round(Math.max(-1.0F, Math.min(1.0F, source.getFloat(position))) * 32767.0F)
                        : (int) source.getShort(position)) + sum;
            }
            // Channels are averaged with integer division, which rounds toward zero.
            output.putShort((short) (sum / channels));
        }
        byte[] mono = output.array();
        // The result holds the WAV bytes from AudioUtils.pcmToWav in data and the PCM duration in
        // milliseconds in timestamp.
        byte[] encoded = AudioUtils.pcmToWav(mono);
        long durationMs = AudioUtils.pcmDurationMillis(mono.length);
        CachedBytes audio = new CachedBytes();
        audio.data = encoded;
        audio.timestamp = durationMs;
        return audio;
    }

    public static CachedBytes loadAudio(ContentResolver resolver, Uri uri) {
        try {
            if (resolver == null) {
                // A null resolver fails with a fixed message.
                throw new IOException("\u7f3a\u5c11\u5f85\u8f6c\u6362\u7684\u58f0\u97f3\u6587\u4ef6\u3002");
            }
            MediaExtractor extractor = new MediaExtractor();
            MediaCodec codec = null;
            try {
                try {
                    // The descriptor is closed once the data source is set. A negative declared
                    // length means the length is unknown, so the whole file descriptor is used
                    // instead of an offset range.
                    try (AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r")) {
                        if (descriptor == null) {
                            throw new IOException("file_unavailable");
                        }
                        if (descriptor.getDeclaredLength() < 0L) {
                            extractor.setDataSource(descriptor.getFileDescriptor());
                        } else {
                            extractor.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                                    descriptor.getDeclaredLength());
                        }
                    }
                    int track = -1;
                    // The first track whose MIME type starts with "audio/" is used; a file without
                    // one fails with no_audio_track.
                    for (int index = 0; index < extractor.getTrackCount(); index++) {
                        String mime = extractor.getTrackFormat(index).getString("mime");
                        if (mime != null && mime.startsWith("audio/")) {
                            track = index;
                            break;
                        }
                    }
                    if (track < 0) {
                        throw new IOException("no_audio_track");
                    }
                    extractor.selectTrack(track);
                    MediaFormat trackFormat = extractor.getTrackFormat(track);
                    String mime = trackFormat.getString("mime");
                    if (mime == null || mime.trim().isEmpty()) {
                        throw new IOException("unsupported_audio");
                    }
                    // The decoder is created for the track's MIME type, configured without a
                    // surface and started before decodeAudio feeds it.
                    codec = MediaCodec.createDecoderByType(mime);
                    codec.configure(trackFormat, null, null, 0);
                    codec.start();
                    return decodeAudio(extractor, codec, trackFormat);
                } catch (RuntimeException e) {
                    throw new IOException("unsupported_audio", e);
                }
            } finally {
                // Cleanup runs on both success and failure. stop can throw when the codec never
                // started, so that exception is ignored before release, and the extractor is
                // always released.
                if (codec != null) {
                    try {
                        codec.stop();
                    } catch (IllegalStateException ignored) {
                    }
                    codec.release();
                }
                extractor.release();
            }
        } catch (IOException e) {
            // The checked IOException is rethrown unchanged through sneakyThrow, so callers can
            // still catch it even though this method declares no exceptions.
            throw sneakyThrow(e);
        }
    }

    public static void detach(View view) {
        // Removes the view from a ViewGroup parent; a view without one is left as is.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static String nullToTrimmed(String value) {
        if (value == null) {
            return "";
        }
        return value.trim();
    }

    /** 1 Xiaomi, 2 Huawei, 3 vivo, 4 OPPO family, 5 other. */
    public static int detectVendor() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        // Manufacturer and brand are lowercased and joined with a space, then checked in a fixed
        // order, with the first match winning. Example: a null manufacturer and brand give " ",
        // which matches nothing and returns 5.
        String device = (manufacturer == null ? "" : manufacturer.trim().toLowerCase(Locale.ROOT)) + " "
                + (brand != null ? brand.trim().toLowerCase(Locale.ROOT) : "");
        if (containsAny(device, "xiaomi", "redmi")) {
            return 1;
        }
        if (containsAny(device, "huawei", "honor")) {
            return 2;
        }
        if (containsAny(device, "vivo", "iqoo")) {
            return 3;
        }
        if (containsAny(device, "oppo", "realme", "oneplus")) {
            return 4;
        }
        return 5;
    }

    public static String truncateCodePoints(String text, int maxLength) {
        // Length counts UTF-16 chars; text within the limit is returned as is.
        if (text.length() <= maxLength) {
            return text;
        }
        StringBuilder builder = new StringBuilder();
        int charCount;
        for (int index = 0; index < text.length(); index += charCount) {
            int codePoint = text.codePointAt(index);
            charCount = Character.charCount(codePoint);
            // A code point is added only if all of its one or two chars fit, so a surrogate pair
            // is never split. Example: "ab" followed by a two-char character, with limit 3, gives
            // "ab".
            if (builder.length() + charCount > maxLength) {
                break;
            }
            builder.appendCodePoint(codePoint);
        }
        return builder.toString();
    }

    public static QuotaCheck checkPlan(Context context, int planType, RetentionSettings request, UsageLimit balance) {
        // The branches by EnumOrdinals.ordinal(planType) share a pattern. Each validates the
        // request, returns a notice for invalid input and rejects more than 3650 days. It then
        // asks checkBalance for a shortage, and otherwise builds a result with the quota, details
        // and remaining balance. titleRes is the title used when seconds are positive.
        int ordinal = EnumOrdinals.ordinal(planType);
        int titleRes = 2131886311;
        if (ordinal == 0) {
            // A saved match short-circuits with a fixed blocking result that has no message.
            if (request.savedMatch) {
                String title = context.getString(2131886480);
                String action = context.getString(2131886479);
                return new QuotaCheck(false, true, false, title, null, null, action, false);
            }
            // This branch reads startValue as days, which must be at least 1, and endValue as
            // hours, which must be at least 0; anything else gets the invalid notice at the end of
            // the branch.
            long days = request.startValue;
            if (days >= 1L) {
                long hours = request.endValue;
                if (hours >= 0L) {
                    if (days > 3650L) {
                        return tooManyDaysResult(context);
                    }
                    // Hours become seconds for the balance check, which asks for one unit.
                    // Example: 2 hours give 7200 s.
                    long seconds = 3600L * hours;
                    QuotaCheck shortage = checkBalance(context, balance, 1L, seconds, 1, hours, 2131886484, 2131886475,
                            false);
                    if (shortage != null) {
                        return shortage;
                    }
                    String quota = LiveHelpers.formatLiveSummary(context, 1L, seconds);
                    // Zero seconds picks a different title; the details join a line about the days
                    // with the remaining balance.
                    QuotaCheck result = QuotaCheck.create(context.getString(seconds <= 0L ? 2131886313 : titleRes, quota),
                            quota, joinLines(context.getString(2131886332, (int) request.startValue),
                                    remainingBalanceText(context, balance, 1L, seconds)));
                    // Without hasPhone, the message line is dropped and only title, value and
                    // action remain.
                    if (request.hasPhone) {
                        return result;
                    }
                    return new QuotaCheck(false, false, false, result.title, result.detail, null, result.note,
                            false);
                }
            }
            return QuotaCheck.createNotice(context.getString(2131886318), null, null, false);
        }
        if (ordinal == 1) {
            // Same validation and balance check as ordinal 0, but days and hours come from startMs
            // and endMs, and the title string is fixed.
            long days = request.startMs;
            if (days >= 1L) {
                long hours = request.endMs;
                if (hours >= 0L) {
                    if (days > 3650L) {
                        return tooManyDaysResult(context);
                    }
                    long seconds = 3600L * hours;
                    QuotaCheck shortage = checkBalance(context, balance, 1L, seconds, 1, hours, 2131886481, 2131886472,
                            false);
                    if (shortage != null) {
                        return shortage;
                    }
                    String quota = LiveHelpers.formatLiveSummary(context, 1L, seconds);
                    String title = context.getString(2131886311, quota);
                    String remaining = remainingBalanceText(context, balance, 1L, seconds);
                    // With zero seconds, an extra line precedes the remaining balance.
                    return QuotaCheck.create(title, quota,
                            seconds <= 0L ? joinLines(context.getString(2131886331), remaining) : remaining);
                }
            }
            return QuotaCheck.createNotice(context.getString(2131886318), null, null, false);
        }
        if (ordinal == 2) {
            // Here days may be 0, as long as days and hours are not both 0, and no units are
            // requested from the balance.
            long days = request.startMs;
            if (days >= 0L) {
                long hours = request.endMs;
                if (hours >= 0L && (days != 0L || hours != 0L)) {
                    if (days > 3650L) {
                        return tooManyDaysResult(context);
                    }
                    long seconds = 3600L * hours;
                    QuotaCheck shortage = checkBalance(context, balance, 0L, seconds, 1, hours, 0, 2131886476, false);
                    if (shortage != null) {
                        return shortage;
                    }
                    String validity;
                    // Validity text: zero days give a fixed line. A secondName of
                    // "pending_first_login" shows count, with null taken as 0, plus these days.
                    // Any other state shows an end date.
                    if (request.startMs == 0L) {
                        validity = context.getString(2131886333);
                    } else if ("pending_first_login".equals(request.secondName)) {
                        Long carried = request.count;
                        validity = context.getString(2131886334,
                                LiveHelpers.formatGrouped((carried == null ? 0L : carried.longValue()) + request.startMs));
                    } else {
                        // The end date counts the days from updatedAt, or from the parsed
                        // firstName instant when that is later and the state is not "expired".
                        // Example: updatedAt at T and a parseable firstName at T plus 5 days, with
                        // 30 days, end 35 days after T. An unparseable firstName is ignored, and
                        // an empty formatted date falls back to a default string.
                        boolean expired = "expired".equals(request.secondName);
                        String expiresAt = request.firstName;
                        long validDays = request.startMs;
                        Instant start = request.updatedAt;
                        if (!expired && expiresAt != null) {
                            try {
                                Instant instant = Instant.parse(expiresAt.trim());
                                if (instant.isAfter(start)) {
                                    start = instant;
                                }
                            } catch (RuntimeException ignored) {
                            }
                        }
                        validity = context.getString(2131886335, LiveHelpers.firstNonEmpty(
                                SubscriptionStatus.formatDateTime(start.plusSeconds(Math.max(0L, validDays) * 86400L).toString()),
                                context.getString(2131888153)));
                    }
                    QuotaCheck result;
                    // Zero hours return a notice-style result carrying the validity; otherwise a
                    // regular result whose details are the validity and the remaining balance.
                    if (seconds == 0L) {
                        String value = context.getString(2131886315);
                        result = QuotaCheck.createNotice(context.getString(2131886316, value), value, validity, true);
                    } else {
                        String value = context.getString(2131886403, LiveHelpers.formatDuration(context, seconds));
                        result = QuotaCheck.create(context.getString(2131886312, value), value,
                                joinLines(validity, remainingBalanceText(context, balance, 0L, seconds)));
                    }
                    return result;
                }
            }
            return QuotaCheck.createNotice(context.getString(2131886321), null, null, false);
        }
        if (ordinal == 3) {
            // This branch needs only hours, which must be positive; days are not checked.
            long hours = request.endMs;
            if (hours <= 0L) {
                return QuotaCheck.createNotice(context.getString(2131886322), null, null, false);
            }
            long seconds = 3600L * hours;
            QuotaCheck shortage = checkBalance(context, balance, 0L, seconds, 1, hours, 0, 2131886478, false);
            if (shortage != null) {
                return shortage;
            }
            String value = context.getString(2131886403, LiveHelpers.formatDuration(context, seconds));
            return QuotaCheck.create(context.getString(2131886311, value), value,
                    remainingBalanceText(context, balance, 0L, seconds));
        }
        // The remaining ordinals read minDays as a quantity of 1 to 200 and maxDays as a period of
        // 1 to 365, and each out-of-range value gets its own notice.
        long quantity = request.minDays;
        if (quantity >= 1L && quantity <= 200L) {
            long periodDays = request.maxDays;
            if (periodDays >= 1L && periodDays <= 365L) {
                long days = request.startMs;
                if (days >= 0L) {
                    long hours = request.endMs;
                    if (hours >= 0L && (days != 0L || hours != 0L)) {
                        if (days > 3650L) {
                            return tooManyDaysResult(context);
                        }
                        // Seconds are multiplied by the quantity because every unit gets the
                        // hours. Example: quantity 3 and 2 hours need 3 units and 21,600 s.
                        long seconds = 3600L * (quantity * hours);
                        QuotaCheck shortage = checkBalance(context, balance, quantity, seconds, (int) quantity, hours,
                                2131886482, 2131886473, true);
                        if (shortage != null) {
                            return shortage;
                        }
                        String quota = LiveHelpers.formatLiveSummary(context, quantity, seconds);
                        // The title and the second detail line depend on whether any time is
                        // requested; joinLines joins the lines, so empty pieces vanish.
                        return QuotaCheck.create(context.getString(seconds > 0L ? 2131886323 : 2131886326, quota), quota,
                                joinLines(context.getString(2131886327, (int) request.minDays,
                                        LiveHelpers.formatGrouped(quantity)),
                                        seconds > 0L
                                                ? context.getString(2131886325, (int) request.minDays,
                                                        context.getString(2131886372,
                                                                LiveHelpers.formatGrouped(Math.max(0L, request.endMs))),
                                                        LiveHelpers.formatDuration(context, seconds))
                                                : context.getString(2131886324),
                                        remainingBalanceText(context, balance, quantity, seconds)));
                    }
                }
                return QuotaCheck.createNotice(context.getString(2131886319), null, null, false);
            }
            return QuotaCheck.createNotice(context.getString(2131886320), null, null, false);
        }
        return QuotaCheck.createNotice(context.getString(2131886317), null, null, false);
    }

    /** Trailing number of a name (before any " · v" suffix), or Integer.MAX_VALUE when there is none. */
    public static int trailingNumber(String name) {
        // Everything from the first " · v" on is cut off first. Example: "Voice 12 · v3" gives 12,
        // and "Voice" gives Integer.MAX_VALUE.
        String value = nullToTrimmed(name);
        int versionIndex = value.indexOf(" \u00b7 v");
        if (versionIndex >= 0) {
            value = value.substring(0, versionIndex).trim();
        }
        int length = value.length();
        int start;
        // Walks left over the trailing digits; Character.isDigit also accepts non-ASCII digits,
        // which parseInt accepts too.
        for (start = length; start > 0 && Character.isDigit(value.charAt(start - 1)); start--) {
        }
        if (start == length) {
            return Integer.MAX_VALUE;
        }
        try {
            return Integer.parseInt(value.substring(start, length));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    public static OrganizeStatus organizeStatus(Context context, OrganizeProgress progress, int pickedCount) {
        // A null progress returns null, and so do the "consumed" and "cancelled" states, which
        // break out of the switch.
        if (progress != null) {
            int queued = progress.queued;
            String state = progress.state;
            int percent = 0;
            switch (state) {
                case "organizing": {
                    String title = context.getString(2131887125);
                    String message = context.getString(2131887121);
                    String action = context.getString(2131887134);
                    // Organizing passes 100 as its percent value, while failed, picking, ready and
                    // unknown states pass -1.
                    return new OrganizeStatus(1, title, message, action, 1, false, 100, true);
                }
                case "failed": {
                    String title = context.getString(2131887118);
                    // A failure with reason "organize_failed" gets its own message; any other
                    // reason gets the generic one.
                    String message = context.getString("organize_failed".equals(progress.reason)
                            ? 2131887120 : 2131887119);
                    String action = context.getString(2131887132);
                    return new OrganizeStatus(3, title, message, action, 3, true, -1, false);
                }
                case "picking": {
                    String title = context.getString(2131887123);
                    String message = context.getString(2131887124);
                    String action = context.getString(2131887122);
                    return new OrganizeStatus(2, title, message, action, 4, true, -1, false);
                }
                case "consumed":
                case "cancelled":
                    break;
                case "ready": {
                    String title = context.getString(2131887127);
                    // The message depends on whether items are queued and whether any were picked,
                    // giving four variants.
                    String message = queued > 0
                            ? pickedCount > 0 ? context.getString(2131887129, pickedCount, queued)
                                    : context.getString(2131887130, queued)
                            : pickedCount > 0 ? context.getString(2131887128, pickedCount)
                                    : context.getString(2131887131);
                    String action = context.getString(2131887133);
                    return new OrganizeStatus(2, title, message, action, 2, false, -1, false);
                }
                case "reading": {
                    String action = context.getString(2131887134);
                    int total = progress.total;
                    // Read counts done plus queued items, capped at the total.
                    int read = Math.min(total, progress.done + queued);
                    if (progress.finishing) {
                        String title = context.getString(2131887125);
                        String message = context.getString(2131887217);
                        if (total > 0) {
                            if (read >= total) {
                                percent = 100;
                            } else {
                                // The percentage counts half of the item in progress and rounds.
                                // Example: total 4 and read 1 give round(1.5 * 100 / 4) = 38; read
                                // equal to total gives 100, and a total of 0 or less leaves 0.
                                percent = Math.round((read + 0.5F) * 100.0F / total);
                            }
                        }
                        return new OrganizeStatus(1, title, message, action, 1, false, percent, true);
                    }
                    // The progress message shows the 1-based item number, the total and the
                    // remaining count. Example: read 1 of 4 shows 2, 4 and 3.
                    String message = total <= 0 ? context.getString(2131887135)
                            : read >= total ? context.getString(2131887121)
                                    : context.getString(2131887126, read + 1, total, total - read);
                    String title = context.getString(2131887125);
                    if (total > 0) {
                        if (read >= total) {
                            percent = 100;
                        } else {
                            percent = Math.round((read + 0.5F) * 100.0F / total);
                        }
                    }
                    return new OrganizeStatus(1, title, message, action, 1, false, percent, true);
                }
                // Unknown states get the generic reading status with percent -1.
                default: {
                    String title = context.getString(2131887125);
                    String message = context.getString(2131887135);
                    String action = context.getString(2131887134);
                    return new OrganizeStatus(1, title, message, action, 1, false, -1, true);
                }
            }
        }
        return null;
    }

    public static Intent putSlotExtras(Intent intent, LiveSlot slot) {
        // These three extras describe the slot; openSlotContent and referenceScriptIntent both go
        // through here.
        return intent.putExtra("com.obtaza.ailive.extra.LIVE_SLOT_ID", slot.id)
                .putExtra("com.obtaza.ailive.extra.LIVE_SLOT_TITLE", slot.title)
                .putExtra("com.obtaza.ailive.extra.LIVE_SLOT_KIND", slot.kind);
    }

    public static TripleInt permissionState(boolean granted, boolean pending, boolean suppressed,
            boolean enabled, boolean available, boolean confirmed) {
        // The second value is 3 when pending and not suppressed. Otherwise, when available and
        // confirmed, it is 1 if still pending (that is, suppressed) and 2 if not; anything else
        // gives 4. Example: pending, suppressed, available and confirmed give 1 in the middle.
        int first = granted ? 1 : 2;
        int second = pending && !suppressed ? 3 : available && confirmed ? pending ? 1 : 2 : 4;
        int third = enabled ? 1 : 2;
        return new TripleInt(first, second, third);
    }

    public static void setMaxLines(EditText text, int maxLines) {
        // Turning off horizontal scrolling lets long text wrap across up to maxLines lines; null
        // fields or a limit below 1 are ignored.
        if (text != null && maxLines >= 1) {
            text.setHorizontallyScrolling(false);
            text.setMinLines(1);
            text.setMaxLines(maxLines);
        }
    }

    public static String mapErrorMessage(Context context, ApiException4 error, String fallback) {
        // Only 404 responses with one of three known codes get a specific message; every other
        // status or code returns fallback as given.
        if (error.status == 404) {
            switch (error.code) {
                case "LIVE_SLOT_NOT_FOUND":
                    return context.getString(2131886797);
                case "CUSTOMER_NOT_FOUND":
                    return context.getString(2131886795);
                case "SESSION_NOT_FOUND":
                    return context.getString(2131886796);
                default:
                    break;
            }
        }
        return fallback;
    }

    public final void postConnectionEvent(int code, WebSocket connection, String reason) {
        // The event is posted to the service's task runner rather than handled in place. classType
        // 0 uses the constructor taking the connection before target; any other value uses the one
        // taking target first.
        switch (classType) {
            case 0:
                service.taskRunner.post(new ConnectionEventTask(this, connection, target, code, reason));
                return;
            default:
                service.taskRunner.post(new ConnectionEventTask(this, target, connection, code, reason));
                return;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original checked exception is thrown
        // unchanged; the return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
