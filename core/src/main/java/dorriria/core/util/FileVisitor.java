package dorriria.core.util;

import java.io.File;

/**
 * Callbacks of FileTraversal.
 */
public interface FileVisitor<E extends Exception> {

    /** Called before a directory's entries; false skips the entries and dirAfter. */
    boolean dirBefore(File dir) throws E;

    void file(File file) throws E;

    /** Called after all entries of a directory that was descended into. */
    void dirAfter(File dir) throws E;
}
