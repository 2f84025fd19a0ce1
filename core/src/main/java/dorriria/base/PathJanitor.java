package dorriria.base;

import java.io.File;

/**
 * Formats paths for display in logs and reports.
 */
public interface PathJanitor {

    String formatAsDisplayPath(File file);
}
