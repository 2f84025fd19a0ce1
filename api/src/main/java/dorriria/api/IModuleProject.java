/*
 * Exposes a module project's key, configuration, name and Java version, and looks up its product
 * artifact dependency by type.
 */
package dorriria.api;

import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;

public interface IModuleProject {

	IElementKey getKey();

	IConfiguration getConfiguration();

	String getName();

	/** Determines the java version. */
	String getJavaVersion();

	IArtifact getProductArtifactDependency(String type);

}
