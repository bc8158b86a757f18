package app.live;

/**
 * How far the link import's product organizing has got: the import's id, its state and failure reason, the number
 * of links in total, done and still queued, and whether it is finishing.
 */
public final class OrganizeProgress {
    public String id;
    public String state;
    public String reason;
    public int total;
    public int done;
    public int queued;
    public boolean finishing;
}
