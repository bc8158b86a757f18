/*
 * Exception carrying a numeric status, an error code and a detail string; a null code or detail is
 * stored as an empty string, and the last argument becomes the exception message.
 */
package app.live;

public final class ApiException6
extends Exception {
    public final int statusCode;

    public final String errorCode;

    public final String detail;

    /**
     * Short form: the detail is set to "" and `string2` becomes the message.
     */
    public ApiException6(int n, String string, String string2) {
        this(string, "", n, string2);
    }

    public ApiException6(String string, String string2, int n, String string3) {
        super(string3);
        this.statusCode = n;
        if (string == null) {
            string = "";
        }
        this.errorCode = string;
        if (string2 == null) {
            string2 = "";
        }
        this.detail = string2;
    }
}
