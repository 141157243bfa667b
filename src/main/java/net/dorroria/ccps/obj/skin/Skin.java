/*
 * A named set of styles keyed by SkinStyles, plus dark-button and default flags. Subclasses must
 * fill styleMap, because getStyle reads it directly.
 */
package net.dorroria.ccps.obj.skin;

import java.util.HashMap;

import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;

public abstract class Skin {
	protected HashMap<SkinStyles, Style> styleMap;
	public String name;
	public String description;
	public boolean darkButtons;
	public boolean def;
	
	protected Skin(String name, String description, boolean usesDarkButtons, boolean isDefault) {
		this.name = name;
		this.description = description;
		this.darkButtons = usesDarkButtons;
		this.def = isDefault;
	}

	public final Style getStyle(SkinStyles skinStyle) {
		// Returns null when the skin defines no style for that key.
		return styleMap.get(skinStyle);
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality and hashCode use only the name, so two skins with the same name collapse into
		// one entry in a set or map.
		return o instanceof Skin ? name.equals(((Skin)o).name) : false;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * Creates a default skin with empty styles.
	 * @return Default Skin.
	 */
	public static Skin createDefaultSkin() {
		// Anonymous subclass because Skin is abstract; the empty map makes every getStyle call
		// return null.
		Skin skin = new Skin("Default", "Default Skin", false, true) { };
		skin.styleMap = new HashMap<SkinStyles, Style>();
		return skin;
	}
}
