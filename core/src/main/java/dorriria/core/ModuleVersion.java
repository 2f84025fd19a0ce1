package dorriria.core;

/**
 * Definition for the version and give constant values
 */
public class ModuleVersion {
	
	public static final String TAG = "0.8.3";
	
	public static final String BRANCH = null;

	public static final String REVISION = null;

	/**
	 * STRING follows TAG; BRANCH and REVISION stay null.
	 */
	public static final String STRING = TAG;
	
}
