/*
 * Loads system plugins, that is repository providers and compatibility layers for older DorriRia
 * versions, each into its own class loader, and installs the plugin module when it is missing.
 * Every installed plugin has a JSON path file in system/plugins/ under HOME holding its version,
 * class and classpath. registerSystemPlugin writes that file after a module build. usePlugin reads
 * it, checks it against the version from settings or built-in defaults, and when the file is
 * absent, mismatched or fails to load, it builds the module through Install in a separate DorriRia
 * and then loads strictly. "http" providers and 0.8 compatibility are built in and load no plugin.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.log.ILogger;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.base.Backtrace;
import dorriria.base.BuildPluginType;
import dorriria.base.DorriRiaException;
import dorriria.base.DorriRiaLogger;
import dorriria.base.PluginUtil;
import dorriria.compat.AbstractCompatability;
import dorriria.compat_0_8.Compatability;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.Task;
import dorriria.core.impl.Version;
import dorriria.repo.http.HttpRepositoryProvider;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.IOUtil;
import dorriria.util.JSONUtil;
import dorriria.version.DorriRiaVersion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemPlugins {
    /**
     * Fallback versions for getVersion when no "version-<name>" setting exists; a name with
     * neither an entry nor a setting makes usePlugin report "No such system module".
     */
    private static Map<String, Version> name2version = CollectionUtil//
            .newMap("repo.svn", Version.newTag("0.8-2"), //
                    "repo.maven", Version.newTag("0.8"), //
                    "repo.ivy", Version.newTag("0.8"), //
                    "compat.0_7", Version.newRevision("0.8", "499"));

    /**
     * The setting key is built from the plugin name, for example "version-repo.svn", and the
     * built-in default is passed to Version.fromString as the fallback.
     */
    private static Version getVersion(DorriRia dorriria, String name) {
        String versionStr = dorriria.getSettingProp("version-" + name);
        return Version.fromString(versionStr, name2version.get(name));
    }

    private final DorriRia dorriria;
    private final ILogger logger;

    SystemPlugins(DorriRia dorriria) {
        this.dorriria = dorriria;
        this.logger = dorriria.logger;
    }

    /**
     * Installs through a separate DorriRia with cloned options and its own sub-logger, so the
     * changed skipping and verbosity settings do not reach the caller. Any failure, including from
     * resolveElement, becomes an internal error.
     */
    private Module installModule(String name, Version v) throws DorriRiaException {

        KeyE key = new KeyE(ElementType.module, "release", "dorriria", name, v);
        DorriRia.Options options = dorriria.options.clone();
        options.noSkipping = false;
        // Very verbose callers keep level two in the install and all others get normal output,
        // while noSkipping is forced off.
        options.verbosity = //
                options.verbosity.isVeryVerbose() ? DorriRia.Verbosity.two : DorriRia.Verbosity.normal;
        DorriRia installDorriria = new DorriRia(dorriria.apiClassLoader, options, //
                (DorriRiaLogger) dorriria.logger //
                        .newSubLogger("Installing " + key.fullname()), //
                false);

        String source = "public";
        // Moving versions are resolved from the "local" source, fixed ones from "public".
        if (key.version.isMoving()) source = "local";

        try {
            {
                Backtrace.startTop("Install module", key);
                try {
                    Module module = (Module) ////
                            installDorriria.context.resolveElement(source, key);
                    // Builds the module as a release in the separate DorriRia; the caller ignores
                    // the returned module and loads again from the path file.
                    SystemPlugins.Install install = new SystemPlugins.Install(installDorriria, module);
                    install.go();
                    return module;
                } finally {
                    Backtrace.endTop(key);
                }
            }
        } catch (Exception e) {
            throw DorriRiaException.newInternalError(//
                    "Failed to install repository provider: " + name, e);
        }
    }

    /**
     * Drops entries that contain "dorriria-api" but not "remap", so "lib/dorriria-api.jar" is
     * skipped while "lib/dorriria-api-remap.jar" is kept; each kept entry is turned into an
     * absolute path through HOME.
     */
    private List<String> addInParentDir(List<String> classpath) {
        List r = new ArrayList(classpath.size());
        for (String s : classpath) {
            if (s.contains("dorriria-api") && !s.contains("remap")) continue;
            s = dorriria.HOME.getPossiblyRelativeFile(new File(s)).getAbsolutePath();
            r.add(s);
        }
        return r;
    }

    /**
     * For the name "repo.svn" this is the file system/plugins/repo.svn under HOME.
     */
    private File getPluginPathFile(String name) {
        String pathPath = PLUGIN_SUBDIR + name;
        return dorriria.HOME.getFile(pathPath);
    }

    @SuppressWarnings("unchecked")
    private PluginPath expectPluginPath(File pathFile) throws DorriRiaException {
        if (!pathFile.exists()) throw DorriRiaException.newInternalError(//
                "Expected " + dorriria.getPathInWorkspace(pathFile));
        try {
            String pathString = IOUtil.fileToString(pathFile);
            return PluginPath.fromString(pathString);
        } catch (Exception e) {
            throw DorriRiaException.newInternalError(//
                    "Unable to read system plugin path file: " + dorriria.getPathInWorkspace(pathFile), //
                    e);
        }
    }

    @SuppressWarnings("unchecked")
    private PluginPath getPluginPath(File pathFile) {
        if (!pathFile.exists()) return null;
        try {
            String pathString = IOUtil.fileToString(pathFile);
            return PluginPath.fromString(pathString);
        } catch (Exception e) {
            logger.warn("Unable to read system plugin path file: " + dorriria.getPathInWorkspace(pathFile), //
                    e);
            return null;
        }
    }

    /**
     * The new loader's parent is the loader of this object's class. In debug mode the classpath is
     * printed, and for COMPAT plugins the parent loader's path is printed as well.
     */
    private Object loadPlugin(BuildPluginType type, File pathFile, PluginPath path)
            throws DorriRiaException {
        String class_ = path.class_;
        List<String> classpath = addInParentDir(path.classpath);
        ClassLoader cl = PluginUtil.createPluginClassLoader(//
                type, super.getClass().getClassLoader(), //
                classpath);
        if (dorriria.isDEBUG()) {
            if (type == BuildPluginType.COMPAT) {
                logger.log("path for '" + pathFile.getName() + "' api part: ");
                logger.log(PluginUtil.displayClassloader(dorriria, cl.getParent()));
            }
            logger.log("path for '" + pathFile.getName() + "': ");
            logger.log(PluginUtil.displayClassloader(dorriria, cl));
        }
        return PluginUtil.instantiate(dorriria, cl, class_);
    }

    @SuppressWarnings("unchecked")
    private Object loadPlugin(BuildPluginType type, String name, Version v) throws DorriRiaException {
        try {

            File pathFile = getPluginPathFile(name);
            PluginPath path = expectPluginPath(pathFile);
            {
                String version = path.version;
                if (version != null) {
                    if (!v.toString().equals(version)) throw DorriRiaException.newInternalError(//
                            "Invalid version: " + version);
                }
            }
            return loadPlugin(type, pathFile, path);
        } catch (Exception e) {
            throw DorriRiaException.newInternalError(//
                    "Unable to load system plugin", e);
        }
    }

    /**
     * Probe before installing: an absent file, a version mismatch or a load failure each return
     * null, so usePlugin installs instead of failing.
     */
    private Object loadPluginAttempt(BuildPluginType type, String name, Version v) {

        File pathFile = getPluginPathFile(name);
        PluginPath path = getPluginPath(pathFile);
        if (path == null) return null;

        try {
            {
                String version = path.version;
                if (version != null) {
                    if (!v.toString().equals(version)) return null;
                }
            }
            return loadPlugin(type, pathFile, path);
        } catch (Exception e) {
            logger.warn( //
                    "Problem loading previously installed plugin: " + name, e);
            return null;
        }
    }

    /**
     * Tries the installed plugin first; on null it installs the module and loads strictly, so a
     * path file that is still missing or mismatched after the install raises an error.
     */
    private Object usePlugin(BuildPluginType type, String name) throws DorriRiaException {

        logger.log("*using '" + name + "'");
        Version v = getVersion(dorriria, name);
        if (v == null) throw DorriRiaException.newInternalError("No such system module: " + name, null);

        Object plugin = loadPluginAttempt(type, name, v);
        if (plugin == null) {
            installModule(name, v);
            Backtrace.startTop("load plugin", name);
            try {
                plugin = loadPlugin(type, name, v);
            } finally {
                Backtrace.endTop(name);
            }
        }
        return plugin;
    }

    public AbstractCompatability useCompatability(DorriRiaVersion v) throws DorriRiaException {

        if (DorriRiaVersion._0_8 == v) return new Compatability();
        // The enum name loses its first character, so _0_7 gives "compat.0_7", which has a default
        // version in name2version.
        String name = "compat." + v.name().substring(1);
        return (AbstractCompatability) usePlugin(BuildPluginType.COMPAT, name);
    }

    static final String PLUGIN_SUBDIR = "system/plugins/";

    private static Map<String, String> type2plugin = CollectionUtil//
            .newMap("svn", "repo.svn", //
                    "maven", "repo.maven", //
                    "ivy", "repo.ivy", "http", "repo.http");

    public AbstractRepositoryProvider useRepoProvider(final String repoType) //
            throws DorriRiaException {

        // The http provider is created in-process with only a sub-logger and no credentials file.
        if ("http".equals(repoType)) {
            AbstractRepositoryProvider r = new HttpRepositoryProvider();
            r.initLogger(logger.newSubLogger("repo.http"));
            return r;
        } else {
            String name = type2plugin.get(repoType);
            if (name == null) throw DorriRiaException.newInternalError(//
                    "Unknown repository type: " + repoType);

            AbstractRepositoryProvider r = //
                    (AbstractRepositoryProvider) usePlugin(BuildPluginType.REPO, name);
            r.initLogger(logger.newSubLogger(name));

            // Credentials come from a file named after the type, for example "svn.logins".
            r.initCredentials(dorriria.getCredentialsFile(repoType + ".logins"));
            return r;
        }
    }

    /**
     * Skips modules that have no configured or default version and modules whose revision is
     * "working". Otherwise it writes the path file that usePlugin reads later, and an IOException
     * becomes an Error.
     */
    public void registerSystemPlugin(ModuleC moduleC, Collection<String> classpath) {

        Module module = moduleC.element;
        KeyE key = module.key;
        Version v = getVersion(module.dorriria, key.name);
        if (v == null) return;
        // check we are trying to install workspace module
        if ("working".equals(v.getRevision())) return;

        // Save to map
        Map<String, Object> map = new HashMap<String, Object>();
        // The module's own version is stored, and loadPluginAttempt later compares it with the
        // configured version as strings.
        map.put("version", key.version);
        map.put("class", module.buildPlugin.getPluginClass());
        map.put("classpath", new ArrayList(classpath));

        String name;
        // Modules of org "dorriria" use the bare name, so the file matches the names usePlugin
        // passes, such as "repo.svn".
        if (key.org.equals("dorriria")) name = key.name;
        else name = key.fullname();

        try {
            File classpathFile = getPluginPathFile(name);
            FileUtil.mkdirOrFail(classpathFile.getParentFile());
            JSONUtil.writeObject(classpathFile, map);
        } catch (IOException e) {
            throw new Error(e);
        }
    }

    /**
     * Has one entry per file in the plugin directory; files that cannot be read give null entries,
     * and a missing directory gives an empty list.
     */
    public List<PluginPath> listInstalledPlugins() {

        List r = new ArrayList();
        File subdir = dorriria.HOME.getFile(PLUGIN_SUBDIR);
        if (subdir.isDirectory()) {
            for (File pathFile : subdir.listFiles()) {
                PluginPath path = getPluginPath(pathFile);
                r.add(path);
            }
            return r;
        } else
            return r;
    }

    public static class Install extends BuildPlanRunner {

        final DorriRia dorriria;
        final Module module;

        @SuppressWarnings("unchecked")
        public Install(DorriRia dorriria, Module module) throws Exception {
            this.dorriria = dorriria;
            this.module = module;
        }

        @Override
        protected DorriRia getDorriRia() {
            return dorriria;
        }

        @Override
        public void go() throws Exception {
            // Builds the module's default configuration with ModuleC.NOAPI as a build_release
            // task.
            BuildPlan bp = new ModuleBuildPlan(getDorriRia(), //
                    (ModuleC) module.getDefault(), ModuleC.NOAPI);
            go(bp, Task.build_release);
        }

        @Override
        public String getKey() {
            return "install " + module.key;
        }
    }

    public static class PluginPath {
        public final String version, class_;
        public final List<String> classpath;

        PluginPath(String version, String class_, List<String> classpath) {
            this.version = version;
            this.class_ = class_;
            this.classpath = classpath;
        }

        @SuppressWarnings("unchecked")
        public static PluginPath fromString(String pathString) {
            Map m = JSONUtil.readMap(pathString);
            String version = (String) m.get("version");
            String class_ = (String) m.get("class");
            List<String> classpath = (List) m.get("classpath");
            if (version == null) throw new NullPointerException();
            if (class_ == null) throw new NullPointerException();
            if (classpath == null) throw new NullPointerException();
            return new PluginPath(version, class_, classpath);
        }
    }
}
