package dorriria.core;

/**
 * Where the files of an element come from.
 */
public enum ElementNature {
	/** Has a project to build: a workspace project, or a library element checked out at a fixed revision. */
	source,
	/** Prebuilt: meta and release files fetched into the library. */
	release,
	/** Provided by the machine or the system; never expanded. */
	external
}
