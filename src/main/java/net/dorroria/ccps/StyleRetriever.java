package net.dorroria.ccps;

import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;

/**
 * Static utility class for retrieving <i>merged</i> styling information from the Styles object included in a view.
 */
public final class StyleRetriever {

	/**
	 * Retrieves (merged) styling and returns a Style object, or null if no styling.
	 * <p/>
	 * Class styling is performed first, in given order, followed by id styling.  <code>styleClass</code> may be a
	 * space-separated list of classes.
	 *
	 * @param id         the component id string
	 * @param styleClass the component styleClass string (or null)
	 * @param styles     full style data
	 * @return merged style object or null
	 */
	public static Style retrieveStyle(String id, String styleClass, StylesWrapper styles) {
		// Returns null when styles is null, or when styleClass is null and the id has no style; a
		// non-null styleClass always yields a Style, even if no class matched.
		Style s = null;
		if (styles != null) {
			if (styleClass != null) {
				s = new Style();
				String[] classes = styleClass.split(" ");
				// Classes merge left to right, so a later class overrides an earlier one field by
				// field.
				for (String aClass : classes) {
					String curClassStyle = aClass.trim();
					Style classStyle = styles.stylesByClass.get(curClassStyle);
					if (classStyle != null) {
						mergeStyles(s, classStyle);
					}
				}

			}
			// The id style merges last and so overrides every class style.
			if (id != null) {
				Style idStyle = styles.stylesById.get(id);
				if (idStyle != null) {
					if (s == null) {
						s = new Style();
					}
					mergeStyles(s, idStyle);
				}
			}
		}
		return s;
	}

	/**
	 * Copies only the fields newStyle sets into s; unset fields leave s unchanged.
	 */
	public static void mergeStyles(Style s, Style newStyle) {
		if (newStyle.horizontalAlignment != null) {
			s.horizontalAlignment = newStyle.horizontalAlignment;
		}
		if (newStyle.verticalAlignment != null) {
			s.verticalAlignment = newStyle.verticalAlignment;
		}
		if (newStyle.height != null) {
			s.height = newStyle.height;
		}
		if (newStyle.width != null) {
			s.width = newStyle.width;
		}
		// For the minimum sizes a negative value means unset, so 0 still overrides.
		if (newStyle.minHeight >= 0) {
			s.minHeight = newStyle.minHeight;
		}
		if (newStyle.minWidth >= 0) {
			s.minWidth = newStyle.minWidth;
		}
		if (newStyle.font != null) {
			s.font = newStyle.font;
		}
		if (newStyle.paddingLeft != null) {
			s.paddingLeft = newStyle.paddingLeft;
		}
		if (newStyle.paddingRight != null) {
			s.paddingRight = newStyle.paddingRight;
		}
		if (newStyle.paddingTop != null) {
			s.paddingTop = newStyle.paddingTop;
		}
		if (newStyle.paddingBottom != null) {
			s.paddingBottom = newStyle.paddingBottom;
		}
		if (newStyle.backgroundImage != null) {
			s.backgroundImage = newStyle.backgroundImage;
		}
		if (newStyle.textColor != null) {
			s.textColor = newStyle.textColor;
		}
		if (newStyle.secondaryTextColor != null) {
			s.secondaryTextColor = newStyle.secondaryTextColor;
		}
		if (newStyle.backgroundColor != null) {
			s.backgroundColor = newStyle.backgroundColor;
		}
		if (newStyle.cornerRadii != null) {
			s.cornerRadii = newStyle.cornerRadii;
		}
		if (newStyle.bgPaddingLeft != null) {
			s.bgPaddingLeft = newStyle.bgPaddingLeft;
		}
		if (newStyle.bgPaddingRight != null) {
			s.bgPaddingRight = newStyle.bgPaddingRight;
		}
		if (newStyle.bgPaddingTop != null) {
			s.bgPaddingTop = newStyle.bgPaddingTop;
		}
		if (newStyle.bgPaddingBottom != null) {
			s.bgPaddingBottom = newStyle.bgPaddingBottom;
		}
		if (newStyle.border != null) {
			// Border is applied through its setter rather than by direct assignment.
			s.setBorder(newStyle.border);
		}
	}
}
