/*
 * Removes empty folders and .tmp files from the device's storage roots. getCleanRoots always
 * starts with the primary external storage directory. It then adds candidate paths built from
 * StoragePaths.mountMarkers and StoragePaths.externalSdNames, but only if they are not listed yet,
 * can be used, and do not list the same names as the primary root. The two public clean methods
 * walk each of those roots recursively, and every file-system error is swallowed.
 */
package app.scan;

import android.os.Environment;

import app.storage.StoragePaths;

import java.io.File;
import java.util.ArrayList;

public class FileUtils {

    public static void cleanEmptyFolders() {
        for (String path : getCleanRoots()) {
            final File root = new File(path);
            deleteEmptyFolders(root);
        }
    }

    public static void cleanTmpFiles() {
        for (String path : getCleanRoots()) {
            File root = new File(path);
            deleteTmpFiles(root);
        }
    }

    private static ArrayList<String> getCleanRoots() {
        final ArrayList<String> roots = new ArrayList<>();

        // The primary root always comes first and acts as the reference listing that
        // hasDifferentFiles compares against.
        final File rootInt = Environment.getExternalStorageDirectory();
        roots.add(rootInt.getAbsolutePath());

        for (int a = 0; a < StoragePaths.mountMarkers.size(); a++) {
            for (int b = 0; b < StoragePaths.externalSdNames.size(); b++) {
                // The "/storage/" marker is handled by listing its children, keeping only
                // directory names that contain "-".
                if (StoragePaths.mountMarkers.get(a).equals("/storage/")) {
                    final File directory = new File(StoragePaths.mountMarkers.get(a));
                    final File[] files = directory.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            // Deduplication keeps a root from being cleaned twice, including when
                            // this branch runs once for every external SD name.
                            if (isNotInList(file.getAbsolutePath(), roots)) {
                                if (canUseDirectory(file.getAbsolutePath())) {
                                    if (file.getName().contains("-")) {
                                        if (hasDifferentFiles(rootInt.listFiles(), file.listFiles())) {
                                            roots.add(file.getAbsolutePath());
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Every other marker is joined with each external SD name to form a candidate
                    // path.
                    final File cleanPath = new File(StoragePaths.mountMarkers.get(a), StoragePaths.externalSdNames.get(b));
                    if (isNotInList(cleanPath.getAbsolutePath(), roots)) {
                        if (canUseDirectory(cleanPath.getAbsolutePath())) {
                            if (hasDifferentFiles(rootInt.listFiles(), cleanPath.listFiles())) {
                                roots.add(cleanPath.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }

        return roots;
    }

    /**
     * Plain string equality on absolute paths, so two different spellings of the same directory
     * both pass.
     */
    private static boolean isNotInList(String path, ArrayList<String> paths) {
        boolean isInList = false;
        for (int a = 0; a < paths.size(); a++) {
            if (!isInList) {
                if (path.equals(paths.get(a))) {
                    isInList = true;
                }
            } else  {
                break;
            }
        }

        return !isInList;
    }

    // this method help us to know what is an internal storage path
    private static boolean hasDifferentFiles(File[] internalFiles, File[] externalFiles) {
        // Returns true only when both listings exist and differ in length or in a name at the same
        // index. Example: internal [Android, DCIM] against external [Android, DCIM] gives false,
        // so the candidate is treated as the internal storage and is not added. A null listing
        // also gives false.
        boolean similar = false;
        if (internalFiles != null && externalFiles != null) {
            if (internalFiles.length == externalFiles.length) {
                similar = true;
                for (int a = 0; a < internalFiles.length; a++) {
                    if (similar) {
                        if (!internalFiles[a].getName().equals(externalFiles[a].getName())) {
                            similar = false;
                        }
                    } else {
                        break;
                    }
                }
            }
        } else {
            similar = true;
        }

        return !similar;
    }

    /**
     * An existing path is accepted as it is. A missing one is accepted only if mkdirs can create
     * it, and the created directory is then deleted again.
     */
    private static boolean canUseDirectory(String storagePath) {
        try {
            final File directory = new File(storagePath);
            if (directory.exists()) {
                return true;
            } else {
                if (directory.mkdirs()) {
                    directory.delete();
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Deletes directories whose listing is empty and descends into the ones that are not. A folder
     * that becomes empty once its children are removed is kept in this pass.
     */
    private static void deleteEmptyFolders(File root) {
        try {
            final File[] files = root.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file != null) {
                        // A directory that cannot be listed returns null here and is skipped.
                        if (file.isDirectory() && file.listFiles() != null) {
                            if (file.listFiles().length > 0) {
                                deleteEmptyFolders(file);
                            } else {
                                if (file.listFiles().length == 0) {
                                    file.delete();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Walks the whole tree under root and deletes files whose extension, compared
     * case-insensitively, is "tmp". Directories are never deleted here.
     */
    private static void deleteTmpFiles(File root) {
        try {
            final File[] files = root.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file != null) {
                        if (file.isDirectory()) {
                            deleteTmpFiles(file);
                        } else {
                            if (getFileExtension(file.getName()).equals("tmp")) {
                                file.delete();
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Returns the text after the last dot, lower-cased. Example: "a.TMP" gives "tmp". A name with
     * no dot has no extension and gives "". Example: "README" gives "".
     */
    public static String getFileExtension(String fileName) {
        // A null name throws inside the try and also yields "".
        try {
            return fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase() : "";
        } catch (Throwable t) { }
        return "";
    }
}
