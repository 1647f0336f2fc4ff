/*
 * Inline image span that stands for one checkbox character and shows a filled or an outline box
 * drawable depending on its checked state. The state is fixed at construction, so changing it
 * means replacing the span, and copyCheckBox rebuilds one from the kept context and state. getSize
 * and draw together center the icon on the text line instead of resting it on the baseline.
 */
package com.ralneza.android.memo.span;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.ralneza.android.memo.R;

public class CheckBoxSpan extends ImageSpan implements CopyableSpan<Boolean>, MarkerSpan<Boolean> {
    private Context context;
    private boolean checked = false;

    public CheckBoxSpan(Context c) {
        this(c, false);
    }

    public CheckBoxSpan(Context c, boolean checked) {
        super(c, checked ? R.drawable.ic_check_box_grey600_24dp : R.drawable.ic_check_box_outline_blank_grey600_24dp, DynamicDrawableSpan.ALIGN_BASELINE);
        this.checked = checked;
        this.context = c;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public CopyableSpan copy() {
        return copyCheckBox();
    }

    public CheckBoxSpan copyCheckBox() {
        return new CheckBoxSpan(this.context, this.checked);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // draw the image vertically centered on the text line
        Drawable b = getDrawable();
        canvas.save();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // The line's vertical center is the baseline plus descent minus half the font height;
        // subtracting half the icon height puts the icon's top there. Example: y 100, ascent -30,
        // descent 10 and a 24-pixel icon give 110 - 20 - 12 = 78.
        int transY = (int) ((y + fm.descent) - (fm.descent - fm.ascent) / 2 - (b.getBounds().bottom - b.getBounds().top) / 2);
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable b = getDrawable();
        Rect rect = b.getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.descent - fmPaint.ascent;
            int drHeight = rect.bottom - rect.top;
            // Stretches the line metrics to the icon's height around the font's center, so a tall
            // icon enlarges the line instead of being clipped. Example: ascent -30, descent 10 and
            // a 24-pixel icon give center -10, ascent -22 and bottom 2.
            int centerY = fmPaint.ascent + fontHeight / 2;

            fm.ascent = centerY - drHeight / 2;
            fm.top = fm.ascent;
            fm.bottom = centerY + drHeight / 2;
            fm.descent = fm.bottom;
        }
        // The span's width is the right edge of the drawable bounds, which equals the icon width
        // when the bounds start at zero.
        return rect.right;
    }
}
