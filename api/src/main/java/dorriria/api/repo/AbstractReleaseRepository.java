/*
 * Declares a source of release builds. It reports its universe and copies either a module release,
 * chosen by key and configuration, or a component release into a target file for a given universe.
 */
package dorriria.api.repo;

import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;

import java.io.File;

/**
 * A repository to get release builds from.
 */
public abstract class AbstractReleaseRepository implements IRepository {

	public abstract String getUniverse();

	public abstract void fetchModuleRelease(File target, IElementKey moduleProductKey, IConfiguration configuration, String universe)
			throws RepositoryPluginException;

	public abstract void fetchComponentRelease(File target, IElementKey componentProductKey, String universe)
			throws RepositoryPluginException;

}
