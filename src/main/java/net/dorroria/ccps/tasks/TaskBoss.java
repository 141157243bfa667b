/*
 * Process-wide registry of tasks keyed by id that starts each task as it is added and suspends,
 * resumes or clears tasks as a group. finishAndSuspendTasks leaves tasks that report
 * runInBackground running. finishAndClearTasks suspends every task, clears each one and empties
 * the registry. PurgeTask instances are flagged as background while the group is suspended and
 * unflagged on resume.
 */
package net.dorroria.ccps.tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.cache.AbstractPurgingCache;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class TaskBoss {

	private static final Logger LOG = LoggerFactory.IMPL;
	
	private static TaskBoss instance;
	
	private Map<String, Task> tasks;
	
	private TaskBoss() {
		 tasks = Collections.synchronizedMap(new HashMap<String, Task>());
	}

	public static TaskBoss getInstance() {
		if (instance == null) {
			instance = new TaskBoss();
		}
		
		return instance;
	}
	
	public final void addTask(Task task) {
		// If a task with the same id is already registered, the existing entry is kept, but the
		// object passed in is still asked to run.
		if (!tasks.containsKey(task.getId())) {
			tasks.put(task.getId(), task);
		}

		task.attemptRun();
	}
	
	public final void removeTask(Task task) {
		if (task != null) {
			// Suspend and clear run even when the task was never registered; the remove is then a
			// no-op.
			task.attemptSuspend();
			task.clear();
			
			tasks.remove(task.getId());
		}
	}
	
	public final void finishAndSuspendTasks() {
		finishAndSuspendTasks(true);
	}
	
	private void finishAndSuspendTasks(boolean checkBackground) {
    	// Iterating a view of a synchronizedMap needs the map's own lock to avoid concurrent
    	// modification, which is why each loop here holds it.
    	synchronized (tasks) {
    		for (Task task : tasks.values()) {
    			if (checkBackground && task.runInBackground()) {
    				LOG.debug(TaskBoss.class, "Letting " + task.getId() + " run in the background.");
    				
    			} else {
    				task.attemptSuspend();
    			}
    			
				if (task instanceof AbstractPurgingCache.PurgeTask) {
					((AbstractPurgingCache.PurgeTask) task).setBackground(true);
				}
    		}
    	}		
	}
	
	public final void finishAndClearTasks() {
		// Passing false suspends background tasks too, so every task is stopped before being
		// cleared.
		finishAndSuspendTasks(false);
		
    	synchronized (tasks) {
    		for (Task task : tasks.values()) {
    			task.clear();
    		}
    	}
    	
    	tasks.clear();
	}
	
	public final void resumeTasks() {
    	synchronized (tasks) {
    		for (Task task : tasks.values()) {
				if (task instanceof AbstractPurgingCache.PurgeTask) {
					((AbstractPurgingCache.PurgeTask) task).setBackground(false);
				}

			   task.attemptRun();
    		}
    	}
	}
}
