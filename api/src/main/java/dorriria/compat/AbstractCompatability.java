package dorriria.compat;

import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.plugin.BuildPluginException;

/**
 * Runs builders written for one tool version. The layer of the current version is built in; the
 * layers of older versions are system plug-ins that adapt the argument to the API their builders
 * were compiled against.
 */
public abstract class AbstractCompatability {

	public abstract void build(AbstractBuilder builder, IBuilderArgumentInCompat arg) throws BuildPluginException;

}
