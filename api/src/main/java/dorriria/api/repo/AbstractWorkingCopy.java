package dorriria.api.repo;

/**
 * A directory checked out from a repository, as seen by the repository provider that manages it.
 */
public abstract class AbstractWorkingCopy {

	/**
	 * The repository the directory is checked out from, or null when it is not under version
	 * control.
	 */
	public abstract IRepository getRepository() throws RepositoryPluginException;

	/** The branch that is checked out, named as in the repository's versions. */
	public abstract String getBranch() throws RepositoryPluginException;

	/**
	 * Makes the repository ignore files matching the patterns (gitignore syntax), relative to the
	 * working copy's directory.
	 */
	public abstract void addIgnores(String... patterns) throws RepositoryPluginException;

}
