package dorriria.compat_0_8;

import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.plugin.BuildPluginException;
import dorriria.compat.AbstractCompatability;
import dorriria.compat.IBuilderArgumentInCompat;

/**
 * The built-in layer for modules written for 0.8: their builders take the argument as it is.
 */
public class Compatability extends AbstractCompatability {

	@Override
	public void build(AbstractBuilder builder, IBuilderArgumentInCompat arg) throws BuildPluginException {
		builder.build(arg);
	}

}
