package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.KeyE;
import dorriria.util.FileUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The library HOME/library (a DorriRia's LIBRARY): elements of fixed versions, each in
 * key.getSubDirectoryOfLibrary(root) with meta/ and release/. A release element is fetched as meta
 * and release files; a source element is checked out into its org-name directory there and built
 * like a workspace element.
 * Elements already in the library are not fetched again.
 */
public class Library {

    private final DorriRia dorriria;
    public final File root;
    /** Describes the library; always kept when the library is purged. */
    public final File meta;
    /** The element directories used in this run. */
    public final Set<File> used = new LinkedHashSet<File>();
    private final Map<KeyE, Element> elements = new LinkedHashMap<KeyE, Element>();

    Library(DorriRia dorriria, File root) {
        this.dorriria = dorriria;
        this.root = root;
        this.meta = new File(root, "meta");
    }

    /**
     * A key without a type (as listed by a source repository) gets the type of the element found
     * in its directory. A null repository ref (source "system") only finds elements already present.
     */
    public Element resolveElement(RepositoryRef repoRef, KeyE key) throws DorriRiaException {
        Element element = elements.get(key);
        if (element != null) return element;

        RepositoryInstance repo = repoRef == null ? null : repoRef.getRepo();
        File dir = key.getSubDirectoryOfLibrary(root);
        ElementNature nature = repo != null && repo.isSource() ? ElementNature.source : ElementNature.release;
        // A source element's project is checked out into a directory of its own below the element's.
        File projectDir = nature == ElementNature.source ? new File(dir, key.getDefaultWorkspaceName()) : dir;
        File releaseDir = new File(projectDir, "release");
        File buildDir = new File(projectDir, "build");
        if (repo instanceof RepositoryInstance.Machine) {
            element = dorriria.newElement(key, ((RepositoryInstance.Machine) repo).newMeta(key), dir, releaseDir, buildDir);
        } else {
            File metaDir = new File(projectDir, "meta");
            boolean present = metaDir.isDirectory();
            if (!present) {
                if (repo == null) throw DorriRiaException.newConfProblem("Not in the library: " + key);
                fetch(repo, projectDir, key);
            }
            ElementType type = key.type != null ? key.type : DorriRiaUtil.getElementType(projectDir);
            if (type == null) throw DorriRiaException.newConfProblem("No element in " + dorriria.formatAsDisplayPath(dir));
            if (elements.containsKey(key.withType(type))) return elements.get(key.withType(type));
            MetaDir mdir = new MetaDir(dorriria, metaDir, key.withType(null), nature, DorriRiaMode.library);
            element = dorriria.newElement(key.withType(type), mdir.getElementMeta(type), projectDir, releaseDir, buildDir);
            element.META.getMetaDir().init(type);
            if (!present && nature == ElementNature.release) {
                try {
                    repo.fetchRelease(element);
                } catch (DorriRiaException e) {
                    FileUtil.deleteDir(dir);
                    throw e;
                }
            }
        }
        if (repo != null) element.setRepository(repo);
        used.add(dir);
        elements.put(key, element);
        elements.put(element.key, element);
        return element;
    }

    /** A failed fetch leaves nothing behind, so the next run fetches again. */
    private void fetch(RepositoryInstance repo, File dir, KeyE key) throws DorriRiaException {
        dorriria.logger.log("fetching " + key + " from " + repo);
        try {
            repo.fetchElement(dir, key);
        } catch (DorriRiaException e) {
            FileUtil.deleteDir(dir);
            throw e;
        }
    }

    public Iterable<Element> getResolvedElements() {
        return new LinkedHashSet<Element>(elements.values());
    }
}
