package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.Task;
import dorriria.core.impl.TaskSet;

import java.io.File;
import java.util.Map;

/**
 * Plan of the work for one key: it resolves and configures the elements involved, then queues
 * the actions that carry out the tasks, those of dependencies and build plug-ins first.
 * Every plan registers itself in dorriria.buildPlans under its key.
 */
public abstract class BuildPlan {

    protected final DorriRia dorriria;

    protected final BuildResolutionReport report;

    private final Object key;

    private boolean resolved = false;

    protected BuildPlan(DorriRia dorriria, Object key) {
        this.dorriria = dorriria;
        this.report = dorriria.report;
        this.key = key;
        dorriria.buildPlans.put(key, this);
    }

    public Object getKey() {
        return key;
    }

    /**
     * Resolves and configures the dependencies, then the build plug-ins. A plan shared by several
     * parents (a sub-product) is resolved by the first call only; later calls return at once. A
     * module plan is resolved again for new tasks (ModuleBuildPlan).
     */
    public void resolveAndConfigure(TaskSet tasks) throws DorriRiaException {
        if (resolved) return;
        resolved = true;
        resolveAndConfigureDependencies(tasks);
        resolveBuilders(tasks);
    }

    protected abstract void resolveAndConfigureDependencies(TaskSet tasks) throws DorriRiaException;

    protected abstract void resolveBuilders(TaskSet tasks) throws DorriRiaException;

    public void buildActionList(ActionQueue queue, TaskSet tasks) throws Exception {
        buildActionListForPlan(queue, tasks);
    }

    protected abstract void buildActionListForPlan(ActionQueue queue, TaskSet tasks) throws Exception;

    private static boolean has(TaskSet tasks, Task task) {
        return tasks.includes(new TaskSet(task));
    }

    /**
     * Resolves the build context of a source part and the plug-in modules its configuration
     * builds (or assembles) with. Each plug-in module gets its own release plan, in its default
     * configuration, and is recorded in the builders of the part's MAIN dependencies.
     */
    protected void resolveBuildPluginsForPart(ElementC part) throws DorriRiaException {
        Element element = part.element;
        if (!element.isSourceWithBuild()) return;
        DorriRiaContextOfXml context = element.getProjectHelper().contextOfBuild.resolveSelf();
        Map<Object, ModuleC> builders = part.getDependencies(Scope.MAIN).builders;
        for (Object localKey : element.PROJECT.META.getBuildDependencies(part.getSubKey()).keySet()) {
            ModuleC pluginC = (ModuleC) context.expectBuildPluginDefByLocalKey(localKey).module.getDefault();
            dorriria.getBuildPlan(pluginC).resolveAndConfigure(new TaskSet(Task.build_release));
            builders.put(localKey, pluginC);
        }
    }

    /**
     * Queues the actions of one configured part. External parts get none. A released part is only
     * checked for its release files, so a plug-in among them still gets registered. A source
     * part first queues the release plans of its build plug-ins when it is to be built or set up,
     * then unsetup and clean before build and setup. Work found up to date is queued as done; a
     * clean or unsetup in the same task set makes the matching build or setup due.
     * release_source queues nothing here: the sources are gathered when resolving.
     */
    protected void buildActionListForPart(ActionQueue queue, final ElementC part, TaskSet tasks) throws Exception {
        Element element = part.element;
        if (element.META.isExternal()) return;
        if (!element.isSource()) {
            if (has(tasks, Task.build_release)) {
                final BuildProject released = part.createBuildProject();
                queue.add(new Action(Task.build_release, released, released.isBuilt()) {
                    @Override
                    public void run(ILogger logger) throws Exception {
                        if (!released.isBuilt())
                            throw DorriRiaException.newConfProblem("Released files missing: " + part);
                    }
                });
            }
            return;
        }

        if (has(tasks, Task.build_release) || has(tasks, Task.eclipse_setup)) {
            for (ModuleC pluginC : part.getDependencies(Scope.MAIN).builders.values()) {
                dorriria.getBuildPlan(pluginC).buildActionList(queue, new TaskSet(Task.build_release));
            }
        }

        if (has(tasks, Task.eclipse_unsetup)) {
            final WorkspaceElementProject eclipse = part.createEclipseProject();
            queue.add(new Action(Task.eclipse_unsetup, eclipse, !eclipse.getProjectFile(".project").exists()) {
                @Override
                public void run(ILogger logger) throws Exception {
                    eclipse.unsetup();
                }
            });
        }
        if (has(tasks, Task.build_clean) || has(tasks, Task.build_release)) {
            final BuildProject build = part.createBuildProject();
            if (has(tasks, Task.build_clean)) {
                queue.add(new Action(Task.build_clean, build, build.isClean()) {
                    @Override
                    public void run(ILogger logger) throws Exception {
                        build.clean();
                    }
                });
            }
            if (has(tasks, Task.build_release)) {
                boolean upToDate = !has(tasks, Task.build_clean) && build.isBuilt() && build.hasReleases()
                        && !build.isDirty(Scope.MAIN);
                queue.add(new Action(Task.build_release, build, upToDate) {
                    @Override
                    public void run(ILogger logger) throws Exception {
                        Backtrace.startTop("build", part);
                        try {
                            build.build();
                        } finally {
                            Backtrace.endTop(part);
                        }
                    }
                });
            }
        }
        if (has(tasks, Task.eclipse_setup)) {
            // The part's own project marks it as a workspace dependency; the element's project is
            // the one set up, holding the element's single eclipse configuration.
            part.createEclipseProject();
            final WorkspaceElementProject eclipse = element.createEclipseProject(part);
            // A missing .project has time 0, so a project never set up is due.
            File dotProject = eclipse.getProjectFile(".project");
            boolean upToDate = !has(tasks, Task.eclipse_unsetup) && !eclipse.isProjectDirty()
                    && dotProject.lastModified() >= element.META.getMetaDir().lastModification();
            queue.add(new Action(Task.eclipse_setup, eclipse, upToDate) {
                @Override
                public void run(ILogger logger) throws Exception {
                    eclipse.setup();
                }
            });
        }
    }
}
