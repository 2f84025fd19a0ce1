/*
 * Holds an ordered list of builder instances and splits them for Eclipse into those with an
 * Eclipse nature and those that generate their inputs.
 */
package dorriria.core;

import dorriria.util.tuple.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BuilderChain {

	final List<BuilderInstance> builders;

	public BuilderChain(List<BuilderInstance> builders) {
		this.builders = builders;
	}

	public Collection<BuilderInstance> getBuilders() {
		return builders;
	}

	/**
	 * Returns (gen, eclipse): eclipse holds builders with an Eclipse nature; gen holds any
	 * builder, even an Eclipse one, whose outputs overlap those builders' inputs. E.g. Eclipse
	 * builder B reads "src-gen" and builder A outputs "src-gen", so A is in gen. Both keep list
	 * order.
	 */
	public Pair<Collection<BuilderInstance>, Collection<BuilderInstance>> getBuildersForEclipse() {
		List<BuilderInstance> eclipse = new ArrayList<BuilderInstance>(builders.size());
		Set<String> requiredInputs = new HashSet<String>();
		for (BuilderInstance bi : builders) {
			if (bi.hasEclipseNature()) {
				eclipse.add(bi);
				requiredInputs.addAll(bi.getInputs());
			}
		}
		List<BuilderInstance> gen = new ArrayList<BuilderInstance>(builders.size());
		for (BuilderInstance bi : builders) {
			if (!Collections.disjoint(requiredInputs, bi.getOutputs())) {
				gen.add(bi);
			}
		}
		return new Pair<Collection<BuilderInstance>, Collection<BuilderInstance>>(gen, eclipse);
	}
}
