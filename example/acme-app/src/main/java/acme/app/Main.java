/*
 * Prints a greeting for the first argument, or for "world" when none is given.
 */
package acme.app;

import acme.util.Greeting;

public class Main {
	public static void main(String[] args) {
		System.out.println(Greeting.of(args.length > 0 ? args[0] : "world"));
	}
}
