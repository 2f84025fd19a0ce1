package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.compat.BuilderSignature;
import dorriria.core.conf.ConfMap;
import dorriria.core.conf.ConfMapping;

import java.util.Collection;
import java.util.List;

/**
 * A builder of a module build, with the signature the plugin declares.
 */
public class BuilderDef extends BuildPluginDef {

	public final BuilderSignature signature;

	BuilderDef(Module module, ConfMapping mapping, BuilderSignature signature, List props) {
		super(module, mapping, props);
		this.signature = signature;
	}

	@Override
	public BuilderDef clone(ConfMapping mapping, List props) {
		return new BuilderDef(module, mapping, signature, withProps(props));
	}

	/** @return the builder for the confs of the module built, reading the declared inputs. */
	public BuilderInstance instantiate(ConfMap conf) throws DorriRiaException {
		return instantiate(conf, signature.inputs);
	}

	/** @return the builder for the confs of the module built, reading inputs instead of the declared ones. */
	public BuilderInstance instantiate(ConfMap conf, Collection<String> inputs) throws DorriRiaException {
		ModuleC pluginC = getPluginC(conf);
		return new BuilderInstance(module, pluginC.asBuilder(), new BuilderSignature(inputs, signature.outputs), newPropertyMap());
	}
}
