package dorriria.core;

import dorriria.api.IArtifact;
import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.Exclude;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dependencies of a configured product, keyed by their path in the product's assembly.
 */
public class ProductDeps extends ElementDeps {

    public final Map<String, ProductDep> products = new LinkedHashMap<>();

    public final Map<String, ModuleSelectionDep> moduleSelections = new LinkedHashMap<>();

    public void addProduct(ProductDep dep) {
        products.put(dep.key, dep);
    }

    public void addModuleSelection(ModuleSelectionDep dep) {
        moduleSelections.put(dep.key, dep);
    }

    /**
     * Covers the build plug-ins, the sub-products and the selected modules, each with its own
     * inputs.
     */
    @Override
    public long lastModified() throws DorriRiaException {
        long r = Long.MIN_VALUE;
        for (ModuleC m : builders.values()) {
            r = Math.max(r, m.lastModification(Scope.MAIN));
        }
        for (ProductDep p : products.values()) {
            r = Math.max(r, p.productC.lastModification(Scope.MAIN));
        }
        for (ModuleSelectionDep ms : moduleSelections.values()) {
            for (ModuleCDep m : ms.modules) {
                r = Math.max(r, m.moduleC.lastModification(Scope.MAIN));
            }
        }
        return r;
    }

    /**
     * A released artifact of another product. A null artifact stands for the product's default
     * artifact.
     */
    public static class ProductDep implements IArtifact {

        public final String key;

        public final ProductC productC;

        public final String artifact;

        public ProductDep(String key, ProductC productC, String artifact) {
            this.key = key;
            this.productC = productC;
            this.artifact = artifact;
        }

        private ProductReleaseArtifact release() {
            return productC.getRelease(artifact != null ? artifact : productC.element.getMETA().getDefaultArtifact());
        }

        public File getFile() {
            return release().artifactFile;
        }

        public IElementKey getKey() {
            return productC.key.ekey;
        }

        public String getArtifactType() {
            return release().getName();
        }
    }

    /**
     * The modules a module selection brings into the product.
     */
    public static class ModuleSelectionDep {

        public final String key;

        public final Collection<ModuleCDep> modules;

        public ModuleSelectionDep(String key, Collection<ModuleCDep> modules) {
            this.key = key;
            this.modules = modules;
        }

        /**
         * Files of the given artifact types released by the selected modules and by their MAIN
         * dependencies. Each module leaves out what its own exclude names, the given excludes
         * apply to dependencies at every depth, and subsumed dependencies are skipped because
         * their files are already inside the releases of the modules subsuming them.
         */
        public Collection<File> getArtifacts(final Exclude excludes, String[] artifactTypes) {
            ModuleDeps.GathererOfModuleSelection gatherer = new ModuleDeps.GathererOfModuleSelection(artifactTypes);
            ModuleDeps.RecurseRule rule = new ModuleDeps.RecurseRule() {
                @Override
                public boolean ignore(ModuleDeps.ModuleDep md) {
                    return md.subsumed || excludes.match(md.key);
                }
            };
            gatherer.setContinueRule(rule);
            for (ModuleCDep m : modules) {
                gatherer.add(m.moduleC);
                m.moduleC.expectDependencies(Scope.MAIN).doDeepGather(gatherer, rule, m.exclude);
            }
            return gatherer.getFiles();
        }
    }
}
