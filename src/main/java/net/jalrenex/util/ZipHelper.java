/*
 * Reads a zip stream entry by entry and copies each file entry into one folder, skipping directory
 * entries.
 */
package net.jalrenex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Flat extraction: every file entry is written by its file name only into the target folder.
 */
public class ZipHelper {

    private static final String TAG = ZipHelper.class.getSimpleName();

    public static boolean unzip(File zipFile, File targetDir) {
        try {
            // The other overload closes the stream; a failure to open or read is logged and
            // becomes false.
            return unzip(new FileInputStream(zipFile), targetDir);
        } catch (IOException e) {
            LogService.err(TAG, "cannot unzip " + zipFile, e);
            return false;
        }
    }

    /** Extracts zipStream into targetDir and closes the stream. */
    public static boolean unzip(InputStream zipStream, File targetDir) throws IOException {
        // The result is not checked; if the folder cannot be made, the first FileOutputStream
        // fails.
        targetDir.mkdirs();
        ZipInputStream zis = new ZipInputStream(zipStream);
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Only the last part of the name is kept: a/b/c.txt becomes targetDir/c.txt, and
                // two entries with the same name overwrite each other, the later one winning.
                OutputStream out = new FileOutputStream(new File(targetDir, new File(entry.getName()).getName()));
                try {
                    int r;
                    // read returns -1 at the end of the current entry, so each pass of the loop
                    // copies exactly one entry.
                    while ((r = zis.read(buffer)) > 0) {
                        out.write(buffer, 0, r);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zis.close();
        }
        // This overload only returns true; failures leave it as an IOException.
        return true;
    }
}
