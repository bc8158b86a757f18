/*
 * Abstract TypedError base adding a name, a description and a start and end time. It forwards
 * error and type to the TypedError constructor in that order.
 */
package app.live;

public abstract class BaseSubscription extends TypedError {
    public final String name; public final String description; public final long startTime; public final long endTime;
    public BaseSubscription(int type, String error, String name, String description, long startTime, long endTime) {
        super(error, type);
        this.name = name;
        this.description = description;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
