/*
 * Connects the map's drawing canvas to GeoPackage feature overlays, so that existing features can
 * be picked, edited on the canvas, snapped to and saved back. One shared instance keeps the
 * GeoPackage groups found by refreshOverlays; until that runs, or while no map panel is displayed,
 * lookups find nothing. removeDrawCanvasFeature hands a copy of a selected feature to the canvas,
 * hides the original and records it by canvas id. editDrawCanvasFeature later takes that record
 * back, applies or cancels the new geometry and reloads the overlays. Snapping and draw permission
 * read the snap type and the selected layer that scripts set.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackageGroup;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteFeature;
import net.dorroria.ccps.geopackage.routes.GeoPackageRouteKeeper;
import net.dorroria.ccps.geopackage.style.DynamicStyle;
import net.dorroria.ccps.geopackage.style.DynamicStyleExpression;
import net.dorroria.ccps.geopackage.style.StylePackage;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasFeature;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasHost;
import net.dorroria.ccps.obj.panel.draw.DrawCanvasPanel;
import net.dorroria.ccps.obj.panel.draw.SnappingDrawCanvasHost;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Circle;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeatureRenderer;
import net.dorroria.ccps.util.GeometryUtils;

public class GeoPackageDrawCanvasHost implements SnappingDrawCanvasHost {

	/**
	 * Created eagerly; all the state below belongs to this single instance.
	 */
	private static GeoPackageDrawCanvasHost instance = new GeoPackageDrawCanvasHost();
	@ScriptCallable
	public static GeoPackageDrawCanvasHost getInstance() {
		return instance;
	}
	
	/**
	 * Null until refreshOverlays finds a displayed map panel. While it is null, feature lookups,
	 * picking and snapping find nothing.
	 */
	private List<GeoPackageGroup> gpkgGroups = null;
	@ScriptCallable
	public void refreshOverlays() {
		MapPanel mapPanel = MapPanel.getDisplayedMapPanel();
		if (mapPanel != null) {
			gpkgGroups = mapPanel.getAllGroupOverlaysOfType(GeoPackageGroup.class);
		} else {
			gpkgGroups = null;
		}
	}
	
	/**
	 * Maps a canvas feature id (layer identifier, a dash, feature id) to the feature it was built
	 * from. An entry is added when editing starts and removed when the edit is saved or cancelled.
	 */
	private HashMap<String,DisplayableFeature> canvasIdToDisplayable = new HashMap<>();
	/**
	 * When this is null, snapping is off and getSnapFeatureAt searches every enabled overlay.
	 * Otherwise it searches only overlays whose layer's native identifier equals this value.
	 */
	private String snapToFeatureType = null;
	private GeoPackageFeature lastSnapFeature = null;
	private GeoPackageFeatureLayer selectedFeatureLayer = null;
	/**
	 * Held only for scripts to read back; nothing in this class uses it.
	 */
	private List<GeoPackageAssociatedFeature> associatedData = null;
	
	@Override
	public final void addDrawCanvasFeature(DrawCanvasFeature activeFeature) {
		
	}

	@Override
	/**
	 * <p>
	 * Used when an edit is cancelled.
	 * </p>
	 */
	public final void cancelEditDrawCanvasFeature(DrawCanvasFeature activeFeature) {
		// Takes the shared path with cancelled set. Route attributes and route points are then not
		// written, and dragFinished receives false.
		editDrawCanvasFeature(activeFeature, true);
	}

	@Override
	public final void editDrawCanvasFeature(DrawCanvasFeature activeFeature) {
		editDrawCanvasFeature(activeFeature, false);
	}
	
	/**
	 * <p>
	 * Used when an edit is cancelled or when an edit is saved.
	 * </p>
	 * @param activeFeature
	 * @param cancelled
	 */
	private void editDrawCanvasFeature(DrawCanvasFeature activeFeature, boolean cancelled) {
		// Clearing all overrides shows again the feature hidden by removeDrawCanvasFeature, along
		// with any other hidden features.
		GeoPackageFeatureOverrides.clearAllOverrides();
		// Removing the entry makes it single use, so a second call for the same id falls back to
		// the search below.
		DisplayableFeature feature = canvasIdToDisplayable.remove(activeFeature.getId());
		// Fallback when no entry exists: the first visible feature that has edit permission and
		// matches the canvas feature.
		if (feature == null) {
			Collection<DisplayableFeature> features = getFeatures();
			if (features != null) {
				for (Feature _feature : features) {
					if (_feature instanceof GeoPackageFeature) {
						GeoPackageFeature draggableFeature = (GeoPackageFeature)_feature;
						if (draggableFeature.hasEditPermission() && draggableFeature.matchesOtherFeature(activeFeature)) {
							feature = draggableFeature;
							break;
						}
					}
				}
			}
		}
		if (feature != null) {
			GeoPackageFeature draggableFeature = (GeoPackageFeature)feature;
			// The canvas geometry is converted to EPSG:4326 before the feature gets it, on cancel
			// as well as on save.
			draggableFeature.dragLocationUpdated(Converter.convert(activeFeature.getBufferedGeometry().getGeometry(), SRS.EPSG4326));
			GeoPackageFeatureLayer layer = draggableFeature.getGeoPackageFeatureLayer();
			// Only saved route edits recompute the route line's attributes, and those are written
			// only if the route keeper produced some.
			if (draggableFeature instanceof GeoPackageRouteFeature && !cancelled) {
				LineString routeLine;
				Geometry geom = draggableFeature.getGeometry();
				if (geom instanceof LineString) {
					routeLine = (LineString)geom;
					Map<String,String> attributes = new HashMap<>();
					GeoPackageRouteKeeper.addRouteLineAttributes(layer, routeLine, attributes);
					if (!attributes.isEmpty()) {
						GeoPackageFeatureWriter.updateFeature(layer, draggableFeature, attributes, false, false);
					}
				}
			}
			draggableFeature.dragFinished(!cancelled);
			if (!cancelled && activeFeature instanceof DrawCanvasRouteFeature) {
				((DrawCanvasRouteFeature)activeFeature).persistRoutePoints();
			}
			
			// Refresh feature overlays so they reload the edited feature
			for (GeoPackageFeatureOverlay overlay : layer.getGeoPackage().getGeoPackageGroup().getDrawableFeatureOverlays()) {
				overlay.clearCachedFeatures();
				overlay.invalidateOverlay();
			}
		}
	}

	
	/**
	 * <p>
	 * Called when a feature is selected for editing (or double-clicked).
	 * </p>
	 */
	@Override
	public final DrawCanvasFeature removeDrawCanvasFeature(DisplayableFeature currentlySelectedFeature) {
		// Stays null when no visible feature matches the selection or when there are no groups.
		DrawCanvasFeature drawCanvasFeature = null;
		Collection<DisplayableFeature> features = getFeatures();
		if (features != null) {
			for (Feature feature : features) {
				if (feature instanceof GeoPackageFeature) {
					GeoPackageFeature draggableFeature = (GeoPackageFeature)feature;
					if (draggableFeature.matchesOtherFeature(currentlySelectedFeature)) {
						// The canvas id joins the layer identifier and the feature id; for
						// example, layer "roads" and feature 42 give "roads-42".
						String id = new StringBuilder().append(draggableFeature.getGeoPackageFeatureLayer().getIdentifier())
							.append("-").append(draggableFeature.getId()).toString();
						Circle cGeo = GeometryUtils.getCircleIfCircle(draggableFeature.getBufferedGeometry().getGeometry());
						if (cGeo != null) {
							// Stored back into the feature so that the mode check below sees the
							// Circle and picks BufferedPoint.
							draggableFeature.getBufferedGeometry().geometry = cGeo;
						}
						// A Circle gives BufferedPoint, a Point gives Point, a closed geometry
						// gives Region and any other gives Path. Route features skip this and get
						// a route canvas feature instead.
						final DrawCanvasPanel.DrawMode dm;
						if (draggableFeature instanceof GeoPackageRouteFeature) {
							GeoPackageRouteKeeper.augmentRouteFeature((GeoPackageRouteFeature)draggableFeature);
							drawCanvasFeature = new DrawCanvasRouteFeature((GeoPackageRouteFeature)draggableFeature, id);
						} else {
							if (draggableFeature.getBufferedGeometry().getGeometry() instanceof Circle) {
								dm = DrawCanvasPanel.DrawMode.BufferedPoint;
							} else if (draggableFeature.getBufferedGeometry().getGeometry() instanceof Point) {
								dm = DrawCanvasPanel.DrawMode.Point;
							} else {
								if (draggableFeature.getBufferedGeometry().getGeometry().isClosed()) {
									dm = DrawCanvasPanel.DrawMode.Region;
								} else {
									dm = DrawCanvasPanel.DrawMode.Path;
								}
							}
							drawCanvasFeature = new DrawCanvasFeature(dm, null, id);
						}
						// The canvas edits a clone, so the feature keeps its own geometry until
						// editDrawCanvasFeature reports the result.
						drawCanvasFeature.setBufferedGeometry(
							new BufferedGeometry((Geometry)draggableFeature.getBufferedGeometry().getGeometry().clone())); 
						draggableFeature.dragLocationUpdated(null);
						// Keyed to the selection passed in, not to the matched feature, so
						// editDrawCanvasFeature gets back this exact object.
						canvasIdToDisplayable.put(drawCanvasFeature.getId(), currentlySelectedFeature);
						// Hidden while the canvas holds the copy; editDrawCanvasFeature clears
						// this override when the edit ends.
						GeoPackageFeatureOverrides.hideFeature(draggableFeature);
						break;
					}
				}
			}
		}
		return drawCanvasFeature;
	}
	
	/**
	 * Collects features from every enabled drawable overlay of every group for the displayed map
	 * view. Returns null, not an empty list, when there are no groups.
	 */
	private Collection<DisplayableFeature> getFeatures() {
		List<DisplayableFeature> features;
		if (gpkgGroups == null) {
			features = null;
		} else {
			features = new ArrayList<>();
			for (GeoPackageGroup group : gpkgGroups) {
				List<GeoPackageFeatureOverlay> overlays = group.getDrawableFeatureOverlays();
				if (overlays != null && !overlays.isEmpty()) {
					for (GeoPackageFeatureOverlay overlay : overlays) {
						if (overlay.isEnabled()) {
							// Needs a displayed map panel with a current map view whenever groups
							// are set.
							Collection<DisplayableFeature> _features = overlay.fetchFeatures(MapPanel.getDisplayedMapPanel().getCurrentMapView().getViewport(), true, true);
							if (_features != null && !_features.isEmpty()) {
								features.addAll(_features);
							}
						}
					}
				}
			}
		}
		return features;
	}
	
	/**
	 * Returns null when there are no groups or when the displayed panel disables identifiability.
	 * Otherwise it returns a list, possibly empty, of the features at the point from enabled
	 * overlays the user may edit. With no panel displayed, features count as identifiable.
	 */
	@Override
	public final List<DisplayableFeature> getDrawCanvasFeatureAt(float x, float y) {
		List<DisplayableFeature> features = null;
		if (gpkgGroups != null) {
			boolean isIdentifiable = MapPanel.getDisplayedMapPanel() == null ||
				!MapPanel.getDisplayedMapPanel().isDisableFeatureIdentifiability();
			if (isIdentifiable) {
				features = new ArrayList<>();
				for (GeoPackageGroup group : gpkgGroups) {
					List<GeoPackageFeatureOverlay> overlays = group.getDrawableFeatureOverlays();
					if (overlays != null && !overlays.isEmpty()) {
						for (GeoPackageFeatureOverlay overlay : overlays) {
							if (overlay.isEnabled() && overlay.hasEditPermission()) {
								List<DisplayableFeature> _features = overlay.locateFeatures(x, y);
								if (_features != null && !_features.isEmpty()) {
									for(DisplayableFeature feature : _features) {
										features.add(feature);
									}
								}
							}
						}
					}
				}
			}
		}
		return features;
	}
	
	@Override
	public final boolean isSnappingRequired() {
		return snapToFeatureType != null;
	}
	
	@ScriptCallable
	public void setSnapToFeatureType(String snapToFeatureType) {
		this.snapToFeatureType = snapToFeatureType;
	}
	
	@ScriptCallable
	public void setSelectedFeatureLayer(GeoPackageFeatureLayer selectedFeatureLayer) {
		this.selectedFeatureLayer = selectedFeatureLayer;
	}

	/**
	 * <p>
	 * Will not snap to points.
	 * </p>
	 */
	@Override
	public final DisplayableFeature getSnapFeatureAt(float x, float y) {
		// Returns the first non-point feature found at the point, searching groups and overlays in
		// order, and remembers it for getLastSnapFeature.
		if (gpkgGroups != null) {
			for (GeoPackageGroup group : gpkgGroups) {
				List<GeoPackageFeatureOverlay> overlays = group.getDrawableFeatureOverlays();
				if (overlays != null && !overlays.isEmpty()) {
					for (GeoPackageFeatureOverlay overlay : overlays) {
						if (overlay.isEnabled() && (snapToFeatureType == null || snapToFeatureType.equals(overlay.getGeoPackageLayer().getNativeIdentifier()))) {
							List<DisplayableFeature> _features = overlay.locateFeatures(x, y);
							if (_features != null && !_features.isEmpty()) {
								for(DisplayableFeature feature : _features) {
									if (!(feature.getBufferedGeometry().getGeometry() instanceof Point)) {
										// Relies on the overlays returning GeoPackageFeature
										// instances; any other type throws ClassCastException
										// here.
										lastSnapFeature = (GeoPackageFeature)feature;
										return feature;
									}
								}
							}
						}
					}
				}
			}
			// Cleared only when groups exist and nothing matched. With no groups, the previous
			// snap feature is kept.
			lastSnapFeature = null;
		}
		return null;
	}
	
	public final GeoPackageFeature getLastSnapFeature() {
		return lastSnapFeature;
	}

	/**
	 * Projects the source point onto the feature's line as rendered in the current viewport.
	 * Returns null when there is no map view or when the rendered bounds are not a LineString.
	 */
	@Override
	public final Point getSnapPoint(DisplayableFeature snapFeature, Point sourcePoint) {
		GeoPackageFeature feature = (GeoPackageFeature)snapFeature;
		LineString lineString;
		if (MapPanel.getDisplayedMapPanel() != null && MapPanel.getDisplayedMapPanel().getCurrentMapView() != null) {
			Geometry geom = FeatureRenderer.getFeatureBounds(MapPanel.getDisplayedMapPanel().getCurrentMapView().getViewport(), feature, false);
			if (geom instanceof LineString) {
				lineString = (LineString)geom;
			} else {
				lineString = null;
			}
		} else {
			lineString = null;
		}
		return (lineString == null) ? null : GeometryUtils.projectPointOntoLine(sourcePoint, lineString);
	}

	@Override
	public final void clearAllDrawCanvasFeatures() {
		
	}
	
	/**
	 * Returns null when drawing is allowed. It returns a response with a message when the view is
	 * zoomed out beyond the largest maxScaleDenom among the selected layer's dynamic styles.
	 */
	@Override
	public final DrawCanvasHost.PermittedToDrawResponse isPermittedToDraw(DrawCanvasPanel.DrawMode drawMode) {
		GeoPackageFeatureLayer gpkgFeatureLayer = selectedFeatureLayer;
		if (drawMode != null && !drawMode.equals(DrawCanvasPanel.DrawMode.None) && gpkgFeatureLayer != null) {
			final StylePackage stylePackage = gpkgFeatureLayer.findStylePackage();
			if (stylePackage != null) {
				final List<DynamicStyleExpression> dynamicStyleExpressions = stylePackage.dynamicStyleExpressions;
				if (dynamicStyleExpressions != null) {
					// Double.MIN_VALUE is the smallest positive double. If no style has a larger
					// maxScaleDenom, the starting value survives and no scale limit applies.
					double maxScaleDenom = Double.MIN_VALUE;
					for (final DynamicStyleExpression expression : dynamicStyleExpressions) {
						final List<DynamicStyle> dynamicStyles = expression.getDynamicStyles();
						if (dynamicStyles != null) {
							for (final DynamicStyle style : dynamicStyles) {
								maxScaleDenom = Math.max(style.maxScaleDenom, maxScaleDenom);
							}
						}
					}
					if (maxScaleDenom > Double.MIN_VALUE) {
						// Example: styles with maxScaleDenom 25000 and 50000 give 50000. At
						// adjusted scale 60000 drawing is refused with "<title> must be drawn
						// below 1:50000"; at 40000 it is allowed.
						if (MapPanel.getDisplayedMapPanel().getCurrentMapView().getViewport().adjustedScale() > maxScaleDenom) {
							// The cast to long drops any fraction, so 50000.7 prints as 50000.
							final String message = new StringBuilder().append(gpkgFeatureLayer.getTitle()).append(" must be drawn below 1:").append((long)maxScaleDenom).toString();
							return new DrawCanvasHost.PermittedToDrawResponse(message);
						}
					}
				}
			}
		}
		return null;
	}

	@ScriptCallable
	public List<GeoPackageAssociatedFeature> getAssociatedData() {
		return associatedData;
	}
	
	@ScriptCallable
	public void setAssociatedData(List<GeoPackageAssociatedFeature> associatedData) {
		this.associatedData = associatedData; 
	}
	
}
