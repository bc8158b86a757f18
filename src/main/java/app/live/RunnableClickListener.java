/*
 * Runs the wrapped Runnable on every click. Both kind branches do the same thing, and the clicked
 * view is ignored.
 */
package app.live;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int kind;
    public final Runnable action;

    public RunnableClickListener(int i, Runnable runnable) {
        this.kind = i;
        this.action = runnable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.action.run();
                return;
            default:
                this.action.run();
                return;
        }
    }
}
