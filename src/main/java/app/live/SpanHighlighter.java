/*
 * Builds SpannableStringBuilder copies of text with BOLD StyleSpans over regex matches for numbers
 * followed by unit words and over the first occurrence of each given phrase. recolorBoldSpans adds
 * a ForegroundColorSpan over each plain BOLD span. In all three public methods, a null source
 * yields "" and an empty source is returned unchanged.
 */
package app.live;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Spannable helpers that bold numbers with units, durations and given phrases. */
public abstract class SpanHighlighter {

    /**
     * The hour alternative is listed first, so an hour amount with trailing minutes forms one
     * match. Otherwise a number, with an optional decimal part, followed by one listed unit word
     * is matched. Whitespace is allowed between the number and its unit.
     */
    public static final Pattern DURATION_PATTERN =
            Pattern.compile("\\d+(?:\\.\\d+)?\\s*小时(?:\\s*\\d+\\s*分(?:钟)?)?|\\d+(?:\\.\\d+)?\\s*(?:分钟|多字|个字|秒|分|字|场|条|次)");

    public static CharSequence boldSequences(CharSequence source, CharSequence... sequences) {
        if (source == null || source.length() == 0) {
            return source == null ? "" : source;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(source);
        // Each phrase is bolded independently through boldSpan, in the given order.
        for (CharSequence sequence : sequences) {
            boldSpan(builder, sequence);
        }
        return builder;
    }

    public static CharSequence boldDurations(String source, CharSequence... sequences) {
        if (source == null || source.length() == 0) {
            return source == null ? "" : source;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(source);
        Matcher matcher = DURATION_PATTERN.matcher(source.toString());
        // find returns non-overlapping matches from left to right, and each gets its own bold
        // span.
        while (matcher.find()) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Unlike boldSequences, a null phrase array is accepted here and skipped.
        if (sequences != null) {
            for (CharSequence sequence : sequences) {
                boldSpan(builder, sequence);
            }
        }
        return builder;
    }

    public static CharSequence recolorBoldSpans(CharSequence source, int color) {
        if (source == null || source.length() == 0) {
            return source == null ? "" : source;
        }
        // Plain text has no spans to recolor, so it is returned as given.
        if (!(source instanceof Spanned)) {
            return source;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(source);
        // Only StyleSpans are collected before the loop, so the colour spans added inside it are
        // not revisited. Spans whose style is BOLD_ITALIC or ITALIC get no colour.
        Object[] spans = builder.getSpans(0, builder.length(), StyleSpan.class);
        for (Object span : spans) {
            StyleSpan styleSpan = (StyleSpan) span;
            if (styleSpan.getStyle() == Typeface.BOLD) {
                builder.setSpan(new ForegroundColorSpan(color), builder.getSpanStart(styleSpan),
                        builder.getSpanEnd(styleSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    public static void boldSpan(SpannableStringBuilder builder, CharSequence sequence) {
        if (sequence == null) {
            return;
        }
        // The phrase is trimmed and only its first occurrence in the builder is bolded. Example: "
        // 30 " bolds the first "30", and later copies stay plain.
        String value = sequence.toString().trim();
        if (value.isEmpty()) {
            return;
        }
        int start = builder.toString().indexOf(value);
        if (start >= 0) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, start + value.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
