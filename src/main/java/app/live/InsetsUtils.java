/*
 * Static helpers for two jobs: fitting views to window insets and shaping data for the backend.
 * The inset side turns on edge-to-edge drawing, then attaches listeners that pad views or shift an
 * anchor's top margin. The first-seen padding and margin are remembered in view tags, so each new
 * inset dispatch recomputes from the same base. The data side copies at most 200 comment or
 * message objects into new JSON with renamed keys and length caps, and maps the outcome of a voice
 * profile deletion to a numeric code wrapped in a CollectorHandler.
 */
package app.live;

import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.ViewCompat;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.RowCallback;
import app.livecollector.CollectorHandler;
import androidx.core.view.WindowInsetsCompat;

public abstract class InsetsUtils {

    /**
     * Takes the larger of the two bottom inset readings, so whichever reports more space wins.
     */
    public static int getBottomInset(WindowInsetsCompat insets) {
        return Math.max(insets.getInsets(8).bottom, insets.getSystemWindowInsets().bottom);
    }

    /**
     * Stores the toolbar under a tag on the root so the inset pass can find it, installs a
     * RowCallback listener, then asks for a fresh inset dispatch so the listener runs at once; a
     * null root does nothing.
     */
    public static void bindToolbarInset(ViewGroup root, View toolbar) {
        if (root == null) {
            return;
        }
        // Turning off clip-to-padding lets children draw into the padding area that insets add.
        root.setClipToPadding(false);
        root.setTag(2131364061, toolbar);
        RowCallback rowCallback = new RowCallback(13, root);
        ViewCompat.setOnApplyWindowInsetsListener(root, rowCallback);
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Edge-to-edge is enabled first so the window stops fitting system bars itself; then the view
     * with this id gets a padding listener of type 15.
     */
    public static void applyTopInset(Activity root, int id) {
        enableEdgeToEdge(root);
        applyInsetsPadding(root.findViewById(id), 15);
    }

    /**
     * Works like applyTopInset but pads two views, each with its own listener type; an id that
     * finds no view yields null, which applyInsetsPadding skips.
     */
    public static void applyActivityInsets(Activity activity, int topId, int bottomId) {
        enableEdgeToEdge(activity);
        applyInsetsPadding(activity.findViewById(topId), 135);
        applyInsetsPadding(activity.findViewById(bottomId), 258);
    }

    /**
     * Null views are ignored; otherwise an InsetsPaddingListener built from the type handles each
     * dispatch, and requestApplyInsets triggers the first one.
     */
    public static void applyInsetsPadding(View root, int type) {
        if (root == null) {
            return;
        }
        InsetsPaddingListener insetsPaddingListener = new InsetsPaddingListener(type);
        ViewCompat.setOnApplyWindowInsetsListener(root, insetsPaddingListener);
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Worked example: original top padding 8, top inset 24. With no anchor or a gone anchor, the
     * padding becomes 32. With a visible anchor the padding stays 8 and the anchor's top margin
     * becomes its saved margin plus 24. A gone anchor still gets the margin update.
     */
    public static void applyPaddingForInsets(ViewGroup root, WindowInsetsCompat windowInsets) {
        int topInset = windowInsets.getInsets(135).top;
        Object tag = root.getTag(2131364061);
        View anchor = tag instanceof View ? (View) tag : null;
        boolean anchorVisible = anchor != null && anchor.getVisibility() != View.GONE;
        int[] originalPadding = getOriginalPadding(root);
        // A visible anchor view takes the top inset as margin instead of the root's padding
        int targetTop = originalPadding[1] + (anchorVisible ? 0 : topInset);
        // Padding is written only when it differs, avoiding redundant layout requests when the
        // same insets arrive again.
        if (root.getPaddingTop() != targetTop) {
            root.setPaddingRelative(originalPadding[0], targetTop, originalPadding[2], originalPadding[3]);
        }
        if (anchor != null) {
            ViewGroup.LayoutParams layoutParams = anchor.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                // The first-seen margin is saved under a tag so repeated dispatches add the inset
                // to the same base instead of stacking it.
                Object savedMargin = anchor.getTag(2131364059);
                int intValue = savedMargin instanceof Integer ? (Integer) savedMargin : marginLayoutParams.topMargin;
                if (!(savedMargin instanceof Integer)) {
                    anchor.setTag(2131364059, Integer.valueOf(intValue));
                }
                int targetMargin = intValue + topInset;
                if (marginLayoutParams.topMargin != targetMargin) {
                    marginLayoutParams.topMargin = targetMargin;
                    anchor.setLayoutParams(marginLayoutParams);
                }
            }
        }
    }

    /**
     * Caches the view's padding the first time it is asked, in start, top, end, bottom order;
     * later calls return that same array, so padding added for insets never becomes part of the
     * base.
     */
    public static int[] getOriginalPadding(View root) {
        Object tag = root.getTag(2131364058);
        if (tag instanceof int[]) {
            return (int[]) tag;
        }
        int[] padding = {root.getPaddingStart(), root.getPaddingTop(), root.getPaddingEnd(), root.getPaddingBottom()};
        root.setTag(2131364058, padding);
        return padding;
    }

    public static void enableEdgeToEdge(Activity root) {
        Window window = root.getWindow();
        if (window == null) {
            return;
        }
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // Below API 35 the window flag is added and both bars are made transparent; from 35 on
        // these calls are skipped.
        if (Build.VERSION.SDK_INT < 35) {
            window.addFlags(Integer.MIN_VALUE);
            window.setStatusBarColor(0);
            window.setNavigationBarColor(0);
        }
        View decorView = window.getDecorView();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
        // Light appearance on both bars means dark icons drawn over them.
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
        WindowManager.LayoutParams attributes = window.getAttributes();
        if (attributes != null) {
            int softInputMode = attributes.softInputMode;
            // Force the adjust-resize soft input mode
            if ((softInputMode & 240) != 16) {
                // AND with -241 clears only the bits under mask 240, then 16 is set; all other
                // mode bits are kept.
                window.setSoftInputMode((softInputMode & -241) | 16);
            }
        }
        Window currentWindow = root.getWindow();
        if (currentWindow == null) {
            return;
        }
        View currentDecor = currentWindow.getDecorView();
        // Watchers are installed only once per decor view
        if (Boolean.TRUE.equals(currentDecor.getTag(2131362998))) {
            return;
        }
        // The tag is set before any watcher is installed, so a second call on the same decor
        // returns early.
        currentDecor.setTag(2131362998, Boolean.TRUE);
        Window.Callback callback = currentWindow.getCallback();
        // An existing WindowCallbackWrapper is not wrapped again.
        if (callback != null && !(callback instanceof WindowCallbackWrapper)) {
            // The wrapper is given both the previous callback and the window.
            currentWindow.setCallback(new WindowCallbackWrapper(callback, currentWindow));
        }
        ViewTreeObserver viewTreeObserver = currentDecor.getViewTreeObserver();
        viewTreeObserver.addOnGlobalFocusChangeListener(new FocusScrollListener());
        // A one-element array gives the layout listener a mutable boolean it keeps between
        // callbacks, starting false.
        final boolean[] layoutState = {false};
        viewTreeObserver.addOnGlobalLayoutListener(new KeyboardVisibilityListener(currentDecor, layoutState));
    }

    /**
     * Calls deleteProfile and turns the outcome into a CollectorHandler holding a result code and
     * the caught exception, which is null on success; the third argument is 6 in every case.
     * Codes: 1 success, 2 not deletable, 3 not found, 4 extras present, 5 host role, 6 assistant
     * role, 7 both roles, 8 in use or no matching role, 9 live in progress, 10 delete incomplete,
     * 11 anything else.
     */
    public static CollectorHandler invokeAndClassify(VoiceProfileClient voiceProfileClient, String username, String nickname, String profileKey, String requestId) {
        int result;
        try {
            voiceProfileClient.deleteProfile(username, nickname, profileKey, requestId);
            return new CollectorHandler(1, null, 6);
        } catch (VoiceServiceException | IllegalArgumentException e) {
            // ListedApiResponse is tested first, so it is classified by its extras and role items
            // and never by an error code.
            if (e instanceof ListedApiResponse) {
                List roles = ((ListedApiResponse) e).items;
                result = 8;
                if (!((ListedApiResponse) e).extras.isEmpty()) {
                    result = 4;
                } else if (roles != null) {
                    Iterator iterator = roles.iterator();
                    boolean hasHost = false;
                    boolean hasAssistant = false;
                    while (iterator.hasNext()) {
                        Object item = iterator.next();
                        // Null items count as empty; roles are compared trimmed and lower-cased,
                        // so " Host " matches host.
                        String role = item == null ? "" : ((String) item).trim().toLowerCase(Locale.US);
                        hasHost |= "host".equals(role);
                        hasAssistant |= "assistant".equals(role);
                    }
                    if (hasHost & hasAssistant) {
                        result = 7;
                    } else if (hasHost) {
                        result = 5;
                    } else if (hasAssistant) {
                        result = 6;
                    }
                }
            } else if (e instanceof VoiceServiceException) {
                String rawCode = ((VoiceServiceException) e).errorCode;
                String code = rawCode == null ? "" : rawCode.trim();
                if ("VOICE_NOT_DELETABLE".equals(code)) {
                    result = 2;
                } else if ("VOICE_IN_USE".equals(code)) {
                    result = 8;
                } else if ("LIVE_IN_PROGRESS".equals(code)) {
                    result = 9;
                } else if ("VOICE_DELETE_INCOMPLETE".equals(code)) {
                    result = 10;
                } else {
                    // Unmatched codes give 3 when the exception's code field is 404 or the
                    // untrimmed error code is RESOURCE_NOT_FOUND, and 11 otherwise.
                    result = ((VoiceServiceException)e).code != 404 && !"RESOURCE_NOT_FOUND".equals(rawCode) ? 11 : 3;

                }
            } else {
                result = 11;
            }
            return new CollectorHandler(result, e, 6);
        }
    }

    /**
     * Copies up to the first 200 array positions; non-object entries are skipped but still count
     * toward that limit. Each kept entry gets camelCase keys, strings cut to fixed lengths,
     * content limited by its UTF-8 size, and badgeTypes only when at least one badge has a
     * badge_type. A null array yields an empty one.
     */
    public static JSONArray sanitizeComments(JSONArray comments) throws JSONException {
        JSONArray result = new JSONArray();
        if (comments != null) {
            int count = Math.min(comments.length(), 200);
            for (int i = 0; i < count; i++) {
                JSONObject comment = comments.optJSONObject(i);
                if (comment != null) {
                    JSONObject entry = new JSONObject().put("type", comment.optInt("type", 0))
                            .put("seq", optTruncatedString(comment, "seq", 64))
                            .put("clientMsgId", optTruncatedString(comment, "client_msg_id", 128))
                            .put("nickname", optTruncatedString(comment, "nickname", 64))
                            .put("username", optTruncatedString(comment, "username", 128));
                    String content = comment.optString("content", "");
                    // Cut the content to at most 2048 UTF-8 bytes without splitting a code point
                    int end = 0;
                    int byteCount = 0;
                    // Example: 2047 ASCII characters followed by a euro sign. The count reaches
                    // 2047, the euro sign would add 3 for 2050, so the loop stops and keeps the
                    // 2047 characters.
                    while (end < content.length()) {
                        int codePoint = content.codePointAt(end);
                        // Byte width follows the UTF-8 ranges: up to 127 takes one byte, up to
                        // 2047 two, up to 65535 three, and anything above four.
                        byteCount += codePoint <= 127 ? 1 : codePoint <= 2047 ? 2 : codePoint <= 65535 ? 3 : 4;
                        if (byteCount > 2048) {
                            break;
                        }
                        end += Character.charCount(codePoint);
                    }
                    entry.put("content", content.substring(0, end));
                    JSONArray badgeTypes = new JSONArray();
                    JSONObject liveContact = comment.optJSONObject("finder_live_contact");
                    if (liveContact != null) {
                        JSONArray badges = liveContact.optJSONArray("badge_infos");
                        if (badges != null) {
                            // At most 16 badges are read, and badges without a badge_type key are
                            // skipped.
                            int badgeCount = Math.min(badges.length(), 16);
                            for (int j = 0; j < badgeCount; j++) {
                                JSONObject badge = badges.optJSONObject(j);
                                if (badge != null && badge.has("badge_type")) {
                                    badgeTypes.put(badge.optInt("badge_type", 0));
                                }
                            }
                        }
                    }
                    if (badgeTypes.length() > 0) {
                        entry.put("badgeTypes", badgeTypes);
                    }
                    result.put(entry);
                }
            }
        }
        return result;
    }

    /**
     * Uses the same 200-position cap and skipping as sanitizeComments; the payload is kept as a
     * string cut to 4096 characters. The sender is read from from_user_contact, or from its nested
     * contact object when present. fromUsername and fromNickname are added only when non-empty.
     */
    public static JSONArray sanitizeMessages(JSONArray messages) throws JSONException {
        JSONArray result = new JSONArray();
        if (messages != null) {
            int count = Math.min(messages.length(), 200);
            for (int i = 0; i < count; i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message != null) {
                    JSONObject entry = new JSONObject().put("msgType", message.optInt("msg_type", 0))
                            .put("seq", optTruncatedString(message, "seq", 64))
                            .put("clientMsgId", optTruncatedString(message, "client_msg_id", 128))
                            .put("payloadBase64", optTruncatedString(message, "payload", 4096));
                    JSONObject sender = message.optJSONObject("from_user_contact");
                    if (sender != null) {
                        JSONObject contact = sender.optJSONObject("contact");
                        if (contact != null) {
                            sender = contact;
                        }
                        String senderName = optTruncatedString(sender, "username", 128);
                        String senderNickname = optTruncatedString(sender, "nickname", 64);
                        if (!senderName.isEmpty()) {
                            entry.put("fromUsername", senderName);
                        }
                        if (!senderNickname.isEmpty()) {
                            entry.put("fromNickname", senderNickname);
                        }
                    }
                    result.put(entry);
                }
            }
        }
        return result;
    }

    /**
     * Missing keys and JSON null both give an empty string; other values are stringified by
     * optString and cut to maxLength UTF-16 units, so a 70-character seq becomes its first 64.
     */
    public static String optTruncatedString(JSONObject object, String key, int maxLength) {
        if (object.has(key) && !object.isNull(key)) {
            String value = object.optString(key, "");
            return value.length() > maxLength ? value.substring(0, maxLength) : value;
        }
        return "";
    }

    /**
     * Leaves target untouched when the source key is absent or null, so no default 0 is written; a
     * value that cannot be read as a number is written as 0.
     */
    public static void copyLong(JSONObject target, String targetKey, JSONObject source, String sourceKey) throws JSONException {
        if (source.has(sourceKey) && !source.isNull(sourceKey)) {
            target.put(targetKey, source.optLong(sourceKey, 0L));
        }
    }

    /**
     * Integer counterpart of copyLong, with the same handling of absent and null keys.
     */
    public static void copyInt(JSONObject target, String targetKey, JSONObject source, String sourceKey) throws JSONException {
        if (source.has(sourceKey) && !source.isNull(sourceKey)) {
            target.put(targetKey, source.optInt(sourceKey, 0));
        }
    }
}
