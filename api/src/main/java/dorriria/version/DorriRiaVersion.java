package dorriria.version;

/**
 * The tool versions a module can be written for. The constant name is the version code with "_"
 * in front and "." replaced by "_", so _0_8 is "0.8" (the runner's own code is "0.8.x").
 */
public enum DorriRiaVersion {
	_0_7, _0_8
}
