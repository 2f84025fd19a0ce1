/*
 * Turns one configured product into a tree of build plans. Module selections become new
 * ModuleBuildPlans, and sub-products reuse plans obtained from dorriria; both are kept in subPlans
 * in insertion order. resolveAndConfigureDependencies fills subPlans, resolves each sub-plan, then
 * stores a ProductDeps built from them on the ProductC for later assembly. buildActionListForPlan
 * queues every sub-plan's actions before the product's own. For products that are not workspace
 * elements, IDE tasks are dropped in each phase.
 */
package dorriria.core;

import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMap;
import dorriria.core.conf.ConfMapping;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.Exclude;
import dorriria.core.impl.KeyC;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.TaskSet;
import dorriria.util.tuple.Pair;
import dorriria.xml.PrdXml;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Build plan of a product: resolves the product's module selections and
 * sub-products into sub-plans, which are built before the product itself.
 */
public class ProductBuildPlan extends BuildPlan {
    final Product product;

    private final ProductC productC;

    /**
     * Keyed by selection or component name. Both resolve loops put into this one map, so a
     * component sharing a module selection's name replaces that entry.
     */
    protected final Map<String,Dependency> subPlans = new LinkedHashMap<>();

    /**
     * Pairs a sub-plan with the artifact name the product takes from it. Only the product branch
     * of newCDependencies reads that artifact.
     */
    static protected class Dependency {
        final String artifact;
        final BuildPlan buildPlan;

        protected Dependency(String artifact, BuildPlan buildPlan) {
            this.artifact = artifact;
            this.buildPlan =buildPlan;
        }
    }

    public ProductBuildPlan(DorriRia dorriria, ElementC<Product> elementC) {
        super( dorriria, elementC.key );
        this.product = elementC.element;
        // Only source products are accepted; any other product fails here with an Error rather
        // than a DorriRiaException.
        if (!product.isSource()) {
            throw new Error("Non-source components not currently supported");
        }
        this.productC =(ProductC) elementC;
    }

    public ConfMap getConf() {
        return productC.getConfiguration();
    }

    @Override
    public KeyC getKey() {
        return (KeyC) super.getKey();
    }

    /**
     * @return the configured part of {@link #product}
     */
    public ElementC expectLoneCPart() {
        return productC;
    }

    @Override
    protected void resolveAndConfigureDependencies(TaskSet tasks) throws DorriRiaException {
        // If nothing is left once IDE tasks are dropped, resolution returns early and
        // setDependencies is not called for this product.
        if (!productC.element.isWorkspace()) {
            tasks = tasks.withoutIDE();
            if (tasks.isEmpty()) return;
        }
        resolveDependencies(tasks);
        // Sub-plans are resolved only after subPlans is complete, and before their results are
        // collected into the ProductDeps below.
        for (Dependency d : subPlans.values()) {
            d.buildPlan.resolveAndConfigure(tasks);
        }
        ProductDeps deps = newCDependencies();
        productC.setDependencies(deps);
    }


    /**
     * Each module selection gets a new ModuleBuildPlan keyed by (this plan's key, selection name),
     * and a key already in dorriria.buildPlans is an error. Sub-products go through
     * dorriria.getBuildPlan instead, so one configured product can be shared by several plans.
     */
    void resolveDependencies(TaskSet tasks) throws DorriRiaException {
        ProjectHelper phelper = product.getProjectHelper();
            DorriRiaContextOfXml context =phelper.contextOfBuild.resolveSelf();
        report.startResolve(context, "product dependencies");
        Backtrace.start("resolve dependencies", context);
        try {
            Map<String,ProductBuildMeta.ModuleSelection> moduleSelections =
                product.getProject().getMETA().getModuleSelections(productC.key);
            for (String k : moduleSelections.keySet()) {
                ProductBuildMeta.ModuleSelection moduleSelection =
                    moduleSelections.get(k);
                // The key pairs this product's key with the selection name, so each product
                // configuration gets one module plan per selection.
                Object key = new Pair<>(getKey(),k);
                ConfMapping groupMapping =
                    DorriRiaUtil.parseMapping(moduleSelection.groupMapping);
                // The group mapping is evaluated against the product configuration to give the
                // configurations the module plan is built in.
                ConfMap groupConfs =
                    groupMapping.evaluate(getConf());
                // No identical module dependencies
                if (dorriria.buildPlans.containsKey(key)) {
                    throw new Error( "Unexpected error, build plan exists already: " + key );
                }
                ModuleBuildPlan mbp =
                    new ModuleBuildPlan(dorriria, product.context, key, moduleSelection.excludes);
                subPlans.put(k,new Dependency(moduleSelection.artifact, mbp));
                mbp.setGroupConfs(groupConfs);
                for (PrdXml.Include d : moduleSelection.includes) {
                    // An include whose conf expression is false for the product configuration is
                    // skipped. Includes from the system or checkedin sources are also skipped, so
                    // they never become modules of the plan.
                    if (!DorriRiaUtil.evaluateExpr(d.conf,getConf())) continue;
                    String source = d.source;
                    if ("system".equals(source) || "checkedin".equals(source)) continue;
                    KeyE dkey = context.newModuleKeyE(d);
                    Module dmodule = context.resolveModule(source, dkey);
                    ConfMap confs = DorriRiaUtil.evaluateMapping(d.confMapping, getConf());
                    Exclude exclude = d.dependencies ? Exclude.NONE : Exclude.ALL;
                    mbp.addModule( dmodule, confs, exclude );
                }
            }
            Map<String, PrdXml.Product> components =
                product.getProject().getMETA().getSelectedComponentsXml(productC.getSubKey());
            for (String k : components.keySet()) {
                PrdXml.Product d = components.get(k);
                KeyE dkey = context.newProductKeyE(d);
                Product delement = (Product)context.resolveElement(d.source, dkey);
                // ConfMapping.EMPTY is passed as the fallback when the component gives no
                // confMapping.
                ConfMapping mapping = DorriRiaUtil.parseMapping(d.confMapping, ConfMapping.EMPTY);
                ConfMap dconf = mapping.evaluate(getConf());
                ElementC elementC = delement.getCPart(new ConfKey(dconf));
                BuildPlan subplan = dorriria.getBuildPlan( elementC );
                subPlans.put(k,new Dependency(d.artifact, subplan) );
            }
        }
        finally {
            // Backtrace.end pairs with Backtrace.start even when resolution throws.
            Backtrace.end(context);
        }
        report.endResolve();
    }

    ProductDeps newCDependencies() {
        ProductDeps r = new ProductDeps();
        for (String k : subPlans.keySet()) {
            Dependency d = subPlans.get(k);
            BuildPlan bp = d.buildPlan;
            // Any plan that is not a ModuleBuildPlan is cast to ProductBuildPlan. Module entries
            // record the selection's primary modules; product entries record the configured
            // sub-product and the artifact taken from it.
            if (bp instanceof ModuleBuildPlan) {
                ModuleBuildPlan mbp = (ModuleBuildPlan)bp;
                Collection<ModuleCDep> mods = mbp.getPrimaryModules();
                r.addModuleSelection(new ProductDeps.ModuleSelectionDep(k, mods));
            }
            else {
                ProductBuildPlan cbp = (ProductBuildPlan) bp;
                r.addProduct(new ProductDeps.ProductDep(k,cbp.productC,d.artifact));
            }
        }
        return r;
    }

    @Override
    protected void resolveBuilders( TaskSet tasks ) throws DorriRiaException {
        if (!productC.element.isWorkspace()) {
            tasks = tasks.withoutIDE();
            if (tasks.isEmpty()) return;
        }
        resolveBuildPluginsForPart(productC);
    }


    @Override
    protected void buildActionListForPlan(ActionQueue queue, TaskSet tasks) throws Exception {
        // Unlike the other two phases, an empty task set here does not cause an early return, so
        // sub-plans and the part are still visited.
        if (!productC.element.isWorkspace()) {
            tasks = tasks.withoutIDE();
        }
        for (Dependency dep : subPlans.values()) {
            dep.buildPlan.buildActionList(queue,tasks);
        }
        // The product's own actions are queued after those of every sub-plan, in subPlans order.
        buildActionListForPart(queue,productC,tasks);
    }
}
