/*
 * SkinFactory implementation that builds AndroidSkin instances once it is assigned to
 * SkinFactory.IMPL.
 */
package net.dorroria.ccps.obj.skin;

import java.util.List;

import net.dorroria.ccps.obj.style.Style;

public final class AndroidSkinFactory extends SkinFactory {
	@Override
	protected final Skin _getSkin(String name, String description, List<Style> styles,
								  boolean usesDarkButtons, boolean isDefault) {
		return new AndroidSkin(name, description, styles, usesDarkButtons, isDefault);
	}
}
