package dorriria.launch;

import com.sun.net.httpserver.HttpServer;
import dorriria.api.core.IEBuildRunner;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

/**
 * Writes a workspace into a temp folder and runs a program on it the way its main does: the runner
 * comes from LaunchUtil, with core on dorriria.core.path. The plug-in stand-ins of stubs/ are
 * served from stubs/target/repo by a web server on loopback, named "public" in the home's settings.
 */
abstract class WorkspaceTestBase {

	static final File ROOT = new File("..").getAbsoluteFile();

	static final String JAR = "release/[default]/main/java_classes.jar";
	/** A module's jars are released in a group, under their modules' names. */
	static final String GROUP = JAR + ".group/";

	static {
		try {
			String libs = new String(Files.readAllBytes(new File(ROOT, "core/target/core.classpath").toPath())).trim();
			System.setProperty(LaunchUtil.PROP_CORE_PATH, new File(ROOT, "core/target/classes") + File.pathSeparator + libs);
		} catch (IOException e) {
			throw new Error(e);
		}
	}

	@TempDir
	File ws;

	/** What the last run printed. */
	String out;

	private HttpServer server;

	File write(String path, String text) throws IOException {
		File f = new File(ws, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(ws, path).toPath()), "UTF-8");
	}

	static String[] sorted(File dir) {
		return new TreeSet<String>(Set.of(dir.list())).toArray(new String[0]);
	}

	static List<String> entries(String zip) throws IOException {
		try (ZipFile z = new ZipFile(zip)) {
			return z.stream().map(e -> e.getName()).sorted().collect(Collectors.toList());
		}
	}

	static Set<String> classesIn(File jar) throws IOException {
		try (JarFile j = new JarFile(jar)) {
			return j.stream().map(JarEntry::getName).filter(n -> n.endsWith(".class")).collect(Collectors.toSet());
		}
	}

	/**
	 * Serves a folder on loopback, on a free port, and returns its base URL. A folder is listed as a
	 * page of links, names escaped and sub-folders ending in "/", as static web servers list them.
	 */
	String serve(final File dir) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			File f = new File(dir, exchange.getRequestURI().getPath());
			StringBuilder page = new StringBuilder();
			for (File e : f.isDirectory() ? f.listFiles() : new File[0])
				page.append("<li><a href=\"" + URLEncoder.encode(e.getName(), "UTF-8") + (e.isDirectory() ? "/" : "") + "\">" + e.getName() + "</a></li>\n");
			byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : f.isDirectory() ? page.toString().getBytes("UTF-8") : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream o = exchange.getResponseBody()) {
				if (body != null) o.write(body);
			}
		});
		server.start();
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	@AfterEach
	void stopServer() {
		if (server != null) server.stop(0);
	}

	/** A home whose "public" repository is the stand-ins' release repository. */
	void homeWithPlugins() throws IOException {
		homeWithPlugins("");
	}

	/** The same, with more settings after the "public" repository. */
	void homeWithPlugins(String moreSettings) throws IOException {
		write("_dorriria/settings.xml", "<settings>\n  <repository name=\"public\" type=\"http\" url=\""
				+ serve(new File(ROOT, "stubs/target/repo")) + "/release\"/>\n" + moreSettings + "</settings>\n");
	}

	/** A module project org-name with a Java source per class, built by the Java builder stand-in. */
	void javaModule(String project, String dependencies, String... classes) throws IOException {
		write(project + "/meta/module.xml", "<module>\n  <artifact name=\"java_classes.jar\"/>\n  <dependencies>\n"
				+ dependencies + "  </dependencies>\n</module>\n");
		write(project + "/meta/module-build.xml", "<module-build>\n"
				+ "  <builder source=\"public\" org=\"dorriria\" name=\"javabuilder\" tag=\"0.1\"/>\n</module-build>\n");
		for (String c : classes) {
			String pkg = c.substring(0, c.lastIndexOf('.'));
			write(project + "/src/main/java/" + c.replace('.', '/') + ".java", "package " + pkg + ";\npublic class "
					+ c.substring(pkg.length() + 1) + " {}\n");
		}
	}

	String workspace(String... args) throws Throwable {
		return run(DoWorkspace.instantiate(), args);
	}

	String release(String... args) throws Throwable {
		return run(DoRelease.instantiate(), args);
	}

	/** Runs the program; returns its error report, or null when it succeeded. */
	String run(IEBuildRunner runner, String... args) throws Exception {
		PrintStream stdout = System.out, stderr = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(bytes, true, "UTF-8");
		System.setOut(capture);
		System.setErr(capture);
		try {
			Callable<String> report = runner.run(args);
			return report == null ? null : report.call();
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
			out = bytes.toString("UTF-8");
			stdout.print(out);
		}
	}
}
