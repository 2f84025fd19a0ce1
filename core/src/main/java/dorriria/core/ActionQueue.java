package dorriria.core;

import dorriria.core.impl.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Actions in execution order. Plans queue the actions of dependencies before those of their
 * dependents.
 */
public class ActionQueue implements Iterable<Action> {

    private final List<Action> actions = new ArrayList<>();

    public void add(Action action) {
        actions.add(action);
    }

    /**
     * Keeps the first of equal actions, so an action stays ahead of everything that depends on it.
     */
    public void removeDuplicates() {
        List<Action> unique = new ArrayList<>(new LinkedHashSet<>(actions));
        actions.clear();
        actions.addAll(unique);
    }

    /** Whether a build of the part is queued as still to do, so its release changes in this run. */
    public boolean isDue(ElementC part) {
        for (Action action : actions) {
            if (action.task == Task.build_release && action.getStatus() == ActionStatus.todo
                    && action.project.getCPart().equals(part)) return true;
        }
        return false;
    }

    @Override
    public Iterator<Action> iterator() {
        return actions.iterator();
    }
}
