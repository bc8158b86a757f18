/*
 * Supplier that returns a new random UUID string on each call.
 */
package app.live;

import java.util.UUID;
import java.util.function.Supplier;

public final class UuidSupplier implements Supplier {
    @Override
    public final Object get() {
        return UUID.randomUUID().toString();
    }
}
