/*
 * Lets scripts build a map-overlay feature Style from stroke colour, opacity and weight and fill
 * colour and opacity, all passed straight to its constructor.
 */
package net.dorroria.ccps.script;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

public class StyleFactory {

	@ScriptCallable
	public static Style createStyle(String strokeColorStr, Double strokeOpacity, Double strokeWeight,
		String fillColorStr, Double fillOpacity) {
		return new Style(strokeColorStr, strokeOpacity, strokeWeight, fillColorStr, fillOpacity);
	}

}
