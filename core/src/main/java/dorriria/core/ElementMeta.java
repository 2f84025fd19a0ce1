package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.Version;
import dorriria.core.util.NameTemplate;
import dorriria.xml.CmnXml;
import dorriria.xml.PrdXml;

import java.io.File;

/**
 * The main meta of an element (module.xml or product.xml) with where the element comes from.
 *
 * @param <X> type of the main XML root
 */
public class ElementMeta<X extends CmnXml.DorriRiaRoot> {

	final KeyE key;
	private final MetaDir metaDir;
	private final ElementNature nature;
	private final DorriRiaMode mode;
	private final MetaType metaType;
	private final X xml;

	/**
	 * @param metaDir the meta directory the XML was read from; null for an element without one
	 */
	public ElementMeta(KeyE key, MetaDir metaDir, ElementNature nature, DorriRiaMode mode, MetaType metaType, X xml) {
		this.key = key;
		this.metaDir = metaDir;
		this.nature = nature;
		this.mode = mode;
		this.metaType = metaType;
		this.xml = xml;
	}

	public boolean isSource() {
		return nature == ElementNature.source;
	}

	/** External elements are not expanded; their dependencies are never resolved. */
	public boolean isExternal() {
		return nature == ElementNature.external;
	}

	public DorriRiaMode getMode() {
		return mode;
	}

	/** @return the meta directory, or null when the element has none. */
	public MetaDir getMetaDir() {
		return metaDir;
	}

	public MetaType getMetaType() {
		return metaType;
	}

	public X expectMainXml() {
		return xml;
	}

	/** @return the configuration of that name, or null when the XML declares none. */
	public CmnXml.Configuration getConfXml(String confName) {
		for (CmnXml.Configuration c : xml.configurations) {
			if (confName.equals(c.name))
				return c;
		}
		return null;
	}

	/** @return the release of a module's artifact, under its configuration's release directory. */
	public Artifact.Module newModuleRelease(ModuleC moduleC, String artifact, String filepart, Scope scope, File releaseConfDir) {
		return ModuleReleaseArtifact.newModuleRelease(moduleC, artifact, filepart, scope, releaseConfDir);
	}

	/** @return the first artifact the product declares. */
	public String getDefaultArtifact() {
		return ((PrdXml.DorririaProduct) xml).artifacts.get(0).name;
	}

	/**
	 * File name of a product artifact: full name, selected confs and version, then the artifact,
	 * e.g. "acme-shop-debug-1.2-dist.zip".
	 * @return null when the product declares no such artifact
	 */
	public String getArtifactName(Version version, String artifact, ConfMap confSelected) {
		for (PrdXml.Artifact a : ((PrdXml.DorririaProduct) xml).artifacts) {
			if (a.name.equals(artifact))
				return applyNameTemplate(key.fullname() + "{-|confs}{-|version}-" + artifact, version, confSelected);
		}
		return null;
	}

	/** Like {@link #getArtifactName}, but the product must declare the artifact. */
	public String expectArtifactName(Version version, String artifact, ConfMap confSelected) {
		String r = getArtifactName(version, artifact, confSelected);
		if (r == null)
			throw new IllegalArgumentException("No such artifact '" + artifact + "' in " + key);
		return r;
	}

	/** Any DorriRiaException from parsing or applying the template is rethrown as an Error. */
	private static String applyNameTemplate(String template, Version version, ConfMap confs) {
		try {
			return NameTemplate.parse(template).apply(DorriRiaUtil.newNameTemplateModel(version, confs));
		} catch (DorriRiaException e) {
			throw new Error(e);
		}
	}
}
