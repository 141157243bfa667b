/*
 * Holds one shape drawn on the canvas: its draw mode, display style, id, optional text and the
 * geometry built from the points the user placed. setPoints turns the raw points into a geometry
 * chosen by the draw mode, stores it in a buffered geometry that is reused when present, and keeps
 * the raw points. getEditPointFeatures walks that geometry to produce numbered handle features,
 * including midpoint handles between vertices, styled to mark the selected one. clone copies the
 * state so a feature can be changed without altering the original's geometry.
 */
package net.dorroria.ccps.obj.panel.draw;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geodesy.GeoException;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CenteredUTM;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.UTM;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Circle;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate.LinearInterpolation;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.panel.map.overlay.feature.TextFeature;
import net.dorroria.ccps.util.GeometryUtils;

public class DrawCanvasFeature implements DisplayableFeature, TextFeature {

    private static final Logger LOG = LoggerFactory.IMPL;
	private Style activeStyle;
	private Style editStyle;
	private Style editSelectedStyle;
	private String id;
	/**
	 * Null until setPoints receives at least one point or setBufferedGeometry is called;
	 * getGeometry returns null meanwhile.
	 */
	private BufferedGeometry bufferedGeometry = null;
	private String text;
	private DrawCanvasPanel.DrawMode drawMode;

	/**
	 * Leaves every field null; createNewFeature uses it so that clone can fill the fields in.
	 */
	public DrawCanvasFeature() {}

	public DrawCanvasFeature(DrawCanvasPanel.DrawMode drawMode, Style style, String id) {
		// A null id gets a random UUID string, so features created without one still have distinct
		// ids for lookup by id.
		this.id = id == null ? UUID.randomUUID().toString() : id;
		this.drawMode = drawMode;

		activeStyle = style;
		// Without a style, a default is used: yellow stroke, translucent yellow fill and red text.
		if (style == null) {
			activeStyle = new Style();
			activeStyle.setStrokeWeight(3.0);
			activeStyle.setStrokeColor("#FFFF00");
			activeStyle.setStrokeOpacity(1.0);
			activeStyle.setFillColor("#FFFF00");
			activeStyle.setFillOpacity(0.2);
			activeStyle.setTextColor("#FF0000");
			activeStyle.setTextOpacity(1.0);
			activeStyle.setHorizontalAlignment("Left");
			activeStyle.setVerticalAlignment("Top");
			activeStyle.setFontFamily("Default");
			activeStyle.setFontSize("20");
		}

		// Handle styles are created here whatever the style argument is: red for normal handles,
		// blue for the selected one.
		editStyle = new Style();
		editStyle.setStrokeColor("#FF0000");
		editStyle.setStrokeWeight(3.0);

		editSelectedStyle = new Style();
		editSelectedStyle.setStrokeColor("#0000FF");
		editSelectedStyle.setStrokeWeight(3.0);
	}

	public DrawCanvasFeature(DrawCanvasPanel.DrawMode drawMode, Style style) {
		this(drawMode, style, null);
	}

	/**
	 * Needs a constructor that set drawMode, since every branch for two or more points compares
	 * it. The list is stored as given, not copied, and later supplies the handles of circles and
	 * boxes.
	 */
	public void setPoints(List<Point> points) {
		this.origPoints = points;

		// Null or empty input records the points but leaves the current geometry unchanged.
		if (points == null || points.isEmpty()) {
			return;
		}

		Geometry geom = null;

		// Create geometry
		if (points.size() == 1) {
			// A single point becomes the geometry itself in every draw mode.
			geom = points.get(0);
		} else {
			SRS srs = points.get(0).getSrs();
			// An existing multi-geometry takes precedence over the draw mode: it receives the new
			// points and is rebuilt in the SRS of the first point.
			if (bufferedGeometry != null && bufferedGeometry.getGeometry() instanceof MultiGeometry) {
				MultiGeometry mGeom = (MultiGeometry) bufferedGeometry.getGeometry();
				mGeom.setPoints(points);
				geom = new MultiGeometry(srs, mGeom.getGeometries());
			} else if (drawMode.equals(DrawCanvasPanel.DrawMode.Box) || drawMode.equals(DrawCanvasPanel.DrawMode.Text)) {
				// Box and text areas need exactly two corners; for example (5, 1) and (2, 4) give
				// an envelope from (2, 1) to (5, 4). Any other count leaves geom null.
				if (points.size() == 2) {
					double minX = Math.min(points.get(0).getX(), points.get(1).getX());
					double minY = Math.min(points.get(0).getY(), points.get(1).getY());
					double maxX = Math.max(points.get(0).getX(), points.get(1).getX());
					double maxY = Math.max(points.get(0).getY(), points.get(1).getY());

					geom = new Envelope(srs, minX, minY, maxX, maxY);
				}
			} else if (drawMode.equals(DrawCanvasPanel.DrawMode.Circle)) {
				if (points.size() == 2) {
					// The first point is the centre, and its distance to the second point,
					// narrowed to float, is the radius.
					geom = new Circle(srs, points.get(0), (float) LinearInterpolation.distance(points.get(0), points.get(1)));
				}
			} else if (drawMode.equals(DrawCanvasPanel.DrawMode.BufferedPoint)) {
				if (points.size() == 2) {
					// Builds a circle whose radius is the distance between the two points in
					// metres. The centre is projected into a UTM zone centred on it and the circle
					// is built there. Each vertex is then brought back through EPSG:4326 into the
					// first point's SRS. The first point's Y is passed as latitude and its X as
					// longitude.
					try {
						final UTM utm;
						final Point utmPoint;
						Point latLonPoint = (Point) Converter.convert(points.get(0), SRS.EPSG4326);
						utm = new CenteredUTM(latLonPoint.getY(), latLonPoint.getX());
						utmPoint = utm.getProjection().project(utm, latLonPoint);

						Circle utmCircle = new Circle(
								utmPoint.getSrs(),
								utmPoint,
								GeometryUtils.measureDistanceBetweenPointsInMeters(points.get(0), points.get(1)));

						List<Point> newPoints = new ArrayList<>(utmCircle.getPointList().size());
						for (Point curPoint : utmCircle.getPointList()) {
							newPoints.add((Point) Converter.convert(utm.getProjection().deproject(utm, curPoint), SRS.EPSG4326, points.get(0).getSrs()));
						}

						geom = new Circle(srs, newPoints);
					} catch (GeoException e) {
                        // On failure geom stays null, so the stored geometry is cleared.
                        LOG.error(DrawCanvasFeature.class, "Failed to create BufferedPoint.", e);
                    }
				}
			} else if (drawMode.equals(DrawCanvasPanel.DrawMode.Free) || drawMode.equals(DrawCanvasPanel.DrawMode.Path)) {
				geom = new LineString(srs, points);
			} else if (drawMode.equals(DrawCanvasPanel.DrawMode.Region)) {
				// A region keeps its points as a linear ring, which also gets a closing midpoint
				// handle in addEditPointFeatures.
				geom = new LinearRing(srs, points);
			}
		}


		// An existing buffered geometry is updated in place, so its buffer value is kept; a null
		// geom here clears the shape.
		if (bufferedGeometry != null) {
			bufferedGeometry.geometry = geom;
		} else {
			bufferedGeometry = new BufferedGeometry(geom);
		}
	}

	/**
	 * The points last passed to setPoints, in the order the user placed them; clone copies this
	 * list.
	 */
	private List<Point> origPoints;

	/**
	 * Handles are numbered from 0 in walk order, and the one whose number equals selectedIndex
	 * gets the selected style; a negative index selects none.
	 */
	public final List<EditPointFeature> getEditPointFeatures(int selectedIndex) {
		List<EditPointFeature> features = new LinkedList<>();
		if (bufferedGeometry != null) {
			Geometry geom = bufferedGeometry.getGeometry();

			addEditPointFeatures(selectedIndex, 0, geom, features, true);
		}
		return features;
	}

	/**
	 * Returns the next free handle number, so each child of a multi-geometry continues the
	 * numbering of the previous child. Midpoint handles are allowed only at the top level.
	 */
	private int addEditPointFeatures(int selectedIndex, int startIndex, Geometry geom, List<EditPointFeature> features, boolean allowArtificialPoints) {
		int index = startIndex;
		if (geom != null) {
			if (geom instanceof MultiGeometry) {
				MultiGeometry multiGeom = (MultiGeometry)geom;
				if (multiGeom.getGeometries() != null) {
					for (Geometry g : multiGeom.getGeometries()) {
						// The recursive call returns the next free index, not a count
						index = addEditPointFeatures(selectedIndex, index, g, features, false);
					}
				}
			} else {
				List<EditPoint> points = null;
				boolean generateArtificialPoints = allowArtificialPoints;
				// Circles and boxes are edited through the raw points from setPoints (centre and
				// rim, or two corners) rather than their outline vertices, and they get no
				// midpoints.
				if (geom instanceof Circle || geom instanceof Envelope) {
					points = new LinkedList<>();
					for (Point p : origPoints) {
						points.add(new EditPoint(p, p));
					}
					generateArtificialPoints = false;
				} else if (geom instanceof LineString) {
					points = convertToEditPoints(((LineString)geom).getPoints());
				} else if (geom instanceof Point) {
					points = new LinkedList<>();
					points.add(new EditPoint((Point)geom, (Point)geom));
					generateArtificialPoints = false;
				} else if (geom instanceof Polygon) {
					// Only the outer shell of a polygon gets handles.
					points = convertToEditPoints(((Polygon)geom).getShell().getPoints());
				}

				if (points != null) {
					EditPoint prevPoint = null;
					for (EditPoint editPoint : points) {
						// A midpoint handle goes before each vertex after the first and shares the
						// number of the vertex that follows it, read before the increment below.
						// For vertices A, B, C starting at 0 the order is A 0, AB 1, B 1, BC 2, C
						// 2, and 3 is returned.
						if (generateArtificialPoints) {
							Point displayPoint = prevPoint == null ? null : prevPoint.displayPoint;
							addArtificialPoint(displayPoint, editPoint.displayPoint, features, index);
							prevPoint = editPoint;
						}
						features.add(new EditPointFeature(editPoint, index == selectedIndex ? editSelectedStyle : editStyle, false, index++));
					}
					// A ring also gets a midpoint between its last and first vertex, numbered with
					// the next free number without using it up.
					if (generateArtificialPoints && prevPoint != null && geom instanceof LinearRing) {
						addArtificialPoint(prevPoint.displayPoint, points.get(0).displayPoint, features, index);
					}
				}
			}
		}
		return index;
	}

	private static List<EditPoint> convertToEditPoints(List<Point> points) {
		List<EditPoint> editPoints = new LinkedList<>();
		for (Point point : points) {
			editPoints.add(new EditPoint(point, point));
		}
		return editPoints;
	}

	/**
	 * Adds a handle at the midpoint of the segment, in the second point's SRS, marked artificial
	 * and always in the normal style. Nothing is added for the first vertex, whose previous point
	 * is null. For (0, 0) and (4, 2) the handle is at (2, 1).
	 */
	private void addArtificialPoint(Point prevPoint, Point point, List<EditPointFeature> features, int index) {
		if (prevPoint != null) {
			double x = (prevPoint.getX() + point.getX()) / 2d;
			double y = (prevPoint.getY() + point.getY()) / 2d;
			Point newPoint = new Point(point.getSrs(), x, y);
			EditPoint artificialPoint = new EditPoint(newPoint, newPoint);
			features.add(new EditPointFeature(artificialPoint, editStyle, true, index));
		}
	}

	public final DrawCanvasPanel.DrawMode getDrawMode() {
		return drawMode;
	}

	@ScriptCallable
	@Override
	public Style getStyle() {
		return activeStyle;
	}

	@Override
	public Style getFallbackStyle() {
		return null;
	}

	@ScriptCallable
	public Geometry getGeometry() {
		return bufferedGeometry != null ? bufferedGeometry.getGeometry() : null;
	}

	@Override
	public BufferedGeometry getBufferedGeometry() {
		return bufferedGeometry;
	}

	public final void setBufferedGeometry(BufferedGeometry bufferedGeometry) {
		this.bufferedGeometry = bufferedGeometry;
	}

	@Override
	public boolean isDisplayable() {
		return true;
	}

	@Override
    public String getId() {
		return id;
	}

	@Override
	public CharSequence getTitle() {
		return null;
	}

	@Override
    public CharSequence getDescription() {
		return null;
	}

	@ScriptCallable
	@Override
    public void displayFeature() {
	}

	@Override
	public boolean isCacheable() {
		return true;
	}

    @ScriptCallable
    @Override
    public String getText() {
        return text;
    }

    @ScriptCallable
    public void setText(String text) {
        this.text = text;
    }

    @ScriptCallable
    public boolean hasText() {
        // Empty text still counts as text; only null does not.
        return text != null;
    }

	/**
	 * Styles and the points themselves are shared with the original, while the buffered geometry
	 * is cloned and the point list copied, so replacing the copy's geometry leaves the original
	 * alone.
	 */
	@Override
    public DrawCanvasFeature clone() {
		DrawCanvasFeature newFeature = createNewFeature();
		newFeature.activeStyle = activeStyle;
		newFeature.editStyle = editStyle;
		newFeature.editSelectedStyle = editSelectedStyle;
		newFeature.id = id;
        newFeature.text = text;
        newFeature.drawMode = drawMode;
		newFeature.bufferedGeometry = bufferedGeometry == null ? null : bufferedGeometry.clone();
		newFeature.origPoints = origPoints == null ? null : new ArrayList<>(origPoints);
		return newFeature;
	}

	/**
	 * Subclasses override this so that clone returns their own type; clone then overwrites the
	 * fields of the returned feature.
	 */
	protected DrawCanvasFeature createNewFeature() {
		return new DrawCanvasFeature();
	}
}
