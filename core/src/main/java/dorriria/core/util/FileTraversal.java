package dorriria.core.util;

import java.io.File;
import java.util.Arrays;

/**
 * Depth-first traversal of a file tree, including its root. Directory entries are visited in name
 * order.
 */
public class FileTraversal {

    /** Traverses the tree and returns the processor's finish() result. */
    public static Object traverse(FileProcessor processor, File root) throws Exception {
        visit(processor, root);
        return processor.finish();
    }

    public static <E extends Exception> void traverse(FileVisitor<E> visitor, File root) throws E {
        visit(visitor, root);
    }

    private static <E extends Exception> void visit(FileVisitor<E> visitor, File f) throws E {
        if (!f.isDirectory()) {
            visitor.file(f);
        } else if (visitor.dirBefore(f)) {
            File[] children = f.listFiles();
            if (children != null) {
                Arrays.sort(children);
                for (File child : children) visit(visitor, child);
            }
            visitor.dirAfter(f);
        }
    }
}
