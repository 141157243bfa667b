// Stand-in for the map servers: a WMS (/wms, /wms-im with image maps, also the basemap paths), a WMTS and tile hosts, and the map service host's /wes capabilities proxy and WMS merge.
package net.dorroria.standin;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.*;
import java.util.List;

/**
 * Serves every map image as flat colour: each tile gets one colour picked from its layer, zoom,
 * column and row, WMS layers other than places fill the whole view with one translucent colour,
 * and places are small squares at gazetteer points; the /wes paths fetch other servers'
 * capabilities and images over HTTP.
 */
final class MapService {
	private static final double R = 6378137, HALF = Math.PI * R, SCALE0 = 559082264.0287178;
	/** The stand-in WMS layers: name, title, abstract, queryable. */
	private static final String[][] WMS_LAYERS = {{"places", "Places", "Gazetteer places as points", "1"},
			{"roads", "Roads", "Road network (one colour)", "0"}, {"water", "Water", "Lakes and rivers (one colour)", "0"}};
	private static final String[][] WMTS_LAYERS = {{"streets", "Streets", "Street map tiles"}, {"imagery", "Imagery", "Imagery tiles"}};
	private final StandInServer s;

	MapService(StandInServer s) { this.s = s; }

	boolean handle(StandInServer.Req r) throws Exception {
		String p = r.path;
		if (p.equals("/wes/px/wms")) r.json(200, wmsToJson(r.p("wmsUrl", "")));
		else if (p.equals("/wes/px/wmts")) r.json(200, wmtsToJson(r.p("wmtsUrl", "")));
		else if (p.equals("/wes/mapManagerWMSMerge/merge")) merge(r);
		else if (p.startsWith("/wms") || p.startsWith("/mapmanconnector/") || p.startsWith("/maps/")) wms(r, p.startsWith("/wms-im"));
		else if (p.equals("/wmts")) r.text(200, "application/xml", wmtsCapabilities());
		else if (p.matches("/wmts/tile/[^/]+/[^/]+/\\d+/\\d+/\\d+\\.png")) {
			String[] f = p.split("/");
			// The TileMatrixSet segment of the tile path is never checked, so any set name gets
			// the same tiles, while the WMTS standard calls for an exception for an unknown set.
			tile(r, f[3], Integer.parseInt(f[5]), Integer.parseInt(f[7].replace(".png", "")), Integer.parseInt(f[6]), "png");
		} else if (p.matches("/tiles/[^/]+/\\d+/\\d+/\\d+\\.(png|jpg)")) {
			String[] f = p.split("[/.]");
			tile(r, f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]), f[6]);
		} else if (p.matches("/tiles/r[0-3]+|/comp/CompositionHandler/[0-3]+")) {
			String q = p.replaceAll(".*?([0-3]+)$", "$1");
			int x = 0, y = 0;
			for (char c : q.toCharArray()) { x = x * 2 + (c - '0') % 2; y = y * 2 + (c - '0') / 2; }
			tile(r, p.startsWith("/tiles") ? "bing-roads" : "bing-" + r.p("it", "A"), q.length(), x, y, "jpg");
		} else return false;
		return true;
	}

	static Color colour(String key) { return Color.getHSBColor(((key.hashCode() * 0x9E3779B9) >>> 22) / 1024f, 0.6f, 0.85f); }

	private static byte[] encode(BufferedImage img, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (format.contains("jp") && img.getType() != BufferedImage.TYPE_INT_RGB) {
			BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.drawImage(img, 0, 0, null);
			img = rgb;
		}
		ImageIO.write(img, format.contains("jp") ? "jpg" : "png", out);
		return out.toByteArray();
	}

	/** A tile: one colour for each layer, zoom, column and row. */
	private void tile(StandInServer.Req r, String layer, int z, int x, int y, String ext) throws IOException {
		if (x < 0 || y < 0 || x >= 1 << z || y >= 1 << z) { r.text(404, "text/plain", "tile out of range"); return; }
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(colour(layer + "/" + z + "/" + x + "/" + y));
		g.fillRect(0, 0, 256, 256);
		r.x.getResponseHeaders().set("Cache-Control", "max-age=3600");
		r.send(200, ext.equals("png") ? "image/png" : "image/jpeg", encode(img, ext));
	}

	// ---- WMS ----

	private void wms(StandInServer.Req r, boolean imageMaps) throws Exception {
		// A missing REQUEST is taken as GetCapabilities, and the capabilities always say 1.3.0
		// whatever VERSION asks, while the OGC WMS standard reports MissingParameterValue and has
		// the server negotiate the version.
		String req = r.p("REQUEST", "GetCapabilities"), version = r.p("VERSION", "1.3.0");
		String url = s.base() + r.path + "?";
		if (req.equalsIgnoreCase("GetCapabilities")) {
			String get = "<DCPType><HTTP><Get><OnlineResource xlink:type=\"simple\" xlink:href=\"" + esc(url) + "\"/></Get></HTTP></DCPType>";
			StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\"")
					.append(" xmlns:xlink=\"http://www.w3.org/1999/xlink\"><Service><Name>WMS</Name><Title>Stand-in WMS").append(imageMaps ? " with image maps" : "")
					.append("</Title><Abstract>Places from the gazetteer and one-colour layers</Abstract></Service><Capability><Request><GetCapabilities><Format>text/xml</Format>")
					.append(get).append("</GetCapabilities><GetMap><Format>image/png</Format><Format>image/jpeg</Format>").append(imageMaps ? "<Format>text/html</Format>" : "")
					.append(get).append("</GetMap><GetFeatureInfo><Format>text/html</Format><Format>application/json</Format>").append(get)
					.append("</GetFeatureInfo></Request><Exception><Format>XML</Format></Exception><Layer><Title>Stand-in layers</Title><CRS>EPSG:4326</CRS><CRS>EPSG:3857</CRS>");
			for (String[] l : WMS_LAYERS)
				b.append("<Layer queryable=\"").append(l[3]).append("\"><Name>").append(l[0]).append("</Name><Title>").append(l[1]).append("</Title><Abstract>")
						.append(l[2]).append("</Abstract><Style><Name>default</Name><Title>Default</Title></Style></Layer>");
			r.text(200, "text/xml", b.append("</Layer></Capability></WMS_Capabilities>").toString());
			return;
		}
		View v = new View(r.p, version);
		boolean info = req.equalsIgnoreCase("GetFeatureInfo");
		// Layer names are not checked against WMS_LAYERS, so any name is drawn or queried, where
		// the WMS standard answers LayerNotDefined; STYLES is ignored.
		String[] layers = r.p(info ? "QUERY_LAYERS" : "LAYERS", "").split(",");
		if (!info && r.p("FORMAT", "image/png").equals("text/html")) {
			StringBuilder b = new StringBuilder("<html><body><map name=\"").append(esc(r.p("LAYERS", ""))).append("\">");
			if (Arrays.asList(layers).contains("places"))
				for (String[] g : s.geo.gazetteer) {
					double[] px = v.at(g);
					if (px != null) b.append("<area id=\"").append(esc(g[0])).append("\" title=\"").append(esc(g[0] + "<br>" + g[1])).append("\" shape=\"circle\" coords=\"")
							.append(Math.round(px[0])).append(',').append(Math.round(px[1])).append(",6\" href=\"")
							.append(esc(s.base() + "/maps/api/geocode/json?address=" + URLEncoder.encode(g[0], "UTF-8"))).append("\"/>");
				}
			r.text(200, "text/html", b.append("</map></body></html>").toString());
		} else if (info) {
			double x = Double.parseDouble(r.p("I", r.p("X", "0"))), y = Double.parseDouble(r.p("J", r.p("Y", "0")));
			List<Object> found = new ArrayList<>();
			StringBuilder b = new StringBuilder("<html><body><table>");
			for (String l : layers) {
				// A layer other than places reports one feature for any pixel, carrying only the
				// layer name.
				if (!l.equals("places")) { if (!l.isEmpty()) found.add(Json.obj("layer", l, "name", l, "address", "")); continue; }
				for (String[] g : s.geo.gazetteer) {
					double[] px = v.at(g);
					if (px != null && Math.hypot(px[0] - x, px[1] - y) <= 8)
						found.add(Json.obj("layer", l, "name", g[0], "address", g[1], "lat", Double.valueOf(g[2]), "lng", Double.valueOf(g[3])));
				}
			}
			if (r.p("INFO_FORMAT", "").contains("json")) { r.json(200, Json.obj("type", "FeatureInfo", "features", found)); return; }
			for (Object o : found) b.append("<tr><td>").append(String.join("</td><td>", esc(((Map<?, ?>) o).get("layer")), esc(((Map<?, ?>) o).get("name")), esc(((Map<?, ?>) o).get("address")))).append("</td></tr>");
			r.text(200, "text/html", b.append("</table></body></html>").toString());
		} else {
			String fmt = r.p("FORMAT", "image/png");
			boolean clear = r.p("TRANSPARENT", "false").equalsIgnoreCase("true") && !fmt.contains("jp");
			BufferedImage img = new BufferedImage(v.w, v.h, clear ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			if (!clear) { g.setColor(Color.WHITE); g.fillRect(0, 0, v.w, v.h); }
			for (String l : layers) {
				Color c = colour(l);
				g.setColor(l.equals("places") ? c : new Color(c.getRed(), c.getGreen(), c.getBlue(), 160));
				if (l.equals("places")) for (String[] e : s.geo.gazetteer) { double[] px = v.at(e); if (px != null) g.fillRect((int) px[0] - 4, (int) px[1] - 4, 9, 9); }
				else if (!l.isEmpty()) g.fillRect(0, 0, v.w, v.h);
			}
			r.send(200, fmt.contains("jp") ? "image/jpeg" : "image/png", encode(img, fmt));
		}
	}

	/** The BBOX, CRS and size of a GetMap or GetFeatureInfo request. */
	private static final class View {
		final int w, h;
		final double minX, minY, maxX, maxY;
		final String crs;

		View(Map<String, String> p, String version) {
			w = Integer.parseInt(p.getOrDefault("WIDTH", "256"));
			h = Integer.parseInt(p.getOrDefault("HEIGHT", "256"));
			crs = p.getOrDefault("CRS", p.getOrDefault("SRS", "EPSG:4326")).toUpperCase();
			String[] b = p.getOrDefault("BBOX", "-180,-90,180,90").split(",");
			boolean latFirst = version.equals("1.3.0") && crs.equals("EPSG:4326");
			minX = Double.parseDouble(b[latFirst ? 1 : 0]);
			minY = Double.parseDouble(b[latFirst ? 0 : 1]);
			maxX = Double.parseDouble(b[latFirst ? 3 : 2]);
			maxY = Double.parseDouble(b[latFirst ? 2 : 3]);
		}

		/** Pixel of a gazetteer place, or null when it is outside the image or the CRS is one this stand-in does not project to. */
		double[] at(String[] g) {
			double lat = Double.parseDouble(g[2]), lon = Double.parseDouble(g[3]), x = lon, y = lat;
			if (crs.matches("EPSG:(3857|900913|3785|102100)")) {
				x = Math.toRadians(lon) * R;
				y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * R;
			} else if (!crs.matches("EPSG:4326|CRS:84")) return null;
			double[] px = {(x - minX) / (maxX - minX) * w, (maxY - y) / (maxY - minY) * h};
			return px[0] < 0 || px[1] < 0 || px[0] >= w || px[1] >= h ? null : px;
		}
	}

	static String esc(Object o) {
		return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- WMTS ----

	private String wmtsCapabilities() {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Capabilities xmlns=\"http://www.opengis.net/wmts/1.0\" xmlns:ows=\"http://www.opengis.net/ows/1.1\"")
				.append(" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.0.0\"><ows:ServiceIdentification><ows:Title>Stand-in WMTS</ows:Title>")
				.append("<ows:Abstract>One-colour tiles</ows:Abstract><ows:ServiceType>OGC WMTS</ows:ServiceType><ows:ServiceTypeVersion>1.0.0</ows:ServiceTypeVersion></ows:ServiceIdentification><Contents>");
		for (String[] l : WMTS_LAYERS)
			b.append("<Layer><ows:Title>").append(l[1]).append("</ows:Title><ows:Abstract>").append(l[2]).append("</ows:Abstract><ows:Identifier>").append(l[0])
					.append("</ows:Identifier><Style isDefault=\"true\"><ows:Identifier>default</ows:Identifier></Style><Format>image/png</Format>")
					.append("<TileMatrixSetLink><TileMatrixSet>GoogleMapsCompatible</TileMatrixSet></TileMatrixSetLink><ResourceURL format=\"image/png\" resourceType=\"tile\" template=\"")
					.append(s.base()).append("/wmts/tile/{Layer}/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png\"/></Layer>");
		b.append("<TileMatrixSet><ows:Identifier>GoogleMapsCompatible</ows:Identifier><ows:SupportedCRS>urn:ogc:def:crs:EPSG::3857</ows:SupportedCRS>");
		for (int z = 0; z <= 18; z++)
			b.append("<TileMatrix><ows:Identifier>").append(z).append("</ows:Identifier><ScaleDenominator>").append(SCALE0 / (1 << z))
					.append("</ScaleDenominator><TopLeftCorner>").append(-HALF).append(' ').append(HALF).append("</TopLeftCorner><TileWidth>256</TileWidth><TileHeight>256</TileHeight><MatrixWidth>")
					.append(1 << z).append("</MatrixWidth><MatrixHeight>").append(1 << z).append("</MatrixHeight></TileMatrix>");
		return b.append("</TileMatrixSet></Contents></Capabilities>").toString();
	}

	// ---- /wes: capabilities proxy (XML to the JSON the app reads) and WMS merge ----

	private static byte[] fetch(String url, String[] type) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(30000);
		if (c.getResponseCode() / 100 != 2) throw new IOException("HTTP " + c.getResponseCode() + " from " + url);
		if (type != null) type[0] = c.getContentType();
		try (InputStream in = c.getInputStream()) { return in.readAllBytes(); }
	}

	private static Element xml(String url) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(fetch(url, null))).getDocumentElement();
	}

	private static List<Element> kids(Element e, String name) {
		List<Element> l = new ArrayList<>();
		if (e != null) for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(n.getLocalName())) l.add((Element) n);
		return l;
	}

	private static Element kid(Element e, String path) {
		for (String n : path.split("/")) { List<Element> l = kids(e, n); e = l.isEmpty() ? null : l.get(0); }
		return e;
	}

	private static String text(Element e, String path) { Element k = kid(e, path); return k == null ? null : k.getTextContent().trim(); }

	private static List<String> texts(Element e, String name) {
		List<String> l = new ArrayList<>();
		for (Element k : kids(e, name)) l.add(k.getTextContent().trim());
		return l;
	}

	private static String href(Element op) {
		Element o = kid(op, "DCPType/HTTP/Get/OnlineResource");
		return o == null ? null : o.getAttributeNS("http://www.w3.org/1999/xlink", "href");
	}

	private static String pick(List<String> have, String... prefer) {
		for (String p : prefer) if (have.contains(p)) return p;
		return have.isEmpty() ? null : have.get(0);
	}

	private static String withParams(String url, String params) {
		return url + (url.contains("?") ? (url.endsWith("?") || url.endsWith("&") ? "" : "&") : "?") + params;
	}

	Map<String, Object> wmsToJson(String url) throws Exception {
		if (!url.toUpperCase().contains("REQUEST=")) url = withParams(url, "SERVICE=WMS&REQUEST=GetCapabilities");
		Element root = xml(url), req = kid(root, "Capability/Request");
		Element map = kid(req, "GetMap"), gfi = kid(req, "GetFeatureInfo");
		List<String> formats = texts(map, "Format"), infoFormats = texts(gfi, "Format");
		Map<String, Object> server = Json.obj("title", text(root, "Service/Title"), "abstract", text(root, "Service/Abstract"), "version", root.getAttribute("version"),
				"getMapUrl", href(map), "getFeatureInfoUrl", href(gfi), "getCapabilitiesUrl", url, "imageFormats", formats,
				"bestImageFormat", pick(formats, "image/png", "image/png8", "image/jpeg"), "bestInfoFormat", pick(infoFormats, "text/html", "application/json"));
		List<Object> layers = new ArrayList<>();
		wmsLayers(kid(root, "Capability/Layer"), new ArrayList<>(), layers, url);
		return Json.obj("server", server, "layers", layers);
	}

	private static void wmsLayers(Element e, List<String> crss, List<Object> out, String url) {
		if (e == null) return;
		List<String> mine = new ArrayList<>(crss);
		for (String c : texts(e, "CRS")) if (!mine.contains(c)) mine.add(c);
		for (String c : texts(e, "SRS")) for (String c1 : c.split("\\s+")) if (!mine.contains(c1)) mine.add(c1);
		String name = text(e, "Name");
		if (name != null) {
			List<Object> styles = new ArrayList<>();
			for (Element st : kids(e, "Style")) styles.add(Json.obj("name", text(st, "Name")));
			out.add(Json.obj("name", name, "title", text(e, "Title"), "description", Objects.toString(text(e, "Abstract"), ""),
					"queryable", e.getAttribute("queryable").matches("1|true"), "live", false,
					"FeatureUUID", UUID.nameUUIDFromBytes((url + "#" + name).getBytes(StandInServer.UTF8)).toString(), "styles", styles, "supportedCrss", mine));
		}
		for (Element k : kids(e, "Layer")) wmsLayers(k, mine, out, url);
	}

	Map<String, Object> wmtsToJson(String url) throws Exception {
		if (!url.toUpperCase().contains("REQUEST=") && !url.endsWith(".xml")) url = withParams(url, "SERVICE=WMTS&REQUEST=GetCapabilities");
		Element root = xml(url), contents = kid(root, "Contents");
		Set<String> formats = new LinkedHashSet<>();
		List<Object> layers = new ArrayList<>(), sets = new ArrayList<>();
		for (Element l : kids(contents, "Layer")) {
			formats.addAll(texts(l, "Format"));
			List<Object> links = new ArrayList<>(), urls = new ArrayList<>();
			for (Element k : kids(l, "TileMatrixSetLink")) links.add(text(k, "TileMatrixSet"));
			for (Element k : kids(l, "ResourceURL")) if (k.getAttribute("resourceType").equals("tile")) urls.add(Json.obj("template", k.getAttribute("template")));
			layers.add(Json.obj("identifier", text(l, "Identifier"), "title", text(l, "Title"), "abstract", Objects.toString(text(l, "Abstract"), ""),
					"FeatureUUID", UUID.nameUUIDFromBytes((url + "#" + text(l, "Identifier")).getBytes(StandInServer.UTF8)).toString(), "tileMatrixSetLinks", links, "resourceUrls", urls));
		}
		for (Element t : kids(contents, "TileMatrixSet")) {
			String crs = text(t, "SupportedCRS").replaceAll("(?i).*EPSG:+(?:[\\d.]*:)?(\\d+)$", "EPSG:$1");
			boolean latFirst = crs.equals("EPSG:4326") && text(t, "SupportedCRS").startsWith("urn");
			List<Object> ms = new ArrayList<>();
			for (Element m : kids(t, "TileMatrix")) {
				String[] tl = text(m, "TopLeftCorner").split("\\s+");
				ms.add(Json.obj("identifier", text(m, "Identifier"), "scaleDenominator", Double.valueOf(text(m, "ScaleDenominator")),
						"left", Double.valueOf(tl[latFirst ? 1 : 0]), "top", Double.valueOf(tl[latFirst ? 0 : 1]), "tileWidth", Long.valueOf(text(m, "TileWidth")),
						"tileHeight", Long.valueOf(text(m, "TileHeight")), "cols", Long.valueOf(text(m, "MatrixWidth")), "rows", Long.valueOf(text(m, "MatrixHeight"))));
			}
			sets.add(Json.obj("identifier", text(t, "Identifier"), "supportedCrs", crs, "metersPerUnit", 1.0, "matrices", ms));
		}
		Map<String, Object> server = Json.obj("title", text(root, "ServiceIdentification/Title"), "abstract", text(root, "ServiceIdentification/Abstract"),
				"version", root.getAttribute("version"), "getCapabilitiesUrl", url, "imageFormats", new ArrayList<>(formats), "bestImageFormat", pick(new ArrayList<>(formats), "image/png", "image/jpeg"));
		return Json.obj("server", server, "layers", layers, "matrixSets", sets);
	}

	/** LAYERS holds one URL-encoded WMS request per overlay; each is completed with the view, fetched, and drawn with its ALPHAS value. */
	private void merge(StandInServer.Req r) throws Exception {
		String[] urls = r.raw.getOrDefault("LAYERS", "").split(","), alphas = r.p("ALPHAS", "").split(",");
		String[] bbox = r.p("BBOX", "").split(",");
		String srs = r.p("SRS", "EPSG:4326"), fmt = r.p("FORMAT", "image/png");
		int w = Integer.parseInt(r.p("WIDTH", "256")), h = Integer.parseInt(r.p("HEIGHT", "256"));
		boolean info = r.p("REQUEST", "mergeMaps").equalsIgnoreCase("getFeatureInfo");
		BufferedImage img = new BufferedImage(w, h, fmt.contains("jp") ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		StringBuilder text = new StringBuilder();
		String[] type = {null};
		int done = 0;
		for (int i = 0; i < urls.length; i++) {
			if (urls[i].isEmpty()) continue;
			String u = URLDecoder.decode(urls[i], "UTF-8");
			boolean v13 = u.contains("VERSION=1.3.0");
			String box = v13 && srs.equalsIgnoreCase("EPSG:4326") ? bbox[1] + "," + bbox[0] + "," + bbox[3] + "," + bbox[2] : r.p("BBOX", "");
			u = withParams(u, "BBOX=" + box + (v13 ? "&CRS=" : "&SRS=") + srs + "&WIDTH=" + w + "&HEIGHT=" + h);
			if (info) u += "&INFO_FORMAT=" + URLEncoder.encode(r.p("INFO_FORMAT", "text/html"), "UTF-8") + (v13 ? "&I=" : "&X=") + r.p("X", "0") + (v13 ? "&J=" : "&Y=") + r.p("Y", "0");
			try {
				byte[] b = fetch(u, type);
				if (info) text.append(new String(b, StandInServer.UTF8)).append('\n');
				else {
					float a = i < alphas.length && !alphas[i].isEmpty() ? Float.parseFloat(alphas[i]) : 1f;
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, Math.min(1, a))));
					g.drawImage(ImageIO.read(new ByteArrayInputStream(b)), 0, 0, w, h, null);
				}
				done++;
			} catch (IOException e) {
				System.err.println("merge: skipped " + u + ": " + e);
			}
		}
		if (done == 0 && urls.length > 0 && !urls[0].isEmpty()) r.text(502, "text/plain", "no layer could be fetched");
		else if (info) r.text(200, type[0] == null ? "text/html" : type[0].replaceAll(";.*", ""), text.toString());
		else r.send(200, fmt.contains("jp") ? "image/jpeg" : "image/png", encode(img, fmt));
	}
}
