/*
 * Drives a command-line build. run(String[]) reads and verifies options, then creates the DorriRia
 * with the parent of this class's loader as the API loader. init registers the collected
 * repository providers, and the subclass's go() then runs with warning and error reporting. A
 * build plan for an element passes through three phases whose order matters: resolve and
 * configure, plan actions into the shared dorriria.queue, then run that queue. releaseSource
 * stages workspace or library content with seed files under the output directory, zips it and
 * removes the staging tree; the DorriRia field it and the logging rely on is set only by init.
 */
package dorriria.core.run;

import dorriria.api.core.IEBuildRunner;
import dorriria.api.plugin.IEclipseNature;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.base.DorriRiaLogger;
import dorriria.base.PluginUtil;
import dorriria.base.ReportBuilder;
import dorriria.core.Action;
import dorriria.core.ActionQueue;
import dorriria.core.ActionStatus;
import dorriria.core.BuildPlan;
import dorriria.core.BuildPlanRunner;
import dorriria.core.DorriRia;
import dorriria.core.Element;
import dorriria.core.ElementC;
import dorriria.core.ModuleVersion;
import dorriria.core.impl.Task;
import dorriria.core.impl.TaskSet;
import dorriria.options.OptionsBuilder;
import dorriria.options.OptionsUtil;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.StringUtil;
import dorriria.util.ZipUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Base runner. A subclass supplies the key, the options and go(). init() must run before any
 * method that reads the DorriRia.
 */
public abstract class DorriRiaRunner extends BuildPlanRunner implements IEBuildRunner {

    /**
     * Providers collected by addRepoProvider; only those present when init runs reach
     * dorriria.REPOS, in insertion order.
     */
    private Map<String, AbstractRepositoryProvider> repoProviders = new LinkedHashMap(0);

    private DorriRia dorriria;

    protected DorriRiaRunner() {
    }

    @Override
    protected DorriRiaLogger getLogger() {
        // Goes through getDorriRia, so logging before init throws the Not initialised Error.
        return getDorriRia().logger;
    }

    @Override
    protected DorriRia getDorriRia() {
        // Fails hard until init() has set the DorriRia.
        if (dorriria == null) throw new Error("Not initialised");
        return dorriria;
    }

    @Override
    public abstract String getKey();

    @Override
    public abstract void go() throws Exception;

    @Override
    protected void log(String msg) { getLogger().log(msg); }

    @Override
    protected void loge(String msg) {
        // Prefixes each line separately, so a multi-line message keeps the !! marker on every
        // line.
        for (String line : msg.split("\n")) {
            getLogger().log("!! "+line );
        }
    }

    /**
     * Uses the tag when set. Otherwise it joins branch and revision with a slash: dev and 42 give
     * dev/42, and a missing branch gives just 42.
     */
    private static String versionCode() {
        if (ModuleVersion.TAG != null) return ModuleVersion.TAG;

        String r = "";
        if (ModuleVersion.BRANCH != null) {
            r = ModuleVersion.BRANCH+"/";
        }
        r += ModuleVersion.REVISION;
        return r;
    }

    @Override
    public void go( ElementC cElement, Task task) throws Exception {
        BuildPlan plan = dorriria.getBuildPlan(cElement);

        go( plan, task);
    }

    @Override
    public void go(BuildPlan mainPlan, Task task) throws Exception {
        // Three phases in fixed order: resolve and configure, then plan actions into dorriria.queue,
        // then execute them. Planning depends on the plans being resolved first.
        TaskSet tasks = new TaskSet( task);

        log("");
        log("");
        log("////////////////////////////////////");
        log("////// Resolve And Configure ///////");
        log("");
        resolveAndConfigure( mainPlan, tasks);

        log("");
        log("");
        log("////////////////////////////");
        log("////// Plan Task List //////");
        log("");

        buildActionList(mainPlan, tasks);

        log("");
        log("");
        log("//////////////////////////");
        log("////// Execute Plan //////");
        log("");

        run( dorriria.queue);
    }

    @Override
    protected void resolveAndConfigure(BuildPlan mainPlan, TaskSet tasks) throws DorriRiaException {
        mainPlan.resolveAndConfigure(tasks);

        // The listing of dorriria.buildPlans keys below is printed only in debug mode, after the
        // main plan has been resolved.
        if (!dorriria.isDEBUG()) return;

        log("");
        log( "Build Plans");

        for (Object planKey : dorriria.buildPlans.keySet()) {
            log( "  "+planKey);
        }
    }

    private void buildActionList(BuildPlan mainPlan, TaskSet tasks) throws Exception {
        String key = getKey();
        // Start and end of the top backtrace entry are paired in finally, so the entry for this
        // runner's key is closed even when planning throws.
        Backtrace.startTop("plan actions", key);
        try {
            mainPlan.buildActionList(dorriria.queue, tasks);
        } finally {
            Backtrace.endTop(key);
        }

        // Duplicates are dropped before the queue is logged and executed, so each queued line
        // matches an action that run later visits.
        dorriria.queue.removeDuplicates();

        for (Action action : dorriria.queue) {

            log( "queued "+StringUtil.rpad(7, action.getStatus().displayString()+"")+" "+action.format());
        }
    }

    private void run(ActionQueue queue) throws Exception {
        for (Action action : queue) {
            // A done action is only finished with true, without running, unless the noSkipping
            // option forces every action to run and finish with false.
            if ((action.getStatus() == ActionStatus.done) && (!dorriria.options.noSkipping)) {
                log( "- skipping  "+action+" -");
                // A newline provisional heading is set before each action and cleared to null
                // after it finishes.
                getLogger().setProvisionalHeading("\n");
                action.finish(true);
                getLogger().setProvisionalHeading(null);
            } else {
                log( "- executing "+action+" -");
                getLogger().setProvisionalHeading("\n");
                action.run(getLogger());
                action.finish(false);
                getLogger().setProvisionalHeading(null);
            }
        }
    }

    /**
     * Hooks used by run(String[]) in this order: getOptions, readOptions, then formatOptionValues
     * once verification has passed.
     */
    protected abstract DorriRia.Options getOptions();
    protected abstract void readOptions(OptionsBuilder options, String[] args) throws Exception;
    protected abstract void formatOptionValues(OptionsBuilder options);

    protected void init(DorriRia dorriria) throws Exception {
        this.dorriria = dorriria;

        // Registers each provider collected so far; providers added after this call are not passed
        // to dorriria.REPOS by this method.
        for (String repoType : repoProviders.keySet()) {
            dorriria.REPOS.addProviderPlugin(repoType, repoProviders.get(repoType));
        }
    }

    /**
     * A valid API loader can see the API interface but not the core DorriRia class. Seeing DorriRia
     * means the loader is not the API-only one.
     */
    private boolean isValidApiClassLoader(ClassLoader apiClassLoader) {
        // Seeing DorriRia returns false at once; only a loader that lacks DorriRia yet finds
        // IEclipseNature returns true.
        try {
            apiClassLoader.loadClass(DorriRia.class.getName());
            return false;
        } catch (ClassNotFoundException e) {
            try {
                apiClassLoader.loadClass(IEclipseNature.class.getName());
                return true;
            } catch (ClassNotFoundException e2) {
            }
        }
        return false;
    }

    public Callable<String> run(String[] args) throws Exception {
        DorriRia.Options options = getOptions();

        // When isPrintOptions accepts the arguments, only the option listing is printed to
        // standard error and null is returned, with no build started.
        if (OptionsUtil.isPrintOptions(args)) {
            System.err.println(OptionsUtil.formatOptions(options.getClass()));
            return null;
        } else {
            System.err.println("Pass argument ? to print out options");
        }
        OptionsBuilder optionsBuilder = new OptionsBuilder(options);
        readOptions(optionsBuilder, args);

        // Verification problems are returned before any DorriRia is created.
        Callable<String> verifyProblems = optionsBuilder.verify();
        if (verifyProblems != null) return verifyProblems;
        formatOptionValues(optionsBuilder);

        // The check runs only with Java assertions enabled; otherwise any parent loader is passed
        // on.
        ClassLoader apiClassLoader = getClass().getClassLoader().getParent();
        assert(isValidApiClassLoader(apiClassLoader));

        init( new DorriRia( apiClassLoader, options));

        return run();
    }

    public void addRepoProvider( String repoType, AbstractRepositoryProvider provider) { repoProviders.put(repoType, provider); }

    /**
     * Returns null when go() succeeds. On any Throwable, including Errors, it prints the error
     * report to the logger's stream and returns a Callable that rebuilds the same report as a
     * string.
     */
    public Callable<String> run() throws Exception {
        if (getDorriRia().isDEBUG()) {
            log( "system classloader path: ");
            log( PluginUtil.displayClassloader( dorriria, ClassLoader.getSystemClassLoader()));
            log( "core classloader path: ");
            log( PluginUtil.displayClassloader( dorriria, DorriRiaRunner.class.getClassLoader()));
        }
        final ReportBuilder.Stream report = new ReportBuilder.Stream(getLogger().out);
        try {
            try {
                go();
            } finally {
                // Warnings are reported in this inner finally, so they print before the error
                // report when go() throws.
                getLogger().printReportOfWarnings(report);
            }
        } catch (final Throwable e) {
            getLogger().log( "");
            getLogger().printReportOfError(report, e, versionCode());
            return new Callable<String>() {
                public String call() throws Exception {
                    // Each call builds a fresh in-memory report from the captured throwable, so
                    // the Callable can be called more than once.
                    ReportBuilder.Memory report = new ReportBuilder.Memory();
                    getLogger().printReportOfError(report, e, versionCode());
                    return report.toString();
                }
            };
        } finally {
            // Runs on success and on failure alike, after either report.
            getLogger().prime();
        }

        return null;
    }

    /**
     * Stages content in outputDir/sourceReleaseName, zips it to a file beside it and then deletes
     * the staging directory: outputDir/acme-1.0 becomes outputDir/acme-1.0-source.zip.
     */
    protected void releaseSource(File outputDir, String sourceReleaseName, boolean workspace) throws Exception {
        DorriRia dorriria = getDorriRia();
        File releaseDir = new File(outputDir, sourceReleaseName);

        log("");
        log("Releasing source: "+dorriria.formatAsDisplayPath( releaseDir));

        File seed = new File( releaseDir, "_dorriria/seed");
        FileUtil.mkdirOrFail(seed);

        if (workspace) {
            // Workspace mode copies each resolved project directory's top-level entries, except
            // build, release and gen, into a folder of the same name, skipping null elements.
            for (Element e : dorriria.WORKSPACES.getResolvedElements()) {
                if (e == null) continue;
                Set<String> ignores = CollectionUtil.newSet("build", "release", "gen");
                File projectIn = e.getProjectDirectory();
                File projectOut = new File( releaseDir, projectIn.getName());
                FileUtil.mkdirOrFail(projectOut);

                for (File f : projectIn.listFiles()) {
                    if (!ignores.contains(f.getName())) {
                        File bad = new File( f, projectOut.getName());
                        FileUtil.deleteDir(bad);
                        FileUtil.copyToDir(f, projectOut);
                    }
                }
            }
        } else {
            File library = new File( releaseDir, "_dorriria/library/dorriria");
            library.mkdirs();

            // Library mode lays out each resolved element under its key's library path, with its
            // meta files in a meta subdirectory and, for source elements, the whole project
            // directory copied beside them.
            for (Element e : dorriria.LIBRARY.getResolvedElements()) {
                // The library directory stands in for the universe directory, giving for example
                // _dorriria/library/dorriria/acme-tools/trunk/<rev>/meta.
                File releasePartDir = e.key.getSubDirectoryOfUniverse(library);
                File releaseMeta = new File( releasePartDir, "meta");
                FileUtil.mkdirOrFail(releaseMeta);

                for (File f: e.getMetaFiles()) { FileUtil.copyToDir(f, releaseMeta); }

                if (e instanceof Element) {
                    Element sourceElement = e;
                    if (sourceElement.isSource()) {
                        File builtSource = sourceElement.getProjectDirectory();
                        FileUtil.copyToDir(builtSource, releasePartDir);
                    }
                }
            }
        }

        // The version file and build.xml from the home seed directory go into _dorriria/seed in the
        // staging tree.
        File _dorririaSeed = dorriria.HOME.getFile( "seed/version");
        FileUtil.copyToDir(_dorririaSeed, seed);

        _dorririaSeed = dorriria.HOME.getFile( "seed/build.xml");
        FileUtil.copyToDir(_dorririaSeed, seed);

        File archive = new File(outputDir, sourceReleaseName+"-source.zip");

        log("Archiving library as: "+dorriria.formatAsDisplayPath(archive));
        ZipUtil.zipDirectoryIncludeName(archive, releaseDir);

        FileUtil.deleteDir(releaseDir);
    }
}
