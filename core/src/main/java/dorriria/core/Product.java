package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.KeyE;

import java.io.File;

/**
 * A product: an element assembled by assemblers from modules and other products into release
 * files, one per artifact.
 */
public class Product extends Element {

	public Product(DorriRia dorriria, KeyE key, ElementMeta meta, File projectDir, File releaseDir, File buildDir)
			throws DorriRiaException
	{
		super(dorriria, key, meta, ElementProject.newProject(meta, ElementType.product, projectDir),
				new ElementRelease(releaseDir, buildDir), DorriRiaContextOfXml.Type.product);
	}

	@Override
	public ElementC newCElement(ConfKey subKey, ConfMap confs) {
		return new ProductC(this, subKey, confs);
	}

	@Override
	public ProjectHelper newProjectHelper() throws DorriRiaException {
		return new ProductProjectHelper(this);
	}

	@Override
	public ElementType getType() {
		return ElementType.product;
	}

	@Override
	public ProductProjectHelper getProjectHelper() {
		return (ProductProjectHelper) super.getProjectHelper();
	}

	@SuppressWarnings("unchecked")
	public ElementProject<ProductBuildMeta> getProject() {
		return PROJECT;
	}

	/**
	 * @return name of the source release archive: the full name and version, as the product's
	 *   artifacts are named.
	 */
	public String releaseSourceFileName() {
		return key.fullnameAndVersion();
	}
}
