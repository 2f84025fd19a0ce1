package dorriria.core.impl;

import dorriria.api.common.Scope;

import java.util.EnumSet;

/**
 * Immutable set of tasks; every operation returns a new set.
 */
public class TaskSet {

    public static final TaskSet NONE = new TaskSet(EnumSet.noneOf(Task.class));

    private final EnumSet<Task> tasks;

    private TaskSet(EnumSet<Task> tasks) {
        this.tasks = tasks;
    }

    public TaskSet(Task task) {
        this(EnumSet.of(task));
    }

    public boolean isEmpty() { return tasks.isEmpty(); }

    /** True when every task of other is in this set. */
    public boolean includes(TaskSet other) { return tasks.containsAll(other.tasks); }

    public TaskSet combine(TaskSet other) {
        EnumSet<Task> r = EnumSet.copyOf(tasks);
        r.addAll(other.tasks);
        return new TaskSet(r);
    }

    public TaskSet with(Task task) {
        EnumSet<Task> r = EnumSet.copyOf(tasks);
        r.add(task);
        return new TaskSet(r);
    }

    /** Replaces from by to when from is in the set; otherwise the set is returned unchanged. */
    public TaskSet replace(Task from, Task to) {
        if (!tasks.contains(from)) return this;
        EnumSet<Task> r = EnumSet.copyOf(tasks);
        r.remove(from);
        r.add(to);
        return new TaskSet(r);
    }

    public boolean hasIDE() { return tasks.contains(Task.eclipse_setup) || tasks.contains(Task.eclipse_unsetup); }

    public TaskSet withoutIDE() {
        EnumSet<Task> r = EnumSet.copyOf(tasks);
        r.remove(Task.eclipse_setup);
        r.remove(Task.eclipse_unsetup);
        return new TaskSet(r);
    }

    /**
     * The dependency scope the tasks need: IDE projects see main, test and poke dependencies
     * (POKE), builds and releases only the main ones.
     */
    public Scope getScope() { return hasIDE() ? Scope.POKE : Scope.MAIN; }
}
