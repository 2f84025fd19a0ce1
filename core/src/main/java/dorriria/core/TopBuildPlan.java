/*
 * Combines the plans of several top-level elements into one release plan that resolves no builders
 * of its own. During resolution it fetches each element's plan from DorriRia, records the
 * element's selected configuration in the report, and then resolves every sub-plan. Building the
 * action list appends each sub-plan's actions in the order of elementsC.
 */
package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.core.impl.TaskSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * it takes care of dependencies linking for top level elements
 */
public class TopBuildPlan extends BuildPlan {

    private final Collection<ElementC> elementsC;

    private final List<BuildPlan> subPlans;

    public TopBuildPlan(DorriRia dorriria, Collection<ElementC> elementsC) {
        super(dorriria, "release");
        this.elementsC = elementsC;
        // Empty until resolveAndConfigureDependencies fills it, so an action list built before
        // resolution is empty; each resolution appends again.
        this.subPlans = new ArrayList(elementsC.size());
    }

    @Override
    protected void resolveBuilders(TaskSet tasks) throws DorriRiaException {
    }

    @Override
    protected void resolveAndConfigureDependencies(TaskSet tasks) throws DorriRiaException {

        // All sub-plans are fetched and all configurations reported before any sub-plan is
        // resolved.
        for (ElementC ce : elementsC) {
            BuildPlan subPlan = dorriria.getBuildPlan(ce);
            subPlans.add(subPlan);
            report.configure(ce.key.ekey, ce.getConfigurationSelected());
        }

        for (BuildPlan bp : subPlans)
            bp.resolveAndConfigure(tasks);
    }

    @Override
    protected void buildActionListForPlan(ActionQueue queue, TaskSet tasks) throws Exception {
        for (BuildPlan subPlan : subPlans)
            subPlan.buildActionList(queue, tasks);
    }
}
