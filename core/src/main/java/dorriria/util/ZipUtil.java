/*
 * Packs a directory tree into one zip archive, walking it depth first and adding an entry for each
 * directory and file at a '/'-separated path rooted at the directory's name.
 */
package dorriria.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    /**
     * Zips the directory tree into archive. Every entry path starts with the directory's own name,
     * so unpacking recreates the directory.
     */
    public static void zipDirectoryIncludeName(File archive, File dir) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            // Closing the stream at the end of the try block writes the archive's central
            // directory.
            add(zip, dir, dir.getName());
        }
    }

    private static void add(ZipOutputStream zip, File f, String path) throws IOException {
        if (f.isDirectory()) {
            // The trailing slash marks a directory entry, so empty directories are kept.
            zip.putNextEntry(new ZipEntry(path + "/"));
            zip.closeEntry();
            for (File child : f.listFiles()) add(zip, child, path + "/" + child.getName());
        } else {
            ZipEntry entry = new ZipEntry(path);
            entry.setTime(f.lastModified());
            zip.putNextEntry(entry);
            Files.copy(f.toPath(), zip);
            zip.closeEntry();
        }
    }
}
