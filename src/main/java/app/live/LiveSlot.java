package app.live;

/**
 * One live slot of a merchant, as the slot lists send it: id, kind ("store_product",
 * "pasted_script", …), title, whether it is live now with the detail label and tone shown then,
 * the script summary (its character count) and where the slot came from. The merchant's own list
 * adds the script status ("ready_to_generate", "script_empty", "generating", "candidate_pending",
 * "materials_incomplete", "playable"), the content source, when it is scheduled and when its
 * material was last changed (dueAt), the goods count, the generation progress, the lock and
 * read-only flags, the voice layout ("single" or "dual") with the host and assistant voices, and
 * the first line of its content.
 */
public final class LiveSlot {
    public final String id;
    public final String kind;
    public final String title;
    public final boolean isLive;
    public final String detailLabel;
    public final String detailTone;
    public final InteractionInsert script;
    public final String origin;
    public String status;
    public String source;
    public String scheduledAt;
    public String dueAt;
    public int count;
    public boolean hasCount;
    public int progress;
    public boolean progressKnown;
    public boolean locked;
    public boolean readOnly;
    public boolean hidden;
    public String layout;
    public Credential primaryCredential;
    public Credential secondaryCredential;
    public String content;

    public LiveSlot(String id, String kind, String title, boolean isLive, String detailLabel, String detailTone,
            InteractionInsert script, String origin) {
        this.id = id;
        this.kind = kind;
        this.title = title;
        this.isLive = isLive;
        this.detailLabel = detailLabel;
        this.detailTone = detailTone;
        this.script = script;
        this.origin = origin;
    }

    /** A slot that only keeps the goods list, with no store details to fill in. */
    public boolean listOnly;

    public final boolean isLive() {
        return isLive;
    }

    public final boolean isHidden() {
        return hidden;
    }

    /** A live or locked slot offers no start or edit action. */
    public final boolean isUnavailable() {
        return isLive || locked;
    }
}
