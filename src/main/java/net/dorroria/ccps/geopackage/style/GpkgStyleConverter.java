package net.dorroria.ccps.geopackage.style;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.feature.JSONStyleConverter;
import net.dorroria.ccps.obj.panel.map.overlay.feature.SVGStyleConverter;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

/**
 * Converts between Style objects and GeoPackage style table style descriptions.
 */
public final class GpkgStyleConverter
{

    /**
     * Converts style descriptions to Style objects and back, for SVG and JSON encodings only.
     */
    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * Use the given style description to instantiate a Style object.
     *
     * @param styleString information read from the GeoPackage file about a style to be applied
     * @param styleEncoding the encoding of the style description, SVG or JSON
     * @return a Style object constructed from the given style description, or null if the encoding is unsupported
     */
    public static Style createStyleFromText(String styleString, String styleEncoding)
    {
        // The encoding is compared without regard to case, so "svg" and "Json" are both accepted.
        // A null or unknown encoding is logged and null is returned rather than an exception being
        // thrown.
        Style newStyle = null;
        if ("SVG".equalsIgnoreCase(styleEncoding)) {
            newStyle = SVGStyleConverter.convert(styleString);
        } else if ("JSON".equalsIgnoreCase(styleEncoding)) {
            newStyle = JSONStyleConverter.convert(styleString);
        } else {
            LOG.error(GeoPackageStyleDao.class, "Unsupported style encoding: " + styleEncoding);
        }
        return newStyle;
    }

    /**
     * Use the given Style to instantiate a string description.
     *
     * @param style the style to describe
     * @param styleEncoding the encoding of the style description, SVG or JSON
     * @return the style description, or null if the encoding is unsupported
     */
    public static String createTextFromStyle(Style style, String styleEncoding)
    {
        String newStyle = null;
        if ("SVG".equalsIgnoreCase(styleEncoding)) {
            newStyle = SVGStyleConverter.convert(style);
        } else if ("JSON".equalsIgnoreCase(styleEncoding)) {
            newStyle = JSONStyleConverter.convert(style);
        } else {
            LOG.error(GeoPackageStyleDao.class, "Unsupported style encoding: " + styleEncoding);
        }
        return newStyle;
    }

}
