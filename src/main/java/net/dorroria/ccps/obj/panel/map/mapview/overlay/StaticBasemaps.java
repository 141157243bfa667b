/*
 * Builds fixed basemap overlays in code instead of from capabilities documents. Each
 * script-callable factory fills a new WMTSCapabilities or WMSCapabilities object with tile matrix
 * sets, server addresses and layer descriptions, then wraps it in a WMTSOverlay or WMSOverlay.
 * Four tiled basemaps get the SimpleMercator set through createSimpleMercatorWMTSCapabilities,
 * while getNSGMercator adds its own set and bounds. Every tile template and map address goes
 * through host, so one setting can move all of them to another host. No state is kept between
 * calls.
 */
package net.dorroria.ccps.obj.panel.map.mapview.overlay;

import java.util.Arrays;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.BasemapOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wms.WMSCapabilities;
import net.dorroria.ccps.obj.panel.map.overlay.wms.WMSLayer;
import net.dorroria.ccps.obj.panel.map.overlay.wms.WMSOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.TileMatrixSet;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSCapabilities;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSLayer;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSOverlay;
import net.dorroria.ccps.properties.PropertyManager;

/**
 * Contains methods to create a set of common standard basemaps.
 */

public class StaticBasemaps {

	@ScriptCallable
	public static BasemapOverlay getBingSatellite() {
		// Each call makes new capabilities holding only the SimpleMercator tile matrix set, so
		// overlays from separate calls share no capabilities object.
		WMTSCapabilities caps = createSimpleMercatorWMTSCapabilities("BING_SATELLITE");
		// This is the capabilities' own list, so adding to it here is what puts the layer into the
		// overlay returned below.
		List<WMTSLayer> layers = caps.layers;
		WMTSLayer layer = new WMTSLayer();
		// The four templates differ only in the t0 to t3 server name: the first is set and the
		// others are added. They use a {QuadTreeId} placeholder, where the OpenStreetMap template
		// uses matrix, column and row placeholders.
		layer.setGetTileTemplate(host("http://ecn.dynamic.t0.tiles.virtualearth.net/comp/CompositionHandler/{QuadTreeId}?mkt=en-ca&it=A&n=z"));
		layer.addGetTileTemplate(host("http://ecn.dynamic.t1.tiles.virtualearth.net/comp/CompositionHandler/{QuadTreeId}?mkt=en-ca&it=A&n=z"));
		layer.addGetTileTemplate(host("http://ecn.dynamic.t2.tiles.virtualearth.net/comp/CompositionHandler/{QuadTreeId}?mkt=en-ca&it=A&n=z"));
		layer.addGetTileTemplate(host("http://ecn.dynamic.t3.tiles.virtualearth.net/comp/CompositionHandler/{QuadTreeId}?mkt=en-ca&it=A&n=z"));
		layer.setIdentifier("BING_SATELLITE");
		// The link is the same name passed to getHardcodedTileMatrixSet, tying this layer to the
		// set stored in caps.
		layer.getTileMatrixSetLinks().add("SimpleMercator");
		layers.add(layer);

		return new WMTSOverlay(caps);
	}

	@ScriptCallable
	public static BasemapOverlay getBingRoads() {
		WMTSCapabilities caps = createSimpleMercatorWMTSCapabilities("BING_ROADS");
		List<WMTSLayer> layers = caps.layers;
		WMTSLayer layer = new WMTSLayer();
		layer.setGetTileTemplate(host("http://ecn.t0.tiles.virtualearth.net/tiles/r{QuadTreeId}?g=861&mkt=en-ca&lbl=l1&stl=h&shading=hill&n=z"));
		layer.addGetTileTemplate(host("http://ecn.t1.tiles.virtualearth.net/tiles/r{QuadTreeId}?g=861&mkt=en-ca&lbl=l1&stl=h&shading=hill&n=z"));
		layer.addGetTileTemplate(host("http://ecn.t2.tiles.virtualearth.net/tiles/r{QuadTreeId}?g=861&mkt=en-ca&lbl=l1&stl=h&shading=hill&n=z"));
		layer.addGetTileTemplate(host("http://ecn.t3.tiles.virtualearth.net/tiles/r{QuadTreeId}?g=861&mkt=en-ca&lbl=l1&stl=h&shading=hill&n=z"));
		layer.setIdentifier("BING_ROADS");
		layer.getTileMatrixSetLinks().add("SimpleMercator");
		layers.add(layer);

		return new WMTSOverlay(caps);
	}

	@ScriptCallable
	public static BasemapOverlay getBingHybrid() {
		WMTSCapabilities caps = createSimpleMercatorWMTSCapabilities("BING_HYBRID");
		List<WMTSLayer> layers = caps.layers;
		WMTSLayer layer = new WMTSLayer();
		// Differs from the satellite templates only in the it parameter, which lists three values
		// instead of one.
		layer.setGetTileTemplate(host("http://ecn.dynamic.t0.tiles.virtualearth.net/comp/CompositionHandler/{QuadTreeId}?mkt=en-ca&it=A,G,L&n=z"));
		layer.addGetTileTemplate(host("http://ecn.dynamic.t1.tiles.virtualearth.net/comp/CompositionHandler/{QuadTreeId}?mkt=en-ca&it=A,G,L&n=z"));
		layer.addGetTileTemplate(host("http://ecn.dynamic.t2.tiles.virtualearth.net/comp/CompositionHandler/{QuadTreeId}?mkt=en-ca&it=A,G,L&n=z"));
		layer.addGetTileTemplate(host("http://ecn.dynamic.t3.tiles.virtualearth.net/comp/CompositionHandler/{QuadTreeId}?mkt=en-ca&it=A,G,L&n=z"));
		layer.setIdentifier("BING_HYBRID");
		layer.getTileMatrixSetLinks().add("SimpleMercator");
		layers.add(layer);

		return new WMTSOverlay(caps);
	}

	@ScriptCallable
	public static BasemapOverlay getOpenStreetMap() {
		WMTSCapabilities caps = createSimpleMercatorWMTSCapabilities("OSM");
		List<WMTSLayer> layers = caps.layers;
		WMTSLayer layer = new WMTSLayer();
		// There is only one template here, so this layer has a single tile server, addressed by
		// matrix, column and row.
		layer.setGetTileTemplate(host("http://tiles.example/tiles/openstreetmap3857/{TileMatrix}/{TileCol}/{TileRow}.png"));
		layer.setIdentifier("OSM");
		layer.getTileMatrixSetLinks().add("SimpleMercator");
		layers.add(layer);

		return new WMTSOverlay(caps);
	}

	@ScriptCallable
	public static BasemapOverlay getNSGMercator() {
		// Built without the shared helper because it needs a different tile matrix set and
		// explicit bounds.
		WMTSCapabilities caps = new WMTSCapabilities("NSGMercator");

		final TileMatrixSet seaDopSet = TileMatrixSet
				.getHardcodedTileMatrixSet("NGAScaledMercator"); // NGAScaledMercator
		caps.tileMatrixSets.put(seaDopSet.getIdentifier(), seaDopSet);
		// Only this factory sets caps.bounds, taking them from the EPSG:3859 projection info. The
		// SimpleMercator factories leave the field at whatever WMTSCapabilities gives it.
		caps.bounds = SRS.valueOf("EPSG:3859").getProjectionInfo().bounds;

		List<WMTSLayer> layers = caps.layers;
		WMTSLayer layer = new WMTSLayer();
		layer.setGetTileTemplate(host("https://data.example/tiles/naturalvueNGAScaledMercatorshort/{TileMatrix}/{TileCol}/{TileRow}.jpg"));
		layer.setIdentifier("NSGMercator");
		// Links to NGAScaledMercator, the set put into caps above, instead of SimpleMercator.
		layer.getTileMatrixSetLinks().add("NGAScaledMercator");
		layers.add(layer);

		return new WMTSOverlay(caps);
	}

	/**
	 * The mapIId string becomes both the capabilities name and, in each caller, the layer
	 * identifier. The tile matrix set is stored under its own getIdentifier() value.
	 */
	private static WMTSCapabilities createSimpleMercatorWMTSCapabilities(String mapIId) {
		WMTSCapabilities caps = new WMTSCapabilities(mapIId);

		final TileMatrixSet sm = TileMatrixSet.getHardcodedTileMatrixSet("SimpleMercator");
		caps.tileMatrixSets.put(sm.getIdentifier(), sm);

		return caps;
	}

	@ScriptCallable
	public static BasemapOverlay getMagellanDcw() {
		WMSCapabilities caps = new WMSCapabilities("MAGELLAN_DCW");
		// Holds the same name string instead of an address and is not passed through host.
		caps.capabilitiesUrl = "MAGELLAN_DCW";
		// Map and feature-info requests use the same address, and both are rewritten by host.
		caps.getMapUrl = host("http://mapserver.example/mapmanconnector/dcw");
		caps.getFeatureInfoUrl = host("http://mapserver.example/mapmanconnector/dcw");
		caps.version = "1.3.0";
		caps.title = "Magellan DCW";
		caps.serverAbstract = "Magellan DCW Map Manager Connector";
		List<WMSLayer> layers = caps.layers;
		// Thirty layers are appended in this order, each built from one id string by
		// createMagellanDcwLayer.
		layers.add(createMagellanDcwLayer("3185.73"));
		layers.add(createMagellanDcwLayer("3185.100060"));
		layers.add(createMagellanDcwLayer("3185.58"));
		layers.add(createMagellanDcwLayer("3185.100080"));
		layers.add(createMagellanDcwLayer("3185.96"));
		layers.add(createMagellanDcwLayer("3185.97"));
		layers.add(createMagellanDcwLayer("3185.64"));
		layers.add(createMagellanDcwLayer("3185.36"));
		layers.add(createMagellanDcwLayer("3185.50"));
		layers.add(createMagellanDcwLayer("3185.52"));
		layers.add(createMagellanDcwLayer("3185.56"));
		layers.add(createMagellanDcwLayer("3185.54"));
		layers.add(createMagellanDcwLayer("3185.72"));
		layers.add(createMagellanDcwLayer("3185.55"));
		layers.add(createMagellanDcwLayer("3185.69"));
		layers.add(createMagellanDcwLayer("3185.68"));
		layers.add(createMagellanDcwLayer("3185.78"));
		layers.add(createMagellanDcwLayer("3185.65"));
		layers.add(createMagellanDcwLayer("3185.66"));
		layers.add(createMagellanDcwLayer("3185.70"));
		layers.add(createMagellanDcwLayer("3185.61"));
		layers.add(createMagellanDcwLayer("3185.60"));
		layers.add(createMagellanDcwLayer("3185.100061"));
		layers.add(createMagellanDcwLayer("3185.63"));
		layers.add(createMagellanDcwLayer("3185.62"));
		layers.add(createMagellanDcwLayer("3185.79"));
		layers.add(createMagellanDcwLayer("3185.75"));
		layers.add(createMagellanDcwLayer("3185.51"));
		layers.add(createMagellanDcwLayer("3185.71"));
		layers.add(createMagellanDcwLayer("3185.49"));
		return new WMSOverlay(caps);
	}

	/**
	 * The one id serves as name, title and description. Every layer is queryable and live, has one
	 * style, and lists EPSG:4326 as its only CRS.
	 */
	private static WMSLayer createMagellanDcwLayer(String layerId) {
		WMSLayer l = new WMSLayer();
		l.setName(layerId);
		l.setQueryable();
		l.setLive();
		l.setTitle(layerId);
		l.setDescription(layerId);
		// Arrays.asList gives a fixed-size list, so adding styles to it later throws
		// UnsupportedOperationException.
		l.setStyles(Arrays.asList("default"));
		l.addSupportedCrs(SRS.EPSG4326);
		return l;
	}

	@ScriptCallable
	public static BasemapOverlay getGeogratisCbmt() {
		WMSCapabilities caps = new WMSCapabilities("GEOGRATIS_CBMT");
		caps.capabilitiesUrl = "GEOGRATIS_CBMT";
		caps.getMapUrl = host("http://geogratis.gc.ca/maps/CBMT?");
		caps.getFeatureInfoUrl = host("http://geogratis.gc.ca/maps/CBMT?");
		caps.version = "1.1.0";
		caps.title = "Canada Base Map - Transportation Service";
		caps.serverAbstract = "Canada Base Map - Transportation Service";
		List<WMSLayer> layers = caps.layers;
		// Unlike the DCW layers, this single layer is built inline and lists EPSG42101 as its only
		// CRS.
		WMSLayer l = new WMSLayer();
		l.setName("CBMT");
		l.setQueryable();
		l.setLive();
		l.setTitle("CBMT");
		l.setDescription("CBMT");
		l.setStyles(Arrays.asList("default"));
		l.addSupportedCrs(SRS.EPSG42101);
		layers.add(l);
		return new WMSOverlay(caps);
	}

	/** The setting BASEMAP_HOST, when given, replaces the scheme and host of a basemap address. */
	private static String host(String url) {
		// The setting is read on every call, so a change affects overlays built afterwards but not
		// ones already made.
		String host = PropertyManager.stringValueForKey("BASEMAP_HOST", null);
		// The pattern is anchored and stops at the first slash, so only scheme and host are
		// replaced; path, query and placeholders stay. The setting is used as a regex replacement,
		// so a $ or backslash in it is read as a group reference or escape.
		return host == null ? url : url.replaceFirst("^https?://[^/]+", host);
	}
}
