package app.live;

/**
 * One plan card as ViewUtils.bindPlanCard shows it. emphasis is the part of the title drawn bold
 * and coloured; strikePrice strikes the price through on the regular card.
 */
public final class PlanInfo {
    public final String title;
    public final String subtitle;
    public final String price;
    public final String emphasis;
    public final boolean compact;
    public final boolean highlighted;
    public final boolean strikePrice;

    public PlanInfo(String title, String subtitle, String price, String emphasis, boolean compact, boolean highlighted,
                    boolean strikePrice) {
        this.title = title;
        this.subtitle = subtitle;
        this.price = price;
        this.emphasis = emphasis;
        this.compact = compact;
        this.highlighted = highlighted;
        this.strikePrice = strikePrice;
    }
}
