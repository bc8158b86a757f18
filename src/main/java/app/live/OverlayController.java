/*
 * Runs the app's floating overlay window: it holds the window's layout params, the view attached
 * to the WindowManager and every bound child view, and keeps size, position and timer text in step
 * with the screen. handleTouch turns a press into a click or a drag, clamping each drag position
 * to the bounds from currentBounds; on release snapAndSavePosition stores the position as a
 * relative anchor per orientation. updateLayout sizes the panel and label against the screen width
 * minus insets and margins. Countdown and elapsed timers run as runnables posted on root. A failed
 * window call in moveTo or hide sets the rejected flag and notifies the service, a successful one
 * clears it, and release drops every callback and view reference, so a new window must bind its
 * views again.
 */
package app.live;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.R;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public final class OverlayController {
    /**
     * Starting value of displayMode.
     */
    private static final int DISPLAY_MODE_ASSISTANT = 1;
    /**
     * Preference read once in the constructor to seed overlayState.flag, so a window refusal seen
     * earlier is still known at start.
     */
    private static final String KEY_OVERLAY_REJECTED = "runtime_overlay_rejected";
    /**
     * Position keys written by snapAndSavePosition: each orientation keeps its own relative x/y,
     * and its _set key marks that a position was stored for it.
     */
    private static final String OVERLAY_KEY_EXPANDED = "overlay_expanded";
    private static final String OVERLAY_KEY_LANDSCAPE_SET = "overlay_landscape_set";
    private static final String OVERLAY_KEY_LANDSCAPE_X = "overlay_landscape_x";
    private static final String OVERLAY_KEY_LANDSCAPE_Y = "overlay_landscape_y";
    private static final String OVERLAY_KEY_PORTRAIT_SET = "overlay_portrait_set";
    private static final String OVERLAY_KEY_PORTRAIT_X = "overlay_portrait_x";
    private static final String OVERLAY_KEY_PORTRAIT_Y = "overlay_portrait_y";
    private static final int OVERLAY_EDGE_MARGIN_DP = 12; // 悬浮窗距离屏幕边缘的固定边距（DP）
    /**
     * Width of the collapsed pill in dp, turned into pixels in the constructor.
     */
    private static final int OVERLAY_COLLAPSED_WIDTH_DP = 72;

    public final Context appContext;
    public final Context context;
    public final WindowManager windowManager;
    /**
     * The view currently added to the WindowManager, or null when none is; hide takes it with
     * getAndSet, and moveTo and release clear it.
     */
    public final AtomicReference attachedView = new AtomicReference<>();
    public final RuntimeStore prefs;
    /**
     * True once a window call has failed; pauseService and resumeService act only when it changes,
     * so the service gets one task per transition.
     */
    public final FlagHolder overlayState;
    public final PlaybackAttemptLedger listener;
    /**
     * Distance in pixels a pointer must travel after ACTION_DOWN before handleTouch treats the
     * gesture as a drag.
     */
    public final int touchSlop;
    public final int collapsedWidth;
    /**
     * 12 dp rounded to pixels; at density 3.0 this is 36 px, kept free on each side of the screen.
     */
    public final int edgeMargin;
    public final int expandedWidth;
    public final int maxLabelWidth;
    public final int iconWidth;
    public final int rowPadding;
    public final int innerPadding;
    /**
     * Window params whose x/y moveTo writes; while null, handleTouch returns false and moveTo does
     * nothing.
     */
    public WindowManager.LayoutParams layoutParams;
    /**
     * Link to the foreground service; while null, pauseService and resumeService only flip the
     * flag.
     */
    public PlatformEventRelay serviceBinding;
    /**
     * Runnables of kinds 1, 2 and 3; scheduleUpdate posts kind 1 on root, and release removes all
     * three from root.
     */
    public final OverlayTask hideTask;
    public final OverlayTask updateTask;
    public final OverlayTask elapsedTick;

    /**
     * Falls back to the application context's WindowManager when the given context has none, seeds
     * the rejected flag and the expanded state (true by default) from preferences, and turns dp
     * sizes into pixels with the current density.
     */
    public OverlayController(Context context, RuntimeStore runtimePrefs, PlaybackAttemptLedger callback) {
        appContext = context.getApplicationContext();
        this.context = context;
        WindowManager wm = context.getSystemService(WindowManager.class);
        windowManager = wm != null ? wm : appContext.getSystemService(WindowManager.class);
        prefs = runtimePrefs;
        FlagHolder holder = new FlagHolder();
        holder.flag = runtimePrefs.prefs.getBoolean(KEY_OVERLAY_REJECTED, false);
        overlayState = holder;
        listener = callback;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        collapsedWidth = Math.round(OVERLAY_COLLAPSED_WIDTH_DP * context.getResources().getDisplayMetrics().density);
        edgeMargin = Math.round(OVERLAY_EDGE_MARGIN_DP * context.getResources().getDisplayMetrics().density);
        expandedWidth = context.getResources().getDimensionPixelSize(R.dimen.overlay_expanded_max_width);
        maxLabelWidth = context.getResources().getDimensionPixelSize(R.dimen.overlay_text_max_width);
        iconWidth = context.getResources().getDimensionPixelSize(R.dimen.overlay_icon_width);
        rowPadding = context.getResources().getDimensionPixelSize(R.dimen.overlay_row_padding);
        innerPadding = context.getResources().getDimensionPixelSize(R.dimen.overlay_inner_padding);
        expanded = runtimePrefs.prefs.getBoolean(OVERLAY_KEY_EXPANDED, true);
        hideTask = new OverlayTask(this, 1);
        updateTask = new OverlayTask(this, 2);
        elapsedTick = new OverlayTask(this, 3);
    }

    public boolean expanded;
    public View root;
    public View pill;
    public View labelIconView;
    public View panel;
    public View stopView;
    public View pauseView;
    public View statusDot;
    public View spacerView;
    public ImageView iconView;
    public TextView maxWidthText;
    public TextView titleView;
    public TextView timerCompactText;
    public View bottomDivider;
    public View closeButton;
    public TextView captionText;
    public TextView elapsedText;
    public View controlsView;
    public TextView labelBadge;
    public TextView messageView;
    public View statusContainer;
    public TextView noticeText;
    public View noticeView;
    public View contentContainer;
    public View contentRow;
    public View rowSpacer;
    public View rowDivider;
    public TextView summaryText;
    public TextView trailingText;
    public View trailingContainer;
    public TextView secondaryText;
    public View secondaryContainer;
    public TextView headerText;
    public TextView footerText;
    public boolean tipsShown;
    public ObjectAnimator pulse;
    /**
     * Wall-clock start of the live session in milliseconds; 0 or less means no start is known.
     */
    public long liveStartTime;
    public TextView tipText;
    public TextView hintText;
    public TextView detailText;
    public View detailContainer;
    public TextView extraText;
    /**
     * Orientation of the bounds last computed during a drag or snap; null until then and again
     * after release.
     */
    public Boolean lastLandscape;
    public LayoutBounds lastLayout;
    /**
     * updateLayout reweights the content row only while this is true.
     */
    public boolean animating;
    /**
     * Window position at ACTION_DOWN; a drag adds the pointer's raw delta to it.
     */
    public int startX;
    public int startY;
    /**
     * Raw screen coordinates of the pointer at ACTION_DOWN.
     */
    public float touchDownX;
    public float touchDownY;
    public boolean dragging;
    /**
     * True while the kind-1 task is posted, so repeated scheduleUpdate calls post it only once.
     */
    public boolean updateScheduled;
    public boolean elapsedTicking;
    /**
     * Sticky: once any scheduleUpdate asks for a forced update it stays true until cleared
     * elsewhere or by release.
     */
    public boolean forceUpdate;
    public String statusMessage = "";
    public long statusMessageAt;
    public boolean labelVisible;
    public int displayMode = DISPLAY_MODE_ASSISTANT;
    public int retryCount;
    public String labelKey = "";
    public int finishChoiceCode = 1;
    public String finishChoiceText = "";
    public boolean finishChoiceFlag;
    /**
     * elapsedRealtime base of the on-screen timer; 0 means no timer, and updateElapsedTime then
     * leaves the text untouched.
     */
    public long elapsedStartMillis;
    /**
     * When null, elapsedText falls back to labelKey for its label.
     */
    public Platform platform = Platform.DOUYIN;
    // The views of the floating window as AssistantTask inflates and binds them.
    public View dragHandle;
    public View card;
    public View body;
    public View collapsedChip;
    public TextView collapsedChipText;
    public TextView collapsedChipDetail;
    public View chip;
    public View chipIcon;
    public TextView chipText;
    public TextView chipDetail;
    public View messageRow;
    public View footer;
    public View toggleButton;
    public View toggleIcon;
    public View toggleDivider;
    public TextView toggleText;
    public TextView finishButton;
    public View finishDivider;
    public TextView settingsButton;
    public View settingsDivider;
    public TextView timeoutButton;
    public View connectPanel;
    public TextView connectTitle;
    public TextView connectScheme;
    public TextView connectWaited;
    public TextView connectAction;
    public TextView connectLiveAction;
    public View connectLiveDivider;
    public TextView connectCancel;
    public boolean connectHighlighted;
    public boolean launchingReconnect;
    public boolean staleBuffer;
    public String accountName = "";
    /** 1 when no sound alert is shown; 3 picks the second alert texts. */
    public int shownAlert = 1;
    public int reconnectTier;
    /** The live-session recovery shown on the overlay; 1 = none, the state of a session that was not recovered. */
    public int recoveryKind = 1;
    /** Seconds left on the chip countdown; countdownTick counts it down once a second. */
    public long countdown;
    /**
     * Posted on root once a second while the countdown runs; release removes it.
     */
    public final Runnable countdownTick = this::tickCountdown;

    /**
     * Counts down by one and reschedules itself while seconds remain: from 2 it shows 1:... and
     * reposts, from 1 it shows 0:00 and stops. At 0 or below it returns at once, and with no root
     * it updates the text but cannot repost.
     */
    public final void tickCountdown() {
        if (countdown <= 0L) {
            return;
        }
        countdown--;
        updateCountdown();
        if (countdown > 0L && root != null) {
            root.postDelayed(countdownTick, 1000L);
        }
    }

    /** Shows the countdown as m:ss in the expanded and the collapsed chip. */
    public final void updateCountdown() {
        long seconds = Math.max(0L, countdown);
        // A negative count shows as 0:00; 125 seconds shows as 2:05.
        String text = String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L);
        if (chipDetail != null) {
            chipDetail.setText(text);
            chipDetail.setContentDescription(text);
        }
        if (collapsedChipDetail != null) {
            collapsedChipDetail.setText(text);
            collapsedChipDetail.setContentDescription(text);
        }
    }

    /** The chip timers are the elapsed-time views (AssistantTask binds them to both names). */
    public final void setCountdownVisible(boolean visible) {
        setElapsedVisible(visible);
    }

    /** An emphasised message takes the enabled colour, a plain one the disabled colour. */
    public final void setMessageEmphasis(boolean emphasis) {
        updateStatusColor(emphasis);
    }

    /** The message row's source badge, else its state icon: see updateLabel. */
    public final void setMessageIcon(String label, int iconRes) {
        updateLabel(label, iconRes);
    }

    /**
     * Only on a true-to-false change: clears the rejected flag and hands a kind-14 AssistantTask
     * to the service's executor. A RuntimeException from execute, such as a rejected submission,
     * is dropped so the caller keeps going.
     */
    public static void resumeService(OverlayController controller) {
        FlagHolder state = controller.overlayState;
        if (state.flag) {
            state.flag = false;
            PlatformEventRelay binding = controller.serviceBinding;
            if (binding != null) {
                AssistantForegroundService service = binding.service;
                try {
                    service.executor.execute(new AssistantTask(service, 14));
                } catch (RuntimeException e) {
                }
            }
        }
    }

    /**
     * Mirror of resumeService: only on a false-to-true change it sets the rejected flag and hands
     * the service a kind-13 task, dropping any RuntimeException from execute.
     */
    public static void pauseService(OverlayController controller) {
        FlagHolder state = controller.overlayState;
        if (!state.flag) {
            state.flag = true;
            PlatformEventRelay binding = controller.serviceBinding;
            if (binding != null) {
                AssistantForegroundService service = binding.service;
                try {
                    service.executor.execute(new AssistantTask(service, 13));
                } catch (RuntimeException e) {
                }
            }
        }
    }

    /**
     * Switches a LinearLayout child between sharing spare width (width 0, weight 1) and
     * wrap_content (-2, weight 0). Views with other layout params are left alone, and
     * setLayoutParams is called only on a real change, so an unchanged call requests no new
     * layout.
     */
    public static void setWeightedWidth(View view, boolean useWeight) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) params;
                int targetWidth = useWeight ? 0 : -2;
                float targetWeight = useWeight ? 1f : 0f;
                if (lp.width != targetWidth || lp.weight != targetWeight) {
                    lp.width = targetWidth;
                    lp.weight = targetWeight;
                    view.setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * Natural width with no limits from the parent; GONE or null views count as 0.
     */
    public static int measureWidth(View view) {
        if (view == null || view.getVisibility() == View.GONE) {
            return 0;
        }
        // 测量当前文本自然宽度，避免受 weight/固定宽度影响
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredWidth();
    }

    /**
     * isEmpty true hides both views with GONE; false shows both. Either view may be null.
     */
    public static void setPairVisibility(View first, View second, boolean isEmpty) {
        int visibility = isEmpty ? View.GONE : View.VISIBLE;
        if (first != null) {
            first.setVisibility(visibility);
        }
        if (second != null) {
            second.setVisibility(visibility);
        }
    }

    /**
     * Bold spans of the resource text are recoloured black before it goes into the message view.
     */
    public final void showActionMessage(int resId) {
        messageView.setText(SpanHighlighter.recolorBoldSpans(context.getText(resId), context.getColor(R.color.colorBlack)));
    }

    /**
     * Pill (collapsed) and panel (expanded) are shown one at a time; nothing happens until both
     * are bound.
     */
    public final void applyExpandedState() {
        if (pill == null || panel == null) {
            return;
        }
        pill.setVisibility(expanded ? View.GONE : View.VISIBLE);
        panel.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    /**
     * Fits the expanded panel and the label to the screen width minus the left and right insets
     * and both edge margins. At 1080 px wide with no insets and a 36 px margin, maxExpanded is
     * 1008, so an expanded width of 900 stays 900 and one of 1200 becomes 1008.
     */
    public final void updateLayout() {
        if (root == null) {
            return;
        }
        // 获取屏幕尺寸，用于限制悬浮窗展开后的最大宽度
        Point screenSize = getScreenSize();
        if (screenSize == null) {
            return;
        }
        Insets safeInsets = Insets.NONE;
        View safeAreaView = root;
        if (safeAreaView != null) {
            WindowInsetsCompat insets = screenInsets(safeAreaView);
            if (insets != null) {
                // 系统栏与刘海区域
                safeInsets = insets.getInsets(135);
            }
        }
        int cutoutWidth = safeInsets.left + safeInsets.right;
        int maxExpanded = Math.max(0, screenSize.x - cutoutWidth - edgeMargin * 2);
        // A screen no wider than the margins and insets leaves every size as it was.
        if (maxExpanded <= 0) {
            return;
        }

        if (panel != null) {
            int targetExpandedWidth = Math.min(expandedWidth, maxExpanded);
            ViewGroup.LayoutParams expandedParams = panel.getLayoutParams();
            if (expandedParams != null && expandedParams.width != targetExpandedWidth) {
                expandedParams.width = targetExpandedWidth;
                panel.setLayoutParams(expandedParams);
            }

            // Row width inside the panel's padding; the content row, trailing text, secondary text
            // and gaps must fit in it.
            int availableWidth = targetExpandedWidth - rowPadding * 2;
            boolean isLayoutReady = contentRow != null && animating && contentRow.getVisibility() == View.VISIBLE;
            if (isLayoutReady && availableWidth > 0) {
                if (contentRow.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    // 使用自然宽度判断是否需要平分，宽度足够时保持自适应收缩
                    int contentWidth = measureWidth(contentRow);
                    int trailingWidth = measureWidth(trailingText);
                    int secondaryWidth = measureWidth(secondaryText);
                    int gap = innerPadding * 2;
                    // With 868 px available and natural widths 300 + 200 + 350 plus a 32 px gap
                    // (882), the row overflows, so the content row and secondary text split the
                    // width by weight; at 850 they keep wrap_content.
                    boolean needEqualWidth = contentWidth + trailingWidth + secondaryWidth + gap > availableWidth;
                    setWeightedWidth(contentRow, needEqualWidth);
                    setWeightedWidth(secondaryText, needEqualWidth);
                }
            } else {
                // Outside the ready state only the secondary text returns to wrap_content; the
                // content row keeps its last setting.
                setWeightedWidth(secondaryText, false);
            }
        }

        if (maxWidthText != null) {
            int maxTextWidth = Math.min(maxLabelWidth, maxExpanded);
            int iconWidthValue = iconWidth;
            // The label's min and max width are set to 0 while the icon container is measured, so
            // its width is taken without the label's current limits; both are restored afterwards.
            if (labelIconView != null && maxWidthText != null) {
                int oldMaxWidth = maxWidthText.getMaxWidth();
                int oldMinWidth = maxWidthText.getMinWidth();
                maxWidthText.setMaxWidth(0);
                maxWidthText.setMinWidth(0);
                labelIconView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int measuredIconWidth = labelIconView.getMeasuredWidth();
                maxWidthText.setMaxWidth(oldMaxWidth);
                maxWidthText.setMinWidth(oldMinWidth);
                if (measuredIconWidth > 0) {
                    iconWidthValue = measuredIconWidth;
                }
            }
            // 标签宽度扣除图标宽度
            int textWidth = Math.max(0, maxTextWidth - iconWidthValue);
            if (maxWidthText.getMaxWidth() != textWidth) {
                maxWidthText.setMaxWidth(textWidth);
            }
            if (maxWidthText.getMinWidth() != textWidth) {
                maxWidthText.setMinWidth(textWidth);
            }
        }
    }

    /**
     * Moves the window to the given point. A failed updateViewLayout means the window is gone: the
     * view is detached and removed, the rejected flag is set and everything is released, so a
     * later show must build a new window.
     */
    public final void moveTo(Point point) {
        if (root == null) {
            return;
        }
        if (layoutParams == null || windowManager == null) {
            return;
        }
        // The params take the new position before the attached-view check, so it is kept even when
        // no view is attached.
        layoutParams.x = point.x;
        layoutParams.y = point.y;
        AtomicReference atomic = attachedView;
        if (atomic == null) {
            return;
        }
        Object current = atomic.get();
        if (current != null) {
            try {
                windowManager.updateViewLayout((View) current, layoutParams);
            } catch (RuntimeException error) {
                // Clears the reference only while it still holds the failed view; if another view
                // was attached meanwhile, that one stays.
                while (!atomic.compareAndSet(current, null)) {
                    if (atomic.get() != current) {
                        break;
                    }
                }
                try {
                    // removeView may fail as well; cleanup continues anyway.
                    windowManager.removeView((View) current);
                } catch (RuntimeException ex) {
                    // 失败不影响流程。
                }
                try {
                    pauseService(this);
                } catch (RuntimeException ex) {
                    // 监听状态异常不能阻断窗口清理。
                }
                release();
                return;
            }
            try {
                // A successful update clears any earlier rejected flag.
                resumeService(this);
            } catch (RuntimeException ex) {
            }
        }
    }

    /**
     * Does nothing until the message view is bound.
     */
    public final void updateStatusColor(boolean useGren) {
        if (messageView == null) {
            return;
        }
        int colorRes = useGren ? R.color.overlayEnableBackgroundColor : R.color.overlayDisableBackgroundColor;
        messageView.setTextColor(context.getColor(colorRes));
    }

    /**
     * A non-empty label shows the badge and hides the state icon: "assistant" in any case picks
     * the assistant text, background and colour, any other text the third-party set. A null or
     * empty label hides the badge and shows the icon only when stateIconRes is non-zero.
     */
    public final void updateLabel(String statusMessage, int stateIconRes) {
        if (statusMessage != null && !statusMessage.isEmpty()) {
            if (iconView != null) {
                iconView.setVisibility(View.GONE);
            }
            if (labelBadge != null) {
                labelBadge.setVisibility(View.VISIBLE);
                boolean isAssistant = "assistant".equalsIgnoreCase(statusMessage);
                int labelTextRes = isAssistant ? R.string.app_platform_assistant : R.string.app_platform_third_party;
                int labelBgRes = isAssistant ? R.drawable.overlay_label_bg_assistant : R.drawable.overlay_label_bg_third_party;
                int labelTextColorRes = isAssistant ? R.color.overlayAssistantTextColor : R.color.overlayThirdPartyTextColor;
                labelBadge.setText(labelTextRes);
                labelBadge.setBackgroundResource(labelBgRes);
                labelBadge.setTextColor(context.getColor(labelTextColorRes));
            }
            return;
        }
        if (labelBadge != null) {
            labelBadge.setVisibility(View.GONE);
        }
        if (iconView != null) {
            iconView.setVisibility(stateIconRes == 0 ? View.GONE : View.VISIBLE);
            if (stateIconRes != 0) {
                iconView.setImageResource(stateIconRes);
            }
        }
    }

    /**
     * Resets timers and drops all view references and window params; it does not remove the view
     * from the WindowManager, which hide and moveTo do first. Calling it twice is harmless, since
     * each step checks root or only sets fields.
     */
    public final void release() {
        labelVisible = false;
        stopPulse();
        elapsedStartMillis = 0L;
        if (root != null) {
            // Callbacks were posted on root, so they must be removed before it is cleared.
            root.removeCallbacks(updateTask);
        }
        elapsedTicking = false;
        if (root != null) {
            root.removeCallbacks(elapsedTick);
        }
        if (root != null) {
            root.removeCallbacks(hideTask);
        }
        if (root != null) {
            root.removeCallbacks(countdownTick);
        }
        // Cleared only after the callbacks above, since removeCallbacks needs the view they were
        // posted on.
        root = null;
        // The reference alone is cleared; the window itself stays as it was.
        attachedView.set(null);
        pill = null;
        labelIconView = null;
        panel = null;
        stopView = null;
        pauseView = null;
        statusDot = null;
        maxWidthText = null;
        spacerView = null;
        titleView = null;
        timerCompactText = null;
        bottomDivider = null;
        closeButton = null;
        captionText = null;
        elapsedText = null;
        controlsView = null;
        labelBadge = null;
        messageView = null;
        statusContainer = null;
        iconView = null;
        contentContainer = null;
        contentRow = null;
        rowSpacer = null;
        rowDivider = null;
        summaryText = null;
        trailingText = null;
        trailingContainer = null;
        secondaryText = null;
        secondaryContainer = null;
        headerText = null;
        footerText = null;
        tipsShown = false;
        countdown = 0L;
        dragHandle = card = body = collapsedChip = chip = chipIcon = messageRow = footer = null;
        toggleButton = toggleIcon = toggleDivider = finishDivider = settingsDivider = null;
        connectPanel = connectLiveDivider = null;
        collapsedChipText = collapsedChipDetail = chipText = chipDetail = toggleText = null;
        finishButton = settingsButton = timeoutButton = connectTitle = connectScheme = connectWaited = null;
        connectAction = connectLiveAction = connectCancel = null;
        connectHighlighted = false;
        tipText = null;
        hintText = null;
        detailText = null;
        detailContainer = null;
        extraText = null;
        // With the params gone, handleTouch returns false and moveTo returns early until a new
        // window is set up.
        layoutParams = null;
        lastLayout = null;
        lastLandscape = null;
        dragging = false;
        updateScheduled = false;
        forceUpdate = false;
    }

    /**
     * Builds the platform label plus how long the live session has run. For 45 s the seconds
     * string is used, for 90 s minutes 1 and seconds 30, for 3700 s hours 1 and minutes 1. With no
     * start time only the label is returned, and with no context or no label resource an empty
     * string.
     */
    public final String elapsedText() {
        long elapsed;
        // -1 marks a timer that never started, which yields the bare label with no duration.
        // liveStartTime is the wall-clock start the service hands over.
        if (liveStartTime > 0L) {
            // A start in the future gives 0 rather than a negative duration.
            elapsed = Math.max(0L, System.currentTimeMillis() - liveStartTime);
        } else {
            elapsed = -1L;
        }
        int labelRes = PlatformLabels.labelResFor(platform == null ? labelKey : platform.code);
        Context context = this.context;
        String duration = "";
        if (context != null && labelRes != 0) {
            String label = context.getString(labelRes);
            if (elapsed >= 0L) {
                long seconds = elapsed / 1000L;
                if (seconds < 60L) {
                    duration = context.getString(2131886596, seconds);
                } else {
                    long hours = seconds / 3600L;
                    long minutes = seconds % 3600L / 60L;
                    long remainSeconds = seconds % 60L;
                    if (hours > 0L) {
                        duration = context.getString(2131886594, hours, minutes);
                    } else {
                        duration = context.getString(2131886595, minutes, remainSeconds);
                    }
                }
            }
            if (duration.isEmpty()) {
                return label;
            }
            // Label and duration are joined through a single format string.
            return context.getString(2131886588, label, duration);
        }
        return "";
    }

    /**
     * Turns a gesture into a drag of the window or a click. While layoutParams is set, DOWN, MOVE,
     * UP and CANCEL are consumed (true); any other action, or no window, returns false.
     */
    public final boolean handleTouch(MotionEvent event, OverlayTask click) {
        if (layoutParams != null) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                startX = layoutParams.x;
                startY = layoutParams.y;
                // Each new press starts as a possible click.
                dragging = false;
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                if (dragging) {
                    // The end of a drag snaps and saves the position instead of clicking.
                    snapAndSavePosition();
                } else if (click != null) {
                    click.run();
                }
                dragging = false;
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                if (!dragging) {
                    float dx = event.getRawX() - touchDownX;
                    float dy = event.getRawY() - touchDownY;
                    float slop = touchSlop;
                    // With slop 24 the threshold is 576: a move of (10, 20) gives 500 and is still
                    // a click, (20, 20) gives 800 and starts a drag. Once dragging, later moves
                    // skip this check.
                    if (!(dy * dy + dx * dx > slop * slop)) {
                        return true;
                    }
                }
                dragging = true;
                // Bounds are null when root cannot be measured or the screen size is unknown; the
                // gesture stays a drag but the window does not move.
                LayoutBounds bounds = currentBounds();
                if (bounds != null) {
                    lastLayout = bounds;
                    lastLandscape = bounds.isLandscape();
                    float downX = touchDownX;
                    float downY = touchDownY;
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    // New position is the start position plus the pointer's raw delta, clamped to
                    // the bounds.
                    moveTo(ActivityHelper.clampPoint(bounds, Math.round(rawX - downX) + startX,
                            Math.round(rawY - downY) + startY));
                }
                return true;
            }
            // A cancelled drag is saved like a finished one, but a cancel never clicks.
            if (action == MotionEvent.ACTION_CANCEL) {
                if (dragging) {
                    snapAndSavePosition();
                }
                dragging = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the timers and removes the attached view; getAndSet lets only one caller remove a
     * given view. Failure sets the rejected flag, success clears it, and release runs in both
     * cases.
     */
    public final void hide() {
        stopPulse();
        elapsedStartMillis = 0L;
        if (root != null) {
            root.removeCallbacks(updateTask);
        }
        elapsedTicking = false;
        if (root != null) {
            root.removeCallbacks(elapsedTick);
        }
        if (attachedView.get() != null && windowManager != null) {
            Object current = attachedView.getAndSet(null);
            if (current != null) {
                try {
                    windowManager.removeView((View) current);
                } catch (RuntimeException error) {
                    try {
                        pauseService(this);
                    } catch (RuntimeException ex) {
                    }
                    release();
                    return;
                }
                try {
                    resumeService(this);
                } catch (RuntimeException ex) {
                }
            }
        }
        release();
    }

    /**
     * Clamps the current position, moves there and stores the anchor of the clamped point under
     * the current orientation's keys. apply() writes in the background.
     */
    public final void snapAndSavePosition() {
        LayoutBounds bounds = currentBounds();
        if (bounds != null && layoutParams != null) {
            lastLayout = bounds;
            lastLandscape = bounds.isLandscape();
            Point position = ActivityHelper.clampPoint(bounds, layoutParams.x, layoutParams.y);
            moveTo(position);
            boolean landscape = bounds.isLandscape();
            FloatPoint relative = ActivityHelper.anchorFor(bounds, position.x, position.y);
            prefs.prefs.edit().putFloat(landscape ? OVERLAY_KEY_LANDSCAPE_X : OVERLAY_KEY_PORTRAIT_X, relative.x)
                    .putFloat(landscape ? OVERLAY_KEY_LANDSCAPE_Y : OVERLAY_KEY_PORTRAIT_Y, relative.y)
                    .putBoolean(landscape ? OVERLAY_KEY_LANDSCAPE_SET : OVERLAY_KEY_PORTRAIT_SET, true).apply();
        }
    }

    /**
     * Shows time since elapsedStartMillis as mm:ss below an hour and h:mm:ss above it: 125 s gives
     * 02:05, 3725 s gives 1:02:05. A clock earlier than the base shows 00:00. It does not
     * reschedule itself.
     */
    public final void updateElapsedTime() {
        if (elapsedStartMillis > 0L) {
            long elapsed = SystemClock.elapsedRealtime() - elapsedStartMillis;
            long seconds = elapsed <= 0L ? 0L : elapsed / 1000L;
            long hours = seconds / 3600L;
            long minutes = seconds % 3600L / 60L;
            long remainSeconds = seconds % 60L;
            String time;
            if (hours <= 0L) {
                time = String.format(Locale.US, "%02d:%02d", minutes, remainSeconds);
            } else {
                time = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, remainSeconds);
            }
            String description = context.getString(2131887714, time);
            if (elapsedText != null) {
                elapsedText.setText(time);
                elapsedText.setContentDescription(description);
            }
            if (timerCompactText != null) {
                timerCompactText.setText(time);
                timerCompactText.setContentDescription(description);
            }
        }
    }

    /**
     * Before the first layout pass root has no size, so it is measured unconstrained. Null when
     * there is no root, no WindowManager, no positive size or no screen size.
     */
    public final LayoutBounds currentBounds() {
        if (root != null && windowManager != null) {
            int width = root.getWidth();
            int height = root.getHeight();
            if (width <= 0 || height <= 0) {
                root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                width = root.getMeasuredWidth();
                height = root.getMeasuredHeight();
            }
            if (width > 0 && height > 0) {
                Point screenSize = getScreenSize();
                if (screenSize != null) {
                    Insets safeInsets = Insets.NONE;
                    View safeAreaView = root;
                    if (safeAreaView != null) {
                        WindowInsetsCompat insets = screenInsets(safeAreaView);
                        if (insets != null) {
                            safeInsets = insets.getInsets(135);
                        }
                    }
                    return new LayoutBounds(screenSize.x, screenSize.y, safeInsets.left, safeInsets.top, safeInsets.right,
                            safeInsets.bottom, width, height, edgeMargin);
                }
            }
        }
        return null;
    }

    /**
     * The screen's insets (from API 30 those of the window metrics, as getScreenSize reads its size). The overlay
     * window's own insets follow where the window stands, so each move would change the bounds and the layout pass
     * (OverlayTask kind 1) would move the window again, without end.
     */
    public final WindowInsetsCompat screenInsets(View view) {
        return Build.VERSION.SDK_INT >= 30
                ? WindowInsetsCompat.toWindowInsetsCompat(windowManager.getCurrentWindowMetrics().getWindowInsets(), view)
                : ViewCompat.getRootWindowInsets(view);
    }

    /**
     * From API 30 the bounds of the current window metrics, before it the default display's real
     * size, which includes the system bars. Null when there is no WindowManager or display.
     */
    public final Point getScreenSize() {
        WindowManager wm = windowManager;
        if (wm != null) {
            if (Build.VERSION.SDK_INT >= 30) {
                Rect bounds = wm.getCurrentWindowMetrics().getBounds();
                return new Point(bounds.width(), bounds.height());
            }
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                Point point = new Point();
                display.getRealSize(point);
                return point;
            }
        }
        return null;
    }

    /**
     * Coalesces layout requests: the first call posts the kind-1 task on root, and later calls
     * until updateScheduled is cleared only OR in force. Without root nothing happens.
     */
    public final void scheduleUpdate(boolean force) {
        View view = root;
        if (view != null) {
            forceUpdate = forceUpdate || force;
            if (!updateScheduled) {
                updateScheduled = true;
                view.post(hideTask);
            }
        }
    }

    /**
     * Asks the foreground service to stop, passing the choice as the finish_choice extra; the
     * application context is used so the call is not tied to the overlay's context.
     */
    public final void finishAssistant(String choice) {
        Context context = appContext;
        context.startService(new Intent(context, AssistantForegroundService.class)
                .setAction("com.obtaza.ailive.action.STOP")
                .putExtra("finish_choice", choice));
    }

    public final void showStatusMessage(String label) {
        // Trimming makes a whitespace-only label count as empty; statusMessageAt restarts only on a
        // real change and is 0 for an empty label.
        String trimmed = label == null ? "" : label.trim();
        if (!trimmed.equals(statusMessage)) {
            statusMessageAt = trimmed.isEmpty() ? 0L : SystemClock.elapsedRealtime();
        }
        statusMessage = trimmed;
    }

    /**
     * A code of 0 becomes 1 and goes into both finishChoiceCode and recoveryKind; the flag sets
     * both finishChoiceFlag and staleBuffer. Null text becomes empty and other text is trimmed.
     */
    public final void setFinishChoice(int code, String text, boolean flag) {
        finishChoiceCode = recoveryKind = code == 0 ? 1 : code;
        finishChoiceText = text == null ? "" : text.trim();
        finishChoiceFlag = staleBuffer = flag;
    }

    public final void setElapsedVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (elapsedText != null) {
            elapsedText.setVisibility(visibility);
        }
        if (timerCompactText != null) {
            timerCompactText.setVisibility(visibility);
        }
    }

    /**
     * Cancels the pulse animation and sets the status dot back to full alpha, so a pulse stopped
     * mid-fade does not leave it dimmed.
     */
    public final void stopPulse() {
        if (pulse != null) {
            pulse.cancel();
            pulse = null;
        }
        if (statusDot != null) {
            statusDot.setAlpha(1.0F);
        }
    }
}
