/*
 * Base for projects that build release artifacts, using an intermediate directory named after the
 * configuration under the part's build directory. buildPrep creates a WorkMarker on the element's
 * release file and buildEnd removes it, and isDirty treats a marker that is not complete as dirty.
 * build runs prep, the subclass's buildRun, then end in that order; subclasses also supply
 * releaseLastModified for the dirtiness check.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.BuildMode;
import dorriria.core.util.WorkMarker;
import dorriria.util.FileUtil;

import java.io.File;
import java.io.IOException;

public abstract class BuildProject<P extends Element> extends Project<P> {

	private File intermediateDir;

	private WorkMarker buildMarker;

	public BuildProject(ElementC elementC) {
		super(elementC);
		String confDir = getConfiguration().asDirectoryName();
		// Example: a configuration whose directory name is "debug" gives <build directory>/debug.
		intermediateDir = new File(getPart().getBuildDirectory(), confDir);
		buildMarker = new WorkMarker(elementC.getReleaseFile());
	}

	public boolean isProjectDirty() {
		return false;
	}

	@Override
	public BuildMode mode() {
		return BuildMode.build;
	}

	public void clean() throws Exception {
		FileUtil.deleteDir(getIntermediateDirectory());
		// Cleaning deletes the intermediate directory and each release artifact of the element.
		for (Artifact artifact : elementC.getReleases().values()) {
			artifact.delete();
		}
	}

	public boolean isClean() throws DorriRiaException {
		// A project counts as clean only if the intermediate directory is absent and hasReleases
		// is false; with no releases declared, hasReleases returns true, so such a project is
		// never clean.
		if (hasIntermediateDirectory() || hasReleases()) {
			return false;
		} else {
			return true;
		}
	}

	public abstract long releaseLastModified();

	public boolean isDirty(Scope scope) throws DorriRiaException {
		// Checks in order: clean projects are never dirty, an incomplete marker always is, and
		// only moving versions compare times; e.g. input modified at 2000 against release at 1500
		// is dirty, equal times are not.
		if (isClean()) {
			return false;
		}
		if (!buildMarker.isComplete()) {
			return true;
		}
		if (getPart().key.version.isMoving()) {
			long inputDate = elementC.lastModificationOfInput(scope);
			long outputDate = releaseLastModified();
			if (inputDate > outputDate) {
				return true;
			} else {
				return false;
			}
		} else {
			// everything from a specific revision is never dirty
			return false;
		}
	}

	public File getIntermediateDirectory() {
		return intermediateDir;
	}

	public boolean hasIntermediateDirectory() {
		return intermediateDir.exists();
	}

	public boolean hasReleases() throws DorriRiaException {
		// Every release must exist; the first missing one makes the result false.
		for (Artifact r : elementC.getReleases().values()) {
			if (!r.exists()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Build invocation: prepare, run and finish.
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void build() throws Exception {
		buildPrep();
		buildRun();
		buildEnd();
	}

	protected void buildPrep() throws IOException {
		buildMarker.create();
		getIntermediateDirectory().mkdirs();
	}

	public abstract void buildRun() throws Exception;

	protected void buildEnd() throws Exception {
		File metaFile = getPart().getMetaMainFile();
		// The meta main file is copied into the release directory only when newer than the copy
		// there.
		FileUtil.copyToDirIfNewer(metaFile, getPart().getReleaseDirectory());
		// Workspace elements get "build" and "release" added to the part's ignores.
		if (elementC.element.isWorkspace()) {
			elementC.getPart().addIgnores("build", "release");
		}
		buildMarker.remove();
		DorriRia dorriria = elementC.element.dorriria;
		// Intermediates are deleted unless the options say to keep them for this workspace or
		// non-workspace case.
		if (!dorriria.options.keepIntermediates(elementC.element.isWorkspace())) {
			dorriria.logger.log("Removing intermediate files: " + dorriria.formatAsDisplayPath(getIntermediateDirectory()));
			FileUtil.deleteDir(getIntermediateDirectory());
		}
		// like 'touch'
		elementC.getReleaseFile().setLastModified(System.currentTimeMillis());
	}

}
