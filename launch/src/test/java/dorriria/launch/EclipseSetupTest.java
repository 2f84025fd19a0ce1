/*
 * Runs eclipse_setup and eclipse_unsetup over a small temporary workspace and checks the .project,
 * .classpath, generated sources and skip logic that result. Before each test, workspace() writes a
 * home with an extra http repository "gen", builds a generating builder module into it, and lays
 * out acme-util, acme-app, a broken module and a plain folder. Each test then runs DoWorkspace
 * through workspace(...) and inspects the captured output and the files written under ws. A null
 * result from workspace(...) is taken as a run without problems.
 */
package dorriria.launch;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.tools.ToolProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/** eclipse_setup and eclipse_unsetup over a workspace: acme-app uses acme-util, a library module and a checked-in jar. */
class EclipseSetupTest extends WorkspaceTestBase {

	/**
	 * The "home=" option naming the workspace's _dorriria directory; it is set in workspace() and
	 * passed to most runs.
	 */
	String home;

	@BeforeEach
	void workspace() throws Exception {
		// The repository URL is a file URI of gen-repo/release, so the "gen" builder module is
		// read from disk.
		homeWithPlugins("  <repository name=\"gen\" type=\"http\" url=\"" + new File(ws, "gen-repo/release").toURI() + "\"/>\n");
		home = "home=" + new File(ws, "_dorriria");
		generatingBuilder();
		// acme-util gets two builders: the local gen builder first, then the public javabuilder.
		javaModule("acme-util", "", "acme.util.U");
		write("acme-util/meta/module-build.xml", "<module-build>\n"
				+ "  <builder source=\"gen\" org=\"acme\" name=\"gen\" tag=\"0.1\"/>\n"
				+ "  <builder source=\"public\" org=\"dorriria\" name=\"javabuilder\" tag=\"0.1\"/>\n</module-build>\n");
		// acme-app depends on the local util module, on the public zipassembler library and on a
		// checked-in jar; the assertions check all three on its class path.
		javaModule("acme-app", "    <module source=\"local\" name=\"util\"/>\n"
				+ "    <module source=\"public\" org=\"dorriria\" name=\"zipassembler\" tag=\"0.1\"/>\n"
				+ "    <checkedin name=\"x.jar\" type=\"java_classes.jar\"/>\n", "acme.app.A");
		// A module.xml the loader rejects, so setup must report the project as not valid instead
		// of failing.
		write("acme-broken/meta/module.xml", "<module><bogus/></module>\n");
		// A folder without meta must be passed over silently.
		write("notes/todo.txt", "not a project\n");
	}

	/**
	 * The release repository "gen" (settings) holding acme-gen 0.1, a builder that writes
	 * gen/G.java into its "java" export directory (the module's gen folder of each scope).
	 */
	void generatingBuilder() throws Exception {
		// Gen writes gen/G.java under the export directory named "java", creating the folder
		// first.
		File src = write("gen-src/acme/gen/Gen.java", "package acme.gen;\n"
				+ "public class Gen extends dorriria.api.plugin.AbstractBuilder {\n"
				+ "  public void build(dorriria.compat.IBuilderArgumentInCompat arg) throws dorriria.api.plugin.BuildPluginException {\n"
				+ "    try { java.io.File d = new java.io.File(arg.getExportDirectory(\"java\"), \"gen\"); d.mkdirs();\n"
				+ "      java.nio.file.Files.writeString(new java.io.File(d, \"G.java\").toPath(), \"package gen; class G {}\");\n"
				+ "    } catch (java.io.IOException e) { throw new dorriria.api.plugin.BuildPluginException(\"gen\", e); }\n  }\n}\n");
		// Gen is compiled against the test class path so the dorriria API types it extends
		// resolve; a non-zero result means compilation failed.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-cp", System.getProperty("java.class.path"), "-d", ws + "/gen-src", src.getPath()));
		String mod = "gen-repo/release/acme-gen/0.1/";
		write(mod + "meta/module.xml", "<module>\n  <artifact name=\"java_classes.jar\"/>\n</module>\n");
		write(mod + "meta/build-plugin.xml", "<build-plugin type=\"builder\" class=\"acme.gen.Gen\">\n  <output>java</output>\n</build-plugin>\n");
		// The artifact file is first created empty at the layout path the repository expects, then
		// replaced by a jar holding only Gen.class.
		File jar = write(mod + "release/[default]/main/java_classes.jar", "");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("acme/gen/Gen.class"));
			Files.copy(new File(ws, "gen-src/acme/gen/Gen.class").toPath(), out);
		}
	}

	@Test
	void setupWritesAnEclipseProjectPerModule() throws Throwable {
		// Passing only home sets up every project in the workspace.
		assertNull(workspace(home));
		// The broken module is named in the output, while the notes folder is never mentioned.
		assertTrue(out.contains("Not a valid dorriria project: " + new File(ws, "acme-broken")), out);
		assertFalse(out.contains("notes"), out);
		// the library module is fetched as a release build, not set up
		assertTrue(out.contains("build_release B module    release/dorriria-zipassembler-0.1"), out);

		String project = read("acme-app/.project"), classpath = read("acme-app/.classpath");
		assertTrue(project.contains("<name>acme-app</name>") && project.contains("<project>acme-util</project>")
				&& project.contains("<nature>org.eclipse.jdt.core.javanature</nature>"), project);
		assertTrue(classpath.contains("kind=\"src\" path=\"src/main/java\"") && classpath.contains("path=\"/acme-util\"")
				&& classpath.contains("dorriria-zipassembler/0.1/release/[default]/main/java_classes.jar\"")
				&& classpath.contains(new File(ws, "acme-app/checkedin/x.jar") + "\"")
				&& classpath.contains("kind=\"con\" path=\"org.eclipse.jdt.launching.JRE_CONTAINER"), classpath);

		String util = read("acme-util/.classpath");
		// The builder runs once for each scope, so G.java must exist under main, test and poke.
		for (String scope : new String[] { "main", "test", "poke" }) {
			assertTrue(new File(ws, "acme-util/gen/" + scope + "/java/gen/G.java").isFile(), scope);
		}
		// util's class path gets its generated source folder but not zipassembler, which only
		// acme-app depends on.
		assertTrue(util.contains("path=\"gen/main/java\"") && !util.contains("zipassembler"), util);
	}

	/** A builder module of a second workspace, first reached as acme-app's builder, is set up as well. */
	@Test
	void aWorkspaceBuilderModuleIsSetUpToo() throws Throwable {
		// Machine options map the dorriria api module to the compiled API classes, so the stamp
		// builder can be compiled in setup.
		write("_dorriria/machine-options.xml", "<machine-options>\n  <module org=\"dorriria\" name=\"api\">\n"
				+ "    <artifact name=\"java_classes.jar\" files=\"" + new File(ROOT, "api/target/classes") + "\"/>\n  </module>\n</machine-options>\n");
		javaModule("more/acme-stamp", "    <module source=\"machine\" org=\"dorriria\" name=\"api\"/>\n");
		write("more/acme-stamp/meta/build-plugin.xml", "<build-plugin type=\"builder\" class=\"acme.stamp.Stamp\"/>\n");
		write("more/acme-stamp/src/main/java/acme/stamp/Stamp.java", "package acme.stamp;\npublic class Stamp extends dorriria.api.plugin.AbstractBuilder {\n"
				+ "  public void build(dorriria.compat.IBuilderArgumentInCompat arg) {}\n}\n");
		// The stamp builder is appended to acme-app's builders; it is reached first as that
		// builder and lives in the second workspace.
		write("acme-app/meta/module-build.xml", read("acme-app/meta/module-build.xml")
				.replace("</module-build>", "  <builder source=\"local\" name=\"stamp\"/>\n</module-build>"));
		// Both workspace roots are joined with the platform path separator into one "workspaces="
		// option.
		assertNull(workspace(home, "workspaces=" + ws + File.pathSeparator + new File(ws, "more")));
		assertTrue(read("more/acme-stamp/.classpath").contains("api/target/classes"));
	}

	@Test
	void unsetupRemovesWhatSetupWrote() throws Throwable {
		// Setup must first produce the gen folder so that unsetup has something to remove.
		assertNull(workspace(home));
		assertTrue(new File(ws, "acme-util/gen").isDirectory());
		assertNull(workspace(home, "task=eclipse_unsetup"));
		for (String p : new String[] { "acme-app", "acme-util" }) {
			// After unsetup only the meta and src folders written by the test remain in each
			// project.
			assertArrayEquals(new String[] { "meta", "src" }, sorted(new File(ws, p)), p);
		}
	}

	/** A set-up project is due again when its configuration or its meta changed, or with no-skipping. */
	@Test
	void doneActionsAreSkipped() throws Throwable {
		// Adds a "debug" configuration to acme-util so a later run can change the active confs.
		write("acme-util/meta/module.xml", read("acme-util/meta/module.xml").replace("<artifact", "<configuration name=\"debug\"/>\n  <artifact"));
		String util = "projectDir=" + new File(ws, "acme-util");
		assertNull(workspace(util));
		// The second identical run finds the first setup done and skips it.
		assertNull(workspace(util));
		assertTrue(out.contains("queued done    eclipse_setup") && out.contains("- skipping  eclipse_setup"), out);
		assertNull(workspace(util, "no-skipping"));
		assertTrue(out.contains("- executing eclipse_setup"), out);

		// Switching to confs=debug makes the setup due again, and the active confs are recorded as
		// a JSON array.
		assertNull(workspace(util, "confs=debug"));
		assertTrue(out.contains("queued todo    eclipse_setup"), out);
		assertEquals("[\"debug\"]", read("acme-util/.configuration"));
		// A modification time in the future makes meta newer than the recorded setup, so it is due
		// again even with the same confs.
		new File(ws, "acme-util/meta/module.xml").setLastModified(System.currentTimeMillis() + 5000);
		assertNull(workspace(util, "confs=debug"));
		assertTrue(out.contains("queued todo    eclipse_setup"), out);
	}
}
