/*
 * Inline span that shows a stored image file scaled to a given width while keeping the image's
 * aspect ratio. The drawable is decoded in the constructor. If decoding fails, getDrawable tries
 * again on each later call, and the parent class's size and draw code reach the image through
 * getDrawable. The span keeps the file name, so SpanConverter can serialize it by name and a copy
 * can decode the file again.
 */
package com.ralneza.android.memo.span;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.util.Log;

import com.ralneza.android.memo.util.ImageFileUtil;

public class MemoImageSpan extends DynamicDrawableSpan implements CopyableSpan<Boolean> {
    private Context context;
    private String fileName;
    private Drawable mDrawable;
    private int width;

    private static final String TAG = MemoImageSpan.class.getSimpleName();

    public MemoImageSpan(Context context, String fileName, int width) {
        super(DynamicDrawableSpan.ALIGN_BASELINE);
        Log.d(TAG, "MemoImageSpan: fileName = " + fileName);
        this.context = context;
        this.fileName = fileName;
        this.width = width;
        mDrawable = decodeDrawable(fileName);
    }

    /**
     * Returns null when anything in the decode or sizing steps throws, and the failure is logged
     * under a separate tag.
     */
    private Drawable decodeDrawable(String fileName) {
        Log.d(TAG, "decodeDrawable: ");
        Drawable d;
        try {
            Bitmap bitmap = ImageFileUtil.decodeImageFile(context, fileName, 2);

            if (context != null) {
                // Passing the context's resources to BitmapDrawable lets it use the display
                // density; without a context it falls back to the constructor that takes no
                // resources.
                d = new BitmapDrawable(context.getResources(), bitmap);
            } else {
                d = new BitmapDrawable(bitmap);
            }

            int imgWidth = d.getIntrinsicWidth();
            int imgHeight = d.getIntrinsicHeight();

            Log.d(TAG, "MemoImageSpan: imgWidth = " + imgWidth + ", imgHeight = " + imgHeight);

            // Height follows the aspect ratio at the requested width. Example: a 400x300 image
            // shown at width 800 gives a ratio of 0.75 and a height of 600.
            float multiplication = (float) imgHeight / (float) imgWidth;

            Log.d(TAG, "MemoImageSpan: multiplication = " + multiplication);

            int boundsWidth = width;
            int height = (int) (multiplication * boundsWidth);

            Log.d(TAG, "MemoImageSpan: boundsWidth = " + boundsWidth + ", height = " + height);

            // Non-positive sizes are clamped to zero so the bounds never hold a negative extent,
            // for example when the requested width is zero or negative.
            if (boundsWidth <= 0) boundsWidth = 0;
            if (height <= 0) height = 0;
            d.setBounds(0, 0, boundsWidth, height);
        } catch (Exception e) {
            Log.e("sms", "Unable to find resource: " + fileName);
            return null;
        }
        return d;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public CopyableSpan copy() {
        return copyImage();
    }

    /**
     * The copy decodes the file again rather than sharing this span's drawable.
     */
    public MemoImageSpan copyImage() {
        return new MemoImageSpan(context, fileName, width);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        super.draw(canvas, text, start, end, x, top, y, bottom, paint);

        Log.d(TAG, "draw: fileName = " + getFileName());
    }

    @Override
    public Drawable getDrawable() {
        Log.d(TAG, "getDrawable: ");
        // Decodes again only when the earlier attempt returned null; the result stays null if the
        // file still cannot be read.
        if (mDrawable == null) {
            mDrawable = decodeDrawable(fileName);
        }

        return mDrawable;
    }
}
