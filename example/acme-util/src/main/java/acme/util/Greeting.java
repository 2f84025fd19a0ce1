/*
 * Builds a greeting by putting "Hello, " before the name.
 */
package acme.util;

public class Greeting {
	public static String of(String name) {
		return "Hello, " + name;
	}
}
