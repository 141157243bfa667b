package net.dorroria.ccps.obj.panel.map.geodesy.util;

import java.util.Locale;

public final class GeodesyUtils {

	/**
	 * Returns an EPSG code parsed from a string. The method finds the EPSG:
	 * identifier, and then gets the integer after the colon.
	 * 
	 * @param srs
	 * 		The Spatial Reference System as a string.
	 * @return epsgCode
	 * 		An int corresponding to the EPSG code, or -1 if none could be parsed.
	 */
	public static int getEPSGCode(String srs) {
		int epsgCode = -1;
		if ((srs != null)) {
			// The match ignores case and uses the first "EPSG:" found. Everything after the colon
			// must parse as one integer, so "EPSG:4326 " returns -1.
			int codeLoc = srs.toUpperCase(Locale.getDefault()).indexOf("EPSG:");
			if (codeLoc >= 0){
				if (srs.length() >= codeLoc + 5) {				
					String epsgString = srs.substring(codeLoc + 5);
					try {
						epsgCode = Integer.parseInt(epsgString);
					} catch(NumberFormatException nfe) {
						// Return -1 as a default.
					}
				}
			}
		}
		return epsgCode;				
	}
	
}
