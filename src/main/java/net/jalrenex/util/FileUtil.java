/*
 * Picks and caches the app's file root and clears folders under it. resolveStorage chooses the
 * root, getStorage resolves it on first use, and releaseStorage forces a new choice on the next
 * call.
 */
package net.jalrenex.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Storage helpers. The storage root (external files dir when mounted with enough space, otherwise the
 * internal files dir) is resolved once and cached until released.
 */
public class FileUtil {

    private static final String TAG = FileUtil.class.getSimpleName();
    /** Free space below this many bytes counts as "no space". */
    private static final long MIN_FREE_SPACE = 10L * 1024 * 1024;

    private static volatile File storage;

    public static boolean checkStorage(File dir) {
        // The space must be strictly more than 10 × 1024 × 1024 = 10485760 bytes; exactly that
        // much counts as too little.
        return dir != null && dir.getUsableSpace() > MIN_FREE_SPACE;
    }

    public static File getStorage(Context ctx) {
        // The volatile field is read once into a local so that a single value is returned.
        File root = storage;
        if (root == null) {
            resolveStorage(ctx);
            root = storage;
        }
        return root;
    }

    public static boolean isMediaWritable(Context ctx) {
        File root = getStorage(ctx);
        // Creates the root when it is missing; returns true only if it is then a directory the app
        // can write.
        return (root.isDirectory() || root.mkdirs()) && root.canWrite();
    }

    /** Deletes the contents of dir recursively; a plain file is deleted; a missing path is ignored. */
    public static void clearDirectory(File dir) {
        File[] children = dir.listFiles();
        // listFiles gives null for a plain file or a missing path; dir itself is kept when it is a
        // directory.
        if (children == null) {
            dir.delete();
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                clearDirectory(child);
            }
            child.delete();
        }
    }

    public static void clearTemp(Context ctx) {
        clearDirectory(new File(getStorage(ctx), "/EBIBLIA/TEMP"));
    }

    public static void releaseStorage() {
        storage = null;
    }

    public static void resolveStorage(Context ctx) {
        File root = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            root = ctx.getExternalFilesDir(null);
        }
        // External storage is kept only when it is mounted, present and above the free-space
        // limit; otherwise the internal files dir is used.
        if (root == null || !checkStorage(root)) {
            root = ctx.getFilesDir();
        }
        LogService.log(TAG, "storage: " + root);
        storage = root;
    }
}
