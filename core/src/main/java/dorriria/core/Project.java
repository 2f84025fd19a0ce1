/*
 * Base for projects built from one configured element. It delegates part, name, version,
 * configuration and project files to that element and its configuration, and counts the project as
 * built when the element's release file exists.
 */
package dorriria.core;

import dorriria.core.conf.ConfMap;
import dorriria.core.impl.BuildMode;
import dorriria.core.impl.Version;

import java.io.File;

public abstract class Project<P extends Element> {

    protected final ElementC<P> elementC;

    protected Project(ElementC<P> cElement) {
        elementC = cElement;
    }

    public P getPart() {
        return elementC.element;
    }

    public ConfMap getConfiguration() {
        return elementC.getConfiguration();
    }
    public ConfMap getConfigurationSelected() { return elementC.getConfigurationSelected(); }

    public abstract BuildMode mode();

    public ElementC getCPart() {
        return elementC;
    }

    public String getName() {
        return getPart().getName();
    }

    public Version getVersion() {
        return getPart().getVersion();
    }

    public File getProjectFile( String path ) {
        return new File( getPart().getProjectDirectory(), path);
    }

    public boolean isBuilt() {
        return this.elementC.getReleaseFile().exists();
    }

    @Override
    public String toString() {
        // The text is the mode code, element key and configuration, separated by spaces.
        return String.valueOf(mode().code)
            + " " + getPart().key
            + " " + getConfiguration();
    }

}
