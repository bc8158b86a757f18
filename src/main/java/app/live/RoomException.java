package app.live;

/** The room link check of a start (ScriptChecker) could not be answered; code says why. */
public final class RoomException extends Exception {
    public final String code;

    public RoomException(String code) {
        super(code);
        this.code = code == null ? "" : code;
    }
}
