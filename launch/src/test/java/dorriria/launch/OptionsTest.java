/*
 * Checks that each runner prints its own option list for "?" and that a bad option value ends the
 * run with a report before any build starts.
 */
package dorriria.launch;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class OptionsTest extends WorkspaceTestBase {

	@Test
	void eachRunnerPrintsItsOwnOptions() throws Throwable {
		assertNull(workspace("?"));
		assertTrue(out.contains("task=") && out.contains("purge-library="), out);
		// output-library= is a release option, so the workspace runner must not list it.
		assertFalse(out.contains("output-library="), out);

		assertNull(release("?"));
		assertTrue(out.contains("output-library=") && !out.contains("purge-library="), out);
	}

	@Test
	void badOptionValuesEndBeforeAnyBuild() throws Throwable {
		String problems = workspace("task=compile", "home=" + ws + "/nowhere");
		assertNotNull(problems);
		// The report names the task and the missing _dorriria directory.
		assertTrue(problems.contains("compile") && problems.contains("_dorriria directory does not exist"), problems);
		assertFalse(out.contains("Resolve And Configure"), out);
		// The hint to pass "?" appears exactly once, though both the task and the home are bad.
		assertEquals(1, out.split("Pass argument \\?").length - 1, out);
	}
}
