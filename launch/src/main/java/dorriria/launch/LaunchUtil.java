/*
 * Builds a class loader over the entries of the dorriria.core.path system property, with the
 * loader of this class as parent, and instantiates a runner class by name through it. Entries
 * already on the parent classpath are dropped, and the runner must be defined by the new loader.
 */
package dorriria.launch;

import dorriria.api.core.IEBuildRunner;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LaunchUtil {

	/**
	 * String property name for classpath to the DorriRia implementation
	 */
	public static final String PROP_CORE_PATH = "dorriria.core.path";

	public static class CoreClassLoader extends URLClassLoader {
		
		public CoreClassLoader(URL[] urls,ClassLoader parent) {
			super( urls, parent );
		}
		
		@Override
		public String toString() {
			return "DorriRia Core Classloader";
		}
	}

	/**
	 * Splits on newlines as well as the platform path separator; on Unix "a.jar:b.jar" yields two
	 * entries.
	 */
	public static String[] splitPath(String path) {
		return path.split( "[\n"+File.pathSeparatorChar+"]" );
	}

	public static ClassLoader getClassLoader() {
		Set<URL> parentUrls = new HashSet<URL>( );
		// Since Java 9 the application loader is no URLClassLoader: its entries come from java.class.path.
		ClassLoader parentCL = LaunchUtil.class.getClassLoader( );
		try {
			if (parentCL instanceof URLClassLoader)
				for (URL url : ((URLClassLoader) parentCL).getURLs( ))
					parentUrls.add( url );
			else
				for (String entry : splitPath( System.getProperty( "java.class.path" ) ))
					parentUrls.add( new File( entry ).toURI( ).toURL( ) );
		} catch (Exception e) {
			throw new Error( e );
		}

		String path = System.getProperty( PROP_CORE_PATH );
		if (path == null)
			throw new Error( "System property '"+PROP_CORE_PATH+"' not set!" );
		try {
			// drop any entries already on the parent class path
			String[] paths = splitPath( path );
			List<URL> coreUrls = new ArrayList<URL>(paths.length);
			for (int i = 0; i < paths.length; i++) {
				URL url = new File( paths[i] ).toURI( ).toURL( );
				if (!parentUrls.contains( url ))
					coreUrls.add( url );
			}
			return new CoreClassLoader(coreUrls.toArray( new URL[coreUrls.size( )] ),parentCL);
		} catch (Exception e) {
			throw new Error( e );
		}
	}

	public static IEBuildRunner instantiateRunner(String runnerClass) throws Exception {
		ClassLoader cl = getClassLoader( );
		Class runnerType = cl.loadClass( runnerClass );
		// Loading asks the parent first, so a runner class that is also on the application
		// classpath would be defined there instead of by the core loader.
		if (runnerType.getClassLoader( )!=cl)
			throw new Error( "Invalid classpath. '"+runnerType.getCanonicalName( )+"' on application class path." );
		// newInstance needs a no-argument constructor in the runner class that this code can
		// reach.
		return (IEBuildRunner) runnerType.newInstance( );
	}
}
