/*
 * Describes a voice-service failure with a numeric code and error, detail and hint strings. Both
 * shorter constructors delegate to the five-argument one, which turns null strings into empty
 * ones.
 */
package app.live;

public class VoiceServiceException extends Exception {
    public final int code;
    public final String errorCode;
    public final String detail;
    public final String hint;

    public VoiceServiceException(int code, String errorCode, String hint) {
        this(code, errorCode, "", hint, "");
    }

    public VoiceServiceException(String hint, int code) {
        this(code, "INVALID_RESPONSE", "", "音色服务响应格式不正确。", hint);
    }

    /**
     * getMessage() returns the fourth argument, while the hint field keeps the fifth. The
     * two-argument form therefore stores its hint argument in the field and uses its fixed text as
     * the message.
     */
    public VoiceServiceException(int code, String errorCode, String detail, String hint, String diagnostic) {
        super(hint);
        this.code = code;
        this.errorCode = errorCode == null ? "" : errorCode;
        this.detail = detail == null ? "" : detail;
        this.hint = diagnostic == null ? "" : diagnostic;
    }
}
