/*
 * Holds where a feature's data is kept in a GeoPackage: the file path, the table, the key column
 * and its value, and the column that holds the data.
 */
package net.dorroria.ccps.geopackage.layers;

public final class GeoPackageBlobFeatureData extends GeoPackageFeatureData {

	String gpkgPath;
	String tableName;
	String idColumn;
	String id;
	String dataColumn;

	public GeoPackageBlobFeatureData(String dataName, String gpkgPath, String tableName, String idColumn, String id, String dataColumn) {
		super(dataName, null);
		this.gpkgPath = gpkgPath;
		this.tableName = tableName;
		this.idColumn = idColumn;
		this.id = id;
		this.dataColumn = dataColumn;
	}
}
