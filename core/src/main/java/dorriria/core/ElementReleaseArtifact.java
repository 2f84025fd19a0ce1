/*
 * A named release artifact of an ElementC, tied to a WorkMarker, whose presence on disk is defined
 * by the root files a subclass returns. exists checks those roots and delete removes each of them
 * as a directory tree.
 */
package dorriria.core;

import dorriria.core.util.WorkMarker;
import dorriria.util.FileUtil;

import java.io.File;

public abstract class ElementReleaseArtifact<P extends Element> implements Artifact {

	public final ElementC<P> elementC;
	public final String artifact;
	private final WorkMarker workMarker;
	
	public ElementReleaseArtifact(ElementC part, String artifact, WorkMarker workMarker) {
		super();
		this.elementC = part;
		this.artifact = artifact;
		this.workMarker = workMarker;
	}

	public String getName() {
		return artifact;
	}
	
	public ElementC getElementC() {
		return elementC;
	}

	public abstract File[] getRoots();
	
	public WorkMarker getWorkMarker() {
		return workMarker;
	}
	
	/**
	 * True as soon as any one root exists; false when getRoots returns an empty array.
	 */
	public boolean exists() {
		for (File f: getRoots()) {
			if (f.exists()) return true;
		}
		return false;
	}
	public void delete() {
		for (File f: getRoots()) {
			FileUtil.deleteDir(f);
		}
	}
}
