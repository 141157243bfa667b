/*
 * Supplies the default set of classes for the script loadables by overriding the inherited
 * initLoadables hook and passing a fixed list of class literals, one per call, to the inherited
 * addLoadable. The class holds no state of its own, and when initLoadables runs is decided by
 * CCPSLoadables. Each of the eighty-nine imported classes is used only as an argument to
 * addLoadable, so adding or dropping a registration means adding or dropping its import too.
 */
package net.dorroria.ccps.script.loadables;

import net.dorroria.ccps.cache.CacheManager;
import net.dorroria.ccps.email.Emailer;
import net.dorroria.ccps.events.EventManager;
import net.dorroria.ccps.events.ScriptEventListener;
import net.dorroria.ccps.geopackage.GeoPackageGroup;
import net.dorroria.ccps.geopackage.GeoPackageImageRetriever;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.ElevationChartValueCallback;
import net.dorroria.ccps.geopackage.layers.GeoPackageDrawCanvasHost;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureOverlay;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureWriter;
import net.dorroria.ccps.geopackage.layers.GeoPackageViewOverlay;
import net.dorroria.ccps.geopackage.revisions.RevisionsDAO;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteFeature;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteKeeper;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteOverlay;
import net.dorroria.ccps.geopackage.routes.GeoPackageRoutePointFeature;
import net.dorroria.ccps.geopackage.search.GeoPackageFeatureRunner;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.hardware.ExternalStorageListener;
import net.dorroria.ccps.hardware.location.FuntionLocationUpdatedListener;
import net.dorroria.ccps.hardware.location.Locator;
import net.dorroria.ccps.hardware.location.LocatorFactory;
import net.dorroria.ccps.hardware.location.SimpleLocation;
import net.dorroria.ccps.hardware.location.gpx.GPXLocationSimulator;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.http.FileDownloader;
import net.dorroria.ccps.http.HTTPRequestHelper;
import net.dorroria.ccps.http.HttpClient;
import net.dorroria.ccps.http.LargeFileDownloader;
import net.dorroria.ccps.http.requester.RoutingWPSRequester;
import net.dorroria.ccps.kml.parser.KMLParser;
import net.dorroria.ccps.media.Media;
import net.dorroria.ccps.media.v2.CaptureMediaSession;
import net.dorroria.ccps.obj.datamodel.DataModel;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.draw.BasicMapDrawCanvasConverter;
import net.dorroria.ccps.obj.panel.draw.events.EditPointFeatureChanged;
import net.dorroria.ccps.obj.panel.draw.events.UndoStackChanged;
import net.dorroria.ccps.obj.panel.image.ImagePanel;
import net.dorroria.ccps.obj.panel.map.geodesy.util.DMSUtils;
import net.dorroria.ccps.obj.panel.map.geodesy.util.MGRSUtils;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.overlay.StaticBasemaps;
import net.dorroria.ccps.obj.panel.map.overlay.OverlayFactory;
import net.dorroria.ccps.obj.panel.map.overlay.OverlayOrderMatcher;
import net.dorroria.ccps.obj.panel.map.overlay.feature.PointFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.SVGStyleConverter;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerType;
import net.dorroria.ccps.obj.panel.video.VideoPanel;
import net.dorroria.ccps.obj.widget.ComboBox;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.ArrayUtils;
import net.dorroria.ccps.script.BooleanUtils;
import net.dorroria.ccps.script.DateUtils;
import net.dorroria.ccps.script.DeviceCapabilities;
import net.dorroria.ccps.script.DictionaryUtils;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.ExternalCommunication;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.script.MapUtils;
import net.dorroria.ccps.script.NumberUtils;
import net.dorroria.ccps.script.ObjectUtils;
import net.dorroria.ccps.script.PKCS12;
import net.dorroria.ccps.script.SQL;
import net.dorroria.ccps.script.SkinUtils;
import net.dorroria.ccps.script.StyleFactory;
import net.dorroria.ccps.script.UnitUtils;
import net.dorroria.ccps.script.VersionUtils;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.search.SearchCriteria;
import net.dorroria.ccps.search.Searcher;
import net.dorroria.ccps.search.google.geocoder.GeocoderRunner;
import net.dorroria.ccps.search.google.places.GooglePlacesRunner;
import net.dorroria.ccps.sync.SyncFactory;
import net.dorroria.ccps.tasks.progress.ProgressTask;
import net.dorroria.ccps.tasks.progress.ProgressTaskManager;
import net.dorroria.ccps.util.DebugTimer;
import net.dorroria.ccps.util.EncryptionUtil;
import net.dorroria.ccps.util.EnvironmentFactory;
import net.dorroria.ccps.util.GeometryUtils;
import net.dorroria.ccps.util.MIMETypeUtils;
import net.dorroria.ccps.util.RegexUtils;
import net.dorroria.ccps.util.StringUtils;

/**
 * The class is final, so this list cannot be extended or trimmed by subclassing; a different set
 * of loadables has to extend CCPSLoadables directly and supply its own initLoadables.
 */
public final class DefaultCCPSLoadables extends CCPSLoadables {

	/**
	 * The method is also final, so no override can replace this list, and the list is fixed at
	 * compile time with no conditions or configuration lookups deciding which classes are
	 * included.
	 */
	@Override
	protected final void initLoadables() {
		// Each class is passed exactly once, and none is repeated anywhere in the list, so nothing
		// here relies on how addLoadable treats a class it has already received.
		addLoadable(ArrayUtils.class);
		addLoadable(BasicMapDrawCanvasConverter.class);
		addLoadable(BooleanUtils.class);
		addLoadable(CacheManager.class);
		addLoadable(CaptureMediaSession.class);
		addLoadable(ComboBox.class);
		// The list is mostly alphabetical but not strictly: Envelope comes before DataModel here,
		// so alphabetical position cannot be used to find an entry or to assume the order in which
		// addLoadable sees them.
		addLoadable(Envelope.class);
		addLoadable(DataModel.class);
		addLoadable(DateUtils.class);
		addLoadable(DebugTimer.class);
		addLoadable(DeviceCapabilities.class);
		addLoadable(DictionaryUtils.class);
		addLoadable(Display.class);
		addLoadable(EditPointFeatureChanged.class);
		addLoadable(ElevationChartValueCallback.class);
		addLoadable(Emailer.class);
		addLoadable(EncryptionUtil.class);
		addLoadable(EnvironmentFactory.class);
		addLoadable(EventManager.class);
		addLoadable(ExternalCommunication.class);
		addLoadable(ExternalStorageListener.class);
		addLoadable(FileDownloader.class);
		addLoadable(FileManager.class);
		// The two callback adapters and Functions are registered next to each other. The second
		// adapter's class name keeps its spelling exactly as declared, and the literal must match
		// that declaration to compile.
		addLoadable(FunctionBasedCallback.class);
		addLoadable(FuntionLocationUpdatedListener.class);
		addLoadable(Functions.class);
		addLoadable(GeocoderRunner.class);
		addLoadable(GeometryUtils.class);
		// The GeoPackage classes form a contiguous run covering canvas hosting, feature layers and
		// overlays, search running, writing, grouping, image retrieval, management and routes; the
		// view overlay from the same package is registered separately near the end of the list.
		addLoadable(GeoPackageDrawCanvasHost.class);
		addLoadable(GeoPackageFeatureLayer.class);
		addLoadable(GeoPackageFeatureOverlay.class);
		addLoadable(GeoPackageFeatureRunner.class);
		addLoadable(GeoPackageFeatureWriter.class);
		addLoadable(GeoPackageGroup.class);
		addLoadable(GeoPackageImageRetriever.class);
		addLoadable(GeoPackageManager.class);
		addLoadable(GeoPackageRouteFeature.class);
		addLoadable(GeoPackageRouteKeeper.class);
		addLoadable(GeoPackageRouteOverlay.class);
		addLoadable(GeoPackageRoutePointFeature.class);
		addLoadable(Global.class);
		addLoadable(GooglePlacesRunner.class);
		addLoadable(GPXLocationSimulator.class);
		addLoadable(GraphicsFactory.class);
		addLoadable(HttpClient.class);
		addLoadable(HTTPRequestHelper.class);
		addLoadable(I18N.class);
		addLoadable(Image.class);
		addLoadable(ImagePanel.class);
		// VideoPanel sits directly after ImagePanel rather than in alphabetical position, which
		// keeps the two panel classes together.
		addLoadable(VideoPanel.class);
		addLoadable(KMLParser.class);
		addLoadable(LargeFileDownloader.class);
		addLoadable(Locator.class);
		addLoadable(MapUtils.class);
		addLoadable(MarkerType.class);
		addLoadable(Media.class);
		addLoadable(MGRSUtils.class);
		addLoadable(NetworkStatus.class);
		addLoadable(NumberUtils.class);
		addLoadable(ObjectUtils.class);
		addLoadable(OverlayFactory.class);
		addLoadable(PKCS12.class);
		addLoadable(PointFeature.class);
		addLoadable(ProgressTask.class);
		addLoadable(ProgressTaskManager.class);
		addLoadable(PropertyManager.class);
		addLoadable(RegexUtils.class);
		// RevisionsDAO and RoutingWPSRequester come from the GeoPackage revisions and HTTP
		// requester packages respectively, yet sit in the alphabetical run by simple class name
		// rather than grouped by package.
		addLoadable(RevisionsDAO.class);
		addLoadable(RoutingWPSRequester.class);
		addLoadable(ScriptEventListener.class);
		addLoadable(SearchCriteria.class);
		addLoadable(Searcher.class);
		addLoadable(StaticBasemaps.class);
		addLoadable(StyleFactory.class);
		addLoadable(SyncFactory.class);
		// SQL and SRS appear after SyncFactory, placed by case-sensitive ordering where uppercase
		// letters sort before lowercase, unlike the surrounding case-insensitive order.
		addLoadable(SQL.class);
		addLoadable(SRS.class);
		addLoadable(StringUtils.class);
		addLoadable(SVGStyleConverter.class);
		addLoadable(UndoStackChanged.class);
		addLoadable(UnitUtils.class);
		addLoadable(VersionUtils.class);
		// From here to the end the entries fall outside the alphabetical sequence above, forming a
		// trailing block appended after VersionUtils; a new registration can go anywhere in the
		// list as long as its import is present.
		addLoadable(SimpleLocation.class);
		addLoadable(LocatorFactory.class);
		addLoadable(DMSUtils.class);
		addLoadable(GeoPackageViewOverlay.class);
		addLoadable(SkinUtils.class);
		addLoadable(OverlayOrderMatcher.class);
		// MIMETypeUtils is the last class passed, and nothing follows in the method, so any
		// registration added here is simply the final call addLoadable receives during
		// initLoadables.
		addLoadable(MIMETypeUtils.class);
	}

}
