/*
 * Holds one shared two-entry int array, attrs, of fixed values.
 */
package app.live;

public abstract class AttrIds {
    public static final int[] attrs = new int[]{
            2130969038,
            2130969039
    };
}
