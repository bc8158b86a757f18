package app.live;

/**
 * How ViewUtils.bindStatusIndicator shows a status: the label text (formatted with count when it
 * is not 0), its colour, and the background and dot drawables.
 */
public final class StatusStyle {
    public final int textRes;
    public final int count;
    public final int colorRes;
    public final int backgroundRes;
    public final int dotRes;

    public StatusStyle(int textRes, int count, int colorRes, int backgroundRes, int dotRes) {
        this.textRes = textRes;
        this.count = count;
        this.colorRes = colorRes;
        this.backgroundRes = backgroundRes;
        this.dotRes = dotRes;
    }
}
