package app.sheet;

import ui.widget.PostedTask;

import app.live.ListUtils;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;

import java.lang.ref.Reference;
import java.util.ArrayList;

/**
 * Merges sheet updates into a single posted callback, keeping only the latest requested state.
 */
public final class SheetAnimator {
    public final int kind;
    public final Object behavior;
    public final Object callback;
    public boolean posted;
    public int pendingState;

    /**
     * Does nothing when the sheet's view reference is null or cleared. Otherwise pendingState is
     * always replaced, and a callback is posted only if none is pending. TaskRunnable type 0
     * clears posted when it runs.
     */
    public void scheduleUpdate(int state) {
        int kind = this.kind;
        Object callback = this.callback;
        Object behavior = this.behavior;
        switch (kind) {
            case 0:
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) behavior;
                Reference reference = sideSheetBehavior.p;
                if (reference == null || reference.get() == null) {
                    return;
                }
                this.pendingState = state;
                if (this.posted) {
                    return;
                }
                View view = (View) sideSheetBehavior.p.get();
                view.postOnAnimation((TaskRunnable) callback);
                this.posted = true;
                return;
            // Every kind other than 0 is treated as a bottom sheet.
            default:
                BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) behavior;
                Reference bottomReference = bottomSheetBehavior.U;
                if (bottomReference == null || bottomReference.get() == null) {
                    return;
                }
                this.pendingState = state;
                if (this.posted) {
                    return;
                }
                View bottomView = (View) bottomSheetBehavior.U.get();
                bottomView.postOnAnimation((PostedTask) callback);
                this.posted = true;
                return;
        }
    }

    public SheetAnimator(String label, ArrayList items, boolean posted, int pendingState) {
        this.kind = 1;
        this.callback = label;
        this.behavior = ListUtils.copyOf(items);
        this.posted = posted;
        this.pendingState = pendingState;
    }

    public SheetAnimator(BottomSheetBehavior bottomSheetBehavior) {
        this.kind = 2;
        this.behavior = bottomSheetBehavior;
        this.callback = new PostedTask(14, this);
    }

    public SheetAnimator(SideSheetBehavior sideSheetBehavior) {
        this.kind = 0;
        this.behavior = sideSheetBehavior;
        this.callback = new TaskRunnable(0, this);
    }
}
