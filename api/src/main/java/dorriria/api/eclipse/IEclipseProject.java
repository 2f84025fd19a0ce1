package dorriria.api.eclipse;

/**
 * The Eclipse project files (.project and .classpath) of a workspace module while they are set up.
 * Source folders, gen folders and dependencies are entered by the core; builders with the Eclipse
 * nature add what their tool chain needs.
 */
public interface IEclipseProject {

	/** Adds a nature id to .project, e.g. "org.eclipse.jdt.core.javanature". */
	void addNature(String natureId);

	/** Adds a build command to .project, e.g. "org.eclipse.jdt.core.javabuilder". */
	void addBuildCommand(String builderName);

	/** Adds a .classpath entry of the given kind ("con", "lib", "src", "output" ...) and path. */
	void addClasspathEntry(String kind, String path);

}
