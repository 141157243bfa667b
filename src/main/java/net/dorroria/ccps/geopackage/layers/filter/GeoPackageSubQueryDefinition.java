/*
 * Groups filter definitions so their conditions act as one parenthesized term inside a larger
 * where clause. Children keep their insertion order, and their fragments are concatenated as they
 * are. Each child after the first must supply its own leading logic keyword.
 */
package net.dorroria.ccps.geopackage.layers.filter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;

public final class GeoPackageSubQueryDefinition implements GeoPackageFilterDefinition {
   private List<GeoPackageFilterDefinition> definitions = new ArrayList<>();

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
      // Unlike getWhere, this result is not wrapped in parentheses, and an empty concatenation
      // gives a null where clause.
      Set<String> columns = new LinkedHashSet<>();
      StringBuilder sql = new StringBuilder();
      for (GeoPackageFilterDefinition definition : definitions) {
         columns.addAll(definition.getColumns());
         sql.append(definition.getWhere());
      }
      return new GeoPackageExtendedQuery(sql.toString().isEmpty() ? null : sql.toString(), columns);
   }

   @Override
   public final Set<String> getColumns() {
      // Column names are unioned across children, so duplicates collapse and first-seen order is
      // kept.
      Set<String> columns = new LinkedHashSet<>();
      for (GeoPackageFilterDefinition definition : definitions) {
         columns.addAll(definition.getColumns());
      }
      return columns;
   }

   @Override
   public final String getWhere() {
      // The parentheses make the group bind as one term, so children "a = 1" and " OR b = 2" give
      // "(a = 1 OR b = 2)"; with no children the result is "()".
      StringBuilder sql = new StringBuilder("(");
      for (GeoPackageFilterDefinition definition : definitions) {
         sql.append(definition.getWhere());
      }
      sql.append(")");
      return sql.toString();
   }

   public final void addDefinitions(List<GeoPackageFilterDefinition> sub) {
      definitions.addAll(sub);
   }

   public final void addDefinition(GeoPackageFilterDefinition sub) {
      definitions.add(sub);
   }

}
