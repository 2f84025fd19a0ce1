package dorriria.api.core;

import dorriria.api.repo.AbstractRepositoryProvider;

import java.util.concurrent.Callable;

/**
 * Starts a build from command-line style arguments; repository providers are registered per uri.
 */
public interface IEBuildRunner {

	void addRepoProvider(String uri, AbstractRepositoryProvider provider);

	Callable<String> run(String[] args) throws Exception;

}
