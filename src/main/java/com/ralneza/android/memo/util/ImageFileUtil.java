/*
 * Names, locates, decodes and deletes note images kept in an "Images" folder under the app's
 * internal files directory. Callers hold only the bare name, such as "Note_<millis>.jpg", and
 * getImageFilePath turns it back into a full path.
 */
package com.ralneza.android.memo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageFileUtil {
    private static String NOTE_PREFIX = "Note_";
    private static String IMAGE_DIR = "Images";
    private static String IMAGE_EXT = ".jpg";

    /**
     * decode image file with the given sample size
     */
    public static Bitmap decodeImageFile(Context context, String filePath, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // An inSampleSize of 2 decodes at half width and height. decodeFile returns null when the
        // file is absent or cannot be decoded.
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(getImageFilePath(context, filePath), options);
    }

    /**
     * obtain unique file name for image.
     */
    public static String newImageFileName() {
        // Two calls within the same millisecond yield the same name.
        return NOTE_PREFIX + String.valueOf(DateUtil.currentTimeMillis()) + IMAGE_EXT;
    }

    public static String newImagePath(Context context) {
        return getImageDir(context) + NOTE_PREFIX + String.valueOf(DateUtil.currentTimeMillis()) + IMAGE_EXT;

    }

    public static boolean deleteImageFile(Context context, String filePath) {
        File file = new File(getImageFilePath(context, filePath));
        // Returns false both when the file is absent and when the delete fails.
        if (file.exists()) {

            return file.delete();
        } else {
            return false;
        }
    }

    private static String getImageDir(Context context) {
        return context.getFilesDir() + File.separator + IMAGE_DIR + File.separator;
    }

    /**
     * get image file path, image dir + filePath.
     */
    public static String getImageFilePath(Context context, String filePath) {
        return getImageDir(context) + filePath;
    }

}
