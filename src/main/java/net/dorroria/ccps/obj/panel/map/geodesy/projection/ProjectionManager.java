/*
 * Keeps the static registries behind client-side reprojection: groups of equivalent SRS codes,
 * geodetic datums keyed as EPSG codes, and UTM and UPS CRS tables. doReproject resolves each side
 * through getCRS and getGeodeticDatum, which try a direct key, then equivalent codes, then (for
 * datums) the datum of a found CRS. It caches one ReprojectOperation per source-target pair.
 * Identical or equivalent codes produce relabelled copies, and rings touching a UPS code are
 * refused.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.projection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.obj.panel.map.geodesy.CRS;
import net.dorroria.ccps.obj.panel.map.geodesy.Datum;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonDatums;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.UPS;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.UTM;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

/**
 * This is a simple internal manager for map projections that can be reconstructed on the client.
 * 
 * Polygons in polar projections are not reprojected here; that must be done on the server.
 *
 */
public final class ProjectionManager {

	/**
	 * The cache key is the hashCode of the lowercased "source-target" string, and an entry is
	 * added on the first use of each pair.
	 */
	private static final Map<Integer, ReprojectOperation> cachedOps = new HashMap<Integer, ReprojectOperation>();

	/**
	 * Each code maps to the other codes of its group, never to itself; see makeEquivalent.
	 */
	private static final Map<String, Set<String>> EQUIVALENT_SRS_MAP = new HashMap<String, Set<String>>();
	static {
		makeEquivalent(new String[] { "EPSG:4326", "EPSG:32663", "CRS:84", "SDO:4326", "SDO:8307"});
		makeEquivalent(new String[] {"EPSG:3857", "EPSG:3785", "EPSG:102100", "ESRI:102100", "ESRI:102113", "EPSG:900913" });
		makeEquivalent(new String[] {"EPSG:42304", "EPSG:3978", "EPSG:3979"});
	}
	
	private static Map<String, CRS> crsMap;
	private static Map<String, Datum> datumMap;
	/**
	 * Holds only the UPS zone codes; isPolar consults it.
	 */
	private static Set<String> polarCodes;

	static {
		Map<String, Datum> datums = new HashMap<String, Datum>();
		for (Datum datum : CommonDatums.values()) {
			// Keys take the form "EPSG:" plus the datum code, the same form that isGeodeticSRS and
			// toGeodetic build.
			datums.put("EPSG:" + datum.getCode(), datum);
		}
		Map<String, CRS> crsByCode = new HashMap<String, CRS>();
		Map<String, CRS> utmZones = UTM.generateUTM();
		Map<String, CRS> upsZones = UPS.generateUPS();
		crsByCode.putAll(utmZones);
		// UPS entries are added after UTM ones, so on a shared key the UPS CRS wins.
		crsByCode.putAll(upsZones);
		Set<String> upsCodes = new HashSet<String>();
		upsCodes.addAll(upsZones.keySet());
		polarCodes = upsCodes;
		crsMap = crsByCode;
		datumMap = datums;
	}

	/**
	 * Returns false for null. A match with "EPSG:" plus a common datum code, or with any code
	 * grouped as equivalent to one, gives true. The inner break leaves only the equivalence scan,
	 * but the result stays true.
	 */
	public static boolean isGeodeticSRS(final String srs) {
		boolean retValue = false;
		if (srs!=null) {
			for (Datum datum : CommonDatums.values()) {
				if(srs.equals("EPSG:" + datum.getCode())){ 
					 retValue = true;
					 break;
				}else{
					if(EQUIVALENT_SRS_MAP.containsKey("EPSG:" + datum.getCode())){
						for(String p: EQUIVALENT_SRS_MAP.get("EPSG:" + datum.getCode())){
							if(srs.equals(p)){
					    		retValue = true;
					    		break;
							}							
						}
					}    
				}
			}
		}
		return retValue;
	}

	public static Geometry toGeodetic(Geometry g) throws UnsupportedOperationException {
		if (g.getSrs() != null) {
			Datum d = getGeodeticDatum(g.getSrs().toString());
			// When no datum is found, the geometry goes to EPSG:4326; otherwise it goes to "EPSG:"
			// plus its own datum's code.
			String targetSRS = (d == null ? null : "EPSG:" + d.getCode());
			g = doReproject(g, targetSRS == null ? SRS.EPSG4326.toString() : targetSRS);
		}
		return g;
	}

	private static Datum getGeodeticDatum(final String srs) {
		Datum oResult = null;
		// Lookup order is a direct datum key, then the first equivalent code that is a datum key,
		// then the datum of the CRS from getCRS. The result is null if all of these fail.
		if (datumMap.containsKey(srs)) {
			oResult = datumMap.get(srs);
		} else {
			boolean bFound = false;
			if (EQUIVALENT_SRS_MAP.containsKey(srs)) {
				// Look for a equivalent known geodetic srs to be used in place of
				// the original one.
				Set<String> values = EQUIVALENT_SRS_MAP.get(srs);
				Iterator<String> itValues = values.iterator();
				while (itValues.hasNext() && !bFound) {
					final String curValue = itValues.next();
					if (datumMap.containsKey(curValue)) {
						oResult = datumMap.get(curValue);
						bFound = true;
					}
				}
			}

			if (!bFound) {
				CRS crs = getCRS(srs);
				oResult = (crs != null ? crs.getDatum() : null);
			}
		}
		return oResult;
	}

	public static Geometry doReproject(final Geometry g, String targetSRS)
			throws UnsupportedOperationException {
		Geometry geo = null;
		if (g == null) {
			geo = g;
		} else {
			// Rings are refused when either side is a UPS code. This runs before the null checks,
			// and a null target is simply not polar.
			if (g instanceof LinearRing
					&& ((g.getSrs() != null && isPolar(g.getSrs().toString())) || isPolar(targetSRS))) {
				throw new UnsupportedOperationException(
						"Polygon reprojection must be done on server to properly handle all edge cases");
			}
			if (crsMap == null) {
				throw new UnsupportedOperationException(
						"Projections are not loaded yet.");
			}
			if (targetSRS == null || g.getSrs() == null ) {
				throw new UnsupportedOperationException(
						"Null SRS conversion attempted.");
			}
	
			String srcCode = g.getSrs().toString();
		
			// Do not convert if SRS are equals or equivalent
			boolean bConvert = true;
			// Example: "EPSG:3857" to "EPSG:900913" share a group, so the geometry is cloned and
			// relabelled, not transformed. Case is ignored only for identical codes; the
			// equivalence test is case-sensitive.
			if (srcCode.equalsIgnoreCase(targetSRS)) {
				bConvert = false;
			} else if (EQUIVALENT_SRS_MAP.containsKey(srcCode)) {
				Set<String> values = EQUIVALENT_SRS_MAP.get(srcCode);
				bConvert = !values.contains(targetSRS);
			}
			if (bConvert) {				
				String srcStar = srcCode.toLowerCase(Locale.getDefault());
				String targetStar = targetSRS.toLowerCase(Locale.getDefault());
				Integer opRef = new StringBuilder(srcStar).append("-")
						.append(targetStar).toString().hashCode();
				ReprojectOperation op = cachedOps.get(opRef);
				if (op == null) {
					CRS sourceCRS = getCRS(srcCode);
					Datum sourceDatum = getGeodeticDatum(srcCode);
					// Each side needs a CRS or a datum. A side without a CRS skips its projection
					// step in ReprojectOperation and stays geodetic.
					if (sourceCRS == null && sourceDatum == null) {
						throw new UnsupportedOperationException("SRS "
								+ srcCode + " is not supported.");
					}
					CRS targetCRS = getCRS(targetSRS);
					Datum targetDatum = getGeodeticDatum(targetSRS);
					if (targetCRS == null && targetDatum == null) {
						throw new UnsupportedOperationException("SRS "
								+ targetSRS + " is not supported.");
					}
					op = new ReprojectOperation(sourceCRS, targetCRS,
							sourceDatum, targetDatum);
					cachedOps.put(opRef, op);

				}
				geo = op.apply(g);

				// For "AUTO:" targets the SRS stays as the operation's projection step set it.
				if (!targetSRS.startsWith("AUTO:")) {
					geo.setSrs(SRS.valueOf(targetSRS));
				}
			} else {
				geo = (Geometry) g.clone();
				geo.setSrs(SRS.valueOf(targetSRS));
			}
		}
		return geo;
	}

	/**
	 * Checks if the given SRS uses a polar projection that might be difficult to convert.
	 * @param targetSRS
	 */
	private static boolean isPolar(String targetSRS) {
		return polarCodes.contains(targetSRS);
	}

	/**
	 * Stores the given SRS codes as equivalent in our internal map.
	 * @param srss
	 */
	private static void makeEquivalent(String[] srss) {
		// Example: {A, B, C} stores A→{B, C}, B→{A, C} and C→{A, B}.
		for(int i = 0; i < srss.length; i++){
			Set<String> p = new HashSet<String>();
			for(int y = 0; y < srss.length; y++){
				if(i!=y){
					p.add(srss[y]);
				}
			}
			EQUIVALENT_SRS_MAP.put(srss[i], p);
		}
	}
	
	/**
	 * Returns the CRS for the specified srsCode (e.g. "EPSG:102100"). Returns null if not found in our map.
	 * @param srsCode
	 */
	public static CRS getCRS(final String srsCode) {
		CRS result = null;
		if (crsMap.containsKey(srsCode)) {
			result = crsMap.get(srsCode);
		} else {
			// Look for other synonymous codes
			if (EQUIVALENT_SRS_MAP.containsKey(srsCode)) {
				Set<String> values = EQUIVALENT_SRS_MAP.get(srsCode);
				Iterator<String> itValues = values.iterator();
				// Equivalents come from a HashSet, so when several are in crsMap the one chosen
				// depends on the set's iteration order.
				while (itValues.hasNext() && result == null) {
					final String aValue = itValues.next();
					if (crsMap.containsKey(aValue)) {
						result = crsMap.get(aValue);
					}
				}
			}
		}
		return result;
	}

}
