/*
 * Bundles what a configuration-generation step reads: the build, a logger, the module workspace
 * project and properties.
 */
package dorriria.api;

import dorriria.api.log.ILogger;
import dorriria.api.plugin.IPropertyMap;

public interface IGenConfArgument {

	IEBuild getDorriRia();

	ILogger getLogger();

	/** The project argument. */
	IModuleWorkspaceProject getModuleWorkspaceProject();

	IPropertyMap getPropertyMap();

}
