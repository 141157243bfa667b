/*
 * Common base for events; it adds only a fixed serialization version.
 */
package net.dorroria.ccps.events;

import java.io.Serializable;

public abstract class Event implements Serializable {
	private static final long serialVersionUID = 723114286085527138L;
}
