package dorriria.eclipse;

import dorriria.api.IModuleWorkspaceProject;
import dorriria.api.common.Scope;
import dorriria.api.eclipse.IEclipseProject;
import dorriria.core.ModuleWorkspaceProject;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Writes the Eclipse .project and .classpath of a workspace module. Between init and commit the
 * module's builders add natures, build commands and classpath entries; commit then adds the
 * module's own source and gen folders that exist, a project reference for each workspace
 * dependency and a library entry for each other Java dependency (library, checked-in and machine).
 */
public class EclipseProject implements IEclipseProject {

	/** Artifact type of Java sources, used for the source and gen folders. */
	private static final String JAVA = "java";

	/** Artifact type of the dependencies' class jars. */
	private static final String JAVA_CLASSES = "java_classes.jar";

	/** Default output folder; it lies in "gen", which the setup ignores and unsetup deletes. */
	private static final String OUTPUT = "gen/classes";

	private static final Scope[] SCOPES = { Scope.MAIN, Scope.TEST, Scope.POKE };

	private final ModuleWorkspaceProject project;

	private final Set<String> natures = new LinkedHashSet<String>();
	private final Set<String> buildCommands = new LinkedHashSet<String>();
	private final Set<String> entries = new LinkedHashSet<String>();
	private boolean hasOutput;

	public EclipseProject(ModuleWorkspaceProject project) {
		this.project = project;
	}

	/** Forgets what an earlier setup added, so builders start from an empty description. */
	public void init() {
		natures.clear();
		buildCommands.clear();
		entries.clear();
		hasOutput = false;
	}

	@Override
	public void addNature(String natureId) {
		natures.add(natureId);
	}

	@Override
	public void addBuildCommand(String builderName) {
		buildCommands.add(builderName);
	}

	@Override
	public void addClasspathEntry(String kind, String path) {
		entries.add(entry(kind, path));
		hasOutput |= "output".equals(kind);
	}

	/** Writes .project and .classpath into the project directory. */
	public void commit() throws IOException {
		Set<String> projects = new LinkedHashSet<String>();
		Set<String> classpath = new LinkedHashSet<String>();
		Set<File> libs = new LinkedHashSet<File>();
		for (Scope scope : SCOPES) {
			for (String kind : new String[] { "src", "gen" }) {
				String path = project.getArtifactPath(kind, scope, JAVA);
				if (project.getProjectFile(path).isDirectory()) {
					classpath.add(entry("src", path));
				}
			}
			for (IModuleWorkspaceProject dep : project.getWorkspaceDependencies(scope)) {
				projects.add(nameOf(dep));
			}
			libs.addAll(project.getIDESetupArtifactDependencies(scope, null, JAVA_CLASSES));
		}
		for (String p : projects) {
			classpath.add("\t<classpathentry combineaccessrules=\"false\" kind=\"src\" path=\"/" + xml(p) + "\"/>\n");
		}
		for (File lib : libs) {
			classpath.add(entry("lib", lib.getAbsolutePath()));
		}
		classpath.addAll(entries);
		if (!hasOutput) {
			classpath.add(entry("output", OUTPUT));
		}

		StringBuilder p = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription>\n");
		p.append("\t<name>").append(xml(nameOf(project))).append("</name>\n\t<comment></comment>\n\t<projects>\n");
		for (String name : projects) {
			p.append("\t\t<project>").append(xml(name)).append("</project>\n");
		}
		p.append("\t</projects>\n\t<buildSpec>\n");
		for (String b : buildCommands) {
			p.append("\t\t<buildCommand>\n\t\t\t<name>").append(xml(b)).append("</name>\n\t\t\t<arguments>\n\t\t\t</arguments>\n\t\t</buildCommand>\n");
		}
		p.append("\t</buildSpec>\n\t<natures>\n");
		for (String n : natures) {
			p.append("\t\t<nature>").append(xml(n)).append("</nature>\n");
		}
		p.append("\t</natures>\n</projectDescription>\n");
		project.writeProjectFile(".project", p.toString());

		StringBuilder c = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>\n");
		for (String e : classpath) {
			c.append(e);
		}
		c.append("</classpath>\n");
		project.writeProjectFile(".classpath", c.toString());
	}

	/** The Eclipse project name is the name of the project directory, e.g. "acme-tools". */
	private static String nameOf(IModuleWorkspaceProject p) {
		return ((ModuleWorkspaceProject) p).module.getProjectDirectory().getName();
	}

	private static String entry(String kind, String path) {
		return "\t<classpathentry kind=\"" + xml(kind) + "\" path=\"" + xml(path) + "\"/>\n";
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
