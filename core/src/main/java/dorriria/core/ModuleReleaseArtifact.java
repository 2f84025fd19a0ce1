/*
 * Represents a module's release output for one scope as two paths under <releaseConfDir>/<scope>:
 * a single artifact file and a sibling ".group" directory. getArtifactFiles prefers the group
 * directory's contents when it exists, and otherwise uses the single file. subsumeDependencies
 * merges into this release's group directory the group directories of each subsumed dependency.
 * Through subsume, it also merges their non-subsumed MAIN-scope dependencies, recursively. Each
 * step is bracketed by Backtrace start and end calls in a finally block.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.Exclude;
import dorriria.core.util.WorkMarker;
import dorriria.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The release version of a module. The <B>module release</B> is the
 * location on disk containing the jars, srcfiles, wars, etc i.e. all
 * the products of the build and dependencies. The entire <B>module
 * release</B> can also be added to the repository.
 * 
 * Stored in <em>repo-root</em> <code>/groupid/artifact/version/</code>confs/scope
 * 
 */
public class ModuleReleaseArtifact extends ElementReleaseArtifact<dorriria.core.Module> implements Artifact.Module {

	public final Scope scope;
	public final File artifactFile; 
	public final File artifactGroup;

	static public ModuleReleaseArtifact newModuleRelease(ModuleC moduleC, String artifact, String filepart, Scope scope, File releaseConfDir) {
			
		// For filepart "lib.jar", the paths are <releaseConfDir>/<scope>/lib.jar and
		// <releaseConfDir>/<scope>/lib.jar.group.
		File parentDir = new File(releaseConfDir, scope+"");
		File artifactGroup = new File(parentDir, filepart+".group");
		File artifactFile = new File(parentDir, filepart);

		WorkMarker marker = new WorkMarker(artifactFile, artifactGroup);
		return new ModuleReleaseArtifact(moduleC, artifact, marker, scope, artifactFile, artifactGroup);
	}
	
	private ModuleReleaseArtifact(ModuleC moduleC, String artifact, WorkMarker marker, Scope scope, File artifactFile, File artifactGroup) {
		super(moduleC, artifact, new WorkMarker(artifactFile, artifactGroup));
		this.scope = scope;
		this.artifactFile = artifactFile;
		this.artifactGroup = artifactGroup;
	}
	
	public File getParentDir() {
		return artifactFile.getParentFile();
	}
	
	@Override
	public File[] getRoots() {
		return new File[]{artifactFile, artifactGroup};
	}
	
	public Collection<File> getArtifactFiles() {
		Collection<File> r = new ArrayList<File>();
		if (artifactGroup.isDirectory()) {
			for (File f : artifactGroup.listFiles()) {
				if (!"COPYRIGHT.txt".equals(f.getName())) {
					r.add(f);
				}
			}
			return r;
		} else {
			if (artifactFile.exists()) {
				r.add(artifactFile);
			}
		}
		return r;
	}
	
	public void subsumeDependencies(Scope scope) throws DorriRiaException {
		Backtrace.startTop("subsume dependencies", elementC.key);
		try {
			ModuleDeps deps = (ModuleDeps) elementC.getDependencies(scope);
			for (ModuleDeps.ModuleDep pd : deps.getModuleDeps()) {
				if (pd.subsumed) {
					// Creates the target group directory before merging, so mergeCopy has a
					// destination.
					artifactGroup.mkdirs();
					pd.getRelease(artifact).subsume(this, pd.scope, Exclude.NONE);
				}
			}
		} finally {
			Backtrace.endTop(elementC.key);
		}
	}
	
	public void subsume(ModuleReleaseArtifact subsumer, Scope subsumerScope, Exclude exclude) throws DorriRiaException {
		Backtrace.start("subsume", elementC.key);
		try {
				
			try {
				// Only group directories are merged; a release held as a single artifact file
				// contributes nothing here.
				if (artifactGroup.isDirectory()) {
					FileUtil.mergeCopy(artifactGroup, subsumer.artifactGroup);
				}
			} catch (IOException e1) {
				throw DorriRiaException.newInternalError("Unable to subsume directory", e1);
			}
			
			ModuleDeps deps = (ModuleDeps) elementC.getDependencies(Scope.MAIN);
			for (ModuleDeps.ModuleDep pd : deps.getModuleDeps()) {
				// Nested subsumed dependencies are skipped; recursion continues only through
				// non-subsumed ones, each with its own exclude.
				if (pd.subsumed) {
					continue;
				}
				// Assumes the dependency's release for the same artifact name is a
				// ModuleReleaseArtifact.
				ModuleReleaseArtifact d = (ModuleReleaseArtifact) pd.moduleC.getRelease(artifact);
				d.subsume(subsumer, subsumerScope, pd.exclude);
			}
		} finally {
			Backtrace.end(elementC.key);
		}
	}

	@Override
	public String toString() {
		return "ModuleRelease: "+elementC+" "+scope+" "+artifact;
	}
}
