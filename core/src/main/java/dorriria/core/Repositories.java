package dorriria.core;

import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.KeyE;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The repositories of a DorriRia (its REPOS). Instances are canonical per type and repository
 * root, whatever prototype url led to them. Providers come from addProviderPlugin, otherwise from
 * the system plugins.
 */
public class Repositories {

    private final DorriRia dorriria;
    private final Map<String, AbstractRepositoryProvider> providers = new LinkedHashMap<String, AbstractRepositoryProvider>();
    /** Keyed by type and url, and by type and root uri. */
    private final Map<String, RepositoryInstance> instances = new HashMap<String, RepositoryInstance>();

    Repositories(DorriRia dorriria) {
        this.dorriria = dorriria;
    }

    public void addProviderPlugin(String repoType, AbstractRepositoryProvider provider) {
        providers.put(repoType, provider);
    }

    private AbstractRepositoryProvider getProvider(String type) throws DorriRiaException {
        AbstractRepositoryProvider provider = providers.get(type);
        if (provider == null) {
            provider = dorriria.PLUGINS.useRepoProvider(type);
            providers.put(type, provider);
        }
        return provider;
    }

    public RepositoryInstance getRepository(String type, String url) throws DorriRiaException {
        RepositoryInstance r = instances.get(type + " " + url);
        if (r == null) {
            try {
                r = getRepository(type, getProvider(type).getRepository(url));
            } catch (RepositoryPluginException e) {
                throw DorriRiaException.newRepoIssue("Unable to open " + type + " repository " + url, e);
            }
            instances.put(type + " " + url, r);
        }
        return r;
    }

    private RepositoryInstance getRepository(String type, IRepository repo) throws DorriRiaException {
        String key = type + " " + repo.getUri();
        RepositoryInstance r = instances.get(key);
        if (r == null) {
            if (repo instanceof AbstractSourceRepository)
                r = new RepositoryInstance.Source(type, (AbstractSourceRepository) repo);
            else if (repo instanceof AbstractReleaseRepository)
                r = new RepositoryInstance(type, repo.getUri(), ((AbstractReleaseRepository) repo).getUniverse(), repo);
            else
                throw DorriRiaException.newInternalError("Neither a source nor a release repository: " + type + ":" + repo.getUri());
            instances.put(key, r);
        }
        return r;
    }

    /**
     * The working copy of a workspace directory. It is managed by the svn provider when the marker
     * directory ".svn" is found in the directory or one of its parents. Without a marker, or
     * when the provider finds no repository, the directory is unversioned.
     */
    RepositoryWorkingCopy openWorkingCopy(File dir) throws DorriRiaException {
        String type = findWorkingCopyType(dir.getAbsoluteFile());
        if (type != null) {
            try {
                AbstractWorkingCopy wc = getProvider(type).getWorkingCopy(dir);
                IRepository repo = wc.getRepository();
                if (repo != null) return new RepositoryWorkingCopy(dir, wc, getRepository(type, repo));
            } catch (RepositoryPluginException e) {
                throw DorriRiaException.newRepoIssue("Unable to open the working copy " + dorriria.formatAsDisplayPath(dir), e);
            }
        }
        return new RepositoryWorkingCopy(dir, null, new RepositoryInstance(null, null, KeyE.UNIVERSE_PROJECT, null));
    }

    private String findWorkingCopyType(File dir) {
        for (File d = dir; d != null; d = d.getParentFile()) {
            if (new File(d, ".svn").isDirectory()) return "svn";
        }
        return null;
    }
}
