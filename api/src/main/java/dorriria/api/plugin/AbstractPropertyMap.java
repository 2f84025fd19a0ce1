/*
 * Builds typed property reads on top of the untyped get and listKeys lookups. Each type has three
 * forms: get returns null when the key is unset, the default form substitutes its argument, and
 * expect throws BuildPluginProblem. Booleans and enums are parsed from the string that getString
 * produces.
 */
package dorriria.api.plugin;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPropertyMap implements IPropertyMap {

	@Override
	public String getString(String key) {
		// Any stored object reads as text through its toString.
		Object o = get(key);
		if (o == null) {
			return null;
		}
		return o.toString();
	}

	@Override
	public String getString(String key, String default_) {
		String r = getString(key);
		if (r == null) {
			return default_;
		}
		return r;
	}

	@Override
	public String expectString(final String key) throws BuildPluginProblem {
		String r = getString(key);
		if (r == null) {
			// Collects the keys that are set so the error message can list them.
			List<String> props = new ArrayList<String>();
			for (String s : listKeys()) {
				props.add(s);
			}
			throw new BuildPluginProblem("Expected string property '" + key + "'. Set props: " + join(",", props));
		}
		return r;
	}

	@Override
	public Boolean getBool(String key) {
		String s = getString(key);
		if (s == null) {
			return null;
		}
		// Boolean.parseBoolean yields true only for "true" in any letter case, so "yes" reads as
		// false, not as unset.
		return Boolean.parseBoolean(s);
	}

	@Override
	public boolean getBool(String key, boolean default_) {
		Boolean r = getBool(key);
		if (r == null) {
			return default_;
		}
		return r;
	}

	@Override
	public boolean expectBool(String key) throws BuildPluginProblem {
		Boolean r = getBool(key);
		if (r == null) {
			throw new BuildPluginProblem("Expected bool property '" + key + "'");
		}
		return r;
	}

	@Override
	public <E extends Enum> E getEnum(Class<E> enumClass, String key) throws BuildPluginProblem {
		String v = getString(key);
		if (v == null) {
			return null;
		}
		// Matching is by exact, case-sensitive constant name. A value that is set but matches no
		// constant throws, so the default form only covers an unset key.
		for (E e : enumClass.getEnumConstants()) {
			if (v.equals(e.name())) {
				return e;
			}
		}
		throw new BuildPluginProblem("Expected one of '" + join(",", enumClass.getEnumConstants()) + "', got '" + v
				+ "' for property '" + key + "'");
	}

	@Override
	public <E extends Enum> E getEnum(Class<E> enumClass, String key, E default_) throws BuildPluginProblem {
		E r = getEnum(enumClass, key);
		if (r == null) {
			return default_;
		}
		return r;
	}

	@Override
	public <E extends Enum> E expectEnum(Class<E> enumClass, String key) throws BuildPluginProblem {
		E r = getEnum(enumClass, key);
		if (r == null) {
			throw new BuildPluginProblem("Expected one of '" + join(",", enumClass.getEnumConstants())
					+ "' property '" + key + "'");
		}
		return r;
	}

	/** Joins the string forms of the given objects with the separator. */
	public static String join(String separator, Object... os) {
		// The first pass sizes the buffer as each string's length plus one, e.g. ("a","bc") gives
		// 5 for the result "a,bc".
		int l = 0;
		for (Object o : os) {
			String s = o.toString();
			l += (s == null ? 4 : s.length()) + 1;
		}
		StringBuffer r = new StringBuffer(l);
		for (Object o : os) {
			String s = o.toString();
			// A separator is added only once the buffer holds text, so ("","x") joins to "x".
			if (r.length() > 0) {
				r.append(separator);
			}
			r.append(s == null ? "null" : s);
		}
		return r.toString();
	}
}
