/*
 * A filter that exposes a where string and the column names it uses.
 */
package net.dorroria.ccps.geopackage.layers.filter;

import java.util.Set;

public interface GeoPackageFilterDefinition {
   String getWhere();

   Set<String> getColumns();
}
