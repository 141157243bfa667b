/*
 * Searches the features of the GeoPackage layers shown on the current map panel by keyword. It
 * first collects the layers of every enabled GeoPackage overlay. For each identifiable layer, it
 * loads the data columns if they are missing and builds a where clause with parallel bind values.
 * It loads the matching features, applies any style rules attached to them from the layer's style
 * package, and wraps each feature as a result row. It returns null when there is no displayed
 * panel or no layer to search.
 */
package net.dorroria.ccps.geopackage.search;

import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureOverlay;
import net.dorroria.ccps.geopackage.style.StylePackage;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.search.ResultRow;
import net.dorroria.ccps.search.SearchCriteria;
import net.dorroria.ccps.search.SearchResult;
import net.dorroria.ccps.search.SearchRunner;

/**
 * Searches among the features of open GeoPackage layers.
 */
public class GeoPackageFeatureRunner extends SearchRunner
{

    /**
     * Shared logger; used here only to report failures to open or read a layer's database.
     */
    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * Execute the search.
     *
     * @param searchCriteria The parameters to search for
     */
    @Override
    @SneakyThrows
    public final SearchResult executeSearch(SearchCriteria searchCriteria)
    {
        MapPanel mapPanel = MapPanel.getDisplayedMapPanel();
        if (mapPanel != null) {
            List<GeoPackageFeatureLayer> gpkgLayers = new LinkedList<>();
            for (Overlay overlay : mapPanel.getOverlays()) {
                // Disabled overlays are skipped, so their layers are never searched.
                if (overlay instanceof GeoPackageFeatureOverlay && ((GeoPackageFeatureOverlay) overlay).isEnabled()) {
                    gpkgLayers.addAll(((GeoPackageFeatureOverlay) overlay).getGeoPackageLayers());
                }
            }
            if (gpkgLayers.isEmpty()) {
                // With no layers there is nothing to search, so the result is null rather than an
                // empty result.
                return null;
            }
            List<ResultRow> resultRows = new LinkedList<>();
            for (GeoPackageFeatureLayer gpkgLayer : gpkgLayers) {

                // Layers that are not identifiable add no rows. If every layer is skipped, an
                // empty SearchResult is returned, not null.
                if (gpkgLayer.isIdentifiable()) {

                    //If the feature attributes that the user wants to see are not loaded already, load them now
                    if (!gpkgLayer.hasDataColumnsPopulated()) {
                        GeoPackage geoPackage = gpkgLayer.getGeoPackage();
                        // try-with-resources closes the database after the columns are read. A
                        // failure is only logged, and the search goes on with whatever columns the
                        // layer has.
                        try (SQLiteDatabase gpDatabase = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackage.getGeoPackageFile())) {
                            gpkgLayer.populateDataColumns(gpDatabase);
                        } catch (SQLException ex) {
                            LOG.error(GeoPackageFeatureRunner.class, ex.getMessage(), ex);
                        }
                    }

                    //Construct the query to filter by title and description if these columns are available
                    StringBuilder sb = new StringBuilder();
                    List<String> bindObjects = new LinkedList<>();
                    // Each ? in the clause gets the value at the same position in bindObjects, so
                    // the appends to the clause and the list must stay in step.
                    sb.append("where (feature.feature_id like ?");
                    // The feature id is matched by prefix only. Example: keyword "oak" binds
                    // "oak%" here and "%oak%" for the title and description columns.
                    bindObjects.add(new StringBuilder(String.valueOf(searchCriteria.getKeyword())).append("%").toString());
                    String titleCol = gpkgLayer.getTitleColumn();
                    if (titleCol != null) {
                        // Extra columns are OR'ed inside the parentheses opened above. Where a
                        // layer has neither column, the clause is just the id test.
                        sb.append(" or ft.").append(titleCol).append(" like ?");
                        bindObjects.add("%" + searchCriteria.getKeyword() + "%");
                    }
                    String descCol = gpkgLayer.getDescriptionColumn();
                    if (descCol != null) {
                        sb.append(" or ft.").append(descCol).append(" like ?");
                        bindObjects.add("%" + searchCriteria.getKeyword() + "%");
                    }
                    sb.append(")");

                    GeoPackageManager.AllFeatureInfo featureInfo = GeoPackageManager.getInstance()
                            .loadGeoPackageFeatureOverview(gpkgLayer, null, true, sb.toString(), bindObjects, null, null);
                    // Looked up once per layer and reused for every feature that layer returns.
                    StylePackage stylePackage = gpkgLayer.findStylePackage();

                    // Either check failing means no rows from this layer, but the loop goes on to
                    // the next layer.
                    if (featureInfo != null && featureInfo.features != null) {

                        //Check for style attached to this feature
                        for (GeoPackageManager.FeaturePointers featurePointers : featureInfo.features) {
                            GeoPackageFeature feature = featurePointers.feature;
                            for (GeoPackageManager.FlaggedLong flaggedLong : featurePointers.styleRuleIds) {
                                long styleID = flaggedLong.ruleId;
                                // Gives null when the rule id is not among the package's styles;
                                // that null is still passed on to updateStyle.
                                Style style = stylePackage.getAvailableStyle(styleID);
                                feature.updateStyle(feature.getRawId(), style);

                            }
                            // Each feature becomes one row, whether or not it had any style rules.
                            resultRows.add(new GeoPackageFeatureResult(feature));
                        }

                    }
                }
            }
            // Rows from all layers go into a single result, in layer order.
            return new SearchResult(resultRows, this);
        } else {
            return null;
        }
    }

    /**
     * A search result row tied to one GeoPackage feature; selecting the row opens that feature's
     * balloon on the map.
     */
    private final class GeoPackageFeatureResult extends ResultRow
    {

        private GeoPackageFeature feature;

        private GeoPackageFeatureResult(GeoPackageFeature feature)
        {
            this.feature = feature;
            this.name = feature.getTitle();
            this.description = feature.getDescription();
            BufferedGeometry bg = feature.getBufferedGeometry();
            if (bg != null) {
                // Left unset when the feature has no buffered geometry, so such rows carry no
                // geometry.
                this.geometry = bg.getGeometry();
            }
        }

        @ScriptCallable
        public final void rowSelected()
        {
            // Uses whichever map panel is displayed at selection time, not necessarily the one
            // that was searched.
            MapPanel.getDisplayedMapPanel().showBalloonForFeature(feature);
        }
    }

    @ScriptCallable
    public boolean shouldDisplayPinsOnMap()
    {
        // Result rows are not drawn as pins; a selected row is shown through the feature's balloon
        // instead.
        return false;
    }
}
