/*
 * Creates, saves and deletes files under the app-specific storage root, and uses internal storage
 * when external storage is unavailable. Every public method finds its folder through getFolder, so
 * callers may pass either a path relative to the root or an absolute path already under it.
 * createNewFile makes the folder when it is missing and returns a new empty file with a time-based
 * name. saveBitmapImage uses it to write JPEGs into Misc, and deleteFolder removes a whole folder
 * tree.
 */
package com.quanetro.procedures.utilities;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Files of the job cards under the app's own storage: captured images ("/Misc") and recorded
 * videos ("/MultiTool/<job card>/videos"). Folders are given relative to that storage root.
 */
public class FileHandler {

    private static File getRoot(Context context) {
        // getExternalFilesDir returns null when shared storage is not mounted; the internal files
        // directory is used then, so callers always get a root.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        return root;
    }

    /**
     * The folder for a path relative to the storage root, or the path itself when it already
     * lies under the root.
     */
    private static File getFolder(Context context, String dir) {
        File root = getRoot(context);
        // An absolute path under the root is used as it is, so a path this class returned can be
        // passed back without being nested twice. Otherwise "/Misc" becomes root/Misc, because
        // File reads the child as relative to the parent.
        if (dir.startsWith(root.getAbsolutePath())) {
            return new File(dir);
        }
        return new File(root, dir);
    }

    /**
     * A new, empty file with a unique name and the given extension in the folder, which is made
     * when missing; null when it cannot be made.
     */
    public static File createNewFile(Context context, String dir, String extension) {
        File folder = getFolder(context, dir);
        // mkdirs also creates missing parents; when it fails, the method returns null instead of
        // throwing.
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        // A name is the current time in milliseconds plus the extension, such as T.jpg. If that
        // exists, the loop tries T'_1.jpg, then T''_2.jpg, reading the clock again and raising
        // count each time, until a name is free.
        File file = new File(folder, System.currentTimeMillis() + extension);
        int count = 1;
        while (file.exists()) {
            file = new File(folder, System.currentTimeMillis() + "_" + count++ + extension);
        }
        try {
            // createNewFile returns false when the file appeared after the exists check; that
            // case, like an IOException, ends in null.
            if (file.createNewFile()) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A new file for a video in the folder of the job card's videos.
     */
    public static File createVideoDirectory(Context context, String dir, String extension) {
        // Only forwards to createNewFile, so it makes a file inside dir, not a directory.
        return createNewFile(context, dir, extension);
    }

    /**
     * Saves the bitmap as a JPEG in "/Misc" and returns the file's path, or null when it fails.
     */
    public static String saveBitmapImage(Context context, Bitmap bitmap) {
        File file = createNewFile(context, "/Misc", ".jpg");
        // Both kinds of null end in null, so callers need only one check.
        if (file == null || bitmap == null) {
            return null;
        }
        try {
            OutputStream out = new FileOutputStream(file);
            // Quality 90 on the 0 to 100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written file is removed, so a failed save leaves no broken image behind.
            file.delete();
            return null;
        }
    }

    public static File getFile(String path) {
        // Null in, null out; otherwise the File is built without checking that it exists.
        if (path == null) {
            return null;
        }
        return new File(path);
    }

    /**
     * Deletes the folder and everything in it.
     */
    public static void deleteFolder(Context context, String dir) {
        // getFolder would throw on a null dir, so null does nothing here.
        if (dir == null) {
            return;
        }
        deleteRecursive(getFolder(context, dir));
    }

    /**
     * Depth-first: children are deleted before their folder, because File.delete cannot remove a
     * non-empty directory. listFiles returns null for a plain file or an unreadable folder, and
     * then only the entry itself is deleted.
     */
    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
