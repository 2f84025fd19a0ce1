package dorriria.compat;

import dorriria.api.IEBuild;
import dorriria.api.IModuleBuildProject;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.IPropertyMap;
import dorriria.version.DorriRiaVersion;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * What a builder receives for one call: the module project, its scope, properties and the
 * directories to read from and write to.
 */
public interface IBuilderArgumentInCompat {

	/** False when the call sets up a workspace project rather than building. */
	boolean isBuild();

	/** True for the first of the calls a builder gets for one setup or build. */
	boolean isFirstCall();

	/** The tool version the module is written for. */
	DorriRiaVersion getTargetVersion();

	IEBuild getDorriRia();

	ILogger getLogger();

	IPropertyMap getPropertyMap();

	Scope getScope();

	/** The selected configuration as name-value pairs. */
	Map<String, String> getConfs();

	IModuleBuildProject getModuleBuildProject();

	/** The source and gen directories of the artifact type that exist. */
	List<File> getInputDirs(String artifactType);

	Collection<File> getCheckedInArtifacts(String artifactType);

	/** Where generated files of the artifact type go. */
	File getGenDirectory(String artifactType);

	/** Where released files of the artifact type go. */
	File getExportDirectory(String artifactType);

	/**
	 * Where the output of the artifact type goes: the output directory, or with alwaysNamed a
	 * file named after the module's file prefix and the type's suffix.
	 */
	File getOutputArtifact(String artifactType, boolean alwaysNamed);

	/** A private working directory of the builder; only available in builds. */
	File getIntermediateDir(String uniquePath);

	/** Name of an archive of this module: fullname, configuration and version, then the suffix. */
	String getArchiveName(String suffix);

	/** Leaves out the repository's own files, e.g. ".svn". */
	FileFilter getFileFilter();

}
