package net.dorroria.ccps.geopackage.layers.filter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;

/**
 * A collection of filter definitions used to create a complete set of filters,
 * sub-queries, etc.
 *
 */
public final class GeoPackageFilter {
   public List<GeoPackageFilterDefinition> definitions = new ArrayList<>();

   /**
    * Add a filter definition to the set
    * 
    * @param filter the filter definition to add
    */
   public final void addDefinition(GeoPackageFilterDefinition filter) {
      definitions.add(filter);
   }

   /**
    * Get the collection of filter definitions as a query to be used to filter
    * features
    * <p>
    * <b>Script accessible</b>
    * 
    * @return extended query definition for filtering
    */
   @ScriptCallable
   public final GeoPackageExtendedQuery getQuery() {
      Set<String> columns = new LinkedHashSet<>();
      StringBuilder sql = new StringBuilder();
      for (GeoPackageFilterDefinition definition : definitions) {
         columns.addAll(definition.getColumns());
         sql.append(definition.getWhere());
      }
      return new GeoPackageExtendedQuery(sql.toString().isEmpty() ? null : sql.toString(), columns);
   }

   public final void clear() {
      definitions.clear();
   }
}
