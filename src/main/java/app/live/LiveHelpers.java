/*
 * Static helpers for the live-assistant screens and the foreground service. They turn seconds,
 * clocks and ISO timestamps into resource strings, bind state cards, detail lists, chips and
 * session rows onto inflated views, and build notifications on the "assistant-runtime" and
 * "assistant-alert" channels. Every backend, audio and socket address passes through
 * normalizeBaseUrl, directly or through parseBaseUri, so a change there moves resolveAudioUrl,
 * resolvePrivateAudioUrl, originOf and toWebSocketUrl together. Saved state lives in
 * SharedPreferences files for the channel admin login, live-session recovery and the installation
 * id, while currentSession is process memory guarded by lock. JSON writers mirror readers in the
 * same class, and buildActionList turns one ChatSnapshot into an ordered list of SlotEvents.
 */
package app.live;

import ui.compat.Offset;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import app.util.EnumOrdinals;
import app.livecollector.CollectorHandler;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.StaticLayout;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.KeyListener;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.LinkImportProgressActivity;
import com.obtaza.ailive.MainActivity;
import com.obtaza.ailive.R;
import com.obtaza.ailive.VoiceCloneActivity;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.Normalizer;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LiveHelpers {
    /**
     * Process-wide value shared by setCurrentSession, getCurrentSession and
     * saveChannelAdminSession. Each of them touches it only inside synchronized (lock), so a
     * thread reading through getCurrentSession sees the latest write. Setting it to null is
     * possible only through saveChannelAdminSession, because setCurrentSession ignores null.
     */
    public static UsageLimit currentSession;
    /**
     * Monitor for currentSession only. No other state in this class is guarded by it.
     */
    public static final Object lock = new Object();
    // Stored as the saved key listener when the original listener was null.
    public static final Object keyListenerPlaceholder = new Object();

    /**
     * Maps the account state string to a small code: pending_first_login 3, not_activated 4,
     * expired 5, suspended 6. Any other state gives 2 when expiringSoon is set and 1 when it is
     * not. For example, an unlisted state with expiringSoon true yields 2. accountStatusText
     * branches on the same strings, so a new state added here should also be added there. A null
     * state makes the string switch throw NullPointerException.
     */
    public static int accountStatusCode(AccountInfo2 accountInfo2) {
        switch (accountInfo2.state) {
            case "pending_first_login":
                return 3;
            case "not_activated":
                return 4;
            case "expired":
                return 5;
            case "suspended":
                return 6;
            default:
                return accountInfo2.expiringSoon ? 2 : 1;
        }
    }

    /**
     * Builds ScriptReadiness from a JSON object string. hostReady, assistantReady and scriptsReady
     * are read with getBoolean, so a missing or non-boolean value throws JSONException and the
     * whole parse fails. Every other field is optional: strings default to "", the two eligibility
     * flags to false, and scriptCharCount to -1, so -1 means the count was absent rather than zero
     * characters.
     */
    public static ScriptReadiness parseScriptReadiness(String str) throws JSONException {
        JSONObject jSONObject = new JSONObject(str);
        return new ScriptReadiness(jSONObject.optString("hostVersionId", ""), jSONObject.optString("hostLabel", ""),
                jSONObject.optString("assistantVersionId", ""), jSONObject.optString("assistantLabel", ""),
                jSONObject.getBoolean("hostReady"), jSONObject.getBoolean("assistantReady"),
                jSONObject.getBoolean("scriptsReady"), jSONObject.optString("eligibilityPinsFingerprint", ""),
                jSONObject.optBoolean("startEligibilityLoaded", false), jSONObject.optBoolean("startEligible", false),
                jSONObject.optString("startEligibilityDetail", ""), jSONObject.optString("performanceMode", ""),
                jSONObject.optString("slotKind", ""), jSONObject.optString("slotTitle", ""),
                jSONObject.optInt("scriptCharCount", -1), jSONObject.optString("slotOrigin", ""));
    }

    /**
     * Whole calendar days between the parsed timestamp and the given instant, with "now" taken as
     * a date in SubscriptionStatus.SHANGHAI_ZONE. Because dates are compared and not durations, a
     * stamp from late on the previous calendar day counts as 1 even when only a few hours have
     * passed. A timestamp later than the instant gives a negative difference, which is clamped to
     * 0. An unparseable string gives -1, so callers can tell "unknown" apart from "today".
     */
    public static long daysSince(String str, Instant instant) {
        ZonedDateTime dateTime = SubscriptionStatus.parseInstant(str);
        if (dateTime == null) {
            return -1L;
        }
        return Math.max(0L, ChronoUnit.DAYS.between(dateTime.toLocalDate(), instant.atZone(SubscriptionStatus.SHANGHAI_ZONE).toLocalDate()));
    }

    /**
     * Reads a catalog holding both a "profiles" and a "versions" array and rejects the input with
     * JSONException when either is absent or not an array. Only those two keys are copied into a
     * fresh object before VoiceProfileClient.parseProfileList sees it, so any other top-level
     * field in the input is dropped. buildVoiceCatalogJson writes exactly this shape.
     */
    public static PlaybackAttemptLedger parseVoiceCatalog(String str) throws JSONException {
        JSONObject jSONObject = new JSONObject(str);
        JSONObject jSONObject2 = new JSONObject();
        JSONArray optJSONArray = jSONObject.optJSONArray("profiles");
        if (optJSONArray == null) {
            throw new JSONException("profiles is required");
        }
        putJsonValue(jSONObject2, "profiles", optJSONArray);
        JSONArray optJSONArray2 = jSONObject.optJSONArray("versions");
        if (optJSONArray2 == null) {
            throw new JSONException("versions is required");
        }
        putJsonValue(jSONObject2, "versions", optJSONArray2);
        return new PlaybackAttemptLedger(5, VoiceProfileClient.parseProfileList(jSONObject2.toString()));
    }

    /**
     * Picks a label for the size of a text change, measured in code points so that characters
     * outside the Basic Multilingual Plane count as one each. The sign is discarded. A difference
     * of 0 gets its own string, 1 to 9 is shown exactly, and 10 or more is rounded down to a
     * multiple of ten. For example, 37 shows as 30 and 10 shows as 10.
     */
    public static String formatDeltaLabel(Context activity, String fromVersion, String toVersion) {
        int abs = Math.abs(AudioUtils.codePointLength(toVersion) - AudioUtils.codePointLength(fromVersion));
        if (abs <= 0) {
            return activity.getString(2131887829);
        }
        if (abs < 10) {
            return activity.getString(2131887831, Integer.valueOf(abs));
        }
        return activity.getString(2131887830, Integer.valueOf(abs / 10 * 10));
    }

    /**
     * Saves or clears the channel admin login in the "channel_admin_session" preferences file. A
     * null distributorInfo or a blank username wipes the whole file and also nulls currentSession.
     * Otherwise the trimmed username is stored together with distributorInfo.key as distributor_id
     * and distributorInfo.token as distributor_name, which are the keys loadChannelAdminSession
     * reads back. A null str throws at trim before either branch.
     */
    public static void saveChannelAdminSession(Context context, String str, DistributorInfo distributorInfo) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("channel_admin_session", 0);
        String trim = str.trim();
        if (distributorInfo == null || trim.isEmpty()) {
            sharedPreferences.edit().clear().apply();
            // currentSession is cleared under the same lock that getCurrentSession reads with.
            synchronized (lock) {
                currentSession = null;
            }
            return;
        }
        sharedPreferences.edit().putString("username", trim).putString("distributor_id", distributorInfo.key).putString("distributor_name", distributorInfo.token).apply();
    }

    /**
     * Styles a list row as selected (z true) or not. A selected row uses background i and one top
     * padding dimension. An unselected row uses i2 when i2 is non-zero, and otherwise clears the
     * background, because 0 is not a valid resource id. Only the top padding changes; the start,
     * end and bottom padding the row already has are kept.
     */
    public static void applyRowStyle(int i, int i2, View view, boolean z) {
        int dimensionPixelSize = view.getResources().getDimensionPixelSize(z ? 2131165961 : 2131165960);
        if (z) {
            view.setBackgroundResource(i);
        } else if (i2 != 0) {
            view.setBackgroundResource(i2);
        } else {
            view.setBackground(null);
        }
        view.setPaddingRelative(view.getPaddingStart(), dimensionPixelSize, view.getPaddingEnd(), view.getPaddingBottom());
    }

    /**
     * A null argument is ignored rather than stored, so this method can never clear the session.
     * Clearing goes through saveChannelAdminSession.
     */
    public static void setCurrentSession(UsageLimit usageLimit) {
        if (usageLimit == null) {
            return;
        }
        synchronized (lock) {
            currentSession = usageLimit;
        }
    }

    /**
     * Formats seconds as hours and minutes and drops leftover seconds. Negative input counts as 0.
     * Example: 3725 seconds gives 1 hour and 2 minutes, and the minutes are passed zero-padded as
     * "02" into the combined string. 3600 gives the hours-only string, 125 gives the minutes-only
     * string with "2", 45 gives the fixed under-a-minute string, and 0 reuses the hours string
     * with "0". Hours pass through formatGrouped, so 36,000,000 seconds shows as "10,000" hours.
     */
    public static String formatDuration(Context context, long j) {
        long max = Math.max(0L, j);
        long j2 = max / 3600;
        long j3 = (max % 3600) / 60;
        if (j2 > 0 && j3 > 0) {
            return context.getString(2131886374, formatGrouped(j2), String.format(Locale.US, "%02d", Long.valueOf(j3)));
        } else if (j2 > 0) {
            return context.getString(2131886372, formatGrouped(j2));
        } else if (j3 > 0) {
            return context.getString(2131886408, String.valueOf(j3));
        } else if (max > 0) {
            return context.getString(2131886509);
        } else {
            return context.getString(2131886372, "0");
        }
    }

    /**
     * Shows or hides every panel of the live status screen for one state code. The method does
     * nothing for a null view or state 0. In the code here, states 1 and 2 each have their own
     * banner, 3 and 4 share the review panel, and 5 to 8 count as active. State 8 hides two
     * sections, 7 and 8 lock the script editor, 6 shows the paused panel, and 5 shows a hint only
     * when showHint is true. The state card below is bound only for states 5 to 8. Earlier calls
     * leave it as it was for lower states.
     */
    public static void bindStatusView(View view, int state, boolean showHint) {
        if (view != null && state != 0) {
            boolean active = isActiveState(state);
            boolean reviewState = state == 3 || state == 4;
            view.findViewById(2131363654).setVisibility(state == 1 ? View.VISIBLE : View.GONE);
            view.findViewById(2131363653).setVisibility(state == 2 ? View.VISIBLE : View.GONE);
            view.findViewById(2131363652).setVisibility(reviewState ? View.VISIBLE : View.GONE);
            view.findViewById(2131363651).setVisibility(active ? View.VISIBLE : View.GONE);
            TextView titleView = (TextView) view.findViewById(2131363650);
            // The title is chosen by the ordinal EnumOrdinals.ordinal returns, not by the raw
            // state, so the title depends on that mapping.
            int ordinal = EnumOrdinals.ordinal(state);
            titleView.setText(ordinal != 1 && ordinal != 2 ? ordinal != 5 ? 2131887860 : 2131887859 : 2131887861);
            View lockView = view.findViewById(2131363637);
            View reviewView = view.findViewById(2131363638);
            TextView noticeView = (TextView) view.findViewById(2131363639);
            // Only state 8 hides these two sections, and every other state shows them again, so
            // the method can be called repeatedly as the state changes.
            boolean ended = state == 8;
            boolean showNotice = state == 2 || state == 7;
            view.findViewById(2131363636).setVisibility(ended ? View.GONE : View.VISIBLE);
            view.findViewById(2131363610).setVisibility(ended ? View.GONE : View.VISIBLE);
            // The lock view appears for states 5 and 6: active but not one of the read-only states
            // 7 and 8.
            lockView.setVisibility(active && !isPausedState(state) ? View.VISIBLE : View.GONE);
            reviewView.setVisibility(reviewState ? View.VISIBLE : View.GONE);
            noticeView.setVisibility(showNotice ? View.VISIBLE : View.GONE);
            if (showNotice) {
                noticeView.setText(state == 2 ? 2131887842 : 2131887853);
            }
            boolean paused = state == 6;
            view.findViewById(2131363607).setVisibility(paused ? View.VISIBLE : View.GONE);
            view.findViewById(2131363612).setVisibility(state == 5 && showHint ? View.VISIBLE : View.GONE);
            ((TextView) view.findViewById(2131363613)).setText(paused ? 2131887858 : 2131887857);
            EditText editText = (EditText) view.findViewById(2131363608);
            boolean locked = isPausedState(state);
            // The original key listener is kept in a tag while the editor is read-only.
            Object tag = editText.getTag(2131363614);
            // The first lock saves the editor's key listener in a view tag. keyListenerPlaceholder
            // stands in for a null listener, so a non-null tag always means "already locked".
            // Later lock calls then leave the saved listener alone instead of overwriting it with
            // the null set below. Unlocking restores the saved listener, or null when the
            // placeholder was stored, because the placeholder is not a KeyListener.
            if (locked) {
                if (tag == null) {
                    KeyListener keyListener = editText.getKeyListener();
                    editText.setTag(2131363614, keyListener == null ? keyListenerPlaceholder : keyListener);
                }
                // The editor stays enabled so its text can still scroll. Instead, key input,
                // focus, long-press, cursor and the soft keyboard are all turned off, which makes
                // the content read-only but scrollable.
                editText.setEnabled(true);
                editText.setKeyListener(null);
                editText.setMovementMethod(ScrollingMovementMethod.getInstance());
                editText.clearFocus();
                editText.setFocusable(false);
                editText.setFocusableInTouchMode(false);
                editText.setLongClickable(false);
                editText.setCursorVisible(false);
                editText.setShowSoftInputOnFocus(false);
                editText.setBackgroundResource(2131230891);
                editText.setTextColor(editText.getContext().getColor(2131100576));
                editText.setVerticalScrollBarEnabled(true);
            } else {
                editText.setEnabled(true);
                // The restore runs only when a lock was recorded. Unlocking an editor that was
                // never locked changes nothing but the enabled flag, so styling from the layout is
                // not replaced.
                if (tag != null) {
                    editText.setTag(2131363614, null);
                    editText.setKeyListener(tag instanceof KeyListener ? (KeyListener) tag : null);
                    editText.setMovementMethod(ArrowKeyMovementMethod.getInstance());
                    editText.setFocusable(true);
                    editText.setFocusableInTouchMode(true);
                    editText.setLongClickable(true);
                    editText.setCursorVisible(true);
                    editText.setShowSoftInputOnFocus(true);
                    editText.setBackgroundResource(2131231336);
                    editText.setTextColor(ContextCompat.getColor(editText.getContext(), 2131099790));
                }
            }
            // The state card is bound by mapping 8 to 6, 7 to 5, 6 to 4 and 5 to 1. bindStateCard
            // hides the card for 1, so state 5 hides it. For any other state the card keeps
            // whatever an earlier call left.
            if (ended) {
                bindStateCard(view, 6, "");
            } else if (state == 7) {
                bindStateCard(view, 5, "");
            } else if (paused) {
                bindStateCard(view, 4, "");
            } else if (state == 5) {
                bindStateCard(view, 1, "");
            }
            // State 3 and state 4 share the review panel, and firstReview selects between their
            // texts. Two of the lines use the same string for both states.
            if (reviewState) {
                boolean firstReview = state == 3;
                ((TextView) view.findViewById(2131363635)).setText(firstReview ? 2131887841 : 2131887852);
                ((TextView) view.findViewById(2131363620)).setText(firstReview ? 2131887835 : 2131887850);
                ((TextView) view.findViewById(2131363624)).setText(2131887836);
                ((TextView) view.findViewById(2131363627)).setText(firstReview ? 2131887837 : 2131887851);
                ((TextView) view.findViewById(2131363619)).setText(2131887834);
                view.findViewById(2131363620).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Creates the "assistant-alert" channel only when it does not exist yet. Importance 4 is the
     * NotificationManager high level. The channel has no sound and vibrates with the pattern 0,
     * 400, 200, 400 ms: start at once, buzz, pause, buzz. If the channel already exists, nothing
     * here is applied again, so changes to these settings do not reach an existing channel through
     * this method.
     */
    public static void ensureAlertChannel(AssistantForegroundService service) {
        NotificationManager systemService = service.getSystemService(NotificationManager.class);
        if (systemService != null && systemService.getNotificationChannel("assistant-alert") == null) {
            NotificationChannel notificationChannel = new NotificationChannel("assistant-alert", service.getString(2131887634), 4);
            notificationChannel.setDescription(service.getString(2131887633));
            notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{0, 400, 200, 400});
            systemService.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Shows the last-active rows only for a positive epoch-millisecond value. The value is
     * rendered in the device's default zone, unlike the helpers that use SHANGHAI_ZONE. A time on
     * the current day and a time on the previous day each get a fixed prefix before "HH:mm". Other
     * days of the current year use a month-day pattern, and any other year adds the year.
     */
    public static void bindLastActiveTime(View view, long j) {
        boolean visible = j > 0;
        view.findViewById(2131363630).setVisibility(visible ? View.VISIBLE : View.GONE);
        view.findViewById(2131363628).setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            TextView valueView = (TextView) view.findViewById(2131363631);
            String text = Instant.ofEpochMilli(j).toString();
            if (text != null && !text.trim().isEmpty()) {
                try {
                    ZoneId systemDefault = ZoneId.systemDefault();
                    ZonedDateTime atZone = Instant.parse(text.trim()).atZone(systemDefault);
                    LocalDate toLocalDate = atZone.toLocalDate();
                    LocalDate now = LocalDate.now(systemDefault);
                    String format = atZone.format(DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA));
                    if (toLocalDate.equals(now)) {
                        text = "\u4eca\u5929 " + format;
                    } else if (toLocalDate.equals(now.minusDays(1))) {
                        text = "\u6628\u5929 " + format;
                    } else if (toLocalDate.getYear() == now.getYear()) {
                        text = atZone.format(DateTimeFormatter.ofPattern("M\u6708d\u65e5 HH:mm", Locale.CHINA));
                    } else {
                        text = atZone.format(DateTimeFormatter.ofPattern("yyyy\u5e74M\u6708d\u65e5 HH:mm", Locale.CHINA));
                    }
                } catch (RuntimeException e) {
                    text = text.trim();
                }
            } else {
                text = "\u2014";
            }
            valueView.setText(text);
        }
    }

    /**
     * Keeps the "assistant-runtime" channel's name and description in step with the current string
     * resources, for example after the locale changes. The method returns early when both already
     * match, comparing null as "". Otherwise it registers the channel again with low importance
     * and the current strings, so a changed translation reaches the system without a new channel
     * id.
     */
    public static void ensureRuntimeChannel(ContextWrapper contextWrapper) {
        NotificationManager systemService = contextWrapper.getSystemService(NotificationManager.class);
        if (systemService != null) {
            NotificationChannel notificationChannel = systemService.getNotificationChannel("assistant-runtime");
            String string = contextWrapper.getString(2131887643);
            String string2 = contextWrapper.getString(2131887642);
            if (notificationChannel != null) {
                CharSequence name = notificationChannel.getName();
                String description = notificationChannel.getDescription();
                String currentName = name == null ? "" : name.toString();
                String currentDescription = description == null ? "" : description;
                String expectedDescription = string2 != null ? string2 : "";
                // Null resource strings are treated as "" on both sides, so a missing name or
                // description counts as equal to an empty one.
                if (currentName.contentEquals(string == null ? "" : string) && currentDescription.contentEquals(expectedDescription)) {
                    return;
                }
            }
            NotificationChannel notificationChannel2 = new NotificationChannel("assistant-runtime", string, NotificationManager.IMPORTANCE_LOW);
            notificationChannel2.setDescription(string2);
            systemService.createNotificationChannel(notificationChannel2);
        }
    }

    /**
     * Binds the card that summarises the session state. A value of 0 or 1 hides it. Other values
     * pick a background, icon and text by EnumOrdinals.ordinal. Only ordinal 1 uses str, and only
     * ordinals 1 and 2 show the second line. Each case sets that line's visibility itself, so the
     * line does not carry over from an earlier binding.
     */
    public static void bindStateCard(View view, int i, String str) {
        View findViewById = view.findViewById(2131363615);
        if (i != 0 && i != 1) {
            Context context = view.getContext();
            ImageView imageView = (ImageView) view.findViewById(2131363616);
            TextView textView = (TextView) view.findViewById(2131363618);
            TextView textView2 = (TextView) view.findViewById(2131363617);
            findViewById.setVisibility(View.VISIBLE);
            switch (EnumOrdinals.ordinal(i)) {
                case 1: {
                    findViewById.setBackgroundResource(2131231032);
                    imageView.setImageResource(2131231007);
                    String title;
                    if (str != null && !str.trim().isEmpty()) {
                        String trimmed = str.trim();
                        // A name that starts with a digit gets a leading space before it is placed
                        // into the format string. For example, "3A" becomes " 3A", while "A3"
                        // stays as it is.
                        title = context.getString(2131887444, !trimmed.isEmpty() && Character.isDigit(trimmed.charAt(0)) ? " ".concat(trimmed) : trimmed);
                    } else {
                        title = context.getString(2131887445);
                    }
                    textView.setText(title);
                    textView2.setText(2131887440);
                    textView2.setVisibility(View.VISIBLE);
                    return;
                }
                case 2:
                    findViewById.setBackgroundResource(2131231031);
                    imageView.setImageResource(2131231006);
                    textView.setText(emphasize(context, context.getString(2131887442), context.getString(2131887443), true));
                    textView2.setText(2131887439);
                    textView2.setVisibility(View.VISIBLE);
                    return;
                case 3:
                    findViewById.setBackgroundResource(2131231032);
                    imageView.setImageResource(2131231008);
                    textView.setText(emphasize(context, context.getString(2131887437), context.getString(2131887438), false));
                    textView2.setVisibility(View.GONE);
                    return;
                case 5:
                    findViewById.setBackgroundResource(2131231032);
                    imageView.setImageResource(2131231008);
                    textView.setText(emphasize(context, context.getString(2131886820), context.getString(2131886821), false));
                    textView2.setVisibility(View.GONE);
                    return;
                default:
                    findViewById.setBackgroundResource(2131231032);
                    imageView.setImageResource(2131231008);
                    textView.setText(emphasize(context, context.getString(2131887854), context.getString(2131887441), false));
                    textView2.setVisibility(View.GONE);
                    return;
            }
        }
        findViewById.setVisibility(View.GONE);
    }

    /**
     * Returns the remaining-time line for a link import, or null when none should show. That is
     * the case for a null progress, an active import, or a non-positive index, which is used here
     * as a count of seconds. When isPending is set or first is "phone", nothing shows below 60
     * seconds. Otherwise second must be non-null. Below 60 the text is a fixed short one, below
     * 3600 it shows minutes rounded up, and anything above uses a fixed long text. For example, 61
     * and 120 both show 2 minutes, and 121 shows 3.
     */
    public static String linkImportEtaText(LinkImportProgressActivity linkImportProgressActivity, ViewState progress) {
        if (progress != null) {
            int i = progress.index;
            if (!progress.isActive && i > 0) {
                boolean z = progress.isPending || "phone".equals(progress.first);
                if ((progress.second != null || z) && (i >= 60 || !z)) {
                    if (i < 60) {
                        return linkImportProgressActivity.getString(2131887068);
                    }
                    if (i < 3600) {
                        return linkImportProgressActivity.getString(2131887067, Integer.valueOf((i + 59) / 60));
                    }
                    return linkImportProgressActivity.getString(2131887066);
                }
            }
        }
        return null;
    }

    /**
     * Combines the host and assistant slots. state is 4 when both are ready, 3 when only the host
     * is ready, 2 when only the assistant is, and 1 when neither is. The total adds the host's
     * settled seconds to the assistant's pending seconds, with a missing side counting as 0, and
     * the third value reports whether either side has durations at all.
     */
    public static PairingSummary summarizePairing(DeviceSlot host, DeviceSlot assistant) {
        boolean hostReady = host != null && host.isReady();
        boolean assistantReady = assistant != null && assistant.isReady();
        int state = hostReady && assistantReady ? 4 : hostReady ? 3 : assistantReady ? 2 : 1;
        DurationPair hostDuration = host == null ? null : host.duration;
        DurationPair assistantDuration = assistant == null ? null : assistant.duration;
        boolean accountMismatch = false;
        // An account mismatch is reported only when both slots exist, neither is ready, and both
        // account ids are non-empty and differ. A ready slot or a missing id never counts as a
        // mismatch.
        if (host != null && assistant != null && !host.isReady() && !assistant.isReady()) {
            String hostAccount = host.accountId;
            String assistantAccount = assistant.accountId;
            accountMismatch = hostAccount != null && assistantAccount != null && !hostAccount.isEmpty() && !assistantAccount.isEmpty() && !hostAccount.equals(assistantAccount);
        }
        long settled = hostDuration == null ? 0L : hostDuration.settledSeconds;
        long pending = assistantDuration == null ? 0L : assistantDuration.pendingSeconds;
        // Saturate instead of overflowing.
        long total = settled <= Long.MAX_VALUE - pending ? settled + pending : Long.MAX_VALUE;
        return new PairingSummary(state, total, hostDuration != null || assistantDuration != null, accountMismatch);
    }

    /**
     * Decides whether a new session may start. A null store gives 10 with ownerMatches true. While
     * a runtime is running, the code is whatever ViewUtils.mapSessionStatus gives for the saved
     * state. When none is running, an unfinished flag or a saved state that maps to anything but 1
     * gives 10, unless the waiting PendingStartRequest matches this owner, device and script and
     * the saved owner scope matches too. Otherwise the code stays 1.
     */
    public static StartGate checkSessionRecovery(RuntimeStore store, String owner, String deviceId, String scriptId) {
        int code = 1;
        if (store == null) {
            return new StartGate(10, true);
        }
        SharedPreferences prefs = store.prefs;
        String device = "";
        boolean ownerMatches = SessionScopes.matchesOwner(prefs.getString("runtime_session_owner_scope", ""), owner, deviceId);
        ChannelConfig state = store.readRuntimeState();
        boolean running = RuntimeStore.current != null;
        boolean unfinished = store.prefs.getBoolean("runtime_session_unfinished", false);
        PendingStartRequest pending = RuntimeStore.pending;
        boolean pendingMatches = false;
        if (pending != null) {
            // A pending request matches only when the normalized owner, the trimmed device id and
            // the trimmed script id are all non-empty and equal to its keys, and its generation
            // equals RuntimeStore.version. A request from an older generation is ignored. scriptId
            // is trimmed without a null check, so it must be non-null whenever a pending request
            // exists.
            String ownerKey = PendingStartRequest.normalizeOwner(owner);
            if (deviceId != null) {
                device = deviceId.trim();
            }
            String script = scriptId.trim();
            if (!ownerKey.isEmpty() && !device.isEmpty() && !script.isEmpty() && pending.ownerKey.equals(ownerKey)
                    && pending.deviceKey.equals(device) && pending.runKey.equals(script)
                    && pending.generation == RuntimeStore.version.get()) {
                pendingMatches = true;
            }
        }
        if (running) {
            code = ViewUtils.mapSessionStatus(state);
        } else if ((unfinished || ViewUtils.mapSessionStatus(state) != 1) && (!pendingMatches || !ownerMatches)) {
            code = 10;
        }
        return new StartGate(code, ownerMatches);
    }

    /**
     * The URL built into the app resources wins whenever it is non-empty. The given string is used
     * only when that resource is blank, and both go through normalizeBaseUrl.
     */
    public static String resolveBackendBaseUrl(Context context, String str) {
        String configured = defaultBackendUrl(context);
        return configured.isEmpty() ? normalizeBaseUrl(str) : configured;
    }

    /**
     * Classifies a countdown. A total of zero or less is replaced by 3600 seconds, and a null
     * remaining gives status 4 with an empty clock. Otherwise, 0 or less gives 3, less than total
     * gives 2, and total or more gives 1, each with an H:MM:SS clock of the remaining time clamped
     * at 0. For example, 90 remaining out of 3600 gives status 2 and "0:01:30".
     */
    public static CountdownStatus countdownStatus(Long remaining, long total) {
        if (total <= 0L) {
            total = 3600L;
        }
        if (remaining == null) {
            return new CountdownStatus(4, total, "");
        }
        long longValue = remaining;
        String clock = formatHms(Math.max(0L, longValue));
        if (longValue <= 0L) {
            return new CountdownStatus(3, total, clock);
        }
        if (longValue < total) {
            return new CountdownStatus(2, total, clock);
        }
        return new CountdownStatus(1, total, clock);
    }

    public static String resolveAudioUrl(String base, String url) {
        String trimmed = url == null ? "" : url.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        URI baseUri = parseBaseUri(base);
        URI audioUri = null;
        try {
            audioUri = new URI(trimmed);
        } catch (URISyntaxException e) {
            // reported below
        }
        if (audioUri == null) {
            throw new IllegalArgumentException("Invalid audio URL: " + url);
        }
        if (!audioUri.isAbsolute()) {
            return baseUri.resolve(trimmed.startsWith("/") ? trimmed.substring(1) : trimmed).toString();
        }
        // Loopback audio hosts are moved onto the backend host when the backend is remote.
        if (isLoopbackHost(audioUri.getHost()) && !isLoopbackHost(baseUri.getHost())) {
            try {
                return new URI(baseUri.getScheme(), audioUri.getUserInfo(), baseUri.getHost(), baseUri.getPort(), audioUri.getPath(),
                        audioUri.getQuery(), audioUri.getFragment()).toString();
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("Invalid audio URL: " + url, e);
            }
        }
        return audioUri.toString();
    }

    /**
     * Maps an API error code to a live-slot message. Three codes have their own strings, and
     * everything else gets the generic one.
     */
    public static String liveSlotErrorText(Context context, ApiException2 error) {
        switch (error.code) {
            case "NETWORK_ERROR":
                return context.getString(2131887312);
            case "GENERATION_IN_PROGRESS":
                return context.getString(2131887394);
            case "LIVE_SLOT_LOCKED":
                return context.getString(2131887395);
            default:
                return context.getString(2131887311);
        }
    }

    public static String resolvePrivateAudioUrl(String base, String url) {
        Set<String> allowedOrigins = Collections.emptySet();
        String resolved = resolveAudioUrl(base, url);
        URI baseUri = parseAudioUri(normalizeBaseUrl(base));
        URI audioUri = parseAudioUri(resolved);
        String baseScheme = baseUri.getScheme() == null ? "" : baseUri.getScheme().trim().toLowerCase();
        String audioScheme = audioUri.getScheme() == null ? "" : audioUri.getScheme().trim().toLowerCase();
        boolean allowed;
        if (baseScheme.equals(audioScheme) && normalizeHost(baseUri.getHost()).equals(normalizeHost(audioUri.getHost()))
                && effectivePort(baseUri) == effectivePort(audioUri)) {
            allowed = true;
        } else {
            if (allowedOrigins != null && !allowedOrigins.isEmpty()) {
                HashSet<String> normalized = new HashSet<>();
                for (String origin : allowedOrigins) {
                    if (origin != null && !origin.trim().isEmpty()) {
                        normalized.add(originKey(parseAudioUri(origin)));
                    }
                }
                allowedOrigins = normalized;
            }
            allowed = allowedOrigins.contains(originKey(audioUri));
        }
        if (!allowed) {
            throw new IllegalArgumentException("Private audio URL must stay on the backend origin.");
        }
        return resolved;
    }

    /**
     * Rebuilds the merchant detail list from scratch: first a header and three basic rows, then
     * each product. compact keeps at most the first product and skips the policy, positioning and
     * reference sections. Headers carry the tag "rogh", which addDetailRow reads to give the row
     * right after a header a different top padding. Call order therefore shapes the spacing.
     */
    public static void renderDetails(ViewGroup viewGroup, MerchantProfile summary, boolean compact) {
        Context context = viewGroup.getContext();
        viewGroup.removeAllViews();
        addSectionHeader(viewGroup, context.getString(2131888124));
        ArrayList items = summary.products;
        addDetailRow(viewGroup, context.getString(2131888113), summary.brandName);
        addDetailRow(viewGroup, context.getString(2131888108), summary.address);
        addDetailRow(viewGroup, context.getString(2131888110), summary.businessHours);
        int size = items.size();
        if (compact) {
            size = Math.min(1, size);
        }
        int i = 0;
        while (i < size) {
            ProductEntry item = (ProductEntry) items.get(i);
            // i is incremented before the header is built, so product headers are numbered from 1.
            i++;
            addSectionHeader(viewGroup, context.getString(2131888118, Integer.valueOf(i)));
            addDetailRow(viewGroup, context.getString(2131888117), item.name);
            String startLabel = context.getString(2131888116);
            String endLabel = context.getString(2131888119);
            Context groupContext = viewGroup.getContext();
            // Start and end values share one horizontal row.
            LinearLayout linearLayout = new LinearLayout(groupContext);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setBaselineAligned(false);
            linearLayout.setTag("rokv2");
            int childCount = viewGroup.getChildCount();
            boolean afterHeader = childCount > 0 && "rogh".equals(viewGroup.getChildAt(childCount - 1).getTag());
            View startView = createDetailRow(linearLayout, startLabel, item.listPriceText, afterHeader);
            View endView = createDetailRow(linearLayout, endLabel, item.priceText, afterHeader);
            // The end cell's horizontal padding is zeroed, and it gets the same bottom padding the
            // last child of the list receives below.
            endView.setPadding(0, endView.getPaddingTop(), 0, groupContext.getResources().getDimensionPixelSize(2131165455));
            LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            LinearLayout.LayoutParams endParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            endParams.setMarginStart(groupContext.getResources().getDimensionPixelSize(2131165453));
            linearLayout.addView(startView, startParams);
            linearLayout.addView(endView, endParams);
            viewGroup.addView(linearLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addDetailRow(viewGroup, context.getString(2131888114), item.contents);
            addDetailRow(viewGroup, context.getString(2131888120), item.restriction);
        }
        if (!compact) {
            addSectionHeader(viewGroup, context.getString(2131888127));
            addDetailRow(viewGroup, context.getString(2131888132), summary.validityPolicy);
            addDetailRow(viewGroup, context.getString(2131888123), summary.reservationPolicy);
            addDetailRow(viewGroup, context.getString(2131888122), summary.refundPolicy);
            addSectionHeader(viewGroup, context.getString(2131888125));
            addDetailRow(viewGroup, context.getString(2131888121), summary.positioning);
            addDetailRow(viewGroup, context.getString(2131888130), summary.sellingPoint);
            addSectionHeader(viewGroup, context.getString(2131887433));
            addDetailRow(viewGroup, context.getString(2131887315), summary.referenceText);
        }
        // The final child gets extra bottom padding so the list does not end flush against
        // whatever follows it.
        View lastChild = viewGroup.getChildAt(viewGroup.getChildCount() - 1);
        if (lastChild != null) {
            lastChild.setPadding(lastChild.getPaddingLeft(), lastChild.getPaddingTop(), lastChild.getPaddingRight(),
                    context.getResources().getDimensionPixelSize(2131165455));
        }
    }

    /**
     * Builds a thin full-width divider with equal start and end margins for use between rows in a
     * LinearLayout, tagged "rline".
     */
    public static View createDividerView(Context context) {
        View view = new View(context);
        view.setBackgroundColor(context.getColor(2131100579));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(2131166781));
        int dimensionPixelSize = context.getResources().getDimensionPixelSize(2131167162);
        layoutParams.setMarginStart(dimensionPixelSize);
        layoutParams.setMarginEnd(dimensionPixelSize);
        view.setLayoutParams(layoutParams);
        view.setTag("rline");
        return view;
    }

    /**
     * Fills the group with one inflated row per LiveSession and adds a divider before every row
     * except the first, since the group is emptied first. The title falls back to a placeholder
     * string when the customer name is blank, and the slot title is appended through a format
     * string when present. For "live" sessions the detail line shows start time, billed duration
     * and, if present, the platform label. Other states show start time, billed duration and open
     * duration. Only "live" rows show a tag.
     */
    public static void renderSessionList(ViewGroup viewGroup, List list, Instant instant, LiveSessionsCallback host) {
        Context context = viewGroup.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        viewGroup.removeAllViews();
        for (LiveSession item : (List<LiveSession>) list) {
            if (viewGroup.getChildCount() > 0) {
                viewGroup.addView(createDividerView(context));
            }
            View view = inflater.inflate(2131558510, viewGroup, false);
            Context itemContext = view.getContext();
            TextView titleView = (TextView) view.findViewById(2131362535);
            String type = item.state;
            String title = item.customerName == null ? "" : item.customerName.trim();
            String subtitle = item.liveSlotTitle == null ? "" : item.liveSlotTitle.trim();
            if (title.isEmpty()) {
                title = itemContext.getString(2131888153);
            }
            if (!subtitle.isEmpty()) {
                title = itemContext.getString(2131886817, title, subtitle);
            }
            titleView.setText(title);
            TextView detailView = (TextView) view.findViewById(2131362531);
            String startText = formatTimestamp(itemContext, item.startedAt, instant, false);
            String durationText = formatShortDuration(itemContext, item.billedSeconds);
            String detail;
            if ("live".equals(type)) {
                String liveLabel = item.platformLabel == null ? "" : item.platformLabel.trim();
                detail = liveLabel.isEmpty() ? itemContext.getString(2131886816, startText, durationText)
                        : itemContext.getString(2131886815, startText, durationText, liveLabel);
            } else {
                detail = itemContext.getString(2131886812, startText, durationText, formatShortDuration(itemContext, item.openSeconds));
            }
            detailView.setText(detail);
            TextView tagView = (TextView) view.findViewById(2131362533);
            String tagText = item.detailLabel;
            // bindTagText hides the tag when it receives null, which is what non-live rows and
            // blank labels pass.
            bindTagText(tagView, item.detailTone, "live".equals(type) && tagText != null && !tagText.trim().isEmpty() ? tagText.trim() : null);
            view.setOnClickListener(new ActionClickListener4(host, 12, item));
            viewGroup.addView(view);
        }
    }

    /**
     * Like formatDuration, but 0 is worded as zero minutes instead of zero hours. 1 to 59 seconds
     * gives the under-a-minute string, and 60 or more is delegated to formatDuration. So 45 and 0
     * read differently here, and 3725 reads the same as there.
     */
    public static String formatShortDuration(Context context, long j) {
        long max = Math.max(0L, j);
        if (max >= 60L) {
            return formatDuration(context, max);
        }
        if (max > 0L) {
            return context.getString(2131886509);
        }
        return context.getString(2131886408, "0");
    }

    /**
     * Picks one of four start-failure texts. A null failure, or an unmatched error with a positive
     * HTTP status, gives the generic text. The two live-duration codes get their own text.
     * Otherwise message, detail and code are joined and lowercased, and then checked in order.
     * Status 503, "ignite", "fail_preparation" or the other fixed markers select the preparation
     * text. A status of 0 or less, or a network marker such as "timeout" or "unknownhost", selects
     * the network text. For example, status 0 gives the network text even with an empty message.
     */
    public static String startFailureText(AssistantForegroundService service, StartFailure failure) {
        if (failure == null) {
            return service.getString(2131886890);
        }
        int status = failure.status;
        String code = failure.code;
        if (code == null) {
            code = "";
        }
        if (!"LIVE_DURATION_INSUFFICIENT".equals(code) && !"LIVE_DURATION_EXHAUSTED".equals(code)) {
            String message = failure.message;
            String detail = failure.detail;
            String text = new StringBuilder().append(message == null ? "" : message).append("\n")
                    .append(detail != null ? detail : "").append("\n").append(code).toString().toLowerCase(Locale.ROOT);
            // The 503 and preparation check runs first, so a 503 response that mentions "timeout"
            // still gets the preparation text and not the network one.
            if (status != 503 && !text.contains("\u6c34\u4f4d") && !text.contains("ignite") && !text.contains("\u9884\u70ed")
                    && !text.contains("fail_preparation")) {
                if (status > 0 && !text.contains("timeout") && !text.contains("\u8d85\u65f6") && !text.contains("\u7f51\u7edc")
                        && !text.contains("unknownhost")) {
                    return service.getString(2131886890);
                }
                return service.getString(2131886891);
            }
            return service.getString(2131886892);
        }
        return service.getString(2131886889);
    }

    /**
     * Formats a timestamp relative to the instant. An unparseable value gives the placeholder
     * string. A timestamp on today's date in SHANGHAI_ZONE shows only hour and minute. Other dates
     * use formatDateLabel, and when withYear is set and the year differs from the instant's, the
     * year is put in front through another format string.
     */
    public static String formatTimestamp(Context context, String str, Instant instant, boolean withYear) {
        ZonedDateTime dateTime = SubscriptionStatus.parseInstant(str);
        if (dateTime == null) {
            return context.getString(2131888153);
        }
        ZoneId zone = SubscriptionStatus.SHANGHAI_ZONE;
        LocalDate today = instant.atZone(zone).toLocalDate();
        if (dateTime.toLocalDate().equals(today)) {
            return context.getString(2131886505, Integer.valueOf(dateTime.getHour()), Integer.valueOf(dateTime.getMinute()));
        }
        String label;
        if (withYear) {
            ZonedDateTime parsed = SubscriptionStatus.parseInstant(str);
            if (parsed == null) {
                label = null;
            } else {
                label = formatDateLabel(context, str);
                if (parsed.getYear() != instant.atZone(zone).getYear()) {
                    label = context.getString(2131886513, Integer.valueOf(parsed.getYear()), label);
                }
            }
        } else {
            label = formatDateLabel(context, str);
        }
        if (label == null) {
            return context.getString(2131888153);
        }
        return label;
    }

    /**
     * Formats seconds as H:MM:SS with unpadded hours, so the clock is not capped at 24 hours. For
     * example, 3725 gives "1:02:05", 90000 gives "25:00:00", and negative input gives "0:00:00".
     * Locale.ROOT keeps the digits ASCII on any device.
     */
    public static String formatHms(long j) {
        long max = Math.max(0L, j);
        return String.format(Locale.ROOT, "%d:%02d:%02d", Long.valueOf(max / 3600), Long.valueOf((max % 3600) / 60), Long.valueOf(max % 60));
    }

    /**
     * Shows the account activation dialog and returns it, or null when the activity is missing,
     * finishing or destroyed. The title is chosen by the ordinal of issue. Issue 4 always shows a
     * fixed message. Other issues show the trimmed message, or, when it is blank, a fallback that
     * depends on whether errorCode is ACCOUNT_NOT_ACTIVATED. The contact button is visible at once
     * only when ContactQrCache already has an entry for contactKey.
     */
    public static AlertDialog showActivationDialog(Activity activity, String contactKey, int issue, String errorCode, String message) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(2131558477, null, false);
            boolean hasContact = ContactQrCache.findEntry(contactKey) != null;
            Context context = view.getContext();
            TextView titleView = (TextView) view.findViewById(2131361845);
            int ordinal = EnumOrdinals.ordinal(issue);
            titleView.setText(ordinal != 1
                    ? ordinal != 2 ? ordinal != 3 ? ordinal != 4 ? ordinal != 5 ? 2131886139 : 2131886517 : 2131886170 : 2131886236 : 2131886137
                    : 2131886138);
            TextView messageView = (TextView) view.findViewById(2131361842);
            String text;
            if (issue == 4) {
                text = context.getString(2131886235);
            } else {
                text = message == null ? "" : message.trim();
                if (text.isEmpty()) {
                    text = context.getString("ACCOUNT_NOT_ACTIVATED".equals(errorCode) ? 2131886136 : 2131886135);
                }
            }
            messageView.setText(text);
            view.findViewById(2131361843).setVisibility(hasContact ? View.VISIBLE : View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(view);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            // A transparent window background lets the inflated layout's own shape show instead of
            // the default dialog frame.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            view.findViewById(2131361840).setOnClickListener(v -> dialog.dismiss());
            // The entry is looked up again at click time, so a contact that loaded after the
            // dialog opened is used too.
            view.findViewById(2131361843).setOnClickListener(v -> {
                dialog.dismiss();
                ContactQrCache.showContactDialog(activity, contactKey, ContactQrCache.findEntry(contactKey), null);
            });
            dialog.show();
            // Once the contact loads, the contact button shows, unless the dialog was closed first.
            ContactQrCache.loadAsync(activity, contactKey, info -> {
                if (info != null && dialog.isShowing()) {
                    view.findViewById(2131361843).setVisibility(View.VISIBLE);
                }
            });
            return dialog;
        }
        return null;
    }

    /**
     * The list has items when it is non-null and non-empty. firstEnded is true only when the first
     * record is non-null and has a non-blank endedAt. The query is passed through unchanged.
     */
    public static SessionListState sessionListState(List list, HistoryQuery query) {
        boolean hasItems = list != null && !list.isEmpty();
        boolean firstEnded = false;
        if (hasItems) {
            SessionRecord first = (SessionRecord) list.get(0);
            String endedAt = first == null ? null : first.endedAt;
            firstEnded = endedAt != null && !endedAt.trim().isEmpty();
        }
        return new SessionListState(hasItems, firstEnded, query);
    }

    public static void setVisible(View view, int id, boolean visible) {
        view.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static String networkOrGenericError(Context context, ApiException2 error) {
        return context.getString(error.code.equals("NETWORK_ERROR") ? 2131887065 : 2131887064);
    }

    /**
     * The home tab's settlement card state from the session history: success, whether the newest
     * session has reached a terminal status, and the settled session (null when none qualifies).
     */
    public static RequestResult buildPanelState(List history, DraftRecoveryStore settled) {
        // terminal is true only when the first history entry exists and its trimmed status is one
        // of TerminalStates.terminalStatuses. A null status on that entry throws. The success flag
        // is always true here, and settled is passed through as given, null included.
        boolean terminal = history != null && !history.isEmpty() && history.get(0) != null
                && TerminalStates.terminalStatuses.contains(((SessionRecord) history.get(0)).status.trim());
        return new RequestResult(true, terminal, settled);
    }

    /**
     * The key of a pending settlement (LiveStatusFragment.readPendingSettlement): equal
     * settlements give equal keys, and no settlement gives "none".
     */
    public static String settlementKey(LoadingController pending) {
        if (pending == null) {
            return "none";
        }
        // Fields are joined with '|'. The message contributes only its hashCode, through
        // String.valueOf, so a null message hashes as the text "null". The interrupted flag picks
        // the prefix, so an interrupted and a settled record with the same stats still give
        // different keys.
        UsageQuota stats = (UsageQuota) pending.stats;
        return (pending.interrupted ? "interrupted|" : "settled|") + stats.startTime + '|' + stats.endTime + '|'
                + stats.label + '|' + stats.startedAtMs + '|' + stats.endedAtMs + '|' + stats.maxBytes + '|'
                + String.valueOf(pending.message).hashCode();
    }

    /**
     * Same key scheme as settlementKey, built from the playback position fields. snapshot.reason
     * must be non-null, because its hashCode is taken directly.
     */
    public static String interruptionKey(InterruptionSnapshot snapshot) {
        if (snapshot == null) {
            return "none";
        }
        PlaybackPosition position = snapshot.position;
        return new StringBuilder().append(snapshot.interrupted ? "interrupted|" : "settled|").append(position.runId).append('|')
                .append(position.slotId).append('|').append(position.itemId).append('|').append(position.itemIndex).append('|')
                .append(position.offsetMs).append('|').append(position.epoch).append('|').append(snapshot.reason.hashCode()).toString();
    }

    /**
     * Returns the stored installation id, or creates one. A stored value is kept only if it is 16
     * to 128 characters of letters, digits, '.', '_' or '-'. Otherwise a random UUID without
     * dashes, always 32 hex characters, is saved and returned. The method is synchronized on the
     * class, so two concurrent first calls in one process get the same id. apply writes to disk
     * asynchronously, but the in-memory preferences already hold the new value.
     */
    public static synchronized String getInstallationId(Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("update_installation", 0);
        String string = sharedPreferences.getString("installation_id", "");
        if (string != null && string.matches("^[A-Za-z0-9._-]{16,128}$")) {
            return string;
        }
        String replace = UUID.randomUUID().toString().replace("-", "");
        sharedPreferences.edit().putString("installation_id", replace).apply();
        return replace;
    }

    /**
     * Returns the label resource for a session state, chosen by EnumOrdinals.ordinal, so the
     * labels follow that mapping and not the raw code. Ordinals outside 1 to 8 get the default
     * label. voiceCloneBlockReason uses this to name the state that blocks a start.
     */
    public static int stateLabelRes(int i) {
        switch (EnumOrdinals.ordinal(i)) {
            case 1:
                return 2131886619;
            case 2:
                return 2131886617;
            case 3:
                return 2131886618;
            case 4:
                return 2131886621;
            case 5:
                return 2131886620;
            case 6:
                return 2131886615;
            case 7:
                return 2131886616;
            case 8:
                return 2131886622;
            default:
                return 2131886623;
        }
    }

    /**
     * Appends a section header. The first child of the group gets no top margin, no divider and no
     * top text padding. Any later header gets a top margin, a full-width divider line and top
     * padding above the text. The "rogh" tag lets the detail rows that follow find out that they
     * come right after a header.
     */
    public static void addSectionHeader(ViewGroup viewGroup, String str) {
        Context context = viewGroup.getContext();
        boolean z = viewGroup.getChildCount() == 0;
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setTag("rogh");
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (!z) {
            layoutParams.topMargin = context.getResources().getDimensionPixelSize(2131165452);
            View view = new View(context);
            view.setBackgroundColor(context.getColor(2131100579));
            linearLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(2131166781)));
        }
        TextView textView = (TextView) LayoutInflater.from(context).inflate(2131558513, linearLayout, false);
        textView.setText(str);
        textView.setPadding(0, z ? 0 : context.getResources().getDimensionPixelSize(2131165451), 0, context.getResources().getDimensionPixelSize(2131165450));
        linearLayout.addView(textView);
        viewGroup.addView(linearLayout, layoutParams);
    }

    /**
     * Serialises the summary plus session items into the report JSON. openSeconds is written only
     * when it is zero or more, so a negative value means the key is absent. interactionCount,
     * endedAt, statusReasonCode and nextCursor are written as JSONObject.NULL when null, because
     * org.json's put with a plain null removes the key instead of storing a JSON null.
     */
    public static String buildReportJson(AccessRecord accessRecord, List list, String str) {
        JSONObject jSONObject = new JSONObject();
        putJsonValue(jSONObject, "range", accessRecord.range);
        putJsonValue(jSONObject, "timezone", accessRecord.timezone);
        putJsonValue(jSONObject, "durationSeconds", accessRecord.durationSeconds);
        long j = accessRecord.openSeconds;
        if (j >= 0) {
            putJsonValue(jSONObject, "openSeconds", j);
        }
        putJsonValue(jSONObject, "sessionCount", accessRecord.sessionCount);
        Object obj = accessRecord.interactionCount;
        putJsonValue(jSONObject, "interactionCount", obj == null ? JSONObject.NULL : obj);
        JSONArray jSONArray = new JSONArray();
        for (SessionRecord sessionRecord : (List<SessionRecord>) list) {
            JSONObject jSONObject2 = new JSONObject();
            putJsonValue(jSONObject2, "sessionId", sessionRecord.sessionId);
            putJsonValue(jSONObject2, "startedAt", sessionRecord.startedAt);
            Object endedAt = sessionRecord.endedAt;
            if (endedAt == null) {
                endedAt = JSONObject.NULL;
            }
            putJsonValue(jSONObject2, "endedAt", endedAt);
            putJsonValue(jSONObject2, "durationSeconds", sessionRecord.durationSeconds);
            putJsonValue(jSONObject2, "status", sessionRecord.status);
            Object reasonCode = sessionRecord.statusReasonCode;
            if (reasonCode == null) {
                reasonCode = JSONObject.NULL;
            }
            putJsonValue(jSONObject2, "statusReasonCode", reasonCode);
            putJsonValue(jSONObject2, "statusLabel", sessionRecord.statusLabel);
            jSONArray.put(jSONObject2);
        }
        putJsonValue(jSONObject, "items", jSONArray);
        putJsonValue(jSONObject, "nextCursor", str == null ? JSONObject.NULL : str);
        return jSONObject.toString();
    }

    /**
     * States 5 to 8 count as active. bindStatusView uses this to decide which panels and the lock
     * view to show.
     */
    public static boolean isActiveState(int i) {
        return i == 5 || i == 6 || i == 7 || i == 8;
    }

    /**
     * Writes the same top-level summary fields as buildReportJson, with the same omit-or-null
     * rules, but without items or a cursor.
     */
    public static String buildSummaryJson(AccessRecord accessRecord) {
        JSONObject jSONObject = new JSONObject();
        putJsonValue(jSONObject, "range", accessRecord.range);
        putJsonValue(jSONObject, "timezone", accessRecord.timezone);
        putJsonValue(jSONObject, "durationSeconds", accessRecord.durationSeconds);
        long j = accessRecord.openSeconds;
        if (j >= 0) {
            putJsonValue(jSONObject, "openSeconds", j);
        }
        putJsonValue(jSONObject, "sessionCount", accessRecord.sessionCount);
        Object obj = accessRecord.interactionCount;
        putJsonValue(jSONObject, "interactionCount", obj == null ? JSONObject.NULL : obj);
        return jSONObject.toString();
    }

    /**
     * Exact, case-sensitive match against five route names. An uppercase or padded value is not
     * treated as external.
     */
    public static boolean isExternalRoute(String str) {
        return "wired".equals(str) || "usb".equals(str) || "bluetooth".equals(str) || "hdmi".equals(str) || "airplay".equals(str);
    }

    /**
     * Builds the audio status JSON from a SessionTask2 whose untyped fields hold the volume
     * percent (serviceHolder), the mute flag (data) and the route (stopContext). A null volume, a
     * null mute flag or an empty route leaves that key out. paused, interrupted and alerted are
     * always written. A null state gives null, and so does a JSON failure, which can only come
     * from put.
     */
    public static JSONObject toAudioJson(SessionTask2 state, boolean alerted) {
        if (state == null) {
            return null;
        }
        String route = (String) state.stopContext;
        JSONObject jSONObject = new JSONObject();
        try {
            Integer volumePct = (Integer) state.serviceHolder;
            if (volumePct != null) {
                jSONObject.put("volumePct", volumePct.intValue());
            }
            Boolean muted = (Boolean) state.data;
            if (muted != null) {
                jSONObject.put("muted", muted.booleanValue());
            }
            if (route != null && !route.isEmpty()) {
                jSONObject.put("route", route);
            }
            jSONObject.put("paused", state.resetDone);
            jSONObject.put("interrupted", state.stopDone);
            jSONObject.put("alerted", alerted);
            return jSONObject;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Hosts that can name no server: the unspecified and broadcast addresses. A backend on this
     * machine (loopback) is allowed, as the audio-URL rewrite for a loopback backend expects.
     */
    public static boolean isRestrictedHost(String host) {
        String bare = host != null && host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
        return bare == null || bare.isEmpty() || "0.0.0.0".equals(bare) || "::".equals(bare) || "255.255.255.255".equals(bare);
    }

    public static boolean isLoopbackHost(String str) {
        if (str == null) {
            return false;
        }
        if (str.startsWith("[") && str.endsWith("]") && str.length() > 2) {
            str = str.substring(1, str.length() - 1);
        }
        return str.startsWith("127.") || "0.0.0.0".equals(str) || "localhost".equalsIgnoreCase(str) || "::1".equals(str);
    }

    /**
     * Writes liveSessions as the "profiles" array and pastSessions as the "versions" array. This
     * is the exact shape parseVoiceCatalog requires, so both arrays are present even when the
     * lists are empty.
     */
    public static String buildVoiceCatalogJson(ChannelSessionData channelSessionData) {
        JSONObject jSONObject = new JSONObject();
        JSONArray jSONArray = new JSONArray();
        for (VoiceAlias next : (List<VoiceAlias>) channelSessionData.liveSessions) {
            JSONObject jSONObject2 = new JSONObject();
            putJsonValue(jSONObject2, "id", next.id);
            putJsonValue(jSONObject2, "displayName", next.displayName);
            putJsonValue(jSONObject2, "providerId", next.providerId);
            putJsonValue(jSONObject2, "status", next.status);
            putJsonValue(jSONObject2, "createdAt", next.createdAt);
            jSONArray.put(jSONObject2);
        }
        JSONArray jSONArray2 = new JSONArray();
        for (CloneVoice next2 : (List<CloneVoice>) channelSessionData.pastSessions) {
            JSONObject jSONObject3 = new JSONObject();
            putJsonValue(jSONObject3, "id", next2.id);
            putJsonValue(jSONObject3, "voiceProfileId", next2.voiceProfileId);
            putJsonValue(jSONObject3, "sourceType", next2.sourceType);
            putJsonValue(jSONObject3, "version", next2.version);
            putJsonValue(jSONObject3, "consentStatus", next2.consentStatus);
            putJsonValue(jSONObject3, "cacheGeneration", next2.cacheGeneration);
            putJsonValue(jSONObject3, "createdAt", next2.createdAt);
            putJsonValue(jSONObject3, "category", next2.category);
            putJsonValue(jSONObject3, "catalogOrder", next2.catalogOrder);
            jSONArray2.put(jSONObject3);
        }
        putJsonValue(jSONObject, "profiles", jSONArray);
        putJsonValue(jSONObject, "versions", jSONArray2);
        return jSONObject.toString();
    }

    /**
     * States 7 and 8 make the script editor read-only in bindStatusView.
     */
    public static boolean isPausedState(int i) {
        return i == 7 || i == 8;
    }

    /**
     * Percentage of value within [min, max], rounded to the nearest whole number. min defaults to
     * 0. The value is clamped into the range first, so results stay between 0 and 100. For
     * example, value 75 with max 150 gives 50, and value 200 with max 150 gives 100. A missing
     * value or max, or a max that is not greater than min, gives null instead of dividing by zero.
     */
    public static Integer computePercent(Integer num, Integer num2, Integer num3) {
        if (num != null && num3 != null) {
            int min = num2 == null ? 0 : num2;
            int range = num3.intValue() - min;
            if (range <= 0) {
                return null;
            }
            return (int) Math.round((Math.max(min, Math.min(num3.intValue(), num.intValue())) - min) * 100.0d / range);
        }
        return null;
    }

    /**
     * The new row counts as "after a header" only when the group's current last child is tagged
     * "rogh", that is, when addSectionHeader was the previous call.
     */
    public static void addDetailRow(ViewGroup viewGroup, String str, String str2) {
        int childCount = viewGroup.getChildCount();
        boolean z = true;
        if (childCount <= 0 || !"rogh".equals(viewGroup.getChildAt(childCount - 1).getTag())) {
            z = false;
        }
        viewGroup.addView(createDetailRow(viewGroup, str, str2, z));
    }

    /**
     * Inflates a label and value row without attaching it, passing the parent only so the layout
     * parameters are built. A blank or null value is replaced by a placeholder string in a second
     * colour, so readers can tell missing data from real text. afterHeader selects the smaller or
     * larger top padding.
     */
    public static View createDetailRow(ViewGroup viewGroup, String label, String value, boolean afterHeader) {
        Context context = viewGroup.getContext();
        View view = LayoutInflater.from(context).inflate(2131558514, viewGroup, false);
        ((TextView) view.findViewById(2131362088)).setText(label);
        TextView valueView = (TextView) view.findViewById(2131362090);
        String trimmed = value == null ? "" : value.trim();
        boolean empty = trimmed.isEmpty();
        valueView.setText(empty ? context.getString(2131886839) : trimmed);
        valueView.setTextColor(context.getColor(!empty ? 2131100575 : 2131100577));
        view.setPadding(0, context.getResources().getDimensionPixelSize(afterHeader ? 2131165457 : 2131165456), 0, 0);
        return view;
    }

    /**
     * Elapsed time from an ISO-8601 start to j epoch milliseconds, formatted HH:MM:SS. A start
     * later than j counts as 0. For example, a start 3725 seconds before j gives "01:02:05". A
     * null or unparseable start gives "--:--:--". Hours are at least two digits, and 100 hours or
     * more simply widens the field.
     */
    public static String formatElapsedClock(long j, String str) {
        if (str == null) {
            return "--:--:--";
        }
        try {
            long max = Math.max(0L, Duration.between(Instant.parse(str), Instant.ofEpochMilli(j)).getSeconds());
            return String.format(Locale.ROOT, "%02d:%02d:%02d", Long.valueOf(max / 3600), Long.valueOf((max % 3600) / 60), Long.valueOf(max % 60));
        } catch (DateTimeParseException unused) {
            return "--:--:--";
        }
    }

    /**
     * Five link-import codes get their own messages, and any other code falls through to the
     * network-or-generic choice.
     */
    public static String linkImportErrorText(Context context, ApiException2 error) {
        switch (error.code) {
            case "LINK_IMPORT_NOT_RETRIABLE":
                return context.getString(2131887176);
            case "LINK_IMPORT_NOT_FOUND":
                return context.getString(2131887210);
            case "LINK_IMPORT_NOTHING_TO_RETRY":
                return context.getString(2131887177);
            case "LINK_IMPORT_DAILY_LIMIT":
                return context.getString(2131887205);
            case "LINK_IMPORT_DISABLED":
                return context.getString(2131887206);
            default:
                return networkOrGenericError(context, error);
        }
    }

    /**
     * Reads the saved live session back from "live_session_recovery", using the keys
     * saveLiveSessionRecovery writes. It returns null for a null context, for a missing or blank
     * session_id, or when backend_url or device_session_id is empty. Only a record with all three
     * can reconnect to the backend. Missing optional keys fall back to "" or 0, and platform has a
     * fixed default.
     */
    public static RecoverySession loadLiveSessionRecovery(Context context) {
        RecoverySession session = null;
        if (context != null) {
            Context applicationContext = context.getApplicationContext();
            int expectedHours = 0;
            SharedPreferences prefs = applicationContext.getSharedPreferences("live_session_recovery", 0);
            String sessionId = prefs.getString("session_id", "");
            if (sessionId != null && !sessionId.trim().isEmpty()) {
                String deviceSessionId = prefs.getString("device_session_id", "");
                String backendUrl = prefs.getString("backend_url", "");
                String merchantId = prefs.getString("merchant_id", "");
                String authToken = prefs.getString("auth_token", "");
                String platform = prefs.getString("platform", "douyin");
                String nickname = prefs.getString("channels_nickname", "");
                String scriptRunId = prefs.getString("live_script_run_id", "");
                long sessionEpoch = prefs.getLong("session_epoch", 0L);
                long subscriberEpoch = prefs.getLong("subscriber_epoch", 0L);
                long lastActiveMs = prefs.getLong("last_active_ms", 0L);
                String liveUrl = prefs.getString("live_url", "");
                String broadcastMode = prefs.getString("broadcast_mode", "");
                String voiceRotationPolicy = prefs.getString("voice_rotation_policy", "");
                try {
                    expectedHours = prefs.getInt("expected_duration_hours", 0);
                } catch (ClassCastException e) {
                    // stored with another type; fall back to 0
                }
                String finderUsername = prefs.getString("channels_finder_username", "");
                String slotId = prefs.getString("live_slot_id", "");
                String slotTitle = prefs.getString("live_slot_title", "");
                RecoveryOptions options = new RecoveryOptions(expectedHours, liveUrl, broadcastMode, voiceRotationPolicy, finderUsername, slotId, slotTitle);
                RecoverySession candidate = new RecoverySession(sessionId, deviceSessionId, backendUrl, merchantId, authToken, platform,
                        nickname, scriptRunId, sessionEpoch, subscriberEpoch, lastActiveMs, options);
                // A whitespace-only session_id was already rejected above. This check adds the two
                // other fields that a reconnect needs.
                if (!sessionId.isEmpty() && !candidate.backendUrl.isEmpty() && !candidate.deviceSessionId.isEmpty()) {
                    session = candidate;
                }
            }
        }
        return session;
    }

    /**
     * Inserts a highlight row with a mark that shows only when str2 is non-empty and both strings
     * are equal after normalizeKey. For example, "  Foo " and "foo" both normalize to "foo", so
     * the mark shows. When the group already contains a child with the row id checked below, the
     * new row also gets a background.
     */
    public static void addHighlightRow(ViewGroup viewGroup, String str, String str2) {
        LayoutInflater from = LayoutInflater.from(viewGroup.getContext());
        View inflate = from.inflate(2131558515, viewGroup, false);
        ((TextView) inflate.findViewById(2131362100)).setText(str);
        inflate.findViewById(2131362099).setVisibility(!normalizeKey(str2).isEmpty() && normalizeKey(str).equals(normalizeKey(str2)) ? View.VISIBLE : View.GONE);
        int count = 0;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i).getId() == 2131362098) {
                count++;
            }
        }
        if (count > 0) {
            inflate.setBackgroundResource(2131231396);
        }
        // Insert before the usage grid when present, otherwise at the end.
        int index = viewGroup.getChildCount();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i).getId() == 2131362074) {
                index = i;
                break;
            }
        }
        viewGroup.addView(inflate, index);
    }

    /**
     * Builds a comparison key: NFKC normalisation (which folds full-width letters to their ASCII
     * forms), removal of control and format characters such as zero-width spaces, whitespace runs
     * collapsed to one space, trimming and root-locale lowercasing. The result is capped at 64
     * code points without splitting a surrogate pair. null gives "".
     */
    public static String normalizeKey(String str) {
        if (str == null) {
            return "";
        }
        String lowerCase = Normalizer.normalize(str, Normalizer.Form.NFKC).replaceAll("[\\p{Cc}\\p{Cf}]", "").replaceAll("\\s+", " ").trim().toLowerCase(Locale.ROOT);
        return lowerCase.codePointCount(0, lowerCase.length()) <= 64 ? lowerCase : lowerCase.substring(0, lowerCase.offsetByCodePoints(0, 64));
    }

    /**
     * Inflates and appends a row with icon i, title str and detail str2.
     */
    public static void addIconRow(ViewGroup viewGroup, int i, String str, String str2) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(2131558517, viewGroup, false);
        ((ImageView) inflate.findViewById(2131362132)).setImageResource(i);
        ((TextView) inflate.findViewById(2131362133)).setText(str);
        ((TextView) inflate.findViewById(2131362134)).setText(str2);
        viewGroup.addView(inflate);
    }

    /**
     * Maps a voice-delete result to text. Code 1 fills str into the done message. Code 4 lists the
     * extras of a ListedApiResponse joined by a fixed separator, or an empty list for any other
     * target. Code 11 shows the failure's trimmed message, or a fixed fallback when there is none.
     * Every other code uses voiceDeleteMessageRes without arguments.
     */
    public static String errorMessageFor(Context context, CollectorHandler executeError, String str) {
        int generation = executeError.code;
        Throwable exc = (Exception) executeError.target;
        if (generation == 1) {
            return context.getString(voiceDeleteMessageRes(generation), str);
        }
        if (generation == 4) {
            return context.getString(2131887481, String.join("\u3001",
                    exc instanceof ListedApiResponse ? ((ListedApiResponse) exc).extras : Collections.EMPTY_LIST));
        }
        if (generation == 11) {
            String message = exc == null ? "" : exc.getMessage();
            return context.getString(voiceDeleteMessageRes(generation),
                    message != null && !message.trim().isEmpty() ? message.trim() : "\u672a\u77e5\u9519\u8bef");
        }
        return context.getString(voiceDeleteMessageRes(generation));
    }

    /**
     * The text for each result of InsetsUtils.invokeAndClassify (deleting a voice): 1 done, 2 not
     * deletable, 3 not found, 5 to 7 the voice is a slot's host, assistant or both, 8 in use, 9 live
     * in progress, 10 delete incomplete, anything else the failure message.
     */
    public static int voiceDeleteMessageRes(int code) {
        switch (code) {
            case 1:
                return R.string.voice_delete_done;
            case 2:
                return R.string.voice_delete_not_deletable;
            case 3:
                return R.string.voice_delete_not_found;
            case 5:
                return R.string.voice_delete_used_as_host;
            case 6:
                return R.string.voice_delete_used_as_assistant;
            case 7:
                return R.string.voice_delete_used_as_both;
            case 8:
                return R.string.voice_delete_in_use;
            case 9:
                return R.string.voice_delete_live_in_progress;
            case 10:
                return R.string.voice_delete_incomplete;
            default:
                return R.string.voice_delete_failed;
        }
    }

    /**
     * Moves one child between two containers for the wide (z true) and narrow layouts. The wide
     * layout puts it first in the row container, weighted to share width, and gives the third view
     * a start margin. The narrow layout appends it to the column container with a top margin and
     * removes that start margin. The child is detached from its old parent before each move, and
     * layout parameters are set only when they change. A missing view makes the call do nothing.
     */
    public static void applyLayoutMode(View view, boolean z) {
        ViewGroup viewGroup = (ViewGroup) view.findViewById(2131362803);
        ViewGroup viewGroup2 = (ViewGroup) view.findViewById(2131362805);
        View findViewById = view.findViewById(2131362789);
        View findViewById2 = view.findViewById(2131362849);
        View findViewById3 = view.findViewById(2131362799);
        if (viewGroup != null && viewGroup2 != null && findViewById != null && findViewById2 != null && findViewById3 != null) {
            int dimensionPixelSize = view.getResources().getDimensionPixelSize(2131165684);
            findViewById.setVisibility(z ? View.VISIBLE : View.GONE);
            if (z) {
                if (findViewById2.getParent() != viewGroup2) {
                    if (findViewById2.getParent() instanceof ViewGroup) {
                        ((ViewGroup) findViewById2.getParent()).removeView(findViewById2);
                    }
                    viewGroup2.addView(findViewById2, 0, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
                }
                if (findViewById3.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) findViewById3.getLayoutParams();
                    if (marginLayoutParams.getMarginStart() != dimensionPixelSize) {
                        marginLayoutParams.setMarginStart(dimensionPixelSize);
                        findViewById3.setLayoutParams(marginLayoutParams);
                        return;
                    }
                    return;
                }
                return;
            }
            if (findViewById2.getParent() != viewGroup) {
                if (findViewById2.getParent() instanceof ViewGroup) {
                    ((ViewGroup) findViewById2.getParent()).removeView(findViewById2);
                }
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = dimensionPixelSize;
                viewGroup.addView(findViewById2, layoutParams);
            }
            if (findViewById3.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams2 = (ViewGroup.MarginLayoutParams) findViewById3.getLayoutParams();
                if (marginLayoutParams2.getMarginStart() != 0) {
                    marginLayoutParams2.setMarginStart(0);
                    findViewById3.setLayoutParams(marginLayoutParams2);
                }
            }
        }
    }

    /**
     * Month, day, hour and minute of the parsed timestamp, placed in a format string. An
     * unparseable value gives null, which formatTimestamp turns into the placeholder.
     */
    public static String formatDateLabel(Context context, String str) {
        ZonedDateTime dateTime = SubscriptionStatus.parseInstant(str);
        if (dateTime == null) {
            return null;
        }
        return context.getString(2131886343, Integer.valueOf(dateTime.getMonthValue()), Integer.valueOf(dateTime.getDayOfMonth()),
                Integer.valueOf(dateTime.getHour()), Integer.valueOf(dateTime.getMinute()));
    }

    /**
     * z marks the action as running: the button is then disabled and not clickable, and the label,
     * its enabled state and horizontal padding switch to the running variant. The button is
     * clickable only when z2 is true and z is false.
     */
    public static void updateActionButton(View view, boolean z, boolean z2) {
        View findViewById = view.findViewById(2131363961);
        TextView textView = (TextView) view.findViewById(2131363960);
        boolean z3 = z2 && !z;
        findViewById.setEnabled(z3);
        findViewById.setClickable(z3);
        textView.setEnabled(!z);
        textView.setText(z ? 2131887483 : 2131888265);
        int dimensionPixelSize = view.getResources().getDimensionPixelSize(z ? 2131165952 : 2131165953);
        textView.setPaddingRelative(dimensionPixelSize, textView.getPaddingTop(), dimensionPixelSize, textView.getPaddingBottom());
    }

    /**
     * The line shown after links are pasted (TaskRunnable2 case 17) under the first-commit name
     * importHintText: 1 added (no line), 2 over the limit, 3 no link found, 4 already listed, 5 not
     * a Douyin goods link, 6 the list is full.
     */
    public static CharSequence stateDetailText(Context context, int state, int limit) {
        return importHintText(context, state, limit);
    }

    public static String normalizeBaseUrl(String str) {
        String str2 = "";
        String trim = str == null ? "" : str.trim();
        URI uri = null;
        try {
            uri = new URI(trim);
        } catch (URISyntaxException e) {
            // treated as a plain string below
        }
        if (uri != null && uri.getScheme() != null && uri.getHost() != null) {
            try {
                String path = uri.getPath();
                if (path != null) {
                    str2 = path;
                }
                // The length check leaves a lone "/" in place, and the next line then drops it
                // together with "/health".
                while (str2.endsWith("/") && str2.length() > 1) {
                    str2 = str2.substring(0, str2.length() - 1);
                }
                String keptPath = !str2.isEmpty() && !"/".equals(str2) && !"/health".equals(str2) ? str2 : null;
                return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), keptPath, null, null).toString();
            } catch (URISyntaxException e2) {
                // fall back to trimming trailing slashes
            }
        }
        while (trim.endsWith("/")) {
            trim = trim.substring(0, trim.length() - 1);
        }
        return trim;
    }

    /**
     * Styles a status chip by its kind. Kind 3 makes the chip disabled and not clickable. The text
     * colour, typeface and drawables are chosen by EnumOrdinals.ordinal. Every branch sets its own
     * drawables, so icons from a previous kind do not remain.
     */
    public static void bindStatusChip(TextView textView, ResultCode chipState) {
        Context context = textView.getContext();
        textView.setText(chipState.message);
        int kind = chipState.code;
        textView.setClickable(kind != 3);
        textView.setEnabled(kind != 3);
        switch (EnumOrdinals.ordinal(kind)) {
            case 1:
                textView.setTextColor(context.getColor(2131100551));
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(2131231018, 0, 2131231001, 0);
                textView.setCompoundDrawablePadding(context.getResources().getDimensionPixelOffset(2131165702));
                return;
            case 2:
                textView.setTextColor(context.getColor(2131099787));
                textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL));
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                return;
            default:
                textView.setTextColor(context.getColor(2131099786));
                textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL));
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 2131231000, 0);
                textView.setCompoundDrawablePadding(context.getResources().getDimensionPixelOffset(2131165715));
                return;
        }
    }

    /**
     * Trimmed, lowercased host with IPv6 brackets removed, so "[::1]" and "::1" compare equal.
     * null gives "".
     */
    public static String normalizeHost(String str) {
        if (str == null) {
            return "";
        }
        String lowerCase = str.trim().toLowerCase();
        return (!lowerCase.startsWith("[") || !lowerCase.endsWith("]") || lowerCase.length() <= 2) ? lowerCase : lowerCase.substring(1, lowerCase.length() - 1);
    }

    /**
     * Shows trimmed text in a tag, or hides and empties the tag for blank or null text. The level,
     * after ViewUtils.normalizeLevel, selects the background and text colour: "ok", "alert", or a
     * neutral style for anything else.
     */
    public static void bindTagText(TextView textView, String level, String text) {
        boolean visible = text != null && !text.trim().isEmpty();
        textView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            textView.setText("");
            return;
        }
        textView.setText(text.trim());
        String normalized = ViewUtils.normalizeLevel(level);
        textView.setBackgroundResource(!normalized.equals("ok") ? !normalized.equals("alert") ? 2131230894 : 2131230892 : 2131230893);
        Context context = textView.getContext();
        String normalizedAgain = ViewUtils.normalizeLevel(level);
        textView.setTextColor(context.getColor(!normalizedAgain.equals("ok") ? !normalizedAgain.equals("alert") ? 2131100714 : 2131100564 : 2131100586));
    }

    public static String originOf(String str) {
        String normalized = normalizeBaseUrl(str);
        URI uri = null;
        try {
            uri = new URI(normalized);
        } catch (URISyntaxException unused) {
            // handled below
        }
        if (uri != null && uri.getScheme() != null && uri.getHost() != null) {
            try {
                return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), null, null, null).toString();
            } catch (URISyntaxException e) {
                return normalizeBaseUrl(str);
            }
        }
        return normalizeBaseUrl(str);
    }

    /**
     * Shows the text in a block that can be collapsed, or shows the empty-state view with str2
     * when the text is blank. Each bind resets the text to unlimited lines, no ellipsis and a
     * hidden toggle, and the check below then decides whether to collapse it.
     */
    public static void bindExpandableText(View view, String str, String str2) {
        TextView textView = (TextView) view.findViewById(2131362126);
        TextView textView2 = (TextView) view.findViewById(2131362128);
        View findViewById = view.findViewById(2131362129);
        if (str == null) {
            str = "";
        }
        boolean isEmpty = str.trim().isEmpty();
        textView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        textView2.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        textView2.setText(str2);
        findViewById.setVisibility(View.GONE);
        if (isEmpty) {
            textView.setText("");
            return;
        }
        textView.setText(str);
        ((TextView) findViewById.findViewById(2131362076)).setText(2131886822);
        Boolean collapsed = Boolean.FALSE;
        textView.setTag(2131362074, collapsed);
        textView.setMaxLines(Integer.MAX_VALUE);
        textView.setEllipsize(null);
        findViewById.setOnClickListener(new ActionClickListener4(textView, 14, findViewById));
        // Text over six lines is clamped to six with an end ellipsis and the toggle shows, until the
        // toggle expands it.
        Runnable toggleCheck = () -> {
            // Before the first layout the width is 0, so the check stops here and waits for the
            // layout listener to call it again with a real width. It also stops once the tag at
            // 2131362074 holds TRUE, so an expanded block is not collapsed again on the next
            // layout.
            int width = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
            if (Boolean.TRUE.equals(textView.getTag(2131362074)) || width <= 0) {
                return;
            }
            CharSequence text = textView.getText();
            // The line count comes from a StaticLayout built at the view's inner width, which
            // gives the same wrapping as the view itself, independent of any maxLines already set.
            boolean canExpand = StaticLayout.Builder.obtain(text, 0, text.length(), textView.getPaint(), width)
                    .build().getLineCount() > 6;
            textView.setMaxLines(canExpand ? 6 : Integer.MAX_VALUE);
            textView.setEllipsize(canExpand ? TextUtils.TruncateAt.END : null);
            findViewById.setVisibility(canExpand ? View.VISIBLE : View.GONE);
        };
        // Replace any layout listener left from a previous bind.
        Object previous = textView.getTag(2131362076);
        if (previous instanceof View.OnLayoutChangeListener) {
            textView.removeOnLayoutChangeListener((View.OnLayoutChangeListener) previous);
        }
        // LayoutChangeListener is given a main-thread handler together with the check, and it is
        // stored in a tag so the next bind can find and remove it.
        Handler handler = new Handler(Looper.getMainLooper());
        LayoutChangeListener layoutListener = new LayoutChangeListener(handler, toggleCheck);
        textView.setTag(2131362075, collapsed);
        textView.setTag(2131362076, layoutListener);
        textView.addOnLayoutChangeListener(layoutListener);
        // The check runs at once as well, for the case where the view already has its final width.
        toggleCheck.run();
    }

    /**
     * Accepts an 11-digit number starting with 1 once spaces and hyphens are removed. For example,
     * "138 0013-8000" gives "13800138000". A "+" prefix, a country code, or any other character
     * gives null.
     */
    public static String normalizePhone(CharSequence charSequence) {
        String digits = "";
        if (charSequence != null) {
            digits = charSequence.toString().replaceAll("[\\s-]", "");
        }
        if (digits.matches("1\\d{10}")) {
            return digits;
        }
        return null;
    }

    /**
     * Rebuilds the chip list but keeps emptyView, which is shown only when the list is empty.
     * Every chip after the first gets a start margin. The icon, status text and colour depend on
     * the item's primary flag. list must be non-null, and emptyView may be null.
     */
    public static void fillChipList(LinearLayout layout, View emptyView, List list, boolean compact) {
        for (int i = layout.getChildCount() - 1; i >= 0; i--) {
            if (layout.getChildAt(i) != emptyView) {
                layout.removeViewAt(i);
            }
        }
        if (emptyView != null) {
            emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        }
        Context context = layout.getContext();
        int spacing = context.getResources().getDimensionPixelOffset(2131165713);
        for (int i = 0; i < list.size(); i++) {
            LabelFlag item = (LabelFlag) list.get(i);
            View row = LayoutInflater.from(context).inflate(2131558529, layout, false);
            row.setBackgroundResource(compact ? 2131231045 : 2131231044);
            ImageView iconView = (ImageView) row.findViewById(2131363198);
            boolean passed = item.primary;
            iconView.setImageResource(passed ? 2131231226 : 2131231228);
            TextView statusView = (TextView) row.findViewById(2131363200);
            statusView.setText(passed ? 2131887416 : 2131887415);
            statusView.setTextColor(context.getColor(passed ? 2131100551 : 2131099826));
            ((TextView) row.findViewById(2131363199)).setText(item.label);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) row.getLayoutParams();
            if (i > 0) {
                layoutParams.setMarginStart(spacing);
            }
            row.setLayoutParams(layoutParams);
            layout.addView(row);
        }
    }

    public static int effectivePort(URI uri) {
        if (uri.getPort() > 0) {
            return uri.getPort();
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            scheme = "";
        }
        String trim = scheme.trim().toLowerCase();
        if ("https".equals(trim) || "wss".equals(trim)) {
            return 443;
        }
        if ("http".equals(trim) || "ws".equals(trim)) {
            return 80;
        }
        return -1;
    }

    /**
     * An empty string means voice cloning is not blocked (gate code 1). Code 10 together with an
     * owner mismatch gets its own text. A running gate gets the in-progress text. Any other state
     * is described by its label from stateLabelRes.
     */
    public static String voiceCloneBlockReason(VoiceCloneActivity activity, StartGate gate) {
        int code = gate.code;
        if (code == 1) {
            return "";
        }
        if (code == 10 && !gate.ownerMatches) {
            return activity.getString(2131886612);
        }
        if (gate.isRunning()) {
            return activity.getString(2131886611);
        }
        return activity.getString(2131886610, activity.getString(stateLabelRes(code)));
    }

    /**
     * Only null or "" fall back, so a whitespace-only first value is still returned.
     */
    public static String firstNonEmpty(String str, String str2) {
        return (str == null || str.isEmpty()) ? str2 : str;
    }

    /**
     * Bolds only the first occurrence of str2, and also colours it when colorRes is non-zero. Flag
     * 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at either edge does not join the span.
     * A null, empty or absent str2 leaves the string plain.
     */
    public static SpannableString highlight(Context context, String str, String str2, int colorRes) {
        SpannableString spannableString = new SpannableString(str);
        if (str2 != null && !str2.isEmpty()) {
            int indexOf = str.indexOf(str2);
            if (indexOf >= 0) {
                int end = str2.length() + indexOf;
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), indexOf, end, 33);
                if (colorRes != 0) {
                    spannableString.setSpan(new ForegroundColorSpan(context.getColor(colorRes)), indexOf, end, 33);
                }
            }
        }
        return spannableString;
    }

    public static String originKey(URI uri) {
        String scheme = uri.getScheme();
        return new StringBuilder().append(scheme == null ? "" : scheme.trim().toLowerCase()).append("://")
                .append(normalizeHost(uri.getHost())).append(":").append(effectivePort(uri)).toString();
    }

    /**
     * Like highlight with a fixed colour. str2 must be non-null, and an empty str2 matches at
     * index 0 with a span of zero length.
     */
    public static SpannableString emphasize(Context context, String str, String str2, boolean z) {
        SpannableString spannableString = new SpannableString(str);
        int indexOf = str.indexOf(str2);
        if (indexOf >= 0) {
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), indexOf, str2.length() + indexOf, 33);
            if (z) {
                spannableString.setSpan(new ForegroundColorSpan(context.getColor(2131100551)), indexOf, str2.length() + indexOf, 33);
            }
        }
        return spannableString;
    }

    /**
     * Short form for callers that are not resuming: resumed false, and no overlay or error text.
     */
    public static ImportUiState buildImportModel(LinkImportProgressActivity activity, SyncSnapshot snapshot, int state, int progress,
            boolean completed, String title, String subtitle, boolean canAdd, int addedCount, boolean canRetry, int retryCount,
            boolean allowItemRetry) {
        return buildImportModel(activity, snapshot, state, progress, completed, title, subtitle, canAdd, addedCount, canRetry,
                retryCount, allowItemRetry, false, null, null);
    }

    /**
     * Builds the high-priority error notification on "assistant-alert". A blank text is replaced
     * by fallbackText in both the short and the expanded view. Request code 103 keeps its
     * PendingIntent apart from the runtime notification's codes 100 to 102 and the network alert's
     * 106. The full-screen intent can bring MainActivity forward. The notification is neither
     * ongoing nor auto-cancelled.
     */
    public static Notification buildAlertNotification(AssistantForegroundService service, String title, String text, String fallbackText) {
        PendingIntent activity = PendingIntent.getActivity(service, 103, new Intent(service, MainActivity.class).addFlags(603979776), 201326592);
        if (text == null || text.trim().isEmpty()) {
            text = fallbackText;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "assistant-alert");
        builder.setSmallIcon(android.R.drawable.stat_notify_error);
        builder.setContentTitle(title);
        builder.setContentText(text);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        builder.setStyle(style);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory("err");
        builder.setDefaults(Notification.DEFAULT_VIBRATE);
        builder.setSound(null);
        builder.setAutoCancel(false);
        builder.setOngoing(false);
        builder.setFullScreenIntent(activity, true);
        builder.setContentIntent(activity);
        return builder.build();
    }

    /**
     * Maps each link in snapshot.baseAssetId to an ImportItem. "read" gives kind 1, "reading" kind
     * 2, "failed" kind 4 with a message for its reason, and any other status kind 3. A link with a
     * null title gets a numbered placeholder counting from 1. A failed link can be retried only
     * when allowItemRetry is set and its reason is not store_link_alone or skipped. The failure
     * section shows when any failed link was not skipped, or when state is 2 or 4.
     */
    public static ImportUiState buildImportModel(LinkImportProgressActivity activity, SyncSnapshot snapshot, int state, int progress,
            boolean completed, String title, String subtitle, boolean canAdd, int addedCount, boolean canRetry, int retryCount,
            boolean allowItemRetry, boolean resumed, Offset overlay, String errorText) {
        List links = (List) snapshot.baseAssetId;
        ArrayList list = new ArrayList<>();
        boolean hasFailures = false;
        for (int index = 0; index < links.size(); index++) {
            SettingsItem link = (SettingsItem) links.get(index);
            String linkTitle = link.key;
            String status = link.label;
            String reason = link.value;
            if (linkTitle == null) {
                linkTitle = activity.getString(2131887200, Integer.valueOf(index + 1));
            }
            ImportItem importItem;
            switch (status) {
                case "read":
                    importItem = new ImportItem(1, linkTitle, activity.getString(2131887197), null, false);
                    break;
                case "reading":
                    importItem = new ImportItem(2, linkTitle, activity.getString(2131887198), null, false);
                    break;
                case "failed": {
                    int messageRes;
                    switch (reason == null ? "" : reason) {
                        case "title_mismatch":
                            messageRes = 2131887078;
                            break;
                        case "unknown_page":
                            messageRes = 2131887080;
                            break;
                        case "store_link_alone":
                            messageRes = 2131887075;
                            break;
                        case "store_no_deals":
                            messageRes = 2131887077;
                            break;
                        case "device_error":
                            messageRes = 2131887069;
                            break;
                        case "read_timeout":
                            messageRes = 2131887072;
                            break;
                        case "page_gone":
                            messageRes = 2131887071;
                            break;
                        case "link_not_opened":
                            messageRes = 2131887070;
                            break;
                        case "store_link_unsupported":
                            messageRes = 2131887076;
                            break;
                        case "reader_timeout":
                            messageRes = 2131887073;
                            break;
                        case "skipped":
                            messageRes = 2131887074;
                            break;
                        default:
                            messageRes = 2131887079;
                            break;
                    }
                    boolean retryable = allowItemRetry && !"store_link_alone".equals(reason) && !"skipped".equals(reason);
                    importItem = new ImportItem(4, linkTitle, null, activity.getString(messageRes), retryable);
                    break;
                }
                default:
                    importItem = new ImportItem(3, linkTitle, activity.getString(2131887196), null, false);
                    break;
            }
            // Only failed items have kind 4, so this reduces to "failed with any reason but
            // skipped". A skipped item alone does not turn the failure section on.
            hasFailures |= importItem.kind == 4 && (!"failed".equals(status) || !"skipped".equals(reason));
            list.add(importItem);
        }
        boolean showFailures = hasFailures || state == 2 || state == 4;
        int pendingCount = snapshot.pendingCount();
        return new ImportUiState(state, progress, completed, title, subtitle, list, canAdd, addedCount, pendingCount, canRetry,
                retryCount, showFailures, resumed, overlay, errorText);
    }

    public static String resolveBackendUrl(String str, String str2) {
        return parseBaseUri(str).resolve(str2 == null ? "" : str2.startsWith("/") ? str2.substring(1) : str2).toString();
    }

    /**
     * Splits the text on \r\n, \n or \r. Each line is trimmed and capped at 64 code points, and
     * blank lines are dropped. Duplicates are detected by normalizeKey, and the first spelling is
     * kept. For example, "Abc" followed by " abc " yields only "Abc".
     */
    public static ArrayList parseUniqueLines(Editable editable) {
        ArrayList arrayList = new ArrayList();
        if (editable != null) {
            HashSet hashSet = new HashSet();
            String[] split = editable.toString().split("\\r?\\n|\\r");
            for (String line : split) {
                String trim = line.trim();
                if (trim.codePointCount(0, trim.length()) > 64) {
                    trim = trim.substring(0, trim.offsetByCodePoints(0, 64));
                }
                String trim2 = trim.trim();
                String normalizeKey = normalizeKey(trim2);
                if (!normalizeKey.isEmpty() && hashSet.add(normalizeKey)) {
                    arrayList.add(trim2);
                }
            }
        }
        return arrayList;
    }

    /**
     * Builds the ongoing, silent runtime notification with three actions: open the app, pause or
     * resume playback depending on state.enabled, and the control action. The text is chosen in
     * order: the start flag's fixed text, the first line of a non-empty state.end, paused, z2, the
     * caller's str while status is "starting" or "connecting", two texts chosen when endId equals
     * a known resource string, and finally one of two texts chosen by z. Request codes 100 to 102
     * keep the three PendingIntents from replacing each other.
     */
    public static Notification buildRuntimeNotification(AssistantForegroundService service, AssistantState state, boolean z, boolean z2, String str) {
        String trim;
        PendingIntent activity = PendingIntent.getActivity(service, 100, new Intent(service, MainActivity.class).addFlags(603979776), 201326592);
        PendingIntent controlIntent = PendingIntent.getService(service, 101, AssistantForegroundService.createControlIntent(service), 201326592);
        boolean paused = state.paused;
        PendingIntent playbackIntent = PendingIntent.getService(service, 102, state.enabled
                ? new Intent(service, AssistantForegroundService.class).setAction("com.obtaza.ailive.action.RESUME_PLAYBACK")
                : new Intent(service, AssistantForegroundService.class).setAction("com.obtaza.ailive.action.PAUSE_PLAYBACK"), 201326592);
        boolean z3 = state.start;
        String str2 = state.end;
        String str3 = state.endId;
        if (z3) {
            trim = service.getString(2131887976);
        } else if (!str2.isEmpty()) {
            trim = str2.trim();
            // 10 is the line-feed character, so only the first line of a multi-line message
            // appears in the collapsed notification.
            int indexOf = trim.indexOf(10);
            if (indexOf >= 0) {
                trim = trim.substring(0, indexOf);
            }
        } else if (paused) {
            trim = service.getString(2131887648);
        } else if (z2) {
            trim = service.getString(2131887651);
        } else if (str != null && !str.trim().isEmpty() && ("starting".equals(state.status) || "connecting".equals(state.status))) {
            trim = str.trim();
        } else if (service.getString(2131887935).equals(str3)) {
            trim = service.getString(2131887652);
        } else if (service.getString(2131887924).equals(str3)) {
            trim = service.getString(2131887645);
        } else {
            trim = service.getString(z ? 2131887644 : 2131887646);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "assistant-runtime");
        builder.setSmallIcon(android.R.drawable.ic_media_play);
        builder.setContentTitle(service.getString(2131887669));
        builder.setContentText(trim);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(trim);
        builder.setStyle(style);
        builder.setOngoing(true);
        builder.setSilent(true);
        builder.setContentIntent(activity);
        builder.addAction(0, service.getString(2131887655), activity);
        builder.addAction(0, service.getString(state.enabled ? 2131887667 : 2131887656), playbackIntent);
        String controlLabel = state.owner;
        // While paused, the control action uses state.owner as its label, or a fixed fallback when
        // that is empty. Otherwise it shows a fixed label.
        if (paused) {
            if (controlLabel.isEmpty()) {
                controlLabel = service.getString(2131887681);
            }
        } else {
            controlLabel = service.getString(2131887668);
        }
        builder.addAction(0, controlLabel, controlIntent);
        return builder.build();
    }

    public static URI parseBaseUri(String str) {
        String normalized = normalizeBaseUrl(str);
        URI uri = null;
        try {
            uri = new URI(normalized);
        } catch (URISyntaxException e) {
            // reported below
        }
        if (uri == null || uri.getScheme() == null || uri.getHost() == null) {
            throw new IllegalArgumentException("Invalid backend base URL: " + str);
        }
        // A trailing slash lets relative paths resolve under the base path.
        String path = uri.getPath() != null && !uri.getPath().isEmpty()
                ? uri.getPath().endsWith("/") ? uri.getPath() : uri.getPath() + "/" : "/";
        try {
            return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), path, uri.getQuery(), uri.getFragment());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid backend base URL: " + str, e);
        }
    }

    /**
     * Ensures the alert channel before building, so the notification has a channel to post to even
     * when no other alert was sent first. i equal to 3 selects one title and text pair, and any
     * other value selects the other. setOnlyAlertOnce keeps repeated updates from vibrating again.
     */
    public static Notification buildNetworkAlertNotification(AssistantForegroundService service, int i) {
        ensureAlertChannel(service);
        PendingIntent activity = PendingIntent.getActivity(service, 106, new Intent(service, MainActivity.class).addFlags(603979776), 201326592);
        String text = service.getString(i == 3 ? 2131888067 : 2131888064);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "assistant-alert");
        builder.setSmallIcon(android.R.drawable.stat_notify_error);
        builder.setContentTitle(service.getString(i == 3 ? 2131888069 : 2131888065));
        builder.setContentText(text);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        builder.setStyle(style);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory("err");
        builder.setSound(null);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(false);
        builder.setOngoing(false);
        builder.setContentIntent(activity);
        return builder.build();
    }

    /**
     * Epoch milliseconds from an ISO-8601 instant. Blank or unparseable input gives 0, and a time
     * before 1970 is also clamped to 0, so 0 cannot be told apart from a missing value.
     */
    public static long parseEpochMillis(String str) {
        long millis = 0L;
        if (str != null && !str.trim().isEmpty()) {
            try {
                millis = Math.max(0L, Instant.parse(str.trim()).toEpochMilli());
            } catch (DateTimeParseException e) {
                // keep 0
            }
        }
        return millis;
    }

    public static String toWebSocketUrl(String str) {
        URI parseBaseUri = parseBaseUri(str);
        String str2 = "https".equalsIgnoreCase(parseBaseUri.getScheme()) ? "wss" : "ws";
        try {
            URI resolve = parseBaseUri.resolve("ws");
            return new URI(str2, resolve.getUserInfo(), resolve.getHost(), resolve.getPort(), resolve.getPath(), resolve.getQuery(), resolve.getFragment()).toString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid backend base URL: " + str, e);
        }
    }

    /**
     * Requires both scheme and host. A relative or host-less URL throws IllegalArgumentException
     * with a message of its own, separate from one that is malformed.
     */
    public static URI parseAudioUri(String str) {
        try {
            URI uri = new URI(str);
            if (uri.getScheme() == null || uri.getHost() == null) {
                throw new IllegalArgumentException("Private audio URL is missing an origin.");
            }
            return uri;
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Private audio URL is invalid.", e);
        }
    }

    /**
     * Returns the saved distributor only for the same trimmed username that
     * saveChannelAdminSession stored, and only when a distributor id exists. Any other username,
     * including blank, gives null. The saved name defaults to "".
     */
    public static DistributorInfo loadChannelAdminSession(Context context, String str) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("channel_admin_session", 0);
        String trim = str == null ? "" : str.trim();
        String string = sharedPreferences.getString("username", "");
        String string2 = sharedPreferences.getString("distributor_id", "");
        if (trim.isEmpty() || !trim.equals(string) || string2 == null || string2.isEmpty()) {
            return null;
        }
        return new DistributorInfo(3, string2, sharedPreferences.getString("distributor_name", ""));
    }

    /**
     * Parses comma-separated longs and skips blanks and entries that are not numbers. For example,
     * "1, x, ,3" gives [1, 3]. A value beyond the long range also fails parseLong and is skipped.
     */
    public static ArrayList parseIdList(String str) {
        ArrayList list = new ArrayList<>();
        if (str != null && !str.trim().isEmpty()) {
            for (String part : str.split(",")) {
                try {
                    String strTrim = part.trim();
                    if (!strTrim.isEmpty()) {
                        list.add(Long.valueOf(Long.parseLong(strTrim)));
                    }
                } catch (NumberFormatException unused) {
                    // skip entries that are not numbers
                }
            }
        }
        return list;
    }

    /**
     * Chooses among three texts: count and duration when both are positive, duration alone when
     * only the duration is positive, and otherwise the count, clamped to 0 and grouped. For
     * example, 0 and 0 gives the count text with "0".
     */
    public static String formatLiveSummary(Context context, long j, long j2) {
        if (j > 0 && j2 > 0) {
            return context.getString(2131886461, formatGrouped(j), formatDuration(context, j2));
        } else if (j2 > 0) {
            return context.getString(2131886403, formatDuration(context, j2));
        } else {
            return context.getString(2131886460, formatGrouped(Math.max(0L, j)));
        }
    }

    /**
     * Blank gives 0, one to nine digits give their value, and anything else gives -1, such as
     * "-5", "1.5" or an eleven-digit number. Nine digits keep parseLong far from overflow.
     */
    public static long parseSecondsInput(CharSequence charSequence) {
        String trim = (charSequence == null ? "" : charSequence.toString()).trim();
        if (trim.isEmpty()) {
            return 0;
        }
        if (trim.matches("\\d{1,9}")) {
            return Long.parseLong(trim);
        }
        return -1;
    }

    /**
     * Removes every key that loadLiveSessionRecovery reads. restart_timestamps stays, and only
     * clearRestartTimestamps removes it.
     */
    public static void clearLiveSessionRecovery(Context context) {
        if (context != null) {
            context.getApplicationContext().getSharedPreferences("live_session_recovery", 0).edit().remove("session_id").remove("device_session_id").remove("backend_url").remove("merchant_id").remove("auth_token").remove("platform").remove("channels_nickname").remove("live_script_run_id").remove("session_epoch").remove("subscriber_epoch").remove("last_active_ms").remove("live_url").remove("broadcast_mode").remove("voice_rotation_policy").remove("expected_duration_hours").remove("channels_finder_username").remove("live_slot_id").remove("live_slot_title").apply();
            Log.i("LiveRecoveryMgr", "Cleared active session recovery state.");
        }
    }

    /**
     * Stores the running session under the keys loadLiveSessionRecovery reads, so a restarted
     * process can reattach to it. restart_timestamps is left alone.
     */
    public static void saveLiveSessionRecovery(Context context, RecoverySession session) {
        if (context == null || session == null || session.sessionId.isEmpty()) {
            return;
        }
        RecoveryOptions options = session.options != null ? session.options
                : new RecoveryOptions(0, "", "", "", "", "", "");
        context.getApplicationContext().getSharedPreferences("live_session_recovery", 0).edit()
                .putString("session_id", session.sessionId).putString("device_session_id", session.deviceSessionId)
                .putString("backend_url", session.backendUrl).putString("merchant_id", session.merchantId)
                .putString("auth_token", session.authToken).putString("platform", session.platform)
                .putString("channels_nickname", session.nickname).putString("live_script_run_id", session.scriptRunId)
                .putLong("session_epoch", session.sessionEpoch).putLong("subscriber_epoch", session.subscriberEpoch)
                .putLong("last_active_ms", session.lastActiveMs).putString("live_url", options.liveUrl)
                .putString("broadcast_mode", options.broadcastMode).putString("voice_rotation_policy", options.voiceRotationPolicy)
                .putInt("expected_duration_hours", options.expectedHours)
                .putString("channels_finder_username", options.finderUsername)
                .putString("live_slot_id", options.slotId).putString("live_slot_title", options.slotTitle)
                .apply();
    }

    /**
     * Hint text by EnumOrdinals.ordinal of the paste result. Ordinals 2 and 4 use getText, so any
     * styling in those resources is kept. Ordinals 1 and 5 fill in the count, and anything outside
     * 1 to 5 gives null, meaning no hint.
     */
    public static CharSequence importHintText(Context context, int i, int count) {
        switch (EnumOrdinals.ordinal(i)) {
            case 1:
                return context.getString(2131887143, Integer.valueOf(count));
            case 2:
                return context.getText(2131887141);
            case 3:
                return context.getString(2131887138);
            case 4:
                return context.getText(2131887142);
            case 5:
                return context.getString(2131887139, Integer.valueOf(count));
            default:
                return null;
        }
    }

    /**
     * Removes only restart_timestamps, and leaves the session keys that clearLiveSessionRecovery
     * owns.
     */
    public static void clearRestartTimestamps(Context context) {
        context.getApplicationContext().getSharedPreferences("live_session_recovery", 0).edit().remove("restart_timestamps").apply();
    }

    /**
     * The top margin follows the current visibility of the sibling view, so this has to be called
     * again after that visibility changes.
     */
    public static void applyTopMargin(View view) {
        View findViewById = view.findViewById(2131362323);
        boolean z = view.findViewById(2131362325).getVisibility() == View.VISIBLE;
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) findViewById.getLayoutParams();
        marginLayoutParams.topMargin = view.getResources().getDimensionPixelSize(z ? 2131166777 : 2131165329);
        findViewById.setLayoutParams(marginLayoutParams);
    }

    /**
     * The backend address built into the string resources, normalized. A null context gives "",
     * which makes resolveBackendBaseUrl use the caller's address instead.
     */
    public static String defaultBackendUrl(Context context) {
        return context == null ? "" : normalizeBaseUrl(context.getString(2131886758));
    }

    /**
     * Turns one snapshot into an ordered list of SlotEvents, ending in an event with code 15. It
     * tracks four slot ids: current (detail), pending (title), target (subtitle) and the queue
     * head, which is the first item whose enabled flag is false. timed means createdAt is
     * positive. Each step below may change current or pending before the next step reads them, so
     * the order of the steps matters. For example, a pending id that is missing from the queue is
     * dropped first with code 14.
     */
    public static ArrayList buildActionList(ChatSnapshot chatSnapshot) {
        ArrayList arrayList = new ArrayList(4);
        String summary = chatSnapshot.summary;
        boolean running = chatSnapshot.visible;
        boolean stopping = chatSnapshot.pinned;
        List queueActionList = chatSnapshot.items;
        boolean paused = chatSnapshot.locked;
        long pauseStartTime = chatSnapshot.createdAt;
        String fragmentId = chatSnapshot.id;
        String name = chatSnapshot.label;
        boolean currentReady = chatSnapshot.enabled;
        String target = chatSnapshot.subtitle;
        String current = chatSnapshot.detail;
        LinkImportOptions first = queueActionList.isEmpty() ? null : (LinkImportOptions) queueActionList.get(0);
        String firstId = first == null ? "" : first.text;
        boolean timed = pauseStartTime > 0L;
        String pending = chatSnapshot.title;
        boolean pendingReady = chatSnapshot.archived;
        if (!pending.isEmpty() && chatSnapshot.indexOfItem(pending) < 0) {
            arrayList.add(new SlotEvent(pending, 14));
            pending = "";
            pendingReady = false;
        }
        // current needs no action when it is empty, when the snapshot is locked, or when it
        // already sits first in the queue.
        boolean currentSettled = current.isEmpty() || paused || current.equals(firstId);
        if (!currentSettled) {
            int currentIndex = chatSnapshot.indexOfItem(current);
            // Otherwise one of three things happens. If pending has reached the front, current
            // gets code 12 and the two ids swap, including their ready flags. If timed, ready and
            // queued, current either gets code 1 when a ready pending is queued ahead of it, or
            // takes over pending with code 11 after any older pending got 14. In every other case
            // current gets code 1. In the last two cases current is then cleared.
            if (!pending.isEmpty() && pending.equals(firstId)) {
                // The pending slot reached the head: swap it with the current one.
                arrayList.add(new SlotEvent(current, 12));
                String slot = current;
                current = pending;
                pending = slot;
                boolean ready = currentReady;
                currentReady = pendingReady;
                pendingReady = ready;
                currentSettled = true;
            } else if (timed && currentReady && currentIndex >= 0) {
                int pendingIndex = chatSnapshot.indexOfItem(pending);
                if (!pending.isEmpty() && pendingReady && pendingIndex >= 0 && pendingIndex < currentIndex) {
                    arrayList.add(new SlotEvent(current, 1));
                } else {
                    if (!pending.isEmpty()) {
                        arrayList.add(new SlotEvent(pending, 14));
                    }
                    arrayList.add(new SlotEvent(current, 11));
                    pending = current;
                    pendingReady = true;
                }
                current = "";
                currentReady = false;
            } else {
                arrayList.add(new SlotEvent(current, 1));
                current = "";
                currentReady = false;
            }
        }
        boolean currentKept = !current.isEmpty() && currentSettled;
        // When untimed, a pending id that is not first in the queue is dropped with code 14.
        if (!timed && !pending.isEmpty() && !pending.equals(firstId)) {
            arrayList.add(new SlotEvent(pending, 14));
            pending = "";
            pendingReady = false;
        }
        LinkImportOptions head = null;
        for (Object item : queueActionList) {
            LinkImportOptions option = (LinkImportOptions) item;
            if (!option.enabled) {
                head = option;
                break;
            }
        }
        String headId = head == null ? "" : head.text;
        boolean targetSettled;
        // A target equal to the head, or an empty target, needs nothing. Any other target is kept
        // only when it is queued with enabled false and isAcceptable rejects the head. Otherwise
        // it gets code 2.
        if (!target.isEmpty() && !target.equals(headId)) {
            boolean targetWaiting = false;
            for (Object item : queueActionList) {
                LinkImportOptions option = (LinkImportOptions) item;
                if (option.text.equals(target)) {
                    targetWaiting = !option.enabled;
                    break;
                }
            }
            targetSettled = targetWaiting && !chatSnapshot.isAcceptable(head);
        } else {
            targetSettled = true;
        }
        if (!targetSettled) {
            arrayList.add(new SlotEvent(target, 2));
        }
        boolean targetKept = !target.isEmpty() && targetSettled;
        boolean headActive = currentKept;
        // Without a kept current, a pending id at the front is promoted with code 13 and becomes
        // current. Otherwise an enabled first item gets code 3, as long as there is no pending id
        // or the pending one is ready.
        if (!currentKept && first != null) {
            if (!pending.isEmpty() && pending.equals(firstId)) {
                arrayList.add(new SlotEvent(pending, 13));
                current = pending;
                currentReady = pendingReady;
                headActive = true;
            } else if (first.enabled && (pending.isEmpty() || pendingReady)) {
                arrayList.add(new SlotEvent(first.text, 3));
            }
        }
        if (!targetKept && head != null) {
            String waitingId = head.text;
            // For a head without useReady the wait is measured as sizeBytes minus updatedAt. 5000
            // or more is stuck. Below that, a non-empty fragment id means not stuck. Otherwise it
            // is stuck only when delayMillis is positive and both now minus delayMillis and the
            // wait reach 1500. For example, updatedAt 1000, sizeBytes 3000 and delayMillis 1200
            // give a wait of 2000 and a gap of 1800, so the head is stuck and gets code 6 with a
            // reason chosen by head.store.
            if (!head.useReady) {
                long headSince = chatSnapshot.updatedAt;
                long now = chatSnapshot.sizeBytes;
                boolean stuck;
                if (headSince > 0L) {
                    long waited = now - headSince;
                    if (waited < 5000L) {
                        if (!fragmentId.isEmpty()) {
                            stuck = false;
                        } else {
                            long lastProgress = chatSnapshot.delayMillis;
                            stuck = !(lastProgress <= 0L || now - lastProgress < 1500L || waited < 1500L);
                        }
                    } else {
                        stuck = true;
                    }
                } else {
                    stuck = false;
                }
                if (stuck) {
                    arrayList.add(new SlotEvent(6, waitingId, head.store ? "head_stuck:credential_stale" : "head_stuck:asset_missing"));
                }
            } else {
                // For a head with useReady, code 5 is added directly when name is empty or muted
                // is set. With a name and muted off, name gets code 4 and the head gets 5, but
                // only when isAcceptable(head) holds.
                if (!name.isEmpty() && !chatSnapshot.muted) {
                    if (chatSnapshot.isAcceptable(head)) {
                        arrayList.add(new SlotEvent(name, 4));
                        arrayList.add(new SlotEvent(waitingId, 5));
                    }
                } else {
                    arrayList.add(new SlotEvent(waitingId, 5));
                }
            }
        }
        // Code 7 needs no fragment id, an active ready current, pinned off, visible on and flagOne
        // set.
        if (fragmentId.isEmpty() && headActive && currentReady && !stopping && running && chatSnapshot.flagOne) {
            arrayList.add(new SlotEvent(current, 7));
        }
        if (!(head != null && head.useReady) && name.isEmpty() && !targetKept && !summary.isEmpty()) {
            arrayList.add(new SlotEvent(summary, 8));
        }
        // Code 10 carries timestamp minus createdAt as its delay. For example, 9000 and 4000 give
        // 5000. A timestamp that is negative or not after createdAt gives code 9 instead.
        if (timed && !fragmentId.isEmpty() && (headActive && currentReady || chatSnapshot.flagTwo) && !paused && !stopping && running) {
            long resumeAt = chatSnapshot.timestamp;
            if (resumeAt >= 0L && resumeAt > pauseStartTime) {
                arrayList.add(new SlotEvent(10, current, "", resumeAt - pauseStartTime));
            } else {
                arrayList.add(new SlotEvent(current, 9));
            }
        }
        // The closing event with code 15 is added on every path, so the list is never empty.
        arrayList.add(new SlotEvent("", 15));
        return arrayList;
    }

    /**
     * Whole hours alone when the minutes are 0, otherwise hours and minutes. For example, 7200
     * gives 2 hours and 5400 gives 1 hour 30. Leftover seconds are dropped, and the int casts cap
     * the hours at int range.
     */
    public static String formatHoursMinutes(Context context, long j) {
        long max = Math.max(0L, j);
        long j2 = max / 3600;
        long j3 = max % 3600 / 60;
        return j3 == 0 ? context.getString(2131886554, Integer.valueOf((int) j2)) : context.getString(2131886555, Integer.valueOf((int) j2), Integer.valueOf((int) j3));
    }

    /**
     * Turns org.json's checked JSONException, raised for example by a NaN or infinite number, into
     * an unchecked IllegalStateException, so the JSON writers above need no throws clause.
     */
    public static void putJsonValue(JSONObject jSONObject, String str, Object obj) {
        try {
            jSONObject.put(str, obj);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Locale.US keeps the comma separator on any device. For example, 1234567 gives "1,234,567".
     */
    public static String formatGrouped(long j) {
        return String.format(Locale.US, "%,d", Long.valueOf(j));
    }

    /**
     * Multiplies f by the float stored in the dimension resource and by the display density, then
     * rounds. For example, if the resource held 1.0, f of 10 at density 2.0 gives 20 pixels.
     * resolveRefs true follows a reference to the actual value.
     */
    public static int scaleDimension(Resources resources, float f) {
        TypedValue typedValue = new TypedValue();
        resources.getValue(2131166771, typedValue, true);
        return Math.round(typedValue.getFloat() * f * resources.getDisplayMetrics().density);
    }

    /**
     * Puts the formatted createdAt into the expiry string, or the placeholder text when
     * SubscriptionStatus.formatDateTime returns null.
     */
    public static String formatAccountExpiry(Context context, AccountInfo2 accountInfo2) {
        String formatDateTime = SubscriptionStatus.formatDateTime(accountInfo2.createdAt);
        return context.getString(2131886398, formatDateTime == null ? context.getString(2131888153) : formatDateTime);
    }

    /**
     * Reads under lock, the same monitor the writers use.
     */
    public static UsageLimit getCurrentSession() {
        synchronized (lock) {
            return currentSession;
        }
    }

    /**
     * Uses the same state cases as accountStatusCode. Expiring accounts show the remaining days
     * from SubscriptionStatus.formatRemainingDays, and other unlisted states a fixed text.
     */
    public static String accountStatusText(Context context, AccountInfo2 accountInfo2) {
        switch (accountInfo2.state) {
            case "pending_first_login":
                return context.getString(2131886250);
            case "not_activated":
                return context.getString(2131886249);
            case "expired":
                return context.getString(2131886248);
            case "suspended":
                return context.getString(2131886251);
            default:
                if (accountInfo2.expiringSoon) {
                    return SubscriptionStatus.formatRemainingDays(context, accountInfo2.validity);
                }
                return context.getString(2131886247);
        }
    }

    /**
     * Writes "warn" on every call, "access" only when the detail is present, and "liveDuration"
     * either as a nested object or as an explicit JSON null. A null expiresAt or remainingSeconds
     * is also written as JSON null instead of being left out.
     */
    public static String buildAccessJson(FileCacheEntry fileCacheEntry) {
        JSONObject jSONObject = new JSONObject();
        CacheStore duration = (CacheStore) fileCacheEntry.target;
        JSONObject jSONObject2 = new JSONObject();
        putJsonValue(jSONObject2, "preLiveWarnSeconds", fileCacheEntry.maxAgeSeconds);
        putJsonValue(jSONObject, "warn", jSONObject2);
        SubscriptionStatus status = (SubscriptionStatus) fileCacheEntry.detail;
        if (status != null) {
            JSONObject access = new JSONObject();
            try {
                access.put("state", status.state);
                Object expiresAt = status.expiresAt;
                access.put("expiresAt", expiresAt == null ? JSONObject.NULL : expiresAt);
                Object remainingSeconds = status.remainingSeconds;
                access.put("remainingSeconds", remainingSeconds == null ? JSONObject.NULL : remainingSeconds);
                access.put("warnDays", status.warnDays);
                access.put("freeGenerationAvailable", status.freeGenerationAvailable);
            } catch (JSONException err) {
                throw new IllegalStateException(err);
            }
            putJsonValue(jSONObject, "access", access);
        }
        if (duration == null) {
            putJsonValue(jSONObject, "liveDuration", JSONObject.NULL);
            return jSONObject.toString();
        }
        JSONObject jSONObject3 = new JSONObject();
        putJsonValue(jSONObject3, "availableSeconds", duration.availableSeconds);
        putJsonValue(jSONObject3, "reservedSeconds", duration.reservedSeconds);
        JSONObject jSONObject4 = new JSONObject();
        putJsonValue(jSONObject4, "hours", duration.hours);
        putJsonValue(jSONObject4, "minutes", duration.minutes);
        putJsonValue(jSONObject4, "seconds", duration.seconds);
        putJsonValue(jSONObject3, "available", jSONObject4);
        putJsonValue(jSONObject, "liveDuration", jSONObject3);
        return jSONObject.toString();
    }

    /**
     * The breath plan from the item now playing to the next one: a speaker change when their
     * voice roles differ. The audio's own boundary silence is used as it is, so nothing is added.
     */
    public static Downloader mergeSessionSnapshots(GaplessTrack from, GaplessTrack to) {
        // A speaker change needs both items and different roles, and a null role on the first item
        // throws. The first value is 0 without a current item, 2 on a speaker change and 1
        // otherwise. The third and fourth values are fixed at 0 and false.
        boolean speakerChanged = from != null && to != null && !from.role.equals(to.role);
        return new Downloader(from == null ? 0 : speakerChanged ? 2 : 1, speakerChanged, 0L, false);
    }
}
