package app.live;

/**
 * The result of ViewUtils.checkUrl: kind 1 empty, 2 invalid, 3 restricted host (value holds the
 * host), 4 allowed. checkUrl always passes 0 as code.
 */
public final class UrlCheck {
    public final int kind;
    public final int code;
    public final String value;

    public UrlCheck(int kind, int code, String value) {
        this.kind = kind;
        this.code = code;
        this.value = value;
    }
}
