/*
 * Reprojects geometries and single points between spatial reference systems. Geometry conversion
 * checks the concrete type, rebuilds each shape from its converted points and recurses into
 * polygon shells, holes and multi-geometry members, all ending in the point-level convert. That
 * method loops, replacing the source or target SRS for screen pixels and UTM/UPS until a direct
 * step applies: the map viewport's pixel mapping, a closed-form Web Mercator formula, or a
 * proj4-backed Projection obtained from each SRS. Screen-pixel conversion reads the currently
 * displayed map panel, so its results depend on that view's state.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils.convert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.Circle;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.UTM;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeaturesOverlay;
import net.dorroria.ccps.obj.panel.map.projection.MercatorProjectionGeoPoint;

/**
 * Utility methods for converting one set of coordinates to another.
 */
public class Converter {

    private static final Logger LOG = LoggerFactory.IMPL;

    /**	Convert the list of many geometries from the current SRS to the provided other.	*/
    private static Collection<Geometry> convert(
            final Collection<Geometry> geometries,
            final SRS fromSRS,
            final SRS toSRS
    ) {
        // A null collection passes through as null; otherwise each member is converted in
        // iteration order, and members of unsupported type become null entries.
        if (geometries != null) {
            final Collection<Geometry> collection = new ArrayList<>(geometries.size());
            for (Geometry curGeometry : geometries) {
                collection.add(convert(curGeometry, fromSRS, toSRS));
            }

            return collection;
        } else {
            return null;
        }
    }

    /**	Convert the given geometry from its current SRS to the provided other.	*/
    public static Geometry convert(final Geometry geometry, final SRS toSRS) {
        // The source SRS is read from the geometry itself, so geometry must be non-null here.
        return convert(geometry, geometry.getSrs(), toSRS);
    }

    /**
     * Convert from the given SRS from the given type of geometry to the provided SRS and geometry type.
     *
     * @return The input geometry translated to a geometry in the given projection system.
     */
    public static Geometry convert(final Geometry geometry, final SRS fromSRS, final SRS toSRS) {
        final Geometry converted;

        // Branches are tested in order with instanceof, so the first matching type wins for any
        // object that is an instance of several listed classes.
        if (geometry == null) {
            converted = null;
        } else if (geometry instanceof Point) {
            converted = convertPoint((Point) geometry, fromSRS, toSRS);
        } else if (geometry instanceof Circle) {
            final Circle circle = (Circle) geometry;
            converted = new Circle(
            		toSRS,
                    convertPoints(circle.getPoints(), fromSRS, toSRS)
            );
        } else if (geometry instanceof Envelope) {
            final Envelope envelope = (Envelope) geometry;
            // The corners are reprojected, wrapped in a ring and reduced to that ring's envelope,
            // so the result is an envelope built from the converted corners rather than the
            // corners themselves.
            converted = new LinearRing(
                    toSRS,
                    convertPoints(envelope.getPoints(), fromSRS, toSRS)
            ).getEnvelope();
        } else if (geometry instanceof LinearRing) {
            final LinearRing linearRing = (LinearRing) geometry;
            converted = new LinearRing(
                    toSRS,
                    convertPoints(linearRing.getPoints(), fromSRS, toSRS)
            );
        } else if (geometry instanceof LineString) {
            final LineString lineString = (LineString) geometry;
            converted = new LineString(
                    toSRS,
                    convertPoints(lineString.getPoints(), fromSRS, toSRS)
            );
        } else if (geometry instanceof Polygon) {
            final Polygon polygon = (Polygon) geometry;
            // The shell is converted through the geometry dispatch and cast back to LinearRing;
            // holes go through the collection overload, so null holes stay null.
            converted = new Polygon(
            		toSRS,
                    (LinearRing) convert(((Polygon) geometry).getShell(), fromSRS, toSRS),
                    convert(polygon.getHoles(), fromSRS, toSRS)
            );
        } else if (geometry instanceof MultiGeometry) {
        	final MultiGeometry multiGeometry = (MultiGeometry) geometry;
			// Each member keeps its position; a member that cannot be converted becomes a null
			// entry rather than being dropped.
			final ArrayList<Geometry> geometries = new ArrayList<>(multiGeometry.getGeometries().size());
			for (Geometry curGeom : multiGeometry.getGeometries()) {
				geometries.add(convert(curGeom, fromSRS, toSRS));
			}
			converted = new MultiGeometry(toSRS, geometries);
        } else {
        	// Unsupported types yield null after a warning, so callers must handle a null result
        	// as well as null input.
        	converted = null;
            LOG.warn(FeaturesOverlay.class, "No handler for geometry type " + geometry.getClass().getName() + ". Will not convert.");
        }

        return converted;
    }

    /**	Convert the given list of points.	*/
    private static List<Point> convertPoints(final List<Point> points, final SRS fromSRS, final SRS toSRS) {
        final List<Point> newPoints = new ArrayList<>(points.size());

        for (Point curPoint : points) {
            newPoints.add(convertPoint(curPoint, fromSRS, toSRS));
        }

        return newPoints;
    }

    /**	Convert the given point to the provided SRS.	*/
    private static Point convertPoint(final Point point, final SRS fromSRS, final SRS toSRS) {
        final PointD convertedPoint;

        // Passing null for pointOut lets convert allocate its result; the temporary PointD built
        // here is only used to read x and y for the new Point.
        convertedPoint = convert(fromSRS, toSRS, new PointD(point.getX(), point.getY()), null);
        return new Point(toSRS, convertedPoint.x, convertedPoint.y);
    }

    /**	Convert from the provided point into the requested SRS.	*/
    public static PointD convert(final SRS fromSRS, final SRS toSRS, final PointD pointIn) {
        return convert(fromSRS, toSRS, pointIn, null);
    }

    /**	Convert from the provided point into the requested SRS.	*/
    public static PointD convert(
            final SRS originalFromSRS,
            final SRS originalToSRS,
            final PointD pointIn,
            final PointD pointOut
    ) {
        PointD result;
        SRS fromSRS = originalFromSRS;
        SRS toSRS = originalToSRS;

        // result starts as pointIn, so equal SRSs return the caller's own object, not a copy and
        // not pointOut.
        result = pointIn;
        // Only the UTM_UPS branch continues to a further pass, after replacing toSRS with a
        // concrete zone; every other path leaves through a break or an exception.
        while (!fromSRS.equals(toSRS)) {
            double x;
            double y;

            // EPSG:4326 and EPSG:32663 are treated as sharing coordinate values here, so the
            // current point is returned unchanged between them.
            if ((SRS.EPSG4326.equals(fromSRS) && SRS.EPSG32663.equals(toSRS))
                    || (SRS.EPSG4326.equals(toSRS) && SRS.EPSG32663.equals(fromSRS))
                    ) {
                break;
            }
            if (SRS.SCREEN_PIXELS.equals(fromSRS) && (MapPanel.getDisplayedMapPanel() != null)) {
                // Pixel coordinates are truncated to int (10.7 becomes 10) and handed to the
                // viewport with result as the output point; the source SRS then becomes the
                // viewport's SRS for the remaining checks.
                MapPanel.getDisplayedMapPanel().getCurrentMapView().getViewport().fromPixels((int) result.x, (int) result.y, result);
                fromSRS = MapPanel.getDisplayedMapPanel().getCurrentMapView().getViewport().getSrs();
                if (fromSRS.equals(toSRS)) {
                    break;
                }
            }
            if (SRS.SCREEN_PIXELS.equals(toSRS) && (MapPanel.getDisplayedMapPanel() != null)) {
                final SRS mapSRS;

                mapSRS = MapPanel.getDisplayedMapPanel().getCurrentMapView().getViewport().getSrs();
                // The point is first brought into the viewport's SRS by a recursive call, then
                // mapped to pixels.
                result = convert(fromSRS, mapSRS, result, null);
                final net.dorroria.ccps.graphics.Point pixels = MapPanel.getDisplayedMapPanel()
                        .getCurrentMapView().getViewport().toPixels(result.x, result.y, null);
                if (pointOut != null) {
                    pointOut.x = pixels.getX();
                    pointOut.y = pixels.getY();
                    result = pointOut;
                } else {
                    result = new PointD(pixels.getX(), pixels.getY());
                }

                break;
            } else if (SRS.EPSG3857.equals(fromSRS) && SRS.EPSG4326.equals(toSRS)) {
                // Inverse spherical Mercator on a 6378137 m sphere: x of 6378137 * PI (about
                // 20037508 m) gives 180 degrees, and y of 0 gives latitude 0.
                x = result.x / 6378137.0 * (180.0 / Math.PI);
                y = Math.atan(Math.sinh(result.y / 6378137.0)) * (180.0 / Math.PI);

                if (pointOut != null) {
                    pointOut.x = x;
                    pointOut.y = y;
                    result = pointOut;
                } else {
                    result = new PointD(x, y);
                }

                break;
            } else if (SRS.EPSG4326.equals(fromSRS) && SRS.EPSG3857.equals(toSRS)) {
                // The forward direction is delegated to MercatorProjectionGeoPoint, with x as
                // longitude and y as latitude.
                x = MercatorProjectionGeoPoint.convertLonToMercator(result.x);
                y = MercatorProjectionGeoPoint.convertLatToMercator(result.y);

                if (pointOut != null) {
                    pointOut.x = x;
                    pointOut.y = y;
                    result = pointOut;
                } else {
                    result = new PointD(x, y);
                }

                break;
            } else if (SRS.UTM_UPS.equals(toSRS)) {
                PointD geoPoint;

                // Resolve the concrete UTM zone or UPS hemisphere from the geographic position.
                if (SRS.EPSG4326.equals(fromSRS) || SRS.EPSG32663.equals(fromSRS)) {
                    geoPoint = result;
                } else {
                    // Other sources are converted to EPSG:4326 into a fresh PointD, leaving result
                    // untouched for the projection step on the next pass.
                    geoPoint = new PointD();
                    geoPoint = convert(fromSRS, SRS.EPSG4326, result, geoPoint);
                }

                // Latitudes above 84 degrees use UPS north and below -80 use UPS south; exactly 84
                // or -80 stays in the UTM band.
                if (geoPoint.y > 84) {
                    // North Pole
                    toSRS = SRS.UPS_NORTH;
                } else if (geoPoint.y < -80) {
                    // South Pole
                    toSRS = SRS.UPS_SOUTH;
                } else {
                    // UTM codes are EPSG:326xx in the northern hemisphere and EPSG:327xx in the southern.
                    final int utmZone;
                    int offset;

                    utmZone = UTM.getUTMZone(geoPoint.y, geoPoint.x);
                    // The code is 32000 plus 600 north or 700 south plus the zone, e.g. zone 32 at
                    // latitude 45 gives EPSG:32632 and zone 33 at latitude -10 gives EPSG:32733;
                    // latitude 0 counts as north.
                    offset = geoPoint.y >= 0d ? 600 : 700;
                    offset += 32000;
                    toSRS = SRS.valueOf("EPSG:" + (offset + utmZone));
                }
            } else {
                final Projection fromPj;
                final Projection toPj;

                // getPJ supplies the Projection for each SRS; a null on either side means no
                // generic projection is available and the call fails.
                fromPj = fromSRS.getPJ();
                toPj = toSRS.getPJ();
                if ((fromPj == null) || (toPj == null)) {
                    throw new IllegalArgumentException("Unable to project from " + fromSRS.toString() + " to " + toSRS.toString());
                } else {
                	// Projection.transform works on x, y, z triples, so a zero height is supplied
                	// and only x and y are read back after the in-place transform.
                	double coordinates[] = { result.x, result.y, 0.0 };

                	try {
						fromPj.transform(toPj, coordinates);
					} catch (ProjectionException e) {
						// The projection failure is logged with its cause before being rethrown as
						// an unchecked IllegalArgumentException that keeps the cause.
						LOG.error(Converter.class, e.getMessage(), e);
						throw new IllegalArgumentException("Unable to project from " + fromSRS.toString() + " to " + toSRS.toString(), e);
					}
                	x = coordinates[0];
                	y = coordinates[1];
                }

                // As in the other branches, a supplied pointOut is filled and returned instead of
                // allocating a new PointD.
                if (pointOut != null) {
                    pointOut.x = x;
                    pointOut.y = y;
                    result = pointOut;
                } else {
                    result = new PointD(x, y);
                }

                break;
            }
        }

        return result;
    }
}
