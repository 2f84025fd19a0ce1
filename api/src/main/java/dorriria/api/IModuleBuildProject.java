/*
 * Adds a version, a file prefix and build-artifact dependency files per artifact type to a module
 * project.
 */
package dorriria.api;

import dorriria.api.common.IVersion;

import java.io.File;
import java.util.Collection;

public interface IModuleBuildProject extends IModuleProject {

	IVersion getVersion();

	String filePrefix();

	Collection<File> getBuildArtifactDependencies(String artifactType);

}
