/*
 * Immutable product description whose text fields are trimmed, with null stored as "", and whose
 * rank is never below 0.
 */
package app.live;

public final class ProductSpec {
    static {
        new ProductSpec(0, "", "", "", "", "", "");
    }

    public final String code;
    public final String label;
    public final String title;
    public final String subtitle;
    public final String description;
    public final String tag;
    public final int rank;

    /**
     * Arguments come in the order rank, title, subtitle, description, tag, label, code, not the
     * field order; a rank of -3 is stored as 0.
     */
    public ProductSpec(int rank, String title, String subtitle,
                       String description, String tag, String label, String code) {
        this.code = code == null ? "" : code.trim();
        this.label = label == null ? "" : label.trim();
        this.title = title == null ? "" : title.trim();
        this.subtitle = subtitle == null ? "" : subtitle.trim();
        this.description = description == null ? "" : description.trim();
        this.rank = Math.max(0, rank);
        this.tag = tag == null ? "" : tag.trim();
    }
}
