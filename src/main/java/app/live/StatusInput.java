package app.live;

import java.util.List;

/** What the home tab knows when it builds the status card (see StatusCardModels.build). */
public final class StatusInput {
    public final int state;
    public final boolean showError;
    public final boolean slotsLoaded;
    public final List slots;
    public final boolean quotaLoaded;
    public final long quotaBalance;
    public final QuotaInfo quota;
    public final boolean hasContact;
    public final boolean otherSlotActive;
    public final String slotName;

    public StatusInput(int state, boolean showError, boolean slotsLoaded, List slots, boolean quotaLoaded,
                       long quotaBalance, QuotaInfo quota, boolean hasContact, boolean otherSlotActive, String slotName) {
        this.state = state;
        this.showError = showError;
        this.slotsLoaded = slotsLoaded;
        this.slots = slots;
        this.quotaLoaded = quotaLoaded;
        this.quotaBalance = quotaBalance;
        this.quota = quota;
        this.hasContact = hasContact;
        this.otherSlotActive = otherSlotActive;
        this.slotName = slotName;
    }
}
