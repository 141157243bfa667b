/*
 * Delivers events to registered listeners asynchronously through a shared thread pool. Listeners
 * sit in a static map keyed by the name of the event class they were built with. Firing an event
 * walks from its runtime class up through each superclass that is still an Event, and queues one
 * task per listener at each level. Each task finds a processEvent method by reflection and invokes
 * it, logging instead of throwing on failure.
 */
package net.dorroria.ccps.events;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

@SuppressWarnings({"rawtypes", "unchecked"})
public class EventManager {
	private static final Logger LOG = LoggerFactory.IMPL;

	private static final Map<String, Set<EventListener<? extends Event>>> listeners =
			 new HashMap<String, Set<EventListener<? extends Event>>>();
			
	// Runs 3 core threads and adds threads up to 20 only once the 1000-slot queue is full; extra
	// threads end after 30 idle seconds. When both limits are reached, CallerRunsPolicy runs the
	// task on the firing thread, so fireEvent then blocks.
	private static ExecutorService eventThreadPool =
			 new ThreadPoolExecutor(3, 20, 30, TimeUnit.SECONDS,
							  new LinkedBlockingQueue<Runnable>(1000),
							  new IncrementingIDThreadFactory("EventManager-"),
							  new ThreadPoolExecutor.CallerRunsPolicy());

	private static EventManager instance = null;

	@ScriptCallable
	public static EventManager getInstance() {
		if (instance == null) {
			synchronized (EventManager.class) {
				// Checked again inside the lock so that two racing callers create only one
				// manager.
				if (instance == null) instance = new EventManager();
			}
		}

		return instance;
	}

	private EventManager() {
	}

	@ScriptCallable
	public void registerListener(EventListener<? extends Event> listener) {
		synchronized (listeners) {
			// A listener added twice stays only once in its set.
			Set<EventListener<? extends Event>> listenerSet = listeners.get(listener.clazz.getName());
			if (listenerSet == null) {
				listenerSet = new HashSet<EventListener<? extends Event>>();
				listeners.put(listener.clazz.getName(), listenerSet);
			}
			listenerSet.add(listener);
		}
	}

	@ScriptCallable
	public void unregisterListener(EventListener<? extends Event> listener) {
		synchronized (listeners) {
			// Removes the listener from every bucket, so the caller need not know its event class;
			// empty sets stay in the map.
			for (Set set : listeners.values()) {
				set.remove(listener);
			}
		}
	}

	public final void fireEvent(Event event) {
		Class<? extends Event> eventClass = event.getClass();
		// Notify listeners of the event's class and of each Event superclass
		do {
			String className = eventClass.getName();
			// The bucket is copied under the lock so tasks are queued without holding it.
			Set<EventListener<? extends Event>> listenerSet = new HashSet<EventListener<? extends Event>>();
			Set<EventListener<? extends Event>> classSet;
			synchronized (listeners) {
				classSet = listeners.get(className);
				if (classSet != null) listenerSet.addAll(classSet);
			}
			for (EventListener<? extends Event> listener : listenerSet) {
				eventThreadPool.execute(new ProcessEventRunnable(listener, event, className));
			}
			Class superClass = eventClass.getSuperclass();
			try {
				// For a direct subclass of Event, listeners for that class and then for Event are
				// notified; Object fails asSubclass and ends the walk.
				superClass.asSubclass(Event.class);
				eventClass = superClass;
			} catch (ClassCastException cce) {
				eventClass = null;
			}
		} while (eventClass != null);
	}

	private final class ProcessEventRunnable implements Runnable {
		private EventListener<? extends Event> listener;
		private Event event;
		private String clazz;

		private ProcessEventRunnable(EventListener<? extends Event> listener, Event event, String clazz) {
			this.listener = listener;
			this.event = event;
			this.clazz = clazz;
		}

		public final void run() {
			Method method = null;
			Class<?> listenerClass = listener.getClass();
			// Find the most specific processEvent method along both class hierarchies
			try {
				do {
					Class<?> eventClass = Class.forName(this.clazz);
					do {
						try {
							// A missing overload throws and is ignored, so the search moves on to
							// the next class.
							method = listenerClass.getDeclaredMethod("processEvent", eventClass);
						} catch (Throwable t) {
						}
						if (method != null) break;
						eventClass = eventClass.getSuperclass();
					} while (eventClass != null);
					if (method != null) break;
					listenerClass = listenerClass.getSuperclass();
				} while (listenerClass != null);
			} catch (Throwable t) {
				method = null;
			}
			if (method == null) {
				LOG.error(EventManager.class,
						 "Unable to forward event (" + event.getClass() + ") to listener " + listener.getClass());
			} else {
				try {
					// Needed to call methods of non-public listener classes, such as anonymous
					// ones.
					method.setAccessible(true);
					method.invoke(listener, event);
				} catch (Throwable t) {
					// A failing listener is only logged, so it does not stop the others.
					LOG.error(EventManager.class, t.getMessage(), t);
				}
			}
		}
	}
}
