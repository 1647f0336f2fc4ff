/*
 * Writes bitmaps as JPEG files, copies files through NIO channels and closes streams quietly.
 * saveBitmap returns only the part of the path from "Note_" onward, matching the names
 * ImageFileUtil creates and resolves. An empty string means nothing was saved.
 */
package com.ralneza.android.memo.util;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class FileUtil {

    public static String saveBitmap(final Bitmap bitmap, final String fileName) {
        String path = "";
        BufferedOutputStream bos = null;
        if (bitmap != null) {
            // fileName must contain File.separator; without one, substring(0, -1) throws before
            // the try.
            final File parentDir = new File(fileName.substring(0, fileName.lastIndexOf(File.separator)));
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
            try {
                bos = new BufferedOutputStream(new FileOutputStream(fileName), 8 * 1024);
                // Writes through an 8 KB buffer at JPEG quality 100, the maximum.
                final boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                if (compressed) {
                    // For ".../Images/Note_123.jpg" this returns "Note_123.jpg". A name without
                    // "Note_" makes indexOf return -1, and substring then throws.
                    path = fileName.substring(fileName.indexOf("Note_"), fileName.length());
                }
            } catch (final IOException e) {
                e.printStackTrace();
            } finally {
                closeAll(bos);
            }
        }
        return path;
    }

    public static void copyFile(final File srcFile, final File dstFile) {
        // A null or missing source, or a null destination, makes this a silent no-op.
        if (srcFile != null && srcFile.exists() && dstFile != null) {
            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                in = new FileInputStream(srcFile);
                if (!dstFile.exists()) {
                    dstFile.createNewFile();
                }
                // Opening the stream truncates an existing destination before copying.
                out = new FileOutputStream(dstFile);
                transferChannel(in, out);
            } catch (final Exception e) {
                // Any failure, IOException included, is rethrown unchecked after finally closes
                // both streams.
                throw new RuntimeException(FileUtil.class.getName(), e);
            } finally {
                closeAll(in, out);
            }
        }
    }

    public static void transferChannel(final FileInputStream fis, final FileOutputStream fos) throws IOException {
        final FileChannel inChannel = fis.getChannel();
        final FileChannel outChannel = fos.getChannel();
        // Copies from position 0 for the source's size in one transferTo call. The caller owns and
        // closes both streams.
        inChannel.transferTo(0, inChannel.size(), outChannel);
    }

    /**
     * Null entries are skipped so a finally block can pass streams that were never opened. A
     * failed close is only printed.
     */
    public static void closeAll(final Closeable... closeables) {
        if (closeables != null && closeables.length > 0) {
            for (final Closeable closeable : closeables) {
                if (closeable != null) {
                    try {
                        closeable.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
