/*
 * Declares the workspace-level module project contract, which extends IModuleProject with
 * named-file read and write access, per-Scope artifact paths, load groups and IDE setup
 * dependencies, and an Eclipse view of the project.
 */
package dorriria.api;

import dorriria.api.common.Scope;
import dorriria.api.eclipse.IEclipseProject;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Adds access to the project's own files, artifact paths and the IDE setup dependencies for each
 * scope.
 */
public interface IModuleWorkspaceProject extends IModuleProject {

	void addIgnores(String... ignores);

	File getProjectFile(String file);

	/**
	 * Declares IOException, so callers must handle I/O failure.
	 */
	String readProjectFile(String file) throws IOException;

	void writeProjectFile(String file, String text) throws IOException;

	String getArtifactPath(String type, Scope scope, String artifactName);

	IEclipseProject asEclipseProject();

	File getCorespondingArtifactDependency(Scope scope, String artifactType, File dependency);

	Collection<String> getLoadGroups(Scope scope);

	/**
	 * Returns other workspace projects, whereas the next method returns Files.
	 */
	Collection<IModuleWorkspaceProject> getIDESetupProjectDependencies(Scope scope, String artifactType);

	Collection<File> getIDESetupArtifactDependencies(Scope scope, String artifactType, String artifactName);

}
