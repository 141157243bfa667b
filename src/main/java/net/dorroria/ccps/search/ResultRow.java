package net.dorroria.ccps.search;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;

/**
 * One row of a search result. SearchResult points it back at the runner that produced it.
 */
public abstract class ResultRow {
	public CharSequence name;
	public CharSequence description;
	public Geometry geometry;
	SearchRunner runner;

	@ScriptCallable
	public CharSequence getName() {
		return name;
	}

	@ScriptCallable
	public CharSequence getDescription() {
		return description;
	}
}
