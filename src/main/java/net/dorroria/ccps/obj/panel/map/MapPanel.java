/*
 * Provides a script-facing map panel that keeps overlays in named groups, mirrors them into a
 * MapView's overlay set, and turns taps into feature balloons. Scripts add, reorder and remove
 * group overlays in mapGroupOverlaysMap, or work on flat lists in mapOverlaysMap in the shared
 * advanced mode. Each refreshOverlays rebuilds the view's overlay set from the active map under
 * the view's write lock. render creates the MapView through the subclass's createMapView, chooses
 * SRS and basemap, and replays state saved by destroy or set before the view existed, such as a
 * pending zoom geometry. A gesture listener identifies features under a tap, highlights GeoPackage
 * features and shows a balloon whose tap opens one feature or a multi-feature screen, while
 * viewport helpers convert between the map SRS and EPSG:4326.
 */
package net.dorroria.ccps.obj.panel.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import net.dorroria.ccps.ActivityStateListener;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.external.ExternalActivitiesFactory;
import net.dorroria.ccps.geopackage.GeoPackageGroup;
import net.dorroria.ccps.geopackage.layers.GeoPackageDrawCanvasHost;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureHighlightStyles;
import net.dorroria.ccps.gestures.GestureDetectorFactory;
import net.dorroria.ccps.gestures.GestureListener;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.hardware.location.Locator;
import net.dorroria.ccps.hardware.location.LocatorFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.datamodel.DataModel;
import net.dorroria.ccps.obj.datamodel.Database;
import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.obj.panel.map.geodesy.GeoException;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonEllipsoids;
import net.dorroria.ccps.obj.panel.map.geodesy.util.SurfaceArea;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.BasemapOverlay;
import net.dorroria.ccps.obj.panel.map.mapview.MapController;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.Overlay;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.mapview.overlay.StaticBasemaps;
import net.dorroria.ccps.obj.panel.map.overlay.GetFeatureOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.GroupOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.IdentifiableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableGroupOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.UnmanageableGroupOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.balloon.BalloonOverlayView;
import net.dorroria.ccps.obj.panel.map.overlay.balloon.BalloonTapHandler;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeatureWithClass;
import net.dorroria.ccps.obj.panel.map.overlay.mylocation.LocationOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.WMTSOverlay;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.MapUtils;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.util.EnvironmentFactory;
import net.dorroria.ccps.util.GeometryUtils;

/**
 * Subclasses supply only createMapView; the rest of the class drives the MapView it returns.
 * Between destroy and the next render mapView is null, and many methods then only store a value or
 * return a fallback instead of touching the view.
 */
public abstract class MapPanel extends Panel {
	private static final Logger LOG = LoggerFactory.IMPL;

	/**
	 * Static, so the mode is shared by every MapPanel: switching one panel changes which map every
	 * panel's refreshOverlays reads, BASIC reading mapGroupOverlaysMap and ADVANCED reading
	 * mapOverlaysMap.
	 */
	private static OverlayManagerMode overlayManagerMode = OverlayManagerMode.BASIC;
	/**
	 * Assigned at the start of each render and never cleared here, so it names the panel rendered
	 * most recently, even after that panel's destroy.
	 */
	private static MapPanel displayedMapPanel = null;

	private enum OverlayManagerMode {
		BASIC, ADVANCED;
	}

	// -----------------------------------------------------------------
	// Nested Classes
	private final class MyOnGestureListener extends GestureListener {
		/**
		 * Reports the down event as handled when an overlay that asks for hit testing on down
		 * finds a feature under the finger; otherwise, and with no map view, returns false.
		 */
		@Override
		public final boolean onDown(MotionEvent e) {
			if (mapView != null) {
				LinkedHashSet<Overlay> mapOverlays = mapView.getOverlays();
				Lock overlayReadlock = mapView.getOverlayReadLock();
				try {
					overlayReadlock.lock();
					if (mapOverlays != null) {
						// Event coordinates are floats; they are rounded to whole pixels before
						// being turned into map coordinates in the viewport SRS.
						net.dorroria.ccps.graphics.Point pixelPoint = GraphicsFactory.createPoint(Math.round(e.getX()), Math.round(e.getY()));
						PointD mapPointD = mapView.getViewport().fromPixels(pixelPoint.getX(), pixelPoint.getY(), null);
						// Overlays are checked in the set's iteration order and the first hit
						// returns at once; an overlay whose locateFeaturesOnDown is false is never
						// hit-tested here.
						for (Overlay overlay : mapOverlays) {
							if (overlay instanceof IdentifiableOverlay) {
								IdentifiableOverlay identifiableOverlay = (IdentifiableOverlay) overlay;
								if (identifiableOverlay.locateFeaturesOnDown() && identifiableOverlay.detectHit(mapPointD, mapView)) {
									return true;
								}
							}
						}
					}
				} finally {
					// Runs on the early return too, so a hit never leaves the read lock held.
					overlayReadlock.unlock();
				}
			}
			return false;
		}

		@Override
		public final boolean onSingleTapConfirmed(MotionEvent e) {
			// In get-feature-info mode the tap goes only to the delegate script function, as a
			// rounded pixel point; the tap function, highlighting and balloons are all skipped.
			if (isGetFeatureInfoMode && getFeatureInfoDelegateFunction != null) {
				net.dorroria.ccps.graphics.Point point = GraphicsFactory.createPoint(Math.round(e.getX()), Math.round(e.getY()));
				Functions.callFunction(getFeatureInfoDelegateFunction, point);
				return true;
			} else {
				// The tap function gets the tapped point in the viewport SRS before any
				// identification, so it still fires when identification is disabled or nothing is
				// hit.
				if (tapFunction != null && mapView != null) {
					PointD point = new PointD();
					mapView.getViewport().fromPixels(Math.round(e.getX()), Math.round(e.getY()), point);
					Functions.callFunction(tapFunction, new Point(mapView.getViewport().getSrs(), point.x, point.y));
				}

				// With identifiability disabled the tap is reported unhandled after the tap
				// function has run.
				if (mapView == null || disableFeatureIdentifiability) {
					return false;
				}

				final net.dorroria.ccps.graphics.Point pixelPoint = GraphicsFactory.createPoint(Math.round(e.getX()), Math.round(e.getY()));

				PointD mapPointD = mapView.getViewport().fromPixels(pixelPoint.getX(), pixelPoint.getY(), null);

				// Maps a group label to the features found for it; the LinkedHashMap keeps groups
				// in the order they were first met, which drives the balloon text and the
				// multi-feature screen.
				HashMap<String, List<DisplayableFeature>> tappedFeaturesMap = new LinkedHashMap<String, List<DisplayableFeature>>();
				LinkedHashSet<Overlay> mapOverlays = mapView.getOverlays();
				Lock overlayReadlock = mapView.getOverlayReadLock();
				try {
					overlayReadlock.lock();

					if (mapOverlays != null) {
						// The set is copied into a LinkedList only to walk it backwards, so the
						// overlay added last is asked first and its group comes first in the map.
						for (Iterator<Overlay> revIter = new LinkedList<Overlay>(mapOverlays).descendingIterator(); revIter.hasNext();) {
							Overlay overlay = revIter.next();
							if (overlay instanceof IdentifiableOverlay) {
								IdentifiableOverlay identifiableOverlay = (IdentifiableOverlay) overlay;
								List<DisplayableFeature> tappedFeatures = identifiableOverlay.locateFeatures(mapPointD, mapView);

								if (tappedFeatures != null && tappedFeatures.size() > 0) {
									// The first element decides the grouping for the whole list;
									// every element is then cast to FeatureWithClass and filed
									// under its own feature class.
									if (tappedFeatures.get(0) instanceof FeatureWithClass) {
										for (DisplayableFeature f : tappedFeatures) {
											String featureClass = ((FeatureWithClass) f).getFeatureClass();
											List<DisplayableFeature> featureList = tappedFeaturesMap.get(featureClass);
											if (featureList == null) {
												featureList = new LinkedList<DisplayableFeature>();
												tappedFeaturesMap.put(featureClass, featureList);
											}
											featureList.add(f);
										}
									} else {
										// Otherwise the whole list goes under the overlay's
										// feature name, so two overlays with the same name share
										// one list.
										String featureClass = identifiableOverlay.getFeatureName();
										List<DisplayableFeature> featureList = tappedFeaturesMap.get(featureClass);
										if (featureList == null) {
											featureList = new LinkedList<DisplayableFeature>();
											tappedFeaturesMap.put(featureClass, featureList);
										}
										tappedFeaturesMap.get(featureClass).addAll(tappedFeatures);
									}
								}
							}
						}

					}
				} finally {
					overlayReadlock.unlock();
				}

				// An empty map means nothing was hit; the method falls through to return false and
				// leaves any current balloon and highlight untouched.
				if (!tappedFeaturesMap.isEmpty()) {
					// set the default balloon position based on the tapped
					// point
					PointD geoPointD = null;
					// For image-pixel maps there is no geographic position, so geoPointD stays
					// null and the balloon can only be placed from point features.
					if (!mapView.getViewport().getSrs().equals(SRS.IMAGE_PIXELS)) {
						geoPointD = Converter.convert(mapView.getViewport().getSrs(), SRS.EPSG4326, mapPointD);
					}

					// Clearing the previous highlights here also nulls lastTappedFeaturesMap, so
					// the unHighlightLastFeatures call inside showBalloonForTappedFeatures finds
					// nothing to undo and leaves the highlights set just below in place.
					unHighlightLastFeatures();

					boolean redrawFeatures = false;
					for (Entry<String, List<DisplayableFeature>> entry : tappedFeaturesMap.entrySet()) {
						for (DisplayableFeature tappedFeature : entry.getValue()) {
							// Only GeoPackage features carry a highlight style; one redraw is
							// requested after all of them have been flagged.
							if (tappedFeature instanceof GeoPackageFeature) {
								GeoPackageFeature geoPackageFeature = (GeoPackageFeature) tappedFeature;
								geoPackageFeature.setUseHighlightStyle(true);
								redrawFeatures = true;
							}
						}
					}

					if (redrawFeatures) {
						invalidateMap();
					}

					// More than one group gets a generic count balloon; for example 3 hydrants and
					// 2 valves in two groups give "5 features available".
					if (tappedFeaturesMap.size() != 1) {
						int totalSize = 0;
						for (String featureName : tappedFeaturesMap.keySet()) {
							totalSize += tappedFeaturesMap.get(featureName).size();
						}

						MapPanel.showBalloonForTappedFeatures(MapPanel.this, geoPointD, mapView, totalSize + " features available", "Click to see features.", tappedFeaturesMap);

					} else {
						String featureName = tappedFeaturesMap.keySet().iterator().next();
						List<DisplayableFeature> tappedFeatures = tappedFeaturesMap.get(featureName);
						// A single feature in a single group shows that feature's own title and
						// description.
						if (tappedFeatures.size() == 1) {
							DisplayableFeature tappedFeature = tappedFeatures.get(0);
							MapPanel.showBalloonForTappedFeatures(MapPanel.this, geoPointD, mapView, tappedFeature.getTitle(), tappedFeature.getDescription(), tappedFeaturesMap);
						} else {
							// The group name is made plural by adding "s" unless it already ends
							// in "s": 3 features under "Hydrant" give "3 Hydrants available",
							// while "Roads" stays "Roads".
							String featureNamePlural = featureName;
							if (!featureName.endsWith("s")) {
								featureNamePlural = featureNamePlural + "s";
							}
							MapPanel.showBalloonForTappedFeatures(MapPanel.this, geoPointD, mapView, tappedFeatures.size() + " " + featureNamePlural + " available", "Click to see " + featureNamePlural + ".", tappedFeaturesMap);
						}
					}
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Callback for the map view's layout bounds in pixels; addLayoutListener registers it only
	 * when a map view already exists.
	 */
	public interface LayoutListener {
		void layoutChanged(int left, int top, int right, int bottom);
	}

	/**
	 * Snapshot of the feature behind the open balloon, taken when the balloon is placed at a
	 * single point feature; updateBalloonPosition compares live features against it to move or
	 * retitle the balloon.
	 */
	private final class FeatureValues {
		Class<?> featureClass;
		String id;
		CharSequence title;
		CharSequence description;
		Geometry geometry;

		FeatureValues(Class<?> featureClass, String id, CharSequence title, CharSequence description, Geometry geometry) {
			this.featureClass = featureClass;
			this.id = id;
			this.title = title;
			this.description = description;
			this.geometry = geometry;
		}
	}

	/**
	 * Created in render by createMapView and set to null by destroy; methods that touch the view
	 * either check it or rely on render having run.
	 */
	protected MapView mapView = null;
	/**
	 * Flat per-group overlay lists read only in advanced mode; filled by setAdvancedMode from the
	 * group overlays and pruned by setBasicMode.
	 */
	private final LinkedHashMap<String, List<Overlay>> mapOverlaysMap = new LinkedHashMap<String, List<Overlay>>();
	/**
	 * Main store: each named overlay group keeps an ordered list of group overlays, and basic-mode
	 * refreshOverlays adds the overlays of the enabled ones to the view in key order, then list
	 * order.
	 */
	private final LinkedHashMap<String, List<GroupOverlay>> mapGroupOverlaysMap = new LinkedHashMap<String, List<GroupOverlay>>();
	/**
	 * Zoom target kept while no map view exists; render applies it once after creating the view
	 * and then clears it.
	 */
	private Geometry geomToZoomTo;
	private FunctionBasedCallback scaleListener;
	/**
	 * Basemap as last set by script; kept across destroy so render can hand it to the next map
	 * view.
	 */
	private BasemapOverlay setBasemap;
	/**
	 * True once the load action has run for this panel; unload and a NEW render state reset it so
	 * the next view creation runs it again.
	 */
	private boolean alreadyBeenLoaded = false;
	/**
	 * Set by refreshOverlays to the enabled state of the last location overlay it processed.
	 */
	private boolean isShowingUserLocation = false;
	private SRS setSrs;
	/**
	 * Listener that switches the current location overlay's sensors on activity start and stop;
	 * replaced each time a location overlay is refreshed.
	 */
	private ActivityStateListener activityStateListener;
	private boolean isGetFeatureInfoMode = false;
	/**
	 * Balloon created by showBalloonForTappedFeatures; removeBalloon detaches it from the view but
	 * keeps the reference.
	 */
	private BalloonOverlayView balloonOverlayView;
	/**
	 * Features highlighted by the last tap or shown balloon; unHighlightLastFeatures clears their
	 * highlight and resets this to null.
	 */
	private HashMap<String, List<DisplayableFeature>> lastTappedFeaturesMap;
	/**
	 * Script function name that receives the tapped pixel point while get-feature-info mode is on.
	 */
	private String getFeatureInfoDelegateFunction;
	/**
	 * Script function name called with each single tap's point in the viewport SRS.
	 */
	String tapFunction;
	/**
	 * Script function name handed to the map view now and to each view render creates later.
	 */
	private String mapRegionChangedFunction;
	/**
	 * Viewport center and scale saved by destroy and restored by the next render, so a recreated
	 * view reopens where the old one was; both must be non-null to restore.
	 */
	private PointD prevCenter = null;
	protected Double prevScale = null;
	/**
	 * Records that the basemap was set to null on purpose, so render keeps no basemap instead of
	 * falling back to OpenStreetMap.
	 */
	private boolean nullBasemap = false;
	private LocationOverlay locationOverlay;
	/**
	 * Null while no balloon feature is tracked.
	 */
	FeatureValues featureForBalloon;

	/**
	 * When true, taps still reach the tap function, but no feature lookup, highlight or balloon
	 * happens.
	 */
	private boolean disableFeatureIdentifiability;

	/**
	 * Wraps the list in one unmanageable group labelled "Unknown" and adds it to the named overlay
	 * group, creating the group if needed; a null list adds nothing and also skips the refresh
	 * that addGroupOverlays would run.
	 */
	@ScriptCallable
	public void addOverlays(List<Overlay> overlays, String overlayGroup) {
		if (overlays != null) {
			UnmanageableGroupOverlay groupOverlay = new UnmanageableGroupOverlay("Unknown", "Unknown", "Unknown", overlays);
			addGroupOverlay(groupOverlay, overlayGroup);
		}
	}

	/**
	 * Flattens the overlays of every group overlay, enabled or not, in key order then list order,
	 * into a new list; adding to or removing from the result does not change the groups.
	 */
	@ScriptCallable
	public List<Overlay> getOverlays() {
		List<Overlay> overlays = new ArrayList<Overlay>();
		for (List<GroupOverlay> groupOverlays : mapGroupOverlaysMap.values()) {
			for (GroupOverlay groupOverlay : groupOverlays) {
				overlays.addAll(groupOverlay.getOverlays());
			}
		}
		return overlays;
	}

	/**
	 * Uses the empty string as the overlay group name.
	 */
	@ScriptCallable
	public void addOverlay(Overlay overlay) {
		addOverlay(overlay, "");
	}

	@ScriptCallable
	public void addOverlay(Overlay overlay, String overlayGroup) {
		if (overlay != null) {
			ArrayList<Overlay> overlays = new ArrayList<Overlay>();
			overlays.add(overlay);
			addOverlays(overlays, overlayGroup);
		}
	}

	/**
	 * Same as addManageableOverlays with a one-element list; a null overlay adds nothing.
	 */
	@ScriptCallable
	public void addManageableOverlay(Overlay overlay, String overlayGroup, String title, String description, String type) {
		if (overlay != null) {
			ArrayList<Overlay> overlays = new ArrayList<Overlay>();
			overlays.add(overlay);
			addManageableOverlays(overlays, overlayGroup, title, description, type);
		}
	}

	/**
	 * The title, description and type label the new ManageableGroupOverlay, which then goes
	 * through addGroupOverlay like any other group.
	 */
	@ScriptCallable
	public void addManageableOverlays(List<Overlay> overlays, String overlayGroup, String title, String description, String type) {
		if (overlays != null) {
			ManageableGroupOverlay groupOverlay = new ManageableGroupOverlay(title, description, type, overlays);
			addGroupOverlay(groupOverlay, overlayGroup);
		}
	}

	/**
	 * Returns overlays of the group that are ManageableOverlay and have isManageable set; an
	 * unknown group name gives an empty list.
	 */
	@ScriptCallable
	public List<ManageableOverlay> getManageableOverlays(String overlayGroup) {
		List<ManageableOverlay> manageableOverlays = new ArrayList<ManageableOverlay>();

		List<GroupOverlay> groupOverlays = mapGroupOverlaysMap.get(overlayGroup);

		if (groupOverlays != null) {
			for (GroupOverlay groupOverlay : groupOverlays) {
				for (Overlay overlay : groupOverlay.getOverlays()) {
					if (overlay instanceof ManageableOverlay && ((ManageableOverlay) overlay).isManageable) {
						manageableOverlays.add((ManageableOverlay) overlay);
					}
				}
			}
		}
		return manageableOverlays;
	}

	/**
	 * Moves the group within the first overlay-group list that holds it; newPosition indexes the
	 * list after removal, so with [A, B, C] moving A to 2 gives [B, C, A]. An index past the
	 * shortened list makes List.add throw after the group was already removed. The map view is not
	 * refreshed here.
	 */
	@ScriptCallable
	public void updateGroupOverlayPosition(GroupOverlay groupOverlay, int newPosition) {
		for (String key : mapGroupOverlaysMap.keySet()) {
			final List<GroupOverlay> groupOverlays = mapGroupOverlaysMap.get(key);
			if (groupOverlays.remove(groupOverlay)) {
				groupOverlays.add(newPosition, groupOverlay);
				break;
			}
		}
	}

	/**
	 * Moves an overlay inside the given group; for a GeoPackageGroup with source true the move is
	 * made in its sources list instead of its overlays. The search stops at the first
	 * overlay-group list where the overlay was found and moved, and no refresh follows.
	 */
	@ScriptCallable
	public void updateGroupOverlayItemPosition(GroupOverlay groupOverlay, Overlay overlay, int newOverlayPosition, boolean source) {
		for (String key : mapGroupOverlaysMap.keySet()) {
			final List<GroupOverlay> groupOverlays = mapGroupOverlaysMap.get(key);
			int indexOfGroupOverlay = groupOverlays.indexOf(groupOverlay);
			if(indexOfGroupOverlay < 0) {
				continue;
			}
			GroupOverlay currentGroupOverlay = groupOverlays.get(indexOfGroupOverlay);

			List<Overlay>overlays = currentGroupOverlay.getOverlays();
			if(currentGroupOverlay instanceof GeoPackageGroup && source) {
				overlays = ((GeoPackageGroup) currentGroupOverlay).getSources();
			}

			if (overlays.remove(overlay)) {
				overlays.add(newOverlayPosition, overlay);
				break;
			}
		}
	}

	/**
	 * Keeps only groups whose isManageable() is true, in list order; an unknown group name gives
	 * an empty list.
	 */
	@ScriptCallable
	public List<GroupOverlay> getManageableGroups(String overlayGroup) {
		List<GroupOverlay> manageableGroups = new ArrayList<GroupOverlay>();

		List<GroupOverlay> groupOverlays = mapGroupOverlaysMap.get(overlayGroup);

		if (groupOverlays != null) {
			for (GroupOverlay group : groupOverlays) {
				if (group.isManageable()) {
					manageableGroups.add(group);
				}
			}
		}
		return manageableGroups;
	}

	/**
	 * Walks every overlay group; matching uses the runtime class, so instances of subclasses of
	 * type are included.
	 */
	public final < T > List<T> getAllGroupOverlaysOfType(Class<T> type) {
		List<T> groups = new ArrayList<>();
		for (List<GroupOverlay> groupOverlays : mapGroupOverlaysMap.values()) {
			for (GroupOverlay group : groupOverlays) {
				if (type.isAssignableFrom(group.getClass())) {
					@SuppressWarnings("unchecked")
					final T groupT = (T)group;		// because the above test ensures that "group" is of type T assignment here is OK
					groups.add(groupT);
				}
			}
		}
		return groups;
	}

	/**
	 * Creates an empty list for a new group name; an existing group keeps its contents.
	 */
	@ScriptCallable
	public void addOverlayGroup(String overlayGroup) {
		if (!mapGroupOverlaysMap.containsKey(overlayGroup)) {
			mapGroupOverlaysMap.put(overlayGroup, new ArrayList<GroupOverlay>());
		}
	}

	/**
	 * Assigns display orders to manageable overlays of the manageable groups in list order and
	 * writes them in one transaction. The in-memory order is set before the increment and the
	 * table gets the incremented value, so the first overlay gets 0 in memory and 1 in
	 * user.service_layers. endTransaction runs in finally, and only a loop that completes reaches
	 * setTransactionSuccessful.
	 */
	@ScriptCallable
	public void saveLayerOrdering(String overlayName, String portfolioId) {
		List<GroupOverlay> groupOverlays = getManageableGroups(overlayName);
		int displayOrder = 0;
		Database db = DataModel.getInstance().getWritableDatabase();
		try {
			db.beginTransaction();
			for (GroupOverlay groupOverlay : groupOverlays) {
				for (Overlay o : groupOverlay.getOverlays()) {
					if (o instanceof ManageableOverlay) {
						ManageableOverlay mo = (ManageableOverlay) o;
						mo.setDisplayOrder(displayOrder);
						db.execSQL("UPDATE user.service_layers set display_order = ? where portfolio_id =? and service_endpoint = ? "
								        + "and layer_name = ?", new Object[] { ++displayOrder, portfolioId, mo.getServiceEndpoint(), mo.getUniqueIdentifier() });
					}
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Adds each group not already in the list by List.contains, creating the overlay group first.
	 * Non-GeoPackage groups get their enabled flag from hasOverlaysEnabled() as they are added;
	 * GeoPackage groups keep theirs. refreshOverlays runs even for a null list.
	 */
	@ScriptCallable
	public void addGroupOverlays(List<GroupOverlay> groups, String overlayGroup) {
		if (groups != null) {
			addOverlayGroup(overlayGroup);
			List<GroupOverlay> groupOverlayList = mapGroupOverlaysMap.get(overlayGroup);
			for (GroupOverlay group : groups) {
				if (!groupOverlayList.contains(group)) {
					if (!(group instanceof GeoPackageGroup)) {
						group.setEnabled(group.hasOverlaysEnabled());
					}
					groupOverlayList.add(group);
				}
			}
		}
		refreshOverlays();
	}

	/**
	 * Wraps a single group; a null group adds nothing and causes no refresh.
	 */
	@ScriptCallable
	public void addGroupOverlay(GroupOverlay group, String overlayGroup) {
		if (group != null) {
			List<GroupOverlay> groups = new ArrayList<GroupOverlay>();
			groups.add(group);
			addGroupOverlays(groups, overlayGroup);
		}
	}

	/**
	 * Removes the group from the first list that contains it and calls cleanup on its
	 * ManageableOverlay members; the overlay-group key stays even if its list is now empty, and
	 * the map view is not refreshed here.
	 */
	@SuppressWarnings("null")
	@ScriptCallable
	public void removeGroupOverlay(GroupOverlay group) {
		for (String key : mapGroupOverlaysMap.keySet()) {
			List<GroupOverlay> groupOverlays = mapGroupOverlaysMap.get(key);
			if (groupOverlays == null) {
				continue;
			}
			if (groupOverlays.remove(group)) {
				for (Overlay overlay : group.getOverlays()) {
					if (overlay instanceof ManageableOverlay) {
						((ManageableOverlay) overlay).cleanup();
					}
				}
				break;
			}

		}
	}

	/**
	 * Cleans up every ManageableOverlay of every group, then drops all overlay groups;
	 * mapOverlaysMap and the view's overlay set stay as they are until the next refreshOverlays.
	 */
	@SuppressWarnings("null")
	@ScriptCallable
	public void removeAllGroupOverlays() {
		for (String key : mapGroupOverlaysMap.keySet()) {
			List<GroupOverlay> groupOverlays = mapGroupOverlaysMap.get(key);
			for (GroupOverlay groupOverlay : groupOverlays) {
				for (Overlay overlay : groupOverlay.getOverlays()) {
					if (overlay instanceof ManageableOverlay) {
						((ManageableOverlay) overlay).cleanup();
					}
				}
			}
		}
		mapGroupOverlaysMap.clear();
	}

	/**
	 * Removes the overlay from every group that holds it; a group left empty by this is dropped.
	 * Then every overlay-group key whose list is empty is dropped, including keys that were empty
	 * before, such as ones made by addOverlayGroup.
	 */
	@SuppressWarnings("null")
	@ScriptCallable
	public void removeOverlay(Overlay overlay) {
		Set<String> toRemove = new HashSet<String>();
		for (Entry<String, List<GroupOverlay>> e : mapGroupOverlaysMap.entrySet()) {
			// The explicit iterator allows dropping an emptied group during the walk without a
			// ConcurrentModificationException.
			for (Iterator<GroupOverlay> it = e.getValue().iterator(); it.hasNext();) {
				GroupOverlay groupOverlay = it.next();
				if (groupOverlay.getOverlays().remove(overlay)) {
					if (groupOverlay.getOverlays().isEmpty()) {
						it.remove();
					}
				}
			}
			if (e.getValue().isEmpty()) {
				toRemove.add(e.getKey());
			}
		}
		// Keys are collected first and removed after the walk, since removing from the map inside
		// its entry loop would break the iteration.
		if (!toRemove.isEmpty()) {
			mapGroupOverlaysMap.keySet().removeAll(toRemove);
		}

		refreshOverlays();
	}

	/**
	 * Rebuilds the map view's overlay set from scratch under the write lock, from enabled groups
	 * in basic mode or from the flat lists in advanced mode, then asks for a redraw after
	 * releasing the lock. Without a map view only the GeoPackage refresh runs.
	 */
	@ScriptCallable
	public void refreshOverlays() {
		if (overlayManagerMode.equals(OverlayManagerMode.BASIC)) {

			if (mapView != null) {
				LinkedHashSet<Overlay> overlays = mapView.getOverlays();
				Lock overlayWriteLock = mapView.getOverlayWriteLock();
				try {
					overlayWriteLock.lock();
					// Clearing first makes an overlay that was removed or disabled disappear;
					// because the set is a LinkedHashSet, an overlay reached twice is kept once,
					// at its first position.
					overlays.clear();
					for (String s : mapGroupOverlaysMap.keySet()) {
						List<GroupOverlay> list = mapGroupOverlaysMap.get(s);
						if (list != null) {
							for (GroupOverlay overlay : list) {
								if (overlay.isEnabled()) {
									refreshOverlays(overlays, overlay.getOverlays());
								}
							}
						}
					}
				} finally {
					overlayWriteLock.unlock();
				}
				mapView.invalidateMap();
			}
		} else {
			if (overlayManagerMode.equals(OverlayManagerMode.ADVANCED)) {
				if (mapView != null) {
					LinkedHashSet<Overlay> overlays = mapView.getOverlays();
					Lock overlayWriteLock = mapView.getOverlayWriteLock();
					try {
						overlayWriteLock.lock();
						overlays.clear();
						for (String s : mapOverlaysMap.keySet()) {
							List<Overlay> list = mapOverlaysMap.get(s);
							if (list != null) {
								refreshOverlays(overlays, list);
							}
						}
					} finally {
						overlayWriteLock.unlock();
					}
					mapView.invalidateMap();
				}
			}
		}
		/*
		 * Refresh Geo Package overlays
		 */
		GeoPackageDrawCanvasHost.getInstance().refreshOverlays();
	}

	/**
	 * Copies overlays into the view's set: plain overlays always, ManageableOverlay ones only when
	 * enabled. A LocationOverlay also takes over location tracking, and the previous activity
	 * listener and previous overlay's sensors are shut down before the new one is set up.
	 */
	private void refreshOverlays(LinkedHashSet<Overlay> curMapOverlays, List<Overlay> mapOverlays) {
		for (Overlay overlay : mapOverlays) {
			if (overlay instanceof ManageableOverlay) {
				if (((ManageableOverlay) overlay).isEnabled()) {
					curMapOverlays.add(overlay);
				}
				if (overlay instanceof LocationOverlay) {
					final LocationOverlay curLocationOverlay = (LocationOverlay) overlay;
					if (activityStateListener != null) {
						EnvironmentFactory.removeActivityStateListener(activityStateListener);
						activityStateListener = null;
					}
					if (locationOverlay != null) {
						locationOverlay.disableSensors();
					}

					// An enabled location overlay becomes the current one with its sensors on. The
					// listener reads the locationOverlay field when it fires, so it acts on
					// whichever overlay is current at that time.
					if (curLocationOverlay.isEnabled()) {
						locationOverlay = curLocationOverlay;
						locationOverlay.enableSensors();

						activityStateListener = new ActivityStateListener() {

							@Override
							public final void onStart() {
								locationOverlay.enableSensors();
							}

							@Override
							public final void onStop() {
								locationOverlay.disableSensors();
							}

							@Override
							public final void onDestroy() {
							}

						};

						EnvironmentFactory.addActivityStateListener(activityStateListener);

					} else {
						// A disabled location overlay only stops tracking on the current overlay;
						// locationOverlay keeps pointing to the old one, whose sensors were just
						// disabled.
						stopTrackingUserLocation();
					}

					isShowingUserLocation = curLocationOverlay.isEnabled();
				}
			} else {
				curMapOverlays.add(overlay);
			}
		}
	}

	@ScriptCallable
	public void invalidateMap() {
		if (mapView != null) {
			mapView.invalidateMap();
		}
	}

	/**
	 * Recenters with animation on the locator's best known fix and does nothing without one;
	 * setCenterCoordinate also stops user-location tracking.
	 */
	@ScriptCallable
	public void centerOnUserLocation() {
		Boolean animate = true;
		Location bestKnownLocation = LocatorFactory.getLocator().getBestKnownLocation();
		if (bestKnownLocation != null) {
			setCenterCoordinate(bestKnownLocation.getLatitude(), bestKnownLocation.getLongitude(), animate);
		}
	}

	/**
	 * Goes through zoomToGeometry, so before render the user's point is kept as the pending zoom
	 * target.
	 */
	public final void zoomToUserLocation() {

		Point userLocation = Locator.getUserLocation();
		if (userLocation != null) {
			zoomToGeometry(userLocation);
		}
	}

	/**
	 * Needs both a location overlay and a map view; both are used without a null check.
	 */
	@ScriptCallable
	public void clearLocation() {
		locationOverlay.clear();
		mapView.invalidate();
	}

	/**
	 * Forwards a location to the current location overlay, which must exist.
	 */
	@ScriptCallable
	public void setUserLocation(Location location) {
		locationOverlay.setManualLocation(location);
	}

	/**
	 * Zooms to the user location first, then starts tracking on the current location overlay; a
	 * null animate counts as true.
	 */
	@ScriptCallable
	public void trackUserLocation(Boolean animate, FunctionBasedCallback noLongerTrackingCallback) {
		zoomToUserLocation();
		if (locationOverlay != null) {
			locationOverlay.trackUserLocation(true, noLongerTrackingCallback, animate == null || animate);
		}
	}

	@ScriptCallable
	public void stopTrackingUserLocation() {
		if (locationOverlay != null) {
			locationOverlay.stopTrackingUserLocation();
		}
	}

	/**
	 * Stored so render can attach it to a later map view; attached at once if a view exists.
	 */
	@ScriptCallable
	public void setScaleChangeListener(FunctionBasedCallback callback) {
		scaleListener = callback;
		if (mapView != null) {
			mapView.getViewport().setScaleListener(scaleListener);
		}
	}

	@ScriptCallable
	public boolean isWMTS() {
		return setBasemap != null && setBasemap instanceof WMTSOverlay;
	}

	/**
	 * Zoom level, tile matrix set identifier and matrix count come from the basemap only when it
	 * is a WMTSOverlay; otherwise these methods return 0, "" and 0.
	 */
	@ScriptCallable
	public int getZoomLevel() {
		return setBasemap != null && setBasemap instanceof WMTSOverlay ? ((WMTSOverlay) setBasemap).getCurrentZoomLevel() : 0;
	}

	@ScriptCallable
	public String getTMSIdentifier() {
		return setBasemap != null && setBasemap instanceof WMTSOverlay ? ((WMTSOverlay) setBasemap).getTileMatrixSetIdentifier() : "";
	}

	@ScriptCallable
	public int getNumberOfMatrices() {
		return setBasemap != null && setBasemap instanceof WMTSOverlay ? ((WMTSOverlay) setBasemap).getNumberOfMatrices() : 0;
	}

	@ScriptCallable
	public SRS getSrs() {
		return mapView != null ? mapView.getViewport().getSrs() : null;
	}

	/**
	 * Corner of the viewport bounds in the map SRS, chosen per axis by maxX and maxY; without
	 * bounds it returns the origin in the viewport SRS, or with a null SRS when there is no map
	 * view.
	 */
	@ScriptCallable
	public Point getCorner(boolean maxX, boolean maxY) {
		Envelope bounds = mapView != null ? mapView.getViewport().getBounds() : null;
		return bounds == null ? new Point(mapView != null ? mapView.getViewport().getSrs() : null, 0, 0) : new Point(mapView.getViewport().getSrs(), maxX ? bounds.getMaxX() : bounds.getMinX(), maxY ? bounds.getMaxY() : bounds
		        .getMinY());
	}

	/**
	 * Takes the corner from getAoi, so it is in EPSG:4326 and clipped to the limits used there;
	 * returns null without a map view and the origin without a viewport.
	 */
	@ScriptCallable
	public Point getViewCorner(boolean maxX, boolean maxY) {
		if (mapView == null) {
			return null;
		}
		if (mapView.getViewport() == null) {
			return new Point(SRS.EPSG4326, 0, 0);
		}
		Envelope bounds = (Envelope) getAoi();
		return new Point(SRS.EPSG4326, maxX ? bounds.getMaxX() : bounds.getMinX(), maxY ? bounds.getMaxY() : bounds
		        .getMinY());
	}

	/**
	 * Width of the view in map units, from scale times pixel width. For other SRSs the span is
	 * sent through the converter as an x coordinate at the center's y, and the x of the result is
	 * returned. Requires a map view.
	 */
	@ScriptCallable
	public double getLongitudeSpan() {
		double nativeSpan = mapView.getViewport().getScale() * mapView.getWidth();
		if (!mapView.getViewport().getSrs().equals(SRS.EPSG4326)) {
			PointD pt = new PointD(nativeSpan, mapView.getViewport().getCenter().y);
			nativeSpan = Converter.convert(mapView.getViewport().getSrs(), SRS.EPSG4326, pt).x;
		}
		return nativeSpan;
	}

	/**
	 * Stops location tracking and leaves get-feature-info mode.
	 */
	public final void resetToDefaults() {
		stopTrackingUserLocation();
		isGetFeatureInfoMode = false;
	}

	@Override
	protected final void reloadWidget() {
		// do nothing
	}

	/**
	 * The PointD overloads build a Point with a null SRS from x and y as given; the Point
	 * overloads pass the point on unchanged.
	 */
	@ScriptCallable
	public Boolean isStreetViewSupported(PointD location) {
		return ExternalActivitiesFactory.getExternalActivities().isStreetViewSupported(new Point(null, location.x, location.y));
	}

	@ScriptCallable
	public Boolean isStreetViewSupported(Point location) {
		return ExternalActivitiesFactory.getExternalActivities().isStreetViewSupported(location);
	}

	@ScriptCallable
	public void enterStreetView(PointD location) {
		ExternalActivitiesFactory.getExternalActivities().enterStreetView(new Point(null, location.x, location.y));
	}

	@ScriptCallable
	public void enterStreetView(Point location) {
		ExternalActivitiesFactory.getExternalActivities().enterStreetView(location);
	}

	/**
	 * lat and lon are EPSG:4326 and become x = lon, y = lat before conversion to the viewport SRS.
	 * Either branch also stops user-location tracking, so an explicit center ends follow mode;
	 * without a map view nothing happens.
	 */
	@ScriptCallable
	public void setCenterCoordinate(double lat, double lon, boolean animiate) {
		if (mapView != null) {
			PointD centerCoordinate = Converter.convert(SRS.EPSG4326, mapView.getViewport().getSrs(), new PointD(lon, lat));
			MapController mapController = mapView.getMapController();
			if (animiate) {
				mapController.animateTo(centerCoordinate);
			} else {
				mapController.setCenter(centerCoordinate);
			}
			stopTrackingUserLocation();
		}
	}

	/**
	 * Spans are in degrees, each at least 0.001, laid around the current center in EPSG:4326; both
	 * corners are converted back, so the zoom span follows the projection. Center (10, 50) with
	 * latSpan 2 and lonSpan 4 gives corners (8, 51) and (12, 49) before conversion. Null spans
	 * throw on unboxing.
	 */
	@ScriptCallable
	public void setCoordinateSpan(Double latSpan, Double lonSpan) {
		if (mapView != null) {
			latSpan = Math.max(0.001, latSpan);
			lonSpan = Math.max(0.001, lonSpan);
			PointD centerPoint = mapView.getViewport().getCenter();
			PointD geoCenter = Converter.convert(mapView.getViewport().getSrs(), SRS.EPSG4326, centerPoint);
			PointD ul = new PointD(geoCenter.x - lonSpan / 2.0, geoCenter.y + latSpan / 2.0);
			PointD lr = new PointD(geoCenter.x + lonSpan / 2.0, geoCenter.y - latSpan / 2.0);

			ul = Converter.convert(SRS.EPSG4326, mapView.getViewport().getSrs(), ul);
			lr = Converter.convert(SRS.EPSG4326, mapView.getViewport().getSrs(), lr);
			mapView.getMapController().zoomToSpan(new PointD(lr.x - ul.x, ul.y - lr.y));
		}
	}

	@ScriptCallable
	public synchronized void zoomToGeometry(Geometry geometry) {
		zoomToGeometry(geometry, false);
	}

	@ScriptCallable
	public synchronized void zoomToGeometry(Geometry geometry, boolean forceQueued) {
		zoomToGeometry(geometry, forceQueued, false, false);
	}

	/**
	 * Without a map view, or with a null geometry, the geometry is stored as the pending target
	 * for render, and a null clears it. Otherwise its envelope in the viewport SRS is clipped to
	 * the projection bounds, the view is centered on it and a span is chosen; forceQueued picks
	 * zoomToSpanQueued over zoomToSpan.
	 */
	@ScriptCallable
	@SuppressWarnings("null")
	public synchronized void zoomToGeometry(Geometry geometry, boolean forceQueued, boolean allowOverzooming,
			boolean buffered) {
		if (geometry == null || mapView == null) {
			geomToZoomTo = geometry;
		} else {
			Envelope envelope = Converter.convert(geometry, mapView.getViewport().getSrs()).getEnvelope();

			Envelope bounds = mapView.getViewport().getSrs().getProjectionInfo().bounds;
			if (envelope.getMinX() < bounds.getMinX()) {
				envelope.setMinX(bounds.getMinX());
			}
			if (envelope.getMaxX() > bounds.getMaxX()) {
				envelope.setMaxX(bounds.getMaxX());
			}
			if (envelope.getMinY() < bounds.getMinY()) {
				envelope.setMinY(bounds.getMinY());
			}
			if (envelope.getMaxY() > bounds.getMaxY()) {
				envelope.setMaxY(bounds.getMaxY());
			}

			final PointD center = new PointD((envelope.getMaxX() + envelope.getMinX()) / 2.0,
					(envelope.getMaxY() + envelope.getMinY()) / 2.0);
			// If the center falls outside the bounds, the method zooms to the whole projection
			// bounds instead, through the overload with default flags.
			if (!bounds.contains(new Point(mapView.getViewport().getSrs(), center.x, center.y))) {
				zoomToGeometry(bounds);
			} else {
				mapView.getMapController().setCenter(center);

				double spanX = envelope.getMaxX() - envelope.getMinX();
				double spanY = envelope.getMaxY() - envelope.getMinY();

				// With the AllowOverzooming property set and a near-zero envelope (both spans
				// under 1e-6, as for a single point), the view is sized from the first preferred
				// map scale times a factor. The factor is 1 when allowOverzooming is set,
				// OVERZOOM_DENOMINATOR/16 when buffered is also set, and OVERZOOM_DENOMINATOR
				// otherwise; the scale is adjusted from meters and multiplied by the view size in
				// pixels.
				if (PropertyManager.booleanValueForKey("AllowOverzooming", false) && Math.abs(spanX) < 1e-6 && Math.abs(spanY) < 1e-6) {
					double overzoomAmount = allowOverzooming ? (buffered ? MapViewport.OVERZOOM_DENOMINATOR / 16.0 : 1.0) : MapViewport.OVERZOOM_DENOMINATOR;
					double val = overzoomAmount * mapView.getViewport().getPreferredMapScales()[0];
					val = mapView.getViewport().adjustScaleFromMeters(val);
					spanX = val * mapView.getWidth();
					spanY = val * mapView.getHeight();
				} else {
					// Without overzooming, a geometry whose per-pixel scale is finer than
					// OVERZOOM_DENOMINATOR times the first preferred scale is widened to that
					// scale, and buffering is dropped because the span is already at the floor.
					if (!allowOverzooming) {
						double scale;

						scale = Math.max(spanX / mapView.getWidth(), spanY / mapView.getHeight());
						scale = mapView.getViewport().adjustScaleFromDegrees(scale);
						double overzoomAmount = allowOverzooming ? 1.0 : MapViewport.OVERZOOM_DENOMINATOR;
						if (scale < overzoomAmount * mapView.getViewport().getPreferredMapScales()[0]) {
							scale = overzoomAmount * mapView.getViewport().getPreferredMapScales()[0];
							scale = mapView.getViewport().adjustScaleFromMeters(scale);
							spanX = scale * mapView.getWidth();
							spanY = scale * mapView.getHeight();
							buffered = false;
						}
					}

					// Buffering widens by 25% and keeps the view's aspect ratio: for an 800x600
					// view with spans 1000 by 300, the scale is max(1.25, 0.5) = 1.25, times 1.25
					// gives 1.5625, so the spans become 1250 by 937.5.
					if (buffered) {
						double val = Math.max(spanX / mapView.getWidth(), spanY / mapView.getHeight());
						val *= 1.25;
						spanX = val * mapView.getWidth();
						spanY = val * mapView.getHeight();
					}
				}
				if (forceQueued) {
					mapView.getMapController().zoomToSpanQueued(new PointD(spanX, spanY));
				} else {
					mapView.getMapController().zoomToSpan(new PointD(spanX, spanY));
				}
			}
		}
	}

	/**
	 * position.x is longitude and y latitude; MapUtils.showDirections takes latitude first.
	 */
	@ScriptCallable
	public void showDirectionsToPoint(PointD position) {
		MapUtils.showDirections(position.y, position.x);
	}

	@ScriptCallable
	public void showDirectionsToPoint(Point position) {
		MapUtils.showDirections(position.getY(), position.getX());
	}

	/**
	 * nullBasemap separates an explicit null from a basemap that was never set, which render needs
	 * to decide whether to fall back to OpenStreetMap; refreshOverlays follows every change.
	 */
	@ScriptCallable
	public void setBasemap(BasemapOverlay basemap) {
		setBasemap = basemap;
		nullBasemap = basemap == null;
		if (mapView != null) {
			mapView.setBasemap(basemap);
		}
		refreshOverlays();
	}

	/**
	 * Prefers the view's basemap and falls back to the stored one when there is no view or the
	 * view has none.
	 */
	@ScriptCallable
	public BasemapOverlay getBasemap() {
		return mapView != null && mapView.getBasemap() != null ? mapView.getBasemap() : setBasemap;
	}

	/**
	 * Compares by reference with the basemap set by script, not with the view's basemap.
	 */
	@ScriptCallable
	public boolean isOverlaySetAsBasemap(Overlay overlay) {
		return setBasemap == overlay;
	}

	@ScriptCallable
	public Geometry getWorldExtents() {
		return mapView != null ? mapView.getViewport().getSrs().getProjectionInfo().bounds : null;
	}

	/**
	 * Visible area as an EPSG:4326 envelope. The corners give the spans, capped at 360 and 170
	 * degrees; each span is then laid around the converted center and clipped to longitude ±180
	 * and latitude ±85, and the full range is used when a half span reaches 180 or 85.
	 */
	@ScriptCallable
	public Geometry getAoi() {
		Geometry aoi = null;
		if (mapView != null) {
			PointD mapUL = mapView.getViewport().fromPixels(GraphicsFactory.createPoint(0, 0), null);
			PointD mapLR = mapView.getViewport().fromPixels(GraphicsFactory.createPoint(mapView.getWidth(), mapView.getHeight()), null);
			PointD geoUL = Converter.convert(mapView.getViewport().getSrs(), SRS.EPSG4326, mapUL);
			PointD geoLR = Converter.convert(mapView.getViewport().getSrs(), SRS.EPSG4326, mapLR);
			double halfLongSpan = Math.min(geoLR.x - geoUL.x, 360.0) / 2.0;
			double halfLatSpan = Math.min(geoUL.y - geoLR.y, 170.0) / 2.0;
			PointD mapCenter = mapView.getViewport().getCenter();
			PointD geoMapCenter = Converter.convert(mapView.getViewport().getSrs(), SRS.EPSG4326, mapCenter);
			double minX = -180.0;
			double maxX = 180.0;
			if (halfLongSpan < 180.0) {
				double _minX = geoMapCenter.x - halfLongSpan;
				double _maxX = geoMapCenter.x + halfLongSpan;
				minX = bound(_minX, -180.0, 180.0);
				maxX = bound(_maxX, -180.0, 180.0);
				// A right-side clip keeps the width: center x 170 with half span 20 proposes 150
				// to 190, clips to 150 to 180, and minX becomes 150 - 10 = 140. A left-side clip
				// pulls maxX in instead: center -170 gives -180 to -160. With no clip the else
				// branch subtracts 0.
				if (minX != _minX) {
					// proposed cut off s on the left
					maxX -= Math.abs(minX - _minX);
				} else {
					// proposed cut off on the right
					minX -= Math.abs(maxX - _maxX);
				}
			}
			double minY = -85.0;
			double maxY = 85.0;
			if (halfLatSpan < 85.0) {
				double _minY = geoMapCenter.y - halfLatSpan;
				double _maxY = geoMapCenter.y + halfLatSpan;
				minY = bound(_minY, -85.0, 85.0);
				maxY = bound(_maxY, -85.0, 85.0);
				// Latitude follows the same rule within ±85: center 80 with half span 10 gives 65
				// to 85, and center -80 gives -85 to -75.
				if (minY != _minY) {
					// proposed cut off s on the bottom
					maxY -= Math.abs(minY - _minY);
				} else {
					// proposed cut off on the top
					minY -= Math.abs(maxY - _maxY);
				}
			}
			aoi = new Envelope(SRS.EPSG4326, minX, minY, maxX, maxY);
		}
		return aoi;
	}

	/**
	 * Same computation for any viewport, reading the pixel size from the viewport's map view; a
	 * null viewport gives null.
	 */
	public static Geometry getAoi(MapViewport viewport) {
		Geometry aoi = null;
		if (viewport != null) {
			PointD mapUL = viewport.fromPixels(GraphicsFactory.createPoint(0, 0), null);
			PointD mapLR = viewport.fromPixels(GraphicsFactory.createPoint(viewport.getMapView().getWidth(), viewport.getMapView().getHeight()), null);
			PointD geoUL = Converter.convert(viewport.getSrs(), SRS.EPSG4326, mapUL);
			PointD geoLR = Converter.convert(viewport.getSrs(), SRS.EPSG4326, mapLR);
			double halfLongSpan = Math.min(geoLR.x - geoUL.x, 360.0) / 2.0;
			double halfLatSpan = Math.min(geoUL.y - geoLR.y, 170.0) / 2.0;
			PointD mapCenter = viewport.getCenter();
			PointD geoMapCenter = Converter.convert(viewport.getSrs(), SRS.EPSG4326, mapCenter);
			double minX = -180.0;
			double maxX = 180.0;
			if (halfLongSpan < 180.0) {
				double _minX = geoMapCenter.x - halfLongSpan;
				double _maxX = geoMapCenter.x + halfLongSpan;
				minX = bound(_minX, -180.0, 180.0);
				maxX = bound(_maxX, -180.0, 180.0);
				if (minX != _minX) {
					// proposed cut off s on the left
					maxX -= Math.abs(minX - _minX);
				} else {
					// proposed cut off on the right
					minX -= Math.abs(maxX - _maxX);
				}
			}
			double minY = -85.0;
			double maxY = 85.0;
			if (halfLatSpan < 85.0) {
				double _minY = geoMapCenter.y - halfLatSpan;
				double _maxY = geoMapCenter.y + halfLatSpan;
				minY = bound(_minY, -85.0, 85.0);
				maxY = bound(_maxY, -85.0, 85.0);
				if (minY != _minY) {
					// proposed cut off s on the bottom
					maxY -= Math.abs(minY - _minY);
				} else {
					// proposed cut off on the top
					minY -= Math.abs(maxY - _maxY);
				}
			}
			aoi = new Envelope(SRS.EPSG4326, minX, minY, maxX, maxY);
		}
		return aoi;
	}

	/**
	 * Clamps into [min, max]: bound(190, -180, 180) is 180 and bound(-200, -180, 180) is -180.
	 */
	private static double bound(double val, double min, double max) {
		return Math.max(Math.min(val, max), min);
	}

	@ScriptCallable
	public boolean isGetFeatureInfoMode() {
		return isGetFeatureInfoMode;
	}

	/**
	 * True when at least one overlay currently in the view supports GetFeature.
	 */
	@ScriptCallable
	public Boolean containsIdentifiableOverlays() {
		List<GetFeatureOverlay> getFeatureOverlays = getOverlaysForGetFeatureInfo();

		return getFeatureOverlays != null && getFeatureOverlays.size() > 0 ? true : false;
	}

	/**
	 * Decides whether single taps go to the delegate function instead of feature identification;
	 * see onSingleTapConfirmed.
	 */
	@ScriptCallable
	public void setGetFeatureInfoMode(boolean isGetFeatureInfoMode) {
		this.isGetFeatureInfoMode = isGetFeatureInfoMode;
	}

	@ScriptCallable
	public void setGetFeatureInfoDelegateFunction(String getFeatureInfoDelegateFunction) {
		this.getFeatureInfoDelegateFunction = getFeatureInfoDelegateFunction;
	}

	@ScriptCallable
	public void setTapFunction(String tapFunction) {
		this.tapFunction = tapFunction;
	}

	/**
	 * Kept for views created later by render and passed on at once when a view exists.
	 */
	@ScriptCallable
	public void setMapRegionChangedFunction(String mapRegionChangedFunction) {
		this.mapRegionChangedFunction = mapRegionChangedFunction;
		if (mapView != null) {
			mapView.setMapRegionChangedFunction(mapRegionChangedFunction);
		}
	}

	/**
	 * Looks only at the view's current overlay set, so overlays of disabled groups are left out;
	 * returns an empty list without a view. The read lock is held while iterating.
	 */
	@ScriptCallable
	public List<GetFeatureOverlay> getOverlaysForGetFeatureInfo() {
		List<GetFeatureOverlay> getFeatureOverlays = new ArrayList<GetFeatureOverlay>();

		if (mapView != null) {

			LinkedHashSet<Overlay> mapOverlays = mapView.getOverlays();
			Lock overlayReadlock = mapView.getOverlayReadLock();
			try {
				overlayReadlock.lock();
				if (mapOverlays != null) {
					for (Overlay overlay : mapOverlays) {
						if (overlay instanceof GetFeatureOverlay) {
							if (((GetFeatureOverlay) overlay).isGetFeatureSupported()) {
								getFeatureOverlays.add((GetFeatureOverlay) overlay);
							}
						}
					}
				}
			} finally {
				overlayReadlock.unlock();
			}
		}
		return getFeatureOverlays;
	}

	public final void zoomIn() {
		if (mapView != null) {
			mapView.getMapController().zoomIn();
		}
	}

	public final void zoomOut() {
		if (mapView != null) {
			mapView.getMapController().zoomOut();
		}
	}

	@ScriptCallable
	public double measureDistanceBetweenPointsInMeters(List<Point> points) {
		return GeometryUtils.measureDistanceBetweenPointsInMeters(points);
	}

	/**
	 * Only a LinearRing, after conversion to the map SRS, is measured; other geometries and rings
	 * with fewer than 3 points give 0. Each point is converted back to EPSG:4326 and the area
	 * computed on the WGS84 ellipsoid; a GeoException is logged and gives 0. Requires a map view.
	 */
	@ScriptCallable
	public double measureAreaOfGeometryInKm2(Geometry geom) {
		Geometry mapGeom = Converter.convert(geom, mapView.getViewport().getSrs());
		if (mapGeom instanceof LinearRing) {
			List<Point> points = ((LinearRing) mapGeom).getPoints();
			if (points.size() < 3) {
				return 0;
			}
			LinearRing geoRing = new LinearRing(SRS.EPSG4326);
			for (Point curPoint : points) {
				PointD geoP = Converter.convert(mapView.getViewport().getSrs(), SRS.EPSG4326, new PointD(curPoint.getX(), curPoint.getY()));
				geoRing.addPoint(new Point(SRS.EPSG4326, geoP.x, geoP.y));
			}

			try {
				return SurfaceArea.calculateArea(geoRing, CommonEllipsoids.WGS84);
			} catch (GeoException e) {
				LOG.error(MapPanel.class, "Failed to calculate area; returning 0");
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Keeps an open balloon in step with updated features. It looks for a feature of the same
	 * class and id as the snapshot, retitles the balloon if title or description changed, moves it
	 * to the new geometry's centroid in the viewport SRS if the geometry changed, and refreshes
	 * the snapshot. It does nothing unless a visible balloon with a snapshot exists.
	 */
	public final void updateBalloonPosition(Collection<? extends Feature> featuresToCheck) {
		if (featureForBalloon == null || balloonOverlayView == null || !balloonOverlayView.isVisible()) {
			return;
		}

		boolean found = false;
		for (Feature feature : featuresToCheck) {
			MapView mapView = this.mapView;
			boolean changed = false;
			// The balloon state is checked again for each feature, since the balloon may change
			// while the loop runs.
			if (feature != null && featureForBalloon != null && balloonOverlayView != null && balloonOverlayView.isVisible()) {
				if (feature instanceof DisplayableFeature) {
					DisplayableFeature displayableFeature = (DisplayableFeature) feature;

					if (featureForBalloon.featureClass.equals(feature.getClass())) {
						if (displayableFeature.getId() != null && displayableFeature.getId().equals(featureForBalloon.id)) {
							if (hasStringChanged(displayableFeature.getTitle(), featureForBalloon.title)
							        || hasStringChanged(displayableFeature.getDescription(), featureForBalloon.description)) {
								changed = true;
								balloonOverlayView.setText(displayableFeature.getTitle(), displayableFeature.getDescription());
							}

							// Geometry change is decided by equals against the snapshot geometry;
							// the centroid is converted to the viewport SRS before the balloon
							// moves.
							if (!displayableFeature.getBufferedGeometry().getGeometry().equals(featureForBalloon.geometry)) {
								changed = true;
								Point point = (Point) Converter.convert(displayableFeature.getBufferedGeometry().getGeometry().getCentroid(), mapView.getViewport().getSrs());
								balloonOverlayView.setPoint(new PointD(point.getX(), point.getY()));
							}

							if (changed) {
								featureForBalloon = new FeatureValues(displayableFeature.getClass(), displayableFeature.getId(), displayableFeature.getTitle(), displayableFeature.getDescription(), displayableFeature.getBufferedGeometry()
								        .getGeometry());
							}
							found = true;
						}
					}
				}
			}
		}
		// A redraw is posted whenever a matching feature was found, even if nothing changed;
		// mapView here is the field, because the loop's local copy is out of scope.
		if (found) {
			mapView.postInvalidate();
		}
	}

	/**
	 * Null-safe comparison: two nulls count as unchanged, one null counts as changed, and
	 * otherwise equals decides, which for a StringBuilder means identity.
	 */
	private static boolean hasStringChanged(CharSequence str1, CharSequence str2) {
		return (str1 != null || str2 != null) && (str1 == null || str2 == null || !str1.equals(str2));
	}

	/**
	 * Posts the work to the UI thread. A GeoPackage feature is queued for highlighting, and the
	 * feature is wrapped in a one-entry map under the key "" so the balloon logic treats it as a
	 * single tapped feature; its centroid converted to EPSG:4326 is the fallback position.
	 */
	@ScriptCallable
	public void showBalloonForFeature(final DisplayableFeature feature) {
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (feature instanceof GeoPackageFeature) {
					GeoPackageFeatureHighlightStyles.addToBeHighlightedFeature((GeoPackageFeature) feature);
				}

				Point point;
				point = feature.getBufferedGeometry().getGeometry().getCentroid();

				List<DisplayableFeature> displayableFeatures = new ArrayList<DisplayableFeature>();
				displayableFeatures.add(feature);

				HashMap<String, List<DisplayableFeature>> displayableFeaturesMap = new HashMap<>();

				displayableFeaturesMap.put("", displayableFeatures);

				Point geoPoint = (Point) Converter.convert(point, SRS.EPSG4326);
				showBalloonForTappedFeatures(MapPanel.this, new PointD(geoPoint.getX(), geoPoint.getY()), mapView, feature.getTitle(), feature.getDescription(), displayableFeaturesMap);
			}
		});

	}

	public final void resetSelections() {
		unHighlightLastFeatures();
		removeBalloon();
	}

	/**
	 * Detaches the balloon from the view and forgets the snapshot; the view must exist whenever a
	 * balloon exists, and the balloonOverlayView reference is kept.
	 */
	public final void removeBalloon() {
		if (balloonOverlayView != null) {
			mapView.removeBalloonOverlayView(balloonOverlayView);
			featureForBalloon = null;
		}
	}

	/**
	 * Turns off the highlight style on GeoPackage features of the last tap, redrawing once if any
	 * changed, and always resets lastTappedFeaturesMap to null.
	 */
	final void unHighlightLastFeatures() {
		if (lastTappedFeaturesMap != null) {
			boolean redrawFeatures = false;
			for (Entry<String, List<DisplayableFeature>> entry : lastTappedFeaturesMap.entrySet()) {
				for (DisplayableFeature tappedFeature : entry.getValue()) {
					if (tappedFeature instanceof GeoPackageFeature) {
						((GeoPackageFeature) tappedFeature).setUseHighlightStyle(false);
						redrawFeatures = true;
					}
				}
			}
			if (redrawFeatures) {
				invalidateMap();
			}
		}
		lastTappedFeaturesMap = null;
	}

	/**
	 * Replaces any open balloon. geoPointD is in EPSG:4326 or null. The position comes from a single point
	 * feature, else the centroid of all features when every one is a point, else geoPointD. With none of
	 * these, no balloon is shown but the map is still recorded as last tapped.
	 */
	private static void showBalloonForTappedFeatures(final MapPanel panel, PointD geoPointD, final MapView view, CharSequence title, CharSequence description,
			@SuppressWarnings("rawtypes") final HashMap tappedFeaturesMap) {
		// remove all existing balloon overlays
		panel.removeBalloon();

		// The new map becomes the last tapped map even when no balloon can be placed, so the next
		// tap or reset unhighlights its features.
		panel.unHighlightLastFeatures();
		panel.lastTappedFeaturesMap = tappedFeaturesMap;
		if (tappedFeaturesMap != null && !tappedFeaturesMap.isEmpty()) {
			PointD geometryPoint = null;
			SRS geometrySrs = null;
			boolean pointFeatureInViewportSRS = false;

			// One group with one feature: a point feature fixes the balloon position in its own
			// SRS and is recorded for updateBalloonPosition; any other geometry leaves the
			// position to geoPointD.
			if (tappedFeaturesMap.size() == 1 && ((List<?>) tappedFeaturesMap.values().iterator().next()).size() == 1) {
				DisplayableFeature feature = ((List<DisplayableFeature>) tappedFeaturesMap.values().iterator().next()).get(0);
				if (feature.getBufferedGeometry().getGeometry() instanceof Point) {
					Point geometry = (Point) feature.getBufferedGeometry().getGeometry();
					geometryPoint = new PointD(geometry.getX(), geometry.getY());
					geometrySrs = geometry.getSrs();
					pointFeatureInViewportSRS = view.getViewport().getSrs().equals(geometry.getSrs());
					panel.featureForBalloon = panel.new FeatureValues(feature.getClass(), feature.getId(), feature.getTitle(), feature.getDescription(), feature.getBufferedGeometry().getGeometry());
				}
			} else {
				// Several features: if all are points, their envelope centroid is used. The
				// envelope starts with no SRS and takes the SRS of each point added, so the last
				// point's SRS wins; the break leaves only the inner loop, but the flag stays false
				// for the rest.
				boolean allFeaturesArePointFeatures = true;
				Envelope envelope = new Envelope(SRS.NONE);
				for (String s : (java.util.Set<String>) tappedFeaturesMap.keySet()) {
					for (DisplayableFeature feature : (List<DisplayableFeature>) tappedFeaturesMap.get(s)) {

						if (!(feature.getBufferedGeometry().getGeometry() instanceof Point)) {
							allFeaturesArePointFeatures = false;
							break;
						} else {
							envelope.include(feature.getBufferedGeometry().getGeometry());
							envelope.setSrs(feature.getBufferedGeometry().getGeometry().getSrs());
						}
					}
				}

				if (allFeaturesArePointFeatures) {
					Point centroid = envelope.getCentroid();
					geometryPoint = new PointD(centroid.getX(), centroid.getY());
					geometrySrs = envelope.getSrs();
				}
			}

			if (geometryPoint != null || geoPointD != null) {
				if (geometryPoint == null) {
					geometrySrs = SRS.EPSG4326;
					geometryPoint = geoPointD;
				}

				// The handler casts whatever it is given to a map of feature lists and treats null
				// or empty as nothing to show.
				panel.balloonOverlayView = view.createBalloonOverlayView(new BalloonTapHandler() {
					@Override
					public final void onBalloonTap(Object tappedObject) {
						panel.unHighlightLastFeatures();
						@SuppressWarnings("unchecked")
						HashMap<String, List<DisplayableFeature>> tappedFeaturesMap = (HashMap<String, List<DisplayableFeature>>) tappedObject;

						if (tappedFeaturesMap != null && tappedFeaturesMap.size() > 0) {
							// A single feature opens itself through displayFeature; otherwise each
							// list is sorted by title ignoring case, the map is stored in Global
							// under "SelectedFeatures" and the MultipleFeatureDisplay screen
							// opens.
							if (tappedFeaturesMap.size() == 1 && tappedFeaturesMap.values().iterator().next().size() == 1) {
								tappedFeaturesMap.values().iterator().next().get(0).displayFeature();
							} else {
								for (String featureName : tappedFeaturesMap.keySet()) {
									// Sorting works on the lists in place, so the same lists held
									// in lastTappedFeaturesMap are reordered too.
									Collections.sort(tappedFeaturesMap.get(featureName), new Comparator() {
										@Override
										public int compare(Object o, Object o1) {
											DisplayableFeature feature = (DisplayableFeature) o;
											DisplayableFeature feature1 = (DisplayableFeature) o1;

											return feature.getTitle().toString().compareToIgnoreCase(feature1.getTitle().toString());
										}
									});
								}
								Global.put("SelectedFeatures", tappedFeaturesMap);
								Display.popupScreen("MultipleFeatureDisplay");
							}
							// The balloon is removed after either path; highlights were already
							// cleared at the start of the tap.
							panel.removeBalloon();
						}
					}

					@Override
					public void onBalloonClose() {
						// Closing forgets the snapshot and clears the highlights of the last tap.
						panel.featureForBalloon = null;
						panel.unHighlightLastFeatures();
					}

				});

				// When createBalloonOverlayView returns null, no balloon is shown, but the tapped
				// map stays recorded.
				if (panel.balloonOverlayView != null) {
					panel.balloonOverlayView.setText(title, description);
					panel.balloonOverlayView.setData(tappedFeaturesMap);

					PointD balloonPoint = null;
					// If not the same, we need to convert to the view SRS for settings
					if (!pointFeatureInViewportSRS) {
						// pointFeatureInViewportSRS is true only for a single point feature
						// already in the viewport SRS; every other position, including geoPointD
						// in EPSG:4326, is converted.
						balloonPoint = Converter.convert(geometrySrs, view.getViewport().getSrs(), geometryPoint);
					} else {
						// Already in the view SRS
						balloonPoint = geometryPoint;
					}
					panel.balloonOverlayView.setPoint(balloonPoint);
					panel.balloonOverlayView.setVisible(true);
					view.addBalloonOverlayView(panel.balloonOverlayView);
				}
			}
		}
	}

	@ScriptCallable
	public static MapPanel getDisplayedMapPanel() {
		return displayedMapPanel;
	}

	public final MapView getCurrentMapView() {
		return mapView;
	}

	@ScriptCallable
	public void hideMapControls() {
		mapView.hideMapControls();
	}

	/**
	 * Marks the panel as not loaded, so the next view creation in render runs the load action
	 * again; the current view is not affected.
	 */
	@ScriptCallable
	public void unload() {
		alreadyBeenLoaded = false;
	}

	/**
	 * Synchronized, and it builds a view only when none exists, so repeated renders reuse it.
	 * Creation runs in this order: load action, view, tap gestures, SRS and basemap, scale
	 * listener, region function, restore of saved center and scale, pending zoom, overlay refresh.
	 */
	@Override
	public synchronized Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
		displayedMapPanel = this;

		if (mapView == null) {
			if (!alreadyBeenLoaded) {
				handleOnLoadAction(renderState);
				alreadyBeenLoaded = true;
			}
			mapView = createMapView(styles);
			mapView.addAdditionalGestureDetector(GestureDetectorFactory.createGestureDetector(new MyOnGestureListener()));
			// SRS precedence is the explicit setSrs, then the basemap's first supported SRS, then
			// EPSG:3857 for an explicit null basemap; with no basemap ever set, EPSG:3857 with
			// OpenStreetMap is used.
			if (setBasemap != null || nullBasemap) {
				if (setSrs != null) {
					mapView.getViewport().setSrs(setSrs);
				} else if (setBasemap != null) {
					mapView.getViewport().setSrs(setBasemap.getSupportedSrsList().get(0));
				} else {
					mapView.getViewport().setSrs(SRS.EPSG3857);
				}
				mapView.setBasemap(setBasemap);
			} else {
				mapView.getViewport().setSrs(SRS.EPSG3857);
				mapView.setBasemap(StaticBasemaps.getOpenStreetMap());
			}

			if (scaleListener != null) {
				mapView.getViewport().setScaleListener(scaleListener);
			}

			mapView.setMapRegionChangedFunction(mapRegionChangedFunction);

			// A NEW render state resets the loaded flag, so the load action runs again on the next
			// view creation.
			if (renderState.equals(RenderState.NEW)) {
				alreadyBeenLoaded = false;
			}

			// Restored after SRS and basemap are in place; the pending zoom below runs afterwards
			// and so takes precedence.
			if (prevCenter != null && prevScale != null) {
				mapView.getViewport().setScale(prevScale);
				mapView.getViewport().setCenter(prevCenter);
				mapView.getMapController().setCenter(prevCenter);
			}

			if (geomToZoomTo != null) {
				zoomToGeometry(geomToZoomTo);
				geomToZoomTo = null;
			}

			refreshOverlays();
			mapView.setRendered();
		}
		return mapView.getView();
	}

	/**
	 * Stored for later views and applied at once to an existing viewport.
	 */
	@ScriptCallable
	public void setSrs(SRS srs) {
		setSrs = srs;
		if (mapView != null) {
			if (mapView.getViewport() != null) {
				mapView.getViewport().setSrs(srs);
			}
		}
	}

	/**
	 * Reapplies the current SRS to the viewport and raises a scale below the first preferred map
	 * scale up to that value, then refreshes overlays; requires a map view.
	 */
	@ScriptCallable
	public void refreshMapScales() {
		MapViewport viewport = mapView.getViewport();
		SRS currentSRS = viewport.getSrs();
		viewport.setSrs(currentSRS);
		if (viewport.getScale() < viewport.getPreferredMapScales()[0]) {
			viewport.setScale(viewport.getPreferredMapScales()[0]);
		}
		refreshOverlays();
	}

	/**
	 * Saves center and scale for the next render before destroying the view, then drops the
	 * reference; overlay groups, basemap and SRS settings stay on the panel.
	 */
	@Override
	public void destroy() {
		if (mapView != null) {
			mapView.destroyControls();
			prevCenter = mapView.getViewport().getCenter();
			prevScale = mapView.getViewport().getScale();
			mapView.destroy();
		}
		mapView = null;
	}

	/**
	 * Called by render whenever a new view is needed, including after each destroy.
	 */
	protected abstract MapView createMapView(StylesWrapper styles);

	/**
	 * Does nothing before the view exists, and the listener is not kept for later views.
	 */
	protected final void addLayoutListener(LayoutListener listener) {
		if (mapView != null) {
			mapView.addLayoutListener(listener);
		}
	}

	@ScriptCallable
	public Geometry reprojectGeomToLatLon(Geometry geometry) {
		return Converter.convert(geometry, SRS.EPSG4326);
	}

	/**
	 * With an EPSG:4326 map the geometry goes to EPSG:32663 instead; otherwise it goes to the
	 * viewport SRS. Requires a map view.
	 */
	@ScriptCallable
	public Geometry reprojectGeomToMapSrs(Geometry geometry) {
		if (mapView.getViewport().getSrs().equals(SRS.EPSG4326)) {
			return Converter.convert(geometry, SRS.EPSG32663);
		} else {
			return Converter.convert(geometry, mapView.getViewport().getSrs());
		}
	}

	/**
	 * Returns true here; subclasses may override it.
	 */
	public boolean isShowZoomToWorldExtends() {
		return true;
	}

	/**
	 * Copies each group's overlays, enabled or not, into mapOverlaysMap under the same
	 * overlay-group keys, appending to lists already there, then switches the shared mode and
	 * refreshes. Without a map view nothing changes, the mode included.
	 */
	@ScriptCallable
	public void setAdvancedMode() {
		if (mapView != null) {
			Lock overlayWriteLock = mapView.getOverlayWriteLock();
			try {
				overlayWriteLock.lock();
				for (String key : mapGroupOverlaysMap.keySet()) {
					List<GroupOverlay> mapOverlays = mapGroupOverlaysMap.get(key);
					if (mapOverlays != null) {
						for (GroupOverlay groupOverlay : mapOverlays) {
							mapOverlaysMap.computeIfAbsent(key, k -> new ArrayList<Overlay>()).addAll(groupOverlay.getOverlays());
						}
					}
				}
			} finally {
				overlayWriteLock.unlock();
			}
			overlayManagerMode = OverlayManagerMode.ADVANCED;
			refreshOverlays();
		}
	}

	/**
	 * Removes every ManageableOverlay from the flat lists, walking a copy so removal does not
	 * disturb the walk, then switches the shared mode to basic and refreshes; unlike
	 * setAdvancedMode, the mode switches even without a map view.
	 */
	@ScriptCallable
	public void setBasicMode() {
		if (mapView != null) {
			Lock overlayWriteLock = mapView.getOverlayWriteLock();
			try {
				overlayWriteLock.lock();
				for (String key : mapOverlaysMap.keySet()) {
					List<Overlay> overlays = mapOverlaysMap.get(key);
					if (overlays != null) {
						List<Overlay> copyOfOverlays = new ArrayList<Overlay>();
						copyOfOverlays.addAll(overlays);
						for (Overlay overlay : copyOfOverlays) {
							if (overlay instanceof ManageableOverlay) {
								overlays.remove(overlay);
							}
						}
					}
				}
			} finally {
				overlayWriteLock.unlock();
			}
		}
		overlayManagerMode = OverlayManagerMode.BASIC;
		refreshOverlays();
	}

	@ScriptCallable
	public boolean isOverlayManagerInAdvancedMode() {
		return overlayManagerMode.equals(OverlayManagerMode.ADVANCED);
	}

	@ScriptCallable
	public boolean isOverlayManagerInBasicMode() {
		return overlayManagerMode.equals(OverlayManagerMode.BASIC);
	}

	/**
	 * Needs both a view and its control view; disabling also hides the controls at once.
	 */
	@ScriptCallable
	public void setMapZoomControlsEnabled(boolean enabled) {
		if (mapView != null && mapView.getControlView() != null) {
			mapView.getControlView().setShowZoomControls(enabled);
			if (!enabled) {
				mapView.hideMapControls();
			}
		}
	}

	public final boolean isDisableFeatureIdentifiability() {
		return disableFeatureIdentifiability;
	}

	@ScriptCallable
	public void setDisableFeatureIdentifiability(boolean disableFeatureIdentifiability) {
		this.disableFeatureIdentifiability = disableFeatureIdentifiability;
	}

	/**
	 * The color string goes to the view unchanged and is ignored before render.
	 */
	@ScriptCallable
	public void setBackgroundColor(String color) {
		if (mapView != null) {
			mapView.setBackgroundColor(color);
		}
	}
}
