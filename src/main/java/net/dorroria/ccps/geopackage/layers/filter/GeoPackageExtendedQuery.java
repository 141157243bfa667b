package net.dorroria.ccps.geopackage.layers.filter;

import java.util.HashSet;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;

public final class GeoPackageExtendedQuery {
   /**
    * The where clause for the query
    */
   private String where;
   /**
    * The set of columns needed for the filter to work
    */
   public Set<String> columns;

   /**
    * Create a new query with a where clause and distinct set of needed columns
    * 
    * @param where   where clause
    * @param columns columns
    */
   public GeoPackageExtendedQuery(String where, Set<String> columns) {
      this.setWhere(where);
      this.columns = columns;
   }

   public GeoPackageExtendedQuery() {
   }

   /**
    * Retrieve the where clause to be used for the filter
    * <p>
    * <b>Script accessible</b>
    * 
    * @return the where clause
    */
   @ScriptCallable
   public final String getWhere() {
      return where;
   }

   /**
    * Set the where clause to be used for filtering
    * <p>
    * <b>Script accessible</b>
    * 
    * @param where where clause(s)
    */
   @ScriptCallable
   public final void setWhere(String where) {
      this.where = where;
   }

   /**
    * Add a column to the filter
    * <p>
    * <b>Script accessible</b>
    * 
    * @param column (added to the collection of needed columns for the filter)
    */
   @ScriptCallable
   public final void addColumn(String column) {
      if (columns == null) {
         columns = new HashSet<>();
      }
      columns.add(column);
   }

   @Override
   public final int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((columns == null) ? 0 : columns.hashCode());
      result = prime * result + ((where == null) ? 0 : where.hashCode());
      return result;
   }

   @Override
   public final boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (getClass() != obj.getClass()) {
         return false;
      }
      GeoPackageExtendedQuery other = (GeoPackageExtendedQuery) obj;
      if (columns == null) {
         if (other.columns != null) {
            return false;
         }
      } else if (!columns.equals(other.columns)) {
         return false;
      }
      if (where == null) {
         if (other.where != null) {
            return false;
         }
      } else if (!where.equals(other.where)) {
         return false;
      }
      return true;
   }

}
