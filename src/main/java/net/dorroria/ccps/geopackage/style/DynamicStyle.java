package net.dorroria.ccps.geopackage.style;

import java.util.List;

import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

/**
 * Combines range information with style information to form a dynamic style.
 */
public final class DynamicStyle
{
    /**
     * The style associated with this dynamic style.
     */
    public Style style;
    /**
     * The minimum scale denominator associated with this dynamic style.
     */
    public double minScaleDenom;
    /**
     * The maximum scale denominator associated with this dynamic style.
     */
    public double maxScaleDenom;
    /**
     * The database ID of the associated DynamicStyleExpression.
     */
    int expressionId;
    /**
     * The style string associated with this dynamic style.
     */
    public String styleString;
    /**
     * The style encoding associated with this dynamic style.
     */
    public String styleEncoding;
    /**
     * A list of Dynamic Styles related to this one.
     */
    public List<DynamicStyle> subStyles;
}
