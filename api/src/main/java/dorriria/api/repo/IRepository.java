package dorriria.api.repo;

import dorriria.api.common.IElementKey;

import java.io.File;

/**
 * A repository to get stuff from.
 * 
 * Any repo assumes to live in one repo tree that has a root.
 * For any repo under this root, there must exist a unique representative repo at its root.
 * 
 * This means: the root url may not turn up as a submodule anywhere.
 */
public interface IRepository {

	/** This uri must always represent the source tree root, i.e., it must be de kind of uri that can be passed to git.
	 * The uri in the repo provider is just a prototype.
	 */
	public String getUri();

	/**
	 * Fetches the meta data for the given key into the target directory.
	 */
	public void fetchMeta(File target, IElementKey key) throws RepositoryPluginException;

}
