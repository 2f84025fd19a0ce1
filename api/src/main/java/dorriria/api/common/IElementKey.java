package dorriria.api.common;

/**
 * Identity of an element: type, org, name and version.
 */
public interface IElementKey {

	ElementType getType();

	String getOrg();

	/** The bare name, without the org. */
	String getName();

	IVersion getVersion();

	/** "org-name", followed by "-" and the version when a version is present. */
	String fullnameAndVersion();

}
