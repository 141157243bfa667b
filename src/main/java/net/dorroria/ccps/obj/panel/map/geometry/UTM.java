/*
 * Builds the WGS 84 UTM zone systems for both hemispheres when SRS finishes loading. It also maps
 * a latitude and longitude to a zone number, with special cases for the 180th meridian and the two
 * exception areas in the north.
 */
package net.dorroria.ccps.obj.panel.map.geometry;

import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.CRSSpecifications;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.ProjectionFactory;

public final class UTM {

	static void buildUTM() {
		for (int i = 1; i <= 60; i++) {
			createSrsForZone(i, true);
			createSrsForZone(i, false);
		}
	}

	private static SRS createSrsForZone(int zone, boolean north) {

		// Zone 33 gives 32633 in the north and 32733 in the south; the central meridian below, (33
		// - 31) * 6 + 3, is 15.
		int code = 32000 + (north ? 600 : 700) + zone;
		SRS srs = SRS.valueOf("EPSG:" + code);
		srs.projInfo = new SRS.ProjectionInfo();
		// The southern bounds mirror the northern ones from the false northing of 10000000.
		srs.projInfo.bounds = new Envelope(srs, 166021.4431, north ? 0 : 10000000 - 9329005.1825,
				 833978.5569, north ? 9329005.1825 : 10000000);
		srs.projInfo.preferredScales = new double[]{0.5971642834779395, 134217.728};

		srs.title = "WGS 84 / UTM Zone " + zone + (north ? "N" : "S");

		srs.proj4 = "+proj=utm +zone=" + zone
				 + (north ? "" : " +south") + " +ellps=WGS84 +datum=WGS84 +units=m +no_defs";

		srs.wkt = "PROJCS[\"WGS 84 / UTM zone " + zone + (north ? "N" : "S") + "\", "
				 + "\tGEOGCS[\"WGS 84\", "
				 + "\t\tDATUM[\"WGS_1984\", "
				 + "\t\t\tSPHEROID[\"WGS 84\",6378137,298.257223563, "
				 + "\t\t\t\tAUTHORITY[\"EPSG\",\"7030\"]], "
				 + "\t\t\tAUTHORITY[\"EPSG\",\"6326\"]], "
				 + "\t\tPRIMEM[\"Greenwich\",0, "
				 + "\t\t\tAUTHORITY[\"EPSG\",\"8901\"]], "
				 + "\t\tUNIT[\"degree\",0.01745329251994328, "
				 + "\t\t\tAUTHORITY[\"EPSG\",\"9122\"]], "
				 + "\t\tAUTHORITY[\"EPSG\",\"4326\"]], "
				 + "\tUNIT[\"metre\",1, "
				 + "\t\tAUTHORITY[\"EPSG\",\"9001\"]], "
				 + "\tPROJECTION[\"Transverse_Mercator\"], "
				 + "\tPARAMETER[\"latitude_of_origin\",0], "
				 + "\tPARAMETER[\"central_meridian\","
				 + ((zone - 31) * 6 + 3)
				 + "], "
				 + "\tPARAMETER[\"scale_factor\",0.9996], "
				 + "\tPARAMETER[\"false_easting\",500000], "
				 + "\tPARAMETER[\"false_northing\","
				 + (north ? 0 : 10000000)
				 + "], "
				 + "\tAUTHORITY[\"EPSG\",\"" + code + "\"], "
				 + "\tAXIS[\"Easting\",EAST], "
				 + "\tAXIS[\"Northing\",NORTH]]";

		if (srs.proj4 == null) {
			srs.proj4 = SRS.getProjMap().get("EPSG:" + code);
		}

		srs.pj = ProjectionFactory.createProjection(
				 new CRSSpecifications(srs.wkt, srs.proj4));


		return srs;
	}

	public static int getUTMZone(double lat, double lon) {
		int expectedZone;

		// The formula below would give 61 at longitude 180, so both ends of the longitude range
		// are pinned to zone 60.
		if (Math.abs(lon) == 180.0) {
			// For the 180th Meridian, use Zone 60

			expectedZone = 60;
		} else {
			// Truncation picks the 6-degree band: longitude 10 gives (190 / 6) = 31, and adding 1
			// gives zone 32.
			expectedZone = (int) ((lon + 180) / 6) + 1;

			// For zone 32 the test is lon - 6 < 3, so longitude 8 moves to zone 31 and longitude
			// 10 moves to zone 33.
			if (lat >= 72.0 && lat <= 84.0
					 && (expectedZone == 32 || expectedZone == 34 || expectedZone == 36)) {
				// Zones 32X, 34X and 36X are not used: points in them belong
				// to the neighbouring zone on the same side of the zone's middle

				if (lon - ((expectedZone - 31) * 6) < 3) {
					// west half of the zone goes to the previous zone
					expectedZone -= 1;
				} else {
					expectedZone += 1;
				}
			} else if (lat >= 56.0 && lat < 64.0 && lon > 3.0 && lon < 6.0) {
				// Between 56 - 64 deg N, Zone 32 is extended west from 6 to 3 deg East

				expectedZone += 1;
			}
		}

		// Example for the 56 to 64 degree band: latitude 60 and longitude 4 give 31 from the
		// formula and 32 after the extension.
		return expectedZone;
	}

}
