package net.dorroria.ccps.kml.obj;

/**
 * This element defines how an icon is rendered in the Earth browser. 
 * The <href> child of <Icon> defines the path to the image to use as the icon. 
 * If unspecified, this element inherits the properties of the parent Style.
 * The placemark with an icon can also display a scale and heading. The scale 
 * and heading specified in the <IconStyle> are combined with the scale 
 * and heading specified in the <Placemark>. The <colorMode> child of <IconStyle> lets 
 * you choose whether the <color> property is applied to the icon image (normal) or to the 
 * pushpin (random). 
 *
 */
public final class IconStyle {
	/**
	 * Hotspot coordinates are primitives defaulting to 0, while scale and heading are boxed, so
	 * null tells an absent value apart from 0.
	 */
	public float hotspotX;
	public float hotspotY;
	public Icon icon;
	public Float scale;
	public Float heading;
	public String hotspotXUnits;
	public String hotspotYUnits;
	public String color;
	public String colorMode;
	
	public IconStyle() {
		// Empty constructor
	}
}
