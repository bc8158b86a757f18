/*
 * Immutable video record. Null text fields become empty strings and a null platform takes a fixed
 * default.
 */
package app.live;

public final class VideoItem {
    public final String id;
    public final String title;
    public final String description;
    public final String imageUrl;
    public final String tag;
    public final String platform;
    public final String region;
    public final String url;
    public final long createdAt;
    public final long updatedAt;
    public final ProductSpec meta;

    public VideoItem(
            String id,
            String title,
            String description,
            String imageUrl,
            String tag,
            String platform,
            String region,
            String url,
            long createdAt,
            long updatedAt,
            long unusedTimestamp,
            ProductSpec meta) {
        // id and meta are stored as given and may be null.
        this.id = id;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.imageUrl = imageUrl == null ? "" : imageUrl;
        this.tag = tag == null ? "" : tag;
        // A null platform is replaced with a constant default value, but an empty string is kept
        // as it is.
        this.platform = platform == null ? "douyin" : platform;
        this.region = region == null ? "" : region;
        this.url = url == null ? "" : url;
        // Timestamps are stored as given, with no range or order check between createdAt and
        // updatedAt.
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.meta = meta;
    }
}
