/*
 * Static entry point that forwards skin creation to the implementation in IMPL. IMPL must be
 * assigned before getSkin is called, and platform subclasses choose the concrete Skin type.
 */
package net.dorroria.ccps.obj.skin;

import java.util.List;

import net.dorroria.ccps.obj.style.Style;

public abstract class SkinFactory {
	public static SkinFactory IMPL;
	public static Skin getSkin(String name, String description, List<Style> styles,
							   boolean usesDarkButtons, boolean isDefault) {
		return IMPL._getSkin(name, description, styles, usesDarkButtons, isDefault);
	}

	protected abstract Skin _getSkin(String name, String description,
	                                 List<Style> styles, boolean usesDarkButtons,
									 boolean isDefault);
}
