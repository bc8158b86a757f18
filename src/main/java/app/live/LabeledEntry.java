package app.live;

/**
 * Adds no state of its own; StatusEntry holds key and category. PayloadParser returns it for
 * "balance_restored": the live-duration balance is usable again.
 */
public final class LabeledEntry extends StatusEntry {

    public LabeledEntry(String key, int category) {
        super(key, category);
    }

}
