/*
 * Data holder for the visual properties of one component id or style class. Most fields are public
 * and boxed, so they may be null, while minWidth and minHeight default to -1. setBorder parses a
 * space-separated border shorthand into size, style and colour fields.
 */
package net.dorroria.ccps.obj.style;

import net.dorroria.ccps.obj.image.Image;

public final class Style {
	public String backgroundColor;
	public Image backgroundImage;
	public Integer bgPaddingBottom;
	public Integer bgPaddingLeft;

	public Integer bgPaddingRight;
	public Integer bgPaddingTop;
	public String border;
	public String borderColor;
	public Double borderSize;
	private String borderStyle;
	public String compondentId;

	public Double cornerRadii;
	public Font font;
	public String height;
	public Alignment horizontalAlignment;
	public int minWidth = -1;
	public int minHeight = -1;

	public String paddingBottom;
	public String paddingLeft;
	public String paddingRight;
	public String paddingTop;
	public String secondaryTextColor;

	public String styleClass;
	public String textColor;

	public Alignment verticalAlignment;

	public String width;

	public final void setBorder(final String border) {
		this.border = border;
		if (border != null) {
			// Example: "2px dashed red" splits into 2px, which becomes borderSize 2.0 after
			// non-digit, non-dot characters are removed, then dashed as the style and red as the
			// colour.
			final String[] tokens = border.split("\\s+");
			for (String token : tokens) {
				token = token.trim();
				// A leading space makes split return an empty first token, which is skipped here.
				if (!token.equals("")) {
					// Any token starting with a digit counts as a size. Anything that is neither a
					// size nor one of the three style keywords becomes the colour, so if several
					// such tokens appear the last one wins. Fields not matched by the new string
					// keep their earlier values.
					if (token.matches("[0-9].*?")) {
						// cut off units (px, in, cm, etc)
						borderSize = Double.parseDouble(token.replaceAll("[^0-9.]", ""));
					} else if (token.equalsIgnoreCase("solid") || token.equalsIgnoreCase("dashed") || token.equalsIgnoreCase("dotted")) {
						borderStyle = token;
					} else {
						borderColor = token;
					}
				}
			}
		}
	}

}
