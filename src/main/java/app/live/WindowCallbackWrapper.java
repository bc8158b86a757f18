/*
 * Wraps a window's callback to hide the soft keyboard when a tap or drag lands away from the
 * focused text field. Every callback is forwarded to the delegate, and only dispatchTouchEvent
 * does extra work. A down records state in the tracker and pendingEditText, a pointer-down or move
 * updates that state, and an up decides whether to hide the keyboard. The delegate's result is
 * returned unchanged, and failures in the keyboard handling are logged instead of thrown.
 */
package app.live;

import androidx.core.view.ViewCompat;
import android.graphics.Rect;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

public final class WindowCallbackWrapper implements Window.Callback {
    public final Window.Callback delegate;
    /**
     * Holds the field that had focus when a down arrived while the keyboard was shown. It is set
     * on down and cleared on up, on cancel or on any caught failure.
     */
    public EditText pendingEditText;
    /**
     * Holds the flags and down position for the current gesture. Each down overwrites them, and
     * each up or cancel resets them.
     */
    public final GestureFlags tracker;
    public final Window window;

    public WindowCallbackWrapper(Window.Callback delegate, Window window) {
        this.delegate = delegate;
        this.window = window;
        // The tracker is built from the scaled touch slop of the window's context.
        this.tracker = new GestureFlags(ViewConfiguration.get(window.getContext()).getScaledTouchSlop());
    }

    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent event) {
        return this.delegate.dispatchGenericMotionEvent(event);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        return this.delegate.dispatchKeyEvent(event);
    }

    @Override
    public final boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return this.delegate.dispatchKeyShortcutEvent(event);
    }

    @Override
    public final boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return this.delegate.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // The masked actions used below are 0 for down, 1 for up, 2 for move, 3 for cancel and 5
        // for another pointer going down.
        int action = ev.getActionMasked();

        Window tWindow = this.window;
        GestureFlags tTracker = this.tracker;
        if (action == 0) {
            try {
                EditText focused;
                View current = tWindow.getCurrentFocus();
                if (current instanceof EditText) {
                    focused = (EditText) current;
                } else {
                    focused = null;
                }
                View decor = tWindow.peekDecorView();
                boolean imeShown = false;
                if (focused != null && decor != null) {
                    // Keyboard visibility is read only when an EditText has focus and the decor
                    // view exists.
                    WindowInsetsCompat wi = ViewCompat.getRootWindowInsets(decor);
                    if (wi != null) {
                        Insets ime = wi.getInsets(135);
                        int bottom = InsetsUtils.getBottomInset(wi);
                        int captured = wi.getInsetsIgnoringVisibility(135).bottom;
                        int imeHeight = ime.bottom;
                        // A positive captured height smaller than the visible inset replaces it.
                        // Example: bottom 900 with an inset of 840 and captured 0 gives 840, which
                        // counts as shown. A captured height of 950 is ignored.
                        if (captured > 0 && captured < ime.bottom) {
                            imeHeight = captured;
                        }
                        imeShown = bottom > imeHeight;
                    }
                }
                boolean shouldDismiss = imeShown && focused != null;
                // The field is remembered only when the keyboard is shown, so the up handling has
                // no target for a field without a keyboard.
                pendingEditText = shouldDismiss ? focused : null;
                float eventX = ev.getX();
                float eventY = ev.getY();
                boolean inEditor = false;
                if (focused != null) {
                    float x = ev.getX();
                    float y = ev.getY();
                    Rect rect = new Rect();
                    // The down counts as inside the editor when it falls within the visible
                    // rectangle of the field's scroll container, not only the field itself.
                    View parent = ViewUtils.findScrollContainer(focused);
                    if (parent.getGlobalVisibleRect(rect) && rect.contains(Math.round(x), Math.round(y))) {
                        inEditor = true;
                    }
                }

                // Each down overwrites every gesture flag and stores the down point for the
                // distance checks.
                tTracker.dismissArmed = shouldDismiss;
                tTracker.startedInEditor = inEditor;
                tTracker.moved = false;
                tTracker.multiTouch = false;
                tTracker.dismissedOnMove = false;
                tTracker.downX = eventX;
                tTracker.downY = eventY;
            } catch (RuntimeException x) {
                Log.w("KeyboardSupport", "keyboard gesture not tracked: "
                        + x.getClass().getSimpleName());
                pendingEditText = null;
                tTracker.reset();
            }
        } else if (action == 5) {
            // A second pointer marks the gesture as multi-touch, which blocks hiding on both move
            // and up.
            tTracker.multiTouch = true;
        }

        // The delegate runs before any move or up logic, and its result is returned whatever the
        // keyboard handling does.
        boolean handled = delegate.dispatchTouchEvent(ev);
        try {
            if (action == 2) {
                float x = ev.getX();
                float y = ev.getY();
                // The move check runs only until the first move past the threshold, because after
                // that moved stays set.
                if (!tTracker.dismissArmed || tTracker.dismissedOnMove || tTracker.moved) {
                } else {
                    float dx = x - tTracker.downX;
                    float dy = y - tTracker.downY;
                    // Distances are compared squared. With minValue 8, dx 6 and dy 6 give 72,
                    // which is more than 64, so the gesture counts as moved.
                    if (dy * dy + dx * dx > tTracker.minValue * tTracker.minValue) {
                        tTracker.moved = true;
                        // A drag that began outside the editor with one finger hides the keyboard
                        // at once and records that, so the up does not hide it again.
                        if (!tTracker.startedInEditor && !tTracker.multiTouch) {
                            tTracker.dismissedOnMove = true;
                            ViewUtils.hideKeyboardInWindow(tWindow);
                        }
                    }
                }
            } else if (action == 1) {
                // The pending field is used up here, so a later gesture cannot reuse it.
                EditText target = pendingEditText;
                pendingEditText = null;
                boolean areaHitTest = false;
                if (target == null) {
                    areaHitTest = false;
                } else {
                    View current = tWindow.getCurrentFocus();
                    // Focus moving to another EditText counts as a hit, as does a hit test of the
                    // original field at the up point; either one blocks hiding.
                    if (current instanceof EditText && current != target) {
                        areaHitTest = true;
                    } else {
                        View decor = tWindow.peekDecorView();
                        if (decor == null) {
                            areaHitTest = false;
                        } else {
                            float x = ev.getX();
                            float y = ev.getY();
                            areaHitTest = ViewUtils.hitTestEditText(decor, target, x, y);
                        }
                    }
                }

                float x = ev.getX();
                float y = ev.getY();
                boolean shouldDismiss = false;
                // Hiding on up needs an armed gesture that stayed single-touch, did not move past
                // the threshold, did not hide on move, started outside the editor and did not end
                // on a text field.
                if (!tTracker.dismissArmed || tTracker.dismissedOnMove || tTracker.multiTouch || tTracker.moved) {
                } else {
                    float dx = x - tTracker.downX;
                    float dy = y - tTracker.downY;
                    if (!(dy * dy + dx * dx > tTracker.minValue * tTracker.minValue)) {
                        shouldDismiss = !tTracker.startedInEditor && !areaHitTest;
                    } else {
                        shouldDismiss = false;
                    }
                }
                // The tracker is reset before hiding, so a failure in hideKeyboardInWindow leaves
                // no state behind.
                tTracker.reset();
                if (shouldDismiss) {
                    ViewUtils.hideKeyboardInWindow(tWindow);
                }
            } else if (action == 3) {
                // A cancelled gesture clears all state without hiding the keyboard.
                pendingEditText = null;
                tTracker.reset();
            }
        } catch (RuntimeException x) {
            Log.w("KeyboardSupport", "keyboard dismiss skipped: "
                    + x.getClass().getSimpleName());
            pendingEditText = null;
            tTracker.reset();
        }

        return handled;
    }

    @Override
    public final boolean dispatchTrackballEvent(MotionEvent event) {
        return this.delegate.dispatchTrackballEvent(event);
    }

    @Override
    public final void onActionModeFinished(ActionMode mode) {
        this.delegate.onActionModeFinished(mode);
    }

    @Override
    public final void onActionModeStarted(ActionMode mode) {
        this.delegate.onActionModeStarted(mode);
    }

    @Override
    public final void onAttachedToWindow() {
        this.delegate.onAttachedToWindow();
    }

    @Override
    public final void onContentChanged() {
        this.delegate.onContentChanged();
    }

    @Override
    public final boolean onCreatePanelMenu(int featureId, Menu menu) {
        return this.delegate.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public final View onCreatePanelView(int featureId) {
        return this.delegate.onCreatePanelView(featureId);
    }

    @Override
    public final void onDetachedFromWindow() {
        this.delegate.onDetachedFromWindow();
    }

    @Override
    public final boolean onMenuItemSelected(int featureId, MenuItem item) {
        return this.delegate.onMenuItemSelected(featureId, item);
    }

    @Override
    public final boolean onMenuOpened(int featureId, Menu menu) {
        return this.delegate.onMenuOpened(featureId, menu);
    }

    @Override
    public final void onPanelClosed(int featureId, Menu menu) {
        this.delegate.onPanelClosed(featureId, menu);
    }

    @Override
    public final void onPointerCaptureChanged(boolean hasCapture) {
        this.delegate.onPointerCaptureChanged(hasCapture);
    }

    @Override
    public final boolean onPreparePanel(int featureId, View view, Menu menu) {
        return this.delegate.onPreparePanel(featureId, view, menu);
    }

    @Override
    public final void onProvideKeyboardShortcuts(List data, Menu menu, int deviceId) {
        this.delegate.onProvideKeyboardShortcuts(data, menu, deviceId);
    }

    @Override
    public final void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        this.delegate.onWindowAttributesChanged(attrs);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        this.delegate.onWindowFocusChanged(hasFocus);
    }

    @Override
    public final boolean onSearchRequested() {
        return delegate.onSearchRequested();
    }

    @Override
    public final boolean onSearchRequested(SearchEvent searchEvent) {
        return delegate.onSearchRequested(searchEvent);
    }

    @Override
    public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return delegate.onWindowStartingActionMode(callback);
    }

    @Override
    public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return delegate.onWindowStartingActionMode(callback, type);
    }
}
