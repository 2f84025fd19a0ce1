/*
 * Runs build_release on product projects and checks the zip files their assembly targets produce.
 * product() writes product.xml with a linux configuration and product-assembly.xml with the given
 * targets; zipTarget(), modules() and include() build target XML, and release() finds an output
 * file. Tests cover module selections, our-module, refs and if branches, products used by other
 * products and by a builder role, and errors in assembly descriptions.
 */
package dorriria.launch;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** build_release of product projects: assembly targets, module selections, sub-products. */
class ProductTest extends WorkspaceTestBase {

	/**
	 * The assembler element is left open so each caller appends inputs and closes it; level 9
	 * shows up in the output as "level: 9".
	 */
	static final String ZIP = "<assembler source=\"public\" org=\"dorriria\" name=\"zipassembler\" tag=\"0.1\">"
			+ "<property name=\"level\" value=\"9\"/>";

	/** A product project with the given artifacts and assembly targets. */
	void product(String project, String artifacts, String... targets) throws Exception {
		StringBuilder p = new StringBuilder("<product>\n");
		// Artifacts come as a comma list, e.g. "dist.zip,os.zip" gives two artifact elements.
		for (String a : artifacts.split(",")) p.append("  <artifact name=\"").append(a).append("\"/>\n");
		write(project + "/meta/product.xml", p + "  <configuration name=\"linux\"/>\n</product>\n");
		write(project + "/meta/product-assembly.xml", "<product-assembly>\n" + String.join("\n", targets)
				+ "\n</product-assembly>\n");
	}

	/** A target zipping each named input (name=content) with the zip assembler stand-in. */
	static String zipTarget(String name, String... inputs) {
		StringBuilder t = new StringBuilder("<target name=\"" + name + "\">" + ZIP);
		for (String i : inputs) {
			// "lib=X" gives an input named lib with content X; "=X" has '=' at index 0 and gives
			// an unnamed input.
			int eq = i.indexOf('=');
			t.append("<input").append(eq == 0 ? "" : " name=\"" + i.substring(0, eq) + "\"").append(">")
					.append(i.substring(eq + 1)).append("</input>");
		}
		return t + "</assembler></target>";
	}

	static String modules(String content) {
		return "<modules>" + content + "</modules>";
	}

	static String include(String name, boolean dependencies) {
		// dependencies="true" takes the module's dependencies along; false takes the module alone.
		return "<include source=\"local\" name=\"" + name + "\" dependencies=\"" + dependencies + "\"/>";
	}

	String release(String project, String file) {
		// Fails the test with the run's output when the file is absent, otherwise returns its
		// path.
		File f = new File(ws, project + "/release/" + file);
		assertTrue(f.isFile(), f + " in " + out);
		return f.getPath();
	}

	@Test
	void buildsProductFromTwoModules() throws Throwable {
		homeWithPlugins();
		// util uses a module the machine provides, whose file the selection takes along
		write("_dorriria/machine-options.xml", "<machine-options><module org=\"vendor\" name=\"api\">"
				+ "<artifact name=\"java_classes.jar\" files=\"" + new File(ROOT, "api/target/dorriria-api-0.8.0.jar")
				+ "\"/></module></machine-options>");
		javaModule("acme-util", "<module source=\"machine\" org=\"vendor\" name=\"api\"/>", "acme.util.Util");
		javaModule("acme-app", "<module source=\"local\" name=\"util\"/>", "acme.app.App");
		// Selecting app with dependencies pulls in util and the machine api jar util depends on.
		product("acme-dist", "dist.zip", zipTarget("dist.zip", "lib=" + modules(include("app", true))));

		assertNull(workspace("task=build_release", "projectDir=" + new File(ws, "acme-dist")));
		assertTrue(out.contains("level: 9"), out);
		assertEquals(List.of("lib/acme-app-trunk@working.jar", "lib/acme-util-trunk@working.jar", "lib/dorriria-api-0.8.0.jar"),
				entries(release("acme-dist", "acme-dist-trunk@working-dist.zip")));
	}

	@Test
	void targetsRefsIfBranchesAndModuleSelections() throws Throwable {
		homeWithPlugins();
		javaModule("acme-util", "", "acme.util.Util");
		javaModule("acme-app", "<module source=\"local\" name=\"util\"/>", "acme.app.App");
		// the product's own module, for our-module
		javaModule("acme-dist", "<module source=\"local\" name=\"app\"/>", "acme.dist.Main");
		// os.zip reuses dist.zip when linux is active; otherwise it zips util with its
		// dependencies.
		product("acme-dist", "dist.zip,os.zip",
				zipTarget("dist.zip", "lib=" + modules("<our-module/>"), "app=" + modules(include("app", false))),
				"<target name=\"os.zip\"><if cond=\"linux\"><then ref=\"dist.zip\"/><else>" + ZIP + "<input>"
						+ modules(include("util", true)) + "</input></assembler></else></if></target>");

		assertNull(workspace("task=build_release", "confs=linux", "projectDir=" + new File(ws, "acme-dist")));
		// confs=linux adds "-linux" to the product file names.
		List<String> dist = entries(release("acme-dist", "acme-dist-linux-trunk@working-dist.zip"));
		assertEquals(List.of("app/acme-app-trunk@working.jar", "lib/acme-app-trunk@working.jar",
				"lib/acme-dist-trunk@working-linux.jar", "lib/acme-util-trunk@working.jar"), dist);
		assertEquals(dist, entries(release("acme-dist", "acme-dist-linux-trunk@working-os.zip")));

		// Without linux, the else branch zips util alone, since util has no dependencies.
		assertNull(workspace("task=build_release", "projectDir=" + new File(ws, "acme-dist")));
		assertEquals(List.of("acme-util-trunk@working.jar"), entries(release("acme-dist", "acme-dist-trunk@working-os.zip")));
	}

	@Test
	void subProductsAndProductRoles() throws Throwable {
		homeWithPlugins();
		javaModule("acme-util", "", "acme.util.Util");
		product("acme-manual", "manual.zip", zipTarget("manual.zip", "lib=" + modules(include("util", true))));
		String manual = "<product source=\"local\" name=\"manual\" artifact=\"manual.zip\"/>";
		// The suite takes the manual twice as inputs a and b and also offers it as its own
		// manual.zip target.
		product("acme-suite", "suite.zip,manual.zip", zipTarget("suite.zip", "a=" + manual, "b=" + manual),
				"<target name=\"manual.zip\">" + manual + "</target>");
		// a builder from the workspace that releases the product it gets by role "manual"
		javaModule("acme-docbuilder", "<checkedin name=\"api.jar\" type=\"java_classes.jar\"/>");
		new File(ws, "acme-docbuilder/checkedin").mkdirs();
		Files.copy(new File(ROOT, "api/target/dorriria-api-0.8.0.jar").toPath(),
				new File(ws, "acme-docbuilder/checkedin/api.jar").toPath());
		write("acme-docbuilder/meta/build-plugin.xml", "<build-plugin type=\"builder\" class=\"acme.Doc\"/>");
		write("acme-docbuilder/src/main/java/acme/Doc.java", "package acme;\nimport java.nio.file.*;\n"
				+ "public class Doc extends dorriria.api.plugin.AbstractBuilder {\n"
				+ "  public void build(dorriria.compat.IBuilderArgumentInCompat arg) {\n"
				+ "    try { Path out = arg.getOutputArtifact(\"docs.zip\", true).toPath();\n"
				+ "      Files.createDirectories(out.getParent());\n"
				+ "      Files.copy(arg.getModuleBuildProject().getProductArtifactDependency(\"manual\").getFile().toPath(), out);\n"
				+ "    } catch (java.io.IOException e) { throw new RuntimeException(e); }\n  }\n}\n");
		write("acme-docs/meta/module.xml", "<module><artifact name=\"docs.zip\"/><dependencies>"
				+ "<product source=\"local\" name=\"manual\" role=\"manual\" artifact=\"manual.zip\"/></dependencies></module>");
		write("acme-docs/meta/module-build.xml", "<module-build><builder source=\"local\" name=\"docbuilder\"/></module-build>");

		// every workspace project: the manual's plan is shared by the top plan, the suite (thrice) and the docs
		assertNull(workspace("task=build_release", "home=" + new File(ws, "_dorriria")));
		// The manual is built only once though the top plan, the suite and the docs all reach it.
		assertEquals(1, out.split("executing build_release B product   project/acme-manual").length - 1, out);
		String m = "acme-manual-trunk@working-manual.zip";
		assertEquals(List.of("a/" + m, "b/" + m), entries(release("acme-suite", "acme-suite-trunk@working-suite.zip")));
		byte[] zip = Files.readAllBytes(new File(release("acme-manual", m)).toPath());
		// The suite's manual.zip holds the same bytes as the manual's release.
		assertArrayEquals(zip, Files.readAllBytes(new File(release("acme-suite", "acme-suite-trunk@working-manual.zip")).toPath()));
		try (Stream<Path> docs = Files.walk(new File(ws, "acme-docs/release").toPath())) {
			// The docs builder copies the product it got by role "manual", so the only zip in
			// acme-docs' release holds the same bytes.
			assertArrayEquals(zip, Files.readAllBytes(docs.filter(p -> p.toString().endsWith(".zip")).findFirst().get()));
		}
	}

	@Test
	void badAssembliesAreReported() throws Throwable {
		homeWithPlugins();
		String dist = "projectDir=" + new File(ws, "acme-dist");
		// Two inputs both named lib must be rejected.
		product("acme-dist", "dist.zip", zipTarget("dist.zip", "lib=", "lib="));
		assertTrue(workspace("task=build_release", dist).contains("Multiple inputs must have distinct names: lib"));
		// Two unnamed inputs clash too and are reported as "anonymous".
		product("acme-dist", "dist.zip", zipTarget("dist.zip", "=", "="));
		assertTrue(workspace("task=build_release", dist).contains("distinct names: anonymous"));
		// A ref naming no target of the assembly is reported.
		product("acme-dist", "dist.zip", "<target name=\"dist.zip\" ref=\"docs.zip\"/>");
		assertTrue(workspace("task=build_release", dist).contains("no <target> for ref: docs.zip"));

		// two assemblers in one target give two files
		product("acme-dist", "dist.zip", "<target name=\"dist.zip\">" + ZIP + "</assembler>" + ZIP + "</assembler></target>");
		String problems = workspace("task=build_release", dist);
		assertTrue(problems.contains("Expected single artifact from release dist.zip, got 2"), problems);
		// The failed target leaves no release file behind.
		assertFalse(new File(ws, "acme-dist/release/acme-dist-trunk@working-dist.zip").exists());
	}
}
