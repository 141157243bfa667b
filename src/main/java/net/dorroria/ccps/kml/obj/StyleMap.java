package net.dorroria.ccps.kml.obj;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines an object that represents a KML style map.
 *
 */
public final class StyleMap {

	public static final class Pair {
		public String key;
		public String styleUrl;
		public Style style;

		public Pair() {
		}
	}
	
	public String id;
	/**
	 * Keyed by the pair's key text; pairs sharing a key, or having none, overwrite each other
	 * under one entry.
	 */
	public Map<String, Pair> pairs = new HashMap<>(); // Map a "normal" or "highlight" style key to a style
	
	public StyleMap(String id) {
		this.id = id;
	}	
}
