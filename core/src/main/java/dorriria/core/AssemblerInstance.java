package dorriria.core;

import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.plugin.IPropertyMap;

/**
 * An assembler plugin ready to run, with its properties.
 */
public class AssemblerInstance {

	/** Full name of the plugin module. */
	final String key;
	final AbstractAssembler assembler;
	final IPropertyMap properties;

	AssemblerInstance(String key, AbstractAssembler assembler, IPropertyMap properties) {
		this.key = key;
		this.assembler = assembler;
		this.properties = properties;
	}
}
