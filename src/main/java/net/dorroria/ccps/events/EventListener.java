/*
 * Handles one event type; clazz decides which EventManager bucket holds it.
 */
package net.dorroria.ccps.events;

public abstract class EventListener<T extends Event> {
	Class<T> clazz;

	public EventListener(Class<T> clazz) {
		this.clazz = clazz;
	}

	public abstract void processEvent(T event);
}
