/*
 * Static helpers that decide whether a fetched file is an archive and unpack it with
 * java.util.zip; unZip reports any IO failure as false and never throws.
 */
package com.zalvidor.shentu.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipUtil {
    /**
     * Archives, by the ".zip" ending of their name, are unpacked once fetched.
     */
    public static boolean isNeedUnzip(String fileName) {
        // Case is ignored: "P.ZIP" counts too.
        return fileName.toLowerCase().endsWith(".zip");
    }

    /**
     * A named folder may be created for the archive to unpack into.
     */
    public static boolean isCreateDir(String dirName) {
        // Both null and "" mean no folder.
        return null != dirName && !dirName.isEmpty();
    }

    /**
     * Unpacks every entry of the archive into outDir, keeping its sub-folders. A missing outDir is
     * made only when createDir is set. Returns false when the archive can't be unpacked.
     */
    public static boolean unZip(String zipPath, String outDir, boolean createDir) {
        Tools.log("unzip " + zipPath + " to " + outDir);
        File dir = new File(outDir);
        // An existing folder passes; otherwise one is made only when createDir is set. An outDir
        // that names a plain file fails either way, since mkdirs can't replace it.
        if (!dir.isDirectory() && !(createDir && dir.mkdirs())) {
            return false;
        }

        try (ZipFile zip = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Needed because an archive may hold "sub/x.txt" with no entry for "sub/", as
                    // the tests' archives do.
                    out.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            // Reached only once every entry is written; a failure part way leaves the entries
            // already written in place.
            return true;
        } catch (IOException e) {
            Tools.printExceptionInfo(e);
            return false;
        }
    }
}
