package dorriria.core;

import dorriria.api.IGenConfArgument;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IEclipseNature;
import dorriria.api.plugin.IPropertyMap;
import dorriria.base.DorriRiaException;
import dorriria.compat.BuilderSignature;

import java.util.Collection;

/**
 * A builder plugin ready to run in a module build, with the inputs and outputs it works on and
 * its properties.
 */
public class BuilderInstance {

	/** The plugin module. */
	private final Module module;
	private final AbstractBuilder builder;
	/** Inputs are never null: undeclared inputs are replaced by the outputs of earlier builders. */
	final BuilderSignature signature;
	final IPropertyMap props;

	BuilderInstance(Module module, AbstractBuilder builder, BuilderSignature signature, IPropertyMap props) {
		this.module = module;
		this.builder = builder;
		this.signature = signature;
		this.props = props;
	}

	/** @return the full name of the plugin module. */
	public String name() {
		return module.key.fullname();
	}

	/**
	 * Runs the builder through the compatibility layer of the tool version its module is written
	 * for.
	 */
	public void build(ModuleProjectHelper.AbstractBuilderArgument arg) throws BuildPluginException, DorriRiaException {
		module.dorriria.PLUGINS.useCompatability(module.META.expectMainXml().getDorriRiaVersion()).build(builder, arg);
	}

	public boolean hasEclipseNature() {
		return builder instanceof IEclipseNature;
	}

	public void generateEclipseProjectSettings(IGenConfArgument arg) throws BuildPluginException {
		((IEclipseNature) builder).generateEclipseProjectSettings(arg);
	}

	public Collection<String> getInputs() {
		return signature.inputs;
	}

	public Collection<String> getOutputs() {
		return signature.outputs;
	}
}
