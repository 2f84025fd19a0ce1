package dorriria.core.util;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of selected paths; an added directory selects its whole subtree. Relative paths are taken
 * relative to the root.
 */
public class FileSelection {

    private final Path root;
    private final List<Path> selected = new ArrayList<Path>();

    public FileSelection(File root) {
        this.root = root.toPath().toAbsolutePath().normalize();
    }

    public void add(File f) {
        selected.add(path(f));
    }

    /** True when f was added or lies below an added path. */
    public boolean isSelected(File f) {
        Path p = path(f);
        for (Path s : selected) {
            if (p.startsWith(s)) return true;
        }
        return false;
    }

    /** True when some added path lies below dir. */
    public boolean isPartiallySelected(File dir) {
        Path p = path(dir);
        for (Path s : selected) {
            if (s.startsWith(p) && !s.equals(p)) return true;
        }
        return false;
    }

    private Path path(File f) {
        return root.resolve(f.toPath()).normalize();
    }
}
