/*
 * Tests DoRelease and DoWorkspace against a real Subversion repository that the svnadmin and svn
 * command-line tools build in a temp folder. Each test first writes a workspace with the
 * WorkspaceTestBase helpers. svnWorkspace then imports it as trunk at revision 1 and checks it out
 * over itself. The test runs release or workspace with command-line style arguments and checks
 * files under ws and the captured output in out. The order matters: homeWithPlugins and acme must
 * run before svnWorkspace, because the import takes only what is already written.
 */
package dorriria.launch;

import dorriria.api.core.IEBuildRunner;
import dorriria.api.repo.AbstractRepositoryProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/** DoRelease on a workspace checked out from a file:// svn repository, and DoWorkspace's pins of such a repository. */
class ReleaseTest extends WorkspaceTestBase {

	/**
	 * A temp folder apart from ws, so the repository, exported copies and outside projects are not
	 * part of the tree that svnWorkspace imports.
	 */
	@TempDir
	File svnRoot;

	/** The svn repository's url; the workspace written so far becomes its trunk, checked out in place. */
	String svnWorkspace() throws Exception {
		String url = "file://" + new File(svnRoot, "repo").getAbsolutePath();
		// The import commits the whole workspace as revision 1 of trunk, which is why the tests
		// expect trunk/1. The forced checkout then accepts the files already in ws and makes ws a
		// working copy of that trunk.
		sh("svnadmin", "create", svnRoot + "/repo");
		sh("svn", "import", "-q", "-m", "init", ws.getPath(), url + "/trunk");
		sh("svn", "checkout", "-q", "--force", url + "/trunk", ws.getPath());
		return url;
	}

	/**
	 * Merges stderr into stdout and reads all output before waitFor, so the child cannot block on
	 * a full pipe. A non-zero exit fails the test with svn's output as the message.
	 */
	static void sh(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String o = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), o);
	}

	/** acme-util; acme-app using it and, subsumed, acme-extra; acme-dist zipping acme-app with its dependencies. */
	void acme() throws Exception {
		// acme-app uses acme-util normally and acme-extra as subsumed. The dist product's
		// zipassembler takes acme-app as its "lib" input, so the zip should hold app, extra and
		// util under lib/.
		javaModule("acme-util", "", "acme.util.U");
		javaModule("acme-extra", "", "acme.extra.E");
		javaModule("acme-app", "    <module source=\"local\" name=\"util\"/>\n"
				+ "    <module source=\"local\" name=\"extra\" subsumed=\"true\"/>\n", "acme.app.A");
		write("acme-dist/meta/product.xml", "<product>\n  <artifact name=\"dist.zip\"/>\n</product>\n");
		write("acme-dist/meta/product-assembly.xml", "<product-assembly>\n  <target name=\"dist.zip\">\n"
				+ "    <assembler source=\"public\" org=\"dorriria\" name=\"zipassembler\" tag=\"0.1\">\n"
				+ "      <input name=\"lib\"><modules><include source=\"local\" name=\"app\"/></modules></input>\n"
				+ "    </assembler>\n  </target>\n</product-assembly>\n");
	}

	/** An options file with a repository "src" (the svn repository, org acme, unless org is null) and the selects. */
	File options(String url, String org, String selects) throws Exception {
		// The output library is always ws/out/lib. With org null the repository gets no org
		// attribute, so selects must name or inherit one. The selects text is inserted as given,
		// just before the closing tag.
		return write("options.xml", "<release-options>\n  <option name=\"output-library\" value=\"" + ws + "/out/lib\"/>\n"
				+ "  <repository name=\"src\" type=\"svn\" url=\"" + url + "\"" + (org == null ? "" : " org=\"" + org + "\"")
				+ "/>\n" + selects + "</release-options>\n");
	}

	boolean has(String path) {
		return new File(ws, path).exists();
	}

	/**
	 * The home is the _dorriria folder that homeWithPlugins or a test writes its settings.xml
	 * into.
	 */
	String home() {
		return "home=" + ws + "/_dorriria";
	}

	@Test
	void releasesAModuleWithItsDependenciesIntoTheOutputLibrary() throws Throwable {
		homeWithPlugins();
		acme();
		svnWorkspace();
		// release returns null when the run reported no problems.
		assertNull(release(home(), "org=acme", "name=app", "output-library=" + ws + "/out/lib", "output-directory=" + ws + "/out/dist"));
		assertTrue(has("out/lib/acme-app/trunk/1/" + GROUP + "acme-app-trunk@1.jar") && has("out/lib/acme-app/trunk/1/meta/module.xml"));
		// acme-app subsumes acme-extra: its jar joins the group
		assertEquals(Set.of("acme/extra/E.class"), classesIn(new File(ws, "out/lib/acme-app/trunk/1/" + GROUP + "acme-extra-trunk@1.jar")));
		assertTrue(has("out/lib/acme-util/trunk/1/" + GROUP + "acme-util-trunk@1.jar") && has("out/lib/acme-util/trunk/1/meta/module.xml"));
		assertTrue(read("out/lib/acme-app/trunk/1/meta/module.upstream").contains("acme-util/trunk=1"));
		// acme-extra has no release of its own, and the javabuilder plug-in used to build is not
		// copied into the output library.
		assertFalse(has("out/lib/acme-extra") || has("out/lib/dorriria-javabuilder"));
		assertFalse(has("out/lib/acme-app/trunk/1/meta/build-plugin.xml"));
		// No product was selected, so nothing is assembled into the output directory.
		assertEquals(0, new File(ws, "out/dist").list().length);
	}

	@Test
	void sourceReleaseZipsTheLibraryTreeAndTheSeed() throws Throwable {
		homeWithPlugins();
		acme();
		// The seed must exist before the import so that the source zip can carry it.
		write("_dorriria/seed/version", "0.8.3\n");
		write("_dorriria/seed/build.xml", "<project name=\"seed\"/>\n");
		svnWorkspace();
		assertNull(release(home(), "org=acme", "name=dist", "element-type=product", "source=true", "output-directory=" + ws + "/out/src"));
		// A source release writes only the one source zip into the output directory.
		assertArrayEquals(new String[] { "acme-dist-trunk@1-source.zip" }, new File(ws, "out/src").list());
		try (ZipFile zip = new ZipFile(new File(ws, "out/src/acme-dist-trunk@1-source.zip"))) {
			// Library content sits under the zip's root folder named after the released product,
			// in _dorriria/library/dorriria/.
			String lib = "acme-dist-trunk@1/_dorriria/library/dorriria/";
			for (String entry : new String[] { "acme-dist-trunk@1/_dorriria/seed/version", "acme-dist-trunk@1/_dorriria/seed/build.xml",
					lib + "acme-dist/trunk/1/meta/product-assembly.xml", lib + "acme-app/trunk/1/acme-app/src/main/java/acme/app/A.java",
					lib + "acme-util/trunk/1/meta/module.xml", lib + "dorriria-zipassembler/0.1/meta/build-plugin.xml" }) {
				assertNotNull(zip.getEntry(entry), entry);
			}
			// The assembler plug-in travels as meta only; its built jar is left out of the source
			// zip.
			assertNull(zip.getEntry(lib + "dorriria-zipassembler/0.1/" + JAR));
		}
	}

	@Test
	void optionsFileAddsRepositoriesAndSelectsAndSkipsWhatCannotBeResolved() throws Throwable {
		homeWithPlugins();
		acme();
		File options = options(svnWorkspace(), "acme", "  <select source=\"src\">\n    <select name=\"app\"/>\n"
				+ "    <select type=\"product\" name=\"dist\"/>\n    <select name=\"nosuch\"/>\n  </select>\n");
		assertNull(release(home(), "options-file=" + options, "output-directory=" + ws + "/out/dist"));
		// An unresolvable select is reported in the output, but the run still succeeds for the
		// rest.
		assertTrue(out.contains("Could not resolve") && out.contains("acme-nosuch"), out);
		assertTrue(has("out/lib/acme-app/trunk/1/" + GROUP) && has("out/lib/acme-util/trunk/1/" + GROUP));
		assertTrue(has("out/lib/acme-dist/trunk/1/release/acme-dist-trunk@1-dist.zip") && has("out/lib/acme-dist/trunk/1/meta/product.xml"));
		// entries sorts the names, and the zip has exactly these three entries, subsumed
		// acme-extra included.
		assertEquals(List.of("lib/acme-app-trunk@1.jar", "lib/acme-extra-trunk@1.jar", "lib/acme-util-trunk@1.jar"),
				entries(ws + "/out/dist/acme-dist-trunk@1-dist.zip"));
	}

	@Test
	void whatOneRunReleasedIsServedOverHttpToTheNext() throws Throwable {
		// No homeWithPlugins here. "public" points straight at the stubs' release repository as a
		// file URI, and "pub" is served over HTTP from ws/out/pub. That folder does not exist yet,
		// but the handler resolves files on each request, so what the first run releases there
		// becomes visible to the second. "pub1" refers to "pub" pinned at revision 1.
		write("_dorriria/settings.xml", "<settings>\n  <repository name=\"public\" type=\"http\" url=\""
				+ new File(ROOT, "stubs/target/repo/release").toURI() + "\"/>\n  <repository name=\"pub\" type=\"http\" url=\""
				+ serve(new File(ws, "out/pub")) + "/release\" org=\"acme\"/>\n  <repository name=\"pub1\" ref=\"pub\" revision=\"1\"/>\n</settings>\n");
		acme();
		// the module used from "pub" is released as a group, which the server lists as a page of links
		javaModule("acme-tool", "    <module source=\"pub1\" name=\"util\"/>\n", "acme.tool.T");
		String url = svnWorkspace();
		File options = write("options.xml", "<release-options>\n  <select source=\"src\" org=\"acme\">\n    <select name=\"app\"/>\n"
				+ "    <select type=\"product\" name=\"dist\"/>\n  </select>\n  <repository name=\"src\" type=\"svn\" url=\"" + url + "\"/>\n</release-options>\n");
		// The first run publishes app, its upstream util and dist into the served folder.
		assertNull(release(home(), "options-file=" + options, "output-library=" + ws + "/out/pub/release"));
		assertNull(release(home(), "org=acme", "name=tool", "output-library=" + ws + "/out/lib"));
		// The second run fetches util's group jar over HTTP. "[default]" appears as %5Bdefault%5D
		// because serve's listing URL-encodes each link name.
		assertTrue(out.contains("fetched http://") && out.contains("/release/acme-util/trunk/1/release/%5Bdefault%5D/main/java_classes.jar.group/acme-util-trunk@1.jar"), out);
		assertFalse(out.contains("WARNING"), out);
		// The fetched release is cached in the home's library under the "release" folder, together
		// with its upstream pins.
		assertTrue(has("_dorriria/library/release/acme-util/trunk/1/" + GROUP + "acme-util-trunk@1.jar") && has("_dorriria/library/release/acme-util/trunk/1/meta/module.upstream"));
		for (String m : new String[] { "tool", "util" }) {
			assertTrue(has("out/lib/acme-" + m + "/trunk/1/" + GROUP + "acme-" + m + "-trunk@1.jar"), m);
		}

		// a released product is fetched too, though a build plan takes products only from source
		options = write("options.xml", "<release-options>\n  <select source=\"pub\" type=\"product\" name=\"dist\" revision=\"1\"/>\n</release-options>\n");
		// Releasing a product taken from a non-source repository is reported as a problem, yet the
		// product's zip has already been fetched into the home library.
		String problems = release(home(), "options-file=" + options);
		assertTrue(problems != null && problems.contains("Non-source components not currently supported"), problems);
		assertTrue(has("_dorriria/library/release/acme-dist/trunk/1/release/acme-dist-trunk@1-dist.zip"));
	}

	@Test
	void svnProviderIsInstalledFromPublicOnceOrGivenByTheCaller() throws Throwable {
		homeWithPlugins();
		acme();
		svnWorkspace();
		File path = new File(ws, "_dorriria/system/plugins/repo.svn");
		// The first run needs the "svn" type, so the repo.svn plug-in is installed from "public"
		// and registered in the system plugins file.
		assertNull(release(home(), "org=acme", "name=util"));
		assertTrue(out.contains("Installing dorriria-repo.svn"), out);
		assertTrue(read("_dorriria/system/plugins/repo.svn").contains("dorriria.stubs.SvnRepositoryProvider"));
		assertTrue(has("_dorriria/library/release/dorriria-repo.svn/0.8-2/meta/build-plugin.xml"));
		// Once registered, later runs use the plug-in without installing it again.
		assertNull(release(home(), "org=acme", "name=util"));
		assertFalse(out.contains("Installing"), out);

		path.delete();
		// After the registration is deleted, the provider is handed to the runner directly. The
		// loader's parent is the one that loaded AbstractRepositoryProvider, so the stub's
		// superclass is that same class and the cast succeeds.
		IEBuildRunner runner = DoRelease.instantiate();
		ClassLoader stubs = new URLClassLoader(new URL[] { new File(ROOT, "stubs/target/classes").toURI().toURL() },
				AbstractRepositoryProvider.class.getClassLoader());
		runner.addRepoProvider("svn", (AbstractRepositoryProvider) stubs.loadClass("dorriria.stubs.SvnRepositoryProvider")
				.getConstructor().newInstance());
		assertNull(run(runner, home(), "org=acme", "name=app", "output-library=" + ws + "/out/lib"));
		// With a provider given by the caller, neither the system plug-in is used nor its
		// registration written again.
		assertFalse(out.contains("*using 'repo.svn'") || path.exists(), out);
		assertTrue(has("out/lib/acme-app/trunk/1/" + GROUP));
	}

	@Test
	void selectsInheritFromTheOneAroundThemAndHeadIsPinned() throws Throwable {
		homeWithPlugins();
		acme();
		String url = svnWorkspace();
		write("acme-util/src/main/java/acme/util/V.java", "package acme.util;\npublic class V {}\n");
		// Committing V.java makes revision 2, so "head" now differs from the pinned revision 1.
		sh("svn", "add", "-q", ws + "/acme-util/src/main/java/acme/util/V.java");
		sh("svn", "commit", "-q", "-m", "V", ws.getPath());
		// "src" has no default org here: the inner selects must inherit it, and the revision
		File options = options(url, null, "  <select source=\"src\" org=\"acme\" revision=\"1\">\n    <select name=\"util\"/>\n"
				+ "    <select name=\"app\" revision=\"head\"/>\n  </select>\n  <select source=\"src\" name=\"*\" revision=\"1\"/>\n");
		assertNull(release(home(), "options-file=" + options));
		// The inner app select overrides the inherited revision 1 with head, which resolves to 2.
		// util keeps the inherited org acme and revision 1.
		assertTrue(out.contains("head -> 2"), out);
		assertTrue(has("out/lib/acme-util/trunk/1/" + GROUP) && has("out/lib/acme-app/trunk/2/" + GROUP));
		// app at revision 2 pins its upstream util at revision 2, not at the separately selected
		// revision 1.
		assertTrue(read("out/lib/acme-app/trunk/2/meta/module.upstream").contains("acme-util/trunk=2"));
		// "*" lists the projects of trunk@1: the product too, but not the home
		assertTrue(has("out/lib/acme-dist/trunk/1/meta/product.xml") && has("out/lib/acme-extra/trunk/1/" + GROUP));
		// listProjects keeps only lines matching "[^-/]+-[^-/]+/". "acme-dist/" matches, while
		// "_dorriria/" has no hyphen and is skipped.
		assertFalse(has("out/lib/_dorriria"));
	}

	@Test
	void aRunWithNothingSelectedFails() throws Throwable {
		homeWithPlugins();
		acme();
		String url = svnWorkspace();
		// The new branch holds no projects, so the "*" select on it lists nothing.
		sh("svn", "mkdir", "-q", "-m", "empty", url + "/branches/empty", "--parents");
		File options = options(url, "acme", "  <select source=\"src\" branch=\"empty\" name=\"*\"/>\n");
		// the selection is made before the run, so its failure is thrown, not reported
		Throwable e = assertThrows(Exception.class, () -> release(home(), "options-file=" + options));
		assertTrue(e.getMessage().contains("No element selected"), e.toString());

		// An unknown name given on the command line is reported as a problem rather than thrown.
		String problems = release(home(), "org=acme", "name=nosuch");
		assertTrue(problems != null && problems.contains("Did not successfully select a single repository"), problems);
		assertTrue(out.contains("Could not resolve"), out);
	}

	@Test
	void aProjectOfAnUnversionedWorkspaceIsReleasedFromTheHomesRepository() throws Throwable {
		homeWithPlugins();
		acme();
		svnWorkspace();
		new File(svnRoot, "copy").mkdir();
		// svn export writes a copy without .svn, so the copy of acme-util is unversioned.
		sh("svn", "export", "-q", ws + "/acme-util", svnRoot + "/copy/acme-util");
		// The unversioned copy's folder is listed before the working copy, yet the release still
		// comes out at trunk/1 of the svn repository.
		assertNull(release(home(), "org=acme", "name=util", "workspaces=" + svnRoot + "/copy" + File.pathSeparator + ws,
				"output-library=" + ws + "/out/lib"));
		assertTrue(has("out/lib/acme-util/trunk/1/" + GROUP + "acme-util-trunk@1.jar"));
	}

	/** acme-tool, outside the working copy, uses acme-util of the svn repository on its own branch. */
	@Test
	void anUpstreamPinnedToTheWorkspaceFollowsItsHead() throws Throwable {
		homeWithPlugins();
		javaModule("acme-util", "", "acme.util.U");
		String url = svnWorkspace();
		File tool = new File(svnRoot, "more/acme-tool");
		Files.createDirectories(new File(tool, "meta").toPath());
		// The project sits outside any working copy and declares the svn repository itself, with
		// util on branch "[ours]".
		Files.writeString(new File(tool, "meta/module.xml").toPath(), "<module>\n  <repository name=\"src\" type=\"svn\" url=\""
				+ url + "\" org=\"acme\"/>\n  <dependencies>\n"
				+ "    <module source=\"src\" name=\"util\" branch=\"[ours]\"/>\n  </dependencies>\n</module>\n");
		String project = "project-dir=" + tool, more = svnRoot + "/more";

		// With the working copy among the workspaces, util's pin records "=workspace".
		assertNull(workspace(home(), project, "workspaces=" + more + File.pathSeparator + ws));
		File pins = new File(tool, "meta/module.upstream");
		assertTrue(Files.readString(pins.toPath()).contains("=workspace"));
		// without acme-util in a workspace, its head revision is used from the repository
		assertNull(workspace(home(), project, "workspaces=" + more));
		// Either the module meta is cached in the home library under "svn", or the output names
		// revision 1 of trunk; in both cases the pin stays "=workspace".
		assertTrue(has("_dorriria/library/svn/acme-util/trunk/1/meta/module.xml") || out.contains("acme-util/trunk/1"), out);
		assertTrue(Files.readString(pins.toPath()).contains("=workspace"));
	}
}
