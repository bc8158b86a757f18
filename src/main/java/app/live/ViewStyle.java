/*
 * Immutable bundle of view styling values: a type, flags, three resource ids and a count.
 */
package app.live;

public final class ViewStyle {
    public final int type;
    public final int flags;
    public final int iconRes;
    public final int colorRes;
    public final int badgeRes;
    public final int count;

    public ViewStyle(int type, int flags, int iconRes, int colorRes, int badgeRes, int count) {
        this.type = type;
        this.flags = flags;
        this.iconRes = iconRes;
        this.colorRes = colorRes;
        this.badgeRes = badgeRes;
        this.count = count;
    }

    /**
     * Primary preset, with flags 0, three fixed resource ids and a count of 3.
     */
    public static ViewStyle ofPrimary(int type) {
        return new ViewStyle(type, 0, 2131231260, 2131100622, 2131231249, 3);
    }

    /**
     * Secondary preset, with flags 0, its own three resource ids and a count of 2.
     */
    public static ViewStyle ofSecondary(int type) {
        return new ViewStyle(type, 0, 2131231261, 2131100624, 2131231247, 2);
    }
}
