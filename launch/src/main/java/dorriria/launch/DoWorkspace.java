/*
 * Launches the workspace runner, loaded through the core class loader, passing it the command-line
 * arguments unchanged.
 */
package dorriria.launch;

import dorriria.api.core.IEBuildRunner;

public class DoWorkspace {

	public static void main(String[] arg) throws Throwable {
		IEBuildRunner runner = instantiate( );
		runner.run( arg );
	}

	public static IEBuildRunner instantiate() throws Throwable {
		return LaunchUtil.instantiateRunner( "dorriria.core.run.WorkspaceRunner" );
	}
}
