package dorriria.api.plugin;

import dorriria.api.IGenConfArgument;

/**
 * Implemented by builders that contribute to the Eclipse setup of a workspace project.
 */
public interface IEclipseNature {

	/**
	 * Writes the builder's settings into the project, e.g. through
	 * arg.getModuleWorkspaceProject().asEclipseProject().
	 */
	void generateEclipseProjectSettings(IGenConfArgument arg) throws BuildPluginException;

}
