package dorriria.core;

import java.io.File;

/**
 * Output directories of an element: the built release and the intermediate build files.
 */
public class ElementRelease {

	public final File releaseDir;
	public final File buildDir;

	public ElementRelease(File releaseDir, File buildDir) {
		this.releaseDir = releaseDir;
		this.buildDir = buildDir;
	}
}
