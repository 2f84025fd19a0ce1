package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.core.conf.ConfMapping;

import java.util.List;

/**
 * Build support of a source element. It is created inside the Element constructor, so it must
 * not rely on fields of the Element subclass.
 */
public abstract class ProjectHelper {

	/**
	 * Context of the build meta (module-build or product-assembly), where build plugins are
	 * resolved; null when the project has no build meta.
	 */
	final DorriRiaContextOfXml contextOfBuild;

	ProjectHelper(Element element) {
		if (element.PROJECT.META == null) {
			contextOfBuild = null;
		} else {
			contextOfBuild = new DorriRiaContextOfXml(element, element.getType() == ElementType.module
					? DorriRiaContextOfXml.Type.module_build : DorriRiaContextOfXml.Type.product_assembly);
		}
	}

	/**
	 * @return the definition of a build plugin of this element: plugin module, conf mapping from
	 *   this element's confs to the plugin's, and properties.
	 */
	public abstract BuildPluginDef newBuildPluginDef(Module module, ConfMapping mapping, List props);
}
