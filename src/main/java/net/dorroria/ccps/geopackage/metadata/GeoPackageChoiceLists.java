package net.dorroria.ccps.geopackage.metadata;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerMetadataScreen;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerTypeField;

public class GeoPackageChoiceLists {
   private static final Logger LOG = LoggerFactory.IMPL;
   private Map<String, List<Choice>> choiceLists;
   private Map<String, String> tableColumnChoices;

   static final class Choice {
      String name;
      String value;
   }

   GeoPackageChoiceLists(SQLiteDatabase db) {
      loadChoiceLists(db);
   }

   /**
    * Attempts to load choice lists stored in the GeoPackage sqllite database.
    * 
    * @param db a reference to the database connection.
    */
   private void loadChoiceLists(SQLiteDatabase db) {
      SQLiteCursor cursor = null;
      try {
         // choice lists are optional in GeoPackage, if they don't exist don't attempt to
         // query
         if (GeoPackageManager.hasTable(db, "gpkgext_choice_lists")) {
            /*
             * load definitions of choice lists and populate parsed results into memory for
             * later consumption by GeoPackage metadata.
             */
            cursor = db.rawQuery(
                  "select cl.name choice_list_name, clv.name choice_name, clv.value choice_value from gpkgext_choice_lists cl join gpkgext_choice_list_values clv on (clv.choice_list_id = cl.id)",
                  new String[0]);
            while (cursor.moveToNext()) {
               if (choiceLists == null) {
                  choiceLists = new HashMap<>();
               }
               String listName = cursor.getString(0);
               String choiceName = cursor.getString(1);
               String choiceValue = cursor.getString(2);
               Choice choice = new Choice();
               choice.name = choiceName;
               choice.value = choiceValue;
               List<Choice> choices = choiceLists.get(listName);
               if (choices == null) {
                  choices = new LinkedList<>();
                  choiceLists.put(listName, choices);
               }
               choices.add(choice);
            }
            cursor.close();
            /*
             * Load the definitions of fields to use choice lists, populate into memory for
             * use when marker types are parsed.
             */
            cursor = db.rawQuery(
                  "select clf.table_name, clf.column_name, cl.name choice_list_name from gpkgext_choice_list_fields clf join gpkgext_choice_lists cl on (cl.id = clf.choice_list_id)",
                  new String[0]);
            while (cursor.moveToNext()) {
               if (tableColumnChoices == null) {
                  tableColumnChoices = new HashMap<>();
               }
               String tableName = cursor.getString(0);
               String columnName = cursor.getString(1);
               String listName = cursor.getString(2);
               String key = (tableName + "." + columnName).toLowerCase();
               tableColumnChoices.put(key, listName);
            }
            /*
             * It's possible that choiceLists can be non-null and tableColumnsChoices is
             * null, but
             * that doesn't really make sense since the list without columns would never be
             * used/applied to anything.
             */
         }
      } catch (SQLException e) {
         LOG.error(GeoPackageChoiceLists.class, e.getMessage(), e);
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }

   /**
    * Iterates over the MarkerType fields and populates choices for fields that
    * should use choice lists.
    * 
    * @param markerType reference to a parsed marker type.
    * @param tableName  reference to the table used to define the layer.
    */
   final void populateChoices(MarkerType markerType, String tableName) {
      populateChoices(markerType.getFields(), tableName);
      List<MarkerMetadataScreen> screens = markerType.getMetadataScreens();
      if (screens != null) {
         for (MarkerMetadataScreen screen : screens) {
            populateChoices(screen.getFields(), tableName);
         }
      }
   }

   private void populateChoices(List<MarkerTypeField> fields, String tableName) {
      if (fields == null || fields.isEmpty()) {
         return;
      }
      if (tableColumnChoices != null && choiceLists != null) {
         /*
          * Iterates over MarkerTypeFields and tests for a choice list applied to the
          * table
          * and field name. If a choice list is found, the choices are set on the
          * MarkerTypeField.
          */
         for (MarkerTypeField field : fields) {
            String key = (tableName + "." + field.getKey()).toLowerCase();
            String list = tableColumnChoices.get(key);
            if (list != null) {
               List<Choice> choices = choiceLists.get(list);
               if (choices != null) {
                  field.clearChoices();
                  field.setChoicesFromGeoPackage();
                  for (Choice choice : choices) {
                     field.addChoice(choice.name, choice.value);
                  }
               }
            }
         }
      }
   }
}
