/*
 * Holds one point on the map with its id, longitude, latitude, title, description and style, and
 * exposes them through the feature interfaces it implements. The only constructor is private and
 * takes no arguments. Selection is driven by scripts: setFeatureSelectedFunction stores a function
 * id, and displayFeature later calls that function with this feature, but only if an id was set.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.Comparator;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.script.function.Functions;

public class PointFeature extends AnimationFeature implements Comparable, Comparator, FunctionSelectFeature {
    private Integer id;
    private Double lon;
    private Double lat;
    private String title;
    private String featuredSelectedFunctionId;
    private String description;
    private Style style;

	@Override
	public int compare (Object o1, Object o2)
	{
		return ((PointFeature)o1).title.compareTo (((PointFeature)o2).title);
	}


	@Override
	public int compareTo (Object o)
	{
		// Compares the argument's title to this one's, so the natural ordering is descending by
		// title, the reverse of compare. A null title on either side throws NullPointerException.
		return ((PointFeature)o).title.compareTo (title);
	}
	@Override
	public CharSequence getDescription() {
		return description;
	}
	private PointFeature(){}
	@Override
	public Style getStyle() {
		return style;
	}
	@Override
	public Style getFallbackStyle() {
		return null;
	}

	@Override
	public boolean isDisplayable() {
		return true;
	}


	@Override
	public String getId() {
		// Throws NullPointerException while id is null.
		return id.toString();
	}


	@Override
	public CharSequence getTitle() {
		return title;
	}

	@Override
	public BufferedGeometry getBufferedGeometry() {
		// Builds a new geometry on every call: a Point at lon and lat with a buffer of 0.
		return new BufferedGeometry(
				new Point(null, lon, lat), 0);
	}

	@Override
	@ScriptCallable
	public void displayFeature() {
		if (featuredSelectedFunctionId != null) {
			Functions.callFunction(featuredSelectedFunctionId, this);
		}
	}

	@Override
	public void setFeatureSelectedFunction(String functionId) {
		this.featuredSelectedFunctionId = functionId;
	}

	@Override
	public boolean isCacheable() {
		return false;
	}

}
