/*
 * Leading margin span with separate first-line and following-line indents.
 */
package app.live;

import android.text.style.LeadingMarginSpan;

public final class HangingIndentSpan extends LeadingMarginSpan.Standard {
    public HangingIndentSpan(int first, int rest) {
        super(first, rest);
    }
}
