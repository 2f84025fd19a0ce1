/*
 * Configured product that holds the ProductDeps set during planning and lists its release
 * artifacts. It creates one ProductReleaseArtifact per artifact in the product's main XML, placed
 * in the release directory under a name built from version, artifact and selected configuration.
 * It also creates a ProductBuildProject for builds and a plain workspace project for the IDE.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.ConfKey;
import dorriria.xml.PrdXml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProductC extends ElementC<Product> {
    /**
     * Set by ProductBuildPlan after dependency resolution; stays null until then.
     */
    private ProductDeps dependencies;

    public ProductC(Product component, ConfKey subKey, ConfMap confSelected) {
        super(component, subKey, confSelected);
    }

    public Product getProduct() {
        return element;
    }

    @Override
    public BuildProject newBuildProject() {
        return new ProductBuildProject(this);
    }

    @Override
    public WorkspaceElementProject newEclipseProject() {
        return  new WorkspaceElementProject<Product>(this) {};
    }

    @Override
    public ProductDeps getDependencies(Scope scope) {
        // The scope is ignored, so every scope returns the same dependencies.
        return this.dependencies;
    }


    @Override
    public ProductReleaseArtifact getRelease(String artifact) {
        // The cast relies on the releases being ProductReleaseArtifacts, as listReleases builds
        // them.
        return (ProductReleaseArtifact)getReleases().get(artifact);
    }

    public ProductDeps getDependencies() {
        return getDependencies(Scope.MAIN);
    }

    public void setDependencies(ProductDeps dependencies) {
        this.dependencies = dependencies;
    }



    public String getReleaseFileName(String artifact) {
        // Uses getArtifactName, whereas listReleases uses expectArtifactName for the same
        // computation.
        return element.getMETA().getArtifactName(key.ekey.version, artifact, getConfigurationSelected());
    }

    @Override
    public File getReleaseFile() {
        return getRelease(element.getMETA().getDefaultArtifact()).artifactFile;
    }

    @Override
    public List<ProductReleaseArtifact> listReleases() {
        PrdXml.DorririaProduct meta = (PrdXml.DorririaProduct) getProduct().getMETA().expectMainXml();
        List<ProductReleaseArtifact> r = new ArrayList<>(meta.artifacts.size());
        for (PrdXml.Artifact a  :meta.artifacts) {
            String filename = element.getMETA().expectArtifactName(key.ekey.version,a.name,getConfigurationSelected());
            File file = new File(element.getReleaseDirectory(), filename);
            r.add( new ProductReleaseArtifact(this, a.name, file));
        }
        return r;
    }

}
