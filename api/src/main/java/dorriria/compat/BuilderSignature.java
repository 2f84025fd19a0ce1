package dorriria.compat;

import java.util.Collection;

/**
 * The artifact types a builder reads and writes. Null inputs mean the builder declares none and
 * takes the outputs of the builders before it.
 */
public class BuilderSignature {

	public final Collection<String> inputs;

	public final Collection<String> outputs;

	public BuilderSignature(Collection<String> inputs, Collection<String> outputs) {
		this.inputs = inputs;
		this.outputs = outputs;
	}
}
