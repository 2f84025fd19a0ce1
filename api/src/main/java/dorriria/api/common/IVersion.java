package dorriria.api.common;

/**
 * A version is a tag, or a revision on a branch. Parts that do not apply are null.
 */
public interface IVersion {

	String getTag();

	String getBranch();

	String getRevision();

}
