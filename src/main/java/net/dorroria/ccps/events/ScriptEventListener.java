/*
 * Lets scripts create an event listener from an event class name and the name of a script function
 * to call for each event.
 */
package net.dorroria.ccps.events;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.loadables.CCPSLoadableFinder;
import net.dorroria.ccps.script.lua.ReflectionCache;

public class ScriptEventListener {
	private static final Logger LOG = LoggerFactory.IMPL;

	@ScriptCallable
	public static EventListener<?> createEventListener(String eventClass, final String functionName) {
		EventListener<?> listener = null;
		String ccpsPackage = CCPSLoadableFinder.getPackage(eventClass);
		// A name that cannot be resolved only logs an error, and null is returned.
		if (ccpsPackage == null) {
			LOG.error(ScriptEventListener.class, "Class '" + eventClass + "' not a valid loadable");
		} else {
			try {
				// The short name is qualified with its found package, e.g. "Foo" in package p
				// becomes "p.Foo".
				Class<Event> clazz =
						 (Class<Event>) ReflectionCache.getClass(ccpsPackage + "." + eventClass);
				listener = new EventListener<Event>(clazz) {
					@Override
					public final void processEvent(Event event) {
						Functions.callFunction(functionName, event);
					}
				};
			} catch (Throwable t) {
				LOG.error(ScriptEventListener.class, t.getMessage(), t);
			}
		}
		return listener;
	}
}
