/*
 * Static file helpers on paths: listing every file in a tree, splitting a path into folder, name
 * and suffix, deleting a tree, and creating or copying files with their folders made first.
 */
package com.zalvidor.shentu.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

public class FileUtil {
    /**
     * The absolute paths of the files under a folder and its sub-folders; empty when it is missing.
     */
    public static ArrayList<String> getDirSubFileAbsolutPath(String dirPath) {
        // listFiles gives null for a missing path, a plain file or an unreadable folder, and each
        // of these yields an empty list; the order of the list is whatever listFiles gives.
        ArrayList<String> list = new ArrayList<String>();
        File[] files = new File(dirPath).listFiles();
        if (null != files) {
            for (File file : files) {
                if (file.isDirectory()) {
                    list.addAll(getDirSubFileAbsolutPath(file.getPath()));
                } else {
                    list.add(file.getAbsolutePath());
                }
            }
        }
        return list;
    }

    public static String getFileNameWithSuffix(String path) {
        return new File(path).getName();
    }

    /**
     * The part of the file name after its last dot, for example "zip"; "" when there is none.
     */
    public static String getFileSuffix(String path) {
        // Only the last name is looked at: "a/b.tar.gz" gives "gz", ".cfg" gives "cfg", and
        // "a.d/b" gives "" since "b" has no dot.
        String name = getFileNameWithSuffix(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The folder that holds the file.
     */
    public static String getLastFileDir(String filePath) {
        // null for a path with no folder part, such as "a.txt".
        return new File(filePath).getParent();
    }

    /**
     * File drops a trailing separator, so "a/b/" gives "b".
     */
    public static String getLastFileDirName(String dirPath) {
        return new File(dirPath).getName();
    }

    public static void deleteFile(String path) {
        deleteFile(new File(path));
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFile(File file) {
        // Children go first because File.delete can't remove a folder that isn't empty; a plain
        // file lists as null and is deleted at once.
        File[] files = file.listFiles();
        if (null != files) {
            for (File sub : files) {
                deleteFile(sub);
            }
        }
        file.delete();
    }

    public static void createFile(String path) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // An existing file is left as it is.
        file.createNewFile();
    }

    /**
     * Copies src to dest, making dest's folders. A file copied onto itself is left as it is.
     */
    public static void saveFile(String src, String dest) {
        try {
            File destFile = new File(dest);
            destFile.getParentFile().mkdirs();
            Files.copy(new File(src).toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Tools.printExceptionInfo(e);
        }
    }
}
