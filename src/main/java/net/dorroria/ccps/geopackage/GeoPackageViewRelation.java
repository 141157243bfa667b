package net.dorroria.ccps.geopackage;

/**
 * Ties a view to a table, optionally limited to rows whose column holds a value.
 */
public final class GeoPackageViewRelation {
    public String table;
    public String column;
    public String value;

    public GeoPackageViewRelation(long viewId, String table, String column, String value) {
        this.table = table;
        this.column = column;
        this.value = value;
    }

    public GeoPackageViewRelation(int groupId, String table, String definition) {
        this(groupId, table, "", "");
    }
}
