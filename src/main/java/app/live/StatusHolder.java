/*
 * Holds a status code and a flag; isActive holds only for code 10 with the flag set.
 */
package app.live;

public final class StatusHolder {
    public int code;
    public boolean flag;

    public StatusHolder(int code, boolean flag) {
        // A code of 0 is stored as 1, though the no-arg constructor leaves code at 0.
        this.code = code == 0 ? 1 : code;

        this.flag = flag;
    }

    public boolean isActive() {
        return this.code == 10 && this.flag;
    }

    public StatusHolder() {
    }
}
