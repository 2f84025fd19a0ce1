/*
 * Represents one project directory in the workspace and hands out its elements, one per
 * ElementType, each built from the project's meta subdirectory and tied to its working copy's
 * repository. The project key is derived once, from the directory name and branch. getElement
 * builds an element on its first request and caches it, caching null for a type with no primary
 * file. It also initialises the element's meta directory once.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.KeyE;

import java.io.File;
import java.util.EnumMap;

public class WorkspaceProject {
    final DorriRia dorriria;

    public final File dir;

    public final RepositoryWorkingCopy workingCopy;
    final MetaDir meta;
    private final KeyE key;
    /**
     * Holds a null value for a type already looked up without a primary file, so containsKey, not
     * a null check, decides whether to build again.
     */
    private final EnumMap<ElementType, Element> elements = new EnumMap(ElementType.class);

    WorkspaceProject(DorriRia dorriria, File dir, RepositoryWorkingCopy workingCopy) throws DorriRiaException {
        this.dorriria = dorriria;

        this.dir = dir;
        this.workingCopy = workingCopy;

        // The directory name must be [org]-[name]: acme-tools on branch main gives universe
        // project, org acme, name tools and revision working, with no type. getKey adds the type
        // on each call.
        key = KeyE.newWorkingKey(null, dir.getName(), workingCopy.getBranch());
        meta = new MetaDir( dorriria, new File(dir, "meta"), key, ElementNature.source, DorriRiaMode.workspace);
    }

    public KeyE getKey( ElementType type) { return key.withType(type); }

    private Element newElement( ElementType type) throws DorriRiaException {
        if (!meta.hasPrimaryFile(type)) return null;
        KeyE elementKey = key.withType(type);
        File releaseDir = new File( dir, "release");
        File buildDir = new File( dir, "build");

        Element element = dorriria.newElement(elementKey, meta.getElementMeta(type), dir, releaseDir, buildDir);
        element.setRepository( workingCopy.getRepository());
        element.setWorkspaceProject( this);

        return element;
    }

    public Element getElement( ElementType type) throws DorriRiaException {
        if (elements.containsKey( type))
            return elements.get( type);

        Element element = newElement( type);
        elements.put( type, element);

        if (element != null) {
            // Runs only on the first request for a type, since later calls return from the map
            // above.
            element.META.getMetaDir().init(element.key.type);
        }

        return element; }

    public Element expectElement( ElementType type) throws DorriRiaException {
        Element element = getElement( type);
        if (element == null) throw DorriRiaException.newConfProblem( "No such element "+type+" for "+key);

        return element;
    }

    public Element getPrimary() throws DorriRiaException {
        ElementType type = DorriRiaUtil.getElementType(dir);
        if (type == null) return null;
        Backtrace.startTop( "resolve first", dir);
        try {
            return getElement( type);
        } finally {
            Backtrace.endTop(dir);
        }
    }

    /**
     * Reads only the cache, so it stays false until getElement or getPrimary has built the module.
     */
    public boolean hasModule() { if (getModule() != null) return true; else return false; }

    public Module getModule() { return (Module) elements.get( ElementType.module); }

    public boolean hasProduct() { if (getProduct() != null) return true; else return false; }

    public Product getProduct() { return (Product) elements.get( ElementType.product); }
}
