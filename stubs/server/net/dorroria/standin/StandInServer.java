// Stand-in for the servers the app talks to: the REL server (/REL), the map service host (/wes), WMS/WMTS/tile/file hosts, the geocoder and places search, and the WPS routing service.
package net.dorroria.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Unlike the real remote servers, it keeps REL items in memory and in store/rel/items.json, reads
 * users and their locations from data/users.txt at start, and answers every service from one
 * loopback port. One handler thread routes each request by path prefix.
 */
public class StandInServer {
	static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8;
	final HttpServer http;
	final File store, data;
	final MapService maps;
	final GeoServices geo;
	/** username -> password and location id -> name, from data/users.txt */
	final Map<String, String> passwords = new HashMap<>();
	final Map<String, Map<String, String>> locations = new HashMap<>();
	/** user|device -> time of last request, and session cookie -> user|device; a session starts with GET /REL/sync */
	final Map<String, Long> sessions = new HashMap<>();
	final Map<String, String> tokens = new HashMap<>();
	/**
	 * Sessions exist only in these maps, so they end when the process stops. The timeout comes
	 * from the system property standin.sessionMinutes, in whole minutes (default 30): a request
	 * more than that long after the session's last request gets 403.
	 */
	final long sessionMillis = Long.getLong("standin.sessionMinutes", 30) * 60000;
	final Map<String, Map<String, Object>> items = new LinkedHashMap<>();
	long lastId, lastTs;

	StandInServer(int port, File storeDir, File dataDir) throws IOException {
		System.setProperty("java.awt.headless", "true");
		store = storeDir;
		data = dataDir;
		for (String line : Files.readAllLines(new File(data, "users.txt").toPath(), UTF8)) {
			String[] f = line.split(":", 3);
			if (line.startsWith("#") || f.length < 3) continue;
			passwords.put(f[0], f[1]);
			Map<String, String> locs = new LinkedHashMap<>();
			for (String l : f[2].split(";")) if (l.contains("=")) locs.put(l.split("=", 2)[0].trim(), l.split("=", 2)[1].trim());
			locations.put(f[0], locs);
		}
		File itemsFile = new File(store, "rel/items.json");
		if (itemsFile.exists()) for (Object o : (List<?>) Json.parse(read(itemsFile))) {
			@SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
			items.put(m.get("dataType") + ":" + key(m.get("id")), m);
			lastId = Math.max(lastId, ((Number) m.get("id")).longValue());
			lastTs = Math.max(lastTs, ((Number) m.get("lastTS")).longValue());
		}
		maps = new MapService(this);
		geo = new GeoServices(this);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
		http.start();
	}

	public static StandInServer start(int port, File storeDir) throws IOException {
		return new StandInServer(port, storeDir, new File(System.getProperty("standin.data", "stubs/server/data")));
	}

	public int getPort() { return http.getAddress().getPort(); }

	public String base() { return "http://127.0.0.1:" + getPort(); }

	public void stop() { http.stop(0); ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow(); }

	/** Ends every REL session, as a server restart or timeout would: the next /REL request gets 403. */
	public synchronized void endSessions() { sessions.clear(); tokens.clear(); }

	/** Arguments: port [storeDir]; the data folder is the system property standin.data (default stubs/server/data). */
	public static void main(String[] args) throws IOException {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, new File(args.length > 1 ? args[1] : "target/standin"));
		System.out.println("StandInServer listening on " + s.base());
	}

	private void handle(HttpExchange x) {
		try {
			Req r = new Req(x);
			String p = r.path;
			if (p.startsWith("/REL")) rel(r);
			else if (p.startsWith("/maps/api/")) geo.search(r);
			else if (p.startsWith("/MapLinkOGCServices/")) geo.wps(r);
			else if (p.startsWith("/files/")) files(r);
			else if (p.startsWith("/oauth/")) TwitterStandIn.handle(r);
			else if (!maps.handle(r)) r.text(404, "text/plain", "not found: " + p);
		} catch (Throwable e) {
			e.printStackTrace();
			try { new Req(x, true).text(500, "text/plain", e.toString()); } catch (Exception ignored) { }
		} finally {
			x.close();
		}
	}

	// ---- REL server ----

	/**
	 * Login (GET /REL/sync) needs HTTP Basic and opens a session (cookie RELSESSION, and per user and device).
	 * Other /REL requests need Basic or the cookie, and a live session: 403 once it has ended, 401 without credentials.
	 */
	private void rel(Req r) throws IOException {
		String user = null, auth = r.header("Authorization"), cookie = String.valueOf(r.header("Cookie"));
		if (auth != null && auth.startsWith("Basic ")) try {
			String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF8).split(":", 2);
			if (up.length == 2 && up[1].equals(passwords.get(up[0]))) user = up[0];
		} catch (IllegalArgumentException badBase64) { }
		String sub = r.path.substring(4), token = cookie.matches(".*RELSESSION=[\\w-]+.*") ? cookie.replaceAll(".*RELSESSION=([\\w-]+).*", "$1") : null;
		boolean login = sub.equals("/sync") && r.method.equals("GET");
		long now = System.currentTimeMillis();
		synchronized (this) {
			// A session key is user plus the X-Device-UUID header (the text "null" when the header
			// is absent). The cookie token is used only when no Authorization header is sent and
			// the request is not a login. An unknown token maps to "", which finds no session and
			// so gets 403 rather than 401.
			String session = user != null ? user + "|" + r.header("X-Device-UUID") : auth == null && !login && token != null ? tokens.getOrDefault(token, "") : null;
			if (session == null) {
				r.x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"REL\"");
				r.text(401, "text/plain", "unknown user or wrong password");
				return;
			}
			if (login) {
				token = UUID.randomUUID().toString();
				tokens.put(token, session);
				sessions.put(session, now);
				r.x.getResponseHeaders().add("Set-Cookie", "RELSESSION=" + token + "; Path=/REL; HttpOnly");
				List<Object> out = new ArrayList<>();
				locations.get(user).forEach((id, name) -> out.add(Json.obj("locationID", Long.valueOf(id), "name", name)));
				r.json(200, out);
				return;
			}
			Long seen = sessions.get(session);
			if (seen == null || now - seen > sessionMillis) {
				sessions.remove(session);
				r.text(403, "text/plain", "session expired, log in again");
				return;
			}
			sessions.put(session, now);
			user = session.split("\\|")[0];
			if (sub.equals("/sync") && r.method.equals("POST")) {
				String type = r.header("Content-Type");
				if (type != null && type.startsWith("multipart/")) photo(r, user);
				else sync(r, user);
			} else if (sub.startsWith("/photos/") && r.method.equals("GET")) {
				File[] f = new File(store, "rel/photos").listFiles((d, n) -> n.startsWith(sub.substring(8) + "_"));
				if (f == null || f.length == 0) r.text(404, "text/plain", "no such photo");
				else r.send(200, Objects.toString(Files.probeContentType(f[0].toPath()), "application/octet-stream"), Files.readAllBytes(f[0].toPath()));
			} else docs(r, sub);
		}
	}

	private static String key(Object o) {
		return o instanceof Number ? Long.toString(((Number) o).longValue()) : String.valueOf(o).trim();
	}

	private boolean allowed(String user, Object loc) { return locations.get(user).containsKey(key(loc)); }

	private long nextTs() { return lastTs = Math.max(System.currentTimeMillis(), lastTs + 1); }

	@SuppressWarnings("unchecked")
	private void sync(Req r, String user) throws IOException {
		Map<String, Object> body;
		try {
			body = (Map<String, Object>) Json.parse(r.bodyText());
		} catch (RuntimeException e) {
			r.text(400, "text/plain", "JSON object expected: " + e.getMessage());
			return;
		}
		// lastTS may arrive as a number or as a string; it is parsed as a double and truncated.
		// Missing or blank gives 0, so every visible item is returned.
		long since = body.get("lastTS") == null || key(body.get("lastTS")).isEmpty() ? 0 : (long) Double.parseDouble(key(body.get("lastTS")));
		Object loc = body.get("locationID");
		List<Object> in = body.get("items") instanceof List ? (List<Object>) body.get("items")
				: body.containsKey("lastTS") ? Collections.emptyList() : Collections.singletonList(body);
		String code = "Success", msg = "OK";
		if (loc != null && !allowed(user, loc)) { code = "NotFound"; msg = "location " + key(loc) + " is not assigned to " + user; }
		for (Object o : in) {
			Object l = o instanceof Map ? ((Map<String, Object>) o).getOrDefault("locationID", loc) : null;
			if (!code.equals("Success")) break;
			if (l == null) { code = "MissingParameterValue"; msg = "item without locationID: " + Json.write(o); }
			else if (!allowed(user, l)) { code = "NotFound"; msg = "location " + key(l) + " is not assigned to " + user; }
		}
		Map<String, Object> idmap = new LinkedHashMap<>();
		if (code.equals("Success")) {
			for (Object o : in) {
				Map<String, Object> item = new LinkedHashMap<>((Map<String, Object>) o);
				Object id = item.get("id");
				// An id that is missing, non-numeric, zero, negative or fractional gets a fresh
				// server id. For example, a client id of -3 becomes lastId+1, and idmap records
				// "-3" -> that id so the client can rewrite its references.
				if (!(id instanceof Number) || ((Number) id).longValue() <= 0 || ((Number) id).doubleValue() != ((Number) id).longValue()) {
					item.put("id", ++lastId);
					if (id != null) idmap.put(key(id), lastId);
				} else lastId = Math.max(lastId, ((Number) id).longValue());
				item.putIfAbsent("dataType", "item");
				item.put("locationID", Long.valueOf(key(item.getOrDefault("locationID", loc))));
				item.put("lastTS", nextTs());
				item.put("modifiedBy", user);
				items.put(item.get("dataType") + ":" + key(item.get("id")), item);
			}
			saveItems();
		}
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> item : items.values())
			if (((Number) item.get("lastTS")).longValue() > since && (loc == null ? allowed(user, item.get("locationID")) : key(loc).equals(key(item.get("locationID")))))
				out.add(item);
		String requestId = body.get("requestId") != null ? key(body.get("requestId")) : UUID.randomUUID().toString();
		if (!code.equals("Success")) out = new ArrayList<>(Collections.singletonList(Json.obj("dataType", "syncResponse", "responseCode", code, "requestId", requestId, "message", msg)));
		r.json(200, Json.obj("responseCode", code, "requestId", requestId, "message", msg, "dataType", "syncResponse",
				"lastTS", lastTs, "items", out, "idmap", idmap));
	}

	private void photo(Req r, String user) throws IOException {
		Map<String, String[]> heads = new HashMap<>();
		Map<String, byte[]> parts = r.multipart(heads);
		String code = "Success", msg = "OK", requestId = UUID.randomUUID().toString();
		String[] need = {"inspectionId", "itemId", "inspectedEquipmentDeficiencyId", "fileTypeId", "mediaFile"};
		for (String n : need) if (!parts.containsKey(n)) { code = "MissingParameterValue"; msg = "part " + n + " missing"; }
		String insp = parts.containsKey("inspectionId") ? new String(parts.get("inspectionId"), UTF8).trim() : null;
		Object loc = null;
		for (Map<String, Object> it : items.values()) if (key(it.get("id")).equals(insp)) loc = it.get("locationID");
		if (code.equals("Success") && (loc == null || !allowed(user, loc))) { code = "NotFound"; msg = "inspection " + insp + " is not in a location of " + user; }
		List<Object> out = new ArrayList<>();
		Map<String, Object> reply = Json.obj("dataType", "multipartSyncResponse", "responseCode", code, "requestId", requestId, "message", msg);
		out.add(reply);
		if (code.equals("Success")) {
			String def = new String(parts.get("inspectedEquipmentDeficiencyId"), UTF8).trim();
			// The stored name is the upload's base name with every character other than letters,
			// digits, '_', '.' and '-' replaced by '_'. It is prefixed with the new id, which GET
			// /REL/photos/<id> later matches.
			String name = new File(heads.get("mediaFile")[0] == null ? "media" : heads.get("mediaFile")[0]).getName().replaceAll("[^\\w.-]", "_");
			long id = ++lastId;
			File f = new File(store, "rel/photos/" + id + "_" + name);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), parts.get("mediaFile"));
			Map<String, Object> item = Json.obj("dataType", "inspectedEquipmentDeficiencyFile", "id", id, "inspectionId", insp,
					"itemId", new String(parts.get("itemId"), UTF8).trim(), "inspectedEquipmentDeficiencyId", def,
					"fileTypeId", new String(parts.get("fileTypeId"), UTF8).trim(), "fileName", name, "contentType", heads.get("mediaFile")[1],
					"size", f.length(), "url", "/REL/photos/" + id, "locationID", loc, "lastTS", nextTs(), "modifiedBy", user);
			items.put("inspectedEquipmentDeficiencyFile:" + id, item);
			saveItems();
			reply.put("inspectedEquipmentDeficiencyId", def.matches("\\d+") ? Long.parseLong(def) : 0);
			reply.put("newInspectedEquipmentDeficiencyFilesId", id);
			out.add(item);
		}
		r.json(200, Json.obj("responseCode", code, "requestId", requestId, "message", msg, "lastTS", lastTs, "items", out, "idmap", new HashMap<>()));
	}

	private void saveItems() throws IOException {
		File f = new File(store, "rel/items.json");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), Json.write(items.values()).getBytes(UTF8));
	}

	/** /REL/<path>: JSON documents kept as files under store/rel/docs. */
	@SuppressWarnings("unchecked")
	private void docs(Req r, String sub) throws IOException {
		if (!sub.matches("(/[\\w.-]+)+") || sub.contains("..")) { r.text(400, "text/plain", "bad path " + sub); return; }
		File f = new File(store, "rel/docs" + sub), doc = new File(f.getPath() + ".json");
		switch (r.method) {
			case "GET":
				if (doc.isFile()) r.send(200, "application/json", Files.readAllBytes(doc.toPath()));
				else if (f.isDirectory()) {
					List<Object> all = new ArrayList<>();
					File[] list = f.listFiles((d, n) -> n.endsWith(".json"));
					Arrays.sort(list, Comparator.comparing((File e) -> e.getName().length()).thenComparing(File::getName));
					for (File e : list) all.add(Json.parse(read(e)));
					r.json(200, all);
				} else r.text(404, "text/plain", "no document " + sub);
				return;
			case "POST":
			case "PUT":
				Object body;
				try { body = Json.parse(r.bodyText()); } catch (RuntimeException e) { r.text(400, "text/plain", "JSON expected"); return; }
				if (r.method.equals("POST")) {
					long id = 0;
					String[] names = f.list();
					// POST picks the next id as one more than the largest numeric file name
					// already in the folder. For example, 1.json and 7.json give 8.json, and an
					// empty folder gives 1.json.
					if (names != null) for (String n : names) if (n.matches("\\d+\\.json")) id = Math.max(id, Long.parseLong(n.replace(".json", "")));
					doc = new File(f, ++id + ".json");
					if (body instanceof Map) ((Map<String, Object>) body).put("id", id);
				}
				doc.getParentFile().mkdirs();
				Files.write(doc.toPath(), Json.write(body).getBytes(UTF8));
				r.json(200, body);
				return;
			case "DELETE":
				if (!doc.isFile()) { r.text(404, "text/plain", "no document " + sub); return; }
				byte[] old = Files.readAllBytes(doc.toPath());
				doc.delete();
				r.send(200, "application/json", old);
				return;
			default:
				r.text(405, "text/plain", r.method + " not allowed");
		}
	}

	// ---- plain files: store/files first, then data/files; {BASE} in KML is this server's address ----

	private void files(Req r) throws IOException {
		String rel = r.path.substring(7);
		if (rel.contains("..")) { r.text(400, "text/plain", "bad path"); return; }
		for (File dir : new File[]{new File(store, "files"), new File(data, "files")}) {
			File f = new File(dir, rel);
			if (!f.isFile()) continue;
			String n = f.getName().toLowerCase();
			if (n.endsWith(".kml")) r.send(200, "application/vnd.google-earth.kml+xml", read(f).replace("{BASE}", base()).getBytes(UTF8));
			else r.send(200, n.endsWith(".gpkg") ? "application/geopackage+sqlite3" : n.endsWith(".png") ? "image/png"
					: Objects.toString(Files.probeContentType(f.toPath()), "application/octet-stream"), Files.readAllBytes(f.toPath()));
			return;
		}
		r.text(404, "text/plain", "no file " + rel);
	}

	static String read(File f) throws IOException { return new String(Files.readAllBytes(f.toPath()), UTF8); }

	/** One request: method, path, parameters (query and form body; names in any case), body bytes. */
	static final class Req {
		final HttpExchange x;
		final String method, path;
		final Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER), raw = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		byte[] body = new byte[0];

		Req(HttpExchange x, boolean bare) { this.x = x; method = x.getRequestMethod(); path = x.getRequestURI().getPath(); }

		Req(HttpExchange x) throws IOException {
			this(x, true);
			params(x.getRequestURI().getRawQuery());
			InputStream in = x.getRequestBody();
			if ("gzip".equalsIgnoreCase(header("Content-Encoding"))) in = new GZIPInputStream(in);
			body = in.readAllBytes();
			String type = String.valueOf(header("Content-Type"));
			if (method.equals("POST") && !type.contains("json") && !type.contains("xml") && !type.startsWith("multipart/")) params(bodyText());
		}

		private void params(String q) {
			if (q == null) return;
			for (String kv : q.split("&")) {
				if (kv.isEmpty()) continue;
				String[] f = kv.split("=", 2);
				String k = URLDecoder.decode(f[0], UTF8), v = f.length > 1 ? f[1] : "";
				raw.put(k, v);
				p.put(k, URLDecoder.decode(v, UTF8));
			}
		}

		String p(String k, String def) { return p.getOrDefault(k, def); }

		String header(String k) { return x.getRequestHeaders().getFirst(k); }

		String bodyText() { return new String(body, UTF8); }

		void send(int code, String type, byte[] b) throws IOException {
			x.getResponseHeaders().set("Content-Type", type);
			x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
			x.getResponseBody().write(b);
		}

		void text(int code, String type, String s) throws IOException { send(code, type + "; charset=utf-8", s.getBytes(UTF8)); }

		void json(int code, Object v) throws IOException { text(code, "application/json", Json.write(v)); }

		/** Parts of a multipart/form-data body by field name; heads gets {file name, content type} per field. */
		Map<String, byte[]> multipart(Map<String, String[]> heads) {
			String type = header("Content-Type");
			byte[] sep = ("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(UTF8);
			Map<String, byte[]> parts = new LinkedHashMap<>();
			int at = indexOf(body, sep, 0);
			while (at >= 0) {
				// Each part's headers are taken to begin two bytes (CRLF) after the boundary. Its
				// content runs from the blank line to two bytes before the next boundary, so a
				// part is cut short if its headers lack that blank line.
				int start = at + sep.length + 2, next = indexOf(body, sep, start);
				if (next < 0) break;
				int split = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
				String h = new String(body, start, split - start, UTF8), name = h.replaceAll("(?is).*?\\bname=\"([^\"]*)\".*", "$1");
				parts.put(name, Arrays.copyOfRange(body, split + 4, next - 2));
				heads.put(name, new String[]{h.matches("(?is).*filename=\"[^\"]*\".*") ? h.replaceAll("(?is).*filename=\"([^\"]*)\".*", "$1") : null,
						h.matches("(?is).*content-type:.*") ? h.replaceAll("(?is).*content-type:\\s*([^\\r\\n;]+).*", "$1").trim() : null});
				at = next;
			}
			return parts;
		}

		private static int indexOf(byte[] a, byte[] b, int from) {
			outer:
			for (int i = from; i <= a.length - b.length; i++) {
				for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
				return i;
			}
			return -1;
		}
	}
}
