package dorriria.api.plugin;

import dorriria.api.IAssemblerArgument;

import java.io.File;
import java.util.Collection;

/**
 * Base of assembler plug-ins, which turn the inputs of a product step into release files.
 */
public abstract class AbstractAssembler {

	/**
	 * Assembles the argument's inputs into its output directory.
	 * @return the files produced; a release assembly must produce exactly one.
	 */
	public abstract Collection<File> assemble(IAssemblerArgument arg) throws BuildPluginException;

}
