/*
 * Immutable set of five booleans indexed by an action value, with JSON output, value equality and
 * a bit-packed hash. isEnabled maps the action through EnumOrdinals.ordinal to a field, and toJson
 * and hashCode walk EnumOrdinals.values(5), so both follow that ordering.
 */
package app.live;

import app.util.EnumOrdinals;
import org.json.JSONException;
import org.json.JSONObject;

public final class FlagSet {

    public final boolean enabledFlagA;

    public final boolean enabledFlagB;

    public final boolean enabledFlagC;

    public final boolean enabledFlagD;

    public final boolean enabledFlagE;

    /**
     * Fields are final, so this shared instance cannot change.
     */
    public static final FlagSet ALL_ENABLED = new FlagSet(true, true, true, true, true);

    public FlagSet(boolean enabledFlagA, boolean enabledFlagB, boolean enabledFlagC, boolean enabledFlagD, boolean enabledFlagE) {
        this.enabledFlagA = enabledFlagA;
        this.enabledFlagB = enabledFlagB;
        this.enabledFlagC = enabledFlagC;
        this.enabledFlagD = enabledFlagD;
        this.enabledFlagE = enabledFlagE;
    }

    public boolean isEnabled(int action) {

        // Ordinals 4 and above all read flag E.
        switch (EnumOrdinals.ordinal(action)) {
            case 0:
                return this.enabledFlagA;
            case 1:
                return this.enabledFlagB;
            case 2:
                return this.enabledFlagC;
            case 3:
                return this.enabledFlagD;
            default:
                return this.enabledFlagE;
        }
    }

    public JSONObject toJson() {
        JSONObject out = new JSONObject();
        try {
            // Keys are written in the order EnumOrdinals.values(5) returns.
            for (int action : EnumOrdinals.values(5)) {
                out.put(ListUtils.keyOf(action), this.isEnabled(action));
            }
            return out;
        } catch (JSONException e) {

            // JSONException becomes an unchecked IllegalStateException, so callers need no try.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Action values 1 to 5 each replace one flag, A to E; any other value gives an equal copy.
     */
    public FlagSet with(int action, boolean enabled) {
        return new FlagSet(action == 1 ? enabled : this.enabledFlagA, action == 2 ? enabled : this.enabledFlagB, action == 3 ? enabled : this.enabledFlagC, action == 4 ? enabled : this.enabledFlagD, action == 5 ? enabled : this.enabledFlagE);
    }

    @Override
    public boolean equals(Object obj) {

        // Also rejects null, since instanceof is false for it.
        if (!(obj instanceof FlagSet)) {
            return false;
        }
        FlagSet other = (FlagSet) obj;

        return this.enabledFlagA == other.enabledFlagA && this.enabledFlagB == other.enabledFlagB && this.enabledFlagC == other.enabledFlagC && this.enabledFlagD == other.enabledFlagD && this.enabledFlagE == other.enabledFlagE;
    }

    @Override
    public int hashCode() {
        int masterFlag = 0;
        for (int action : EnumOrdinals.values(5)) {
            // Packs the flags into bits, the first action highest; e.g. true, false, true, false,
            // false in iteration order gives 1, 2, 5, 10, 20.
            masterFlag = masterFlag * 2 + (this.isEnabled(action) ? 1 : 0);
        }
        return masterFlag;
    }

    @Override
    public String toString() {
        return this.toJson().toString();
    }
}
