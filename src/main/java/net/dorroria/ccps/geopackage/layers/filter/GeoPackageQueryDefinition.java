/*
 * Turns one filter condition into a SQL where fragment made of an optional logic keyword, the
 * column name, the operator text and an encoded value clause. The operator text decides how many
 * values are read. Each value is either passed through as a number or quoted as a string literal.
 * Only the column's name is reported as a needed column.
 */
package net.dorroria.ccps.geopackage.layers.filter;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerFieldChoice;

import org.apache.commons.lang3.math.NumberUtils;

public final class GeoPackageQueryDefinition implements GeoPackageFilterDefinition {
   private GeoPackageDataColumns.DataColumn column;
   private FilterOperator operator;
   private MarkerFieldChoice field;
   private Collection<String> values;
   private LogicOperator logic;

   public GeoPackageQueryDefinition(GeoPackageDataColumns.DataColumn column, FilterOperator operator,
         MarkerFieldChoice field,
         Collection<String> values,
         LogicOperator logic) {
      this.column = column;
      this.operator = operator;
      this.field = field;
      this.values = values;
      this.logic = logic;
   }

   @Override
   public final String getWhere() {
      // Pieces are joined with single spaces, and a set logic keyword is padded on both sides so
      // fragments can be concatenated; logic AND, column age, operator >= and value 18 give " AND
      // age >= 18".
      StringBuilder where = new StringBuilder();
      where.append(logic == null ? "" : (" " + logic.name() + " "));
      where.append(column.getColumnName() + " ");
      where.append(operator.getValue() + " ");
      where.append(getEncodedValueClause());
      return where.toString();
   }

   private String getEncodedValueClause() {
      String value = null;
      Iterator<String> it = values.iterator();
      // BETWEEN is tested before IN and reads exactly the first two values, so 5 and 10 give "5
      // AND 10"; values must hold at least two, or next() throws NoSuchElementException.
      if (operator.getValue().toUpperCase().contains("BETWEEN")) {
         value = getEncodedValue(it.next()) + " AND " + getEncodedValue(it.next());
      } else if (operator.getValue().toUpperCase().contains("IN")) {
         // Any operator whose text contains IN, ignoring case, gets every value comma-joined in
         // parentheses, so a and 2 give "('a',2)".
         StringBuilder values = new StringBuilder("(");
         while (it.hasNext()) {
            values.append(getEncodedValue(it.next()));
            if (it.hasNext()) {
               values.append(",");
            }
         }
         values.append(")");
         return values.toString();
      } else {
         // Other operators read only the first value and ignore the rest; the values must not be
         // empty.
         value = getEncodedValue(it.next());
      }
      return value;
   }

   /**
    * Numbers are used as-is, anything else becomes a quoted SQL string literal.
    */
   private static String getEncodedValue(String value) {
      // Single quotes inside text are doubled, so O'Brien becomes 'O''Brien', while numeric text
      // such as 3.5 stays unquoted.
      return NumberUtils.isNumber(value) ? value : "'" + String.valueOf(value).replace("'", "''") + "'";
   }

   @Override
   public final Set<String> getColumns() {
      Set<String> columns = new LinkedHashSet<>();
      columns.add(column.getColumnName());
      return columns;
   }
}
