/*
 * Runs a release. It merges command-line and optional XML options-file settings, expands them into
 * a list of selections, resolves each selection to a configured element part, and runs either a
 * source-release or a build-release task over one top-level plan. It then copies the results out.
 * readOptions must run before init, because init interprets the file options that readOptions
 * deserialized and fills `selected`. go() then resolves `selected` into `selectedElementCs`, whose
 * values feed both the plan and the copy steps. A selection that fails to resolve is logged and
 * dropped; the run fails only when none resolve.
 */
package dorriria.core.run;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.core.Artifact;
import dorriria.core.BuildPlan;
import dorriria.core.DorriRia;
import dorriria.core.DorriRiaContext;
import dorriria.core.Element;
import dorriria.core.ElementC;
import dorriria.core.ElementReleaseArtifact;
import dorriria.core.Module;
import dorriria.core.ModuleC;
import dorriria.core.ModuleDeps;
import dorriria.core.Product;
import dorriria.core.ProductC;
import dorriria.core.ProductReleaseArtifact;
import dorriria.core.RepositoryInstance;
import dorriria.core.RepositoryRef;
import dorriria.core.RepositoryWorkingCopy;
import dorriria.core.TopBuildPlan;
import dorriria.core.WorkspaceProject;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.Exclude;
import dorriria.core.impl.KeyC;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.Select;
import dorriria.core.impl.Task;
import dorriria.core.impl.Version;
import dorriria.options.DisplayOrder;
import dorriria.options.OptionsBuilder;
import dorriria.options.OptionsUtil;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.StringUtil;
import dorriria.xml.CmnXml;
import dorriria.xml.OptXml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReleaseRunner extends DorriRiaRunner {

    @DisplayOrder({
            "org", "name", "branch", "revision", "tag", "confs", "",
            "output-library", "output-directory"
    })
    public static class Options extends DorriRia.Options {
        public File optionsFile;
        public ElementType elementType;

        public String org;
        public String name;
        public String artifact;

        public String branch;
        public String revision;
        public String tag;
        public String confs;

        public boolean source;
        public File outputLibrary;
        public File outputDirectory;

        // A tag counts as given only when StringUtil does not treat it as an empty string.
        boolean hasTag() {
            return !StringUtil.isEmptyString(tag);
        }
    }

    private final Options options = new Options();
    private DorriRiaContext releaseContext;

    /**
     * Filled in the order the selects are expanded, and may hold repeated keys. It is complete
     * once init has run.
     */
    private List<Select> selected = new ArrayList();

    /**
     * Only successfully resolved selections appear here, in selection order because it is a
     * LinkedHashMap. It stays null until go() runs.
     */
    private Map<Select, ElementC> selectedElementCs;

    /**
     * Stays null when no optionsFile was given; readOptions sets it and init consumes it.
     */
    private OptXml.DorriRiaReleaseOptions fileOptions;

    protected DorriRia.Options getOptions() {
        return options;
    }


    /**
     * Command-line values are merged first and the options-file values second. A missing home is
     * recorded as a builder error rather than thrown.
     */
    protected void readOptions(OptionsBuilder optionsBuilder, String[] args) throws Exception {

        Options optionsObj = (Options) optionsBuilder.getOptionsObj();

        Map<String,String> optionsMap = OptionsUtil.read(args);
        optionsBuilder.merge(optionsMap);
        if (optionsObj.optionsFile != null) {
            fileOptions = (OptXml.DorriRiaReleaseOptions) OptXml.deserialize(optionsObj.optionsFile);
            optionsBuilder.merge(fileOptions.options);
        }

        if (!optionsObj.home.exists()) {
            optionsBuilder.addError("_dorriria directory does not exist: " + optionsObj.home);
        }
    }

    /**
     * Prints the three boolean flags only when they are TRUE, prints home only in debug mode, and
     * prints any other option only if it was explicitly set.
     */
    protected void formatOptionValues(OptionsBuilder optionsBuilder) {

        final Options options = (Options) optionsBuilder.getOptionsObj();
        final Set<String> set = optionsBuilder.getSetOptions();
        System.err.println("////////////////////////////////////////////////////////////");
        System.err.println(OptionsUtil.formatOptionValues(options, new CollectionUtil.Filter<String>() {
            public boolean accept(String f) {
                Object v = OptionsUtil.getValue(options, f);
                if ("no-skipping".equals(f) || "verbose".equals(f) || "debug".equals(f)) {
                    if (v == Boolean.TRUE) return true;
                    else return false;
                }
                else if ("home".equals(f)) return options.debug;
                else return set.contains(f);
            }
        }));
        System.err.println("////////////////////////////////////////////////////////////");
        System.err.println("");
    }

    /**
     * super.init must come first, because the release context is built from dorriria and its
     * context. Interpreting the file options here makes an empty selection fail before go() does
     * any work.
     */
    protected void init(DorriRia dorriria) throws Exception {
        super.init(dorriria);
        releaseContext = new DorriRiaContext("release context", dorriria);
        releaseContext.addParents(dorriria.context);
        interpretFileOptions(fileOptions);
    }

    /**
     * The workspace repository is registered under the name "workspace" before the repositories
     * declared in the options file.
     */
    private void addRepos(List<CmnXml.Repository> repos) throws DorriRiaException {
        releaseContext.addNamedRepository(
                "workspace",
                getDorriRia().HOME.getWorkspaceWorkingCopy().getRepository(),
                null
        );
        for (CmnXml.Repository r : repos) {
            releaseContext.addRepository(r);
        }
    }

    /**
     * Builds the root prototype from command-line values; every select in the options file is
     * layered on top of it. Its source is not set here.
     */
    private OptXml.Select getSelect(Options options) throws DorriRiaException {
        OptXml.Select r = new OptXml.Select();
        r.elementType = options.elementType;
        r.org = options.org;
        r.name = options.name;
        r.artifact = options.artifact;
        r.tag = options.tag;
        r.branch = options.branch;
        r.revision = options.revision;
        r.confs = options.confs;
        return r;
    }

    /**
     * prototype2 is this select cloned over the inherited prototype. A name of "*" expands to one
     * selection per element the source repository lists at the selected version, which defaults to
     * trunk head. In that case sub-selects are not visited. Any other name recurses into the
     * sub-selects with prototype2 as their prototype.
     */
    private void addKeys(
            OptXml.Select select,
            OptXml.Select prototype
    ) throws DorriRiaException {
        OptXml.Select prototype2 = (OptXml.Select) prototype.clone(select);

        if ("*".equals(prototype2.name)) {
            Version version = DorriRiaUtil.asVersion(prototype2, Version.TRUNK_HEAD);
            RepositoryRef repo = releaseContext.lookupRepository(prototype2.source);
            try {
                log("////////////////////////////////////////////////////////////");
                log("//// List all projects for " + version + ":-");
                List<KeyE> l = repo.getRepo().listElements(version);
                for (KeyE ekey : l) {
                    KeyC cekey = new KeyC(ekey, new ConfKey(prototype2.confs));
                    log("////     " + cekey);
                    selected.add(new Select(
                            prototype2.source,
                            cekey,
                            prototype2.artifact
                    ));
                }
                log("//// Total " + l.size());
                log("////////////////////////////////////////////////////////////");
            } catch (RepositoryPluginException e) {
                // Repository plugin failures are rethrown as a DorriRia repository issue that
                // names the version.
                throw DorriRiaException.newRepoIssue(
                        "Unable to fetch project list for " + version,
                        e
                );
            }
        } else addKeys(select.subSelects, prototype2);
    }

    /**
     * Only leaves produce selections: an empty list turns the prototype itself into one selection.
     * For example, without an options file the list is empty, so the command-line options alone
     * give exactly one selection.
     */
    private void addKeys(
            List<OptXml.Select> selects,
            OptXml.Select prototype
    ) throws DorriRiaException {
        if (selects.size() != 0) {
            for (OptXml.Select selDef : selects) {
                addKeys(selDef, prototype);
            }
        } else {

            Version version = DorriRiaUtil.asVersion(prototype, Version.TRUNK_HEAD);

            // "project" is only a placeholder universe; resolveTop replaces it with the universe
            // of the chosen repository.
            KeyE ekey = new KeyE(
                    prototype.elementType,
                    "project",
                    prototype.org,
                    prototype.name,
                    version
            );
            KeyC cekey = new KeyC(ekey, new ConfKey(prototype.confs));
            selected.add(new Select(
                    prototype.source,
                    cekey,
                    prototype.artifact
            ));
        }
    }

    private void interpretFileOptions(
            OptXml.DorriRiaReleaseOptions fileOptions
    ) throws DorriRiaException {

        // Without an options file only the command-line prototype is expanded.
        List<OptXml.Select> selects = CollectionUtil.EMPTY_LIST;
        if (fileOptions != null) {
            addRepos(fileOptions.repositories);
            selects = fileOptions.selects;
        }

        addKeys(selects, getSelect(options));

        if (selected.size() == 0) {
            throw DorriRiaException.newBadRequest(
                    "No element selected - set org,name ... etc. or  <select/> in options file "
            );
        }
    }

    public void go() throws Exception {

        // Registers the workspace's _dorriria working copy as the local repository; useRepo
        // returns null if that copy is not of a source repository.
        releaseContext.addLocalRepository(
                useRepo(getLogger(),
                        getDorriRia().HOME.getWorkspaceWorkingCopy(),
                        "_dorriria"
                ),
                null
        );

        selectedElementCs = new LinkedHashMap(selected.size());
        // The finally block ensures endTop always pairs with startTop, even if a resolve throws.
        Backtrace.startTop("Resolve Top", "");
        try {
            for (Select select : selected) {
                try {
                    // Each selection is resolved on its own so that one failure does not stop the
                    // others.
                    selectedElementCs.put(select, resolveTop(select));
                } catch (Exception e) {
                    getLogger().warn("Could not resolve " + select, e);
                }
            }
        } finally {
            Backtrace.endTop("");
        }
        if (selectedElementCs.size() == 0)
            throw DorriRiaException.newBadRequest(
                    "Did not successfully select a single repository"
            );

        BuildPlan plan = new TopBuildPlan(
                getDorriRia(),
                selectedElementCs.values()
        );

        // The source flag chooses both the task and the copy step. A source release supports
        // exactly one selection, because sourceReleaseName throws an Error otherwise.
        if (options.source) go(plan, Task.release_source);
        else go(plan, Task.build_release);

        if (options.source) {
            for (Select s : selected) {
                copySource(s.key.ekey);
            }
        } else {
            copyReleases();
        }
    }

    /**
     * Steps: choose the repository (guessed when there is no source), fill an empty org from the
     * repository, and take over its universe. A head version is then pinned to the workspace's
     * current head revision, so that the library resolves a concrete revision. For example, trunk
     * head with revision r42 becomes Version.newRevision(trunk branch, r42).
     */
    private Element resolveTop(String source, KeyE key) throws Exception {

        RepositoryRef repoRef;
        if (source == null) repoRef = guessInitialSourceRepository(key);
        else repoRef = releaseContext.lookupRepository(source);

        if (StringUtil.isEmptyString(key.org) && repoRef != null) {
            key = key.withOrg(repoRef.expectOrg(null));
        }
        // The universe is that of the repository, which addKeys could not know.
        if (repoRef != null) key = new KeyE(key.type, repoRef.getUniverse(), key.org, key.name, key.version);

        Version v = key.version;
        if (v.isHead()) {
            RepositoryInstance.Source srepo = repoRef.expectSourceRepo();
            String revision = getDorriRia().getWorkspaceHeadRevision(srepo);
            log("");
            log("head -> " + revision);
            log("");
            v = Version.newRevision(v.getBranch(), revision);
            key = key.withVersion(v);
        }

        return getDorriRia().LIBRARY.resolveElement(repoRef, key);
    }

    /**
     * The configuration subkey of the selection picks the part of the resolved element.
     */
    private ElementC resolveTop(Select select) throws Exception {
        Element el = resolveTop(select.source, select.key.ekey);
        ConfKey subKey = select.key.subkey;
        return el.getCPart(subKey);
    }

    /**
     * Returns the working copy's repository as a source repository. It returns null, logging "not
     * linked", both when wc is null and when the repository is not a source repository.
     */
    private RepositoryInstance.Source useRepo(
            ILogger logger,
            RepositoryWorkingCopy wc,
            String path
    ) throws DorriRiaException {

        RepositoryInstance r = null;
        if (wc != null) {
            r = wc.getRepository();
            if (r.isSource()) {
                logger.log("... using location [workspace]/" + path + " to locate repository");
                logger.log("Repository: " + r);
                return r.asSourceSafe();
            }
        }

        logger.log("[workspace]/" + path + " exists, but not linked to a repository");
        return null;
    }

    /**
     * Keyed by repository URI, so that each guessed repository is added to releaseContext only
     * once, however many selections guess it.
     */
    private Map<String,RepositoryRef> projectRepos = new HashMap();

    /**
     * Falls back to the repository named "local" when no workspace project matches the key's
     * default workspace name, or its working copy is not of a source repository.
     */
    private RepositoryRef guessInitialSourceRepository(KeyE key) throws Exception {

        ILogger logger = getLogger().newSubLogger("Guess initial repository");
        logger.log("No repository supplied, attempting to guess repository");
        logger.log("");

        // Only a workspace project whose name matches the key's default workspace name is
        // considered.
        WorkspaceProject wsp = getDorriRia().WORKSPACES.getWorkspaceProject(key.getDefaultWorkspaceName());
        RepositoryInstance.Source r = wsp == null ? null : useRepo(logger, wsp.workingCopy, wsp.dir.getName());
        if (r != null) {
            String uri = r.getUri();
            RepositoryRef ref = projectRepos.get(uri);
            if (ref == null) {
                ref = releaseContext.addNamedRepository(
                        uri,
                        r,
                        null
                );
                projectRepos.put(uri, ref);
            }
            return ref;
        }

        logger.log("... " + key + " not in workspace");
        return releaseContext.getRepository("local");
    }


    /**
     * Products use their own source-release file name; other elements use their full name and
     * version.
     */
    private String sourceReleaseName() {
        if (selected.size() != 1) {
            throw new Error("Multiple released elements for source release not supported");
        }

        Element p = selectedElementCs.get(selected.get(0)).element;
        if (p instanceof Product) {
            return ((Product) p).releaseSourceFileName();
        } else {
            return p.key.fullnameAndVersion();
        }
    }

    /**
     * The output directory is passed as given; unlike copyReleases, it is not resolved against
     * home.
     */
    void copySource(
            KeyE key
    ) throws Exception {
        String sourceReleaseName = sourceReleaseName();
        File outputDir = options.outputDirectory;
        releaseSource(outputDir, sourceReleaseName, false);
    }

    private void doCopy(File f, File toDir) throws IOException {
        log("  <-" + getDorriRia().formatAsDisplayPath(f));
        FileUtil.copyToDir(f, toDir);
    }

    /**
     * Layout under the element's universe subdirectory: "release" gets every file of the built
     * release directory. "meta" gets the main meta file, the upstream revisions including locals,
     * and, for plug-in modules only, the build plugin meta file.
     */
    private void copyToReleaseLib(
            File releaseLib,
            ElementC builtElementC // part
    ) throws Exception {

        // Copies one built part into the release library.
        Element builtPart = builtElementC.element;

        File builtMeta = builtPart.getMetaMainFile();
        File builtPlugin = null;
        // The build-plugin meta file is copied only for modules that report themselves as plugins.
        if (builtPart instanceof Module && ((Module) builtPart).isPlugin()) {
            builtPlugin = builtPart.META.getMetaDir().getFile(MetaType.BUILD_PLUGIN);
        }

        File releasePartDir = builtPart.key.getSubDirectoryOfUniverse(releaseLib);
        File releaseReleaseDir = new File(releasePartDir, "release");
        File releaseMetaDir = new File(releasePartDir, "meta");

        releaseReleaseDir.mkdirs();
        releaseMetaDir.mkdirs();

        for (File f : builtPart.getReleaseDirectory().listFiles()) {
            doCopy(f, releaseReleaseDir);
        }
        doCopy(builtMeta, releaseMetaDir);

        // The upstream revisions file, with locals included, is generated directly into the meta
        // directory rather than copied.
        builtPart.context.UPSTREAM_REVISIONS.generateWithLocals(releaseMetaDir);

        if (builtPlugin != null) {
            doCopy(builtPlugin, releaseMetaDir);
        }
    }

    /**
     * Two independent phases: the release library, when outputLibrary is set, and the plain output
     * directory, when outputDirectory is set. Either phase, both, or neither may run.
     */
    void copyReleases() throws Exception {

        /*

            Release library:

            The modules are required to populate
            the library - including plugins.

            First we gather together the set of releases.
            so plugins will have 'subsumed' releases.

            Build products cannot be subsumed, so ignore these.

         */

        File releaseLib = options.outputLibrary;
        if (releaseLib != null) {
            log("");
            log("Releasing to library: " + getDorriRia().formatAsDisplayPath(releaseLib));

            // A subsumed dependency is neither gathered nor recursed into, because its release is
            // already part of another release.
            ModuleDeps.RecurseRule recurseRule = new ModuleDeps.RecurseRule() {

                // ignore subsumed
                public boolean ignore(ModuleDeps.ModuleDep md) {
                    if (md.subsumed) return true;
                    return false;
                }
            };

            ModuleDeps.GathererOfReleases gatherer = new ModuleDeps.GathererOfReleases();

            gatherer.setContinueRule(recurseRule);
            for (ElementC elementC : selectedElementCs.values()) {
                if (elementC.element instanceof Module) {
                    Module module = (Module) elementC.element;
                    ModuleDeps deps = (ModuleDeps) elementC.getDependencies(Scope.MAIN);
                    // Plugin modules gather their dependencies with the NOAPI exclusion; other
                    // modules exclude nothing.
                    Exclude exclude = module.isPlugin()? ModuleC.NOAPI : Exclude.NONE;
                    deps.doDeepGather(gatherer, recurseRule, exclude);
                }
                // The selected element's own releases are always added, including those of
                // non-module elements such as products.
                Collection<ElementReleaseArtifact> ers = elementC.iterateReleases();
                for (ElementReleaseArtifact er : ers) {
                    gatherer.releases.add(er);
                }
            }
            // Several gathered releases can belong to the same element part, so the set makes each
            // part copy only once, in no fixed order.
            Set<ElementC> elementCs = new HashSet();
            for (Artifact r : gatherer.releases) {
                elementCs.add(r.getElementC());
            }
            for (ElementC elementC : elementCs) {
                copyToReleaseLib(releaseLib, elementC);
            }
        }

        /*
         * normal releases
         * as opposed to dev libs (done above)
         * products (end products) only
         */

        File releaseDir = options.outputDirectory;
        if (releaseDir != null) {
            // A relative output directory is taken relative to home.
            if (!releaseDir.isAbsolute())
                releaseDir = new File(options.home, releaseDir.getPath());
            releaseDir.mkdirs();
            log("");
            log("Copying released components to " + getDorriRia().formatAsDisplayPath(releaseDir));
            for (Select select : selected) {
                ElementC elementC = selectedElementCs.get(select);
                // Only product parts are copied here; modules reach users through the release
                // library phase.
                if (elementC instanceof ProductC) {
                    Collection<ProductReleaseArtifact> prs = elementC.iterateReleases();
                    for (ProductReleaseArtifact release : prs) {
                        doCopy(release.artifactFile, releaseDir);
                    }
                }
            }
        }
    }

    /**
     * Identifies this runner as the "release" command.
     */
    public String getKey() {
        return "release";
    }

}
