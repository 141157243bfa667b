/*
 * Indexes a list of styles by component id and by style class. A style with both lands in both
 * maps, and a later duplicate key replaces the earlier style.
 */
package net.dorroria.ccps.obj.style;

import java.util.HashMap;
import java.util.List;

public final class StylesWrapper {

	public HashMap<String, Style> stylesById = new HashMap<String, Style>();
	public HashMap<String, Style> stylesByClass = new HashMap<String, Style>();
	public StylesWrapper(List<Style> styles) {
		for (Style style : styles) {
			if (style.compondentId != null) {
				stylesById.put(style.compondentId, style);
			}
			if (style.styleClass != null) {
				stylesByClass.put(style.styleClass, style);				
			}
		}
	}

}
