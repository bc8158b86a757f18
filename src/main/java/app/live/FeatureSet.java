package app.live;

/** The features an account may use, by number (2 is the welcome prompts). */
public final class FeatureSet {
    public final java.util.Set<Integer> features;

    public FeatureSet(java.util.Set<Integer> features) {
        this.features = features;
    }

    public boolean has(int feature) {
        return features.contains(feature);
    }
}
