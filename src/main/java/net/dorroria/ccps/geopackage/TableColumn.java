package net.dorroria.ccps.geopackage;

/**
 * This class represents information for a column found in a GeoPackage file
 * table, including an indication of whether it is a primary key and whether it
 * has a feature UUID.
 *
 */
public final class TableColumn {

    /**
     * The name of the column.
     */
    public String columnName;
    /**
     * The name of the data type of the column.
     */
    public String dataType;
    /**
     * Indicates whether this column is a primary key column.
     */
    public boolean isPrimaryKey;
    /**
     * Indicates whether this column has a feature UUID.
     */
    public boolean hasFeatureUUID;

    /**
     * Constructs a <code>TableColumn</code> object.
     *
     * @param columnName the name of the column.
     * @param dataType the name of the data type of the column.
     * @param isPrimaryKey a flag that indicates whether the column is a primary
     * key column.
     * @param hasFeatureUUID a flag that indicates whether the column has a
     * feature UUID.
     */
    public TableColumn(String columnName, String dataType, boolean isPrimaryKey, boolean hasFeatureUUID) {
        // Values are stored as given, and nothing ties the two flags together. The fields are
        // public, so they can also change after construction.
        this.columnName = columnName;
        this.dataType = dataType;
        this.isPrimaryKey = isPrimaryKey;
        this.hasFeatureUUID = hasFeatureUUID;
    }
}
