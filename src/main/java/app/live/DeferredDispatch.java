/*
 * A Runnable that reports a settled fetch back to its GoLiveStartController, together with the
 * callback that receives the result.
 */
package app.live;

public final class DeferredDispatch implements Runnable {
    public final int kind;

    public final RunQueue callback;

    public final GoLiveStartController owner;

    public final RetryingFetcher item;

    public DeferredDispatch(GoLiveStartController recoveredDraft, RetryingFetcher startToken, RunQueue onSettleResult, int kind) {
        this.kind = kind;
        this.owner = recoveredDraft;
        this.item = startToken;
        this.callback = onSettleResult;
    }

    @Override
    public final void run() {
        // Kind 0 and every other kind make the same call, onSettled with this item and callback.
        switch (this.kind) {
            case 0:
                this.owner.onSettled(this.item, this.callback);
                return;
            default:
                this.owner.onSettled(this.item, this.callback);
        }
    }
}
