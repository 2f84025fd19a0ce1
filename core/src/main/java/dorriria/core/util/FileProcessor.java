package dorriria.core.util;

/**
 * A file visitor with a result, which FileTraversal returns after the traversal.
 */
public interface FileProcessor extends FileVisitor<Exception> {

    Object finish() throws Exception;
}
