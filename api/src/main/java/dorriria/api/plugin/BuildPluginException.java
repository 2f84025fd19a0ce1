/*
 * Checked exception for build plugin failures; every constructor funnels into the
 * message-and-cause form, and toString shows only the message.
 */
package dorriria.api.plugin;

public class BuildPluginException extends Exception{

	public BuildPluginException (String msg) {
		this(msg, null);
	}

	public BuildPluginException (Throwable cause) {
		this(null, cause);
	}

	public BuildPluginException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	@Override
	public String toString() {
		return getMessage();
	}

	/**
	 * Returns an existing instance unchanged, so wrapping twice adds no layer.
	 */
	public static BuildPluginException wrap(Exception e) {
		if (e instanceof BuildPluginException) {
			return (BuildPluginException) e;
		}
		return new BuildPluginException("Unhandled exception", e);
	}
}
