/*
 * Tests two DoWorkspace tasks on a home with plug-ins and two module projects, acme-app using
 * acme-util, written fresh before each test. release_source must zip the seed plus each project's
 * meta and src, each under a folder named after the project inside acme-app/. Generated, build and
 * release folders are left out. purge-library must remove the library entries the run did not use,
 * while keeping the library's meta file, a registered system plug-in and the Java builder the run
 * itself needed.
 */
package dorriria.launch;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/** release_source and purge-library on a workspace where acme-app uses acme-util. */
class SourceAndPurgeTest extends WorkspaceTestBase {

	/**
	 * JUnit runs this before each test, so every test starts from the same two projects in a fresh
	 * ws.
	 */
	@BeforeEach
	void workspace() throws Exception {
		homeWithPlugins();
		javaModule("acme-util", "", "acme.util.U");
		javaModule("acme-app", "    <module source=\"local\" name=\"util\"/>\n", "acme.app.A");
	}

	@Test
	void releaseSourceZipsTheProjectsAndTheSeed() throws Throwable {
		// The gen, build and release files written here are all absent from the expected set
		// below, so none of them may enter the zip.
		write("_dorriria/seed/version", "0.8.3\n");
		write("_dorriria/seed/build.xml", "<project name=\"seed\" default=\"build\"><target name=\"build\"/></project>\n");
		write("acme-app/gen/main/java/G.java", "class G {}\n");
		write("acme-app/build/x.txt", "built\n");
		write("acme-util/release/old.zip", "old\n");

		// projectDir names the project whose source is released; the zip goes into that project's
		// release folder.
		assertNull(workspace("task=release_source", "projectDir=" + new File(ws, "acme-app")));
		assertArrayEquals(new String[] { "acme-app-source.zip" }, new File(ws, "acme-app/release").list());
		Set<String> files = new TreeSet<String>();
		try (ZipFile zip = new ZipFile(new File(ws, "acme-app/release/acme-app-source.zip"))) {
			// Only files are compared, because directory entries vary with how the zip is written.
			zip.stream().filter(e -> !e.isDirectory()).forEach(e -> files.add(e.getName()));
		}
		assertEquals(new TreeSet<String>(Set.of("acme-app/_dorriria/seed/build.xml", "acme-app/_dorriria/seed/version",
				"acme-app/acme-app/meta/module.xml", "acme-app/acme-app/meta/module-build.xml",
				"acme-app/acme-app/src/main/java/acme/app/A.java", "acme-app/acme-util/meta/module.xml",
				"acme-app/acme-util/meta/module-build.xml", "acme-app/acme-util/src/main/java/acme/util/U.java")), files);
	}

	@Test
	void purgeLibraryKeepsWhatThisRunUsed() throws Throwable {
		String lib = "_dorriria/library/";
		// The library's own meta file must survive the purge.
		write(lib + "meta", "library\n");
		write(lib + "release/acme-old/1.0/meta/module.xml", "<module/>\n");
		write(lib + "release/acme-old/2.0/meta/module.xml", "<module/>\n");
		write(lib + "stray.txt", "x\n");
		// an installed system plug-in, as SystemPlugins registers it
		File plugin = write(lib + "release/dorriria-repo.svn/0.8-2/release/[default]/main/java_classes.jar", "");
		write("_dorriria/system/plugins/repo.svn", "{\"classpath\": [\"" + plugin + "\"], \"version\": \"0.8-2\", "
				+ "\"class\": \"dorriria.stubs.SvnRepositoryProvider\"}\n");

		assertNull(workspace("home=" + new File(ws, "_dorriria"), "purge-library"));
		// After the purge, release holds only the Java builder, needed by this run's builds, and
		// the registered repo.svn; both versions of acme-old are gone.
		assertTrue(out.contains("2 files and directories purged from library"), out);
		assertTrue(new File(ws, lib + "meta").isFile() && plugin.isFile());
		assertTrue(new File(ws, lib + "release/dorriria-javabuilder/0.1/release/[default]/main/java_classes.jar").isFile());
		assertArrayEquals(new String[] { "dorriria-javabuilder", "dorriria-repo.svn" }, sorted(new File(ws, lib + "release")));
	}
}
