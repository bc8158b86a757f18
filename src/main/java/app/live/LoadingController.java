package app.live;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Two uses under one name. As a loading indicator (create, attach) it adds a spinner to a
 * container and shows it while a page loads; the views in skipped stay untouched. As the pending
 * settlement of the status page it carries whether the session was interrupted, its settlement
 * and the runtime message.
 */
public final class LoadingController {
    public final boolean interrupted;
    public final Object stats;
    public final Object message;
    public final ViewGroup container;
    public final ProgressBar spinner;

    public LoadingController(boolean interrupted, UsageQuota stats, String message) {
        this.interrupted = interrupted;
        this.stats = stats;
        this.message = message;
        this.container = null;
        this.spinner = null;
    }

    private LoadingController(ViewGroup container, ProgressBar spinner) {
        this.interrupted = false;
        this.stats = null;
        this.message = null;
        this.container = container;
        this.spinner = spinner;
    }

    public static LoadingController create(Context context, View container, int style, boolean showNow) {
        return attach(context, (ViewGroup) container, style, showNow, new View[0]);
    }

    public static LoadingController create(Context context, ViewGroup container, int style, boolean showNow, View... skipped) {
        return attach(context, container, style, showNow, skipped);
    }

    /** style 0 is the large spinner, any other the small one; showNow shows it at once. */
    public static LoadingController attach(Context context, ViewGroup container, int style, boolean showNow, View... skipped) {
        ProgressBar spinner = new ProgressBar(context, null,
                style == 0 ? android.R.attr.progressBarStyleLarge : android.R.attr.progressBarStyleSmall);
        spinner.setVisibility(View.GONE);
        if (container instanceof FrameLayout) {
            container.addView(spinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else {
            container.addView(spinner);
        }
        LoadingController controller = new LoadingController(container, spinner);
        if (showNow) {
            controller.showLoading();
        }
        return controller;
    }

    public final void showLoading() {
        spinner.setVisibility(View.VISIBLE);
        spinner.bringToFront();
    }

    public final void hide() {
        spinner.setVisibility(View.GONE);
    }

    public final void stop() {
        hide();
    }

    public final void cancel() {
        hide();
    }

    /** Back to the idle state once a load has ended or none is needed. */
    public final void reset() {
        hide();
    }

    public final void dismiss() {
        hide();
    }
}
