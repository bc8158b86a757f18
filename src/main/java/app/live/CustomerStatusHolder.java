package app.live;

/**
 * One welcome-prompt segment as the prompt editor queues it: its status (read also as kind), how
 * many code points run over the limit, and its text.
 */
public final class CustomerStatusHolder {
    public final int status;
    public final int kind;
    public final int overflowCount;
    public final String text;

    public CustomerStatusHolder(int status, int overflowCount, String text) {
        this.status = status;
        this.kind = status;
        this.overflowCount = overflowCount;
        this.text = text;
    }
}
