/*
 * Immutable set of channel settings built through a chain of constructors, each shorter one
 * forwarding to a longer one with defaults until the 22-argument constructor assigns every field.
 * That last constructor is the only place values are normalized: optional strings become "" when
 * null, owner and note are also trimmed, and all long values are clamped to zero or above. The
 * first four arguments (name, url, token, secure) are stored as given, so they can still be null.
 */
package app.live;

public final class ChannelConfig {
    public final boolean active;
    public final boolean debug;
    public final long durationMillis;
    public final long endMillis;
    public final String fragment;
    public final String host;
    public final String label;
    public final String name;
    public final String note;
    public final String path;
    public final String query;
    public final boolean secure;
    public final String token;
    public final long sizeBytes;
    public final long startMillis;
    public final long timeoutMillis;
    public final String url;
    public final String scheme;
    public final boolean enabled;
    public final String description;
    public final boolean visible;
    public final String owner;

    /**
     * Shortest form: host, path, query, fragment, scheme and label become "", and enabled becomes
     * false.
     */
    public ChannelConfig(String str, String str2, String str3, boolean z) {
        this(str, str2, str3, z, "", "", "", "", "", false, "");
    }

    /**
     * The boolean comes last here but fourth in the forwarded call, so str4 to str6 land in host,
     * path and query.
     */
    public ChannelConfig(String str, String str2, String str3, String str4, String str5, String str6, boolean z) {
        this(str, str2, str3, z, str4, str5, str6, "", "", false, "");
    }

    public ChannelConfig(String str, String str2, String str3, boolean z, String str4, String str5, String str6, String str7, String str8, boolean z2) {
        this(str, str2, str3, z, str4, str5, str6, str7, str8, z2, "");
    }

    /**
     * Defaults every time, duration and size field to 0, and the remaining strings and flags to ""
     * and false.
     */
    public ChannelConfig(String str, String str2, String str3, boolean z, String str4, String str5, String str6, String str7, String str8, boolean z2, String str9) {
        this(str, str2, str3, z, str4, str5, str6, str7, str8, z2, str9, 0L, 0L, "", false, 0L, "", false, 0L, false, "");
    }

    public ChannelConfig(String str, String str2, String str3, boolean z, String str4, String str5, String str6, String str7, String str8, boolean z2, String str9, long startMillis, long endMillis, String str10, boolean z4, long timeoutMillis, String str11, boolean z5, long durationMillis, boolean z6, String str12) {
        this(str, str2, str3, z, str4, str5, str6, str7, str8, z2, str9, startMillis, endMillis, str10, z4, timeoutMillis, str11, z5, durationMillis, z6, str12, 0L);
    }

    /**
     * Clamping stores a negative input such as startMillis = -5 as 0; zero and positive values
     * pass unchanged.
     */
    public ChannelConfig(String str, String str2, String str3, boolean z, String str4, String str5, String str6, String str7, String str8, boolean z2, String str9, long j3, long j4, String str10, boolean z4, long j5, String str11, boolean z5, long j6, boolean z6, String str12, long sizeBytes) {
        this.name = str;
        this.url = str2;
        this.token = str3;
        this.secure = z;
        this.host = str4 == null ? "" : str4;
        this.path = str5 == null ? "" : str5;
        this.query = str6 == null ? "" : str6;
        this.fragment = str7 == null ? "" : str7;
        this.scheme = str8 == null ? "" : str8;
        this.enabled = z2;
        this.label = str9 == null ? "" : str9;
        this.startMillis = Math.max(0L, j3);
        this.endMillis = Math.max(0L, j4);
        this.description = str10 == null ? "" : str10;
        this.visible = z4;
        this.timeoutMillis = Math.max(0L, j5);
        // Only owner and note are trimmed, so " x " is stored as "x" here but kept as is in the
        // other string fields.
        this.owner = str11 == null ? "" : str11.trim();
        this.active = z5;
        this.durationMillis = Math.max(0L, j6);
        this.debug = z6;
        this.note = str12 == null ? "" : str12.trim();
        this.sizeBytes = Math.max(0L, sizeBytes);
    }
}
