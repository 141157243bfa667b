package net.dorroria.ccps.geopackage.layers.filter;

import net.dorroria.ccps.ScriptCallable;

public final class FilterOperator {
   private String value;

   /**
    * Create a new FilterOperator instance
    * 
    * @param value the operator value as a string
    */
   public FilterOperator(String value) {
      this.value = value;
   }

   /**
    * Get the initialized operator value
    * <p>
    * <b>Script accessible</b>
    * 
    * @return filter operator value (such as '>=')
    */
   @ScriptCallable
   public final String getValue() {
      return value;
   }
}
