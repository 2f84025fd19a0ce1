package dorriria.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;

public class FileUtil {

    /**
     * Deletes a file or a whole directory tree. A missing path is ignored, and failures are not
     * reported. Symbolic links are removed, never followed.
     */
    public static void deleteDir(File f) {
        if (!Files.isSymbolicLink(f.toPath())) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children) deleteDir(child);
            }
        }
        f.delete();
    }

    /**
     * Like deleteDir, but throws when the path still exists afterwards.
     */
    public static void deleteDirOrFail(File f) throws IOException {
        deleteDir(f);
        if (Files.exists(f.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Unable to delete " + f);
        }
    }

    /**
     * Deletes a file or an empty directory; a missing path is ignored.
     */
    public static void deleteOrFail(File f) throws IOException {
        Files.deleteIfExists(f.toPath());
    }

    /**
     * Creates the directory and any missing parents; an existing directory is fine.
     */
    public static void mkdirOrFail(File dir) throws IOException {
        Files.createDirectories(dir.toPath());
    }

    /**
     * Copies a file or a directory tree into dir, keeping its name.
     */
    public static void copyToDir(File src, File dir) throws IOException {
        copy(src, new File(dir, src.getName()));
    }

    /**
     * Copies src into dir, keeping its name, only when src is deeply newer than the existing copy.
     */
    public static void copyToDirIfNewer(File src, File dir) throws IOException {
        File dst = new File(dir, src.getName());
        if (deepLastModified(src) > deepLastModified(dst)) {
            copy(src, dst);
        }
    }

    /**
     * Copies the file or directory tree src to dst. Existing files are replaced and existing
     * directories are merged into.
     */
    public static void copy(File src, File dst) throws IOException {
        copy(src, dst, null);
    }

    /**
     * Copies the file or directory tree src to dst, taking at every level only the entries the
     * filter accepts (a null filter accepts all). Modification times are kept.
     */
    public static void copy(File src, File dst, FileFilter filter) throws IOException {
        if (src.isDirectory()) {
            mkdirOrFail(dst);
            for (File f : src.listFiles(filter)) {
                copy(f, new File(dst, f.getName()), filter);
            }
        } else {
            mkdirOrFail(dst.getAbsoluteFile().getParentFile());
            Files.copy(src.toPath(), dst.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /**
     * Merges the entries of srcDir into the directory dstDir. Each entry replaces its counterpart
     * only when it is newer; entries only in dstDir stay.
     */
    public static void mergeCopy(File srcDir, File dstDir) throws IOException {
        for (File f : srcDir.listFiles()) {
            copyToDirIfNewer(f, dstDir);
        }
    }

    /**
     * The newest modification time of the file or of anything below it; 0 when it is missing.
     */
    public static long deepLastModified(File f) {
        long r = f.lastModified();
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) r = Math.max(r, deepLastModified(child));
        }
        return r;
    }

    /**
     * The file suffix of an artifact type, the part after its last '.', e.g. "jar" for
     * "java_classes.jar". Null when the type has none.
     */
    public static String fileSuffix(String artifactType) {
        int i = artifactType.lastIndexOf('.');
        return i < 0 ? null : artifactType.substring(i + 1);
    }

    /**
     * The file name without its last ".suffix". A name starting with its only '.' is kept whole.
     */
    public static String removeSuffix(String fileName) {
        int i = fileName.lastIndexOf('.');
        return i <= 0 ? fileName : fileName.substring(0, i);
    }

    /**
     * The canonical file; if that cannot be determined, the absolute path with "." and ".."
     * resolved.
     */
    public static File canonicalFile(File f) {
        try {
            return f.getCanonicalFile();
        } catch (IOException e) {
            return f.toPath().toAbsolutePath().normalize().toFile();
        }
    }
}
