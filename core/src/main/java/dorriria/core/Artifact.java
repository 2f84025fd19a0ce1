package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.Exclude;

import java.io.File;
import java.util.Collection;

/**
 * A named release of an element C part, stored under one or more root files.
 */
public interface Artifact {

	/** @return the artifact (release type) name, e.g. "java_classes.jar". */
	String getName();

	ElementC getElementC();

	File[] getRoots();

	boolean exists();

	void delete();

	/**
	 * A module release. Its files may be a single file or a ".group" directory of files, and
	 * subsumed dependencies are merged into it.
	 */
	interface Module extends Artifact {

		/** Merges the releases of the subsumed dependencies of this scope into this one. */
		void subsumeDependencies(Scope scope) throws DorriRiaException;

		/** Merges this release, and those of its non-subsumed dependencies, into subsumer. */
		void subsume(ModuleReleaseArtifact subsumer, Scope subsumerScope, Exclude exclude) throws DorriRiaException;

		Collection<File> getArtifactFiles();
	}

	/** A product release: a single release file. */
	interface Product extends Artifact {
	}
}
