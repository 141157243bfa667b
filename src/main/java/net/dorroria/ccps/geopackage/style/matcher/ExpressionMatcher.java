/*
 * Contract for testing whether a single GeoPackage feature satisfies a match condition.
 */
package net.dorroria.ccps.geopackage.style.matcher;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;

public interface ExpressionMatcher {
    boolean matchesFeature(GeoPackageFeature geoPackageFeature);
}
