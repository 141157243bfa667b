/*
 * Converts between Style and SVG-like attribute text of the form name="value", with pairs
 * separated by single spaces. Reading keeps the stroke, fill, opacity, scale and image attributes
 * and ignores any other name. Writing emits only the stroke, fill and image attributes, so opacity
 * and scale are lost on a round trip. Both directions map null to null.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorroria.ccps.ScriptCallable;

public class SVGStyleConverter {
	/**
	 * Style info in SVG format comes in the form stroke="#123456"
	 * 
	 * Thus the regex
	 */
	private static final Pattern PATTERN = 
			Pattern.compile("(.*?)=\"(.*?)\" ?");
	
	@ScriptCallable
	public static Style convert(String styleStr) {
		Style r;
		if (styleStr == null) {
			r = null;
		} else {
			r = new Style();
			r.supportsCollisionDetection = true;
			Matcher m = PATTERN.matcher(styleStr);
			// Each find takes the shortest name up to =" and the shortest quoted value, then one
			// optional space. For example stroke="#123456" stroke-width="2" gives stroke colour
			// "#123456" and stroke weight 2.0. A non-numeric value for a numeric attribute throws
			// NumberFormatException.
			while (m.find()) {
				String name = m.group(1);
				String value = m.group(2);
				if (name.equals("stroke-width")) {
					r.setStrokeWeight(Double.parseDouble(value));
				} else if (name.equals("stroke")) {
					r.setStrokeColor(value);
				} else if (name.equals("stroke-opacity")) {
					r.setStrokeOpacity(Double.parseDouble(value));
				} else if (name.equals("fill")) {
					r.setFillColor(value);
				} else if (name.equals("fill-opacity")) {
					r.setFillOpacity(Double.parseDouble(value));
				} else if (name.equals("opacity")) {
					r.imageOpacity = Double.parseDouble(value);
				} else if (name.equals("scale")) {
					r.setImageScale(Double.parseDouble(value));
				} else if (name.equals("image")) {
					r.imageRefId = Long.parseLong(value);
				}
			}
		}
		return r;
	}

	@ScriptCallable
	public static String convert(Style style) {
		String r;
		if (style == null) {
			r = null;
			
		} else {
			// Every appended attribute ends with a space, so the output is empty when none of the
			// listed values is set, and otherwise ends with a trailing space.
			StringBuilder sb = new StringBuilder();
			if (style.getStrokeWeight() != null) {
				sb.append("stroke-width=\"" + style.getStrokeWeight() + "\" ");
			}
			if (style.getStrokeColor() != null) {
				sb.append("stroke=\"" + style.getStrokeColor() + "\" ");
			}
			if (style.getStrokeOpacity() != null) {
				sb.append("stroke-opacity=\"" + style.getStrokeOpacity() + "\" ");
			}
			if (style.getFillColor() != null) {
				sb.append("fill=\"" + style.getFillColor() + "\" ");
			}
			if (style.getFillOpacity() != null) {
				sb.append("fill-opacity=\"" + style.getFillOpacity() + "\" ");
			}
			if (style.imageRefId != null) {
				sb.append("image=\"" + style.imageRefId + "\" ");
			}
			
			r = sb.toString();
		}
		return r;
	}
}
