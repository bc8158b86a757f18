/*
 * Holds one UsageLimit in a final field and adds nothing else.
 */
package app.live;

public final class ObjectWrapper {
    public final UsageLimit inner;

    public ObjectWrapper(UsageLimit inner) {
        this.inner = inner;
    }
}
