/*
 * Key for hash-based collections that compares policy, reservation and brand text.
 */
package app.live;

// Value key made of three trimmed strings.
public final class TripleKey {
    public final String policy;
    public final String reservation;
    public final String brand;

    public TripleKey(String policy, String reservation, String brand) {
        // Null becomes "", so (null, " a", "b ") equals ("", "a", "b").
        this.policy = policy == null ? "" : policy.trim();
        this.reservation = reservation == null ? "" : reservation.trim();
        this.brand = brand == null ? "" : brand.trim();
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof TripleKey)) return false;
        TripleKey t = (TripleKey) other;
        return policy.equals(t.policy) && reservation.equals(t.reservation) && brand.equals(t.brand);
    }

    @Override
    public final int hashCode() {
        // Combines the three hashes with factor 31, so keys that are equal always hash alike.
        return 31 * (31 * policy.hashCode() + reservation.hashCode()) + brand.hashCode();
    }
}
