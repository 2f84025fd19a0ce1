package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.KeyE;
import dorriria.xml.ModXml;

import java.io.File;

/**
 * A module: an element built by builders into releases of artifact types, such as
 * "java_classes.jar", and possibly a build plugin itself.
 */
public class Module extends Element {

	/** The plugin the module provides, from build-plugin.xml; null when it provides none. */
	public final BuildPluginMeta buildPlugin;

	public Module(DorriRia dorriria, KeyE key, ElementMeta meta, File projectDir, File releaseDir, File buildDir)
			throws DorriRiaException
	{
		super(dorriria, key, meta, ElementProject.newProject(meta, ElementType.module, projectDir),
				new ElementRelease(releaseDir, buildDir), DorriRiaContextOfXml.Type.module);
		MetaDir metaDir = meta.getMetaDir();
		buildPlugin = metaDir == null ? null : metaDir.getBuildPlugin();
	}

	@Override
	public ElementC newCElement(ConfKey subKey, ConfMap confs) {
		return new ModuleC(this, subKey, confs);
	}

	@Override
	public ProjectHelper newProjectHelper() throws DorriRiaException {
		return new ModuleProjectHelper(this);
	}

	@Override
	public ElementType getType() {
		return ElementType.module;
	}

	@Override
	public ModuleProjectHelper getProjectHelper() {
		return (ModuleProjectHelper) super.getProjectHelper();
	}

	@Override
	@SuppressWarnings("unchecked")
	public ElementMeta<ModXml.DorririaModule> getMETA() {
		return super.getMETA();
	}

	@SuppressWarnings("unchecked")
	public ElementProject<ModuleBuildMeta> getProject() {
		return PROJECT;
	}

	public boolean isPlugin() {
		return buildPlugin != null;
	}

	public Iterable<ModXml.Dependency> xmlOfModuleDependencies() {
		return getMETA().expectMainXml().dependencies.modules;
	}

	public Iterable<ModXml.Product> xmlOfProductDependencies() {
		return getMETA().expectMainXml().dependencies.products;
	}

	/**
	 * The java version the module declares in its main XML, otherwise that of the running java.
	 */
	public String getJavaVersion() {
		String r = getMETA().expectMainXml().java;
		return r != null ? r : System.getProperty("java.specification.version");
	}
}
