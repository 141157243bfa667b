/*
 * Renders an elevation coverage from a GeoPackage as a colour-ramped image over the map and can
 * look up a single elevation. The constructor loads the layer's tile matrix set and ancillary
 * metadata: scale, offset, the null and missing sentinels, and the datatype. drawCacheable picks a
 * tile matrix for the current view scale and samples every second screen pixel. Each sample is
 * converted to the layer's SRS, mapped to a tile and cell, decoded as raw value × scale + offset,
 * and coloured from elevationColors by linear interpolation. The half-size result is then
 * stretched over the canvas. Tiles live in rasterCache, which each draw rebuilds and getElevation
 * also fills.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.HashMap;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.graphics.Raster;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewCanvas;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewInvalidator;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.RenderStatus;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;
import net.dorroria.ccps.obj.panel.map.overlay.wmts.TileMatrixSet;

public final class GeoPackageElevationOverlay extends ManageableOverlay
{
    /**
     * Keyed by tile level, column and row. A null raster is stored too, so containsKey stops a
     * missing tile from being queried again. Each draw keeps only the tiles it samples.
     */
    private HashMap<RasterCacheKey,Raster> rasterCache = new HashMap<>();
    private GeoPackageElevationLayer geoPackageElevationLayer;

    private GriddedCoverageAncillaryMetadata griddedCoverageAncillaryMetadata;
    /**
     * A raw stored value v decodes to v * scale + offset. Example: raw 1234 with scale 0.1 and
     * offset -10 gives 113.4.
     */
    private double scale;
    private double offset;
    /**
     * Raw sentinel values, compared before scaling; null means the coverage defines no such
     * sentinel.
     */
    private Double dataNull, dataMissing;

    private DataTypes dataType;
    /**
     * Chooses getIntPixel or getFloatPixel when a cell is read.
     */
    private boolean isInt;

    public TileMatrixSet tileMatrixSet;

    private enum DataTypes
    {
        INTEGER, FLOAT
    }
    private String identifier;

    public GeoPackageElevationOverlay(GeoPackageElevationLayer geoPackageElevationLayer, String identifier)
    {
        this.geoPackageElevationLayer = geoPackageElevationLayer;
        this.identifier = identifier;
        tileMatrixSet = GeoPackageManager.getInstance().getTileMatrixSet(geoPackageElevationLayer);
        // The layer must have an ancillary row, because scale, offset and the sentinels are read
        // from it at once.
        griddedCoverageAncillaryMetadata = GeoPackageElevationDAO.getGriddedCoverageAncillaryMetadata(geoPackageElevationLayer);
        scale = griddedCoverageAncillaryMetadata.scale;
        offset = griddedCoverageAncillaryMetadata.offset;
        dataNull = griddedCoverageAncillaryMetadata.dataNull;
        dataMissing = griddedCoverageAncillaryMetadata.dataMissing;

        // The datatype is compared case-insensitively with "INTEGER"; any other string, such as
        // "float", is treated as FLOAT.
        dataType = (griddedCoverageAncillaryMetadata.datatype.equalsIgnoreCase(DataTypes.INTEGER.toString()))?DataTypes.INTEGER:DataTypes.FLOAT;
        isInt = false;
        if (dataType == DataTypes.INTEGER)
        {
            isInt = true;
        }
        else if (dataType == DataTypes.FLOAT)
        {
            isInt = false;
        }

    }


    /**
     * Returns DRAWN in every case, including when there is no tile matrix and nothing is painted.
     */
    @Override
    public final RenderStatus drawCacheable(final MapViewCanvas canvas,
                                            final MapViewInvalidator mapView,
                                            final long drawingToken,
                                            final DeferredFeatureResponse deferred,
                                            boolean allowSleep)
    {

        MapViewport mapViewport = canvas.mapViewport;

        // The smaller of the two viewport scales is divided by 0.00028 m to give the value
        // compared with scaleDenominatorX in getTileMatrix. For example, 2.8 becomes 10000.
        double drawnScale = Math.min(mapViewport.getScale(), mapViewport.getDensityAdjustedScale());
        // standard rendering pixel size of 0.28 mm, in metres
        double pixelSize = 0.28 / 1000.0;
        drawnScale /= pixelSize;

        TileMatrixSet.TileMatrix tileMatrix = getTileMatrix(drawnScale);

        if(tileMatrix != null)
        {

            int tileMatrixWidth = tileMatrix.tileWidth;
            int tileMatrixHeight = tileMatrix.tileHeight;

            // get a colour for each pixel
            Point pixelPoint = GraphicsFactory.createPoint();
            PointD mapPoint = new PointD();
            PointD elevationPoint = new PointD();

            // use an Alpha blender and draw the image to the provided bitmap
            Paint tileBitmapPaint = GraphicsFactory.createPaint();
            Canvas canvas_ = canvas.canvas;

            // A single overlay alpha is set on the paint, so the whole bitmap is blended at one
            // opacity when drawn.
            int alpha = getAlpha(null);
            tileBitmapPaint.setAlpha(alpha);

            // Use the Canvas to determine the output pixel dimensions
            int drawWidth = canvas_.getWidth();
            int drawHeight = canvas_.getHeight();

            // The tile matrix identifier must parse as an integer level, or a
            // NumberFormatException leaves this method.
            int tileLevel_ = Integer.parseInt(tileMatrix.identifier);

            // One sample is taken per 2×2 block of screen pixels. A 1000×800 canvas gives a
            // 500×400 bitmap, or 200000 samples, which drawBitmap stretches back to full size. An
            // odd width of 1001 gives 500 samples.
            int bmpWidth = drawWidth / 2;
            int bmpHeight = drawHeight / 2;
            Bitmap bmp = GraphicsFactory.createBitmap(bmpWidth, bmpHeight);
            bmp.makeMutable();
            // Java zero-fills the array, so any sample that is skipped below keeps the value 0.
            int[] pixels = new int[bmpWidth * bmpHeight];

            int pixIndex = 0;

            // Swapping caches keeps only the tiles sampled in this draw. Tiles from the last draw
            // are reused when sampled again, and the rest are dropped with previousCache.
            HashMap<RasterCacheKey,Raster> previousCache = rasterCache;
            rasterCache = new HashMap<>();

            SRS mapViewportSRS = canvas.mapViewport.getSrs();
            SRS elevationSRS = geoPackageElevationLayer.getSRS();

            for (int y = 0; y < bmpHeight; ++y)
            {
                for (int x = 0; x < bmpWidth; ++x)
                {
                    // Each sample is taken at the top-left pixel of its 2×2 block.
                    pixelPoint.setX(x * 2);
                    pixelPoint.setY(y * 2);

                    canvas.mapViewport.fromPixels(pixelPoint, mapPoint);

                    // The result is reassigned because Converter returns the converted point.
                    elevationPoint = Converter.convert(mapViewportSRS, elevationSRS, mapPoint, elevationPoint);

                    int col =  tileMatrix.getCol(elevationPoint.x);

                    int row =  tileMatrix.getRow(elevationPoint.y);


                    RasterCacheKey cacheKey = new RasterCacheKey(tileLevel_,col,row);

                    if (!rasterCache.containsKey(cacheKey))
                    {
                        // Lookup order is this draw's cache, then the previous draw's, then the
                        // database. A null raster is cached as well.
                        Raster raster = previousCache.containsKey(cacheKey) ? previousCache.get(cacheKey) : GeoPackageManager.getInstance().getRasterData(geoPackageElevationLayer, tileLevel_, col, row);
                        rasterCache.put(cacheKey, raster);

                    }

                    Raster raster = rasterCache.get(cacheKey);

                    if(raster == null)
                    {
                        pixels[pixIndex] = 0;
                    }
                    else
                    {
                        // Tile edges in layer coordinates. Here ymin holds the top edge and ymax
                        // the bottom edge.
                        double xmin = tileMatrix.getLeft(col);
                        double xmax = tileMatrix.getLeft(col+1);
                        double ymin = tileMatrix.getTop(row);
                        double ymax = tileMatrix.getTop(row+1);

                        // zx is the fraction across the tile. With left 0, right 100 and x = 25,
                        // zx is 0.25, and a 256-wide tile gives tileX 64.
                        double zx = (elevationPoint.x - xmin) / (xmax - xmin);
                        // Measured down from the top edge: zy is 0 at the top and 1 at the bottom.
                        double zy = (ymin - elevationPoint.y) / (ymin - ymax);

                        // The int cast truncates toward zero, so -0.256 becomes 0. The range check
                        // below rejects cells that land outside the tile.
                        int tileX = (int)(zx * tileMatrixWidth);
                        int tileY = (int)(zy * tileMatrixHeight);

                        double elevation = Double.NaN;
                        if(tileX >= 0 && tileX < tileMatrixWidth && tileY >= 0 && tileY < tileMatrixHeight)
                        {
                                // Integer coverages are read through getIntPixel and float ones
                                // through getFloatPixel. Only band 0 is read.
                                if (isInt)
                                {
                                    elevation = raster.getIntPixel(tileX,tileY)[0];
                                }
                                else
                                {
                                    elevation = raster.getFloatPixel(tileX,tileY)[0];
                                }

                            // NaN values, or values equal to a sentinel, leave the pixel at 0.
                            if (!Double.isNaN(elevation))
                            {
                                if (!(dataNull != null && elevation == dataNull.doubleValue()) && !(dataMissing != null && elevation == dataMissing.doubleValue()))
                                {
                                    elevation = scale * elevation + offset;
                                    // elevationColors must be sorted by ascending minElevation.
                                    // The loop keeps the last stop at or below the elevation and
                                    // breaks at the first stop above it. Elevation 100 selects the
                                    // stops at 90 and 180. Below -11000 both ends stay the first
                                    // stop; at or above 4230 both are the last stop (white).
                                    ElevationColor minColor = elevationColors[0];
                                    ElevationColor maxColor = elevationColors[0];
                                    for (int i = 0; i < elevationColors.length; i++)
                                    {
                                        if (elevation >= elevationColors[i].minElevation)
                                        {
                                            minColor = elevationColors[i];
                                            maxColor = elevationColors[i];
                                            if (i + 1 < elevationColors.length)
                                            {
                                                if (elevation < elevationColors[i + 1].minElevation)
                                                {
                                                    maxColor = elevationColors[i + 1];
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    int c = 0;
                                    // Identical stops mean the elevation is outside the ramp, so
                                    // that stop's colour is used without blending.
                                    if (minColor != maxColor)
                                    {
                                        double minR = (double) Color.red(minColor.color);
                                        double minG = (double) Color.green(minColor.color);
                                        double minB = (double) Color.blue(minColor.color);
                                        double maxR = (double) Color.red(maxColor.color);
                                        double maxG = (double) Color.green(maxColor.color);
                                        double maxB = (double) Color.blue(maxColor.color);
                                        // For 100 between 90 and 180, frac is 10/90 ≈ 0.111.
                                        double frac = (elevation - minColor.minElevation) / (maxColor.minElevation - minColor.minElevation);
                                        // With frac ≈ 0.111, rgb(84,229,151) blends toward
                                        // rgb(97,240,130) to give rgb(85,230,149).
                                        c = Color.rgb((int) Math.round(minR + (maxR - minR) * frac), (int) Math.round(minG + (maxG - minG) * frac), (int) Math.round(minB + (maxB - minB) * frac));
                                    }
                                    else
                                    {
                                        c = minColor.color;
                                    }

                                    // With innerColor 0, ~0 has every bit set, so innerAlpha
                                    // equals c and c is stored unchanged.
                                    int innerColor = 0;
                                    int innerAlpha = c & ~innerColor;
                                    innerColor = c & innerAlpha;
                                    pixels[pixIndex] = innerColor;

                                }
                            }
                        }


                    }

                    // The index advances for skipped samples too, so it always equals y * bmpWidth
                    // + x.
                    pixIndex++;
                }
            }

            bmp.setPixels(pixels);

            Rect bmpRect = GraphicsFactory.createRect();
            bmpRect.set(0, 0, bmpWidth, bmpHeight);

            Rect canvasRect = GraphicsFactory.createRect();
            canvasRect.set(0, 0, drawWidth, drawHeight);

            // Stretches the half-size bitmap over the full canvas using the paint's alpha.
            canvas_.drawBitmap(bmp, bmpRect, canvasRect, tileBitmapPaint);

            bmp.recycle();
        }

        return RenderStatus.DRAWN;
    }


    /**
     * Converts mapPoint from the viewport SRS to the layer SRS, reads one cell at the given level
     * and returns the decoded elevation. It returns NaN when the tile is absent, the point falls
     * outside the tile, the raw value is NaN or it equals a sentinel. It adds to rasterCache but
     * does not consult the previous draw's cache, so its entries last only until the next draw
     * swaps caches. elevationPoint is used as the conversion buffer.
     */
    public final double getElevation(PointD elevationPoint, TileMatrixSet.TileMatrix tileMatrix, int tileLevel_, SRS mapViewportSRS, PointD mapPoint)
    {
        double elevation = Double.NaN;
        SRS elevationSRS = geoPackageElevationLayer.getSRS();
        elevationPoint = Converter.convert(mapViewportSRS, elevationSRS, mapPoint, elevationPoint);

        int col =  tileMatrix.getCol(elevationPoint.x);

        int row =  tileMatrix.getRow(elevationPoint.y);


        RasterCacheKey cacheKey = new RasterCacheKey(tileLevel_,col,row);

        if (!rasterCache.containsKey(cacheKey))
        {
            Raster raster = GeoPackageManager.getInstance().getRasterData(geoPackageElevationLayer, tileLevel_, col, row);
            rasterCache.put(cacheKey, raster);

        }
        Raster raster = rasterCache.get(cacheKey);
        if(raster != null)
        {
            double xmin = tileMatrix.getLeft(col);
            double xmax = tileMatrix.getLeft(col+1);
            double ymin = tileMatrix.getTop(row);
            double ymax = tileMatrix.getTop(row+1);

            double zx = (elevationPoint.x - xmin) / (xmax - xmin);
            double zy = (ymin - elevationPoint.y) / (ymin - ymax);

            int tileX = (int)(zx * tileMatrix.tileWidth);
            int tileY = (int)(zy * tileMatrix.tileHeight);

            if(tileX >= 0 && tileX < tileMatrix.tileWidth && tileY >= 0 && tileY < tileMatrix.tileHeight)
            {
                if (isInt)
                {
                    elevation = raster.getIntPixel(tileX,tileY)[0];
                }
                else
                {
                    elevation = raster.getFloatPixel(tileX,tileY)[0];
                }


                if (!Double.isNaN(elevation))
                {
                    if (!(dataNull != null && elevation == dataNull.doubleValue()) && !(dataMissing != null && elevation == dataMissing.doubleValue()))
                    {
                        elevation = scale * elevation + offset;
                    }
                    else
                    {
                        // Sentinel values are reported as NaN rather than decoded.
                        elevation = Double.NaN;
                    }
                }
            }
        }
        return elevation;

    }

    /**
     * Walks the matrices in list order, keeping the last one whose scaleDenominatorX is at least
     * td, and stops at the first smaller one. With denominators 50000, 25000 and 12500 and td
     * 20000, it returns 25000. If even the first is below td, element 0 is returned. An empty set
     * returns null, and drawCacheable then draws nothing.
     */
    public final TileMatrixSet.TileMatrix getTileMatrix(double td)
    {
        TileMatrixSet.TileMatrix tmp = null;

        for (TileMatrixSet.TileMatrix tm : tileMatrixSet.getTileMatrices())
        {
            if (tm.scaleDenominatorX < td)
            {
                break;
            }
            tmp = tm;
        }
        if(tmp == null)
        {
            if(tileMatrixSet.getTileMatrices().size() > 0)
            {
                tmp = tileMatrixSet.getTileMatrices().get(0);
            }
        }

        return tmp;
    }


    @Override
    @ScriptCallable
    public final String getServiceEndpoint()
    {
        return "GEOPACKAGE";
    }

    @Override
    @ScriptCallable
    public final String getLayerName()
    {
        return identifier;
    }

    @Override
    @ScriptCallable
    public final Envelope getBounds()
    {
        // Reads the layer's public field, which may be null until the layer's bounds are set.
        return geoPackageElevationLayer.bounds;
    }

    /**
     * The colour ramp, sorted by ascending minElevation as the search in drawCacheable requires.
     * Stops below -35 are blues, and 90 to about 1440 runs from green to yellow. Higher stops go
     * through tans and browns to white at 4230. Elevations between -35 and 90 blend from light
     * blue to green.
     */
    ElevationColor[] elevationColors = new ElevationColor[]
            {
                    new ElevationColor(-11000.00f, Color.rgb(56, 91, 140))
                    , new ElevationColor(-9499.999f, Color.rgb(43, 102, 166))
                    , new ElevationColor(-8499.999f, Color.rgb(66, 124, 179))
                    , new ElevationColor(-6999.999f, Color.rgb(82, 143, 204))
                    , new ElevationColor(-5999.999f, Color.rgb(98, 159, 217))
                    , new ElevationColor(-4499.999f, Color.rgb(134, 179, 235))
                    , new ElevationColor(-2999.999f, Color.rgb(149, 188, 230))
                    , new ElevationColor(-999.999f, Color.rgb(170, 207, 242))
                    , new ElevationColor(-399.999f, Color.rgb(181, 215, 247))
                    , new ElevationColor(-149.999f, Color.rgb(191, 224, 255))
                    , new ElevationColor(-34.999f, Color.rgb(209, 233, 255))
                    , new ElevationColor(90.000f, Color.rgb(84, 229, 151))
                    , new ElevationColor(180.000f, Color.rgb(97, 240, 130))
                    , new ElevationColor(270.000f, Color.rgb(115, 247, 117))
                    , new ElevationColor(360.000f, Color.rgb(148, 254, 133))
                    , new ElevationColor(450.000f, Color.rgb(158, 254, 135))
                    , new ElevationColor(540.000f, Color.rgb(173, 253, 136))
                    , new ElevationColor(630.000f, Color.rgb(180, 254, 139))
                    , new ElevationColor(720.000f, Color.rgb(189, 254, 140))
                    , new ElevationColor(810.000f, Color.rgb(197, 253, 141))
                    , new ElevationColor(900.000f, Color.rgb(207, 254, 144))
                    , new ElevationColor(990.000f, Color.rgb(215, 254, 146))
                    , new ElevationColor(1080.000f, Color.rgb(223, 254, 147))
                    , new ElevationColor(1170.000f, Color.rgb(231, 254, 149))
                    , new ElevationColor(1260.000f, Color.rgb(238, 253, 151))
                    , new ElevationColor(1350.000f, Color.rgb(247, 254, 154))
                    , new ElevationColor(1440.000f, Color.rgb(254, 254, 155))
                    , new ElevationColor(1530.000f, Color.rgb(253, 252, 151))
                    , new ElevationColor(1620.000f, Color.rgb(254, 248, 149))
                    , new ElevationColor(1710.000f, Color.rgb(253, 242, 146))
                    , new ElevationColor(1800.000f, Color.rgb(254, 238, 146))
                    , new ElevationColor(1890.000f, Color.rgb(253, 233, 140))
                    , new ElevationColor(1980.000f, Color.rgb(254, 225, 135))
                    , new ElevationColor(2070.000f, Color.rgb(253, 219, 127))
                    , new ElevationColor(2160.000f, Color.rgb(254, 215, 121))
                    , new ElevationColor(2250.000f, Color.rgb(253, 206, 125))
                    , new ElevationColor(2340.000f, Color.rgb(250, 203, 128))
                    , new ElevationColor(2430.000f, Color.rgb(248, 197, 131))
                    , new ElevationColor(2520.000f, Color.rgb(246, 197, 134))
                    , new ElevationColor(2610.000f, Color.rgb(244, 197, 136))
                    , new ElevationColor(2700.000f, Color.rgb(242, 190, 139))
                    , new ElevationColor(2790.000f, Color.rgb(240, 188, 143))
                    , new ElevationColor(2880.000f, Color.rgb(238, 187, 145))
                    , new ElevationColor(2970.000f, Color.rgb(235, 188, 153))
                    , new ElevationColor(3060.000f, Color.rgb(235, 194, 164))
                    , new ElevationColor(3150.000f, Color.rgb(232, 197, 172))
                    , new ElevationColor(3240.000f, Color.rgb(230, 200, 177))
                    , new ElevationColor(3330.000f, Color.rgb(223, 198, 179))
                    , new ElevationColor(3420.000f, Color.rgb(221, 199, 183))
                    , new ElevationColor(3510.000f, Color.rgb(224, 207, 194))
                    , new ElevationColor(3600.000f, Color.rgb(228, 214, 203))
                    , new ElevationColor(3690.000f, Color.rgb(232, 221, 212))
                    , new ElevationColor(3780.000f, Color.rgb(235, 226, 219))
                    , new ElevationColor(3870.000f, Color.rgb(239, 231, 225))
                    , new ElevationColor(3960.000f, Color.rgb(243, 238, 234))
                    , new ElevationColor(4050.000f, Color.rgb(246, 240, 236))
                    , new ElevationColor(4140.000f, Color.rgb(250, 249, 248))
                    , new ElevationColor(4230.000f, Color.rgb(255, 255, 255))

            };

}
