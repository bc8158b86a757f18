/*
 * Script display record with title, icon URL and detail as given and a subtitle whose null is read
 * as empty.
 */
package app.live;

import java.util.ArrayList;
import java.util.Collections;

public final class ScriptInfo {
    public final String title, subtitle, iconUrl, detail;

    public ScriptInfo(String title, String subtitle, String iconUrl, String detail, ArrayList items) {
        this.title = title; this.subtitle = subtitle == null ? "" : subtitle;
        this.iconUrl = iconUrl; this.detail = detail;
        Collections.unmodifiableList(new ArrayList(items));
    }
}
