/*
 * Skin that indexes the given styles by style class, keeping only styles whose class text exactly
 * matches a SkinStyles constant. A later style with the same class replaces an earlier one.
 */
package net.dorroria.ccps.obj.skin;

import java.util.HashMap;
import java.util.List;

import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;

public final class AndroidSkin extends Skin {
	protected AndroidSkin(String name, String description, List<Style> styles,
	                      boolean usesDarkButtons, boolean isDefault) {
		super(name, description, usesDarkButtons, isDefault);
		styleMap = new HashMap<SkinStyles, Style>();
		for (Style s : styles) {
			SkinStyles skinStyle = SkinStyles.fromString(s.styleClass);
			if (skinStyle != null) {
				styleMap.put(skinStyle, s);
			}
		}
	}
}
