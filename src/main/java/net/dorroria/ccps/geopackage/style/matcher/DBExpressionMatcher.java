/*
 * Decides whether one feature satisfies a SQL condition by running the condition against that
 * feature's own row in its GeoPackage table. A match is reported only when the query returns a
 * row, and any database error is logged and counted as no match.
 */
package net.dorroria.ccps.geopackage.style.matcher;

import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class DBExpressionMatcher implements ExpressionMatcher {
    private static final Logger LOG = LoggerFactory.IMPL;
    private String matchExpr;

    public DBExpressionMatcher(String matchExpr) {
        this.matchExpr = matchExpr;
    }

    @Override
    public final boolean matchesFeature(GeoPackageFeature geoPackageFeature) {
        boolean matches = false;

        GeoPackageFeatureLayer geoPackageFeatureLayer = geoPackageFeature.getGeoPackageFeatureLayer();
        String tableName = geoPackageFeatureLayer.getTableName();
        String expr = matchExpr;
        String pkColumn = geoPackageFeatureLayer.getPkColumn();

        // The condition is wrapped in parentheses so an OR inside it stays bound to the key test:
        // with expr "a = 1 or b = 2", only the row whose key equals the feature id is examined.
        String sql = "select 0 from "+tableName+" where "+pkColumn+" = ? and ("+expr+")";

        // The feature id is bound as the single parameter, and try-with-resources closes the
        // cursor and then the database handle.
        try (SQLiteDatabase geoPackageDB = GeoPackageManager.getInstance().getSQLiteDatabase(geoPackageFeatureLayer.getGeoPackageFile()); SQLiteCursor cr = geoPackageDB.rawQuery(sql, new String[]{geoPackageFeature.getId()})) {
            if (cr.moveToNext()) {
                matches = true;
            }
        } catch (Exception ex) {
            LOG.error(DBExpressionMatcher.class, "Failed to run sql: "+sql, ex);
        }

        return matches;
    }
}
