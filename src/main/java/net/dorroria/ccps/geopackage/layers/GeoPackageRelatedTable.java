package net.dorroria.ccps.geopackage.layers;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;

/**
 * This class is used to describe the relationships between tables in a
 * GeoPackage.
 */
public final class GeoPackageRelatedTable {

    /**
     * The name used for the relationship with another table. Defaults to
     * "Related Data".
     */
    public String relationName = "Related Data";
    /**
     * If this field is true then the related data should be samples of constant
     * value data such as code and meaning rows.
     */
    public boolean isConstantValue = false;
    /**
     * The name of the source table of the relation.
     */
    public String primaryTable;
    /**
     * The name of the column in the source table that is used as a foreign key
     * into the related table.
     */
    public String primaryColumn;
    /**
     * The name of the table that holds the target of the relationship.
     */
    public String foreignTable;
    /**
     * The name of the column in the foreign table that is used as a foreign key
     * into the table.
     */
    public String foreignColumn;
    /**
     * The structure of the related data, including columns and their
     * descriptions.
     */
    public GeoPackageDataColumns dataColumns;

    /**
     * The constructor creates the object and populates its variables.
     *
     * @param primaryTable  The name of the source table of the relation.
     * @param primaryColumn The name of the column in the source table that is
     *                      used as a foreign key into the related table.
     * @param foreignTable  The name of the table that holds the target of the
     *                      relationship.
     * @param foreignColumn The name of the column in the foreign table that is
     *                      used as a foreign key into the table.
     * @param gpkgDb        The GeoPackage that holds the related tables.
     */
    public GeoPackageRelatedTable(String primaryTable, String primaryColumn,
            String foreignTable, String foreignColumn, SQLiteDatabase gpkgDb) {
        // The fields stay public and mutable. The constructor only sets initial values, and
        // relationName keeps its default until a caller assigns it.
        this.primaryTable = primaryTable;
        this.primaryColumn = primaryColumn;
        this.foreignTable = foreignTable;
        this.foreignColumn = foreignColumn;
        // Column descriptions for foreignTable are read from gpkgDb now, so gpkgDb must be open
        // when this object is built. Later schema changes are not picked up by this object.
        dataColumns = new GeoPackageDataColumns(gpkgDb, foreignTable);
    }

    /**
     * Returns the name of the relation for this GeoPackageRelatedTable.
     *
     * @return Returns the name of the relation for this
     * GeoPackageRelatedTable.
     */
    @ScriptCallable
    public final String getRelationName() {
        return this.relationName;
    }
}
