/*
 * Checks whether a file on a secondary storage volume can be modified through a Storage Access
 * Framework tree URI. It finds the external storage root that holds the file, takes the path below
 * that root, and walks the granted document tree one path segment at a time to reach the matching
 * DocumentFile. isWritable then deletes that document and reports whether the delete worked, so a
 * true result means the file is gone.
 */
package com.fenremex.security.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class SdCardFileChecker {

    private Context context;
    private Uri treeUri;

    public SdCardFileChecker(Context context, Uri treeUri) {
        this.context = context;
        this.treeUri = treeUri;
    }

    /**
     * Finds each secondary volume's root by cutting its app-specific directory at "/Android/data".
     * The primary directory and null entries for unavailable volumes are skipped. For example,
     * "/storage/1A2B-3C4D/Android/data/pkg/files/external" gives "/storage/1A2B-3C4D".
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String[] getExternalStorageRoots() {
        List<String> list = new ArrayList<>();

        for (File file : context.getExternalFilesDirs("external")) {
            if (file == null || file.equals(context.getExternalFilesDir("external"))) {
                continue;
            }

            int index = file.getAbsolutePath().lastIndexOf("/Android/data");
            if (index < 0) {
                continue;
            }

            String path = file.getAbsolutePath().substring(0, index);

            try {
                // Made canonical so it can be compared with the canonical file path in
                // findStorageRoot.
                path = new File(path).getCanonicalPath();
            } catch (IOException e) {
                // Keep non-canonical path
            }

            list.add(path);
        }

        return list.toArray(new String[list.size()]);
    }

    /**
     * The first root that is a string prefix of the file's canonical path wins. An IOException
     * while resolving that path gives null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String findStorageRoot(File file) {
        String[] roots = getExternalStorageRoots();

        try {
            for (String root : roots) {
                if (file.getCanonicalPath().startsWith(root)) {
                    return root;
                }
            }
        } catch (IOException e) {
            return null;
        }

        return null;
    }

    // Walks down from the tree URI along the file's path relative to its storage root
    private DocumentFile getDocumentFile(File file) {
        String fullRoot = "";

        try {
            fullRoot = file.getCanonicalPath();
        } catch (IOException e) {
            return null;
        }

        String root = findStorageRoot(file);
        // A file under no known root, or equal to the root itself, has no relative path to walk.
        if (root == null || fullRoot.length() <= root.length()) {
            return null;
        }

        // The +1 skips the separator: root "/storage/X" and file "/storage/X/Music/a.mp3" give
        // "Music/a.mp3", walked as "Music" and then "a.mp3".
        String relativePath = fullRoot.substring(root.length() + 1);

        DocumentFile roof = DocumentFile.fromTreeUri(context, treeUri);

        String[] parts = relativePath.split("\\/");
        // A part missing from the granted tree ends the walk with null.
        for (int i = 0; i < parts.length && roof != null; i++) {
            DocumentFile nextDocument = roof.findFile(parts[i]);
            roof = nextDocument;
        }

        return roof;
    }

    /**
     * Returns false when the document can't be reached in the tree or the delete fails.
     */
    public boolean isWritable(File file) {
        DocumentFile docFile = getDocumentFile(file);
        return (docFile != null && docFile.delete());
    }
}
