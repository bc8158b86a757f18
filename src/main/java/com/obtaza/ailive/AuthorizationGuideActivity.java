/*
 * Shows a permission checklist in which overlay, microphone, battery-optimization and notification
 * access each show either a granted label or a tappable info label, plus vendor-specific
 * auto-start guidance with an optional action button. refreshPermissionState re-reads every state
 * and redraws the screen. It runs from onCreate, onResume and every permission result, and also
 * through refreshRunnable. onResume schedules that runnable three times while battery optimization
 * is still applied, and onPause cancels it. The vendor code in romType is detected once in
 * onCreate and reused by every refresh, and markGuideShown stores the first-run flag and closes
 * the screen.
 */
package com.obtaza.ailive;

import androidx.core.content.ContextCompat;
import app.util.EnumOrdinals;
import app.sheet.TaskRunnable;

import app.live.InsetsUtils;
import app.live.RuntimeStore;
import app.live.TripleInt;
import app.live.PermissionClickListener;
import app.live.BackPressCallback;
import app.live.SpanHighlighter;
import app.live.ActivityHelper;


import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;


public final class AuthorizationGuideActivity extends AppCompatActivity {
    public static final int GUIDE_ID = 0;
    public TextView overlayOnLabel;
    public TextView overlayOffLabel;
    public TextView micOnLabel;
    public TextView micOffLabel;
    public TextView batteryOnLabel;
    public TextView batteryOffLabel;
    public TextView notifyOnLabel;
    public TextView notifyOffLabel;
    public TextView actionButton;
    public TextView statusText;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Vendor code from ActivityHelper.detectVendor. A value of 1 selects dedicated on/off messages
     * and button states, and other values go through the switch in refreshPermissionState.
     */
    public int romType;
    /**
     * Delayed refresh task that onResume posts and onPause removes, so none of its posts run while
     * the screen is paused.
     */
    public final TaskRunnable refreshRunnable = new TaskRunnable(6, this);
    public RuntimeStore prefs;

    /**
     * Shows exactly one label of the pair, the success label when the permission holds and
     * otherwise the info label; the info label is also disabled while hidden, so its click
     * listener cannot act on a permission already granted.
     */
    public static void setPairVisibility(boolean showSuccessLabel, TextView onLabel, TextView offLabel) {
        onLabel.setVisibility(showSuccessLabel ? View.VISIBLE : View.GONE);
        offLabel.setVisibility(showSuccessLabel ? View.GONE : View.VISIBLE);
        offLabel.setEnabled(!showSuccessLabel);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorization_guide);
        InsetsUtils.applyActivityInsets(this, R.id.authorization_guide_root, R.id.scroll_content);
        prefs = new RuntimeStore(this);

        TextView intro = findViewById(R.id.intro_text);
        intro.setText(SpanHighlighter.boldSequences(getString(R.string.authorization_guide_intro), getString(R.string.app_name)));

        overlayOnLabel = findViewById(R.id.overlay_success_label);
        overlayOffLabel = findViewById(R.id.overlay_info_label);
        micOnLabel = findViewById(R.id.microphone_success_label);
        micOffLabel = findViewById(R.id.microphone_info_label);
        batteryOnLabel = findViewById(R.id.battery_success_label);
        batteryOffLabel = findViewById(R.id.battery_info_label);
        notifyOnLabel = findViewById(R.id.notification_success_label);
        notifyOffLabel = findViewById(R.id.notification_info_label);
        statusText = findViewById(R.id.autostart_status_text);
        actionButton = findViewById(R.id.autostart_action_button);

        // Each PermissionClickListener gets this activity and its own action index from 0 to 6;
        // the four info labels use 1 to 4 and stay clickable only while their permission is
        // missing.
        findViewById(R.id.quick_open_button).setOnClickListener(new PermissionClickListener(this, 0));

        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(true));
        overlayOffLabel.setOnClickListener(new PermissionClickListener(this, 1));
        micOffLabel.setOnClickListener(new PermissionClickListener(this, 2));
        batteryOffLabel.setOnClickListener(new PermissionClickListener(this, 3));
        notifyOffLabel.setOnClickListener(new PermissionClickListener(this, 4));
        findViewById(R.id.done_button).setOnClickListener(new PermissionClickListener(this, 5));

        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        romType = ActivityHelper.detectVendor();

        // The auto-start button may be absent from the layout, so its listener is attached only
        // when it exists, and refreshPermissionState checks for it the same way.
        if (actionButton != null) {
            actionButton.setOnClickListener(new PermissionClickListener(this, 6));
        }
        refreshPermissionState();
    }

    @Override
    public final void onPause() {
        // Cancels pending retry refreshes so they do not run while paused; onResume schedules them
        // again if they are still needed.
        mainHandler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        refreshPermissionState();
        // Labels refresh for every result, but only request code 7403 also records the guide as
        // shown and finishes the activity.
        if (requestCode == 7403) {
            markGuideShown();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        refreshPermissionState();
        if (!ActivityHelper.isIgnoringBatteryOptimizations(this)) {
            // Clearing pending posts first keeps repeated resumes from stacking more than three
            // refreshes; RETRY_DELAYS_MS must hold at least three entries or the loop throws
            // ArrayIndexOutOfBoundsException.
            mainHandler.removeCallbacks(refreshRunnable);
            long[] delays = ActivityHelper.RETRY_DELAYS_MS;
            // Refresh the permission state again after each of the first three delays.
            for (int i = 0; i < 3; i++) {
                mainHandler.postDelayed(refreshRunnable, delays[i]);
            }
        }
    }

    public final void markGuideShown() {
        // The flag is written with apply(), which does not block, and the activity then closes.
        prefs.prefs.edit().putBoolean("first_run_guide_shown", true).apply();
        finish();
    }

    public final void refreshPermissionState() {
        boolean overlayEnabled = Settings.canDrawOverlays(this);
        try {
            // The service is told the current overlay state on every refresh, and any
            // RuntimeException from startService is swallowed so the labels still update.
            startService(new Intent(this, AssistantForegroundService.class)
                    .setAction("com.obtaza.ailive.action.SYNC_OVERLAY")
                    .putExtra("overlay_granted", overlayEnabled));
        } catch (RuntimeException ignored) {
        }
        // The second argument tells whether the notification runtime permission exists (API 33 and
        // up), and the third treats notifications as granted below API 33, where that permission
        // does not exist.
        TripleInt state = ActivityHelper.permissionState(
                overlayEnabled,
                Build.VERSION.SDK_INT >= 33,
                Build.VERSION.SDK_INT < 33
                        || ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED,
                ActivityHelper.isIgnoringBatteryOptimizations(this),
                true,
                true);
        boolean microphoneEnabled = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;

        // Reading the triple: first == 1 means overlay granted, a second of 1 or 2 counts battery
        // as satisfied, and any third other than 2 counts notifications as fine; for example state
        // (1, 2, 0) shows all three success labels.
        setPairVisibility(state.first == 1, overlayOnLabel, overlayOffLabel);
        setPairVisibility(microphoneEnabled, micOnLabel, micOffLabel);
        setPairVisibility(state.second == 1 || state.second == 2, batteryOnLabel, batteryOffLabel);
        setPairVisibility(state.third != 2, notifyOnLabel, notifyOffLabel);

        if (statusText != null) {
            int autoStartState = ActivityHelper.checkAutoStartPermission(this, romType);
            String statusMessage;
            // For vendor code 1, auto-start state 2 picks the "not enabled" message and state 1
            // the "enabled" message; any other state falls through to the vendor switch.
            if (romType == 1 && autoStartState == 2) {
                statusMessage = "自启动未开启：被系统清掉后不能自动恢复。请开启自启动权限，并将省电策略改为「无限制」。";
            } else if (romType == 1 && autoStartState == 1) {
                statusMessage = "自启动已开启：被系统清理后可自动恢复。建议确认省电策略为「无限制」与「后台弹出界面」。";
            } else {
                // An OEM family of 0 falls back to the generic hint.
                int oemFamily = romType == 0 ? 5 : romType;
                // Cases 0 to 3 give step-by-step settings paths for four vendor groups, and the
                // default gives a generic hint about battery limits and background running.
                switch (EnumOrdinals.ordinal(oemFamily)) {
                    case 0:
                        statusMessage = "检测到小米/红米手机。为避免直播中助播被系统关闭，请完成三步：1. 打开系统「应用设置 → 授权管理 → 自启动管理」，允许本应用自启动；2. 打开「省电与电池 → 应用智能省电」，把本应用改为「无限制」；3. 在本应用的权限管理中允许「后台弹出界面」，否则悬浮窗可能无法从后台弹出。";
                        break;
                    case 1:
                        statusMessage = "检测到华为/荣耀手机。请打开系统「设置 → 应用 → 应用启动管理」，找到本应用，关闭「自动管理」改为「手动管理」，并把「允许自启动」「允许关联启动」「允许后台活动」全部打开。不这样设置，长时间直播时助播可能被系统自动关闭，导致直播间突然没有声音。";
                        break;
                    case 2:
                        statusMessage = "检测到 vivo/iQOO 手机。请完成两步：1. 打开系统「设置 → 电池 → 后台耗电管理」，把本应用设为「允许后台高耗电」；2. 在「i管家 → 应用管理 → 自启动」中允许本应用自启动。否则长时间直播时助播可能被系统关闭。";
                        break;
                    case 3:
                        statusMessage = "检测到 OPPO/realme/一加手机。请完成两步：1. 打开「手机管家 → 权限隐私 → 自启动管理」，允许本应用自启动；2. 在系统「设置 → 电池 → 应用耗电管理」中找到本应用，允许「后台运行」。否则长时间直播时助播可能被系统关闭。";
                        break;
                    default:
                        statusMessage = "请到系统设置的电池或后台管理页面，把本应用的电池限制设为「不限制」，并允许应用在后台持续运行，避免长时间直播时助播被系统关闭。";
                        break;
                }
            }
            statusText.setText(statusMessage);

            if (actionButton != null) {
                // For vendor code 1 the button is always shown: state 1 disables it at 60% opacity
                // with text meaning "already on", and any other state enables it with text meaning
                // "go enable".
                if (romType == 1) {
                    actionButton.setVisibility(View.VISIBLE);
                    if (autoStartState == 1) {
                        actionButton.setText("已开");
                        actionButton.setEnabled(false);
                        actionButton.setAlpha(0.6f);
                    } else {
                        actionButton.setText("去开启");
                        actionButton.setEnabled(true);
                        actionButton.setAlpha(1.0f);
                    }
                } else if (!ActivityHelper.autoStartTargets(romType).isEmpty()) {
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText("去设置");
                    actionButton.setEnabled(true);
                    actionButton.setAlpha(1.0f);
                } else {
                    actionButton.setVisibility(View.GONE);
                }
            }
        }
    }
}
