/*
 * Registry of spatial reference systems, each identified by a code such as EPSG:3857 and kept in a
 * static map so valueOf hands out one instance per code or alias. Class loading fills the registry
 * in a fixed order: the named constants, then proj4 strings from epsg.txt into projMap, then
 * per-system metadata, projections and tile matrix sets from projections.txt, and finally the UTM
 * zones. Each instance carries an optional title, WKT and proj4 text, the Projection built from
 * them, and the bounds and preferred scales used by isValidGeometry.
 */
package net.dorroria.ccps.obj.panel.map.geometry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.CRSSpecifications;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Projection;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.ProjectionFactory;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.TileMatrixSet;

public class SRS {

	private static final Logger LOG = LoggerFactory.IMPL;
	/**
	 * Declared before the constants below because each constant's constructor registers itself
	 * here during static initialization; placed after them, the map would still be null.
	 */
	private static final Map<String, SRS> srsMap = new HashMap<String, SRS>();
	/**
	 * Maps an EPSG code string to its proj4 text, used as a fallback when a system has WKT but no
	 * proj4.
	 */
	private static final Map<String, String> projMap = new HashMap<String, String>();

	public final static SRS EPSG3857 = new SRS("EPSG:3857");
	public final static SRS EPSG26915 = new SRS("EPSG:26915");
	public final static SRS EPSG4326 = new SRS("EPSG:4326");
	public final static SRS EPSG32663 = new SRS("EPSG:32663");
	public final static SRS EPSG4978 = new SRS("EPSG:4978");
	public final static SRS EPSG4269 = new SRS("EPSG:4269");
	public final static SRS UTM_UPS = new SRS("AUTO:42001");
	public final static SRS UPS_NORTH = new SRS("EPSG:32661");
	public final static SRS UPS_SOUTH = new SRS("EPSG:32761");
	public final static SRS EPSG42101 = new SRS("EPSG:42101");
	public final static SRS IMAGE_PIXELS = new SRS("IMAGE_PIXELS");
	public final static SRS SCREEN_PIXELS = new SRS("SCREEN_PIXELS");
	public final static SRS NONE = new SRS("NONE");

	protected String id = null;
	protected String code;
	protected String[] parts;
	protected String title;
	protected String wkt;
	protected String proj4;
	protected ProjectionInfo projInfo;
	protected Projection pj;

	protected SRS() {
	}

	/**
	 * Keeps the last colon-separated part as id, so EPSG:3857 gets id 3857 and NONE gets id NONE,
	 * then registers the instance under its code.
	 */
	private SRS(String code) {
		this.code = code;
		parts = code.split(":");
		if (parts != null && parts.length > 0) {
			int idx = parts.length - 1;
			this.id = parts[idx];
		}
		if (code != null) {
			srsMap.put(code, this);
		}
	}

	static {
		populateProjDefinitions();

		InputStream projStream = null;
		try {
			projStream = SRS.class.getResourceAsStream("projections.txt");

			SRS curSrs = null;
			// projections.txt has an unindented line naming each system, followed by tab-indented
			// 'Key: value' lines; a system is finished when the next name or the end of the file
			// arrives.
			BufferedReader reader = new BufferedReader(new InputStreamReader(projStream));
			String curTileMatrixSetId = null;
			int curTileMatrixSetLevels = 0;
			double curTileMatrixSetScaleDenom = 0.0;
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					if (curSrs != null) {
						if (curTileMatrixSetId != null) {
							TileMatrixSet.addHardCodedTileMatrixSet(curTileMatrixSetId, curSrs, curTileMatrixSetLevels, curTileMatrixSetScaleDenom);
						}

						if (curSrs.pj == null && (curSrs.wkt != null || curSrs.proj4 != null)) {
							curSrs.pj = ProjectionFactory.createProjection(new CRSSpecifications(curSrs.wkt, curSrs.proj4));
						}
					}
					break;
				}

				if (line.trim().equals("")) {
				} else if (line.startsWith("\t") && curSrs != null) {
					// Limit 2 keeps any colons after the first inside the value.
					String[] sp = line.trim().split(":", 2);
					String key = sp[0];
					String value = sp[1].trim();

					if ("DisplayName".equals(key)) {
						curSrs.title = value;
					} else if ("Proj4".equals(key)) {
						curSrs.proj4 = value;
					} else if ("WKT".equals(key)) {
						curSrs.wkt = value;
					} else if ("Bounds".equals(key)) {
						// Commas and whitespace both separate the four numbers; any other count
						// leaves the bounds unset.
						String coords[] = value.replace(",", " ").split("\\s+");
						if (coords.length == 4) {
							Envelope bounds = new Envelope(curSrs, Double.parseDouble(coords[0]), Double.parseDouble(coords[1]), Double.parseDouble(coords[2]), Double.parseDouble(coords[3]));
							curSrs.projInfo.bounds = bounds;
						}

					} else if ("MinScale".equals(key)) {
						// MinScale is prepended and MaxScale appended, each multiplied by 0.00028;
						// MinScale 1000 followed by MaxScale 5000 gives [0.28, 1.4].
						if (curSrs.projInfo.preferredScales != null) {
							double[] scales = new double[curSrs.projInfo.preferredScales.length + 1];
							scales[0] = Double.parseDouble(value) * 0.00028;
							for (int i = 0; i < curSrs.projInfo.preferredScales.length; i++) {
								scales[i + 1] = curSrs.projInfo.preferredScales[i];
							}
							curSrs.projInfo.preferredScales = scales;
						} else {
							curSrs.projInfo.preferredScales = new double[]{Double.parseDouble(value) * 0.00028};
						}
					} else if ("MaxScale".equals(key)) {
						if (curSrs.projInfo.preferredScales != null) {
							double[] scales = new double[curSrs.projInfo.preferredScales.length + 1];
							for (int i = 0; i < curSrs.projInfo.preferredScales.length; i++) {
								scales[i] = curSrs.projInfo.preferredScales[i];
							}
							scales[scales.length - 1] = Double.parseDouble(value) * 0.00028;
							curSrs.projInfo.preferredScales = scales;
						} else {
							curSrs.projInfo.preferredScales = new double[]{Double.parseDouble(value) * 0.00028};
						}
					} else if ("TileMatrixSetId".equals(key)) {
						curTileMatrixSetId = value;
					} else if ("TileMatrixSetLevels".equals(key)) {
						curTileMatrixSetLevels = Integer.parseInt(value);
					} else if ("TileMatrixSetScaleDenominator".equals(key)) {
						curTileMatrixSetScaleDenom = Double.parseDouble(value);
					}
				} else {
					if (curSrs != null) {
						if (curTileMatrixSetId != null) {
							TileMatrixSet.addHardCodedTileMatrixSet(curTileMatrixSetId, curSrs, curTileMatrixSetLevels, curTileMatrixSetScaleDenom);
						}

						if (curSrs.pj == null && (curSrs.wkt != null || curSrs.proj4 != null)) {
							// A missing proj4 is looked up in projMap by the code, such as
							// EPSG:3857.
							if (curSrs.proj4 == null) {
								curSrs.proj4 = projMap.get(curSrs.code);
							}
							curSrs.pj = ProjectionFactory.createProjection(new CRSSpecifications(curSrs.wkt, curSrs.proj4));
						}
					}

					// valueOf returns the existing instance for a known code, so this block
					// updates a constant or an earlier system in place; its projection info is
					// reset, and the tile matrix values are cleared for the new block.
					curSrs = SRS.valueOf(line.trim());
					curSrs.projInfo = new ProjectionInfo();
					curTileMatrixSetId = null;
					curTileMatrixSetLevels = 0;
					curTileMatrixSetScaleDenom = 0.0;
				}
			}
		} catch (IOException e) {
			LOG.error(SRS.class, "Error reading projections.txt", e);
		} finally {
			try {
				if (projStream != null) {
					projStream.close();
				}
			} catch (IOException e) {
			}
		}

		// Runs last, so the UTM zone entries it builds replace any projection info that
		// projections.txt gave the same codes.
		UTM.buildUTM();
	}

	private static void populateProjDefinitions() {
		InputStream epsgProjStream = null;
		try {
			epsgProjStream = SRS.class.getResourceAsStream("epsg.txt");

			BufferedReader reader = new BufferedReader(new InputStreamReader(epsgProjStream));
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}

				if (line.trim().equals("")) {
					continue;
				}
				if (line.startsWith("#")) {
					continue;
				}

				// Each line holds a code and a proj4 string: '<3857> +proj=merc <>' gives key
				// EPSG:3857 and value '+proj=merc'. Lines with no '+proj', or with more than one,
				// are skipped.
				String[] pieces = line.split("\\+proj");
				if (pieces.length == 2) {
					String epsgCode = "EPSG:" + pieces[0].replace("<", "").replace(">", "").trim();
					String projString = "+proj" + pieces[1].replace("<>", "").trim();
					projMap.put(epsgCode, projString);
				}
			}
		} catch (IOException e) {
			LOG.error(SRS.class, "Error reading epsg porj file", e);
		} finally {
			try {
				if (epsgProjStream != null) {
					epsgProjStream.close();
				}
			} catch (IOException e) {
			}
		}

	}

	public final void setWKT(String wkt) {
		if (wkt != null) {
			this.wkt = wkt;
			// Fills proj4 from projMap only when it is absent, and builds the projection only
			// once; a later call changes wkt but keeps the first projection.
			if (proj4 == null && projMap.containsKey(code)) {
				proj4 = projMap.get(code);
			}
			if (pj == null) {
				pj = ProjectionFactory.createProjection(new CRSSpecifications(this.wkt, proj4));
			}
		}
	}

	public final String getId() {
		return id;
	}

	@ScriptCallable
	@Override
	public String toString() {
		return code;
	}

	public final Projection getPJ() {
		return pj;
	}

	@ScriptCallable
	public String getDisplayString() {
		return code + (title != null ? (" - " + title) : "");
	}

	@ScriptCallable
	public boolean isValidGeometry(Geometry geometry) {
		// Converts the geometry into this system first, then tests it against the bounds; with no
		// projection info or no bounds, every geometry passes.
		Geometry converted = Converter.convert(geometry, this);
		return (projInfo == null || projInfo.bounds == null) ? true : projInfo.bounds.contains(converted);
	}

	public final ProjectionInfo getProjectionInfo() {
		return projInfo;
	}

	/**
	 * Matches the exact code, the code without its "EPSG:" prefix, or any string starting with
	 * this code's authority and ending with its id, not preceded by a digit; for example,
	 * "EPSG::3857" matches EPSG:3857, "EPSG:13857" does not.
	 * Names ending in CRS84 count as EPSG:4326.
	 */
	public final boolean matches(String crs) {
		boolean result = true;
		String s = crs;
		// The loop body runs at most once, since EPSG:4326 does not end in CRS84. Codes without
		// exactly one colon, such as NONE, can match only through the first two tests.
		while (s.toUpperCase(Locale.getDefault()).endsWith("CRS84")) {
			s = "EPSG:4326";
		}
		if (s.equalsIgnoreCase(code) || ("EPSG:" + s).equalsIgnoreCase(code)
				 || (this.parts.length == 2 && s.startsWith(this.parts[0])
				 && s.endsWith(this.parts[1]) && s.length() > this.parts[1].length()
				 && !Character.isDigit(s.charAt(s.length() - this.parts[1].length() - 1)))) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	@ScriptCallable
	public static SRS valueOf(String srs) {
		SRS ret;
		if (srs == null || srs.trim().equals("")) {
			ret = null;
		}
		 else {
			// Keys are upper-cased, so epsg:4326 finds the EPSG:4326 constant.
			String s = srs.toUpperCase(Locale.getDefault());
			synchronized (srsMap) {
				ret = srsMap.get(s);
			}
			if (ret == null) {
				// Looked up again under the lock so that two threads missing at the same time do
				// not both create an instance; only then are existing systems scanned with
				// matches, taking the first hit in map iteration order.
				synchronized (srsMap) {
					ret = srsMap.get(s);
					if (ret == null) {
						for (SRS existingSrs : srsMap.values()) {
							if (existingSrs.matches(s)) {
								ret = existingSrs;
								break;
							}
						}
						if (ret == null) {
							// Codes with no colon are normalized: EPSG3857 and 3857 both become
							// EPSG:3857, while a non-numeric name such as FOO stays as it is.
							if (!s.contains(":") && s.startsWith("EPSG")) {
								final String newSrs = "EPSG:" + s.substring(4);
								ret = new SRS(newSrs);
								srsMap.put(newSrs, ret);

							} else if (!s.contains(":"))  {
								try {
									Integer.parseInt(s);
									final String newSrs = "EPSG:" + s;
									ret = new SRS(newSrs);
									srsMap.put(newSrs, ret);
								} catch (NumberFormatException e) {
									ret = new SRS(s);
								}

							} else {
								ret = new SRS(s);
							}
						}
						// The input spelling is also stored as an alias, so the same spelling
						// later hits the first lookup directly.
						srsMap.put(s, ret);
					}
				}
			}
		}
		return ret;
	}

	@Override
	public boolean equals(Object other) {
		boolean result;
		if (other == null || (other instanceof SRS == false)) {
			result = false;
		} else {
			// Identity rests on the code alone; title, WKT, projection and bounds are ignored.
			result = this.code.equals(((SRS) other).code);
		}
		return result;
	}

	@Override
	public int hashCode() {
		return code.hashCode();
	}

	public static Map<String, String> getProjMap() {
		// Returns the shared map itself, which UTM reads for its proj4 fallback.
		return projMap;
	}

	/**
	 * Filled in by the projections.txt loader and by UTM; null bounds make isValidGeometry accept
	 * any geometry.
	 */
	public static final class ProjectionInfo {

		public Envelope bounds;
		public double[] preferredScales;
	}

}
