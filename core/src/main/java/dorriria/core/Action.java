package dorriria.core;

import dorriria.api.log.ILogger;
import dorriria.core.impl.Task;

/**
 * One task on the project of one configured part, queued by a {@link BuildPlan}. Actions with the
 * same task on the same part are equal, so the queue keeps only one of them.
 */
public abstract class Action {

    final Task task;

    final Project project;

    private final ActionStatus status;

    /**
     * @param done true when the work was found up to date while planning
     */
    Action(Task task, Project project, boolean done) {
        this.task = task;
        this.project = project;
        this.status = done ? ActionStatus.done : ActionStatus.todo;
    }

    public ActionStatus getStatus() {
        return status;
    }

    /**
     * The task followed by the project's mode code, key and configuration.
     */
    public String format() {
        return task + " " + project;
    }

    public abstract void run(ILogger logger) throws Exception;

    /**
     * Called for every queued action once it ran or was skipped as done. A release build then
     * registers the module as a plug-in when it is one, since its release exists either way.
     */
    public void finish(boolean skipped) throws Exception {
        if (task == Task.build_release && project.getCPart() instanceof ModuleC) {
            ((ModuleC) project.getCPart()).registerRelease();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Action)) return false;
        Action other = (Action) obj;
        return task == other.task && project.getCPart().equals(other.project.getCPart());
    }

    @Override
    public int hashCode() {
        return 31 * task.hashCode() + project.getCPart().hashCode();
    }

    @Override
    public String toString() {
        return format();
    }
}
