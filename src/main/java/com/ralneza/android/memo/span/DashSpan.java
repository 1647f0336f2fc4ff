/*
 * Paragraph span that draws a dash in a list item's leading margin. It hides itself under the same
 * rule as the bullet span and supports copying in the same way.
 */
package com.ralneza.android.memo.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

public class DashSpan implements LeadingMarginSpan, CopyableSpan<Boolean>, MarkerSpan<Boolean> {
    private final int indent;
    private float dashWidth;
    private float minWidth = 10;
    private final boolean hidden;

    private DashSpan(int indent, boolean hidden) {
        this.indent = indent;
        this.hidden = hidden;
    }

    public DashSpan(int indent, boolean isEmptyText, boolean isFirst, boolean isLast) {
        this.indent = indent;
        this.hidden = isEmptyText && isLast && !isFirst;
    }

    public DashSpan copyDash() {
        return new DashSpan(indent, hidden);
    }

    @Override
    public CopyableSpan copy() {
        return copyDash();
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int dir, int first, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean bl, Layout layout) {
        Spanned spanned = (Spanned) text;
        if (hidden) {
            return;
        }
        if (spanned.getSpanStart(this) == start) {
            Paint.Style orgStyle = paint.getStyle();
            paint.setStyle(Paint.Style.FILL);
            // Caches the dash text width from the most recent draw for getLeadingMargin. Before
            // the first draw the cached width is zero, so the margin comes from the indent.
            dashWidth = paint.measureText(" - ");
            canvas.drawText(" - ", dir + first, baseline, paint);
            paint.setStyle(orgStyle);
        }
    }

    @Override
    public int getLeadingMargin(boolean first) {
        int leadingMargin = (int) (indent * 0.85);

        // The margin is the larger of the dash width plus 2 and 85% of the indent, or zero when
        // hidden. Example: a 20-pixel dash and an indent of 48 give max(22, 40) = 40.
        return hidden ? 0 : Math.max(Math.round(dashWidth + 2), leadingMargin);
    }
}
