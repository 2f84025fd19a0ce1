/*
 * Describes a build artifact by its file on disk, element key and type name.
 */
package dorriria.api;

import dorriria.api.common.IElementKey;

import java.io.File;

public interface IArtifact {
	File getFile();

	IElementKey getKey();

	String getArtifactType();
}
