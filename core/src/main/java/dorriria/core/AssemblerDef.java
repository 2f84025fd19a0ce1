package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMap;
import dorriria.core.conf.ConfMapping;

import java.util.List;

/**
 * An assembler of a product assembly.
 */
public class AssemblerDef extends BuildPluginDef {

	AssemblerDef(Module module, ConfMapping mapping, List props) {
		super(module, mapping, props);
	}

	@Override
	public AssemblerDef clone(ConfMapping mapping, List props) {
		return new AssemblerDef(module, mapping, withProps(props));
	}

	/** @return the assembler for the confs of the product assembled. */
	public AssemblerInstance instantiate(ConfMap conf) throws DorriRiaException {
		return new AssemblerInstance(module.key.fullname(), getPluginC(conf).asAssembler(), newPropertyMap());
	}
}
