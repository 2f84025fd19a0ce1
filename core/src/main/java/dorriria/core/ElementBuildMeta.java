package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.core.impl.ConfKey;
import dorriria.xml.CmnXml;

import java.util.Map;

/**
 * The build meta file of a source element: module-build.xml or product-assembly.xml, read by
 * {@link MetaDir#getBuildMeta}.
 */
public abstract class ElementBuildMeta {

	final MetaDir dir;

	private CmnXml.DorriRiaRoot xml;

	public ElementBuildMeta(MetaDir dir) {
		this.dir = dir;
	}

	/** Checks the build XML beyond its schema; run once, when the element is first created. */
	public abstract void check() throws DorriRiaException;

	public abstract MetaType getMetaType();

	void read() throws DorriRiaException {
		xml = dir.read(getMetaType());
	}

	public CmnXml.DorriRiaRoot expectBuildXml() {
		return xml;
	}

	/**
	 * @return the build plugins of every configuration, under the same local keys as
	 *   {@link #getBuildDependencies(ConfKey)} gives them.
	 */
	public Map<Object, ? extends CmnXml.SelectBuildPlugin> getBuildDependencies() throws DorriRiaException {
		return getBuildDependencies(null);
	}

	/**
	 * @param subKey the configuration to select plugins for; null selects all of them.
	 * @return the build plugins by local key, in the order they run.
	 */
	public abstract Map<Object, ? extends CmnXml.SelectBuildPlugin> getBuildDependencies(ConfKey subKey) throws DorriRiaException;
}
