package app.util;

/**
 * Helpers for the enums that are kept as ints: a value is its ordinal plus one (0 is no value).
 */
public final class EnumOrdinals {

    private EnumOrdinals() {
    }

    /** Returns the ordinal of a value (value 1 is ordinal 0). */
    public static int ordinal(int value) {
        return value - 1;
    }

    /** Returns the values 1 to count, in ordinal order. */
    public static int[] values(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }
}
