package dorriria.api.plugin;

/**
 * A plug-in is misconfigured, e.g. a required property is missing or has an invalid value.
 */
public class BuildPluginProblem extends BuildPluginException {

	public BuildPluginProblem(String msg) {
		super(msg);
	}
}
