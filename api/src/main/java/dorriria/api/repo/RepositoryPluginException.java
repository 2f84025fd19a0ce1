/*
 * Checked exception for repository plugin failures; toString puts a fixed repo-provider tag before
 * the message.
 */
package dorriria.api.repo;

public class RepositoryPluginException extends Exception {

	public RepositoryPluginException(String msg) {
		this(msg, null);
	}

	public RepositoryPluginException(Throwable cause) {
		this(null, cause);
	}

	public RepositoryPluginException(String msg, Throwable cause) {
		super(msg, cause);
	}

	@Override
	public String toString() {
		return "[Repo Provider Problem] " + getMessage();
	}
}
