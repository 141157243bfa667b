/*
 * Base for map features built from KML. Subclasses fill featureGeometry and featureStyle, which
 * getBufferedGeometry and getStyle return directly. Selection runs a script function whose id is
 * stored by setFeatureSelectedFunction. The features report no description and no fallback style,
 * and they are cacheable.
 */
package net.dorroria.ccps.kml;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FastRenderFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FunctionSelectFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.GeoImageFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.script.function.Functions;

public abstract class KmlFeature extends FastRenderFeature implements FunctionSelectFeature, GeoImageFeature {

	protected BufferedGeometry featureGeometry;

	protected Style featureStyle;

	/**
	 * getId returns this field unchanged, so the id is null until something assigns it.
	 */
	public String id;

	// For function-select feature
	private String featuredSelectedFunctionId;

	@Override
	public Style getFallbackStyle() {
		return null;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	@ScriptCallable	
	public CharSequence getDescription() {
		return null;
	}

	@Override
	public boolean isCacheable() {
		return true;
	}

	@Override
	public BufferedGeometry getBufferedGeometry() {
		return featureGeometry;
	}

	@Override
	public Style getStyle() {
		return featureStyle;
	}
	
	@Override
	@ScriptCallable	
	public void displayFeature() {
		// Selecting does nothing until a function id is set. The function is called with this
		// feature as its argument.
		if (featuredSelectedFunctionId != null) {
			Functions.callFunction(featuredSelectedFunctionId, this);
		}
	}
	
	@Override
	@ScriptCallable	
	public void setFeatureSelectedFunction(String functionId) {
		// A later call replaces the id, and null turns selection off.
		featuredSelectedFunctionId = functionId;
	}

}
