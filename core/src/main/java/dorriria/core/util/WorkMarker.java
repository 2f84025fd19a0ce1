package dorriria.core.util;

import dorriria.util.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 * Marks the work producing some files as in progress, with a marker file
 * ".&lt;name&gt;.incomplete" beside each of them. The markers exist from create() until remove(),
 * so an interrupted run leaves them behind.
 */
public class WorkMarker {

    private final File[] markers;

    public WorkMarker(File... files) {
        markers = new File[files.length];
        for (int i = 0; i < files.length; i++) {
            File f = files[i].getAbsoluteFile();
            markers[i] = new File(f.getParentFile(), "." + f.getName() + ".incomplete");
        }
    }

    /** False while any marker exists. */
    public boolean isComplete() {
        for (File marker : markers) {
            if (marker.exists()) return false;
        }
        return true;
    }

    public void create() throws IOException {
        for (File marker : markers) {
            FileUtil.mkdirOrFail(marker.getParentFile());
            marker.createNewFile();
        }
    }

    public void remove() throws IOException {
        for (File marker : markers) FileUtil.deleteOrFail(marker);
    }
}
