/*
 * Base for named tasks whose id alone decides equality and hashing, so two tasks with the same id
 * count as one in maps and sets. attemptRun and attemptSuspend guard the subclass run and suspend
 * hooks with a synchronized running flag, so each hook fires only on a change of state.
 */
package net.dorroria.ccps.tasks;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public abstract class Task {

	private static final Logger LOG = LoggerFactory.IMPL;
	
	private boolean running = false;
	String id;

	public Task(String id) {
		this.id = id;
	}
	
	public final String getId() {
		return this.id;
	}

	public final synchronized boolean attemptRun() {
		if (!running) {
			// run is called before the flag is set, so if it throws, the task stays marked as not
			// running and a later attempt calls run again.
			run();
			running = true;

			LOG.debug(TaskBoss.class, "Started " + id + ".");

			return true;

		} else {
			LOG.debug(TaskBoss.class, "Already Started " + id + ".");
		}
		
		return false;
	}

	public final synchronized boolean attemptSuspend() {
		if (running) {
			suspend();
			running = false;

			LOG.debug(TaskBoss.class, "Suspended " + id + ". ");

			return true;

		} else {
			LOG.debug(TaskBoss.class, "Already Suspended " + id + ". ");
		}
		
		return false;
	}

	public abstract void run();
	public abstract void suspend();
	public abstract void clear();
	public abstract boolean runInBackground();

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Task) {
			return this.id.equals(((Task) obj).id);
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
	@Override
	public String toString() {
		return id;
	}
	
}
