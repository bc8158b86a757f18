/*
 * Runs one of several jobs against the assistant foreground service, and the integer mode fixed at
 * construction picks which one. Mode 6 rebuilds the floating overlay from the service's channel
 * snapshot. The first time, it inflates and attaches the window; after that it rebinds the chip,
 * title, message, buttons, countdown and status dot from one mapped session status. The other
 * modes do the following: resume, pause or skip speech; recreate the overlay and keep its anchor;
 * start and tick the sound-output monitor; throttle early heartbeats; advance the finish
 * scheduler; react to the network coming back; and add or remove an overlay-rejected hint in the
 * channel config. The task holds only the service and the mode, and all the state it reads and
 * writes lives on the service and its OverlayController.
 */
package app.live;

import app.util.EnumOrdinals;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtaza.ailive.AssistantForegroundService;

import app.common.ItemFactory;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Each instance is a single-purpose job that can be posted to a handler or executor. Repeated
 * posting reruns the same branch against whatever the service holds at that moment.
 */
public final class AssistantTask implements Runnable {
    /**
     * Selects the branch in run. Values 0 through 14 have their own cases, and any other value
     * starts the comment collector.
     */
    public final int mode;

    public final AssistantForegroundService service;

    /**
     * The task is bound to one service for its whole life, and each run reads that service's
     * fields fresh rather than caching them here.
     */
    public AssistantTask(AssistantForegroundService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    /**
     * Always builds mode 3, which replaces the overlay. The Configuration argument is not stored
     * or read.
     */
    public AssistantTask(AssistantForegroundService service, Configuration configuration) {
        this.mode = 3;
        this.service = service;
    }

    /**
     * Builds the overlay's visible state in a fixed order. It decides whether anything should show
     * at all, reports any permission change, copies platform, account, start time and alert into
     * the controller, inflates and attaches the window on first use, and then binds every view
     * from one mapped status. It edits views directly, so it needs the thread that owns them.
     */
    private void refreshOverlay() {

        // Without a controller there is nothing to hide or fill, so the refresh does nothing.
        if (service.overlay == null) {

            return;

        }

        // The snapshot is read once into a local, so every later check uses the same object even
        // if the service field is replaced during the refresh.
        final ChannelConfig snapshot = service.channelConfig;

        // Nothing further is derived from a null snapshot; a null display forces the hide branch
        // below.
        final ChannelConfig display = snapshot == null ? null : service.resolveDisplayConfig(snapshot);

        // The connect stamp holds a deadline in elapsedRealtime milliseconds together with the
        // host text it was issued for.
        final StampedText stamp = service.connectStamp;

        // A running service with a known session id keeps the overlay eligible regardless of the
        // connecting checks.
        final boolean reconnectVisible = service.running && !service.sessionId.isEmpty();

        // The two connecting checks below both require the display's state name to be a starting
        // state.
        final boolean connectingVisible = display != null && ViewUtils.isStartingState(display.name);

        // Visible while the stamp deadline is still ahead and the host agrees. For example, with a
        // deadline of 5000 and a clock of 4000 this is true when the display host, the stamp text,
        // or both are empty, or when they are equal.
        final boolean connectingByStamp =
                stamp != null && SystemClock.elapsedRealtime() < stamp.timestampMillis && connectingVisible
                        && (display.host.isEmpty() || stamp.text.isEmpty()
                        || stamp.text.equals(display.host));

        // Covers a session the service is still waiting for. The session id must be empty or match
        // the display host, unless the display host itself is empty.
        final boolean connectingForSession =
                service.awaitingSession && connectingVisible
                        && (service.sessionId.isEmpty()
                        || display.host.isEmpty()
                        || service.sessionId.equals(display.host));

        /* A pending confirmation or relaunch prompt owns the overlay; without anything to show it is hidden. */

        if (service.confirmPromptShown || service.relaunchPromptShown || display == null
                || (!reconnectVisible && !connectingByStamp && !connectingForSession)) {

            service.overlay.hide();

            return;

        }

        // Permission is read live on each refresh because the user can revoke it at any time from
        // system settings.
        final boolean overlayAllowed = Settings.canDrawOverlays(service);

        // Only a change is reported, through stateExecutor. A rejected submission is dropped; if
        // overlayPermitted stays stale as a result, the next refresh sees the mismatch and reports
        // it again.
        if (overlayAllowed != service.overlayPermitted) {

            try {

                service.stateExecutor.execute(
                        new BooleanCallTask(
                                service,
                                overlayAllowed,
                                1));

            } catch (final RejectedExecutionException _) {
            }

        }

        // Even an eligible overlay is hidden without permission, in debug mode, outside an active
        // state for the display's name and secure flag, or while the global OverlayGate is set.
        if (!overlayAllowed || display.debug
                || !ViewUtils.isActiveState(display.name, display.secure) || OverlayGate.disabled) {

            service.overlay.hide();

            return;

        }

        final OverlayController controller = service.overlay;

        // A missing platform falls back to the default platform constant, so later calls such as
        // isWechatChannels always have a receiver.
        controller.platform = service.platform == null ? Platform.DOUYIN : service.platform;

        // The account name is taken only when the service has an account object. A null name
        // becomes empty, and the value is trimmed before it is stored.
        final String account = service.account == null ? "" : service.accountName;

        controller.accountName = account == null ? "" : account.trim();

        // A negative start time is clamped to 0. The elapsed tick below treats 0 as unknown and
        // does not re-arm itself.
        controller.liveStartTime = Math.max(0L, service.liveStartTime);

        // An alert value of 0 is stored as 1, the value the sound tick logs as NONE. This way,
        // unset and no alert behave the same in the checks against 1 below.
        controller.shownAlert = service.shownAlert == 0 ? 1 : service.shownAlert;

        // label is the same controller as controller; the rest of the method works through label.
        final OverlayController label = service.overlay;

        final ViewManager manager = label.windowManager;

        final Context context = label.context;

        // A second permission check runs against the application context, and a missing window
        // manager also hides the overlay, because addView and later updates need both.
        if (!Settings.canDrawOverlays(label.appContext) || manager == null) {

            label.hide();

            return;

        }

        // Views are looked up only when the root is first created and are then cached on the
        // controller, so later refreshes only rebind text, visibility and backgrounds.
        if (label.root == null) {

            // Inflating with a null parent and attach false leaves the window layout params below
            // as the only sizing rules for the root.
            label.root = LayoutInflater.from(new ContextThemeWrapper(context, 2131952311))
                    .inflate(2131558600, null, false);

            label.panel = label.root.findViewById(2131363406);

            label.pill = label.root.findViewById(2131363405);

            label.card = label.root.findViewById(2131363391);

            label.dragHandle = label.root.findViewById(2131363389);

            label.body = label.root.findViewById(2131363404);

            label.statusDot = label.root.findViewById(2131363418);

            label.titleView = (TextView) label.root.findViewById(2131363407);

            label.collapsedChip = label.root.findViewById(2131363344);

            label.collapsedChipText = (TextView) label.root.findViewById(2131363346);

            label.collapsedChipDetail = (TextView) label.root.findViewById(2131363345);

            label.chip = label.root.findViewById(2131363420);

            label.chipIcon = label.root.findViewById(2131363421);

            label.chipText = (TextView) label.root.findViewById(2131363422);

            label.chipDetail = (TextView) label.root.findViewById(2131363419);

            // The chip details are the overlay's elapsed-time views (OverlayController.setElapsedVisible).
            label.elapsedText = label.chipDetail;

            // The compact timer shares the collapsed chip's detail view, just as elapsedText
            // shares the expanded chip detail. Text written to either alias therefore appears in
            // the chip.
            label.timerCompactText = label.collapsedChipDetail;

            label.messageRow = label.root.findViewById(2131363417);

            label.labelBadge = (TextView) label.root.findViewById(2131363416);

            label.messageView = (TextView) label.root.findViewById(2131363415);

            label.footer = label.root.findViewById(2131363414);

            label.iconView = (ImageView) label.root.findViewById(2131363347);

            label.closeButton = label.root.findViewById(2131363388);

            label.toggleButton = label.root.findViewById(2131363410);

            label.toggleIcon = label.root.findViewById(2131363412);

            label.toggleDivider = label.root.findViewById(2131363411);

            label.toggleText = (TextView) label.root.findViewById(2131363413);

            label.finishButton = (TextView) label.root.findViewById(2131363408);

            label.finishDivider = label.root.findViewById(2131363409);

            label.settingsButton = (TextView) label.root.findViewById(2131364182);

            label.settingsDivider = label.root.findViewById(2131364183);

            label.timeoutButton = (TextView) label.root.findViewById(2131363423);

            label.connectPanel = label.root.findViewById(2131363395);

            label.connectTitle = (TextView) label.root.findViewById(2131363396);

            label.connectScheme = (TextView) label.root.findViewById(2131363397);

            // Starting at false means the card background is first swapped when a refresh arrives
            // in the connecting state, because the swap below runs only when the flag differs.
            label.connectHighlighted = false;

            label.connectWaited = (TextView) label.root.findViewById(2131363394);

            label.connectAction = (TextView) label.root.findViewById(2131363402);

            label.connectLiveAction = (TextView) label.root.findViewById(2131363401);

            label.connectLiveDivider = label.root.findViewById(2131363393);

            label.connectCancel = (TextView) label.root.findViewById(2131363400);

            // Separate touch handlers take the drag handle (kind 0) and the collapsed pill (kind
            // 1), and both are bound to this controller.
            label.dragHandle.setOnTouchListener(new TouchHandler(0, label));

            label.pill.setOnTouchListener(new TouchHandler(1, label));

            // Close, settings and the connect actions are null-checked because the layout may lack
            // them. The finish, toggle and timeout buttons are used without a check.
            if (label.closeButton != null) {

                // Each button gets its own action code on one listener class: 7 close, 0 finish, 1
                // toggle, 2 settings, 3 timeout, 4 and 5 the connect actions, and 6 connect
                // cancel.
                label.closeButton.setOnClickListener(new HomeActionListener(label, 7));

            }

            label.finishButton.setOnClickListener(new HomeActionListener(label, 0));

            label.finishButton.setContentDescription(context.getString(2131887685));

            label.toggleButton.setOnClickListener(new HomeActionListener(label, 1));

            if (label.settingsButton != null) {

                label.settingsButton.setOnClickListener(new HomeActionListener(label, 2));

            }

            label.timeoutButton.setOnClickListener(new HomeActionListener(label, 3));

            label.timeoutButton.setContentDescription(context.getString(2131887711));

            if (label.connectAction != null) {

                label.connectAction.setOnClickListener(new HomeActionListener(label, 4));

            }

            if (label.connectLiveAction != null) {

                label.connectLiveAction.setOnClickListener(new HomeActionListener(label, 5));

            }

            if (label.connectCancel != null) {

                label.connectCancel.setOnClickListener(new HomeActionListener(label, 6));

            }

            label.root.setOnApplyWindowInsetsListener(new WindowInsetsListener(label));

            // The layout-change listener receives the service's main handler and the controller's
            // hideTask, so the task is scheduled from layout changes.
            label.root.addOnLayoutChangeListener(new LayoutChangeListener(service.mainHandler, label.hideTask));

            // The saved expanded or collapsed form is applied before the view is attached, so the
            // first attached frame already matches it.
            label.applyExpandedState();

            // Both dimensions wrap content, and the window starts at offset 0,0 from its gravity
            // corner. These params are kept on the controller and read back by mode 3 when the
            // overlay is recreated.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(-2, -2, 2038, 296, -3);

            params.gravity = 8388659;

            params.x = 0;

            params.y = 0;

            label.layoutParams = params;

            final View root = label.root;

            final AtomicReference attached = label.attachedView;

            // The view is attached only when both the root and the attached-view reference exist.
            // After a successful addView, the reference records which view the window manager
            // holds.
            if (root != null && attached != null) {

                try {

                    // addView can throw if the system refuses the window. The catch clears the
                    // reference, releases the controller, pauses the service through
                    // OverlayController and returns, so nothing below is bound to an unattached
                    // view.
                    manager.addView(root, params);

                    attached.set(root);

                } catch (final RuntimeException _) {

                    /* Clear the reference only while it still points at the view that failed to attach. */

                    while (!attached.compareAndSet(root, null) && attached.get() == root) {
                    }

                    try {

                        label.release();

                    } catch (final RuntimeException _) {
                    }

                    OverlayController.pauseService(label);

                    return;

                }

                try {

                    // After a successful attach the service is resumed through the controller, and
                    // a failure there is swallowed so the refresh still binds the views.
                    OverlayController.resumeService(label);

                } catch (final RuntimeException _) {
                }

            }

            // Requests insets so the listener installed above runs once for the newly attached
            // root.
            label.root.requestApplyInsets();

        }

        final String channel = display.name;

        final String message = display.fragment;

        final long retry = display.timeoutMillis;

        final boolean live = display.enabled;

        final boolean required = display.visible;

        final String hint = display.url;

        final boolean connecting = display.active;

        // Terminal and starting states are computed once from the state name and steer both the
        // error text and the message branch.
        final boolean finished = ViewUtils.isTerminalState(channel);

        final boolean processing = ViewUtils.isStartingState(channel);

        // The error text exists only in a terminal state and is the first non-blank of url, token
        // and scheme. In any other state it is empty.
        final String error = finished
                ? ViewUtils.firstNonBlank(hint, display.token, display.scheme, hint)
                : "";

        // The fallback title text depends on the state. A terminal state uses the trimmed hint, or
        // the error when the hint is empty. Debug and required states use fixed strings. In any
        // other state the untrimmed hint is used, which the running-state rules below may replace.
        String input = hint == null ? "" : hint.trim();

        if (finished) {

            if (input.isEmpty()) {

                input = error;

            }

        } else if (display.debug) {

            input = context.getString(2131887978);

        } else if (required) {

            input = context.getString(2131887892);

        } else {

            final boolean domestic = ViewUtils.isRunningState(channel);

            final String emptyHint = context.getString(2131887938);

            final String cachedChannelName = context.getString(2131887965);

            final String cachedUrlHint = context.getString(2131887967);

            // Two key and text pairs from resources. The display fragment is matched against each
            // key to choose replacement text.
            final DistributorInfo[] items = new DistributorInfo[]{
                    new DistributorInfo(context.getString(2131887935),
                            context.getString(2131887966),
                            (byte) 0),
                    new DistributorInfo(context.getString(2131887924),
                            context.getString(2131887964),
                            (byte) 0)
            };

            final String fallbackUrl = hint == null ? "" : hint;

            input = fallbackUrl;

            // Outside a running state the input stays the raw hint. Inside one, live, the
            // empty-hint message, or a matching key each selects different text.
            if (domestic) {

                if (live) {

                    input = cachedChannelName != null ? cachedChannelName : fallbackUrl;

                } else if (emptyHint.equals(message)) {

                    input = cachedUrlHint != null ? cachedUrlHint : fallbackUrl;

                } else {

                    /* The first entry whose key matches supplies the text; a missing text keeps the fallback. */

                    for (final DistributorInfo item : items) {

                        if (item != null && item.key != null && item.key.equals(message)) {

                            if (item.token != null) {

                                input = item.token;

                            }

                            break;

                        }

                    }

                }

            }

        }

        // The mapped status drives everything below. The sound tick logs its values as 1
        // NO_SESSION, 2 PREPARING, 3 LIVE, 4 PAUSED, 5 SILENCED, 6 RECONNECTING, 7 FAULTED, 8
        // FINISHING, 9 STOPPING and 10 UNVERIFIED.
        final int mapped = ViewUtils.mapSessionStatus(display);

        // True when the sound tick has raised an alert (shownAlert not 1) while the session is
        // PREPARING or LIVE. Alerts in other stages do not take over the overlay.
        final boolean launchingReconnect = label.shownAlert != 1
                && (mapped == 3 || mapped == 2);

        // Completing never overlaps the alert case. It needs a recoveryKind other than 1, a
        // non-zero status, and a status ordinal equal to 2.
        final boolean completing = !launchingReconnect
                && label.recoveryKind != 1
                && mapped != 0
                && EnumOrdinals.ordinal(mapped) == 2;

        final ViewStyle chip;

        // An alert of 3 (logged as ROUTE_CHANGED) gets one chip text, and any other alert value,
        // such as 2 for SILENT, gets the other.
        if (launchingReconnect) {

            chip = ViewStyle.ofPrimary(
                    switch (label.shownAlert) {
                        case 3 -> 2131888068;
                        default -> 2131888065;
                    });

        } else {

            final int lastN = label.reconnectTier;

            final int actionMode = label.recoveryKind;

            ViewStyle actionChip = null;

            // Only recovery kinds other than 0 and 1 produce an action chip. When there is none,
            // the status-based chip below is used.
            if (completing && actionMode != 0 && actionMode != 1) {

                switch (EnumOrdinals.ordinal(actionMode)) {

                    case 1 -> actionChip = ViewStyle.ofSecondary(2131888428);

                    case 2 -> actionChip = ViewStyle.ofSecondary(2131888427);

                    case 3 -> actionChip = ViewStyle.ofPrimary(2131888426);

                    default -> {
                    }

                }

            }

            // The status chip is chosen by the ordinal of the mapped status. The sixth ViewStyle
            // argument is the count, which later selects the pill background.
            chip = actionChip != null
                    ? actionChip
                    : switch (EnumOrdinals.ordinal(mapped)) {

                        case 1 -> ViewStyle.ofSecondary(2131887705);

                        case 3 -> new ViewStyle(2131887704,
                                0,
                                2131231263,
                                2131100626,
                                2131231248,
                                1);

                        case 5, 6 -> ViewStyle.ofPrimary(2131887622);

                        case 4 -> ViewStyle.ofPrimary(2131887623);

                        case 7 -> ViewStyle.ofSecondary(2131887701);

                        // The PREPARING chip depends on reconnectTier. Tier 0 shows a plain style
                        // with count 1. Tiers 1, 2 and 3 put 30, 10 or 3 into the second argument
                        // and use count 2. Any other tier throws a NullPointerException.
                        case 2 -> {

                            final int waitMin;

                            switch (lastN) {

                                case 0 -> waitMin = -1;

                                case 1 -> waitMin = 30;

                                case 2 -> waitMin = 10;

                                case 3 -> waitMin = 3;

                                default -> throw new NullPointerException();

                            }

                            yield waitMin < 0
                                    ? new ViewStyle(2131887702,
                                    0,
                                    2131231262,
                                    2131100617,
                                    2131231250,
                                    1)
                                    : new ViewStyle(2131887621,
                                    waitMin,
                                    2131231261,
                                    2131100624,
                                    2131231247,
                                    2);

                        }

                        case 8 -> new ViewStyle(2131887707, 0,
                                2131231263, 2131100626, 2131231248, 1);

                        default -> new ViewStyle(2131887708, 0, 2131231263,
                                2131100626, 2131231248, 1);

                    };

        }

        // The same style goes to both the expanded chip and the collapsed chip, where the status
        // dot plays the icon role, so the two forms always agree.
        ViewUtils.bindChipStyle(
                label.context,
                label.chipText,
                label.chip,
                label.chipIcon,
                label.chipDetail,
                chip);

        ViewUtils.bindChipStyle(
                label.context,
                label.collapsedChipText,
                label.collapsedChip,
                label.statusDot,
                label.collapsedChipDetail,
                chip);

        // The pill background follows the chip count ordinal: 1 and 2 have their own drawables,
        // and any other value uses a default.
        if (label.pill != null) {

            final int role = EnumOrdinals.ordinal(chip.count);

            final int appearance;

            appearance = switch (role) {

                case 1 -> 2131231122;

                case 2 -> 2131231123;

                default -> 2131231241;

            };

            label.pill.setBackgroundResource(appearance);

        }

        // A message counts as a URL only when it is non-empty and differs from the empty-hint
        // string that the running-state branch above also compares against.
        final boolean hasUrl = !message.isEmpty()
                && !message.equals(context.getString(2131887938));

        // PAUSED is always an error state. SILENCED is an error only when no URL is present.
        final boolean statusError = mapped == 4
                || (mapped == 5 && !hasUrl);

        // A terminal state shows the error text as title and message, except in SILENCED.
        final boolean urlRequired = finished && mapped != 5;

        // The title follows a fixed precedence. The terminal error comes first, then the alert
        // text, then the recovery text. After those come the account-specific PREPARING label, the
        // per-status label, and finally the display query or the computed input.
        if (label.titleView != null) {

            if (urlRequired) {

                label.titleView.setText(error);

            } else if (launchingReconnect) {

                label.titleView.setText(label.shownAlert == 3 ? 2131888067 : 2131888064);

            } else if (completing) {

                final int recoveryTone = EnumOrdinals.ordinal(label.recoveryKind);

                label.titleView.setText(switch (recoveryTone) {
                    default -> 2131888423;
                    case 2 -> 2131888422;
                    case 3 -> 2131888421;
                });

            } else {

                // A non-zero resource from progressLabelRes replaces the generic PREPARING title.
                // Zero means no specific label exists for this account.
                final int specificRes = mapped == 2
                        ? ViewUtils.progressLabelRes(label.accountName)
                        : 0;

                if (specificRes != 0) {

                    label.titleView.setText(specificRes);

                } else {

                    final Integer channelRes =
                            switch (EnumOrdinals.ordinal(mapped)) {
                                case 1 -> 2131887695;
                                case 3 -> 2131887617;
                                case 5, 6 -> 2131887616;
                                case 4 -> 2131887618;
                                default -> null;
                            };

                    if (channelRes != null) {

                        label.titleView.setText(channelRes.intValue());

                    } else {

                        final String detail = display.query;

                        // The query wins unless the status is an error or the query is empty, in
                        // which case the input chosen earlier is shown.
                        label.titleView.setText(!statusError && detail != null && !detail.isEmpty()
                                ? detail
                                : input);

                    }

                }

            }

        }

        // When required, the timeout text uses the retry value. For example, a retry of 15 is
        // formatted into the pattern, while 0 or less uses the unlimited string. When not
        // required, a fixed string is used.
        if (label.timeoutButton != null) {

            final String timeout;

            if (required) {

                final String pattern = context.getString(2131887680);

                final String unlimit = context.getString(2131887681);

                timeout = retry <= 0L
                        ? (unlimit != null ? unlimit : "")
                        : String.format(Locale.CHINA, pattern, retry);

            } else {

                timeout = context.getString(2131887710);

            }

            label.timeoutButton.setText(timeout);

            label.timeoutButton.setContentDescription(timeout);

            // The timeout button is hidden while connecting, because the connect panel shows its
            // own retry text.
            label.timeoutButton.setVisibility(connecting ? View.GONE : View.VISIBLE);

        }

        // While connecting, the connect panel replaces the body, and the card gets a highlighted
        // background.
        if (label.connectPanel != null) {

            label.connectPanel.setVisibility(connecting ? View.VISIBLE : View.GONE);

            // The background is swapped only when the connecting flag changes, which saves
            // resetting the drawable on every refresh.
            if (label.card != null && label.connectHighlighted != connecting) {

                label.connectHighlighted = connecting;

                label.card.setBackgroundResource(connecting
                        ? 2131231259
                        : 2131231258);

            }

            if (label.body != null) {

                label.body.setVisibility(connecting ? View.GONE : View.VISIBLE);

            }

            if (connecting) {

                if (label.connectTitle != null) {

                    String title;
                    // A retry of 0 or less picks the title without a duration. Otherwise the retry
                    // value is inserted, and the duration is bolded below.
                    if (retry <= 0L) {

                        title = context.getString(2131887676);

                    } else {

                        title = context.getString(2131887677, retry);

                    }

                    label.connectTitle.setText(SpanHighlighter.boldDurations(title, null));

                }

                if (label.connectWaited != null) {

                    label.connectWaited.setText(context.getString(2131887675, display.endMillis));

                }

                if (label.connectScheme != null) {

                    final int schemeRes = !label.platform.isWechatChannels()
                            ? 2131887021
                            : 2131887715;

                    label.connectScheme.setText(schemeRes);

                }

                // The live connect action and its divider are shown together, and only while live.
                OverlayController.setPairVisibility(label.connectLiveAction, label.connectLiveDivider, live);

                // Connecting forces the expanded form and saves it under "overlay_expanded", so
                // the connect panel is not hidden inside a collapsed overlay.
                if (!label.expanded) {

                    label.expanded = true;

                    label.prefs.prefs.edit()
                            .putBoolean("overlay_expanded", true)
                            .apply();

                    label.applyExpandedState();

                }

            }

        }

        // The toggle shows while connecting, in RECONNECTING, SILENCED or FINISHING, or when
        // completing with recovery kind 4.
        final boolean contentPresent = connecting || mapped == 6 || mapped == 5
                || mapped == 8 || (completing && label.recoveryKind == 4);

        final boolean displaySession = connecting || mapped == 8;

        // Settings is hidden only in the completing recovery-kind-4 case outside connecting.
        // Finish shows only while connecting or FINISHING.
        final boolean statusMode = !connecting && completing && label.recoveryKind == 4;

        OverlayController.setPairVisibility(label.toggleButton, label.toggleDivider, contentPresent);

        OverlayController.setPairVisibility(label.settingsButton, label.settingsDivider, !statusMode);

        OverlayController.setPairVisibility(label.finishButton, label.finishDivider, displaySession);

        if (label.footer != null) {

            label.footer.setVisibility(connecting ? View.GONE : View.VISIBLE);

        }

        // The live flag also switches the toggle's text, colour, icon, background, padding and
        // width below.
        label.animating = live;

        if (label.toggleButton != null) {

            final TextView content = label.toggleText;

            final View action = label.toggleIcon;

            label.toggleButton.setContentDescription(context.getString(live
                    ? 2131887698
                    : 2131887687));

            if (content != null) {

                content.setText(live ? 2131887697 : 2131887686);

                content.setTextColor(context.getColor(live
                        ? 2131100710
                        : 2131100675));

            }

            if (action != null) {

                action.setVisibility(live ? View.GONE : View.VISIBLE);

            }

            label.toggleButton.setBackgroundResource(live
                    ? 2131231358
                    : 2131231240);

            // Padding comes from one of two dimensions depending on live, and it is applied
            // equally to both horizontal sides.
            final int px = context.getResources().getDimensionPixelSize(live
                    ? 2131166877
                    : 2131166599);

            label.toggleButton.setPaddingRelative(px, 0, px, 0);

            final ViewGroup.LayoutParams raw = label.toggleButton.getLayoutParams();

            // The width and weight rules only apply when the toggle sits in a LinearLayout. In any
            // other parent these layout changes are skipped.
            if (raw instanceof final LinearLayout.LayoutParams params) {

                /* Live collapses to content size; the params are reapplied only when they change. */

                final int targetWidth = live
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : 0;

                final float targetWeight = live ? 0f : 1f;

                if (params.width != targetWidth || params.weight != targetWeight) {

                    params.width = targetWidth;

                    params.weight = targetWeight;

                    label.toggleButton.setLayoutParams(params);

                }

            }

        }

        // The elapsed tick is disarmed on every refresh. Only the PREPARING-style processing
        // branch below turns it on again, so stale ticks never survive a state change.
        label.elapsedTicking = false;

        if (label.root != null) {

            label.root.removeCallbacks(label.elapsedTick);

        }

        if (label.messageRow != null) {

            label.messageRow.setVisibility(connecting ? View.GONE : View.VISIBLE);

        }

        // The message follows its own precedence. Connecting clears it, the recovery cases come
        // next, and after them the terminal error, the alert, RECONNECTING or FAULTED, error
        // states and processing. A recent status message comes after those, and the display query
        // is the last resort.
        if (label.messageView != null) {

            if (connecting) {

                label.messageView.setText("");

            } else if (completing && label.staleBuffer) {

                label.setMessageEmphasis(true);

                label.setMessageIcon(null, 2131231125);

                label.messageView.setText(2131888424);

            } else if (completing && EnumOrdinals.ordinal(label.recoveryKind) == 1) {

                label.setMessageEmphasis(true);

                label.setMessageIcon(null, 0);

                label.messageView.setText(
                        SpanHighlighter.recolorBoldSpans(
                                TextUtils.expandTemplate(context.getText(2131888429),
                                        label.accountName),
                                context.getColor(2131100502)));

            } else if (completing && EnumOrdinals.ordinal(label.recoveryKind) == 3) {

                label.setMessageEmphasis(true);

                label.setMessageIcon(null, 2131231125);

                label.showActionMessage(2131888420);

            } else {

                final String resolved = display.query;

                if (urlRequired) {

                    label.setMessageEmphasis(false);

                    label.setMessageIcon(null, 0);

                    label.messageView.setText(error);

                } else if (launchingReconnect) {

                    label.setMessageEmphasis(true);

                    label.setMessageIcon(null, 2131231125);

                    label.messageView.setText(label.shownAlert == 3
                            ? 2131888066
                            : 2131888063);

                } else if (mapped == 6 || mapped == 7) {

                    label.setMessageEmphasis(true);

                    label.setMessageIcon(null, 2131231125);

                    label.showActionMessage(2131887619);

                } else if (statusError) {

                    label.setMessageEmphasis(true);

                    if (mapped == 4) {

                        label.setMessageIcon(null, 2131231124);

                        label.messageView.setText(2131887717);

                    } else {

                        label.setMessageIcon(null, 2131231125);

                        label.showActionMessage(2131887620);

                    }

                } else if (processing) {

                    label.setMessageEmphasis(true);

                    label.setMessageIcon(null, 0);

                    if (!label.statusMessage.isEmpty()) {

                        label.messageView.setText(label.statusMessage);

                    } else {

                        // When processing with no status message, the elapsed text is shown. An
                        // empty elapsed text falls back to a fixed string.
                        final String elapsed = label.elapsedText();

                        if (!elapsed.isEmpty()) {

                            label.messageView.setText(elapsed);

                            label.elapsedTicking = true;

                            final Runnable tick = label.elapsedTick;

                            final View root = label.root;

                            // The tick is re-posted one second ahead only when a start time is
                            // known. Removing it first guarantees a single pending tick.
                            if (root != null && label.liveStartTime > 0L) {

                                root.removeCallbacks(tick);

                                label.root.postDelayed(tick, 1000L);

                            }

                        } else {

                            label.messageView.setText(2131887695);

                        }

                    }

                } else if (!label.statusMessage.isEmpty()
                        && !required
                        && (resolved == null
                        || resolved.isEmpty()
                        || (label.statusMessageAt > 0L
                        && SystemClock.elapsedRealtime()
                        - label.statusMessageAt < 60_000L))) {

                    /* A recent status message wins over the snapshot text for one minute. */

                    label.setMessageEmphasis(true);

                    label.setMessageIcon(null, 0);

                    label.messageView.setText(label.statusMessage);

                } else {

                    label.setMessageEmphasis(false);

                    if (resolved != null && !resolved.isEmpty()) {

                        label.setMessageIcon(display.label, 0);

                        label.messageView.setText(resolved);

                    } else {

                        label.setMessageIcon(null, 0);

                        label.messageView.setText(context.getString(required
                                ? 2131887891
                                : 2131887694));

                    }

                }

            }

        }

        // The status dot pulses only in LIVE with a URL and no alert.
        final boolean checking = hasUrl && !launchingReconnect;

        if (label.statusDot != null) {

            if (mapped == 3 && checking) {

                final Animator running = label.pulse;

                // A running pulse is left alone, so repeated refreshes do not restart the
                // animation. The alpha runs from 1 to 0.3 over 800 ms and then reverses,
                // indefinitely.
                if (running == null || !running.isRunning()) {

                    label.pulse = ObjectAnimator.ofFloat(label.statusDot,
                            "alpha",
                            1f,
                            0.3F);

                    label.pulse.setDuration(800L);

                    label.pulse.setRepeatCount(ValueAnimator.INFINITE);

                    label.pulse.setRepeatMode(ValueAnimator.REVERSE);

                    label.pulse.start();

                }

            } else {

                label.stopPulse();

            }

        }

        // The countdown value and its tick are reset on each refresh before the branches below
        // decide whether to start them again.
        label.countdown = 0L;

        if (label.root != null) {

            label.root.removeCallbacks(label.countdownTick);

        }

        if (completing && label.recoveryKind == 0) {

            throw new NullPointerException();

        }

        // The countdown is hidden when completing with any recovery kind except 4, or in FINISHING
        // with no retry. FINISHING with a retry writes the finishing text into both chip details.
        if ((completing && label.recoveryKind != 4)
                || (mapped == 8 && retry <= 0L)) {

            label.setCountdownVisible(false);

        } else if (mapped == 8) {

            final String finishing = context.getString(2131887716,
                    retry);

            if (label.chipDetail != null) {

                label.chipDetail.setText(finishing);

                label.chipDetail.setContentDescription(finishing);

            }

            if (label.collapsedChipDetail != null) {

                label.collapsedChipDetail.setText(finishing);

                label.collapsedChipDetail.setContentDescription(finishing);

            }

            label.setCountdownVisible(true);

        } else {

            // Any other state counts down durationMillis when it is positive, except in UNVERIFIED
            // and NO_SESSION. The countdown tick is then posted one second later.
            final long remaining = display.durationMillis;

            if (remaining > 0L && mapped != 10 && mapped != 1) {

                label.countdown = remaining;

                label.updateCountdown();

                label.setCountdownVisible(true);

                final View root = label.root;

                if (root != null && label.countdown > 0L) {

                    root.postDelayed(label.countdownTick, 1000L);

                }

            } else {

                label.setCountdownVisible(false);

            }

        }

        // The final layout pass runs after all binding. scheduleUpdate gets true when no layout
        // has been recorded yet.
        label.applyExpandedState();

        label.updateLayout();

        label.root.requestApplyInsets();

        label.scheduleUpdate(label.lastLayout == null);

        // The alert flag is stored last, so other code reading it sees the value that matches what
        // was just drawn.
        label.launchingReconnect = launchingReconnect;
    }

    @Override
    public final void run() {
        // Each case reads the service fresh. Only mode 6 touches views through refreshOverlay,
        // while the other modes change service state or schedule work.
        switch (this.mode) {
            // Resume acts only while running with both a room id and a session id. With nothing
            // queued, it pushes a config built from the resume state. Otherwise it resumes the
            // current speech and reports state 1.
            case 0 -> {
                final AssistantForegroundService service = this.service;

                if (service.running && !service.roomId.isEmpty() && !service.sessionId.isEmpty()) {

                    if (service.speechQueue.current == null) {

                        service.updateChannelConfig(service.buildConfig(
                                        service.getString(2131887921),
                                        service.resumeState()),
                                false);

                    } else {

                        service.resumeSpeech(null);

                        service.speechPaused = false;

                        service.reportSpeechState(1);

                    }

                }
            }
            // Pause mirrors resume. The paused flag is set before pauseSpeech is called, and state
            // 2 is reported afterwards.
            case 1 -> {
                final AssistantForegroundService service = this.service;

                if (service.running && !service.roomId.isEmpty() && !service.sessionId.isEmpty()) {

                    if (service.speechQueue.current == null) {

                        service.updateChannelConfig(service.buildConfig(
                                        service.getString(2131887922),
                                        service.pauseState()),
                                false);

                    } else {

                        service.speechPaused = true;

                        service.pauseSpeech();

                        service.reportSpeechState(2);

                    }

                }
            }
            // Skipping ends the current job as SKIPPED under the current generation, and only when
            // the queue has something playing.
            case 2 -> {
                final AssistantForegroundService service2 = this.service;

                if (service2.running && !service2.roomId.isEmpty() && !service2.sessionId.isEmpty()) {

                    final AudioQueue queue = service2.speechQueue;

                    if (queue.current != null) {

                        service2.finishJob(service2.generation,
                                JobState.SKIPPED,
                                null,
                                "skipped_by_user");

                    }

                }
            }
            // Recreates the overlay after a configuration change. The ledger starts as EMPTY and
            // carries an anchor only when the old window was attached with known params and
            // bounds.
            case 3 -> {
                final AssistantForegroundService service5 = this.service;

                PlaybackAttemptLedger current =
                        PlaybackAttemptLedger.EMPTY;

                final OverlayController old = service5.overlay;

                if (old != null && old.attachedView.get() != null && old.layoutParams != null) {

                    final LayoutBounds bounds =
                            old.currentBounds();

                    if (bounds != null) {

                        final WindowManager.LayoutParams params =
                                old.layoutParams;

                        // The anchor is derived from the old window's bounds and its x and y
                        // offsets, so the new overlay can reappear near the same place.
                        final FloatPoint p =
                                ActivityHelper.anchorFor(bounds,
                                        params.x,
                                        params.y);

                        current = new PlaybackAttemptLedger(0, p);

                    }

                }

                final OverlayController replaced = service5.overlay;

                if (replaced != null) {

                    // The old overlay is hidden before its replacement is created. A refresh is
                    // then scheduled to fill the new one.
                    replaced.hide();

                }

                service5.overlay = service5.createOverlay(current);

                service5.scheduleOverlayRefresh();
            }
            // Starts the sound-output monitor once. It is skipped when a monitor already exists,
            // when the service is stopped, or while the confirmation prompt is shown.
            case 4 -> {
                final AssistantForegroundService service = this.service;

                if (service.running && !service.confirmPromptShown && service.soundMonitor == null) {
                    try {
                        final PlatformEventRelay listener = new PlatformEventRelay(service, 0);
                        final AudioManager audioManager = service.getApplicationContext().getSystemService(AudioManager.class);

                        final DraftRecoveryStore routeListener = new DraftRecoveryStore(audioManager, 16, listener);

                        final ItemFactory objectFactory = new ItemFactory(20);

                        service.soundMonitor = new AudioRouteMonitor(routeListener, objectFactory);

                        // The route tracker is cleared, so the first tick of the new monitor
                        // compares against no earlier route or pending candidate.
                        final AudioRouteTracker tracker = service.routeTracker;

                        tracker.stableRoute = null;

                        tracker.candidateRoute = null;

                        tracker.candidateSince = 0L;

                        tracker.candidateConfirmed = false;

                        tracker.alerting = false;

                        tracker.alertSince = 0L;

                        final AudioManager audioService =
                                service.getSystemService(AudioManager.class);
                        // The device callback is registered only once, on the service handler, and
                        // is kept on the service.
                        if (audioService != null
                                && service.deviceCallback == null) {

                            final AudioDeviceMonitor deviceMonitor = new AudioDeviceMonitor(service);

                            audioService.registerAudioDeviceCallback(
                                    deviceMonitor,
                                    service.handler);

                            service.deviceCallback = deviceMonitor;
                        }

                    } catch (Throwable e) {
                        // Any failure during setup leaves no monitor and posts no tick, so case 4
                        // can try again on a later run.
                        service.soundMonitor = null;

                        Log.w("AiLiveAssistant", "Sound output monitor could not start: " + e.getMessage());

                        return;

                    }

                    Log.i("AiLiveAssistant", "Sound output monitor started.");

                    // Removing before posting keeps a single tick chain, even if case 4 runs again
                    // while ticks are pending.
                    service.handler.removeCallbacks(service.soundTick);

                    service.handler.post(service.soundTick);

                }
            }
            // Stops the service when it is no longer running or a confirmation prompt is shown.
            // The decision itself happens in stopIfInactive.
            case 5 -> {
                final AssistantForegroundService service = this.service;

                if (!service.running || service.confirmPromptShown) {

                    service.stopIfInactive();

                }
            }
            case 6 -> this.refreshOverlay();
            // One sound tick. It samples output, updates the silence and route detectors, picks
            // the shown alert, vibrates and logs as needed, and always reschedules itself while
            // this monitor stays current.
            case 7 -> {
                final AssistantForegroundService service4 = this.service;

                final AudioRouteMonitor monitor = service4.soundMonitor;
                if (monitor == null || !service4.running || service4.confirmPromptShown) return;
                try {
                    final AudioSample sample = monitor.sample();

                    final long elapsed = SystemClock.elapsedRealtime();

                    final int sessionStage = ViewUtils.mapSessionStatus(service4.channelConfig);

                    // The state value 4 counts as paused playback only while PREPARING or LIVE. In
                    // other stages it never feeds the silence detector as paused.
                    final boolean playbackPaused = sample.state == 4
                            && (sessionStage == 3 || sessionStage == 2);

                    final EnqueueDecision decision = service4.silenceDetector.update(elapsed, playbackPaused);

                    final SessionTask2 state;
                    // The monitor's shared fields are read and written under the monitor's own
                    // lock here, including alertActive and the snapshot used by the heartbeat log.
                    synchronized (monitor) {
                        state = monitor.state;
                    }

                    // Route alerts are allowed only in PREPARING or LIVE, with a state present
                    // that is neither reset nor stopped.
                    final boolean alertAllowed = state != null
                            && (sessionStage == 3 || sessionStage == 2)
                            && !state.resetDone
                            && !state.stopDone;

                    final EnqueueDecision routeDecision = service4.routeTracker.update(
                            state == null ? null : (String) state.stopContext,
                            alertAllowed,
                            service4.silenceDetector.alerting,
                            elapsed);

                    // A silence alert (2) takes priority over a route alert (3), and neither alert
                    // gives 1. For example, if both detectors alert, 2 is shown.
                    final int shown = service4.silenceDetector.alerting
                            ? 2
                            : service4.routeTracker.alerting ? 3 : 1;

                    final int previous = service4.shownAlert;

                    // The service is notified only on a change, with both the new and the previous
                    // value, so repeated ticks do not fire onAlertChanged.
                    if (shown != previous) {

                        service4.shownAlert = shown;

                        service4.onAlertChanged(shown, previous);

                    }

                    if (decision.vibrate || routeDecision.vibrate) {

                        service4.vibrate();

                    }

                    // The flag the heartbeat reports is on only while an alert shows and the
                    // service wants sound reported.
                    final boolean fallbackActive = service4.shownAlert != 1 && service4.shouldReportSound();

                    synchronized (monitor) {
                        monitor.alertActive = fallbackActive;
                    }

                    // The detailed line is logged only when something changed, so steady ticks
                    // stay silent.
                    if (sample.changed || decision.raise || decision.vibrate || decision.clear
                            || routeDecision != EnqueueDecision.NONE
                            || shown != previous) {

                        Log.i("AiLiveAssistant",
                                new StringBuilder()
                                        .append("Sound output state=")
                                        .append(sample.state == 0
                                                ? "none"
                                                : ListUtils.stateName(sample.state))
                                        .append(" observed=")
                                        .append(ListUtils.stateName(sample.observed))
                                        .append(" volumePct=")
                                        .append(state == null ? "null" : state.serviceHolder)
                                        .append(" muted=")
                                        .append(state == null ? "null" : state.data)
                                        .append(" route=")
                                        .append(state == null ? "null" : (String) state.stopContext)
                                        .append(" stableRoute=")
                                        .append(service4.routeTracker.stableRoute)
                                        .append(" paused=")
                                        .append(state != null && state.resetDone)
                                        .append(" interrupted=")
                                        .append(state != null && state.stopDone)
                                        .append(" stage=")
                                        .append(switch (sessionStage) {
                                            case 1 -> "NO_SESSION";
                                            case 2 -> "PREPARING";
                                            case 3 -> "LIVE";
                                            case 4 -> "PAUSED";
                                            case 5 -> "SILENCED";
                                            case 6 -> "RECONNECTING";
                                            case 7 -> "FAULTED";
                                            case 8 -> "FINISHING";
                                            case 9 -> "STOPPING";
                                            case 10 -> "UNVERIFIED";
                                            default -> "null";
                                        })
                                        .append(" alert=")
                                        .append(service4.silenceDetector.alerting)
                                        .append(" raise=")
                                        .append(decision.raise)
                                        .append(" vibrate=")
                                        .append(decision.vibrate)
                                        .append(" clear=")
                                        .append(decision.clear)
                                        .append(" routeAlert=")
                                        .append(service4.routeTracker.alerting)
                                        .append(" routeChanged=")
                                        .append(routeDecision.changed)
                                        .append(" routeRaise=")
                                        .append(routeDecision.raise)
                                        .append(" routeVibrate=")
                                        .append(routeDecision.vibrate)
                                        .append(" routeClear=")
                                        .append(routeDecision.clear)
                                        .append(" shown=")
                                        .append(switch (service4.shownAlert) {
                                            case 1 -> "NONE";
                                            case 2 -> "SILENT";
                                            case 3 -> "ROUTE_CHANGED";
                                            default -> "null";
                                        })
                                        .toString());

                    }

                    // A change re-reads the state after 500 ms. Removing the pending refresh first
                    // makes several quick changes collapse into one.
                    if (sample.changed || routeDecision.changed) {

                        /* Re-read the sound state shortly after a route or state change. */

                        final Handler handler = service4.handler;

                        final AssistantTask refresh = service4.soundRefresh;

                        handler.removeCallbacks(refresh);

                        service4.handler.postDelayed(refresh, 500L);
                    }

                } catch (Throwable e) {
                    Log.w("AiLiveAssistant", "Sound output tick failed: " + e.getMessage());
                } finally {
                    /* The next tick is scheduled as long as this monitor is still the active one. */
                    if (service4.soundMonitor == monitor && service4.running && !service4.confirmPromptShown) {

                        // The next tick runs one second later, even after an exception, as long as
                        // this monitor is still the service's active one and the service is
                        // running without a confirmation prompt.
                        service4.handler.postDelayed(service4.soundTick, 1000L);

                    }
                }
            }
            // Sends an early heartbeat, throttled to one every 3 s. For example, a heartbeat 1200
            // ms ago gives a wait of 1800 ms and a re-post of this refresh. No earlier heartbeat
            // means the wait is 0.
            case 8 -> {
                final AssistantForegroundService service = this.service;

                final AudioRouteMonitor monitor = service.soundMonitor;
                if (monitor == null || !service.running || service.confirmPromptShown) return;
                final long elapsed = SystemClock.elapsedRealtime();

                final long lastHeartbeat = service.lastHeartbeatAt;

                final long sinceRefresh = lastHeartbeat > 0L ? elapsed - lastHeartbeat : Long.MAX_VALUE;

                /* Early heartbeats are sent at most once every three seconds. */

                final long wait = sinceRefresh < 3000L
                        ? 3000L - sinceRefresh
                        : 0L;

                if (wait > 0L) {

                    service.handler.postDelayed(service.soundRefresh, wait);

                } else {

                    final boolean fallback = service.shownAlert != 1 && service.shouldReportSound();

                    synchronized (monitor) {
                        monitor.alertActive = fallback;
                    }

                    final ServiceStartTask immediate = service.heartbeatTask;

                    final Executor worker = service.workerExecutor;

                    if (immediate != null && worker != null) {
                        // The timestamp is set before execute. A rejected submission is swallowed
                        // and still counts toward the throttle window.
                        service.lastHeartbeatAt = elapsed;
                        try {
                            worker.execute(immediate);

                            final StringBuilder builder = new StringBuilder("Sound output early heartbeat queued sound=");

                            final JSONObject sound;
                            synchronized (monitor) {
                                // The sound JSON is built under the monitor lock, so the logged
                                // snapshot and alert flag belong together.
                                sound = LiveHelpers.toAudioJson(monitor.snapshot, monitor.alertActive);
                            }

                            Log.i("AiLiveAssistant", builder.append(sound).toString());

                        } catch (RejectedExecutionException _) {
                        }
                    }
                }
            }
            // Clears the overlay's status message, so the message branch in refreshOverlay no
            // longer uses it.
            case 9 -> {
                final OverlayController overlay = this.service.overlay;

                if (overlay != null) {

                    overlay.showStatusMessage("");

                }
            }
            // Advances the finish scheduler only when its state, read under the scheduler's lock,
            // is 2 or 3. It finishes the session once the scheduler reports paused. Errors are
            // logged and not rethrown.
            case 10 -> {
                final AssistantForegroundService service = this.service;

                try {
                    final ReconnectScheduler scheduler = service.finishScheduler;

                    if (scheduler == null) return;
                    boolean expired;
                    synchronized (scheduler.lock) {
                        expired = scheduler.state == 2 || scheduler.state == 3;
                    }
                    if (expired) {

                        service.finishScheduler.onTick();

                        if (service.finishScheduler.isPaused()) service.finishSession();
                    }
                } catch (Throwable e) {
                    Log.w("AiLiveAssistant", "Finish tick failed; continuing.", e);
                }
            }
            // Resets the reconnect tier to 0, which gives the PREPARING chip its plain style, and
            // cancels the notification with id 4203.
            case 11 -> {
                final AssistantForegroundService service = this.service;

                final OverlayController overlay = service.overlay;

                if (overlay != null) {

                    overlay.reconnectTier = 0;

                }

                final NotificationManager manager = service.notificationManager;

                if (manager != null) {

                    manager.cancel(4203);

                }
            }
            case 12 -> {
                final AssistantForegroundService service = this.service;

                // The generation is captured before any change, so a reconnect started below is
                // tied to the generation that was current when the network returned.
                final int statusNetgeneration = service.generation;
                // A resume of the output still waiting for its next retry is sent at once.
                service.intentSync.restartNow();

                // With a socket still open, the code only asks for a reconnect after the
                // disconnect. Otherwise the pending backoff is cancelled, and a reconnect starts
                // only if that cancel succeeded, which stops two reconnects from racing.
                if (service.shouldReconnect() && !service.retryController.stopped) {

                    if (service.activeSocket != null) {

                        if (!service.disconnecting) service.reconnectAfterDisconnect = true;

                    } else {

                        final Future<?> pendingStatus = service.pendingReconnect;

                        if (pendingStatus != null
                                && !pendingStatus.isDone()
                                && pendingStatus.cancel(false)) {

                            /* Skip the remaining backoff now that the network is back. */

                            service.pendingReconnect = null;

                            Log.i("AiLiveAssistant", "Network became available; reconnecting without waiting for the backoff.");

                            service.retryController.runIfAllowed(statusNetgeneration, new ServiceTask2(service,
                                    statusNetgeneration, 18));

                        }

                    }
                }
            }
            // Appends the overlay-rejected hint to the token once. For example, a token "abc"
            // becomes "abc" plus a space and the hint, and a null or empty token becomes just the
            // hint. The contains check prevents duplicates.
            case 13 -> {
                final AssistantForegroundService service = this.service;

                if (service.channelConfig != null) {

                    final String hint = service.getString(2131887915);

                    final String description = service.channelConfig.token;

                    if (description == null || !description.contains(hint)) {
                        Log.w("AiLiveAssistant", "The system rejected the overlay window, informing the merchant.");

                        final ChannelConfig current =
                                new ChannelConfig(service.channelConfig.name, service.channelConfig.url, description == null || description.isEmpty() ? hint : description + " " + hint, service.channelConfig.secure, service.channelConfig.host, service.channelConfig.path, service.channelConfig.query, service.channelConfig.fragment, service.channelConfig.scheme, service.channelConfig.enabled);

                        // Secure configs go through updateChannelConfig. Others are replaced
                        // directly, saved through the runtime store and broadcast as a runtime
                        // update.
                        if (service.channelConfig.secure) {

                            service.updateChannelConfig(current, false);

                        } else {

                            service.channelConfig = current;

                            service.runtimeStore.saveRuntime(service.channelConfig, false);

                            RuntimeStore.broadcastRuntimeUpdated(service);

                        }
                    }
                }
            }
            // Removes the hint again, only from secure configs. For example, "abc" plus a space
            // and the hint becomes "abc", because the spaced form is removed first, then any bare
            // occurrence, and the result is trimmed.
            case 14 -> {
                final AssistantForegroundService service = this.service;

                if (service.channelConfig != null && service.channelConfig.secure) {

                    final String hint = service.getString(2131887915);

                    final String description = service.channelConfig.token;

                    if (description != null && description.contains(hint)) {

                        final ChannelConfig current = new ChannelConfig(
                                service.channelConfig.name,
                                service.channelConfig.url,
                                description.replace(" " + hint, "").replace(hint, "").trim(),
                                service.channelConfig.secure,
                                service.channelConfig.host,
                                service.channelConfig.path,
                                service.channelConfig.query,
                                service.channelConfig.fragment,
                                service.channelConfig.scheme,
                                service.channelConfig.enabled);

                        service.updateChannelConfig(current, false);
                    }
                }
            }
            // Any other mode starts the comment collector. A RuntimeException is logged by class
            // name only and does not propagate.
            default -> {
                final AssistantForegroundService service = this.service;

                try {
                    service.startCommentCollector();
                } catch (RuntimeException exception) {

                    Log.w("AiLiveAssistant", "Could not start the Channels collector: " + exception.getClass().getSimpleName());

                }
            }
        }
    }
}
