/*
 * Lists the style slots a skin can define. Each slot has the style-class text used to name it and,
 * for some, the renderable class it applies to. Two static maps built once at class load allow
 * lookup by exact text or by a renderable's class, and the class lookup walks superclasses so
 * subclasses inherit their ancestor's slot.
 */
package net.dorroria.ccps.obj.style;

import java.util.EnumSet;
import java.util.HashMap;

import net.dorroria.ccps.obj.panel.LinearPanel;
import net.dorroria.ccps.obj.panel.listpanel.StyledListItemRenderable;
import net.dorroria.ccps.obj.screen.ScreenRenderer;
import net.dorroria.ccps.obj.widget.Button;
import net.dorroria.ccps.obj.widget.CheckBox;
import net.dorroria.ccps.obj.widget.ComboBox;
import net.dorroria.ccps.obj.widget.DateTimePicker;
import net.dorroria.ccps.obj.widget.Label;
import net.dorroria.ccps.obj.widget.Slider;
import net.dorroria.ccps.obj.widget.TextField;

/**
 * Maps styleclass text to skin styles, and render classes to skin styles.
 */
public enum SkinStyles {
    BUTTON("-button", Button.class),
    CHECKBOX("-checkbox", CheckBox.class),
    COMBOBOX("-combobox", ComboBox.class),
    DATETIME("-datetime", DateTimePicker.class),
    LABEL("-label", Label.class),
    LINEARPANEL("-linearpanel", LinearPanel.class),
    LISTGROUP_TITLEBAR("-listgroup-titlebar", null),
    LISTITEM("-listitem", StyledListItemRenderable.class),
    LISTITEM_BOOLEAN("-listitem-boolean", null),
    LISTITEM_RADIO("-listitem-radio", null),
    LISTPANEL("-listpanel", null),
    LOADING("-loading", null),
    SAMPLE("-sample", null),
    /**
     * Mapping ScreenRenderer here means fromClass on any renderer subclass yields SCREEN.
     */
    SCREEN("-screen", ScreenRenderer.class),
    SCREEN_TITLEBAR("-screen-titlebar", null),
    SLIDER("-slider", Slider.class),
    TEXTFIELD("-textfield", TextField.class),
    TEXTFIELD_LOGIN("LoginText-override", null),
    TEXTFIELD_LOGIN_LANDSCAPE("LoginTextLandscape-override", null);
    
	private final String text;
	private final Class<?> renderableClass;

    /**
     * Both maps are filled by the static block below, which runs after every constant has been
     * constructed.
     */
    private static HashMap<String, SkinStyles> textStyleMap = new HashMap<String, SkinStyles>();
    private static HashMap<Class<?>, SkinStyles> classStyleMap = new HashMap<Class<?>, SkinStyles>();
    static {
    	for (SkinStyles style : EnumSet.allOf(SkinStyles.class)) {
    		// The key is the dash-prefixed text because toString is overridden; name() would give
    		// BUTTON rather than -button.
    		textStyleMap.put(style.toString(), style);
    		// Constants with a null class have no renderable, so fromClass never returns them.
    		if (style.renderableClass != null)
    			classStyleMap.put(style.renderableClass, style);
    	}
    }

	SkinStyles(String text, Class<?> widgetClass) {
        this.text = text;
        this.renderableClass = widgetClass;
    }

    @Override
    public final String toString() {
       return this.text;
    }

    /**
     * Case-sensitive exact match that returns null for unknown text; AndroidSkin relies on this to
     * drop unrecognised styles.
     */
    public static SkinStyles fromString(String text) {
    	return textStyleMap.get(text);
    }
    
    /**
     * Walks up the class hierarchy until a mapped class is found.
     */
    public static SkinStyles fromClass(Class<?> widgetClass) {
    	// For example, an unmapped subclass of Slider climbs one level to Slider and yields
    	// SLIDER. A class with no mapped ancestor climbs past Object to null, where the loop stops
    	// and get(null) returns null.
    	while (!classStyleMap.containsKey(widgetClass) && widgetClass != null) {
    		widgetClass = widgetClass.getSuperclass();
    	}
    	return classStyleMap.get(widgetClass);
    }
}
