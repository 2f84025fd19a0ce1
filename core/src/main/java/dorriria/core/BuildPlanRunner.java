/*
 * Drives one build run in three logged phases: resolve and configure the main plan, fill the
 * action queue held on DorriRia and drop duplicates, then walk that queue running or skipping each
 * action. The same TaskSet, built from the single requested task, is passed to both resolution and
 * planning. Subclasses supply the DorriRia instance, a key that labels the planning backtrace
 * frame, and the no-argument go entry point.
 */
package dorriria.core;

import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.base.DorriRiaLogger;
import dorriria.core.impl.Task;
import dorriria.core.impl.TaskSet;
import dorriria.util.StringUtil;

public abstract class BuildPlanRunner {

	protected abstract DorriRia getDorriRia();

	protected DorriRiaLogger getLogger() {
		return getDorriRia().logger;
	}

	public abstract String getKey();

	public abstract void go() throws Exception;

	/**
	 * Log compact Dorriria messages.
	 * 
	 * @param msg
	 *            message
	 */
	protected void log(String msg) {
		getLogger().log(msg);
	}

	/**
	 * Log error message
	 * 
	 * @param msg
	 *            message
	 */
	protected void loge(String msg) {
		// Splits on newlines so every line of a multi-line message gets the "!!" prefix, e.g.
		// "a\nb" logs "!! a" then "!! b".
		for (String line : msg.split("\n")) {
			getLogger().log("!! " + line);
		}
	}

	/**
	 * Resolve and configure root element, then assemble, filter and execute
	 * actions.
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void go(ElementC cElement, Task task) throws Exception {
		// Asks DorriRia for the build plan of the element, then runs the plan overload.
		go(getDorriRia().getBuildPlan(cElement), task);
	}

	public void go(BuildPlan mainPlan, Task task) throws Exception {
		TaskSet tasks = new TaskSet(task);

		log("");
		log("");
		log("////////////////////////////////////");
		log("////// Resolve And Configure ///////");

		log("");
		resolveAndConfigure(mainPlan, tasks);
		log("");

		log("");
		log("////////////////////////////");
		log("////// Plan Task List //////");
		log("");
		buildActionList(mainPlan, tasks);
		log("");

		log("");
		log("//////////////////////////");
		log("////// Execute Plan //////");
		log("");
		// Runs the same queue that buildActionList filled. It lives on DorriRia, so planning must
		// finish before execution starts.
		run(getDorriRia().queue);
	}

	protected void resolveAndConfigure(BuildPlan mainPlan, TaskSet tasks) throws DorriRiaException {
		mainPlan.resolveAndConfigure(tasks);
		// After resolution, debug mode lists every key currently held in DorriRia's buildPlans
		// map.
		if (getDorriRia().isDEBUG()) {
			log("");
			log("Build Plans");
			for (Object key : getDorriRia().buildPlans.keySet()) {
				log("  " + key);
			}
		}
	}

	private void buildActionList(BuildPlan mainPlan, TaskSet tasks) throws Exception {
		String key = getKey();
		ActionQueue queue = getDorriRia().queue;

		// The top-level backtrace frame is closed in finally, so it is ended even when planning
		// throws.
		Backtrace.startTop("plan actions", key);
		try {
			mainPlan.buildActionList(queue, tasks);
		} finally {
			Backtrace.endTop(key);
		}

		// Duplicates are removed before the queue is logged or run, so the log shows exactly what
		// will execute.
		queue.removeDuplicates();

		for (Action action : queue) {
			// Pads the status to seven characters so the action descriptions line up in a column.
			log("queued " + StringUtil.rpad(7, "" + action.getStatus().displayString()) + " " + action.format());
		}
	}

	private void run(ActionQueue queue) throws Exception {

		for (Action action : queue) {
			// An action already marked done is skipped unless options.noSkipping is set; it is
			// still finished with true, while executed actions finish with false.
			if (action.getStatus() == ActionStatus.done && !getDorriRia().options.noSkipping) {
				log("- skipping  " + action + " -");
				// A provisional heading of a newline is set around the action's work and cleared
				// to null afterwards.
				getLogger().setProvisionalHeading("\n");
				action.finish(true);
				getLogger().setProvisionalHeading(null);
				continue;
			}

			log("- executing " + action + " -");
			getLogger().setProvisionalHeading("\n");
			action.run(getLogger());
			action.finish(false);
			getLogger().setProvisionalHeading(null);
		}
	}

}
