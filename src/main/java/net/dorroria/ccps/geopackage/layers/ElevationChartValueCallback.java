/*
 * Produces elevation-profile values for a chart along a line. setGeometry stores the line.
 * getValues measures the line in meters, resamples it into evenly spaced points, and averages the
 * elevations read from every matching GeoPackage elevation overlay at each point. getXAxisMax
 * reports the length measured by the latest getValues call, so getValues must run first.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.obj.panel.chart.ChartValueCallback;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonEllipsoids;
import net.dorroria.ccps.obj.panel.map.geodesy.util.SurfaceDistance;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.TileMatrixSet;

public class ElevationChartValueCallback implements ChartValueCallback {

    private Geometry geometry;
    private double lineLengthMeters;

    @ScriptCallable
    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    @Override
    public final long[] getValues(int maxValues) {
        // Converted to EPSG:4326 so the Vincenty distances on the WGS84 ellipsoid get degree
        // coordinates, passed Y before X.
        LineString convertedLS = (LineString) Converter.convert((LineString) geometry, SRS.EPSG4326);
        List<Point> points = convertedLS.getPoints();
        double totalLength = 0;
        if (points != null && points.size() > 0) {
            Point point = null;
            for (Point curPoint : points) {
                totalLength = point == null ? totalLength : totalLength + SurfaceDistance.calcVincentyDistance(CommonEllipsoids.WGS84,
                        point.getY(), point.getX(), curPoint.getY(), curPoint.getX());

                point = curPoint;
            }
        }
        lineLengthMeters = totalLength;
        // Spacing chosen so that maxValues samples span the line from end to end; for example,
        // 1000 m with maxValues 5 gives 250 m.
        double distancePerValue = lineLengthMeters / (double) (maxValues - 1);

        List<Point> allPoints = new LinkedList<>();
        List<Point> pointList = convertedLS.getPoints();
        if (pointList != null && pointList.size() > 0) {
            double distanceToNextPoint = distancePerValue;
            Point lastPoint = null;
            for (Point curPoint : pointList) {
                if (lastPoint != null) {
                    double distanceBetweenPoints = SurfaceDistance.calcVincentyDistance(CommonEllipsoids.WGS84, lastPoint.getY(), lastPoint.getX(), curPoint.getY(), curPoint.getX());
                    double distanceInLine = 0;
                    // Emits a sample each time the rest of the segment covers the distance to the
                    // next sample. The > 0 check keeps a zero spacing, as on a zero-length line,
                    // from looping forever. One 1000 m segment with 250 m spacing adds samples at
                    // 250, 500, 750 and 1000 m.
                    while (distanceToNextPoint > 0 && distanceBetweenPoints - distanceInLine >= distanceToNextPoint) {
                        distanceInLine += distanceToNextPoint;

                        double percentOfLine = distanceInLine / distanceBetweenPoints;

                        // Linear interpolation by the fraction of the segment's surface distance;
                        // an unchanged coordinate is copied directly.
                        double x = lastPoint.getX() == curPoint.getX() ? lastPoint.getX() : lastPoint.getX() + ((curPoint.getX() - lastPoint.getX()) * percentOfLine);
                        double y = lastPoint.getY() == curPoint.getY() ? lastPoint.getY() : lastPoint.getY() + ((curPoint.getY() - lastPoint.getY()) * percentOfLine);

                        Point newPoint = new Point(lastPoint.getSrs(), x, y);
                        allPoints.add(newPoint);

                        distanceToNextPoint = distancePerValue;
                    }

                    // Carries the unused tail of this segment into the next one: with 250 m
                    // spacing and 100 m left over, the next sample falls 150 m into the following
                    // segment.
                    distanceToNextPoint -= distanceBetweenPoints - distanceInLine;

                    lastPoint = curPoint;
                } else {
                    lastPoint = curPoint;
                    // The first vertex is always the first sample.
                    allPoints.add(curPoint);
                }
            }

            // If rounding left the sample count short, the end vertex is appended as the last
            // sample.
            if (allPoints.size() < maxValues) {
                allPoints.add(lastPoint);
            }
        }

        double metersPerValue = lineLengthMeters / allPoints.size();

        ArrayList<GeoPackageElevationLayer> geoPackageElevationLayers = GeoPackageManager.getInstance().getElevationCoverages(geometry);
        ArrayList<GeoPackageElevationOverlay> geoPackageElevationOverlays = new ArrayList<>();
        ArrayList<TileMatrixSet.TileMatrix> tileMatrices = new ArrayList<>();

        for (GeoPackageElevationLayer layer : geoPackageElevationLayers) {
            GeoPackageElevationOverlay geoPackageElevationOverlay = (GeoPackageElevationOverlay) layer.getOverlay();
            // Overlays with no tile matrix for this value are skipped, and the overlay list and
            // matrix list stay index-aligned for the loop below.
            TileMatrixSet.TileMatrix tileMatrix = geoPackageElevationOverlay.getTileMatrix(metersPerValue / 0.00028);

            if (tileMatrix != null) {
                tileMatrices.add(tileMatrix);
                geoPackageElevationOverlays.add(geoPackageElevationOverlay);
            }
        }

        long[] elevs = new long[allPoints.size()];

        // With no usable matrix, every value stays at the array default of 0.
        if (tileMatrices.size() == 0) {
            // return default
        } else {
            PointD elvPoint = new PointD();
            int i = 0;
            for (Point point : allPoints) {
                double sum = Double.NaN;
                double count = 0;

                int j = 0;
                for (TileMatrixSet.TileMatrix tileM : tileMatrices) {
                    GeoPackageElevationOverlay geoPackageElevationOverlay = geoPackageElevationOverlays.get(j++);
                    // Tile matrix identifiers must be numeric, or parseInt throws
                    // NumberFormatException.
                    int zoomLevel = Integer.parseInt(tileM.identifier);

                    double elev = geoPackageElevationOverlay.getElevation(elvPoint, tileM, zoomLevel, SRS.EPSG4326, new PointD(point.getX(), point.getY()));

                    if (!Double.isNaN(elev)) {
                        if (!Double.isNaN(sum)) {
                            sum = sum + elev;
                        } else {
                            sum = elev;
                        }

                        count++;
                    }
                }

                // Averages the non-NaN readings and truncates toward zero, so 100 and 103 give
                // 101. A point with no reading repeats the previous value, or gets 0 if it is the
                // first point.
                elevs[i] = !Double.isNaN(sum) ? (long) (sum / count) : (i > 0 ? elevs[i - 1] : 0);
                i++;
            }
        }
        
        return elevs;
    }

    @Override
    public final long getXAxisMax() {
        // Truncated to whole meters; 0 until getValues has run.
        return (long) lineLengthMeters;
    }
}
