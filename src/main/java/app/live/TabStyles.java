package app.live;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Stores shared tab typography constants.
 */
public abstract class TabStyles {
    /**
     * Created once and shared by every tab.
     */
    public static final Typeface mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    /**
     * Applies stable default and selected tab typefaces.
     */
    public static void applyTabStyle(TextView tab, boolean selected) {
        if (tab == null) {
            return;
        }
        tab.setSelected(selected);
        // Selected tabs use bold and the rest use medium weight, so the selection shows in the
        // weight as well as the selected state.
        tab.setTypeface(selected ? Typeface.DEFAULT_BOLD : TabStyles.mediumTypeface);
    }
}
