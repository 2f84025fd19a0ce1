package dorriria.compat;

import dorriria.api.IModuleBuildProject;
import dorriria.api.IModuleProject;
import dorriria.api.common.Scope;

import java.io.File;
import java.util.Collection;

/**
 * What both kinds of module project (build and workspace) offer to builders, per scope.
 */
public interface IModuleProjectInCompat extends IModuleBuildProject {

	File getSrcDirectory(Scope scope, String artifactType);

	Collection<File> getCheckedInArtifacts(Scope scope, String artifactType);

	Collection<String> getLoadGroups(Scope scope);

	/** Dependency files of the type needed to build the given scope, loadgroup members left out. */
	Collection<File> getBuildDependencies(Scope scope, String artifactType);

	/** The build dependency standing for the given artifact, or null when there is none. */
	File getCorespondingBuildDependency(Scope scope, String artifactType, File artifact);

	Collection<File> getDependencyArtifacts(String loadgroup, String artifactType);

	Collection<IModuleProject> getProjectDependencies(Scope scope);

	/** The release directory, or null for a workspace project. */
	File getReleaseSubDir();

	/** Build projects of the released dependencies. */
	Collection getReleasedDependencies(Scope scope);

}
