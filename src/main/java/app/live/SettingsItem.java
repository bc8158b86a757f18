/*
 * One settings row: key, label with null read as empty, value, and an enabled flag.
 */
package app.live;

public final class SettingsItem {
    public final String key, label, value;
    public final boolean enabled;
    
    public SettingsItem(String key, String label, String value, boolean enabled) {
        this.key = key;
        this.label = label == null ? "" : label;
        this.value = value;
        this.enabled = enabled;
    }
}
