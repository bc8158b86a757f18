/*
 * Holds an insertion mode and a lead time in milliseconds. Only mode 1 has a readable toString,
 * naming after_current; other modes fall back to Object's default.
 */
package app.live;

public final class InteractionInsert {

    public final int mode;

    public final long decideLeadMs;

    public InteractionInsert(int mode, long decideLeadMs) {
        this.mode = mode;
        this.decideLeadMs = decideLeadMs;
    }

    public String toString() {
        switch (mode) {
            case 1:
                return "interactionInsert{mode=after_current, decideLeadMs=" + decideLeadMs + "}";
        }
        return super.toString();
    }
}
