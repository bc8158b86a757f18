/*
 * Name and value pair; a null name becomes empty, and the value is kept exactly as given.
 */
package app.live;

public final class KeyValue {
    public final String name, value;
    
    public KeyValue(String name, String value) {
        this.name = name == null ? "" : name;
        this.value = value;
    }
}
