package net.dorroria.ccps.geopackage.metadata;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerTypeFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeopackageLayerMetadata {

   private static final Logger LOG = LoggerFactory.IMPL;
   private Map<String, MarkerType> markerTypes = new HashMap<>();
   private List<MetadataMapping> metadataMappings = new LinkedList<>();
   private GeoPackageChoiceLists choiceLists;
   private String tableName;

   /**
    * Query the GeoPackage for assigned metadata types, field schemas, and when
    * applicable static values.
    * 
    * @param db              reference to the SQL database connection.
    * @param layerIdentifier layer identifier.
    * @param tableName       table used to define the layer.
    */
   public GeopackageLayerMetadata(SQLiteDatabase db, String layerIdentifier, String tableName) {
      this.tableName = tableName;
      try {
         loadMarkerTypes(db, layerIdentifier);
         choiceLists = new GeoPackageChoiceLists(db);
      } catch (SQLException e) {
         LOG.error(GeopackageLayerMetadata.class, e.getMessage(), e);
      }
   }

   private void loadMarkerTypes(SQLiteDatabase db, String layerIdentifier) throws SQLException {
      try {
         // Metadata is optional, if no mappings are provided don't waste time attempting
         // to query
         if (GeoPackageManager.hasTable(db, "gpkg_metadata_types")) {
            SQLiteCursor cursor = null;
            try {
               /*
                * Parses the field schema of each metadata type assigned to the layer and
                * populates it into a marker type definition.
                */
               cursor = db.rawQuery(
                     "select mt.type_name, mt.form_definition from gpkg_metadata_types mt join gpkg_layer_metadata_types lmt on (lmt.metadata_type = mt.type_name) where lmt.layer_identifier = ?",
                     new String[] { layerIdentifier });
               while (cursor.moveToNext()) {
                  String typeName = cursor.getString(0);
                  String formDef = cursor.getString(1);
                  JSONObject obj = new JSONObject();
                  obj.put("type", typeName);
                  if (formDef != null) {
                     try {
                        JSONArray formDefObj = new JSONArray(formDef);
                        obj.put("fields", formDefObj);
                     } catch (Throwable t) {
                        LOG.error(GeopackageLayerMetadata.class, t.getMessage(), t);
                     }
                  }
                  MarkerType mt = new MarkerType();
                  mt.populateFromJSON(obj);
                  markerTypes.put(typeName, mt);

               }
               cursor.close();
               /*
                * Load the map of metadata mappings from feature to metadata field or static
                * values.
                */
               cursor = db.rawQuery(
                     "select metadata_type, feature_column, metadata_field, static_value from gpkg_layer_metadata_mappings where layer_identifier = ?",
                     new String[] { layerIdentifier });
               while (cursor.moveToNext()) {
                  MetadataMapping mapping = new MetadataMapping();
                  mapping.metadataType = cursor.getString(0);
                  mapping.featureColumn = cursor.getString(1);
                  mapping.metadataField = cursor.getString(2);
                  mapping.staticValue = cursor.getString(3);
                  metadataMappings.add(mapping);
               }
            } finally {
               if (cursor != null) {
                  cursor.close();
               }
            }
         }
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   /**
    * Get an iterable collection of metadata types.
    * <p>
    * <b>Script accessible</b>
    * 
    * @return a collection of parsed marker types.
    */
   @ScriptCallable
   public Collection<MarkerType> getMarkerTypes() {
      List<MarkerType> markerTypeList;
      if (markerTypes.isEmpty()) {
         markerTypeList = new LinkedList<>();
      } else {
         markerTypeList = new LinkedList<>();
         /*
          * The factory's marker type of the same name, when there is one, replaces the
          * marker type read from the GeoPackage.
          */
         Iterator<MarkerType> it = markerTypes.values().iterator();
         MarkerType markerType;
         while (it.hasNext()) {
            markerType = it.next();
            MarkerType defaultType = MarkerTypeFactory.Factory.getMarkerTypeByName(markerType.getTypeName());
            if (defaultType != null) {
               markerType = defaultType.clone();
            }
            if (choiceLists != null) {
               choiceLists.populateChoices(markerType, tableName);
            }
            markerTypeList.add(markerType);
         }
      }
      return markerTypeList;
   }

   /**
    * Get static values which should be applied to a feature column, based on the
    * metadata type.
    * 
    * @param metadataType the metadata type assigned to the layer or a specific
    *                     feature.
    * @return returns a map of column names and static values.
    */
   public final Map<String, String> getStaticColumnValues(String metadataType) {
      return getStaticValues(metadataType, false);
   }

   /**
    * Get static values which should be applied to a record details auxiliary
    * metadata field, based on the metadata type.
    * 
    * @param metadataType the metadata type assigned to the layer or a specific
    *                     feature.
    * @return returns a map of metadata feild names and static values.
    */
   public final Map<String, String> getStaticAuxiliaryValues(String metadataType) {
      return getStaticValues(metadataType, true);
   }

   private Map<String, String> getStaticValues(String metadataType, boolean aux) {
      Map<String, String> staticValues = new HashMap<>();
      for (MetadataMapping mapping : metadataMappings) {
         /*
          * Skip mappings without a metadata field (when asking for auxiliary values) or
          * without a feature column (when asking for columns), mappings without a
          * static value, and mappings whose metadata type, if set, differs from the
          * one passed in.
          */
         if ((aux && mapping.metadataField == null)
               || ((aux == false) && mapping.featureColumn == null)
               || (mapping.staticValue == null)
               || ((mapping.metadataType != null && mapping.metadataType.equals(metadataType) == false))) {
            continue;
         }
         String staticVal = mapping.staticValue;
         // Replace the %UUID% placeholder with a random UUID
         if (staticVal.contains("%UUID%")) {
            staticVal = staticVal.replace("%UUID%", UUID.randomUUID().toString());
         }
         staticValues.put((aux ? mapping.metadataField : mapping.featureColumn), staticVal);
      }
      return staticValues;
   }

   /**
    * Rethrows any throwable, checked or not, without wrapping it.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private final class MetadataMapping {
      String metadataType;
      String featureColumn;
      String metadataField;
      String staticValue;
   }

}
