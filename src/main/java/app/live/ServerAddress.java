/*
 * Holds three address strings that never change once built. The constructors differ only in
 * normalization. The boolean form keeps values and nulls as given. The other two trim each value
 * and turn null into an empty string, except for the one argument each requires (the third or the
 * first). That argument throws NullPointerException on null.
 */
package app.live;

public final class ServerAddress {

    /**
     * 空实例，三项均为 null。
     */
    public static final ServerAddress EMPTY = new ServerAddress(null, null, null, false);

    public final String primary;

    public final String secondary;

    public final String tertiary;

    /**
     * 三项原样保存，不做裁剪（允许为 null）。
     */
    public ServerAddress(String primary, String secondary, String tertiary, boolean verbatim) {
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    /**
     * 各项去除首尾空白；前两项为 null 时置为空串，第三项不可为 null。
     */
    public ServerAddress(String primary, String secondary, String tertiary) {
        this.primary = primary == null ? "" : primary.trim();
        this.secondary = secondary != null ? secondary.trim() : "";
        this.tertiary = tertiary.trim();
    }

    /**
     * 各项去除首尾空白；第一项不可为 null。角色值只做比较，结果未使用。
     */
    public ServerAddress(String primary, String secondary, String tertiary, String role) {
        this.primary = primary.trim();
        this.secondary = secondary == null ? "" : secondary.trim();
        this.tertiary = tertiary == null ? "" : tertiary.trim();
        "host".equalsIgnoreCase(role != null ? role.trim() : "");
    }
}
