package app.live;

/**
 * Adds no state of its own; StatusEntry holds key and category.
 */
public final class LabeledEntry extends StatusEntry {

    public LabeledEntry(String key, int category) {
        super(key, category);
    }

}
