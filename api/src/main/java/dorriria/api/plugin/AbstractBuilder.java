package dorriria.api.plugin;

import dorriria.compat.IBuilderArgumentInCompat;

/**
 * Base of builder plug-ins. A builder is called once per build of a module, and once per scope
 * when a workspace project is set up (then isBuild() is false). Builders that also set up Eclipse
 * projects implement {@link IEclipseNature}.
 */
public abstract class AbstractBuilder {

	/**
	 * Reads the argument's inputs and writes its outputs where the argument says.
	 */
	public abstract void build(IBuilderArgumentInCompat arg) throws BuildPluginException;

}
