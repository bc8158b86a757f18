/*
 * A status entry of kind "adapter_status" carrying a code and a status string.
 */
package app.live;

public final class AdapterStatusEvent extends StatusEntry {
    public final String status;

    public AdapterStatusEvent(String type, int code) {
        super("adapter_status", code);
        this.status = type;
    }

    public final String getStatus() { return status; }
}
