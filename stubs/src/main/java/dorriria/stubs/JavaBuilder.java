// Stand-in for the released Java builder plug-in (a builder module loaded from a release
// repository, here dorriria-javabuilder 0.1): compiles a module's Java sources into its
// java_classes.jar.
package dorriria.stubs;

import dorriria.api.IGenConfArgument;
import dorriria.api.IModuleWorkspaceProject;
import dorriria.api.eclipse.IEclipseProject;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IEclipseNature;
import dorriria.compat.IBuilderArgumentInCompat;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Compiles the "java" inputs (source and gen directories) against the module's java_classes.jar
 * build dependencies for the module's Java version, and jars the classes together with the
 * other files of the inputs (resources) as the module's jar in its java_classes.jar group.
 */
public class JavaBuilder extends AbstractBuilder implements IEclipseNature {

	@Override
	public void build(IBuilderArgumentInCompat arg) throws BuildPluginException {
		// Jar entry name -> file; .java files go to the compiler, the rest into the jar as they are.
		Map<String, File> entries = new TreeMap<String, File>();
		List<File> sources = new ArrayList<File>();
		for (File dir : arg.getInputDirs("java")) {
			collect(dir, "", arg.getFileFilter(), sources, entries);
		}
		File classes = arg.getIntermediateDir("javac/classes");
		try {
			if (classes.exists()) {
				try (Stream<Path> s = Files.walk(classes.toPath())) {
					s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
			}
			classes.mkdirs();
			if (!sources.isEmpty()) {
				compile(arg, sources, classes);
				collect(classes, "", f -> true, null, entries);
			}
			// Released in the group under the module's own name, as the core merges a subsumed
			// module's jars into the group of the module that subsumes it.
			File jar = arg.getOutputArtifact("java_classes.jar", true);
			jar.getParentFile().mkdirs();
			Manifest manifest = new Manifest();
			manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
				for (Map.Entry<String, File> e : entries.entrySet()) {
					out.putNextEntry(new JarEntry(e.getKey()));
					Files.copy(e.getValue().toPath(), out);
					out.closeEntry();
				}
			}
			arg.getLogger().log(sources.size() + " sources, " + entries.size() + " jar entries -> " + jar);
		} catch (IOException e) {
			throw new BuildPluginException("Unable to build java_classes.jar", e);
		}
	}

	private void compile(IBuilderArgumentInCompat arg, List<File> sources, File classes)
			throws IOException, BuildPluginException {
		List<File> classpath = new ArrayList<File>(arg.getModuleBuildProject().getBuildArtifactDependencies("java_classes.jar"));
		classpath.addAll(arg.getCheckedInArtifacts("java_classes.jar"));
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
		try (StandardJavaFileManager files = javac.getStandardFileManager(diagnostics, null, StandardCharsets.UTF_8)) {
			files.setLocation(StandardLocation.CLASS_OUTPUT, List.of(classes));
			files.setLocation(StandardLocation.CLASS_PATH, classpath);
			List<String> options = List.of("-g", "--release", arg.getModuleBuildProject().getJavaVersion());
			if (!javac.getTask(null, files, diagnostics, options, null, files.getJavaFileObjectsFromFiles(sources)).call()) {
				StringBuilder msg = new StringBuilder("Compilation failed:");
				diagnostics.getDiagnostics().forEach(d -> msg.append('\n').append(d));
				throw new BuildPluginException(msg.toString());
			}
		}
	}

	/** Walks dir; .java files go to sources (when given), all other files to entries under their path. */
	private static void collect(File dir, String path, FileFilter filter, List<File> sources, Map<String, File> entries) {
		for (File f : dir.listFiles(filter)) {
			if (f.isDirectory()) {
				collect(f, path + f.getName() + "/", filter, sources, entries);
			} else if (sources != null && f.getName().endsWith(".java")) {
				sources.add(f);
			} else {
				entries.put(path + f.getName(), f);
			}
		}
	}

	/** Makes the workspace project an Eclipse Java project for the module's Java version. */
	@Override
	public void generateEclipseProjectSettings(IGenConfArgument arg) {
		IModuleWorkspaceProject project = arg.getModuleWorkspaceProject();
		IEclipseProject eclipse = project.asEclipseProject();
		eclipse.addNature("org.eclipse.jdt.core.javanature");
		eclipse.addBuildCommand("org.eclipse.jdt.core.javabuilder");
		eclipse.addClasspathEntry("con", "org.eclipse.jdt.launching.JRE_CONTAINER/"
				+ "org.eclipse.jdt.internal.debug.ui.launcher.StandardVMType/JavaSE-" + project.getJavaVersion());
	}
}
