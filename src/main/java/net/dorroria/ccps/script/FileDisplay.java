/*
 * Maps data types to MIME types and reports whether a data type names a GeoPackage file.
 */
package net.dorroria.ccps.script;

import net.dorroria.ccps.ScriptCallable;

public class FileDisplay  {

	protected static String getMimeType(String dataType) {
		if (dataType == null) {
			return null;
		}
		if (dataType.startsWith("image")) {
			dataType = "image/*";
		} else if (dataType.startsWith("video")) {
			dataType = "video/*";
		} else if (dataType.startsWith("audio")) {
			dataType = "audio/*";
		}
		return dataType;
	}

	@ScriptCallable
	public static boolean isGeoPackage(String dataType) {
		String mimeType = getMimeType(dataType);
		boolean geoPackage = false;
		if (mimeType != null) {
			if (mimeType.equalsIgnoreCase("application/vnd.ogc.gpkg")
					|| mimeType.equalsIgnoreCase("application/x-sgpkg")) {
				geoPackage = true;
			}
		} 
		
		return geoPackage;
	}

}
