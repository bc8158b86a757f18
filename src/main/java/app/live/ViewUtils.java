/*
 * Gathers static helpers for the live-session screens: building and binding views, dialogs and
 * guide cards, handling keyboard, focus and scrolling, classifying session state strings, checking
 * URLs and audio uploads, deciding whether a reply enters the playback queue, sampling playback
 * position, and keeping incident JSON and device info. The class holds no instance state, and most
 * methods work alone. A few are linked. tagEditTextOwner stores a companion view that
 * scrollFocusedIntoView reads. findScrollContainer picks the hit and scroll area for
 * hitTestEditText and scrollFocusedIntoView. readIncidentJson and saveIncidentJson share the class
 * lock, and collectDeviceInfo reports batteryGateOverride. The status and filter arrays are
 * parallel and must keep the same order.
 */
package app.live;

import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.ViewCompat;
import app.util.EnumOrdinals;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.PowerManager;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.obtaza.ailive.R;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static members, so it acts as a namespace and keeps no
 * per-object state.
 */
public abstract class ViewUtils {



    /**
     * Four retry delays in milliseconds, growing from one second to five; nothing in this class
     * reads them.
     */
    public static final long[] backoffMillis = {1000, 2000, 3000, 5000};

    /**
     * Set while the user has chosen to go live past the battery-optimisation gate; null until then.
     * Reported with the device info.
     */
    public static volatile Boolean batteryGateOverride;


    /**
     * 底部弹出式对话框：内容贴底显示，窗口全屏透明，软键盘弹出时调整布局。
     */
    public static CancelableDialog createBottomSheet(@NonNull Context context, @NonNull View bottomSheetView) {
        // The dialog covers the whole window, and the sheet sits at the bottom of a full-screen
        // translucent root rather than relying on window gravity alone.
        CancelableDialog dialog = new CancelableDialog(context, R.style.ThemeOverlay_App_BottomSheetDialog);

        dialog.cancelable = true;
        dialog.canceledOnTouchOutside = true;

        // Root fills the window and takes the translucent black colour, so it acts as the scrim
        // behind the sheet; the window's own dim is switched off below.
        FrameLayout root = new FrameLayout(context);
        root.setId(R.id.live_get_app_stats_button);
        root.setBackgroundColor(context.getColor(R.color.translucent_black));
        // Making the sheet clickable lets it consume its own taps, so only taps on the bare root
        // above the sheet reach root's DialogDismissListener.
        bottomSheetView.setClickable(true);
        // MATCH_PARENT width, WRAP_CONTENT height and bottom gravity pin the sheet to the bottom
        // edge at its natural height.
        root.addView(bottomSheetView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));

        dialog.setContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        root.setOnClickListener(new DialogDismissListener(dialog, 3));

        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent background and full-screen layout leave all drawing to root. Dim is
            // set to zero and FLAG_DIM_BEHIND is cleared so the screen is not darkened twice on
            // top of root's colour.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.BOTTOM);
            window.setDimAmount(0f);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // With decor fitting off, content draws behind the status and navigation bars. That is
            // why the insets listener below must pad the sheet itself.
            WindowCompat.setDecorFitsSystemWindows(window, false);

            // From Q the system would otherwise paint a contrast scrim behind the navigation bar,
            // over the sheet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.setNavigationBarContrastEnforced(false);
            }
            // Below VANILLA_ICE_CREAM the bar colours are set to transparent explicitly; from that
            // level these colour setters are deprecated and the bars are drawn edge to edge.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
                window.setNavigationBarColor(Color.TRANSPARENT);
            }

            View decor = window.getDecorView();
            // Light status and navigation bar appearance gives dark bar icons over the light
            // sheet.
            WindowInsetsControllerCompat windowInsetsHelper = WindowCompat.getInsetsController(window, decor);
            windowInsetsHelper.setAppearanceLightStatusBars(true);
            windowInsetsHelper.setAppearanceLightNavigationBars(true);

            WindowManager.LayoutParams attrs = window.getAttributes();
            if (attrs != null) {
                // 确保软键盘模式为 adjustResize。
                int softInputMode = attrs.softInputMode;
                // Keeps every bit outside the adjust mask and replaces only the adjust part.
                // Example: adjustPan (0x20) with a state bit 0x04 becomes 0x04 | 0x10, which is
                // adjustResize with the same state bit.
                if ((softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
                    window.setSoftInputMode(softInputMode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }
        }

        // The padding is read before any insets are dispatched, so the listener receives the
        // sheet's own bottom padding as its base.
        int baseBottomPadding = bottomSheetView.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, new WelcomeInsetsListener(bottomSheetView, baseBottomPadding));

        // Asks for a fresh insets pass so the listener runs at least once, even if the window
        // already has insets.
        ViewCompat.requestApplyInsets(root);
        ViewTreeObserver vto = root.getViewTreeObserver();
        // The global focus listener sits on the root's tree, so it sees focus moves anywhere in
        // the dialog's window.
        vto.addOnGlobalFocusChangeListener(new FocusScrollListener());

        // A one-element array lets the layout listener keep the last keyboard state between
        // callbacks.
        final boolean[] wasKeyboardVisible = {false};
        vto.addOnGlobalLayoutListener(new KeyboardVisibilityListener(root, wasKeyboardVisible));

        // The dialog is returned unshown; the caller shows it.
        return dialog;
    }


    /**
     * Parallel with statusFilterViewIds by index. bindQuotaTiles walks both with one index and
     * maps each key to a count, so reordering one array alone mislabels the tabs.
     */
    public static final String[] statusFilterKeys = {"all", "not_activated", "pending_first_login", "expiring", "expired", "suspended"};
    public static final int[] statusFilterViewIds = {R.id.btnStatusAll, R.id.btnStatusNotActivated, R.id.btnStatusPendingLogin, R.id.btnStatusExpiring, R.id.btnStatusExpired, R.id.btnStatusSuspended};


    /**
     * Sort keys. bindSortLabel gives last_live_desc and last_live_asc their own labels and treats
     * anything else, created_desc included, as the default label.
     */
    public static final String[] FILTER_VALUES = {"created_desc", "last_live_desc", "last_live_asc"};



    /**
     * The three FILTER_ arrays are parallel: each index names a row, its label and its check icon.
     */
    public static final int[] FILTER_ROW_IDS = {R.id.segmentDate, R.id.segmentCode, R.id.segmentMore};
    public static final int[] FILTER_LABEL_IDS = {R.id.segmentDateText, R.id.segmentCodeText, R.id.segmentMoreText};
    public static final int[] FILTER_CHECK_IDS = {R.id.segmentDateIcon, R.id.segmentCodeIcon, R.id.segmentMoreIcon};

    public static final int[] checkWeights = {6, 11, 18, 9, 22, 14, 26, 11, 19, 8, 24, 13, 17, 7, 20, 10, 15, 6, 12, 9};

    public static UrlCheck checkUrl(String url) {
        String normalized = LiveHelpers.normalizeBaseUrl(url);
        if (normalized.isEmpty()) {
            return new UrlCheck(1, 0, "");
        }
        // A URISyntaxException leaves uri null, which falls through to kind 2 like any non-web
        // URL.
        URI uri = null;
        try {
            uri = new URI(normalized);
        } catch (URISyntaxException ignored) {
        }
        // Both scheme and host are required; a relative string such as "example" parses but has no
        // host, so it gets kind 2.
        if (uri != null && uri.getScheme() != null && uri.getHost() != null) {
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                String host = uri.getHost();
                if (LiveHelpers.isRestrictedHost(host)) {
                    // Only the restricted case carries a value, the host, which urlCheckMessage
                    // formats into its message.
                    return new UrlCheck(3, 0, host);
                }
                return new UrlCheck(4, 0, "");
            }
        }
        return new UrlCheck(2, 0, "");
    }

    /**
     * Returns the trimmed account name, or a fallback string resource when the name is null or
     * only whitespace; entry must not be null.
     */
    public static String getDisplayName(Context context, AccountInfo2 entry) {
        String name = entry.accountName;
        String trimmed;
        if (name == null) {
            trimmed = "";
        } else {
            trimmed = name.trim();
        }
        if (trimmed.isEmpty()) {
            return context.getString(2131888153);
        }
        return trimmed;
    }

    /**
     * A full-width divider whose height comes from a dimension resource. The tag records which
     * line style was asked for, "rline" or "ic-line", so the divider can be found by tag later.
     */
    public static View createDivider(Context context, boolean rightLine) {
        View view = new View(context);
        view.setBackgroundColor(context.getColor(2131100579));
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, context.getResources().getDimensionPixelSize(2131166781)));
        view.setTag(rightLine ? "rline" : "ic-line");
        return view;
    }

    /**
     * Maps a script's status and source to an action kind: ready_to_generate gives 3,
     * candidate_pending 4, generating 5 and script_empty 2. materials_incomplete, unknown and null
     * statuses give 2 when the source is pasted_script and 1 otherwise. A null item gives 1.
     */
    public static int scriptActionKind(LiveSlot item) {
        String status;
        if (item == null || (status = item.status) == null) {
            status = "";
        }
        int statusIndex;
        // The switch numbers are internal indexes only; the nested checks below translate them
        // into the returned kinds.
        switch (status) {
            case "ready_to_generate":
                statusIndex = 0;
                break;
            case "script_empty":
                statusIndex = 3;
                break;
            case "generating":
                statusIndex = 2;
                break;
            case "candidate_pending":
                statusIndex = 1;
                break;
            case "materials_incomplete":
                statusIndex = 4;
                break;
            default:
                statusIndex = -1;
                break;
        }
        if (statusIndex != 0) {
            if (statusIndex != 1) {
                if (statusIndex != 2) {
                    // Reached for every index except 0, 1 and 2. script_empty (3) always gives 2;
                    // the others give 2 only for a pasted script. Example: materials_incomplete
                    // with source pasted_script gives 2, and with any other source 1.
                    if (statusIndex != 3 && (item == null || !"pasted_script".equals(item.source))) {
                        return 1;
                    }
                    return 2;
                }
                return 5;
            }
            return 4;
        }
        return 3;
    }

    /**
     * Text size unit 0 is pixels, which matches getDimension because that already returns pixels.
     * Padding is applied above and below only.
     */
    public static TextView createEmptyText(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(context.getColor(2131100577));
        view.setTextSize(0, context.getResources().getDimension(2131166673));
        int padding = context.getResources().getDimensionPixelSize(2131165404);
        view.setPadding(0, padding, 0, padding);
        return view;
    }

    /**
     * Picks the single guide card for the state. Cases keyed by EnumOrdinals.ordinal(state.state) come
     * first. Only the default path reads the flags, in a fixed order: busy, blocked, ready needing
     * permission, ready needing setup, scripts enabled and ready, then the empty card. Reordering
     * them changes which card wins when several flags are set.
     */
    public static GuideCard buildGuide(GuideState state) {
        int stateIndex = EnumOrdinals.ordinal(state.state);
        switch (stateIndex) {
            // Cases 1 and 2 share one card that has an action; cases 5 to 8 use simpleGuide
            // without one and differ only in title.
            case 1:
            case 2:
                return simpleGuide(2131886899, 1, true);
            // Cases 3 and 4 both give dismissible level 3 cards with no secondary button. Only
            // case 3 sets an action (6), and only case 4 sets priority 2.
            case 3: {
                GuideCard card = new GuideCard();
                card.titleRes = 2131886909;
                card.messageRes = 2131886910;
                card.buttonRes = 2131886908;
                card.secondaryButtonRes = 0;
                card.actionRes = 2131886907;
                card.action = 6;
                card.level = 3;
                card.dismissible = true;
                return new GuideCard(card);
            }
            case 4: {
                GuideCard card = new GuideCard();
                card.titleRes = 2131886915;
                card.messageRes = 2131886916;
                card.buttonRes = 2131886914;
                card.secondaryButtonRes = 0;
                card.level = 3;
                card.priority = 2;
                card.dismissible = true;
                return new GuideCard(card);
            }
            case 5:
            case 6:
                return simpleGuide(2131887703, 3, false);
            case 7:
                return simpleGuide(2131887701, 3, false);
            case 8:
                return simpleGuide(2131887707, 3, false);
            case 9: {
                GuideCard card = new GuideCard();
                card.titleRes = 2131886852;
                card.messageRes = 2131886917;
                card.detailRes = 2131886611;
                card.level = 3;
                card.dismissible = true;
                return new GuideCard(card);
            }
            default: {
                // A busy state wins over every other flag. With a busy label, the label becomes
                // the main button text and the fixed button string moves to the secondary slot;
                // without one, the fixed string is the main button.
                if (state.busy) {
                    String busyLabel = state.busyLabel;
                    GuideCard card = new GuideCard();
                    card.titleRes = 2131886899;
                    card.messageRes = 2131886900;
                    card.level = 1;
                    card.dismissible = true;
                    card.showProgress = true;
                    if (busyLabel != null) {
                        card.buttonText = busyLabel;
                        card.buttonRes = 0;
                        card.secondaryButtonRes = 2131887275;
                    } else {
                        card.buttonRes = 2131887275;
                        card.secondaryButtonRes = 0;
                    }
                    return new GuideCard(card);
                }
                boolean blocked = state.blocked;
                boolean canFix = state.canFix;
                List scripts = state.scripts;
                // Blocked gives the only level 4 card that sets blocking; it has no button and
                // cannot be dismissed.
                if (blocked) {
                    GuideCard card = new GuideCard();
                    card.titleRes = 2131886905;
                    card.messageRes = 2131886906;
                    card.detailRes = 2131886904;
                    card.level = 4;
                    card.blocking = true;
                    return new GuideCard(card);
                }
                boolean ready = state.ready;
                if (ready && state.needsPermission) {
                    GuideCard card = new GuideCard();
                    card.titleRes = 2131886201;
                    card.messageRes = 2131886145;
                    card.buttonRes = 2131887348;
                    card.secondaryButtonRes = 2131887349;
                    // With canFix the card gets an action label and action 7. Without it there is
                    // no action label and the action is 1, the same fallback simpleGuide uses.
                    card.actionRes = canFix ? 2131886144 : 0;
                    card.action = canFix ? 7 : 1;
                    card.level = 2;
                    card.priority = 4;
                    return new GuideCard(card);
                }
                // Uses the same canFix choice as the permission card, but this card is dismissible
                // and has priority 3 against the permission card's 4.
                if (ready && state.needsSetup) {
                    GuideCard card = new GuideCard();
                    card.titleRes = 2131886902;
                    card.messageRes = 2131886143;
                    card.detailRes = 2131886142;
                    card.actionRes = canFix ? 2131886141 : 0;
                    card.action = canFix ? 7 : 1;
                    card.level = 3;
                    card.priority = 3;
                    card.dismissible = true;
                    return new GuideCard(card);
                }
                if (state.scriptEnabled && ready) {
                    // A quota of zero or below shows the quota card before any script is looked
                    // at.
                    if (state.quota <= 0L) {
                        GuideCard card = new GuideCard();
                        card.titleRes = 2131886902;
                        card.messageRes = 2131886903;
                        card.detailRes = 2131886901;
                        card.level = 3;
                        card.priority = 2;
                        card.dismissible = true;
                        return new GuideCard(card);
                    }
                    int playableState;
                    // playableState encodes the list: 1 when it is null or empty, 2 with no
                    // playable scripts, 3 with exactly one and 4 with two or more. Example: three
                    // scripts of which two are playable give 4.
                    if (scripts != null && !scripts.isEmpty()) {
                        int playable = countPlayable(scripts);
                        playableState = playable == 0 ? 2 : playable == 1 ? 3 : 4;
                    } else {
                        playableState = 1;
                    }
                    // The branches below test the ordinal that EnumOrdinals gives for
                    // playableState, not playableState itself.
                    int playableIndex = EnumOrdinals.ordinal(playableState);
                    if (playableIndex != 0) {
                        String empty = "";
                        LiveSlot chosen = null;
                        if (playableIndex != 2) {
                            if (playableIndex != 3) {
                                // 没有可播放脚本：取排序键最新的一个未隐藏脚本
                                if (scripts != null) {
                                    // Keeps the visible, non-playable script with the greatest
                                    // sortKey by plain string comparison. A null key sorts as
                                    // empty, and on ties the earlier script stays chosen. Elements
                                    // must be LiveSlot or null, or the cast throws.
                                    for (LiveSlot candidate : (List<LiveSlot>) scripts) {
                                        if (candidate != null && !candidate.isHidden() && !isPlayable(candidate)) {
                                            if (chosen != null) {
                                                String candidateKey = candidate.dueAt;
                                                String chosenKey = chosen.dueAt;
                                                if (candidateKey == null) {
                                                    candidateKey = "";
                                                }
                                                if (chosenKey == null) {
                                                    chosenKey = "";
                                                }
                                                if (candidateKey.compareTo(chosenKey) <= 0) {
                                                    continue;
                                                }
                                            }
                                            chosen = candidate;
                                        }
                                    }
                                }
                                // No visible non-playable script remains, so the neutral empty
                                // card is shown.
                                if (chosen == null) {
                                    return emptyGuide();
                                }
                                GuideCard card = new GuideCard();
                                card.titleRes = 2131887341;
                                // The chosen script's id is shown as message text instead of a
                                // message resource.
                                card.messageText = chosen.id;
                                card.tone = 3;
                                String chosenStatus = chosen.status;
                                String status = chosenStatus != null ? chosenStatus : empty;
                                int statusIndex;
                                switch (status) {
                                    case "ready_to_generate":
                                        statusIndex = 0;
                                        break;
                                    case "script_empty":
                                        statusIndex = 3;
                                        break;
                                    case "generating":
                                        statusIndex = 2;
                                        break;
                                    case "candidate_pending":
                                        statusIndex = 1;
                                        break;
                                    case "materials_incomplete":
                                        statusIndex = 4;
                                        break;
                                    default:
                                        statusIndex = -1;
                                        break;
                                }
                                // ready_to_generate, candidate_pending, generating and
                                // script_empty each pick their own detail string;
                                // materials_incomplete and unknown statuses share the last one.
                                card.detailRes = statusIndex != 0
                                        ? statusIndex != 1 ? statusIndex != 2 ? statusIndex != 3 ? 2131887339 : 2131887340 : 2131887338
                                        : 2131887336 : 2131887337;
                                // The action label is keyed by the ordinal of scriptActionKind.
                                // Ordinals 2, 3 and 4 have their own labels, and every other value
                                // shares one.
                                int actionIndex = EnumOrdinals.ordinal(scriptActionKind(chosen));
                                card.actionRes = actionIndex != 2 ? actionIndex != 3 ? actionIndex != 4 ? 2131887270 : 2131887273 : 2131887269
                                        : 2131887271;
                                card.action = 4;
                                card.level = 2;
                                card.script = chosen;
                                return new GuideCard(card);
                            }
                            // With several playable scripts, the detail shows their count through
                            // detailCount instead of naming one.
                            GuideCard card = new GuideCard();
                            card.titleRes = 2131886912;
                            card.messageRes = 2131886913;
                            card.actionRes = 2131886911;
                            card.action = 2;
                            int playable = countPlayable(scripts);
                            card.detailRes = 2131887350;
                            card.detailCount = playable;
                            return new GuideCard(card);
                        }
                        // 恰好一个可播放脚本时取出它
                        if (scripts != null) {
                            // Walks the list looking for playable scripts. If a second one turns
                            // up, the loop stops with chosen still null, and the detail text falls
                            // back to empty.
                            Iterator iterator = scripts.iterator();
                            LiveSlot found = null;
                            while (true) {
                                if (!iterator.hasNext()) {
                                    chosen = found;
                                    break;
                                }
                                // The cast throws if an element is not a LiveSlot; isPlayable
                                // itself handles null elements.
                                LiveSlot next = (LiveSlot) iterator.next();
                                if (!isPlayable(next)) {
                                    continue;
                                }
                                if (found != null) {
                                    break;
                                }
                                found = next;
                            }
                        }
                        GuideCard card = new GuideCard();
                        card.titleRes = 2131886912;
                        card.messageRes = 2131886913;
                        card.actionRes = 2131886911;
                        card.action = 2;
                        card.detailText = chosen != null ? chosen.id : empty;
                        return new GuideCard(card);
                    }
                    // Reached when the playable-state ordinal is 0. The card hides its title and
                    // carries action 3.
                    GuideCard card = new GuideCard();
                    card.titleRes = 2131887346;
                    card.showTitle = false;
                    card.messageRes = 2131887347;
                    card.tone = 2;
                    card.detailRes = 2131887345;
                    card.actionRes = 2131887344;
                    card.action = 3;
                    return new GuideCard(card);
                }
                // Scripts are disabled or not ready and no earlier flag is set, so the neutral
                // empty card is shown.
                return emptyGuide();
            }
        }
    }

    /**
     * Pulls a group's children into its padding. The group's padding grows by inset at top and
     * bottom while its own margins shrink by the same amount, so its outer edge stays put. Each
     * child then gets a margin of minus inset. Example: inset 4, padding 8 and margin 10 become
     * padding 12, margin 6 and child margins -4. The group and every child must use
     * MarginLayoutParams, or the casts throw.
     */
    public static void compactGroupSpacing(ViewGroup group) {
        Boolean applied = Boolean.TRUE;
        // The boolean tag makes the change run once per group; a second call would otherwise add
        // the inset again.
        if (!applied.equals(group.getTag(2131362268))) {
            group.setTag(2131362268, applied);
            int inset = group.getResources().getDimensionPixelSize(2131167119);
            group.setPadding(group.getPaddingLeft(), group.getPaddingTop() + inset,
                    group.getPaddingRight(), group.getPaddingBottom() + inset);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) group.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.topMargin -= inset;
                layoutParams.bottomMargin -= inset;
                group.setLayoutParams(layoutParams);
            }
            for (int index = 0; index < group.getChildCount(); index++) {
                View child = group.getChildAt(index);
                ViewGroup.MarginLayoutParams childParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                childParams.bottomMargin = childParams.topMargin = -inset;
                child.setLayoutParams(childParams);
            }
        }
    }

    /**
     * Climbs at most three parents looking for a wrapper that mirrors the view's state, meaning
     * one with addStatesFromChildren or a marker tag, and returns it. If none is found, it returns
     * the view itself.
     */
    public static View findScrollContainer(View view) {
        View current = view;
        for (int depth = 0; depth < 3; depth++) {
            ViewParent parent = current.getParent();
            if (!(parent instanceof ViewGroup)) {
                break;
            }
            ViewGroup group = (ViewGroup) parent;
            current = group;
            // A scroll view ends the climb at once, so no wrapper is looked for at or above the
            // scroller and the view itself is returned.
            if (current instanceof ScrollView || current instanceof NestedScrollView) {
                break;
            }
            if (group.addStatesFromChildren() || current.getTag(2131362981) != null) {
                return current;
            }
        }
        return view;
    }

    /**
     * Keeps one file per id under the no-backup directory, which leaves incident data out of
     * automatic backup. Example: id "42" gives incident-42.json.
     */
    public static AtomicFile incidentFile(Context context, String id) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "incident-" + id + ".json"));
    }

    /**
     * Compares the trimmed id with each choice's id as stored, without trimming the choice's id. A
     * null or blank id, or a null list, gives null; elements must be MerchantInfo or null.
     */
    public static MerchantInfo findMatchingItem(String id, List choices) {
        if (choices != null && id != null && !id.trim().isEmpty()) {
            for (MerchantInfo choice : (List<MerchantInfo>) choices) {
                if (choice != null && id.trim().equals(choice.id)) {
                    return choice;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first value that is neither null nor blank, trimmed; with no such value it
     * returns an empty string.
     */
    public static String firstNonBlank(String... values) {
        for (String value : values) {
            if (hasText(value)) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Picks the long or short text variant stored in the view's tag: variants[0] if it fits the
     * text width, otherwise variants[1]. The tag must hold at least two strings. Example: width
     * 300 with padding 16 on each side leaves 268, so a long variant measuring 250 is kept.
     */
    public static void updateEllipsizedText(TextView view) {
        Object tag = view.getTag(2131362260);
        if (tag instanceof String[]) {
            String[] variants = (String[]) tag;
            int available = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
            if (available <= 0) {
                // 尚未完成布局：等布局后再选择
                if (view.getTag(2131362278) == null) {
                    // A second tag records that a layout listener is already registered, so
                    // repeated calls before layout add only one listener.
                    view.setTag(2131362278, Boolean.TRUE);
                    // After each layout change the listener posts a ViewActionTask for the view to
                    // its message queue, which moves that work past the current layout pass.
                    view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                            v.post(new ViewActionTask(v, 0)));
                    return;
                }
            } else {
                String text;
                if (view.getPaint().measureText(variants[0]) <= available) {
                    text = variants[0];
                } else {
                    text = variants[1];
                }
                // The text is set only when it differs, which avoids a needless relayout.
                if (!text.contentEquals(view.getText())) {
                    view.setText(text);
                }
            }
        }
    }

    /**
     * Hiding needs a window token, so a detached view does nothing; "input_method" is the input
     * method service name.
     */
    public static void hideKeyboard(View view) {
        if (view != null) {
            Object systemService = view.getContext().getSystemService("input_method");
            if (systemService instanceof InputMethodManager && view.getWindowToken() != null) {
                ((InputMethodManager) systemService).hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public static void hideKeyboardForActivity(Activity activity) {
        if (activity != null && activity.getWindow() != null) {
            hideKeyboardInWindow(activity.getWindow());
        }
    }

    /**
     * Hides the keyboard through the focused view, or through the decor view when nothing has
     * focus. It then moves focus away from a focused EditText.
     */
    public static void hideKeyboardInWindow(Window window) {
        View decorView = window.getDecorView();
        View currentFocus = window.getCurrentFocus();
        hideKeyboard(currentFocus != null ? currentFocus : decorView);
        if (currentFocus instanceof EditText) {
            // From API 28, clearFocus leaves nothing focused in touch mode. Earlier releases can
            // hand focus to the first focusable view, so there focus is parked on the content root
            // instead. clearFocus is the fallback when there is no content view or the content
            // view refuses focus.
            if (Build.VERSION.SDK_INT >= 28) {
                currentFocus.clearFocus();
                return;
            }
            View content = window.findViewById(android.R.id.content);
            if (content == null) {
                currentFocus.clearFocus();
                return;
            }
            content.setFocusableInTouchMode(true);
            if (!content.requestFocus()) {
                currentFocus.clearFocus();
            }
        }
    }

    public static void wrapWindowCallback(Window window) {
        if (window != null) {
            Window.Callback callback = window.getCallback();
            // The instanceof check keeps the wrapper from being stacked when this is called twice
            // on the same window.
            if (callback != null && !(callback instanceof WindowCallbackWrapper)) {
                window.setCallback(new WindowCallbackWrapper(callback, window));
            }
        }
    }

    /**
     * running and running_degraded count as running; every other string, null included, does not.
     */
    public static boolean isRunningState(String state) {
        return "running".equals(state) || "running_degraded".equals(state);
    }

    /**
     * True for an http or https URL whose host is not restricted, the same cases where checkUrl
     * gives kind 4. Unparsable URLs, URLs without a host and other schemes give false.
     */
    public static boolean isAllowedHttpUrl(String url) {
        String normalized = LiveHelpers.normalizeBaseUrl(url);
        URI hostUri = null;
        URI parsed = null;
        try {
            parsed = new URI(normalized);
        } catch (URISyntaxException ignored) {
        }
        if (parsed != null && parsed.getHost() != null && parsed.getScheme() != null) {
            String scheme = parsed.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                String normalizedAgain = LiveHelpers.normalizeBaseUrl(url);
                try {
                    hostUri = new URI(normalizedAgain);
                } catch (URISyntaxException ignored) {
                }
                if (hostUri == null || !LiveHelpers.isRestrictedHost(hostUri.getHost())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Terminal here covers blocked, error, stopped and idle; ready and disconnected are not
     * terminal.
     */
    public static boolean isTerminalState(String state) {
        return "blocked".equals(state) || "error".equals(state) || "stopped".equals(state) || "idle".equals(state);
    }

    /**
     * Action 6 is IME_ACTION_DONE. Action 0 counts only with an Enter key press (code 66) that is
     * a key-down, so the matching key-up does not submit a second time.
     */
    public static boolean isImeSubmit(int actionId, KeyEvent event) {
        if (actionId == 6) {
            return true;
        }
        return actionId == 0 && event != null && event.getKeyCode() == 66 && event.getAction() == 0;
    }

    /**
     * Hidden scripts never count as playable, whatever their status.
     */
    public static boolean isPlayable(LiveSlot item) {
        return item != null && !item.isHidden() && "playable".equals(item.status);
    }

    /**
     * disconnected counts as starting here, so isActiveState treats a dropped connection as
     * active.
     */
    public static boolean isStartingState(String state) {
        return "starting".equals(state) || "connecting".equals(state) || "disconnected".equals(state);
    }

    /**
     * Builds the key for the pending-script preferences as "pending_id_" + first + "_" + second; a
     * null part appears as "null".
     */
    public static String buildPendingId(String first, String second) {
        return "pending_id_" + first + "_" + second;
    }

    /**
     * Searches depth-first for a visible, enabled, focusable EditText, other than the focused one,
     * whose area contains the point. The area is the EditText's wrapper from findScrollContainer,
     * so a tap on a field's surrounding box counts. Coordinates are screen-global and rounded; for
     * example, x 10.6 rounds to 11.
     */
    public static boolean hitTestEditText(View view, View focused, float x, float y) {
        if (view instanceof ViewGroup && view.getVisibility() == 0) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View child = group.getChildAt(index);
                if (child.getVisibility() == 0) {
                    if (child instanceof EditText) {
                        if (child == focused || !child.isEnabled() || !child.isFocusable()) {
                            continue;
                        }
                        Rect rect = new Rect();
                        // getGlobalVisibleRect returns false when the area is fully clipped, so
                        // off-screen fields never match.
                        if (!findScrollContainer(child).getGlobalVisibleRect(rect)
                                || !rect.contains(Math.round(x), Math.round(y))) {
                            continue;
                        }
                    } else if (!hitTestEditText(child, focused, x, y)) {
                        continue;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the shared shape for simple guide cards: a fixed message and button, no secondary
     * button, and dismissible. withAction adds the action label and action 5; without it the
     * action is 1 and there is no label.
     */
    public static GuideCard simpleGuide(int titleRes, int level, boolean withAction) {
        GuideCard card = new GuideCard();
        card.titleRes = titleRes;
        card.messageRes = 2131886900;
        card.buttonRes = 2131886898;
        card.secondaryButtonRes = 0;
        card.actionRes = withAction ? 2131886897 : 0;
        card.action = withAction ? 5 : 1;
        card.level = level;
        card.dismissible = true;
        return new GuideCard(card);
    }

    /**
     * Keeps only the elements that are JSON objects, in order; a null array gives an empty list.
     */
    public static ArrayList toJsonObjects(JSONArray array) {
        ArrayList list = new ArrayList<>();
        for (int index = 0; array != null && index < array.length(); index++) {
            JSONObject object = array.optJSONObject(index);
            if (object != null) {
                list.add(object);
            }
        }
        return list;
    }

    /**
     * Shows the first three and last four characters of the trimmed value, with four stars
     * between. Example: "12345678901" gives "123****8901". Values under seven characters are
     * returned unmasked. At exactly seven, "1234567" gives "123****4567", so every digit stays
     * visible.
     */
    public static String maskPhone(String value) {
        String trimmed;
        if (value == null) {
            trimmed = "";
        } else {
            trimmed = value.trim();
        }
        if (trimmed.length() < 7) {
            return trimmed;
        }
        return trimmed.substring(0, 3) + "****" + trimmed.substring(trimmed.length() - 4);
    }

    /**
     * Decides whether a queue item may enter playback and, if so, where it goes. The returned
     * value carries code 4 when the decision is marked duplicate and 2 when it is marked
     * handled. It carries 1 when the queue step ran, and that result may still be a rejection.
     * Every other refusal, deferred or not allowed, gives 3. The queue is required. A null ledger
     * lets the item through to the queue step.
     */
    public static IndexedValue enqueue(PlaybackAttemptLedger ledger, AudioQueue queue, LiveSlot2 item, long now) {
        // The queue check comes first, before a null ledger is considered.
        if (queue == null) {
            throw new IllegalArgumentException("Playback queue is required.");
        }
        ReplyDecision decision;
        // The labelled block lets the capacity check leave early with a decision while still
        // releasing the ledger lock on the way out.
        decide: {
            if (ledger == null) {
                decision = new ReplyDecision(true, false, false, false, "");
            } else {
                // All ledger reads and writes happen under the ledger's monitor, so load, change
                // and persist form one step for every caller that locks the same ledger.
                synchronized (ledger) {
                    // An item without a message cannot be tracked, so it goes straight to the
                    // queue step, as it would with a null ledger.
                    if (!item.hasMessage()) {
                        decision = new ReplyDecision(true, false, false, false, "");
                    } else {
                        LinkedHashMap records = ledger.loadAttempts();
                        PlaybackAttempt record = (PlaybackAttempt) records.get(item.message);
                        // A record under the same message that does not match this item is refused
                        // at once, and the ledger is not written.
                        if (record != null && !record.matches(item)) {
                            decision = new ReplyDecision(false, false, false, true, "");
                        } else {
                            if (record == null) {
                                // Only a new message uses ledger capacity. When the ledger is
                                // full, the item is recorded as backpressure and refused without
                                // creating a record.
                                if (!PlaybackAttemptLedger.withinCapacity(records)) {
                                    ledger.recordBackpressure(records, item);
                                    decision = new ReplyDecision(false, false, true, false, "");
                                    break decide;
                                }
                                record = new PlaybackAttempt(item.message, item.liveId, item.scriptName, item.startTime, item.endTime,
                                        item.slotId, item.mode, item.createdTime, item.durationMs, item.note);
                                // The new record goes into the loaded map under its attemptId;
                                // only the persist call below saves it.
                                records.put(record.attemptId, record);
                            }
                            // A record that has not been played and has no accepted terminal may
                            // go on, unless an earlier call marked it backpressured.
                            if (!record.played && !hasText(record.acceptedTerminal)) {
                                if (record.backpressured) {
                                    decision = new ReplyDecision(false, false, true, false, "");
                                } else {
                                    // Marks the attempt enqueued and persists the whole map before
                                    // the lock is released.
                                    record.enqueued = true;
                                    ledger.persistAttempts(records);
                                    decision = new ReplyDecision(true, false, false, false, "");
                                }
                            } else {
                                // The record was already played or terminally accepted, so the
                                // decision carries a reason. The reason is the accepted terminal
                                // text if there is any, else the trimmed last state, else
                                // "queued". Example: a blank terminal and last state " done " give
                                // "done".
                                String error = record.acceptedTerminal;
                                String status = record.lastState;
                                String reason;
                                if (hasText(error)) {
                                    reason = firstNonBlank(error);
                                } else {
                                    reason = firstNonBlank(status);
                                    if (reason.isEmpty()) {
                                        reason = "queued";
                                    }
                                }
                                decision = new ReplyDecision(false, true, false, false, reason);
                            }
                        }
                    }
                }
            }
        }
        boolean duplicate = decision.duplicate;
        LiveSlot2 promoted = null;
        if (duplicate) {
            return new IndexedValue(4, null);
        }
        if (decision.handled) {
            return new IndexedValue(2, null);
        }
        // Only a decision that is allowed and not deferred reaches the queue; every other refusal
        // returns code 3 with no result.
        if (!decision.deferred && decision.allowed) {
            LinkedHashMap seen = queue.seen;
            ArrayList items = queue.queue;
            String messageId = item.slotId;
            TranslationAnimator result;
            build: {
                // Each branch ends with a result. The snapshot codes are 7 for an empty slot id, 2
                // for one already seen, 4 for a session mismatch, 3 for a passed deadline or
                // expiry and 6 while paused. slotId must not be null.
                if (messageId.isEmpty()) {
                    result = queue.snapshot(7);
                } else if (seen.containsKey(messageId)) {
                    result = queue.snapshot(2);
                } else {
                    // The slot id is recorded before the session, deadline and pause checks. An
                    // item refused by any of those checks still counts as seen, so a retry with
                    // the same slot id gets code 2.
                    seen.put(messageId, Boolean.TRUE);
                    // 只保留最近 256 条已见消息 ID
                    while (seen.size() > 256) {
                        // Removes the first entry in iteration order until 256 remain; for an
                        // insertion-ordered map, that entry is the oldest id.
                        Iterator iterator = seen.entrySet().iterator();
                        iterator.next();
                        iterator.remove();
                    }
                    // While a session is active, the item must match the queue's session id, key,
                    // position and duration.
                    if (queue.sessionActive && !item.matches(queue.sessionId, queue.sessionKey, queue.positionMillis, queue.durationMillis)) {
                        result = queue.snapshot(4);
                    } else if (!item.isDeadlinePassed(now) && !item.isExpired(now)) {
                        // A paused queue with an active session refuses new items; a paused queue
                        // without a session carries on.
                        if (queue.paused && queue.sessionActive) {
                            result = queue.snapshot(6);
                        } else {
                            // Expired entries are removed first and collected in dropped, and
                            // every result built below carries that list.
                            ArrayList dropped = queue.removeExpired(now);
                            boolean priority = item.isIdle();
                            int index = 0;
                            // Idle items go to the back of the queue. The pending item is dropped
                            // first, even when the cap of five waiting idle items then refuses
                            // this one. Example: three idle entries already queued give index 3,
                            // and the item is appended.
                            if (priority) {
                                LiveSlot2 pending = queue.pending;
                                if (pending != null) {
                                    dropped.add(pending);
                                    queue.pending = null;
                                }
                                int size = items.size();
                                int cursor = 0;
                                while (cursor < size) {
                                    Object entry = items.get(cursor);
                                    cursor++;
                                    if (((LiveSlot2) entry).isIdle()) {
                                        index++;
                                    }
                                }
                                // The refusal result has no next item, the current queue size and
                                // code 5, and keeps everything dropped so far.
                                if (index >= 5) {
                                    result = new TranslationAnimator(null, items.size(), 5, null, dropped);
                                    break build;
                                }
                                items.add(item);
                            } else {
                                // Non-idle items are capped at six waiting non-idle entries;
                                // finished entries are swept into dropped in both outcomes.
                                int size = items.size();
                                int normalCount = 0;
                                int cursor = 0;
                                while (cursor < size) {
                                    Object entry = items.get(cursor);
                                    cursor++;
                                    if (!((LiveSlot2) entry).isIdle()) {
                                        normalCount++;
                                    }
                                }
                                if (normalCount >= 6) {
                                    dropped.addAll(queue.removeFinished());
                                    result = new TranslationAnimator(null, items.size(), 5, null, dropped);
                                    break build;
                                }
                                dropped.addAll(queue.removeFinished());
                                LiveSlot2 pending = queue.pending;
                                if (pending != null) {
                                    dropped.add(pending);
                                    queue.pending = null;
                                }
                                // An idle item that is current moves back to pending and is
                                // reported as promoted in the result.
                                LiveSlot2 current = queue.current;
                                if (current != null && current.isIdle()) {
                                    promoted = queue.pending = queue.current;
                                    queue.current = null;
                                }
                                // A non-comment item goes in before the first idle entry, or at
                                // the end when there is no idle entry. Example: in [comment,
                                // normal, idle] the item lands at index 2.
                                if (!"comment".equals(item.state)) {
                                    while (true) {
                                        if (index >= items.size()) {
                                            index = -1;
                                            break;
                                        }
                                        if (((LiveSlot2) items.get(index)).isIdle()) {
                                            break;
                                        }
                                        index++;
                                    }
                                    if (index < 0) {
                                        items.add(item);
                                    } else {
                                        items.add(index, item);
                                    }
                                } else {
                                    // A comment is placed after the leading comments of equal or
                                    // higher priority, so leading comments stay in descending
                                    // priority and ties keep arrival order. Example: with comments
                                    // of priority 5 and 3 followed by an idle entry, a new comment
                                    // of priority 4 lands at index 1. If the first entry is not a
                                    // comment, the new comment goes to the front.
                                    for (; index < items.size() && "comment".equals(((LiveSlot2) items.get(index)).state)
                                            && ((LiveSlot2) items.get(index)).priority >= item.priority; index++) {}
                                    items.add(index, item);
                                }
                            }
                            // The queue's pollPlayable then picks the next item and is also given
                            // dropped; code 1 marks a completed queue step.
                            LiveSlot2 next = queue.pollPlayable(now, dropped);
                            result = new TranslationAnimator(next, items.size(), 1, promoted, dropped);
                        }
                    } else {
                        result = queue.snapshot(3);
                    }
                }
            }
            // Code 1 wraps every result from the queue step, including snapshots that refuse the
            // item.
            return new IndexedValue(1, result);
        }
        return new IndexedValue(3, null);
    }

    /**
     * Takes the larger of the player position and the play clock, clamps it to the ceiling, and
     * names which reading won as the source. The player position counts only when the player is
     * ready and the position is not negative.
     */
    public static PositionSample buildPositionSample(int playerPosition, long ceiling, long clock, boolean playerReady) {
        long player;
        if (playerReady && playerPosition >= 0) {
            player = Math.max(0L, playerPosition);
        } else {
            player = 0L;
        }
        long monotonic = Math.max(0L, clock);
        long best = Math.max(player, monotonic);
        long clamped = clampToCeiling(best, ceiling);
        // Example: player 3000, clock 9000 and ceiling 8000 give 8000 with "decoded_ceiling".
        // Player 5000 and clock 5000 with no ceiling give "player_and_monotonic". Both readings at
        // zero give "unmeasured". A ceiling of zero or less means no ceiling.
        String source = ceiling > 0L && best > ceiling ? "decoded_ceiling"
                : player > monotonic ? "player_position"
                : monotonic > player ? "monotonic_play_clock" : best > 0L ? "player_and_monotonic" : "unmeasured";
        return new PositionSample(clamped, player, monotonic, source);
    }

    /**
     * Inflates one row per entry and appends it to the group. Each row shows the entry time as
     * hour, minute and second and a speaker badge; reply entries also get a summary of their
     * reactions. Elements must be ReportBundle.
     */
    public static void renderCohostTimeline(ViewGroup group, List entries) {
        LayoutInflater inflater = LayoutInflater.from(group.getContext());
        for (ReportBundle entry : (List<ReportBundle>) entries) {
            View row = inflater.inflate(2131558505, group, false);
            Context context = row.getContext();
            TextView timeView = (TextView) row.findViewById(2131362566);
            String time = entry.id;
            String type = entry.url;
            // Locale.US keeps the digits ASCII; a null result from parseInstant leaves the time
            // blank.
            ZonedDateTime dateTime = DueTimeFormatter.parseInstant(time);
            timeView.setText(dateTime == null ? ""
                    : String.format(Locale.US, "%02d:%02d:%02d", Integer.valueOf(dateTime.getHour()),
                    Integer.valueOf(dateTime.getMinute()), Integer.valueOf(dateTime.getSecond())));
            TextView speakerView = (TextView) row.findViewById(2131362563);
            // The cohost badge needs a type other than reply and the name "cohost"; every other
            // row gets the other badge, colours and text.
            boolean cohost = !"reply".equals(type) && "cohost".equals(entry.name);
            speakerView.setText(cohost ? 2131886843 : 2131886844);
            speakerView.setBackgroundResource(cohost ? 2131231292 : 2131231293);
            speakerView.setTextColor(context.getColor(cohost ? 2131100662 : 2131100664));
            // The reply marker is VISIBLE (0) only for reply rows and GONE (8) otherwise.
            row.findViewById(2131362562).setVisibility("reply".equals(type) ? 0 : 8);
            ArrayList<String> lines = new ArrayList<>();
            if ("reply".equals(type)) {
                ArrayList<String> seenTypes = new ArrayList<>();
                for (SegmentTrigger reaction : (List<SegmentTrigger>) entry.items) {
                    String reactionType = reaction.kind;
                    if (reactionType == null) {
                        reactionType = "";
                    }
                    // Each comment reaction adds its own line, prefixed by the trimmed nickname
                    // when there is one; blank comments are skipped.
                    if ("comment".equals(reactionType)) {
                        String comment = reaction.text;
                        String line;
                        if (comment == null) {
                            line = "";
                        } else {
                            line = comment.trim();
                        }
                        if (line.isEmpty()) {
                            continue;
                        }
                        String user = reaction.nickname;
                        String userName;
                        if (user == null) {
                            userName = "";
                        } else {
                            userName = user.trim();
                        }
                        if (!userName.isEmpty()) {
                            line = context.getString(2131886846, userName, line);
                        }
                        lines.add(line);
                        continue;
                    }
                    // follow, like and enter map to labels; any other kind is ignored.
                    int labelRes;
                    switch (reactionType) {
                        case "follow":
                            labelRes = 2131886848;
                            break;
                        case "like":
                            labelRes = 2131886849;
                            break;
                        case "enter":
                            labelRes = 2131886847;
                            break;
                        default:
                            labelRes = 0;
                            break;
                    }
                    // 同类互动只显示一次
                    if (labelRes != 0 && !seenTypes.contains(reactionType)) {
                        seenTypes.add(reactionType);
                        lines.add(context.getString(labelRes));
                    }
                }
                // A positive count joins the last line, or stands alone when there are no lines.
                // Example: with one comment line and count 1200, the comment line is reformatted
                // to include 1200 as formatted by formatGrouped.
                long count = entry.durationSeconds;
                if (count > 0L) {
                    String formatted = LiveHelpers.formatGrouped(count);
                    if (lines.isEmpty()) {
                        lines.add(context.getString(2131886851, formatted));
                    } else {
                        int last = lines.size() - 1;
                        lines.set(last, context.getString(2131886850, lines.get(last), formatted));
                    }
                }
            }
            TextView detailView = (TextView) row.findViewById(2131362567);
            boolean empty = lines.isEmpty();
            detailView.setVisibility(empty ? 8 : 0);
            // Lines are joined with newlines; an empty summary hides the detail view.
            detailView.setText(empty ? "" : String.join("\n", lines));
            ((TextView) row.findViewById(2131362565)).setText(entry.description);
            // Rows after the first get a top margin, so the first row sits flush. The inflated
            // row's params must be MarginLayoutParams.
            if (group.getChildCount() > 0) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) row.getLayoutParams();
                layoutParams.topMargin = group.getResources().getDimensionPixelSize(2131165501);
                row.setLayoutParams(layoutParams);
            }
            group.addView(row);
        }
    }

    /**
     * Unlike buildPositionSample, any positive player position wins even when the clock is ahead, and
     * the source never names the ceiling. Example: player 3000, clock 9000 give 3000 with
     * "player_position".
     */
    public static PositionSample measurePlaybackSimple(int playerPosition, long ceiling, long clock, boolean playerReady) {
        long player;
        if (playerReady && playerPosition >= 0) {
            player = Math.max(0L, playerPosition);
        } else {
            player = 0L;
        }
        long monotonic = Math.max(0L, clock);
        // Example: player 12000, clock 0 and ceiling 10000 give 10000 with "player_position". A
        // player that is not ready and clock 4000 give 4000 with "monotonic_play_clock".
        long clamped = clampToCeiling(player > 0L ? player : monotonic, ceiling);
        String source = player > 0L ? "player_position" : monotonic > 0L ? "monotonic_play_clock" : "unmeasured";
        return new PositionSample(clamped, player, monotonic, source);
    }

    /**
     * The one-element arrays hold the touch start, the dragging flag and whether the pull has
     * already fired, shared with the SwipeDismissListener across touch events. touchSlop is the
     * system's scaled minimum movement for a drag, and threshold is the pull distance from a
     * dimension resource.
     */
    public static void attachTouchGuard(ScrollView view, IntegerCallback onPull, ActionCallback onRelease) {
        int touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        int threshold = view.getResources().getDimensionPixelSize(2131165497);
        float[] startY = {0.0F};
        boolean[] dragging = {false};
        boolean[] triggered = {false};
        view.setOnTouchListener(new SwipeDismissListener(startY, dragging, view, triggered, touchSlop, onPull, threshold, onRelease));
    }

    public static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Returns the only choice when the list has exactly one, otherwise null; that element must be
     * a MerchantInfo.
     */
    public static MerchantInfo singleItemOrNull(List choices) {
        if (choices != null && choices.size() == 1) {
            return (MerchantInfo) choices.get(0);
        }
        return null;
    }

    /** The overview's counts (ChannelAdminCallback) under the first-commit name bindCount. */
    public static void bindBalance(TextView view, long count, int colorRes) {
        bindCount(view, count, colorRes);
    }

    /**
     * Only the appended suffix gets the absolute size span, in pixels. Flag 33 is
     * SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge does not take the size. Example:
     * text "12" and suffix "min" give a span from 2 to 5.
     */
    public static SpannableStringBuilder buildSuffixText(Context context, String text, String suffix) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int start = builder.length();
        builder.append(suffix);
        int size = context.getResources().getDimensionPixelSize(2131166672);
        builder.setSpan(new AbsoluteSizeSpan(size), start, builder.length(), 33);
        return builder;
    }

    /**
     * Fills a presence row with a title chosen by editing mode, an optional ready line when the
     * state is enabled and an optional extra block. The icon size and top margin depend on how
     * many items show.
     */
    public static void bindPresenceRow(View view, LinkImportConfig state, boolean showExtra, boolean editing, boolean adjustMargin) {
        ((TextView) view.findViewById(2131363141)).setText(editing ? 2131886548 : 2131886519);
        int visibleCount;
        if (state != null && state.enabled) {
            visibleCount = 1;
        } else {
            visibleCount = 0;
        }
        view.findViewById(2131363146).setVisibility(visibleCount != 0 ? 0 : 8);
        if (visibleCount != 0) {
            ((TextView) view.findViewById(2131363147)).setText(state.useReady ? 2131887060 : 2131887061);
        }
        view.findViewById(2131363136).setVisibility(!showExtra ? 8 : 0);
        // The count starts at 1 when the state is enabled, gains 2 for the items always shown and
        // 1 more with showExtra, so it ranges from 2 to 4. Example: enabled with showExtra gives
        // 4, which selects the first size in each chain below.
        visibleCount += 2;
        int buttonCount = visibleCount + (showExtra ? 1 : 0);
        View icon = view.findViewById(2131363144);
        int size = view.getResources()
                .getDimensionPixelSize(buttonCount >= 4 ? 2131165418 : buttonCount == 3 ? 2131165596 : 2131165728);
        ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
        // Layout params are reassigned only when the size changes, which avoids a relayout on
        // every bind.
        if (layoutParams.width != size || layoutParams.height != size) {
            layoutParams.width = size;
            layoutParams.height = size;
            icon.setLayoutParams(layoutParams);
        }
        if (adjustMargin && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            int topMargin = view.getResources()
                    .getDimensionPixelSize(buttonCount >= 4 ? 2131165422 : buttonCount == 3 ? 2131165597 : 2131165730);
            if (marginParams.topMargin != topMargin) {
                marginParams.topMargin = topMargin;
                view.setLayoutParams(marginParams);
            }
        }
    }

    /**
     * A null list gives 0; elements must be LiveSlot or null.
     */
    public static int countPlayable(List scripts) {
        int count = 0;
        if (scripts != null) {
            for (LiveSlot item : (List<LiveSlot>) scripts) {
                if (isPlayable(item)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Binds the update dialog: the title, a fixed version line and up to two buttons. A null text
     * hides its button, and a null runnable leaves that button without a click listener.
     */
    public static void bindUpdateDialogContent(View view, String title, String primaryText, boolean primaryEnabled, Runnable onPrimary,
                                  String secondaryText, Runnable onSecondary) {
        ((TextView) view.findViewById(2131362617)).setText(title);
        ((TextView) view.findViewById(2131362616)).setText(view.getResources().getString(2131888349, "3.23.0"));
        TextView primaryView = (TextView) view.findViewById(2131362613);
        primaryView.setVisibility(primaryText == null ? 8 : 0);
        if (primaryText != null) {
            primaryView.setText(primaryText);
            primaryView.setEnabled(primaryEnabled);
            primaryView.setOnClickListener(onPrimary == null ? null : new RunnableClickListener(0, onPrimary));
        }
        TextView secondaryView = (TextView) view.findViewById(2131362614);
        secondaryView.setVisibility(secondaryText != null ? 0 : 8);
        if (secondaryText != null) {
            secondaryView.setText(secondaryText);
            secondaryView.setOnClickListener(onSecondary != null ? new RunnableClickListener(1, onSecondary) : null);
        }
        // The secondary button gets a top gap only when the primary is shown; its params must be
        // MarginLayoutParams.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) secondaryView.getLayoutParams();
        int topMargin = 0;
        if (primaryText != null) {
            topMargin = view.getResources().getDimensionPixelSize(2131166923);
        }
        if (layoutParams.topMargin != topMargin) {
            layoutParams.topMargin = topMargin;
            secondaryView.setLayoutParams(layoutParams);
        }
    }

    /**
     * The activation-code sheet's result line (BackgroundTask2) under the first-commit name
     * markSelected; PasswordFormatWatcher clears it on the next edit.
     */
    public static void showMessage(View view, String message) {
        markSelected(view, message);
    }

    /**
     * Stores the value under the pending-script key in its own preferences file; apply writes to
     * disk in the background. clearPendingScript removes the same key.
     */
    public static void savePendingScript(Context context, String first, String second, String value) {
        context.getApplicationContext().getSharedPreferences("reference_script_pending", 0).edit()
                .putString(buildPendingId(first, second), value).apply();
    }

    /**
     * Sets the text, then picks the background and text colour by the ordinal of kind. Ordinals 1
     * to 5 each have their own style, and every other value gets the default.
     */
    public static void bindStatusBadge(TextView view, int kind, String text) {
        Context context = view.getContext();
        view.setText(text);
        int kindIndex = EnumOrdinals.ordinal(kind);
        int backgroundRes;
        int colorRes;
        switch (kindIndex) {
            case 1:
                backgroundRes = 2131231165;
                colorRes = 2131100714;
                break;
            case 2:
                backgroundRes = 2131230863;
                colorRes = 2131100574;
                break;
            case 3:
                backgroundRes = 2131231177;
                colorRes = 2131100593;
                break;
            case 4:
                backgroundRes = 2131231164;
                colorRes = 2131100564;
                break;
            case 5:
                backgroundRes = 2131230864;
                colorRes = 2131099679;
                break;
            default:
                backgroundRes = 2131231352;
                colorRes = 2131100586;
                break;
        }
        view.setBackgroundResource(backgroundRes);
        view.setTextColor(context.getColor(colorRes));
    }

    /**
     * Any failure, including a missing file or bad JSON, gives an empty object. Shares the class
     * lock with saveIncidentJson, so within this process a read never overlaps a write.
     */
    public static synchronized JSONObject readIncidentJson(Context context, String id) {
        try {
            return new JSONObject(new String(incidentFile(context, id).readFully(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Shows the count label, using the grouped count or a plain label when hasCount is false, then
     * selects the tab whose status matches. A null status selects the tab styled first, and an
     * unknown status selects none.
     */
    public static void bindCouponStatus(View view, long count, boolean hasCount, String status) {
        Context context = view.getContext();
        ((TextView) view.findViewById(2131362227))
                .setText(hasCount ? context.getString(2131886289, LiveHelpers.formatGrouped(count)) : context.getString(2131886290));
        TabStyles.applyTabStyle((TextView) view.findViewById(2131362224), status == null);
        TabStyles.applyTabStyle((TextView) view.findViewById(2131362227), "unused".equals(status));
        TabStyles.applyTabStyle((TextView) view.findViewById(2131362226), "redeemed".equals(status));
        TabStyles.applyTabStyle((TextView) view.findViewById(2131362228), "voided".equals(status));
        TabStyles.applyTabStyle((TextView) view.findViewById(2131362225), "expired".equals(status));
    }

    /**
     * Ordinal 0 gives one message, ordinal 2 gives a message with the check's value (the host),
     * and any other ordinal gives a general message.
     */
    public static String urlCheckMessage(Context context, UrlCheck check) {
        int kindIndex = EnumOrdinals.ordinal(check.kind);
        if (kindIndex != 0) {
            if (kindIndex != 2) {
                return context.getString(2131886663);
            }
            return context.getString(2131886664, check.value);
        }
        return context.getString(2131886662);
    }

    /**
     * Exactly one of the two note views is visible, and the note goes into that one; the hidden
     * view keeps its old text.
     */
    public static void bindInfoRow(View view, String title, CharSequence body, String note, boolean alternate) {
        ((TextView) view.findViewById(2131362243)).setText(title);
        ((TextView) view.findViewById(2131362238)).setText(body);
        TextView noteView = (TextView) view.findViewById(2131362241);
        TextView alternateNoteView = (TextView) view.findViewById(2131362240);
        noteView.setVisibility(alternate ? 8 : 0);
        alternateNoteView.setVisibility(!alternate ? 8 : 0);
        (alternate ? alternateNoteView : noteView).setText(note);
    }

    /**
     * Links an EditText to a companion view. scrollFocusedIntoView reads this tag and tries to
     * bring the companion into view along with the field. A null field is ignored.
     */
    public static void tagEditTextOwner(View companion, EditText text) {
        if (text != null) {
            text.setTag(2131362982, companion);
        }
    }

    /**
     * Binds a plan card in one of two layouts. Compact puts the title, subtitle and price in the
     * compact view. Otherwise the regular view gets a highlighted or plain background, an
     * emphasised title and the price.
     */
    public static void bindPlanCard(View view, PlanInfo plan) {
        Context context = view.getContext();
        View regularView = view.findViewById(2131362246);
        View compactView = view.findViewById(2131362577);
        boolean compact = plan.compact;
        boolean highlighted = plan.highlighted;
        String title = plan.title;
        String price = plan.price;
        regularView.setVisibility(compact ? 8 : 0);
        compactView.setVisibility(compact ? 0 : 8);
        TextView priceView = (TextView) view.findViewById(2131362247);
        // Strikethrough is used only in the regular layout with a non-empty price. 0x10 is
        // Paint.STRIKE_THRU_FLAG, and it is set or cleared explicitly so a reused view does not
        // keep it.
        boolean strike = !compact && plan.strikePrice && price != null && !price.isEmpty();
        int paintFlags = priceView.getPaintFlags();
        priceView.setPaintFlags(strike ? paintFlags | 0x10 : paintFlags & ~0x10);
        if (compact) {
            ((TextView) view.findViewById(2131362582)).setText(title);
            setTextOrHide((TextView) view.findViewById(2131362580), plan.subtitle);
            setTextOrHide((TextView) view.findViewById(2131362578), price);
            return;
        }
        regularView.setBackgroundResource(highlighted ? 2131230859 : 2131230858);
        TextView titleView = (TextView) view.findViewById(2131362249);
        int color = context.getColor(highlighted ? 2131100591 : 2131100551);
        String emphasis = plan.emphasis;
        SpannableStringBuilder builder = new SpannableStringBuilder(title);
        if (emphasis != null && !emphasis.isEmpty()) {
            // Only the first occurrence of the emphasis is styled, in bold and colour; if the
            // title does not contain it, the title stays plain.
            int start = title.indexOf(emphasis);
            if (start >= 0) {
                int end = emphasis.length() + start;
                builder.setSpan(new StyleSpan(1), start, end, 33);
                builder.setSpan(new ForegroundColorSpan(color), start, end, 33);
            }
        }
        titleView.setText(builder);
        setTextOrHide((TextView) view.findViewById(2131362247), price);
    }

    /**
     * Smoothly scrolls the nearest ScrollView or NestedScrollView ancestor so a focused view, and
     * its tagged companion when possible, sits inside the viewport with a 12dp margin. Returns
     * true when a scroll starts. Returns false when the view is not attached and focused, has no
     * scroll ancestor, the scroller is empty, the target does not fit or no move is needed.
     */
    public static boolean scrollFocusedIntoView(View view) {
        ViewGroup scrollContainer = null;
        int scrollY;
        compute: {
            if (view != null && view.isAttachedToWindow() && view.isFocused()) {
                ViewParent parent = view.getParent();
                while (true) {
                    ViewGroup scroller;
                    if (parent instanceof View) {
                        if (!(parent instanceof ScrollView) && !(parent instanceof NestedScrollView)) {
                            parent = parent.getParent();
                            continue;
                        }
                        scroller = (ViewGroup) parent;
                    } else {
                        scroller = null;
                    }
                    if (scroller != null && scroller.getChildCount() != 0) {
                        // The target is the view's wrapper from findScrollContainer, so a field's
                        // surrounding box is kept visible as well.
                        View container = findScrollContainer(view);
                        Rect rect = new Rect();
                        container.getDrawingRect(rect);
                        scroller.offsetDescendantRectToMyCoords(container, rect);
                        // 伴随视图（如提示或按钮）也尽量一起滚入可见区域
                        Object tag = view.getTag(2131362982);
                        Rect companionRect;
                        companion: {
                            // The companion counts only when it is visible and inside the same
                            // scroller; otherwise only the view is considered.
                            if (tag instanceof View) {
                                View companionView = (View) tag;
                                if (companionView.getVisibility() == 0) {
                                    for (ViewParent ancestor = companionView.getParent(); ancestor instanceof View; ancestor = ancestor.getParent()) {
                                        if (ancestor == scroller) {
                                            companionRect = new Rect();
                                            companionView.getDrawingRect(companionRect);
                                            scroller.offsetDescendantRectToMyCoords(companionView, companionRect);
                                            break companion;
                                        }
                                    }
                                }
                            }
                            companionRect = null;
                        }
                        int paddingTop = scroller.getPaddingTop();
                        int viewport = scroller.getHeight() - paddingTop - scroller.getPaddingBottom();
                        int contentBottom = scroller.getChildAt(0).getHeight() + paddingTop;
                        // Largest scroll offset. Example: height 800, padding 0 and a child 2000
                        // tall give 1200.
                        int maxScroll = Math.max(0, scroller.getPaddingBottom() + contentBottom - scroller.getHeight());
                        int margin = Math.round(view.getResources().getDisplayMetrics().density * 12.0F);
                        scrollY = scroller.getScrollY();
                        // Subtracting the top padding puts the rectangles in the same terms as
                        // getScrollY.
                        int top = rect.top - paddingTop;
                        int bottom = rect.bottom - paddingTop;
                        boolean hasCompanion = companionRect != null;
                        int companionTop = companionRect == null ? 0 : companionRect.top - paddingTop;
                        int companionBottom = companionRect == null ? 0 : companionRect.bottom - paddingTop;
                        adjust: {
                            if (viewport > 0) {
                                // The view and companion are tried together first; if their span
                                // with margins is taller than the viewport, the view alone is
                                // tried.
                                if (hasCompanion) {
                                    int start = Math.min(top, companionTop) - margin;
                                    int end = Math.max(bottom, companionBottom) + margin;
                                    // Makes the smallest move: scroll up to the start when it lies
                                    // above the viewport, otherwise scroll down until the end
                                    // touches the bottom, then clamp between 0 and maxScroll.
                                    // Example: viewport 800, scrollY 0, rect 900 to 1000 and
                                    // margin 24 give end 1024 and scrollY 224.
                                    if (end - start <= viewport) {
                                        if (start < scrollY) {
                                            scrollY = start;
                                        } else if (end > scrollY + viewport) {
                                            scrollY = end - viewport;
                                        }
                                        scrollY = Math.max(0, Math.min(maxScroll, scrollY));
                                        break adjust;
                                    }
                                }
                                int start = top - margin;
                                int end = bottom + margin;
                                // When even the view alone is taller than the viewport, scrollY
                                // stays where it is and no scroll follows.
                                if (end - start <= viewport) {
                                    if (start < scrollY) {
                                        scrollY = start;
                                    } else if (end > scrollY + viewport) {
                                        scrollY = end - viewport;
                                    }
                                    scrollY = Math.max(0, Math.min(maxScroll, scrollY));
                                }
                            }
                        }
                        // An unchanged offset leaves the loop and falls through to the MIN_VALUE
                        // sentinel.
                        if (scrollY == scroller.getScrollY()) {
                            break;
                        }
                        break compute;
                    }
                    break;
                }
            }
            // MIN_VALUE marks that no scroll is needed or possible.
            scrollY = Integer.MIN_VALUE;
        }
        if (scrollY != Integer.MIN_VALUE) {
            // Finds the same nearest scroll ancestor again in order to start the smooth scroll.
            for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
                if (parent instanceof ScrollView || parent instanceof NestedScrollView) {
                    scrollContainer = (ViewGroup) parent;
                    break;
                }
            }
            if (scrollContainer instanceof ScrollView) {
                ((ScrollView) scrollContainer).smoothScrollTo(0, scrollY);
                return true;
            }
            if (scrollContainer instanceof NestedScrollView) {
                NestedScrollView nestedScrollView = (NestedScrollView) scrollContainer;
                nestedScrollView.smoothScrollTo(0, scrollY);
                return true;
            }
            return false;
        }
        return false;
    }

    public static void setupCloseButton(AppCompatActivity activity, int viewId) {
        View view = activity.findViewById(viewId);
        if (view == null) {
            return;
        }
        InsetsUtils.applyInsetsPadding(view, 512);
        view.setOnClickListener(v -> activity.finish());
    }

    /**
     * For a live session, the duration runs from the instant in label, parsed as ISO-8601, to now,
     * clamped at zero; a label that is null or does not parse gives the fallback string. Other
     * sessions use recordId as the duration, with the fallback when it is null.
     */
    public static String formatLiveDuration(Context context, ConfigSnapshot session, Instant now) {
        if ("live".equals(session.title)) {
            try {
                return LiveHelpers.formatDuration(context, Math.max(0L, Duration.between(Instant.parse(session.label.trim()), now).getSeconds()));
            } catch (RuntimeException e) {
                return context.getString(2131888153);
            }
        }
        Long duration = session.recordId;
        if (duration == null) {
            return context.getString(2131888153);
        }
        return LiveHelpers.formatDuration(context, duration);
    }

    /**
     * Submit needs a non-blank script and no busy state; the other button needs only no busy
     * state. Scripts longer than 12000 characters show the length notice if the view has one.
     */
    public static void updateSubmitButtons(View view, String script, boolean busy) {
        view.findViewById(2131361897).setEnabled(!busy && script != null && !script.trim().isEmpty());
        view.findViewById(2131361898).setEnabled(!busy);
        setOptionalVisibility(view, 2131361881, script != null && script.length() > 12000);
    }

    /**
     * A missing view is ignored; visible means VISIBLE (0), otherwise GONE (8).
     */
    public static void setOptionalVisibility(View view, int viewId, boolean visible) {
        View target = view.findViewById(viewId);
        if (target != null) {
            target.setVisibility(visible ? 0 : 8);
        }
    }

    /**
     * Marks a row selected by swapping the row background, setting the label text and colour, and
     * making the label bold (style 1).
     */
    public static void markSelected(View view, String text) {
        view.findViewById(2131363541).setBackgroundResource(2131231163);
        TextView label = (TextView) view.findViewById(2131363552);
        if (view.getTag(2131363552) == null) {
            // 记住原始字体
            label.setTag(label.getTypeface());
        }
        label.setText(text);
        label.setTextColor(view.getContext().getColor(2131100564));
        label.setTypeface(label.getTypeface(), 1);
        view.setTag(2131363552, Boolean.TRUE);
    }

    /**
     * Null or empty text hides the view with GONE and clears it, so a reused view never shows
     * stale text.
     */
    public static void setTextOrHide(TextView view, String text) {
        boolean hasValue = text != null && !text.isEmpty();
        view.setVisibility(!hasValue ? 8 : 0);
        view.setText(!hasValue ? "" : text);
    }

    /**
     * For each of the six status tabs, sets a label with its count, or without one when counts is
     * null, and selects the tab whose key equals selected. The "all" key falls to the last branch
     * and shows the total.
     */
    public static void bindQuotaTiles(View view, StatusCounts counts, String selected) {
        Context context = view.getContext();
        int[] labelRes = {2131886355, 2131886361, 2131886363, 2131886359, 2131886357, 2131886365};
        int[] plainLabelRes = {2131886356, 2131886362, 2131886364, 2131886360, 2131886358, 2131886366};
        for (int index = 0; index < 6; index++) {
            TextView filterView = (TextView) view.findViewById(statusFilterViewIds[index]);
            String[] keys = statusFilterKeys;
            String label;
            if (counts == null) {
                label = context.getString(plainLabelRes[index]);
            } else {
                int res = labelRes[index];
                String key = keys[index];
                label = context.getString(res,
                        LiveHelpers.formatGrouped("not_activated".equals(key) ? counts.notActivated
                        : "expiring".equals(key) ? counts.expiring
                        : "expired".equals(key) ? counts.expired
                        : "suspended".equals(key) ? counts.suspended
                        : "pending_first_login".equals(key) ? counts.pendingFirstLogin : counts.total));
            }
            filterView.setText(label);
            TabStyles.applyTabStyle(filterView, keys[index].equals(selected));
        }
    }

    /**
     * stopped, idle and ready are never active. blocked and error are active only when enabled.
     * Any other state is active when it is starting or running, or when enabled. Example:
     * disconnected with enabled false is active.
     */
    public static boolean isActiveState(String state, boolean enabled) {
        if (!"stopped".equals(state) && !"idle".equals(state) && !"ready".equals(state)) {
            if (!"blocked".equals(state) && !"error".equals(state)) {
                return isStartingState(state) || isRunningState(state) || enabled;
            }
            return enabled;
        }
        return false;
    }

    /**
     * Mode 1 hides the control. Mode 3 shows it clickable in the active colour. Any other mode
     * shows the other text, muted and not clickable.
     */
    public static void bindMessageAction(View view, int mode) {
        TextView loadMoreView = (TextView) view.findViewById(2131362176);
        loadMoreView.setVisibility(mode == 1 ? 8 : 0);
        loadMoreView.setText(mode == 3 ? 2131886802 : 2131886803);
        loadMoreView.setClickable(mode == 3);
        loadMoreView.setTextColor(view.getContext().getColor(mode == 3 ? 2131100551 : 2131100577));
    }

    /**
     * Maps a progress step to a label; null or unknown steps give 0, meaning no label.
     */
    public static int progressLabelRes(String step) {
        if (step == null) {
            return 0;
        }
        switch (step) {
            case "writing_opening":
                return 2131886593;
            case "connecting_room":
                return 2131886589;
            case "waiting_device":
                return 2131886592;
            case "device_offline":
                return 2131886590;
            case "synthesizing_opening":
                return 2131886591;
            default:
                return 0;
        }
    }

    /**
     * A null hint hides the view; otherwise the hint resource becomes the text.
     */
    public static void bindBadgeCount(View view, Integer hintRes) {
        TextView hintView = (TextView) view.findViewById(2131362181);
        hintView.setVisibility(hintRes == null ? 8 : 0);
        if (hintRes != null) {
            hintView.setText(hintRes.intValue());
        }
    }

    /**
     * The style's flags field serves as the count: zero uses the plain string, and any other value
     * formats the string with it. Label, background, dot and detail are each optional.
     */
    public static void bindChipStyle(Context context, TextView label, View background, View dot, TextView detail, ViewStyle style) {
        int count = style.flags;
        int colorRes = style.colorRes;
        int textRes = style.type;
        String text;
        if (count == 0) {
            text = context.getString(textRes);
        } else {
            text = context.getString(textRes, Integer.valueOf(count));
        }
        if (label != null) {
            label.setText(text);
            label.setTextColor(context.getColor(colorRes));
            label.setContentDescription(context.getString(2131887709, text));
        }
        if (background != null) {
            background.setBackgroundResource(style.iconRes);
        }
        if (dot != null) {
            dot.setBackgroundResource(style.badgeRes);
        }
        if (detail != null) {
            detail.setTextColor(context.getColor(colorRes));
        }
    }

    /**
     * Shows a summary of the set's segments and, when the view's tag marks it expanded, one line
     * per segment title. A null set or an empty list hides the view and clears its click listener.
     */
    public static void bindChoiceList(View view, ImmutableLists set) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        List segments;
        String summary;
        if (set != null && !(segments = set.quaternaryList).isEmpty()) {
            summary = context.getString(2131887189, Integer.valueOf(segments.size()));
        } else {
            summary = null;
        }
        view.setVisibility(summary == null ? 8 : 0);
        if (summary == null) {
            view.setOnClickListener(null);
            return;
        }
        ArrayList<String> titles = new ArrayList<>();
        if (set != null) {
            List allSegments = set.quaternaryList;
            for (int index = 0; index < allSegments.size(); index++) {
                SlotEntry segment = (SlotEntry) allSegments.get(index);
                int number = segment.index;
                // A segment without a positive index is numbered by its 1-based position. The
                // number is used only to build a default title when the title is null. Elements
                // must be SlotEntry.
                if (number <= 0) {
                    number = index + 1;
                }
                String title = segment.title;
                if (title == null) {
                    title = context.getString(2131887200, Integer.valueOf(number));
                }
                titles.add(title);
            }
        }
        boolean expanded = Boolean.TRUE.equals(view.getTag(2131363800));
        StringBuilder builder = new StringBuilder(summary);
        if (expanded) {
            for (String title : titles) {
                builder.append('\n');
                builder.append(context.getString(2131887191, title));
            }
        }
        ((TextView) view.findViewById(2131363801)).setText(builder);
        ((TextView) view.findViewById(2131363802)).setText(expanded ? 2131887190 : 2131887192);
        view.setContentDescription(builder.toString() + " " + context.getString(expanded ? 2131887190 : 2131887192));
        // A new listener is set on every bind, holding the current expanded flag and set.
        view.setOnClickListener(new ToggleTagClickListener(view, expanded, set));
    }

    /**
     * Checks run in this order. No audio, or 44 bytes or fewer, gives missing_audio; over
     * 5,000,000 bytes gives too_large. A duration outside 3000 to 30000 ms inclusive gives
     * invalid_duration, and missing consent gives consent_required. Example: 2,000,000 bytes and
     * 31000 ms give invalid_duration.
     */
    public static String validateAudioClip(byte[] audio, long durationMillis, boolean consented) {
        if (audio != null && audio.length > 44) {
            if (audio.length > 5000000) {
                return "too_large";
            }
            if (durationMillis >= 3000L && durationMillis <= 30000L) {
                if (consented) {
                    return "ready";
                }
                return "consent_required";
            }
            return "invalid_duration";
        }
        return "missing_audio";
    }

    /**
     * last_live_desc and last_live_asc have their own labels; any other key, null included, gets
     * the default label.
     */
    public static void bindSortLabel(View view, String sortKey) {
        ((TextView) view.findViewById(2131362281))
                .setText("last_live_desc".equals(sortKey) ? 2131886489 : "last_live_asc".equals(sortKey) ? 2131886487 : 2131886486);
    }

    /**
     * Reasons compare case-insensitively. Merchant or tenant suspension, or the MERCHANT_SUSPENDED
     * code, gives the suspension message; user_disabled and everything else give the disabled
     * message.
     */
    public static int disabledMessageRes(String code, String reason) {
        if ("user_disabled".equalsIgnoreCase(reason)) {
            return 2131886754;
        }
        if (!"merchant_suspended".equalsIgnoreCase(reason) && !"tenant_suspended".equalsIgnoreCase(reason)
                && !"MERCHANT_SUSPENDED".equalsIgnoreCase(code)) {
            return 2131886754;
        }
        return 2131887268;
    }

    /**
     * Negative counts display as 0. A count of zero or less always takes the muted colour, and a
     * colorRes of 0 falls back to a default colour.
     */
    public static void bindCount(TextView view, long count, int colorRes) {
        Context context = view.getContext();
        view.setText(LiveHelpers.formatGrouped(Math.max(0L, count)));
        if (count <= 0L) {
            colorRes = 2131100577;
        } else if (colorRes == 0) {
            colorRes = 2131100591;
        }
        view.setTextColor(context.getColor(colorRes));
    }

    /**
     * Returns the field's raw text, untrimmed, or an empty string when the text is null.
     */
    public static String textOrEmpty(EditText text) {
        if (text.getText() == null) {
            return "";
        }
        return text.getText().toString();
    }

    /**
     * The neutral card: level 4, with no button, action or dismissal.
     */
    public static GuideCard emptyGuide() {
        GuideCard card = new GuideCard();
        card.titleRes = 2131886852;
        card.messageRes = 2131886854;
        card.level = 4;
        return new GuideCard(card);
    }

    /**
     * Only "ok" and "alert" pass, after trimming and with a case-sensitive match; anything else,
     * null included, becomes "warn". Example: "OK" gives "warn".
     */
    public static String normalizeLevel(String level) {
        String trimmed;
        if (level == null) {
            trimmed = "";
        } else {
            trimmed = level.trim();
        }
        return !"ok".equals(trimmed) && !"alert".equals(trimmed) ? "warn" : trimmed;
    }

    /**
     * Negative values become 0, and a ceiling of zero or less means no ceiling. Example: 7000 with
     * ceiling 5000 gives 5000; -3 gives 0.
     */
    public static long clampToCeiling(long value, long ceiling) {
        long max = Math.max(0L, value);
        if (ceiling > 0L && max > ceiling) {
            return ceiling;
        }
        return max;
    }

    /**
     * Returns 1 when the upload matches, 2 for an empty upload, 3 for a size mismatch, 4 for a
     * non-audio or mismatched type and 5 for a checksum mismatch, checked in that order.
     */
    public static int checkAudioUpload(long expectedSize, long actualSize, String expectedType, String actualType,
                                       String expectedChecksum, String actualChecksum) {
        if (actualSize <= 0L) {
            return 2;
        }
        // A negative expected size skips the size check.
        if (expectedSize >= 0L && expectedSize != actualSize) {
            return 3;
        }
        // 比较 MIME 类型时去掉 ";" 之后的参数
        String actualMime = (actualType == null ? "" : actualType.trim()).toLowerCase();
        int actualSeparator = actualMime.indexOf(';');
        if (actualSeparator >= 0) {
            actualMime = actualMime.substring(0, actualSeparator).trim();
        }
        // After lowercasing and dropping parameters, the actual type must start with "audio/".
        // Example: "Audio/MPEG; rate=44100" becomes "audio/mpeg". A blank expected type accepts
        // any audio type.
        if (actualMime.startsWith("audio/")) {
            String expectedMime = (expectedType == null ? "" : expectedType.trim()).toLowerCase();
            int expectedSeparator = expectedMime.indexOf(';');
            if (expectedSeparator >= 0) {
                expectedMime = expectedMime.substring(0, expectedSeparator).trim();
            }
            if (expectedMime.isEmpty() || expectedMime.equals(actualMime)) {
                String expectedSum = (expectedChecksum == null ? "" : expectedChecksum.trim()).toLowerCase();
                String actualSum = (actualChecksum != null ? actualChecksum.trim() : "").toLowerCase();
                // Checksums are compared trimmed and case-insensitively, and only when one was
                // expected.
                if (!expectedSum.isEmpty() && !expectedSum.equals(actualSum)) {
                    return 5;
                }
                return 1;
            }
        }
        return 4;
    }

    /**
     * Maps the runtime state (as RuntimeStore keeps it: name is the state, secure the running flag,
     * enabled the paused flag) to a stage code. Precedence: a stopping state gives 9, then a
     * finishing one 8. After that the state decides: stopped, idle and ready give 1; blocked gives
     * 5 when running and 1 otherwise; error gives 7 when running and 1 otherwise. disconnected gives
     * 6, starting or connecting 2, and running states 4 when paused or 3 without. Any other state
     * gives 3 when running and 1 otherwise, and null info gives 1.
     */
    public static int mapSessionStatus(ChannelConfig info) {
        if (info != null) {
            String state = info.name;
            if ("stopping".equals(state)) {
                return 9;
            }
            if ("finishing".equals(state)) {
                return 8;
            }
            boolean enabled = info.secure;
            if (!"stopped".equals(state) && !"idle".equals(state) && !"ready".equals(state)) {
                if ("blocked".equals(state)) {
                    if (enabled) {
                        return 5;
                    }
                } else {
                    if (!"error".equals(state)) {
                        if ("disconnected".equals(state)) {
                            return 6;
                        }
                        if (!"starting".equals(state) && !"connecting".equals(state)) {
                            if (!"running".equals(state) && !"running_degraded".equals(state)) {
                                if (!enabled) {
                                    return 1;
                                }
                            } else if (info.enabled) {
                                return 4;
                            }
                            return 3;
                        }
                        return 2;
                    }
                    if (enabled) {
                        return 7;
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Precedence differs from parameter order: preferred, then secondary, then fallback, then
     * last. The first with text is returned trimmed; if none has text, the result is an empty
     * string.
     */
    public static String pickLabel(String fallback, String preferred, String secondary, String last) {
        if (hasText(preferred)) {
            return preferred.trim();
        }
        if (hasText(secondary)) {
            return secondary.trim();
        }
        if (hasText(fallback)) {
            return fallback.trim();
        }
        return firstNonBlank(last);
    }

    /**
     * Removes the key that savePendingScript writes; apply makes the removal asynchronous.
     */
    public static void clearPendingScript(Context context, String first, String second) {
        context.getApplicationContext().getSharedPreferences("reference_script_pending", 0).edit().remove(buildPendingId(first, second))
                .apply();
    }

    /**
     * Writes through AtomicFile. On success, finishWrite commits the new content. Any failure
     * after the stream opens calls failWrite, which leaves the previous file in place, and the
     * method returns false. The class lock keeps it from overlapping readIncidentJson in this
     * process.
     */
    public static synchronized boolean saveIncidentJson(Context context, String id, JSONObject object) {
        AtomicFile file = incidentFile(context, id);
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write(object.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(stream);
            return true;
        } catch (Throwable e) {
            if (stream != null) {
                file.failWrite(stream);
            }
            return false;
        }
    }

    /**
     * Builds a JSON object of device and app facts. Each value is read and stored under its own
     * guard, so one failure leaves that key as JSON null and keeps the rest intact.
     */
    public static JSONObject collectDeviceInfo(Context context) {
        JSONObject object = new JSONObject();
        Object brand = null;
        try {
            brand = Build.BRAND;
        } catch (Throwable ignored) {
        }
        try {
            // JSONObject.NULL is stored instead of null because put with a null value removes the
            // key, and each key should stay present.
            object.put("brand", brand == null ? JSONObject.NULL : brand);
        } catch (Exception ignored) {
        }
        Object model = null;
        try {
            model = Build.MODEL;
        } catch (Throwable ignored) {
        }
        try {
            object.put("model", model == null ? JSONObject.NULL : model);
        } catch (Exception ignored) {
        }
        Object osVersion = null;
        try {
            osVersion = Build.VERSION.RELEASE;
        } catch (Throwable ignored) {
        }
        try {
            object.put("osVersion", osVersion == null ? JSONObject.NULL : osVersion);
        } catch (Exception ignored) {
        }
        Object sdkInt = null;
        try {
            sdkInt = Build.VERSION.SDK_INT;
        } catch (Throwable ignored) {
        }
        try {
            object.put("sdkInt", sdkInt == null ? JSONObject.NULL : sdkInt);
        } catch (Exception ignored) {
        }
        Object versionName = null;
        try {
            versionName = "3.23.0";
        } catch (Throwable ignored) {
        }
        try {
            object.put("appVersionName", versionName == null ? JSONObject.NULL : versionName);
        } catch (Exception ignored) {
        }
        Object versionCode = null;
        try {
            versionCode = 111;
        } catch (Throwable ignored) {
        }
        try {
            object.put("appVersionCode", versionCode == null ? JSONObject.NULL : versionCode);
        } catch (Exception ignored) {
        }
        Object totalRamMb = null;
        try {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            context.getSystemService(ActivityManager.class).getMemoryInfo(info);
            // Integer division by 1 MiB. Example: 4,000,000,000 bytes give 3814.
            totalRamMb = info.totalMem / 1048576L;
        } catch (Throwable ignored) {
        }
        try {
            object.put("totalRamMb", totalRamMb == null ? JSONObject.NULL : totalRamMb);
        } catch (Exception ignored) {
        }
        Object lowRam = null;
        try {
            lowRam = context.getSystemService(ActivityManager.class).isLowRamDevice();
        } catch (Throwable ignored) {
        }
        try {
            object.put("lowRam", lowRam == null ? JSONObject.NULL : lowRam);
        } catch (Exception ignored) {
        }
        Object batteryOptimizationIgnored = null;
        try {
            batteryOptimizationIgnored = context.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Throwable ignored) {
        }
        try {
            object.put("batteryOptimizationIgnored", batteryOptimizationIgnored == null ? JSONObject.NULL : batteryOptimizationIgnored);
        } catch (Exception ignored) {
        }
        Object backgroundRestricted;
        try {
            // isBackgroundRestricted exists from API 28; earlier releases report null.
            if (Build.VERSION.SDK_INT >= 28) {
                backgroundRestricted = context.getSystemService(ActivityManager.class).isBackgroundRestricted();
            } else {
                backgroundRestricted = null;
            }
        } catch (Throwable e) {
            backgroundRestricted = null;
        }
        try {
            object.put("backgroundRestricted", backgroundRestricted == null ? JSONObject.NULL : backgroundRestricted);
        } catch (Exception ignored) {
        }
        Object autoStart = null;
        try {
            autoStart = ActivityHelper.autoStartStatus(context);
        } catch (Throwable ignored) {
        }
        try {
            object.put("autoStart", autoStart == null ? JSONObject.NULL : autoStart);
        } catch (Exception ignored) {
        }
        // Reads the volatile field once; it is null until set.
        Object batteryGateOverride = null;
        try {
            batteryGateOverride = ViewUtils.batteryGateOverride;
        } catch (Throwable ignored) {
        }
        try {
            object.put("batteryGateOverride", batteryGateOverride == null ? JSONObject.NULL : batteryGateOverride);
        } catch (Exception ignored) {
        }
        return object;
    }

    /**
     * Inflates the confirm layout, fills three texts, hides one button and shows the confirm
     * button, then builds a cancelable dialog. The dialog is shown before it is returned.
     */
    public static AlertDialog showConfirmDialog(Context context, Runnable onConfirm) {
        View view = LayoutInflater.from(context).inflate(2131558487, null, false);
        ((TextView) view.findViewById(2131363173)).setText(2131887057);
        ((TextView) view.findViewById(2131363168)).setText(2131887053);
        ((TextView) view.findViewById(2131363169)).setText(2131887055);
        view.findViewById(2131363171).setVisibility(8);
        TextView confirmView = (TextView) view.findViewById(2131363170);
        confirmView.setVisibility(0);
        confirmView.setText(2131887056);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        // A transparent window background lets the inflated layout's own background show without
        // the default frame.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // One button gets a DismissClickListener holding the dialog, and the confirm button gets
        // an ActionClickListener4 holding the dialog and onConfirm.
        view.findViewById(2131363169).setOnClickListener(new DismissClickListener(dialog, 9));
        view.findViewById(2131363170).setOnClickListener(new ActionClickListener4(dialog, onConfirm, 18));
        dialog.show();
        return dialog;
    }

    /**
     * The link-import card's action sheet: one confirm action that runs onCancel (it cancels the
     * import), and a button that keeps it. Shown at once; the caller keeps the dialog.
     */
    public static AlertDialog showActionSheet(Context context, Runnable onCancel) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.link_import_sheet_cancel)
                .setMessage(R.string.link_import_sheet_message)
                .setPositiveButton(R.string.link_import_sheet_cancel, (shown, which) -> onCancel.run())
                .setNegativeButton(R.string.link_import_sheet_keep, null)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Shows a notice row in its TextView: the title, then the detail, countdown and note lines that
     * are set, in the error colour when the row is an error.
     */
    public static void bindSettingRow(View row, SettingRow notice) {
        // The row must be a TextView, or the cast throws. Null or empty extra lines are skipped,
        // and error takes precedence over warning for the colour.
        TextView text = (TextView) row;
        StringBuilder lines = new StringBuilder(notice.title == null ? "" : notice.title);
        for (String line : new String[] {notice.detail, notice.countdown, notice.note}) {
            if (line != null && !line.isEmpty()) {
                lines.append('\n').append(line);
            }
        }
        text.setText(lines);
        text.setTextColor(text.getContext().getColor(notice.error ? R.color.setting_row_error : notice.warning ? R.color.setting_row_warning : R.color.setting_row_text));
    }

    /** The customer unbind/delete dialog (ChannelDetailClickListener) under the first-commit name bindInfoRow. */
    public static void bindChoiceRow(View view, String title, CharSequence message, String action, boolean destructive) {
        // The destructive flag is passed as bindInfoRow's alternate flag, so destructive rows show
        // the action in the alternate note view.
        bindInfoRow(view, title, message, action, destructive);
    }

    /** Fills a confirmation dialog: title, message, and the notice line, shown only when showNotice. */
    public static void setChoiceText(View view, String title, CharSequence message, String notice, boolean showNotice) {
        ((TextView) view.findViewById(R.id.choice_title)).setText(title);
        ((TextView) view.findViewById(R.id.choice_message)).setText(message);
        TextView noticeView = view.findViewById(R.id.choice_notice);
        noticeView.setText(notice);
        noticeView.setVisibility(showNotice ? View.VISIBLE : View.GONE);
    }
}
