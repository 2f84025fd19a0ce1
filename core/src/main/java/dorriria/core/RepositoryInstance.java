package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.Version;
import dorriria.xml.CmnXml;
import dorriria.xml.MachineOptionsXml;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * A repository as used by one DorriRia. REPOS keeps one instance per repository, so instances are
 * compared by identity. This base class is a release repository; without an IRepository it stands
 * for an unversioned directory or a universe filled only locally, whose elements must already be
 * in the library.
 */
public class RepositoryInstance {

    final String type;
    private final String uri;
    private final String universe;
    final IRepository repo;

    RepositoryInstance(String type, String uri, String universe, IRepository repo) {
        this.type = type;
        this.uri = uri;
        this.universe = universe;
        this.repo = repo;
    }

    public boolean isSource() {
        return false;
    }

    public boolean hasRepo() {
        return repo != null;
    }

    public Source asSource() throws DorriRiaException {
        if (!isSource()) throw DorriRiaException.newConfProblem("Not a source repository: " + this);
        return asSourceSafe();
    }

    /** Only valid after isSource() returned true. */
    public Source asSourceSafe() {
        return (Source) this;
    }

    public String getUri() {
        return uri;
    }

    public String getUniverse() {
        return universe;
    }

    public List<KeyE> listElements(Version version) throws RepositoryPluginException {
        throw new RepositoryPluginException("Repository cannot list its elements: " + this);
    }

    /** Files of an unversioned directory are all taken. */
    public FileFilter getFileFilter() {
        return f -> true;
    }

    /** Fetches what the library needs to create the element into its library directory. */
    void fetchElement(File dir, KeyE key) throws DorriRiaException {
        if (repo == null)
            throw DorriRiaException.newConfProblem("Not in the library, and " + this + " cannot fetch it: " + key);
        try {
            repo.fetchMeta(new File(dir, "meta"), key);
        } catch (RepositoryPluginException e) {
            throw DorriRiaException.newRepoIssue("Unable to fetch meta of " + key + " from " + this, e);
        }
    }

    /**
     * Fetches the release files of a release element into its release directory; a module's are
     * those of its default configuration.
     */
    void fetchRelease(Element element) throws DorriRiaException {
        AbstractReleaseRepository release = (AbstractReleaseRepository) repo;
        KeyE key = element.key;
        try {
            if (key.type == ElementType.module)
                release.fetchModuleRelease(element.getReleaseDirectory(), key, element.getDefault().getConfiguration(), key.universe);
            else
                release.fetchComponentRelease(element.getReleaseDirectory(), key, key.universe);
        } catch (RepositoryPluginException e) {
            throw DorriRiaException.newRepoIssue("Unable to fetch release of " + key + " from " + this, e);
        }
    }

    @Override
    public String toString() {
        return repo == null ? "(unversioned " + universe + ")" : type + ":" + uri;
    }

    /**
     * A repository with sources. Its elements are checked out into the library at a fixed revision
     * and built there; their universe is that of workspace projects.
     */
    public static class Source extends RepositoryInstance {

        Source(String type, AbstractSourceRepository repo) {
            super(type, repo.getUri(), KeyE.UNIVERSE_PROJECT, repo);
        }

        private AbstractSourceRepository source() {
            return (AbstractSourceRepository) repo;
        }

        @Override
        public boolean isSource() {
            return true;
        }

        public String getRevisionOfHead() throws DorriRiaException {
            try {
                return source().fetchRevisionOfHead();
            } catch (RepositoryPluginException e) {
                throw DorriRiaException.newRepoIssue("Unable to fetch head revision of " + this, e);
            }
        }

        /** Listed project names have the workspace form "org-name"; their keys carry no type. */
        @Override
        public List<KeyE> listElements(Version version) throws RepositoryPluginException {
            List<KeyE> r = new ArrayList<KeyE>();
            for (String name : source().listProjects(version)) {
                try {
                    r.add(KeyE.newWorkingKey(null, name, version.getBranch()).withVersion(version));
                } catch (DorriRiaException e) {
                    throw new RepositoryPluginException(e.getMessage(), e);
                }
            }
            return r;
        }

        @Override
        public FileFilter getFileFilter() {
            return source().getFileFilter();
        }

        @Override
        void fetchElement(File dir, KeyE key) throws DorriRiaException {
            try {
                source().fetchProject(dir, key);
            } catch (RepositoryPluginException e) {
                throw DorriRiaException.newRepoIssue("Unable to fetch " + key + " from " + this, e);
            }
        }
    }

    /**
     * The repository behind source "machine": modules installed on the machine, listed in
     * HOME/machine-options.xml. They are never fetched or built.
     */
    public static class Machine extends RepositoryInstance {

        private final File file;
        private MachineOptionsXml options;

        Machine(File file) {
            super("machine", file.toURI().toString(), "machine", null);
            this.file = file;
        }

        /** A machine module matches by name, and by org when the machine options give one. */
        ElementMeta newMeta(KeyE key) throws DorriRiaException {
            if (options == null) {
                if (!file.exists()) throw DorriRiaException.newConfProblem("No machine options for " + key + ": " + file);
                options = CmnXml.read(file, MachineOptionsXml.class);
            }
            for (MachineOptionsXml.Module module : options.modules) {
                if (module.name.equals(key.name) && (module.org == null || module.org.equals(key.org)))
                    return new MachineModuleMeta(key, module);
            }
            throw DorriRiaException.newConfProblem("Module not provided by the machine: " + key + " (" + file + ")");
        }

        @Override
        public String toString() {
            return "machine:" + file;
        }
    }
}
