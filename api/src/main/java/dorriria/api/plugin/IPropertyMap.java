package dorriria.api.plugin;

/**
 * The properties a plug-in step is configured with. Values are looked up by key; the typed getters
 * return null (or the default) when the key is absent, the expect methods throw instead.
 */
public interface IPropertyMap {

	/** The raw value, or null when absent. */
	Object get(String key);

	Iterable<String> listKeys();

	String getString(String key);

	String getString(String key, String default_);

	String expectString(String key) throws BuildPluginProblem;

	Boolean getBool(String key);

	boolean getBool(String key, boolean default_);

	boolean expectBool(String key) throws BuildPluginProblem;

	<E extends Enum> E getEnum(Class<E> enumClass, String key) throws BuildPluginProblem;

	<E extends Enum> E getEnum(Class<E> enumClass, String key, E default_) throws BuildPluginProblem;

	<E extends Enum> E expectEnum(Class<E> enumClass, String key) throws BuildPluginProblem;

}
