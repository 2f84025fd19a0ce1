/*
 * Runs one task, eclipse_setup by default, over the workspace. With a projectDir it runs on that
 * project's primary element, narrowed to the part chosen by confs. With no projectDir, or one
 * named "_dorriria", it runs one top build plan over every project in every workspace directory.
 * readOptions derives the home and workspaces defaults from projectDir before go() runs. When
 * purgeLibrary is set, go() finishes by calling the static purge, which deletes every library
 * entry outside a keep set: library meta, installed plugin modules or jars, and the files the
 * library recorded as used.
 */
package dorriria.core.run;

import dorriria.api.log.ILogger;
import dorriria.base.DorriRiaException;
import dorriria.base.PathJanitor;
import dorriria.core.DorriRia;
import dorriria.core.Element;
import dorriria.core.ElementC;
import dorriria.core.SystemPlugins;
import dorriria.core.TopBuildPlan;
import dorriria.core.WorkspaceProject;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.Task;
import dorriria.core.util.FileProcessor;
import dorriria.core.util.FileSelection;
import dorriria.core.util.FileTraversal;
import dorriria.core.util.FileVisitor;
import dorriria.options.DisplayOrder;
import dorriria.options.OptionsBuilder;
import dorriria.options.OptionsUtil;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WorkspaceRunner extends DorriRiaRunner {

    @DisplayOrder({
        "task", "confs",
        "projectDir", ""
    })
    public static class Options extends DorriRia.Options {
        public Task task = Task.eclipse_setup; // default task
        public String confs = "";
        public String artifact = null;
        public File projectDir;
        public boolean updateUpstream = true;
        public boolean purgeLibrary = false;
    }

    private final Options options = new Options();

    protected DorriRia.Options getOptions() {
        return options;
    }

    /**
     * With a project directory, home defaults to its sibling "_dorriria" and workspaces to its
     * parent. Without one, workspaces defaults to the parent of home.
     */
    protected void readOptions(OptionsBuilder optionsBuilder, String[] args) {

        // Example: projectDir /ws/app gives home /ws/app/../_dorriria and workspaces /ws/app/.. .
        Options optionsObj = (Options) optionsBuilder.getOptionsObj();

        Map optionsMap = OptionsUtil.read(args);
        optionsBuilder.merge(optionsMap);
        if (optionsObj.projectDir != null) {
            optionsBuilder.mergeDefault("home", new File(optionsObj.projectDir, "../_dorriria").getPath());
            optionsBuilder.mergeDefault("workspaces", new File(optionsObj.projectDir, "..").getPath());
        } else {
            optionsBuilder.mergeDefault("workspaces", new File(optionsObj.home, "..").getPath());
        }

        if (!optionsObj.home.exists()) {
            optionsBuilder.addError("_dorriria directory does not exist: " + optionsObj.home);
        }
    }

    protected void formatOptionValues(OptionsBuilder optionsBuilder) {
        Options options = (Options) optionsBuilder.getOptionsObj();
        // home is printed unless it equals exactly "../_dorriria", in which case it appears only
        // in debug mode.
        final Set set = optionsBuilder.getSetOptions();
        System.err.println("////////////////////////////////////////////////////////////");
        final Options finalOptions = options;
        System.err.println(
            OptionsUtil.formatOptionValues(
                options,
                new CollectionUtil.Filter<String>() {
                    public boolean accept(String f) {
                        Object v = OptionsUtil.getValue(finalOptions, f);
                        if ("no-skipping".equals(f) || "verbose".equals(f) || "debug".equals(f)) {
                            return Boolean.TRUE.equals(v);
                        } else if ("home".equals(f)) {
                            if ("../_dorriria".equals(String.valueOf(v))) {
                                if (finalOptions.debug) {
                                    return true;
                                } else {
                                    return false;
                                }
                            } else {
                                return true;
                            }
                        } else
                            return set.contains(f);
                    }
                }
            )
        );
        System.err.println("////////////////////////////////////////////////////////////");
        System.err.println("");
    }

    /**
     * Only the directory's name is used to find the workspace project, not its full path. It
     * returns null when no project has that name.
     */
    private Element resolveFirst(File projectDir) throws DorriRiaException {

        WorkspaceProject wproj = getDorriRia().WORKSPACES.getWorkspaceProject(projectDir.getName());
        if (wproj == null) return null;

        return wproj.getPrimary();
    }

    @Override
    public String getKey() {
        return "workspace";
    }

    public void go() throws Exception {

        // Set before any task runs, so that every build in this run sees the same value.
        getDorriRia().updateUpstream = options.updateUpstream;

        Task task = options.task;

        // A missing projectDir, or one naming the _dorriria directory itself, means every workspace
        // project.
        if (options.projectDir == null || "_dorriria".equals(options.projectDir.getName())) {

            // create a top build plan over all workspace projects

            List<ElementC> elements = new ArrayList();

            log("////////////////////////////////////////////////////////////");
            log("//// Resolving elements:-");
            for (File workspace : options.getWorkspaces()) {
                log("////      " + getDorriRia().formatAsDisplayPath(workspace));
                // Every directory entry is tried. Entries without a workspace project, or without
                // project meta, are skipped silently. Invalid projects are logged and skipped, so
                // one bad project does not abort the others.
                for (File projectCandidate : workspace.listFiles()) {
                    try {
                        Element element = resolveFirst(projectCandidate);
                        if (element != null && element.PROJECT.META != null) {
                            log("////         " + element.toString());
                            elements.add(element.getDefault());
                        }
                    } catch (DorriRiaException e) {
                        getLogger().warn("Not a valid dorriria project: " + projectCandidate, e);
                    }
                }
            }
            log("////////////////////////////////////////////////////////////");

            TopBuildPlan top = new TopBuildPlan(
                getDorriRia(),
                elements
            );

            go(top, task);
        } else {
            Element element = resolveFirst(options.projectDir);
            if (element == null) {
                throw DorriRiaException.newBadRequest(
                    "Not an dorriria project: " + options.projectDir
                );
            }

            // The default confs of "" is parsed into the ConfMap that chooses the part to run on.
            ConfMap confSet = DorriRiaUtil.parseConfMap(options.confs);
            go(element.getCPart(new ConfKey(confSet)), task);
            // After a release_source task, the source release is written into the element's own
            // release directory.
            if (task == Task.release_source) {
                File outputDir = element.getReleaseDirectory();
                releaseSource(outputDir, element.getName(), true);
            }
        }
        if (options.purgeLibrary) {
            getLogger().setProvisionalHeading("*** purging library ****");
            FileSelection keep = new FileSelection(getDorriRia().LIBRARY.root);
            DorriRia dorriria = getDorriRia();
            keep.add(dorriria.LIBRARY.meta);
            for (SystemPlugins.PluginPath p : dorriria.PLUGINS.listInstalledPlugins()) {
                for (String jar : p.classpath) {
                    File jarFile = new File(jar);
                    // have to be careful, if lib not root/...
                    File moduleDir = getModuleDirOfJarFile(jarFile);
                    if (moduleDir == null) {
                        keep.add(jarFile);
                    } else {
                        keep.add(moduleDir);
                    }
                }
            }
            for (File f : dorriria.LIBRARY.used) {
                keep.add(f);
            }
            purge(getLogger(), dorriria, dorriria.LIBRARY.root, keep);
        }
    }

    /**
     * Example: lib/org/mod/1.0/release/mod.jar gives lib/org/mod/1.0, and a path with no "release"
     * ancestor gives null.
     */
    private static File getModuleDirOfJarFile(File jarFile) {
        // parent of the enclosing "release" directory, or null if there is none
        File f = jarFile;
        while (f != null && !"release".equals(f.getName())) {
            f = f.getParentFile();
        }
        if (f == null) return null;
        else return f.getParentFile();
    }

    /**
     * Outer traversal: entries that are kept are skipped, directories that are partly kept are
     * descended into, and anything else is deleted as a whole subtree. The count grows once per
     * removed top-level entry, not once per file inside it, and it grows even when the deletion
     * fails.
     */
    public static void purge(
        final ILogger logger,
        final PathJanitor janitor,
        File root,
        final FileSelection keep
    ) throws Exception {

        final FileVisitor<RuntimeException> deleter = new FileVisitor<RuntimeException>() {

            // The whole directory is deleted in one call, and returning false stops the traversal
            // from descending into what was just removed.
            public boolean dirBefore(File d) {
                file(d);
                return false;
            }

            public void file(File f) {
                try {
                    FileUtil.deleteDirOrFail(f);
                    logger.log("Deleted: " + janitor.formatAsDisplayPath(f));
                } catch (IOException e) {
                    logger.log("Could not delete: " + janitor.formatAsDisplayPath(f));
                }
            }

            public void dirAfter(File d) {
            }
        };

        // The value returned by traverse comes from the processor's finish(), which is the count
        // of deleted entries.
        int deleted = (Integer) FileTraversal.traverse(
            new FileProcessor() {

                int count;

                private void delete(File f) throws Exception {
                    FileTraversal.traverse(deleter, f);
                    count++;
                }

                public void file(File f) throws Exception {
                    if (!keep.isSelected(f)) delete(f);
                }

                public boolean dirBefore(File d) throws Exception {
                    if (keep.isSelected(d)) return false;
                    if (keep.isPartiallySelected(d)) return true;
                    delete(d);
                    return false;
                }

                public void dirAfter(File d) throws Exception {
                }

                public Integer finish() { return count; }
            },
            root
        );

        // Nothing is logged when nothing was deleted.
        if (deleted > 0) {
            logger.log(
                deleted + " files and directories purged from " +
                "library as they are no longer used by the workspace"
            );
        }
    }
}
