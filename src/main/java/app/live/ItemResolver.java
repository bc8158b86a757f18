/*
 * Looks up a FlagSet by key; the lookup may fail with ApiException2.
 */
package app.live;

public interface ItemResolver {
    FlagSet resolve(String key) throws ApiException2;
}
