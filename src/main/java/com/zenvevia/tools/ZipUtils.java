/*
 * Packs one file into a zip and pulls one named entry out again, using plain java.util.zip
 * streams. Neither method throws on an IOException: each logs it and returns false. Both use copy
 * to move the bytes.
 */
package com.zenvevia.tools;

import com.zenvevia.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {
    private static final String TAG = "ZipUtils";

    /**
     * Writes folder/entryDir.zip holding srcFile as the entry entryDir/(its name), e.g.
     * zip("/b", "notes", "/b/notes/note_info.bak") gives /b/notes.zip with notes/note_info.bak.
     */
    public static boolean zip(String folder, String entryDir, String srcFile) {
        final File source = new File(srcFile);
        final File zipFile = new File(folder, entryDir + ".zip");
        // Try-with-resources closes the input first and then the ZipOutputStream, whose close
        // writes the zip's directory; an existing zip of the same name is overwritten.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
             InputStream in = new FileInputStream(source)) {
            out.putNextEntry(new ZipEntry(entryDir + "/" + source.getName()));
            copy(in, out);
            out.closeEntry();
            return true;
        } catch (IOException e) {
            LogUtils.warning(TAG, "zip failed: " + e);
            return false;
        }
    }

    /**
     * Extracts the entry entryName of zipPath to destFolder/entryName. False when the zip cannot
     * be read or lacks that entry.
     */
    public static boolean unzip(String zipPath, String destFolder, String entryName) {
        try (ZipFile zip = new ZipFile(zipPath)) {
            // Zip entry names use '/', so a path built with the platform separator is converted
            // before the lookup.
            final ZipEntry entry = zip.getEntry(entryName.replace(File.separatorChar, '/'));
            if (entry == null) {
                return false;
            }
            final File target = new File(destFolder, entryName);
            // Creates any missing folders under destFolder when the entry name has subfolders.
            target.getParentFile().mkdirs();
            try (InputStream in = zip.getInputStream(entry);
                 OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            }
            return true;
        } catch (IOException e) {
            LogUtils.warning(TAG, "unzip failed: " + e);
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            // Writes only the bytes read, since the last read may fill just part of the buffer; a
            // 20000-byte file goes as 8192, 8192 and 3616.
            out.write(buffer, 0, read);
        }
    }
}
