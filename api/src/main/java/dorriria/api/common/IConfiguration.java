package dorriria.api.common;

/**
 * A selected configuration: a map from configuration names to values.
 */
public interface IConfiguration {

	/** The name of the directory that holds the releases built for this configuration. */
	String asDirectoryName();

}
