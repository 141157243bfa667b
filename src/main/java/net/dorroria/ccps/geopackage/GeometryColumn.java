package net.dorroria.ccps.geopackage;

/**
 * This class represents a record in the <code>gpkg_geometry_columns</code>
 * table of the GeoPackage specification.
 *
 */
public final class GeometryColumn {

    /**
     * A string designating the table that this GeometryColumn is associated
     * with.
     */
    @SuppressWarnings("unused")
    private String tableName;
    /**
     * a string representing the column name that the data resides in.
     */
    public String columnName;
    /**
     * The type of geometries in this column.
     */
    public String geometryType;
    /**
     * The spatial reference system ID of the data.
     */
    @SuppressWarnings("unused")
    private int srsId;

    /**
     * Constructs a <code>GeometryColumn</code> record.
     *
     * @param tableName the name of the table which the column represents.
     * @param columnName the name of the column which the information is
     * contained in.
     * @param geometryType The data type contained in this column.
     * @param srsId The ID of the spatial reference system to which this feature
     * applies to.
     */
    public GeometryColumn(String tableName,
            String columnName, String geometryType, int srsId) {
        // Values are stored as given, with no validation. In GeoPackage, srsId refers to an entry
        // in gpkg_spatial_ref_sys.
        this.tableName = tableName;
        this.columnName = columnName;
        this.geometryType = geometryType;
        this.srsId = srsId;
    }
}
