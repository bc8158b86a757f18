package app.live;

/**
 * One session of a live report as its rows show it: the name and the ready-made start, end,
 * duration and status texts.
 */
public final class ReportItem {
    public final String name;
    public final String startText;
    public final String endText;
    public final String durationText;
    public final String statusText;

    public ReportItem(String name, String startText, String endText, String durationText, String statusText) {
        this.name = name;
        this.startText = startText;
        this.endText = endText;
        this.durationText = durationText;
        this.statusText = statusText;
    }
}
