package dorriria.core;

import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.base.DorriRiaException;

import java.io.File;

/**
 * A directory of the workspace as checked out from its repository. An unversioned directory has
 * no working copy; its repository is an unconnected stand-in, its branch is trunk and
 * ignores are dropped.
 */
public class RepositoryWorkingCopy {

    private final File dir;
    private final AbstractWorkingCopy wc;
    private final RepositoryInstance repository;

    RepositoryWorkingCopy(File dir, AbstractWorkingCopy wc, RepositoryInstance repository) {
        this.dir = dir;
        this.wc = wc;
        this.repository = repository;
    }

    public RepositoryInstance getRepository() {
        return repository;
    }

    public String getBranch() throws DorriRiaException {
        if (wc == null) return "trunk";
        try {
            return wc.getBranch();
        } catch (RepositoryPluginException e) {
            throw DorriRiaException.newRepoIssue("Unable to read the branch of " + dir, e);
        }
    }

    public void addIgnores(String... patterns) {
        if (wc == null) return;
        try {
            wc.addIgnores(patterns);
        } catch (RepositoryPluginException e) {
            throw new Error("Unable to add ignores to " + dir, e);
        }
    }
}
