/*
 * Reads the gridded-coverage ancillary row for an elevation layer from the layer's GeoPackage and
 * wraps it in a GriddedCoverageAncillaryMetadata. The row is matched by tile_matrix_set_name
 * against the layer's table name, and the overlay uses the result to decode raw tile values.
 */
package net.dorroria.ccps.geopackage.layers;

import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class GeoPackageElevationDAO
{
    private static final Logger LOG = LoggerFactory.IMPL;

    public GeoPackageElevationDAO()
    {
    }


    /**
     * Returns null if no row matches or if any exception is thrown; the exception is logged, not
     * rethrown. Only the first matching row is read.
     */
    public static GriddedCoverageAncillaryMetadata getGriddedCoverageAncillaryMetadata(GeoPackageLayer layer)
    {
        GriddedCoverageAncillaryMetadata result = null;

        SQLiteCursor cur = null;
        SQLiteDatabase db = null;
        try
        {
            db = GeoPackageManager.getInstance().getSQLiteDatabase(layer.getGeoPackageFile());
            cur = db.rawQuery("SELECT datatype, scale, offset, precision, data_null, data_missing " +
                            "FROM gpkg_2d_gridded_coverage_ancillary " +
                            "WHERE tile_matrix_set_name = ?",
                    new String[]{layer.getTableName()});
            if (cur.moveToNext())
            {

                String datatype = cur.getString(0);
                double scale = cur.getDouble(1);
                double offset = cur.getDouble(2);
                double precision = cur.getDouble(3);
                // data_null and data_missing are boxed and filled only when the column is not SQL
                // NULL, so a missing sentinel stays null instead of becoming a number.
                Double data_null = null;
                if (!cur.isNull(4))
                {
                    data_null = cur.getDouble(4);
                }
                Double data_missing = null;
                if (!cur.isNull(5))
                {
                    data_missing = cur.getDouble(5);
                }
                result = new GriddedCoverageAncillaryMetadata(layer.getTableName(),datatype,scale,offset,precision,data_null,data_missing);

            }
        } catch (Exception e)
        {
            LOG.error(GeoPackageElevationDAO.class, "Failed to getGriddedCoverageAncillaryMetadata: ", e);
        }
        finally
        {
            // Both handles are closed even after a failure; the null checks cover a failure before
            // the database or cursor was obtained.
            if (cur != null)
            {
                cur.close();
            }
            if (db != null)
            {
                db.close();
            }
        }
        return result;



    }



}
