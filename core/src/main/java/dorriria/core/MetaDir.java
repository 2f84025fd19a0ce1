package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.KeyE;
import dorriria.util.FileUtil;
import dorriria.xml.CmnXml;
import dorriria.xml.ModXml;
import dorriria.xml.PrdXml;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;

/**
 * The meta directory of a project: the meta files of its module and/or product, each with its
 * upstream revisions file beside it ("module.xml" has "module.upstream").
 */
public class MetaDir {

	private static final MetaType[] MODULE_TYPES = { MetaType.MODULE, MetaType.MODULE_BUILD, MetaType.BUILD_PLUGIN };
	private static final MetaType[] PRODUCT_TYPES = { MetaType.PRODUCT, MetaType.PRODUCT_ASSEMBLY };

	final File dir;
	private final KeyE key;
	private final ElementNature nature;
	private final DorriRiaMode mode;

	/** Build meta per element type; null for a type whose build file is absent. */
	private final EnumMap<ElementType, ElementBuildMeta> buildMetas = new EnumMap<ElementType, ElementBuildMeta>(ElementType.class);

	/**
	 * @param key key of the project's elements, without type
	 */
	public MetaDir(DorriRia dorriria, File dir, KeyE key, ElementNature nature, DorriRiaMode mode) {
		this.dir = dir;
		this.key = key;
		this.nature = nature;
		this.mode = mode;
	}

	/** @return the meta types of an element type: main file first, then build file, then the others. */
	private static MetaType[] metaTypes(ElementType type) {
		return type == ElementType.module ? MODULE_TYPES : PRODUCT_TYPES;
	}

	public File getFile(MetaType metaType) {
		return new File(dir, metaType.name);
	}

	/** @return the upstream revisions file of a meta type; it may not exist yet. */
	public File getUpstreamRevisions(MetaType metaType) {
		return new File(dir, FileUtil.removeSuffix(metaType.name) + ".upstream");
	}

	/** Reads a main or build meta file; the XML root follows the meta type. */
	CmnXml.DorriRiaRoot read(MetaType metaType) throws DorriRiaException {
		Class<? extends CmnXml.DorriRiaRoot> root = switch (metaType) {
			case MODULE -> ModXml.DorririaModule.class;
			case MODULE_BUILD -> ModXml.DorririaModuleBuild.class;
			case PRODUCT -> PrdXml.DorririaProduct.class;
			case PRODUCT_ASSEMBLY -> PrdXml.DorririaProductAssembly.class;
			default -> throw new IllegalArgumentException("Not a main or build meta: " + metaType);
		};
		return CmnXml.read(getFile(metaType), root);
	}

	/** @return true if the main meta file of that element type exists. */
	public boolean hasPrimaryFile(ElementType type) {
		return getMetaFile(type).exists();
	}

	public File getMetaFile(ElementType type) {
		return getFile(metaTypes(type)[0]);
	}

	/** @return every existing meta file of the element type, upstream revisions included. */
	public List<File> getMetaFiles(ElementType type) {
		List<File> r = new ArrayList<File>();
		for (MetaType t : metaTypes(type)) {
			for (File f : new File[] { getFile(t), getUpstreamRevisions(t) }) {
				if (f.exists())
					r.add(f);
			}
		}
		return r;
	}

	public ElementMeta getElementMeta(ElementType type) throws DorriRiaException {
		MetaType main = metaTypes(type)[0];
		return new ElementMeta<CmnXml.DorriRiaRoot>(key.withType(type), this, nature, mode, main, read(main));
	}

	/** @return the build meta of the element type, read once; null when its build file is absent. */
	ElementBuildMeta getBuildMeta(ElementType type) throws DorriRiaException {
		if (!buildMetas.containsKey(type)) {
			ElementBuildMeta meta = null;
			if (getFile(metaTypes(type)[1]).exists()) {
				meta = type == ElementType.module ? new ModuleBuildMeta(this) : new ProductBuildMeta(this);
				meta.read();
			}
			buildMetas.put(type, meta);
		}
		return buildMetas.get(type);
	}

	/** @return the plugin declared by build-plugin.xml, or null when there is none. */
	BuildPluginMeta getBuildPlugin() throws DorriRiaException {
		File f = getFile(MetaType.BUILD_PLUGIN);
		return f.exists() ? new BuildPluginMeta(CmnXml.read(f, ModXml.BuildPlugin.class)) : null;
	}

	/**
	 * Runs once, when the element of that type is first created: checks its build meta, if any.
	 */
	public void init(ElementType type) throws DorriRiaException {
		ElementBuildMeta meta = getBuildMeta(type);
		if (meta != null)
			meta.check();
	}

	/** @return newest modification time of the meta files; 0 when the directory is missing. */
	public long lastModification() {
		return FileUtil.deepLastModified(dir);
	}

	/** @return the time the meta files last changed, or null when there are none. */
	public Date getTimestamp() {
		long t = lastModification();
		return t > 0 ? new Date(t) : null;
	}
}
