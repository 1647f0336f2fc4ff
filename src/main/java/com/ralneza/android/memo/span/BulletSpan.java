/*
 * Paragraph span that draws a bullet glyph in a list item's leading margin. SpanConverter builds
 * it for bullet entries and duplicates it through copy. Its margin is 85% of the given indent, or
 * zero when the span is hidden.
 */
package com.ralneza.android.memo.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

public class BulletSpan implements LeadingMarginSpan, CopyableSpan<Boolean>, MarkerSpan<Boolean> {
    private final int indent;
    private static Path path = null;
    private final boolean hidden;

    private BulletSpan(int indent, boolean hidden) {
        this.indent = indent;
        this.hidden = hidden;
    }

    public BulletSpan(int indent, boolean isEmptyText, boolean isFirst, boolean isLast) {
        this.indent = indent;
        // Hidden only for an empty item that is last but not the only item, so an empty trailing
        // bullet takes no margin and draws nothing.
        this.hidden = isEmptyText && isLast && !isFirst;

        if (BulletSpan.path == null) {
            BulletSpan.path = new Path();
        }
    }

    public BulletSpan copyBullet() {
        return new BulletSpan(indent, hidden);
    }

    @Override
    public CopyableSpan copy() {
        return copyBullet();
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int dir, int first, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean bl, Layout layout) {
        Spanned spanned = (Spanned) text;
        if (hidden) {
            return;
        }
        // Draws only on the line where the span begins, so an item that wraps over several lines
        // shows a single bullet.
        if (spanned.getSpanStart(this) == start) {
            Paint.Style orgStyle = paint.getStyle();
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(" • ", dir + first, baseline, paint);
            paint.setStyle(orgStyle);
        }
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // Truncates toward zero; an indent of 48 gives (int) 40.8 = 40 pixels.
        int leadingMargin = (int) (indent * 0.85);

        return hidden ? 0 : leadingMargin;
    }
}
