package dorriria.base;

import dorriria.core.DorriRia;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PluginUtil {

    /**
     * A loader over the classpath entries with the given parent. A COMPAT plugin brings its own
     * (remapped) "dorriria-api" jars: those form an intermediate "api part" loader between parent
     * and the plugin loader, so the plugin sees them before anything else.
     */
    public static ClassLoader createPluginClassLoader(BuildPluginType type, ClassLoader parent, List<String> classpath)
            throws DorriRiaException {
        List<URL> apiPart = new ArrayList<URL>();
        List<URL> rest = new ArrayList<URL>();
        for (String entry : classpath) {
            URL url = toUrl(entry);
            if (type == BuildPluginType.COMPAT && new File(entry).getName().contains("dorriria-api")) apiPart.add(url);
            else rest.add(url);
        }
        if (type == BuildPluginType.COMPAT) {
            parent = new URLClassLoader(apiPart.toArray(new URL[0]), parent);
        }
        return new URLClassLoader(rest.toArray(new URL[0]), parent);
    }

    private static URL toUrl(String entry) throws DorriRiaException {
        try {
            return new File(entry).toURI().toURL();
        } catch (MalformedURLException e) {
            throw DorriRiaException.newPluginProblem("Bad plugin classpath entry: " + entry, e);
        }
    }

    /**
     * One line per path entry of the loader, each formatted by the janitor. Only the loader's own
     * entries are listed, not its parents'. The application loader, which is no URLClassLoader,
     * lists the "java.class.path" entries.
     */
    public static String displayClassloader(PathJanitor janitor, ClassLoader cl) {
        List<File> entries = new ArrayList<File>();
        if (cl instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) cl).getURLs()) {
                entries.add(new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8)));
            }
        } else if (cl == ClassLoader.getSystemClassLoader()) {
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                entries.add(new File(entry));
            }
        }
        StringBuilder r = new StringBuilder();
        for (File f : entries) {
            if (r.length() > 0) r.append('\n');
            r.append("    ").append(janitor.formatAsDisplayPath(f));
        }
        return r.toString();
    }

    /**
     * Creates the plugin through its public no-argument constructor.
     */
    public static Object instantiate(DorriRia dorriria, ClassLoader cl, String className) throws DorriRiaException {
        try {
            return cl.loadClass(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw DorriRiaException.newPluginProblem("Unable to instantiate plugin class " + className
                    + " from:\n" + displayClassloader(dorriria, cl), e);
        }
    }
}
