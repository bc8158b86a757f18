/*
 * Input filter that limits text length in Unicode code points, so a surrogate pair counts as one
 * and is never cut in half.
 */
package app.live;

import android.text.InputFilter;
import android.text.Spanned;

    public final class MaxCodePointsFilter
    implements InputFilter {
    public final int maxCodePoints;

    public MaxCodePointsFilter(int maxCodePoints) {
        this.maxCodePoints = maxCodePoints;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int destinationStart, int destinationEnd) {
        int currentCodePoints = Character.codePointCount(dest, 0, dest.length());
        int replacedCodePoints = Character.codePointCount(dest, destinationStart, destinationEnd);
        // For example, with a limit of 10, 8 code points present and 2 being replaced, 4 remain,
        // so a 6-code-point paste is cut to its first 4; returning null accepts the source
        // unchanged.
        int remainingCodePoints = this.maxCodePoints - (currentCodePoints - replacedCodePoints);
        if (remainingCodePoints <= 0) {
            return "";
        }
        int sourceCodePoints = Character.codePointCount(source, start, end);
        if (sourceCodePoints <= remainingCodePoints) {
            return null;
        }
        int endIndex = Character.offsetByCodePoints(source, start, remainingCodePoints);
        return source.subSequence(start, endIndex);
    }
}
