/*
 * Paragraph span that draws the item's number followed by a period in the leading margin. The
 * margin widens in steps for numbers with two, three, and four or more digits, using the screen
 * density and the user's font scale, so that wider numbers fit. Hiding and copying work as in the
 * other list markers, and the span keeps a context so it can read the font scale.
 */
package com.ralneza.android.memo.span;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

import com.ralneza.android.memo.util.DensityUtil;

public class NumberSpan implements LeadingMarginSpan, CopyableSpan<Boolean>, MarkerSpan<Boolean> {
    private final int number;
    private final int indent;
    private float measureNumberWidth;
    private float minWidth = 10;
    private Context mContext;
    private final boolean hidden;

    private NumberSpan(int number, int indent, boolean hidden, Context context) {
        this.number = number;
        this.indent = indent;
        this.hidden = hidden;
        this.mContext = context;
    }

    public NumberSpan(int number, int indent, boolean hidden, boolean isFirst, boolean isLast, Context context) {
        this.number = number;
        this.indent = indent;
        // Here the hidden argument means the item text is empty. The span hides only when that
        // empty item is last and not the only item; the private copy constructor instead takes the
        // already-resolved flag.
        this.hidden = hidden && isLast && !isFirst;
        this.mContext = context;
    }

    public int getNumber() {
        return number;
    }

    @Override
    public CopyableSpan copy () {
        return copyNumber();
    }

    public NumberSpan copyNumber() {
        return new NumberSpan(number, indent, hidden, mContext);
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint p, int dir, int first, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean bl, Layout layout) {
        Spanned spanned = (Spanned) text;
        if (hidden) {
            return;
        }
        // Only the first line of the item gets a number.
        if (spanned.getSpanStart(this) == start) {
            Paint.Style orgStyle = p.getStyle();
            p.setStyle(Paint.Style.FILL);
            measureNumberWidth = p.measureText(number + ".");
            canvas.drawText(number + "." , dir + first, baseline, p);
            p.setStyle(orgStyle);
        }
    }

    @Override
    public int getLeadingMargin(boolean first) {
        final float metrics = DensityUtil.getDensity();
        int leadingMargin = indent;
        float fontSize = mContext.getResources().getConfiguration().fontScale;
        // A font scale of zero is treated as 1 so that the scaled widths do not shrink to the
        // fixed part alone.
        fontSize = fontSize == 0 ? 1 : fontSize;
        // Example: density 2, font scale 1 and number 42 give (28 + 13) * 2 = 82 pixels. Numbers
        // below 10, including zero and negative numbers, keep the raw indent.
        if (number >= 10 && number < 100) { // 2 digits
            leadingMargin = Math.round((28 +  13 * fontSize) * metrics);
        } else if (number >= 100 && number < 1000) { // 3 digits
            leadingMargin = Math.round((28 +  26 * fontSize) * metrics);
        } else if (number >= 1000) { // 4 or more digits
            leadingMargin = Math.round((28 +  39 * fontSize) * metrics);
        }

        int measuredLeadingMargin = (int) (indent * 0.85);
        // Overwrites the width measured while drawing with 85% of the stepped margin, so the drawn
        // text never changes the margin.
        measureNumberWidth = (float) (leadingMargin * 0.85);
        // Takes the larger of the rounded width and the truncated 85% of the indent. Continuing
        // the example, 69.7 rounds to 70, which beats 40 for an indent of 48. For single digits
        // the two values differ only by rounding, so the result is 41.
        return hidden ? 0 : Math.max(Math.round(measureNumberWidth), measuredLeadingMargin);
    }
}
