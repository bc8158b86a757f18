package app.live;

import java.util.ArrayList;

/**
 * The texts of a live report that LiveHelpers.renderDetails shows: title and time range, the
 * sessions (ReportItem), and the script, voice, style, product, note and error lines.
 */
public final class ReportSummary {
    public String title;
    public String startText;
    public String endText;
    public ArrayList items = new ArrayList();
    public String scriptText;
    public String voiceText;
    public String styleText;
    public String productText;
    public String noteText;
    public String errorText;
}
