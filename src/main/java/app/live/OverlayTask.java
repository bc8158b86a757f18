/*
 * Runnable for a floating overlay controller, where kind picks one of four jobs. Kind 0 toggles
 * and persists the expanded state, kind 1 repositions the overlay, kind 2 ticks the elapsed time,
 * and any other kind refreshes the message with elapsed text. All state is read from and written
 * to the shared OverlayController. Kind 2 and the default post the controller's tick tasks again
 * through the root view, one second later, so they keep running.
 */
package app.live;

import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;

import android.graphics.Point;

public final class OverlayTask implements Runnable {
    public final int kind;
    public final OverlayController overlay;
    public OverlayTask(OverlayController overlay, int kind) {
        this.kind = kind;
        this.overlay = overlay;
    }
    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                OverlayController o = this.overlay;
                boolean expanded = !o.expanded;
                o.expanded = expanded;
                o.prefs.prefs.edit().putBoolean("overlay_expanded", expanded).apply();
                o.applyExpandedState();
                o.scheduleUpdate(false);
                break;
            }
            case 1: {
                OverlayController o = this.overlay;
                // The scheduled flag is cleared first so a new update can be scheduled while this
                // one runs; forceUpdate is used once and then cleared.
                o.updateScheduled = false;
                boolean forceUpdate = o.forceUpdate;
                o.forceUpdate = false;
                o.updateLayout();
                LayoutBounds layoutInfo = o.currentBounds();
                if (layoutInfo != null) {
                    int collapsedHeight = layoutInfo.minContentHeight;
                    int margin = layoutInfo.padding;
                    if (o.layoutParams != null) {
                        Boolean lastLandscape = o.lastLandscape;
                        // A null lastLandscape, as before the first placement, never counts as an
                        // orientation change.
                        boolean orientationChanged = lastLandscape != null && lastLandscape.booleanValue() != layoutInfo.isLandscape();
                        FloatPoint savedOffsetRatio = null;
                        // Saved per-orientation ratios are read only on a forced update, the first
                        // layout or an orientation change.
                        if (forceUpdate || o.lastLayout == null || orientationChanged) {
                            RuntimeStore store = o.prefs;
                            boolean isLandscape2 = layoutInfo.isLandscape();
                            SharedPreferences prefs = store.prefs;
                            String flagKey = isLandscape2 ? "overlay_landscape_set" : "overlay_portrait_set";
                            String xKey = isLandscape2 ? "overlay_landscape_x" : "overlay_portrait_x";
                            String yKey = isLandscape2 ? "overlay_landscape_y" : "overlay_portrait_y";
                            if (prefs.getBoolean(flagKey, false)) {
                                float fx = prefs.getFloat(xKey, 0.0f);
                                float fy = prefs.getFloat(yKey, 0.0f);
                                savedOffsetRatio = new FloatPoint(fx, fy);
                            }
                        }
                        FloatPoint savedOffsetRatio2 = savedOffsetRatio;
                        // Fallback order: the saved ratio, then the listener's period value, then
                        // a ratio from the last layout and the current window x and y, then a
                        // default position.
                        if (savedOffsetRatio2 == null) savedOffsetRatio2 = (FloatPoint) o.listener.period;
                        if (savedOffsetRatio2 == null && o.lastLayout != null) {
                            WindowManager.LayoutParams lp = o.layoutParams;
                            savedOffsetRatio2 = ActivityHelper.anchorFor(o.lastLayout, lp.x, lp.y);
                        }
                        Point targetPos;
                        if (savedOffsetRatio2 == null) {
                            int baseX = layoutInfo.contentWidth();
                            // The default position puts x at contentWidth and y below the
                            // collapsed height, margin and collapsed width, clamped to the bounds.
                            int baseY = collapsedHeight + margin + Math.max(0, o.collapsedWidth);
                            targetPos = ActivityHelper.clampPoint(layoutInfo, baseX, baseY);
                        } else {
                            float rx = savedOffsetRatio2.x;
                            int minX = layoutInfo.minContentWidth + margin;
                            int availW = layoutInfo.contentWidth() - minX;
                            // The ratio is clamped to 0..1 and scaled across the free width: minX
                            // 40, availW 200, rx 0.25 gives 90, and rx 1.5 gives 240; with no free
                            // width x stays at minX.
                            int absX = availW <= 0 ? minX : minX + Math.round(Math.max(0.0f, Math.min(rx, 1.0f)) * ((float) availW));
                            float ry = savedOffsetRatio2.y;
                            int minY = collapsedHeight + margin;
                            int availH = layoutInfo.contentHeight() - minY;
                            int absY = availH <= 0 ? minY : minY + Math.round(Math.max(0.0f, Math.min(ry, 1.0f)) * ((float) availH));
                            targetPos = new Point(absX, absY);
                        }
                        // Storing the layout and orientation lets the next run spot a change and
                        // derive a ratio from the current position.
                        o.lastLayout = layoutInfo;
                        o.lastLandscape = layoutInfo.isLandscape();
                        o.moveTo(targetPos);
                    }
                }
                break;
            }
            case 2: {
                OverlayController o = this.overlay;
                o.updateElapsedTime();
                View root = o.root;
                // Ticks go on every second only while the root view exists and elapsedStartMillis
                // is positive; a value of 0 stops the loop.
                if (root != null && o.elapsedStartMillis > 0) {
                    root.postDelayed(o.updateTask, 1000L);
                }
                break;
            }
            default: {
                OverlayController o = this.overlay;
                String s;
                // Acts only while a hide is pending and the elapsed text is non-empty. Removing
                // before posting keeps at most one pending elapsedTick.
                if (o.elapsedTicking && o.messageView != null && !(s = o.elapsedText()).isEmpty()) {
                    o.messageView.setText(s);
                    OverlayTask touch = o.elapsedTick;
                    View root = o.root;
                    if (root != null && o.liveStartTime > 0) {
                        root.removeCallbacks(touch);
                        o.root.postDelayed(touch, 1000L);
                    }
                }
                break;
            }
        }
    }
}
