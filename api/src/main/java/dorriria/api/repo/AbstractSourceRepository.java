package dorriria.api.repo;

import dorriria.api.common.IElementKey;
import dorriria.api.common.IVersion;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

/**
 * A repository to get source code from.
 */
public abstract class AbstractSourceRepository implements IRepository {

	public abstract FileFilter getFileFilter();

	/**
	 * Compares two revision strings the way Comparator does: negative, zero or positive.
	 */
	public abstract int compareRevisions(String revision1, String revision2);

	public abstract String fetchRevisionOfHead() throws RepositoryPluginException;

	/** Returns the revision of the branches head. Never null. */
	public abstract String fetchRevisionOfBranchHead(IVersion branchKey) throws RepositoryPluginException;

	/** Returns the revision of the branches creation. Never null. */
	public abstract String fetchRevisionOfBranchCreation(IVersion branchKey) throws RepositoryPluginException;

	public abstract String fetchRevisionOfLastChange(IElementKey projectKey) throws RepositoryPluginException;

	/**
	 * Fetches the files of the project with the given key into target.
	 */
	public abstract void fetchProject(File target, final IElementKey projectKey)
			throws RepositoryPluginException;

	public abstract List<String> listProjects(IVersion version) throws RepositoryPluginException;

}
