/*
 * Runs DoWorkspace with task=build_release and build_clean on module projects and checks what gets
 * built, in which order, and where outputs land. Helpers compile tiny jars with the system Java
 * compiler, write module layouts through the base class, and read the build order back from the
 * output log with built(). Each test sets up its own home, then checks dependency kinds, skipping,
 * failure reports, configuration mapping, workspace builders and loadgroups. A null result from
 * workspace(...) means the run had no problems, while a non-null result is the error report.
 */
package dorriria.launch;

import org.junit.jupiter.api.Test;

import javax.tools.ToolProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** DoWorkspace task=build_release / build_clean of module projects. */
class ModuleBuildTest extends WorkspaceTestBase {

	/**
	 * The public javabuilder entry, reused inside module-build.xml texts.
	 */
	static final String JAVA = "  <builder source=\"public\" org=\"dorriria\" name=\"javabuilder\" tag=\"0.1\"/>\n";

	/** A jar of empty public classes, compiled here. */
	File jar(String path, String... classes) throws IOException {
		// Classes are compiled into classes/<path>, and the jar goes to <path> under ws.
		File out = new File(ws, "classes/" + path);
		List<String> args = new ArrayList<>(List.of("-d", out.getPath()));
		// For "acme.util.Util" the source is sources/acme/util/Util.java, declaring package
		// acme.util and public class Util.
		for (String c : classes)
			args.add(write("sources/" + c.replace('.', '/') + ".java", "package " + c.replaceAll("\\.\\w+$", "")
					+ ";\npublic class " + c.replaceAll(".*\\.", "") + " {}\n").getPath());
		// A non-zero compiler result fails the test here rather than producing an empty jar.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		File jar = new File(ws, path);
		jar.getParentFile().mkdirs();
		try (JarOutputStream o = new JarOutputStream(new FileOutputStream(jar))) {
			for (String c : classes) {
				o.putNextEntry(new JarEntry(c.replace('.', '/') + ".class"));
				// Each class is copied into the jar under its package path, as the compiler wrote
				// it.
				Files.copy(new File(out, c.replace('.', '/') + ".class").toPath(), o);
			}
		}
		return jar;
	}

	/** Names of the modules the last run built, in order ("javabuilder" for dorriria-javabuilder). */
	String built() {
		// For "- executing build_release B module    release/dorriria-javabuilder-0.1", the groups
		// are "release", "dorriria" and then "javabuilder", which is captured; for
		// project/acme-app-… it captures "app".
		Matcher m = Pattern.compile("(?m)^- executing build_release B module +\\w+/\\w+-(\\w+)-").matcher(out);
		List<String> r = new ArrayList<>();
		while (m.find()) r.add(m.group(1));
		// Returns "" when the last run built nothing, as the skip test expects.
		return String.join(" ", r);
	}

	String project(String name) {
		return "project-dir=" + new File(ws, name);
	}

	@Test
	void buildReleaseCompilesAgainstWorkspaceReleasedMachineCheckedInAndSystemModules() throws Throwable {
		// A release repository "rel" holding acme-util 1.0, whose java_classes.jar is a group
		// directory with one jar.
		write("rel/release/acme-util/1.0/meta/module.xml", "<module>\n  <artifact name=\"java_classes.jar\"/>\n</module>\n");
		jar("rel/release/acme-util/1.0/release/[default]/main/java_classes.jar.group/acme-util-1.0.jar", "acme.util.Util");
		// The java.jdk.tools property points at sys.jar, so the system dependency resolves to it.
		homeWithPlugins("  <repository name=\"rel\" type=\"http\" url=\"" + new File(ws, "rel/release").toURI()
				+ "\" org=\"acme\"/>\n  <property name=\"java.jdk.tools\" value=\"" + jar("sys.jar", "sys.Sys") + "\"/>\n");
		write("_dorriria/machine-options.xml", "<machine-options>\n  <module org=\"vendor\" name=\"mach\">\n"
				+ "    <artifact name=\"java_classes.jar\" files=\"" + jar("mach.jar", "mach.Mach") + "\"/>\n  </module>\n</machine-options>\n");
		javaModule("acme-lib", "", "acme.lib.Lib");
		javaModule("acme-app", "    <module source=\"local\" name=\"lib\"/>\n    <module source=\"rel\" name=\"util\" tag=\"1.0\"/>\n"
				+ "    <module source=\"machine\" org=\"vendor\" name=\"mach\"/>\n    <checkedin name=\"ci.jar\" type=\"java_classes.jar\"/>\n"
				+ "    <system name=\"java.jdk.tools\"/>\n");
		jar("acme-app/checkedin/ci.jar", "ci.Ci");
		// App refers to one class from each dependency kind, so compiling fails if any of them is
		// left off the class path.
		write("acme-app/src/main/java/acme/app/App.java",
				"package acme.app;\npublic class App { acme.lib.Lib l; acme.util.Util u; mach.Mach m; ci.Ci c; sys.Sys s; }\n");

		assertNull(workspace("task=build_release", project("acme-app")));
		// Only workspace projects are built, lib before app; util, mach, ci.jar and sys.jar are
		// used as they are.
		assertEquals("lib app", built());
		assertEquals(Set.of("acme/app/App.class"), classesIn(new File(ws, "acme-app/" + GROUP + "acme-app-trunk@working.jar")));
		assertEquals(Set.of("acme/lib/Lib.class"), classesIn(new File(ws, "acme-lib/" + GROUP + "acme-lib-trunk@working.jar")));
		assertTrue(new File(ws, "acme-app/release/module.xml").isFile());
		// The released util is fetched into the home's library.
		assertTrue(new File(ws, "_dorriria/library/release/acme-util/1.0/" + GROUP + "acme-util-1.0.jar").isFile());
	}

	@Test
	void buildCleanRemovesTheBuildAndReleaseOutput() throws Throwable {
		homeWithPlugins();
		javaModule("acme-lib", "", "acme.lib.Lib");
		// The group jar and the build/[default] folder are the outputs build_clean must remove.
		File jar = new File(ws, "acme-lib/" + GROUP + "acme-lib-trunk@working.jar"), build = new File(ws, "acme-lib/build/[default]");
		assertNull(workspace("task=build_release", project("acme-lib")));
		assertTrue(jar.isFile() && build.isDirectory());

		assertNull(workspace("task=build_clean", project("acme-lib")));
		assertFalse(jar.exists() || build.exists());
		assertNull(workspace("task=build_release", project("acme-lib")));
		// After the clean, lib counts as not built and is built again.
		assertEquals("lib", built());
		assertTrue(jar.isFile());
	}

	@Test
	void upToDateBuildsAreSkippedUntilTheyOrTheirDependenciesChange() throws Throwable {
		homeWithPlugins();
		javaModule("acme-lib", "", "acme.lib.Lib");
		javaModule("acme-app", "    <module source=\"local\" name=\"lib\"/>\n", "acme.app.App");
		assertNull(workspace("task=build_release", project("acme-app")));
		assertEquals("lib app", built());
		assertNull(workspace("task=build_release", project("acme-app")));
		// Nothing changed, so the second run builds nothing and reports the app as done.
		assertEquals("", built());
		assertTrue(out.contains("queued done    build_release B module    project/acme-app"), out);

		// an interrupted build of lib left its work marker: lib is built again, and so is app
		write("acme-lib/release/.[default].incomplete", "");
		assertNull(workspace("task=build_release", project("acme-app")));
		assertEquals("lib app", built());

		assertNull(workspace("task=build_release", project("acme-app"), "no-skipping"));
		// no-skipping also rebuilds the public javabuilder, which is built first.
		assertEquals("javabuilder lib app", built());

		// A source time in the future marks only app as changed; lib stays done.
		new File(ws, "acme-app/src/main/java/acme/app/App.java").setLastModified(System.currentTimeMillis() + 3000);
		assertNull(workspace("task=build_release", project("acme-app")));
		assertEquals("app", built());
	}

	@Test
	void aFailingBuildEndsWithTheErrorReport() throws Throwable {
		homeWithPlugins();
		javaModule("acme-lib", "", "acme.lib.Lib");
		// The syntax error makes javabuilder fail, and its compiler output reaches the report.
		write("acme-lib/src/main/java/acme/lib/Lib.java", "package acme.lib;\npublic class Lib { int x = ; }\n");
		String report = workspace("task=build_release", project("acme-lib"));
		assertNotNull(report, out);
		assertTrue(report.contains("Plugin problem: Builder 'dorriria-javabuilder' failed to build"), report);
		assertTrue(report.contains("Lib.java:2: error"), report);
		assertTrue(report.contains("Backtrace:\n  build: module    project/acme-lib"), report);

		// "system" has no repository to take a head version from
		write("acme-lib/meta/module.xml", "<module>\n  <using source=\"system\" name=\"tools\"/>\n</module>\n");
		report = workspace("task=build_release", project("acme-lib"));
		assertTrue(report.contains("Element source 'system' does not support moving version 'head'"), report);
	}

	@Test
	void configurationsExpandAndMapAlongDependencies() throws Throwable {
		homeWithPlugins();
		// debug includes base and excludes x; full includes debug and x and is an alias, so
		// mapping to full yields base, debug and x.
		String confs = "<module>\n  <configuration name=\"base\"/>\n  <configuration name=\"debug\" includes=\"base\" excludes=\"x\"/>\n"
				+ "  <configuration name=\"full\" includes=\"debug,x\" alias=\"true\"/>\n";
		javaModule("acme-lib", "", "acme.lib.Lib");
		write("acme-lib/meta/module.xml", confs + "  <artifact name=\"java_classes.jar\"/>\n</module>\n");
		javaModule("acme-extra", "", "acme.extra.Extra");
		javaModule("acme-app", "    <module source=\"local\" name=\"lib\" confMapping=\"debug->full\"/>\n"
				+ "    <module source=\"local\" name=\"extra\" conf=\"!debug\"/>\n", "acme.app.App");
		// With confs=debug, lib is built for full, which expands to base+debug+x, while extra's
		// conf "!debug" fails so extra is not built.
		assertNull(workspace("task=build_release", "confs=debug", project("acme-app")));
		assertEquals("lib app", built());
		assertTrue(new File(ws, "acme-lib/release/base+debug+x/main/java_classes.jar.group").isDirectory());
		assertTrue(new File(ws, "acme-app/release/debug/main/java_classes.jar.group").isDirectory());

		// Making x include full closes a loop through full, debug and x, which is reported instead
		// of building.
		write("acme-lib/meta/module.xml", confs + "  <configuration name=\"x\" includes=\"full\"/>\n</module>\n");
		String report = workspace("task=build_release", "confs=debug", project("acme-app"));
		assertNotNull(report, out);
		assertTrue(report.contains("Configuration problem: Loop: full,debug,x"), report);
	}

	@Test
	void aWorkspaceBuilderRunsAfterTheOnesBeforeItAndSubsumedReleasesMerge() throws Throwable {
		homeWithPlugins();
		write("_dorriria/machine-options.xml", "<machine-options>\n  <module org=\"dorriria\" name=\"api\">\n"
				+ "    <artifact name=\"java_classes.jar\" files=\"" + new File(ROOT, "api/target/classes") + "\"/>\n  </module>\n</machine-options>\n");
		// The stamp builder module compiles against the API from the machine options.
		javaModule("acme-stamp", "    <module source=\"machine\" org=\"dorriria\" name=\"api\"/>\n");
		write("acme-stamp/meta/build-plugin.xml", "<build-plugin type=\"builder\" class=\"acme.stamp.Stamp\"/>\n");
		// notes its property, confs and loader
		write("acme-stamp/src/main/java/acme/stamp/Stamp.java", "package acme.stamp;\nimport dorriria.api.plugin.*;\n"
				+ "import java.nio.file.Files;\npublic class Stamp extends AbstractBuilder {\n"
				+ "  public void build(dorriria.compat.IBuilderArgumentInCompat arg) throws BuildPluginException {\n"
				+ "    try {\n      Files.writeString(arg.getExportDirectory(\"stamp\").toPath(), arg.getPropertyMap().get(\"text\") + \" \""
				+ " + arg.getConfs().keySet() + \" \" + (getClass().getClassLoader().getParent() == AbstractBuilder.class.getClassLoader()));\n"
				+ "    } catch (java.io.IOException e) {\n      throw new BuildPluginException(e);\n    }\n  }\n}\n");
		// stamp runs after javabuilder and only when debug is active, with property text=hello.
		String builders = "<module-build>\n" + JAVA + "  <builder source=\"local\" name=\"stamp\" conf=\"debug\">\n"
				+ "    <property name=\"text\" value=\"hello\"/>\n  </builder>\n</module-build>\n";
		javaModule("acme-lib", "", "acme.lib.Lib");
		write("acme-lib/meta/module-build.xml", builders);
		// lib is subsumed into app, and "->*" passes all of app's confs on to it.
		javaModule("acme-app", "    <module source=\"local\" name=\"lib\" subsumed=\"true\" confMapping=\"->*\"/>\n");
		write("acme-app/meta/module-build.xml", builders);
		write("acme-app/src/main/java/acme/app/App.java", "package acme.app;\npublic class App { acme.lib.Lib l; }\n");

		assertNull(workspace("task=build_release", "confs=debug", "verbose", project("acme-app")));
		// stamp is built first because both lib and app use it as a builder.
		assertEquals("stamp lib app", built());
		File main = new File(ws, "acme-app/release/debug/main");
		// The subsumed lib's jar lands in app's own release group beside app's jar, both with the
		// -debug suffix.
		assertEquals(Set.of("acme-app-trunk@working-debug.jar", "acme-lib-trunk@working-debug.jar"),
				Set.of(new File(main, "java_classes.jar.group").list()));
		assertEquals(Set.of("acme/lib/Lib.class"), classesIn(new File(main, "java_classes.jar.group/acme-lib-trunk@working-debug.jar")));
		// "true" shows the plug-in's class loader has the API loader as its parent.
		assertEquals("hello [debug] true", new String(Files.readAllBytes(new File(main, "stamp").toPath())));
		// ModuleC.NOAPI keeps the API off the plug-in's class path
		assertTrue(out.contains("plugin runtime path for 'module    project/acme-stamp"), out);
		assertFalse(out.contains("api/target/classes"), out);
	}

	/** A builder asks for the files of a loadgroup, in a build and in the setup. */
	@Test
	void aBuilderGetsTheFilesOfTheLoadgroupItAsksFor() throws Throwable {
		homeWithPlugins();
		write("_dorriria/machine-options.xml", "<machine-options>\n  <module org=\"dorriria\" name=\"api\">\n"
				+ "    <artifact name=\"java_classes.jar\" files=\"" + new File(ROOT, "api/target/classes") + "\"/>\n  </module>\n"
				+ "  <module org=\"vendor\" name=\"mach\">\n    <artifact name=\"java_classes.jar\" files=\"" + jar("mach.jar", "mach.Mach")
				+ "\"/>\n  </module>\n</machine-options>\n");
		javaModule("acme-probe", "    <module source=\"machine\" org=\"dorriria\" name=\"api\"/>\n");
		write("acme-probe/meta/build-plugin.xml", "<build-plugin type=\"builder\" class=\"acme.probe.Probe\">\n  <output>java</output>\n</build-plugin>\n");
		// Probe logs the file names of the java_classes.jar artifacts of loadgroup "grp", each
		// followed by ";".
		write("acme-probe/src/main/java/acme/probe/Probe.java", "package acme.probe;\nimport dorriria.compat.*;\n"
				+ "public class Probe extends dorriria.api.plugin.AbstractBuilder {\n  public void build(IBuilderArgumentInCompat arg) {\n"
				+ "    IModuleProjectInCompat p = (IModuleProjectInCompat) arg.getModuleBuildProject();\n    String names = \"\";\n"
				+ "    for (java.io.File f : p.getDependencyArtifacts(\"grp\", \"java_classes.jar\")) names += f.getName() + \";\";\n"
				+ "    arg.getLogger().log(\"probe \" + names);\n  }\n}\n");
		javaModule("acme-util", "", "acme.util.U");
		javaModule("acme-app", "    <module source=\"local\" name=\"util\"/>\n"
				+ "    <module source=\"machine\" org=\"vendor\" name=\"mach\" loadgroup=\"grp\"/>\n", "acme.app.A");
		write("acme-app/meta/module-build.xml", "<module-build>\n  <builder source=\"local\" name=\"probe\"/>\n" + JAVA + "</module-build>\n");

		assertNull(workspace("task=build_release", project("acme-app")));
		assertTrue(out.contains("probe mach.jar;\n"), out);
		// A run with no task does the setup, which also runs the probe.
		assertNull(workspace(project("acme-app")));
		// The split keeps trailing empty parts because of limit -1, so parts minus one counts the
		// probe lines exactly.
		assertEquals(3, out.split("probe mach.jar;\n", -1).length - 1, out);
	}
}
