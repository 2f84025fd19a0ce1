/*
 * Logs dependency resolution and configuration events in one of two styles picked by newReport.
 * Verbose indents four more spaces on each startResolve and removes four on endResolve, so the
 * calls must be paired. Terse ignores nesting and prints each distinct message only once.
 * resolutionMessage prints the requested key, adding " -> version" when the resolved version
 * differs.
 */
package dorriria.core;

import dorriria.api.log.ILogger;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.KeyE;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

public abstract class BuildResolutionReport {

	final ILogger logger;

	// Factory
	public static BuildResolutionReport newReport(ILogger logger, boolean verbose) {
		if (verbose) {
			return new Verbose(logger);
		} else {
			return new Terse(logger);
		}
	}

	static String resolutionMessage(KeyE k1, KeyE k2) {
		// E.g. requesting version 1.0 and resolving 1.0 prints just the key; resolving 1.2 prints
		// "<key> -> 1.2".
		if (k1.version.equals(k2.version)) {
			return k1 + "";
		} else {
			return k1 + " -> " + k2.version;
		}
	}

	BuildResolutionReport(ILogger logger) {
		super();
		this.logger = logger;
	}

	public void startResolve(DorriRiaContextOfXml context, String dependencyType) {
	}

	public void endResolve() {
	}

	abstract public void resolve(KeyE key, Element resolved);

	abstract public void configure(KeyE key, ConfMap conf);

	static class Verbose extends BuildResolutionReport {

		final Stack<DorriRiaContextOfXml> stack = new Stack<DorriRiaContextOfXml>();

		Verbose(ILogger logger) {
			super(logger);
		}

		/**
		 * Indentation starts at two spaces and grows by four per nested resolve.
		 */
		private String __ = "  ";

		public void startResolve(DorriRiaContextOfXml context, String dependencyType) {
			logger.log(__ + dependencyType + " of " + context);
			__ = __ + "    "; // base indent
			stack.push(context);
		}

		public void endResolve() {
			// Must follow a matching startResolve; popping an empty Stack throws
			// EmptyStackException.
			stack.pop();
			__ = __.substring(0, __.length() - 4);
		}

		@Override
		public void resolve(KeyE key, Element resolved) {
			logger.log(__ + "resolve: " + resolutionMessage(key, resolved.key));
			// For working versions with more than one workspace, also logs which project directory
			// was picked.
			if (resolved.key.version.isWorking()) {
				DorriRia dorriria = resolved.dorriria;
				if (dorriria.WORKSPACES.getWorkspaceCount() > 1) {
					logger.log(__ + resolved.dorriria.formatAsDisplayPath(resolved.getProjectDirectory()));
				}
			}
		}

		@Override
		public void configure(KeyE key, ConfMap conf) {
			logger.log(__ + "configure: " + key + " <--- " + conf);
		}
	}

	static class Terse extends BuildResolutionReport {

		Terse(ILogger logger) {
			super(logger);
		}

		/**
		 * Messages already printed; repeats across the whole report are suppressed.
		 */
		Set<String> done = new HashSet<String>();

		private void log(String msg) {
			if (!done.contains(msg)) {
				logger.log(msg);
				done.add(msg);
			}
		}

		@Override
		public void resolve(KeyE key, Element resolved) {
			log("  resolve: " + resolutionMessage(key, resolved.key));
		}

		@Override
		public void configure(KeyE key, ConfMap conf) {
			// Empty configurations are not reported.
			if (!conf.isEmpty()) {
				log("configure: " + key + " <--- " + conf);
			}
		}
	}

}
