/*
 * Decodes an image from a content Uri so that its width fits a display width. A bounds-only pass
 * reads the source size. A second pass subsamples when the source is more than four times too
 * wide. scaleBitmap then shrinks the result to exactly the display width.
 */
package com.ralneza.android.memo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

/**
 * 加载图片文件，防止OutOfMemroy
 */
public class BitmapLoader {
    private static final String TAG = BitmapLoader.class.getSimpleName();

    /**
     * maybe return null
     */
    public static Bitmap loadSampledBitmap(Context context, Uri ImageUri, int displayWidth) {
        // Stays null when an argument is invalid, a decode fails or any exception is caught.
        Bitmap decodedBitmap = null;
        if (context != null && ImageUri != null && displayWidth > 0) {
            try {
                InputStream inStream = context.getContentResolver().openInputStream(ImageUri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no
                // pixels are decoded.
                BitmapFactory.decodeStream(inStream, null, options);
                if (inStream != null) {
                    inStream.close();
                }
                // compute raw bitmap sample size
                int samplingRate = (int) Math.ceil(options.outWidth / displayWidth);
                // The bounds pass consumed the first stream, so a fresh one is opened for the real
                // decode.
                inStream = context.getContentResolver().openInputStream(ImageUri);
                // samplingRate is the integer quotient of the widths. A 3000-pixel source for a
                // 500-pixel display gives 6 and is subsampled, while 2000 over 500 gives 4 and is
                // decoded at full size.
                if (samplingRate > 4) {
                    // downsample large images while decoding
                    options.inSampleSize = samplingRate;
                    // Must be cleared, or this decode would again return only bounds.
                    options.inJustDecodeBounds = false;
                    decodedBitmap = BitmapFactory.decodeStream(inStream, null, options);
                } else {
                    decodedBitmap = BitmapFactory.decodeStream(inStream);
                }
                if (inStream != null) {
                    inStream.close();
                }
                // fine scaled bitmap
                decodedBitmap = scaleBitmap(decodedBitmap, displayWidth);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return decodedBitmap;
    }

    /**
     * scaled bitmap down to view
     * 
     * @param bitmap cannot be null
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int displayWidth) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float ratio = (float) width / height;

        // bitmap wider than display width, scaled down to fit it
        if (width > displayWidth) {
            // Keeps the aspect ratio: a 1000×800 bitmap with displayWidth 500 has ratio 1.25 and
            // becomes 500×400. Narrower bitmaps come back unchanged.
            int fitHeight = (int) (displayWidth / ratio);
            return Bitmap.createScaledBitmap(bitmap, displayWidth, fitHeight, true);
        }

        return bitmap;
    }
}
