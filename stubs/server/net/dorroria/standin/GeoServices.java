// Stand-in for the Google geocoder and places search (answered from data/gazetteer.txt) and for the WPS routing service that hands back a route GeoPackage.
package net.dorroria.standin;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.*;

/**
 * Answers geocode and place searches by checking that every query word appears in a gazetteer
 * line, and answers WPS route requests by writing a GeoPackage route of three points with one
 * right-angle turn, not a path along roads.
 */
final class GeoServices {
	/** name, address, lat, lng, south, west, north, east, kind */
	final List<String[]> gazetteer = new ArrayList<>();
	private final StandInServer s;

	GeoServices(StandInServer s) throws IOException {
		this.s = s;
		for (String line : Files.readAllLines(new File(s.data, "gazetteer.txt").toPath(), StandInServer.UTF8))
			if (!line.startsWith("#") && line.split("\\|").length >= 9) gazetteer.add(line.split("\\|"));
	}

	private static Map<String, Object> ll(String lat, String lng) { return Json.obj("lat", Double.valueOf(lat), "lng", Double.valueOf(lng)); }

	private static boolean matches(String[] g, String words) {
		String hay = (g[0] + " " + g[1] + " " + g[8]).toLowerCase();
		for (String w : words.toLowerCase().split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty() && !hay.contains(w)) return false;
		return !words.isBlank();
	}

	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6378137 * Math.asin(Math.sqrt(a));
	}

	/** /maps/api/geocode/json?address=&bounds=s,w|n,e and /maps/api/place/search/json?keyword=&location=lat,lng&radius=m */
	void search(StandInServer.Req r) throws IOException {
		boolean places = r.path.startsWith("/maps/api/place/");
		if (!places && !r.path.startsWith("/maps/api/geocode/")) { r.text(404, "text/plain", "no such API " + r.path); return; }
		// Any key parameter is ignored, while Google's services answer REQUEST_DENIED without a
		// valid key.
		String words = r.p(places ? "keyword" : "address", "");
		double[] area = null;
		try {
			// Google's Places search requires location and caps radius at 50000; here a missing
			// location only turns the area filter off.
			String[] f = (places ? r.p("location", "") + "," + r.p("radius", "50000") : r.p("bounds", "")).split("[|,]");
			if (f.length >= (places ? 3 : 4)) area = Arrays.stream(f).mapToDouble(Double::parseDouble).toArray();
		} catch (RuntimeException e) {
			words = "";
		}
		if (words.isBlank()) { r.json(200, Json.obj("status", "INVALID_REQUEST", "results", new ArrayList<>())); return; }
		List<Object> results = new ArrayList<>();
		for (String[] g : gazetteer) {
			double lat = Double.parseDouble(g[2]), lng = Double.parseDouble(g[3]);
			if (!matches(g, words)) continue;
			// Google's geocoder uses bounds only as a bias, but here any place outside the box or
			// circle is dropped.
			if (area != null && (places ? metres(area[0], area[1], lat, lng) > area[2]
					: lat < area[0] || lat > area[2] || lng < area[1] || lng > area[3])) continue;
			Map<String, Object> box = Json.obj("southwest", ll(g[4], g[5]), "northeast", ll(g[6], g[7]));
			// location_type is fixed at APPROXIMATE and no address_components are given, while
			// Google varies the type and returns those components.
			Map<String, Object> geom = Json.obj("location", ll(g[2], g[3]), "location_type", "APPROXIMATE", "viewport", box);
			String id = UUID.nameUUIDFromBytes(g[0].getBytes(StandInServer.UTF8)).toString();
			if (places) results.add(Json.obj("name", g[0], "vicinity", g[1], "geometry", geom, "types", Collections.singletonList(g[8]), "place_id", id));
			else {
				geom.put("bounds", box);
				results.add(Json.obj("formatted_address", g[0] + ", " + g[1], "geometry", geom, "types", Collections.singletonList(g[8]), "place_id", id));
			}
		}
		// All matches come in one reply, while Google's Places search pages its results.
		Map<String, Object> out = Json.obj("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
		if (places) out.put("html_attributions", new ArrayList<>());
		r.json(200, out);
	}

	/** WPS 1.0 Execute: four literal inputs (start lon, start lat, end lon, end lat, named so or in that order); the output references a route GeoPackage. */
	void wps(StandInServer.Req r) throws Exception {
		Map<String, Double> in = new LinkedHashMap<>();
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			NodeList inputs = f.newDocumentBuilder().parse(new ByteArrayInputStream(r.body)).getElementsByTagNameNS("*", "Input");
			for (int i = 0; i < inputs.getLength(); i++) {
				Element e = (Element) inputs.item(i);
				in.put(e.getElementsByTagNameNS("*", "Identifier").item(0).getTextContent().trim().toLowerCase().replaceAll("[^a-z]", ""),
						Double.valueOf(e.getElementsByTagNameNS("*", "LiteralData").item(0).getTextContent().trim()));
			}
		} catch (Exception e) {
			in.clear();
		}
		double[] v = new double[4];
		String[] rx = {"(start|from|origin|source).*(lon|lng|x)\\w*", "(start|from|origin|source).*(lat|y)\\w*", "(end|to|dest|target).*(lon|lng|x)\\w*", "(end|to|dest|target).*(lat|y)\\w*"};
		List<Double> order = new ArrayList<>(in.values());
		for (int k = 0; k < 4; k++) {
			Double d = null;
			for (Map.Entry<String, Double> e : in.entrySet()) if (e.getKey().matches(rx[k])) d = e.getValue();
			if (d == null && order.size() == 4) d = order.get(k);
			if (d == null) {
				r.text(400, "text/xml", "<ows:ExceptionReport xmlns:ows=\"http://www.opengis.net/ows/1.1\" version=\"1.0.0\"><ows:Exception exceptionCode=\"MissingParameterValue\">"
						+ "<ows:ExceptionText>start and end longitude and latitude are needed</ows:ExceptionText></ows:Exception></ows:ExceptionReport>");
				return;
			}
			v[k] = d;
		}
		String name = UUID.randomUUID() + ".gpkg";
		File gpkg = new File(s.store, "files/routes/" + name);
		double len = writeRoute(gpkg, new double[][]{{v[0], v[1]}, {v[2], v[1]}, {v[2], v[3]}});
		r.text(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wps:ExecuteResponse xmlns:wps=\"http://www.opengis.net/wps/1.0.0\" "
				+ "xmlns:ows=\"http://www.opengis.net/ows/1.1\" service=\"WPS\" version=\"1.0.0\" xml:lang=\"en\"><wps:Process><ows:Identifier>route</ows:Identifier>"
				+ "<ows:Title>Route</ows:Title></wps:Process><wps:Status creationTime=\"" + java.time.Instant.now() + "\"><wps:ProcessSucceeded>Route of "
				+ Math.round(len) + " m</wps:ProcessSucceeded></wps:Status><wps:ProcessOutputs><wps:Output><ows:Identifier>routePackage</ows:Identifier>"
				+ "<ows:Title>Route GeoPackage</ows:Title><wps:Reference href=\"" + s.base() + "/files/routes/" + name
				+ "\" mimeType=\"application/geopackage+sqlite3\"/></wps:Output></wps:ProcessOutputs></wps:ExecuteResponse>");
	}

	/** GeoPackage geometry blob (little endian, EPSG:4326) of a point or a line string. */
	private static byte[] gpb(double[]... pts) {
		boolean line = pts.length > 1;
		ByteBuffer b = ByteBuffer.allocate(8 + (line ? 32 : 0) + 5 + (line ? 4 : 0) + 16 * pts.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'G').put((byte) 'P').put((byte) 0).put((byte) (line ? 3 : 1)).putInt(4326);
		if (line) {
			double[] e = {1e9, -1e9, 1e9, -1e9};
			for (double[] p : pts) { e[0] = Math.min(e[0], p[0]); e[1] = Math.max(e[1], p[0]); e[2] = Math.min(e[2], p[1]); e[3] = Math.max(e[3], p[1]); }
			for (double d : e) b.putDouble(d);
		}
		b.put((byte) 1).putInt(line ? 2 : 1);
		if (line) b.putInt(pts.length);
		for (double[] p : pts) b.putDouble(p[0]).putDouble(p[1]);
		return b.array();
	}

	/** Writes a GeoPackage with table route (the line) and route_points (start, turn, end); returns the length in metres. */
	static double writeRoute(File file, double[][] pts) throws Exception {
		file.getParentFile().mkdirs();
		double len = 0, minX = 180, minY = 90, maxX = -180, maxY = -90;
		for (int i = 0; i < pts.length; i++) {
			if (i > 0) len += metres(pts[i - 1][1], pts[i - 1][0], pts[i][1], pts[i][0]);
			minX = Math.min(minX, pts[i][0]); maxX = Math.max(maxX, pts[i][0]); minY = Math.min(minY, pts[i][1]); maxY = Math.max(maxY, pts[i][1]);
		}
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.getPath()); Statement st = c.createStatement()) {
			st.execute("PRAGMA application_id = 1196444487");
			st.execute("PRAGMA user_version = 10200");
			st.execute("CREATE TABLE gpkg_spatial_ref_sys (srs_name TEXT NOT NULL, srs_id INTEGER PRIMARY KEY, organization TEXT NOT NULL, organization_coordsys_id INTEGER NOT NULL, definition TEXT NOT NULL, description TEXT)");
			st.execute("INSERT INTO gpkg_spatial_ref_sys VALUES ('WGS 84 geodetic', 4326, 'EPSG', 4326, 'GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563]],PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433],AUTHORITY[\"EPSG\",\"4326\"]]', NULL),"
					+ "('Undefined cartesian SRS', -1, 'NONE', -1, 'undefined', 'undefined cartesian coordinate reference system'), ('Undefined geographic SRS', 0, 'NONE', 0, 'undefined', 'undefined geographic coordinate reference system')");
			st.execute("CREATE TABLE gpkg_contents (table_name TEXT NOT NULL PRIMARY KEY, data_type TEXT NOT NULL, identifier TEXT UNIQUE, description TEXT DEFAULT '', last_change DATETIME NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ','now')), min_x DOUBLE, min_y DOUBLE, max_x DOUBLE, max_y DOUBLE, srs_id INTEGER REFERENCES gpkg_spatial_ref_sys(srs_id))");
			st.execute("CREATE TABLE gpkg_geometry_columns (table_name TEXT NOT NULL, column_name TEXT NOT NULL, geometry_type_name TEXT NOT NULL, srs_id INTEGER NOT NULL, z TINYINT NOT NULL, m TINYINT NOT NULL, PRIMARY KEY (table_name, column_name))");
			st.execute("CREATE TABLE route (id INTEGER PRIMARY KEY AUTOINCREMENT, geom LINESTRING, name TEXT, description TEXT, length_m DOUBLE)");
			st.execute("CREATE TABLE route_points (id INTEGER PRIMARY KEY AUTOINCREMENT, geom POINT, name TEXT, description TEXT, seq INTEGER)");
			try (PreparedStatement p = c.prepareStatement("INSERT INTO gpkg_contents (table_name, data_type, identifier, description, min_x, min_y, max_x, max_y, srs_id) VALUES (?, 'features', ?, ?, ?, ?, ?, ?, 4326)")) {
				for (String[] t : new String[][]{{"route", "Route", "Route line"}, {"route_points", "Route points", "Start, turn and end"}}) {
					p.setString(1, t[0]); p.setString(2, t[1]); p.setString(3, t[2]);
					p.setDouble(4, minX); p.setDouble(5, minY); p.setDouble(6, maxX); p.setDouble(7, maxY);
					p.executeUpdate();
				}
			}
			st.execute("INSERT INTO gpkg_geometry_columns VALUES ('route', 'geom', 'LINESTRING', 4326, 0, 0), ('route_points', 'geom', 'POINT', 4326, 0, 0)");
			try (PreparedStatement p = c.prepareStatement("INSERT INTO route (geom, name, description, length_m) VALUES (?, ?, ?, ?)")) {
				p.setBytes(1, gpb(pts)); p.setString(2, "Route"); p.setString(3, Math.round(len) + " m"); p.setDouble(4, len);
				p.executeUpdate();
			}
			try (PreparedStatement p = c.prepareStatement("INSERT INTO route_points (geom, name, description, seq) VALUES (?, ?, ?, ?)")) {
				for (int i = 0; i < pts.length; i++) {
					p.setBytes(1, gpb(pts[i])); p.setString(2, i == 0 ? "Start" : i == pts.length - 1 ? "End" : "Turn " + i);
					p.setString(3, pts[i][1] + ", " + pts[i][0]); p.setInt(4, i);
					p.executeUpdate();
				}
			}
		}
		return len;
	}
}
