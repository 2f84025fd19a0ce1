package dorriria.api.repo;

import dorriria.api.log.ILogger;

import java.io.File;

public abstract class AbstractRepositoryProvider {

	/**
	 * This method gets a prototype of the repository uri that is used in the (module) source builds and creates
	 * the corresponding (module)repository object for it.
	 */
	public abstract IRepository getRepository(String uri) throws RepositoryPluginException;

	/**
	 * Providers without working copy support inherit this and always throw.
	 */
	public AbstractWorkingCopy getWorkingCopy(File dir) throws RepositoryPluginException {
		throw new RepositoryPluginException("Unsupported operation: getWorkingCopy");
	}

	/**
	 * No-op by default; providers override only the hooks they need.
	 */
	public void initCredentials(File credentialsFile) {}

	public void initLogger(ILogger logger) {}
}
