package dorriria.core;

import dorriria.api.IEBuild;
import dorriria.base.DorriRiaException;
import dorriria.base.DorriRiaLogger;
import dorriria.base.PathJanitor;
import dorriria.core.impl.KeyE;
import dorriria.util.FileUtil;
import dorriria.xml.CmnXml;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One run of the build tool over a home directory "_dorriria", its library and its workspaces.
 * It holds the run's repositories, root context, build plans and action queue.
 */
public class DorriRia implements IEBuild, PathJanitor {

    /** Verbosity level; two is very verbose. */
    public enum Verbosity {
        normal, two;

        public boolean isVeryVerbose() {
            return this == two;
        }
    }

    /** Options of a run; the runners extend it with their own. */
    public static class Options implements Cloneable {
        public File home = new File("../_dorriria");
        /** Workspace directories; unset, the parent of home. */
        public File[] workspaces;
        public boolean debug;
        public boolean verbose;
        public Verbosity verbosity = Verbosity.normal;
        public boolean noSkipping;
        /** Unset: intermediates are kept for workspace builds only. */
        public Boolean keepIntermediates;

        public List<File> getWorkspaces() {
            List<File> r = new ArrayList<File>();
            for (File workspace : workspaces != null ? workspaces : new File[] { new File(home, "..") }) {
                r.add(FileUtil.canonicalFile(workspace));
            }
            return r;
        }

        public boolean keepIntermediates(boolean isWorkspace) {
            return keepIntermediates == null ? isWorkspace : keepIntermediates;
        }

        @Override
        public Options clone() {
            try {
                return (Options) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new Error(e);
            }
        }
    }

    public final Options options;
    public final ClassLoader apiClassLoader;
    public final DorriRiaLogger logger;
    /** Whether workspace elements move their upstream revision pins to the current heads. */
    public boolean updateUpstream;

    public final Home HOME;
    public final Repositories REPOS;
    public final SystemPlugins PLUGINS;
    public final Library LIBRARY;
    public final Workspaces WORKSPACES;
    public final BuildResolutionReport report;
    public final DorriRiaContext context;
    public final ActionQueue queue = new ActionQueue();
    public final Map<Object, BuildPlan> buildPlans = new LinkedHashMap<Object, BuildPlan>();

    private final Map<RepositoryInstance, String> workspaceHeadRevisions = new HashMap<RepositoryInstance, String>();

    public DorriRia(ClassLoader apiClassLoader, Options options) throws DorriRiaException {
        this(apiClassLoader, options, new DorriRiaLogger(System.out), true);
    }

    /**
     * A DorriRia that installs system plugins for another one passes updateUpstream false, so
     * installing never moves upstream revision pins.
     */
    DorriRia(ClassLoader apiClassLoader, Options options, DorriRiaLogger logger, boolean updateUpstream)
            throws DorriRiaException {
        this.options = options;
        this.apiClassLoader = apiClassLoader;
        this.logger = logger;
        this.updateUpstream = updateUpstream;
        HOME = new Home(this, FileUtil.canonicalFile(options.home));
        REPOS = new Repositories(this);
        PLUGINS = new SystemPlugins(this);
        LIBRARY = new Library(this, HOME.getFile("library"));
        WORKSPACES = new Workspaces(this, options.getWorkspaces());
        report = BuildResolutionReport.newReport(logger, isVerbose());
        context = newRootContext();
    }

    /**
     * The root context answers the repositories of settings.xml, "public" (unless settings.xml
     * names one, the release universe as already present in the library), "local" (the
     * repository of the home's working copy, opened on first use) and "machine".
     */
    private DorriRiaContext newRootContext() throws DorriRiaException {
        DorriRiaContext root = new DorriRiaContext(this);
        for (CmnXml.Repository repository : HOME.settings.repositories) {
            root.addRepository(repository);
        }
        if (root.getRepository("public") == null)
            root.addNamedRepository("public", new RepositoryInstance(null, null, KeyE.UNIVERSE_RELEASE, null), null);
        root.addRepository(new RepositoryRef.LazyRef(root, "local", null, //
                () -> HOME.getWorkspaceWorkingCopy().getRepository()));
        root.addNamedRepository("machine", new RepositoryInstance.Machine(HOME.getFile("machine-options.xml")), null);
        root.init();
        return root;
    }

    /** Plans are shared: one per configured element, registered in buildPlans by the plan itself. */
    public BuildPlan getBuildPlan(ElementC c) {
        BuildPlan plan = buildPlans.get(c.key);
        if (plan != null) return plan;
        if (c instanceof ModuleC) return new ModuleBuildPlan(this, (ModuleC) c);
        return new ProductBuildPlan(this, (ProductC) c);
    }

    Element newElement(KeyE key, ElementMeta meta, File projectDir, File releaseDir, File buildDir)
            throws DorriRiaException {
        switch (key.type) {
        case module:
            return new Module(this, key, meta, projectDir, releaseDir, buildDir);
        case product:
            return new Product(this, key, meta, projectDir, releaseDir, buildDir);
        }
        throw DorriRiaException.newInternalError("No element type: " + key);
    }

    public boolean isDEBUG() {
        return options.debug;
    }

    public boolean isVerbose() {
        return options.debug || options.verbose || options.verbosity.isVeryVerbose();
    }

    public void log(String msg) {
        logger.log(msg);
    }

    /** Null when settings.xml has no such property. */
    public String getSettingProp(String key) {
        for (CmnXml.Property property : HOME.settings.properties) {
            if (key.equals(property.name)) return property.value;
        }
        return null;
    }

    public File getCredentialsFile(String name) {
        return HOME.getFile(name);
    }

    /**
     * The head revision of a source repository, fetched once per run so that every pin of the run
     * agrees.
     */
    public String getWorkspaceHeadRevision(RepositoryInstance.Source repo) throws DorriRiaException {
        String revision = workspaceHeadRevisions.get(repo);
        if (revision == null) {
            revision = repo.getRevisionOfHead();
            workspaceHeadRevisions.put(repo, revision);
        }
        return revision;
    }

    /** "[workspace]/path" below the workspace of home, else the absolute path. */
    public String getPathInWorkspace(File file) {
        String r = pathBelow(file, HOME.dir.getParentFile(), "[workspace]");
        return r != null ? r : FileUtil.canonicalFile(file).getPath();
    }

    /** Like getPathInWorkspace, with paths in the library shown as "[library]/path". */
    public String formatAsDisplayPath(File file) {
        String r = pathBelow(file, LIBRARY.root, "[library]");
        return r != null ? r : getPathInWorkspace(file);
    }

    private static String pathBelow(File file, File dir, String name) {
        String path = FileUtil.canonicalFile(file).getPath();
        String prefix = FileUtil.canonicalFile(dir).getPath() + File.separator;
        if (!path.startsWith(prefix)) return null;
        return name + "/" + path.substring(prefix.length()).replace(File.separatorChar, '/');
    }
}
