package app.live;

/**
 * A slot the server deleted (DispatchTask2 kind 13), back on the main thread: the slots tab may
 * open its sheets again and reloads the list, which no longer holds the slot.
 */
public final class SlotDeletedTask implements Runnable {
    public final LiveSlotsFragment fragment;
    public final LiveSlot slot;
    public final int kind;

    public SlotDeletedTask(LiveSlotsFragment fragment, LiveSlot slot, int kind) {
        this.fragment = fragment;
        this.slot = slot;
        this.kind = kind;
    }

    @Override
    public void run() {
        fragment.dialogSuppressed = false;
        fragment.requestSlotRefresh();
    }
}
