/*
 * Builds a product's releases from its assembly description by turning it into a tree of artifact
 * generators. A visitor over the build meta maps each node: groups join their members' outputs,
 * assemblers run a plugin on their inputs, module selections give files from the resolved
 * ProductDeps, and sub-products give their release file. buildRun builds the tree per release
 * artifact, requires exactly one resulting file, and copies it to the release location.
 * Module-selection and sub-product nodes read the ProductC's dependencies, so those must be set
 * before buildRun.
 */
package dorriria.core;

import dorriria.api.IAssemblerArgument;
import dorriria.api.IEBuild;
import dorriria.api.IInputMap;
import dorriria.api.common.IElementKey;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IPropertyMap;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.Exclude;
import dorriria.core.impl.Input;
import dorriria.core.impl.InputMap;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.xml.PrdXml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProductBuildProject extends BuildProject<Product> {

    private final DorriRia dorriria;
    private final Product product;
    private final ProductC productC;

    private final ProductBuildMeta.AssemblyVisitor<ArtifactGenerator> generatorFactory;

    public ProductBuildProject(ProductC elementC) {
        super(elementC);
        this.productC = elementC;
        this.product = elementC.element;
        this.dorriria = product.dorriria;
        ProductProjectHelper phelper = product.getProjectHelper();
        DorriRiaContextOfXml context = phelper.contextOfBuild;
        ProductBuildMeta meta = product.getProject().getMETA();
        generatorFactory = meta.new AssemblyVisitor<ArtifactGenerator>(getConfiguration()) {
            @Override
            ArtifactGenerator visitGroup(String path, PrdXml.AssemblyGroup group, List<ArtifactGenerator> members) {
                // A group with one member is replaced by that member, so the member's own path and
                // output directory are used.
                if (members.size() == 1) {
                    return members.get(0);
                } else {
                    return new AssemblyGroup( path, members);
                }
            }
            @Override
            ArtifactGenerator visitAssembler(String path, PrdXml.Assembler assemblerXml, Map<String, ArtifactGenerator> inputs) throws DorriRiaException {
                // The assembler definition is looked up with the assembly path as its local key.
                // It is instantiated with this product's configuration.
                AssemblerDef adef = (AssemblerDef)context.expectBuildPluginDefByLocalKey(path);
                AssemblerInstance ainstance = adef.instantiate(productC.getConfiguration());
                return new AssemblerGenerator( path, ainstance, inputs);
            }
            @Override
            ArtifactGenerator visitProduct(String path, PrdXml.Product component) throws DorriRiaException {
                ProductDeps deps = productC.getDependencies();
                // The dependency is looked up by assembly path. If no entry was recorded under
                // that name, dep is null and the next line throws.
                ProductDeps.ProductDep dep = deps.products.get(path);
                // A null release here makes the ComponentSelect constructor throw, so a missing
                // sub-product artifact fails while the tree is built.
                ProductReleaseArtifact release = (ProductReleaseArtifact)dep.productC.expectRelease(dep.artifact);
                return new ComponentSelect( path, release);
            }
            @Override
            ArtifactGenerator visitModuleSelection(String path, PrdXml.ModuleSelection ms) throws DorriRiaException {
                Exclude excludes = Exclude.newExclude(ms.excludes);
                ProductDeps deps = productC.getDependencies();
                ProductDeps.ModuleSelectionDep dep = deps.moduleSelections.get(path);
                // ms.artifact is a comma list of artifact types. For example, "a,b" asks the
                // selection for files of both types, after excludes are applied.
                String[] artifactTypes = ms.artifact.split(",");
                Collection<File> artifacts = dep.getArtifacts( excludes, artifactTypes );
                return new ModuleSelectionInstance(path, artifacts);
            }

        };
    }

    @Override
    public long releaseLastModified() {
        // Starting at Long.MIN_VALUE means a product with no release roots reports that value
        // rather than zero.
        long r = Long.MIN_VALUE;
        for (Artifact release : productC.getReleases().values()) {
            for (File f : release.getRoots()) {
                // The result is the newest deep modification time found under any root of any
                // release.
                r = Math.max(r, FileUtil.deepLastModified(f));
            }
        }
        return r;
    }

    @Override
    public void buildRun() throws DorriRiaException {
        for (String artifact : productC.getReleases().keySet()) {
            ProductReleaseArtifact release = productC.getRelease(artifact);
            ArtifactGenerator releaseGenerator = generatorFactory.go(artifact);
            Collection<File> artifacts;
            try {
               artifacts =
                    releaseGenerator.assemble(dorriria);
            }
            catch (DorriRiaException e) {
                throw DorriRiaException.wrapException("Problem with product assembly of artifact '" + artifact + "' of '" + productC.key + "'", e);
            }
            // The tree must yield exactly one file. For example, a group of two module files gives
            // a size of 2 and fails as a configuration problem.
            if (artifacts.size() != 1) {
                throw DorriRiaException.newConfProblem("Expected single artifact from release "+artifact+", got "+artifacts.size());
            }
            File assembled = artifacts.iterator().next();
            ILogger logger = dorriria.logger;
            logger.log("releasing '"+artifact+"'");
            logger.log("    "+dorriria.formatAsDisplayPath(assembled));
            logger.log(" -> "+dorriria.formatAsDisplayPath(release.artifactFile));
            try {
                FileUtil.copy(assembled, release.artifactFile);
            }
            catch (IOException e) {
                throw DorriRiaException.newInternalError("Problem copying release", e);
            }
        }
    }

    /**
     * Base node of the generator tree. Each node has its assembly path, and an output directory at
     * that path under the intermediate directory.
     */
    abstract class ArtifactGenerator {
        protected final String path;
        private final File outputDir;

        public ArtifactGenerator(String path) {
            this.path = path;
            this.outputDir = new File(getIntermediateDirectory(), path);
        }
        /**
         * Null means not yet assembled. After a success, later calls return the same collection.
         * If assemble_ throws, this stays null, so the next call tries again.
         */
        private Collection<File> artifacts = null;
        final Collection<File> assemble(DorriRia dorriria) throws DorriRiaException {
            if (artifacts == null) {
                artifacts = assemble_(dorriria);
            }
            return artifacts;
        }
        abstract Collection<File> assemble_(DorriRia dorriria) throws DorriRiaException;
        /**
         * The output directory is created only when a generator asks for it.
         */
        public File useOutputDir() {
            outputDir.mkdirs();
            return outputDir;
        }
        @Override
        public String toString() {
            return path+" - "+getClass().getSimpleName();
        }
    }

    class AssemblyGroup extends ArtifactGenerator {
        final List<ArtifactGenerator> generators;

        AssemblyGroup(String path, List<ArtifactGenerator> generators) {
            super(path);
            this.generators = generators;
        }

        @Override
        public Collection<File> assemble_(DorriRia dorriria) throws DorriRiaException {
            // Members' outputs are joined in member order, and duplicates are kept.
            Collection<File> r = new ArrayList<>(generators.size());
            for (ArtifactGenerator g : generators) {
                r.addAll( g.assemble(dorriria) );
            }
            return r;
        }

    }

    class AssemblerGenerator extends ArtifactGenerator {
        final AssemblerInstance instance;
        final Map<String, ArtifactGenerator> inputGenerators;

        public AssemblerGenerator(String path, AssemblerInstance instance, Map<String, ArtifactGenerator> inputGenerators) throws DorriRiaException {
            super(path);
            this.instance = instance;
            this.inputGenerators = inputGenerators;
        }

        @Override
        public Collection<File> assemble_(DorriRia dorriria) throws DorriRiaException {

            // Every input generator is assembled before the plugin runs, and its files are
            // registered under the input's key.
            InputMap inputs = new InputMap();
            for (String key : inputGenerators.keySet()) {
                ArtifactGenerator apc = inputGenerators.get(key);
                Collection<File> inputArtifacts =  apc.assemble(dorriria);
                inputs.put(key, new Input(key,inputArtifacts));
            }
            // Each getLogger call makes a new sub-logger named after the instance key.
            IAssemblerArgument arg = new IAssemblerArgument() {

                public IEBuild getDorriRia() {
                    return dorriria;
                }

                public ILogger getLogger() {
                    return dorriria.logger.newSubLogger("Assembler/" + instance.key);
                }

                public IPropertyMap getPropertyMap() {
                    return instance.properties;
                }

                public IInputMap getInputMap() {
                    return inputs;
                }

                public File getOutputDirectory() {
                    return useOutputDir();
                }

                public Date getLastCommitDate() {
                    return product.getLastCommitDate();
                }

                public IElementKey getProductKey() {
                    return product.key;
                }

                public String getReleaseFileName() {
                    // The release file name is looked up with this node's path used as the
                    // artifact name.
                    return productC.getReleaseFileName(path);
                }
            };
            IPropertyMap props = arg.getPropertyMap();
            ILogger logger = arg.getLogger();
            // The instance properties are logged under a provisional heading before the plugin is
            // called.
            logger.prime();
            logger.setProvisionalHeading("Properties");
            for (String k : props.listKeys()) {
                Object v = props.get(k);
                logger.log("    "+k+": "+v);
            }
            Collection<File> r;
            try {
                r = instance.assembler.assemble(arg);
            } catch (BuildPluginException e) {
                // A plugin failure is rewrapped with the path of the node that failed.
                throw DorriRiaException.newPluginProblem("Unable to assemble target or subtarget '" + path + "'", e );
            }
            return r;
        }

        @Override
        public String toString() {
            return path+" - AssemblerGenerator - "+instance.getClass().getSimpleName();
        }
    }

    class ModuleSelectionInstance extends ArtifactGenerator {
        final Collection<File> artifacts;

        public ModuleSelectionInstance(String path, Collection<File> artifacts) {
            super(path);
            this.artifacts = artifacts;
        }

        /**
         * Returns the files fixed when the module selection visitor built this node.
         */
        @Override
        Collection<File> assemble_(DorriRia dorriria) {
            return artifacts;
        }
    }

    class ComponentSelect extends ArtifactGenerator {
        final ProductReleaseArtifact release;

        ComponentSelect(String path, ProductReleaseArtifact release) {
            super(path);
            this.release = release;
            if (release == null) throw new NullPointerException();
        }

        @Override
        Collection<File> assemble_(DorriRia dorriria) throws DorriRiaException {
            // A sub-product node always yields exactly one file, the sub-product's release file.
            return CollectionUtil.singletonList(release.artifactFile);
        }
    }

}
