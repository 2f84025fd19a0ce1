package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.base.DorriRiaException;
import dorriria.util.FileUtil;

import java.io.File;

/**
 * The project directory of a source element, with its build meta.
 *
 * @param <M> type of the build meta: ModuleBuildMeta or ProductBuildMeta
 */
public class ElementProject<M extends ElementBuildMeta> {

	public final File dir;

	/** Build meta (module-build / product-assembly file), or null when the project has none. */
	public final M META;

	public ElementProject(File dir, M meta) {
		this.dir = dir;
		this.META = meta;
	}

	/**
	 * @return the project of a source element, with the build meta of its meta directory;
	 *   null for the other elements, which have no project.
	 */
	static ElementProject newProject(ElementMeta meta, ElementType type, File dir) throws DorriRiaException {
		if (!meta.isSource())
			return null;
		return new ElementProject<ElementBuildMeta>(dir, meta.getMetaDir().getBuildMeta(type));
	}

	public M getMETA() {
		return META;
	}

	public File getFile(String relativePath) {
		return new File(dir, relativePath);
	}

	/**
	 * Newest modification time of the project's input files. The build and release outputs and
	 * hidden entries (version control, IDE files) are left out; Long.MIN_VALUE when there is none.
	 */
	public long lastModification() {
		long r = Long.MIN_VALUE;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				String name = f.getName();
				if (!name.startsWith(".") && !name.equals("build") && !name.equals("release"))
					r = Math.max(r, FileUtil.deepLastModified(f));
			}
		}
		return r;
	}
}
