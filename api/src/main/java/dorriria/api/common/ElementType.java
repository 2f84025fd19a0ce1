package dorriria.api.common;

/**
 * Kind of element. The constant names are the lower-case words used in meta files and keys.
 */
public enum ElementType {
	module, product
}
