/*
 * Release artifact of a product that is a single file. That file is both its only root and the
 * file given to its work marker.
 */
package dorriria.core;

import dorriria.core.util.WorkMarker;

import java.io.File;

public class ProductReleaseArtifact extends ElementReleaseArtifact<Product> implements dorriria.core.Artifact.Product {

    public final File artifactFile;

    public ProductReleaseArtifact(ProductC productC,  String artifact, File artifactFile) {
        super( productC, artifact, new WorkMarker(artifactFile));
        this.artifactFile = artifactFile;
    }

    @Override
    public File[] getRoots() {
        return new File[] { artifactFile };
    }

}
