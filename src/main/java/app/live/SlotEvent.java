package app.live;

import app.util.EnumOrdinals;


/**
 * Immutable event value with a numeric code, label, suffix and delay. suffix is stored as given,
 * and toString, equals and hashCode call methods on it, so callers must pass a non-null suffix.
 */
public final class SlotEvent {
    public final int code;
    public final String label;
    public final String suffix;
    public final long delayMs;

    public SlotEvent(int code, String label, String suffix, long delayMs) {
        this.code = code;
        // A null label becomes empty, so the later label checks and calls never see null.
        this.label = label == null ? "" : label;
        this.suffix = suffix;
        // Negative delays clamp to zero; for example, -50 becomes 0.
        this.delayMs = Math.max(0L, delayMs);
    }

    public SlotEvent(int code, String label, String suffix) {
        this(code, label, suffix, 0L);
    }

    /**
     * This constructor takes the label first and the code second, the reverse of the others, and
     * uses an empty suffix and no delay.
     */
    public SlotEvent(String label, int code) {
        this(code, label, "");
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        String name;
        // Codes 1 to 15 have names; any other code prints "null".
        switch (code) {
            case 1:
                name = "UNPREPARE_SLOT1";
                break;
            case 2:
                name = "CANCEL_SLOT2_FETCH";
                break;
            case 3:
                name = "PREPARE";
                break;
            case 4:
                name = "PREEMPT_DEPOT_FETCH";
                break;
            case 5:
                name = "FETCH_TRAIN";
                break;
            case 6:
                name = "FAIL_HEAD";
                break;
            case 7:
                name = "START";
                break;
            case 8:
                name = "FETCH_DEPOT";
                break;
            case 9:
                name = "COMMIT_CHAIN";
                break;
            case 10:
                name = "ARM_CHAIN_DECISION";
                break;
            case 11:
                name = "PARK_SLOT1";
                break;
            case 12:
                name = "SWAP_SPARE";
                break;
            case 13:
                name = "PROMOTE_SPARE";
                break;
            case 14:
                name = "RELEASE_SPARE";
                break;
            case 15:
                name = "CONSIDER_SENTINEL";
                break;
            default:
                name = "null";
                break;
        }
        sb.append(name);
        // Empty parts are omitted. For example, code 3 with label "a", suffix "x" and delay 200
        // gives "PREPARE(a):x@200ms", while code 7 with all defaults gives "START".
        sb.append(label.isEmpty() ? "" : "(" + label + ")");
        sb.append(suffix.isEmpty() ? "" : ":" + suffix);
        sb.append(delayMs == 0 ? "" : "@" + delayMs + "ms");
        return sb.toString();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SlotEvent)) return false;
        SlotEvent other = (SlotEvent) o;
        return code == other.code
                && label.equals(other.label)
                && suffix.equals(other.suffix)
                && delayMs == other.delayMs;
    }

    @Override
    public final int hashCode() {
        // The hash starts from EnumOrdinals.ordinal(code) rather than the code itself, and a zero
        // delay adds nothing. Equal events match in all four fields, so their hashes agree.
        int result = EnumOrdinals.ordinal(code);
        result = 31 * result + label.hashCode();
        result = 31 * result + suffix.hashCode();
        if (delayMs == 0) {
            return result;
        }
        result = 31 * result + Long.hashCode(delayMs);
        return result;
    }
}
