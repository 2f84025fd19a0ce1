package dorriria.core;

import dorriria.base.BuildPluginType;
import dorriria.base.DorriRiaException;
import dorriria.base.PluginUtil;
import dorriria.compat.BuilderSignature;
import dorriria.xml.ModXml;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The plugin a module provides, as declared by its build-plugin.xml: type, plugin class and, for
 * builders, the signature.
 */
public class BuildPluginMeta {

	private final BuildPluginType type;
	private final String pluginClass;
	private final BuilderSignature builderSignature;

	BuildPluginMeta(ModXml.BuildPlugin xml) {
		this.type = BuildPluginType.valueOf(xml.type.toUpperCase());
		this.pluginClass = xml.pluginClass;
		this.builderSignature = new BuilderSignature(xml.inputs, xml.outputs);
	}

	public BuildPluginType getType() {
		return type;
	}

	/** @return the artifact types the builder reads and writes. */
	public BuilderSignature getBuilderSignature() {
		return builderSignature;
	}

	public String getPluginClass() {
		return pluginClass;
	}

	/**
	 * Creates the plugin object in a class loader of its own over classpath, whose parent is the
	 * API class loader. The class path must not hold the API itself (see ModuleC.NOAPI), so the
	 * plugin shares the API classes with the core.
	 */
	public Object instantiate(DorriRia dorriria, ClassLoader apiClassLoader, Collection<String> classpath) throws DorriRiaException {
		ClassLoader cl = PluginUtil.createPluginClassLoader(type, apiClassLoader, new ArrayList<String>(classpath));
		return PluginUtil.instantiate(dorriria, cl, pluginClass);
	}
}
