package net.dorroria.ccps.obj.panel.map.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonEllipsoids;
import net.dorroria.ccps.obj.panel.map.geodesy.util.DMSUtils;
import net.dorroria.ccps.obj.panel.map.geodesy.util.MGRSUtils;
import net.dorroria.ccps.obj.panel.map.geodesy.util.SurfaceArea;
import net.dorroria.ccps.obj.panel.map.geodesy.util.SurfaceDistance;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.smartpro.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J23: SRS and projections, UTM/UPS/MGRS/DMS, geodesic distance and area, against values worked out by hand. */
@RunWith(RobolectricTestRunner.class)
public class CoordinatesTest {

	@Before
	public void setUp() throws Exception {
		Host.install();
		Class.forName("net.dorroria.ccps.CCPSActivity");
	}

	private static Point convert(Point p, String srs) {
		return (Point) Converter.convert(p, SRS.valueOf(srs));
	}

	@Test
	public void roundTripThroughProjections() {
		Point geo = new Point(SRS.EPSG4326, -75, 45);
		// Spherical Mercator: x = a * lon, y = a * ln(tan(pi/4 + lat/2)), a = 6378137.
		Point merc = convert(geo, "EPSG:3857");
		assertEquals(-8348961.81, merc.getX(), 0.01);
		assertEquals(5621521.49, merc.getY(), 0.01);
		// On zone 18's central meridian: easting 500000, northing 0.9996 * meridian arc to 45 N (4984944.378 m).
		Point utm = convert(merc, "EPSG:32618");
		assertEquals(500000, utm.getX(), 0.01);
		assertEquals(4982950.40, utm.getY(), 0.01);
		Point back = convert(convert(utm, "EPSG:3857"), "EPSG:4326");
		assertEquals(-75, back.getX(), 1e-8);
		assertEquals(45, back.getY(), 1e-8);
		// South of the equator the zone is 327xx with a false northing of 10000000; the poles use UPS.
		assertEquals(10000000 - 4982950.40, convert(new Point(SRS.EPSG4326, 147, -45), "EPSG:32755").getY(), 0.01);
		assertEquals(2000000, convert(new Point(SRS.EPSG4326, 0, 90), "EPSG:32661").getX(), 0.01);
		// Zone rules: Norway's 32V and Svalbard's 31X..37X exceptions, and +-180 in zone 60.
		assertEquals(Arrays.asList(18, 32, 31, 33, 60, 60), Arrays.asList(UTM.getUTMZone(45, -75), UTM.getUTMZone(60, 5),
				UTM.getUTMZone(75, 8), UTM.getUTMZone(75, 10), UTM.getUTMZone(0, 180), UTM.getUTMZone(0, -180)));
	}

	@Test
	public void mgrsAndDmsStrings() {
		// Zone 18, band T; column letter W (set 6, easting 5); row letter Q (982950 m, set 6 starts at F).
		String mgrs = MGRSUtils.mgrsStringFromPoint(new Point(SRS.EPSG4326, -75, 45)).replace(" ", "");
		assertEquals("18TWQ0000082950", mgrs);
		Point p = MGRSUtils.pointFromMGRSString(mgrs);
		assertEquals(-75, p.getX(), 1e-4);
		assertEquals(45, p.getY(), 1e-4);
		// 6 E at 60 N lies in zone 32, which is widened there to 3..12 E; it must not move on to 33.
		String edge = MGRSUtils.mgrsStringFromPoint(new Point(SRS.EPSG4326, 6, 60)).replace(" ", "");
		assertEquals("32V", edge.substring(0, 3));
		assertEquals(6, MGRSUtils.pointFromMGRSString(edge).getX(), 1e-4);
		assertEquals("45\u00b0 30' 9.0\" N 75\u00b0 15' 0.0\" W",
				DMSUtils.dmsCoordinateFromPoint(new Point(SRS.EPSG4326, -75.25, 45.5025)).toString());
	}

	@Test
	public void vincentyDistanceAndGeodesicArea() throws Exception {
		// One degree along the equator is a * pi / 180; one degree up a meridian is the meridian arc to 1 N.
		assertEquals(111319.491, SurfaceDistance.calcVincentyDistance(CommonEllipsoids.WGS84, 0, 0, 0, 1), 0.001);
		assertEquals(110574.389, SurfaceDistance.calcVincentyDistance(CommonEllipsoids.WGS84, 0, 0, 1, 0), 0.001);
		assertEquals(Math.PI / 2, SurfaceDistance.getDistanceBearing(CommonEllipsoids.WGS84,
				new Point(SRS.EPSG4326, 0, 0), new Point(SRS.EPSG4326, 1, 0))[1], 1e-12);
		// Equator, meridian 90 E and meridian 0 bound an eighth of the ellipsoid, whose surface is
		// 2 pi a^2 + pi b^2 / e * ln((1 + e) / (1 - e)) = 510065621.724 km2.
		LinearRing octant = new LinearRing(SRS.EPSG4326, Arrays.asList(new Point(SRS.EPSG4326, 0, 0),
				new Point(SRS.EPSG4326, 90, 0), new Point(SRS.EPSG4326, 0, 90)));
		assertEquals(63758202.716, SurfaceArea.calculateArea(octant, CommonEllipsoids.WGS84), 0.01);
	}

	@Test
	public void geometriesHashSimplifyAndTakeNewPoints() {
		// equal geometries are found in a hash set: -0.0 and bounds within the tolerance are equal
		Set<Geometry> set = new HashSet<>(Arrays.asList(new Envelope(SRS.EPSG4326, 0, 0, 1, 1), new Point(SRS.EPSG4326, 0, 0)));
		assertTrue(set.contains(new Envelope(SRS.EPSG4326, -0.0, 1e-12, 1, 1)));
		assertTrue(set.contains(new Point(SRS.EPSG4326, -0.0, 0)));
		// the far point is the second one: the straight rest after it is still reduced
		List<Point> line = new ArrayList<>(Arrays.asList(new Point(null, 0, 0), new Point(null, 1, 10)));
		for (int x = 2; x <= 6; x++) {
			line.add(new Point(null, x, 10));
		}
		assertEquals("[(0,0), (1,10), (6,10)]", xy(LineString.douglasPeucker(line, 0.1)));
		// a multi-geometry's envelope takes its new corners
		Envelope box = new Envelope(SRS.EPSG4326, 0, 0, 1, 1);
		new MultiGeometry(SRS.EPSG4326, new ArrayList<Geometry>(Arrays.asList(box, new Point(SRS.EPSG4326, 5, 5))))
				.setPoints(Arrays.asList(new Point(SRS.EPSG4326, 2, 2), new Point(SRS.EPSG4326, 3, 4), new Point(SRS.EPSG4326, 6, 6)));
		assertEquals(new Envelope(SRS.EPSG4326, 2, 2, 3, 4), box);
	}

	private static String xy(List<Point> points) {
		List<String> s = new ArrayList<>();
		for (Point p : points) {
			s.add("(" + (int) p.getX() + "," + (int) p.getY() + ")");
		}
		return s.toString();
	}
}
