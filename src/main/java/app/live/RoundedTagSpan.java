/*
 * Draws a span of text as a bold, pill-shaped tag, with colors and sizes read once from resources
 * in the constructor. getSize reports the width the layout reserves, and draw paints a rounded
 * rectangle and the text inside that width. Both methods measure with the same size and typeface,
 * so these must stay in step. The tag is centered on the surrounding line's text, not sat on its
 * baseline.
 */
package app.live;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.style.ReplacementSpan;

import com.obtaza.ailive.R;

public final class RoundedTagSpan extends ReplacementSpan {
    public final Typeface boldTypeface = Typeface.DEFAULT_BOLD;
    public final float cornerRadius;
    public final float gap;
    public final float horizontalPadding;
    public final float textSize;
    public final float verticalPadding;
    public final int backgroundColor;
    public final int textColor;

    public RoundedTagSpan(Context context) {
        backgroundColor = context.getColor(R.color.tag_background);
        textColor = context.getColor(R.color.tag_text);
        textSize = context.getResources().getDimension(R.dimen.text_body_size);
        horizontalPadding = context.getResources().getDimension(R.dimen.space_xxs);
        verticalPadding = context.getResources().getDimension(R.dimen.space_xxxs);
        cornerRadius = context.getResources().getDimension(R.dimen.card_corner_sm);
        gap = context.getResources().getDimension(R.dimen.space_xs);
    }

    @Override
    public int getSize(Paint paint,
                       CharSequence text,
                       int start,
                       int end,
                       Paint.FontMetricsInt fontMetrics) {
        // Measuring a copy leaves the caller's Paint size and typeface unchanged.
        Paint measurePaint = new Paint(paint);
        measurePaint.setTextSize(textSize);
        if (boldTypeface != null) {
            measurePaint.setTypeface(boldTypeface);
        }
        // Reserved width is the text width plus padding on both sides plus the leading gap. For
        // example, 40 px of text, 4 px padding and an 8 px gap give 56.
        float width = measurePaint.measureText(text, start, end) + (horizontalPadding * 2f + gap);
        return Math.round(width);
    }

    @Override
    public void draw(Canvas canvas,
                     CharSequence text,
                     int start,
                     int end,
                     float x,
                     int top,
                     int y,
                     int bottom,
                     Paint paint) {
        Paint textPaint = new Paint(paint);
        textPaint.setTextSize(textSize);
        if (boldTypeface != null) {
            textPaint.setTypeface(boldTypeface);
        }
        Paint.FontMetrics textMetrics = textPaint.getFontMetrics();
        float textWidth = textPaint.measureText(text, start, end);
        // The gap stays empty on the left, and the pill starts after it.
        float tagLeft = x + gap;
        float textHeight = textMetrics.descent - textMetrics.ascent;
        // Vertical center of the surrounding text on this line
        float centerY = (paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2f + y;
        float halfHeight = textHeight / 2f;
        // The rectangle is the tag font's height plus vertical padding above and below, centered
        // on centerY, and as wide as the text plus both side paddings.
        RectF rect = new RectF(tagLeft, centerY - halfHeight - verticalPadding,
                horizontalPadding * 2f + (textWidth + tagLeft), halfHeight + centerY + verticalPadding);
        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, backgroundPaint);
        textPaint.setColor(textColor);
        // The baseline is shifted so the midpoint of the tag font's ascent and descent lands on
        // centerY, which centers the glyphs in the pill.
        canvas.drawText(text, start, end, tagLeft + horizontalPadding,
                centerY - (textMetrics.ascent + textMetrics.descent) / 2f, textPaint);
    }
}
