/*
 * Defines a fixed chain of named scopes: poke sits under test, and test sits under main. Each
 * constant registers itself by name in a static map that get reads, and includes answers whether a
 * scope lies on this scope's parent chain.
 */
package dorriria.api.common;

import java.util.HashMap;
import java.util.Map;

public class Scope implements Comparable<Scope> {

	/**
	 * Declared before the constants so the map exists when their constructors register them; below
	 * them, the first put would find a null map.
	 */
	private static Map<String, Scope> scopes = new HashMap<String, Scope>();

	/**
	 * Returns null for any name that no constant registered.
	 */
	public static Scope get(String name) {
		return scopes.get(name);
	}

	private final Scope parent;

	public static final Scope MAIN = new Scope(null, "main");

	public static final Scope TEST = new Scope(Scope.MAIN, "test");

	public static final Scope POKE = new Scope(Scope.TEST, "poke");

	private final String name;

	private Scope(Scope parent, String name) {
		this.parent = parent;
		this.name = name;
		scopes.put(name, this);
	}

	public String getName() {
		return name;
	}

	public Scope getParent() {
		return parent;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		return false;
	}

	/**
	 * Walks up the parent chain: POKE.includes(MAIN) is true via TEST, while MAIN.includes(TEST)
	 * is false because MAIN has no parent.
	 */
	public boolean includes(Scope scope) {
		if (this.equals(scope)) {
			return true;
		}
		if (parent == null) {
			return false;
		}
		return parent.includes(scope);
	}
	
	@Override
	public int compareTo(Scope o) {
		return name.compareTo(o.name);
	}
	
	@Override
	public String toString() {
		return name;
	}

}
