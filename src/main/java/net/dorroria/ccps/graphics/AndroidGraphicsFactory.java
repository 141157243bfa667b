/*
 * Wraps Android, AndroidSVG and GDAL calls behind the platform-neutral GraphicsFactory hooks,
 * returning Android-backed Bitmap, Canvas, Paint, Rect, Path, Matrix and Raster objects. Bitmap
 * hooks decode, create, scale, load, rotate and save images, and they expect every Bitmap or
 * Matrix passed in to be this package's Android implementation, since they cast to reach the inner
 * platform object. Display metrics and finger height are computed on first use and then served
 * from cache. Raster decoding reads 16-bit greyscale PNG directly and sends every other format
 * through an in-memory GDAL dataset.
 */
package net.dorroria.ccps.graphics;

import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.UUID;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.ResourceFinder;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class AndroidGraphicsFactory extends GraphicsFactory {
    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * Pixel height of a touch target, shared by all instances; 0 means not yet computed.
     */
    private static int TOUCH_FINGER_HEIGHT = 0;

    /**
     * Snapshot of the current activity's display metrics, filled on the first _getDisplayMetrics
     * call and returned unchanged after that.
     */
    private DisplayMetrics displayMetrics;

    /**
     * Parses SVG text and renders it once, at its document size, into a new ARGB_8888 bitmap.
     */
    @Override
    protected final Bitmap _decodeSVG(final String svgStr) {
        // Null or empty input returns null without parsing.
        if (svgStr != null && !svgStr.isEmpty()) {
            try {
                final com.caverock.androidsvg.SVG svg = com.caverock.androidsvg.SVG.getFromString(svgStr);
                final android.graphics.RectF viewBox = svg.getDocumentViewBox();
                // A negative document width or height takes the view box's width or height
                // instead, when a view box is present.
                final float docWidth = svg.getDocumentWidth() < 0 && viewBox != null ? viewBox.width() : svg.getDocumentWidth();
                final float docHeight = svg.getDocumentHeight() < 0 && viewBox != null ? viewBox.height() : svg.getDocumentHeight();
                // Fractional sizes round up so the whole drawing fits; for example, a width of
                // 24.3 gives a 25-pixel-wide bitmap.
                android.graphics.Bitmap innerBitmap = android.graphics.Bitmap.createBitmap((int) Math.ceil(docWidth), (int) Math.ceil(docHeight), android.graphics.Bitmap.Config.ARGB_8888);
                final android.graphics.Canvas tempCanvas = new android.graphics.Canvas(innerBitmap);
                svg.renderToCanvas(tempCanvas);
                return new AndroidBitmap(innerBitmap);
            } catch (final com.caverock.androidsvg.SVGParseException e) {
                LOG.error(AndroidGraphicsFactory.class, "Failed to load SVG.", e);
            }
        }
        return null;
    }

    @Override
    protected final Bitmap _decodeBytes(byte[] bytes) {
        // Decoding uses the options shared with AndroidBitmapDownloader; bytes the platform cannot
        // decode give null.
        final android.graphics.Bitmap innerBitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, net.dorroria.ccps.http.AndroidBitmapDownloader.getBitmapOptions());

        if (innerBitmap == null)
            return null;
        else
            return new AndroidBitmap(innerBitmap);
    }

    @Override
    protected final Bitmap _decodeFile(String filePath) {
        final android.graphics.Bitmap innerBitmap = android.graphics.BitmapFactory.decodeFile(filePath);
        if (innerBitmap == null)
            return null;
        else
            return new AndroidBitmap(innerBitmap);
    }

    @Override
    protected final Bitmap _createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter) {
        // src must be an AndroidBitmap; filter selects smoothed rather than nearest-pixel scaling.
        final android.graphics.Bitmap scaledBitmap = android.graphics.Bitmap.createScaledBitmap(((AndroidBitmap) src).getInnerBitmap(), dstWidth, dstHeight, filter);

        if (scaledBitmap == null)
            return null;
        else
            return new AndroidBitmap(scaledBitmap);
    }

    @Override
    protected final Bitmap _createBitmap(int width, int height) {
        // Non-positive width or height is logged and returns null rather than reaching the
        // platform call.
        if (width > 0 && height > 0) {
            final android.graphics.Bitmap innerBitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
            if (innerBitmap != null)
                return new AndroidBitmap(innerBitmap);
            else
                return null;
        } else {
            LOG.error(AndroidGraphicsFactory.class, "Tried to create a bitmap with an invalid size : width = " + width + " height = " + height);
        }
        return null;
    }

    @Override
    protected final Bitmap _createBitmap(int width, int height, int color) {
        // Goes through createBitmap(width, height), then fills the pixels with color only when a
        // bitmap came back.
        final Bitmap bitmap = createBitmap(width, height);
        if (bitmap != null)
            ((AndroidBitmap) bitmap).getInnerBitmap().eraseColor(color);
        return bitmap;
    }

    @Override
    protected final Bitmap _createBitmap(Bitmap src, int x, int y, int width, int height, Matrix matrix) {
        // The matrix must be an AndroidMatrix because it is passed straight to the platform as an
        // android.graphics.Matrix; the final true asks for filtering while transforming.
        final android.graphics.Bitmap innerBitmap = android.graphics.Bitmap.createBitmap(((AndroidBitmap) src).getInnerBitmap(), x, y, width, height, (AndroidMatrix) matrix, true);

        if (innerBitmap == null)
            return null;
        else
            return new AndroidBitmap(innerBitmap);
    }

    @Override
    protected final Bitmap _loadBitmapFromResource(String resourceName, boolean autoScale) {
        // The extension is stripped from the name to build the resource URI; only a BitmapDrawable
        // result yields a bitmap, and any other drawable or null gives null.
        final android.graphics.drawable.Drawable drawable = ResourceFinder.getDrawableFromResource(ResourceFinder.buildResourceUriStripExtension(resourceName), autoScale);
        if (drawable instanceof android.graphics.drawable.BitmapDrawable) {
            android.graphics.Bitmap innerBitmap = ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap();
            return new AndroidBitmap(innerBitmap);
        } else
            return null;
    }

    @Override
    protected final Canvas _createCanvas() {
        return new AndroidCanvas(new android.graphics.Canvas());
    }

    @Override
    protected final Paint _createPaint() {
        return new AndroidPaint();
    }

    @Override
    protected final Rect _createRect() {
        return new AndroidRect(new android.graphics.Rect());
    }

    @Override
    protected final Rect _createRect(int left, int top, int right, int bottom) {
        return new AndroidRect(new android.graphics.Rect(left, top, right, bottom));
    }

    @Override
    protected final RectF _createRectF() {
        return new AndroidRectF();
    }

    @Override
    protected final RectF _createRectF(float left, float top, float right, float bottom) {
        return new AndroidRectF(left, top, right, bottom);
    }

    @Override
    protected final Point _createPoint() {
        return new AndroidPoint();
    }

    @Override
    protected final Point _createPoint(int x, int y) {
        return new AndroidPoint(x, y);
    }

    @Override
    protected final Path _createPath() {
        return new AndroidPath();
    }

    @Override
    protected final Matrix _createMatrix() {
        return new AndroidMatrix();
    }

    @Override
    protected final DisplayMetrics _getDisplayMetrics() {
        // Copies the platform metrics field by field the first time; this needs ActivityRegistry
        // to hold a current activity.
        if (this.displayMetrics == null) {
            android.util.DisplayMetrics platformGraphicsDisplayMetrics = ActivityRegistry.getCurrentInstance().getResources().getDisplayMetrics();
            this.displayMetrics = new DisplayMetrics();
            this.displayMetrics.density = platformGraphicsDisplayMetrics.density;
            this.displayMetrics.densityDpi = platformGraphicsDisplayMetrics.densityDpi;
            this.displayMetrics.heightPixels = platformGraphicsDisplayMetrics.heightPixels;
            this.displayMetrics.scaledDensity = platformGraphicsDisplayMetrics.scaledDensity;
            this.displayMetrics.widthPixels = platformGraphicsDisplayMetrics.widthPixels;
            this.displayMetrics.xdpi = platformGraphicsDisplayMetrics.xdpi;
            this.displayMetrics.ydpi = platformGraphicsDisplayMetrics.ydpi;
        }
        return this.displayMetrics;
    }

    @Override
    protected final int _getFingerHeight() {
        // Computes the height once as 50 dips in pixels and keeps it for later calls.
        if (TOUCH_FINGER_HEIGHT == 0) {
            TOUCH_FINGER_HEIGHT = convertDipsToPixels(50);
        }
        return TOUCH_FINGER_HEIGHT;
    }

    @Override
    protected final Raster _decodeRaster(byte[] bytes) {
        // GeoPackage elevation tiles in PNG are 16-bit single-channel greyscale; they are read
        // without GDAL, whose natives are optional.
        if (bytes.length > 8 && bytes[0] == (byte) 0x89 && bytes[1] == 'P') {
            try {
                return decodeGreyPng16(bytes);
            } catch (IOException | java.util.zip.DataFormatException e) {
                throw new RuntimeException(e);
            }
        }

        // GDAL reads the raster from an in-memory virtual file
        final String tmpName = "/vsimem/" + UUID.randomUUID().toString();
        org.gdal.gdal.gdalJNI.FileFromMemBuffer(tmpName, bytes);
        final org.gdal.gdal.Dataset dataset = org.gdal.gdal.gdal.Open(tmpName, org.gdal.gdalconst.gdalconstConstants.GA_ReadOnly);
        // The finally block deletes the dataset and unlinks the in-memory file on every exit,
        // including thrown exceptions.
        try {

        // A dataset with no bands throws ArrayIndexOutOfBoundsException.
        int iBandCount = dataset.getRasterCount();
        if (iBandCount > 0) {
            final org.gdal.gdal.Band firstBand = dataset.GetRasterBand(1);
            int inHeight = dataset.getRasterYSize();
            int inWidth = dataset.getRasterXSize();

            // The data type is read from the first band only and then applied to every band; the
            // band handle is freed right away.
            int iDataType = org.gdal.gdal.gdalJNI.Band_DataType_get(firstBand.swigCPtr, firstBand);
            firstBand.delete();
            RasterBandDataType dataType = RasterBandDataType.Unknown;

            if (iDataType == org.gdal.gdalconst.gdalconstConstants.GDT_Byte) {
                dataType = RasterBandDataType.Byte;
            }
            if (iDataType == org.gdal.gdalconst.gdalconstConstants.GDT_Float32) {
                dataType = RasterBandDataType.Float32;
            }
            if (iDataType == org.gdal.gdalconst.gdalconstConstants.GDT_Float64) {
                dataType = RasterBandDataType.Float64;
            }
            if (iDataType == org.gdal.gdalconst.gdalconstConstants.GDT_Int32) {
                dataType = RasterBandDataType.Int32;
            }
            if (iDataType == org.gdal.gdalconst.gdalconstConstants.GDT_Int16) {
                dataType = RasterBandDataType.Int16;
            }
            if (iDataType == org.gdal.gdalconst.gdalconstConstants.GDT_UInt16) {
                dataType = RasterBandDataType.UInt16;
            }
            if (iDataType == org.gdal.gdalconst.gdalconstConstants.GDT_UInt32) {
                dataType = RasterBandDataType.UInt32;
            }

            // Any GDAL type not listed above, such as complex types, stops the decode with a
            // RuntimeException.
            if (dataType == RasterBandDataType.Unknown) {
                throw new RuntimeException(new java.io.UnsupportedEncodingException("Unknown"));
            }

            AndroidRaster raster = null;
            try {
                // Band arrays are allocated by AndroidRaster for the band count, type and size;
                // its checked exception is wrapped.
                raster = new AndroidRaster(iBandCount, dataType, dataset.getRasterXSize(), dataset.getRasterYSize());
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }

            int ix;
            // GDAL numbers bands from 1, so band ix + 1 fills slot ix in the raster's arrays.
            for (ix = 0; ix <= dataset.getRasterCount() - 1; ix++) {
                final org.gdal.gdal.Band myband = dataset.GetRasterBand(ix + 1);

                // Only Byte, UInt16, Float32 and Float64 produce data; Int16, Int32 and UInt32
                // throw.
                switch (dataType) {
                    case Int16: {
                        throw new RuntimeException(new java.io.UnsupportedEncodingException("Int16"));
                    }
                    case UInt32: {
                        throw new RuntimeException(new java.io.UnsupportedEncodingException("UInt32"));
                    }
                    case UInt16: {
                        // UInt16 samples are read into an int buffer as Int32, so values from 0 to
                        // 65535 keep their unsigned meaning; each buffer holds the whole band row
                        // by row, width * height entries.
                        int tmpint[] = new int[inWidth * inHeight];
                        int bufType = org.gdal.gdalconst.gdalconstConstants.GDT_Int32;
                        org.gdal.gdal.gdalJNI.Band_ReadRaster__SWIG_8(myband.swigCPtr, myband, 0, 0, inWidth, inHeight, inWidth, inHeight, bufType, tmpint);

                        if (raster.dataType == RasterBandDataType.UInt16) {
                            raster.uInt16Bands[ix] = tmpint;
                        } else {
                            if (raster.dataType == RasterBandDataType.Int32) {
                                raster.intBands[ix] = tmpint;
                            }
                        }
                        break;
                    }

                    case Int32: {
                        throw new RuntimeException(new java.io.UnsupportedEncodingException("Int32"));
                    }
                    case Byte: {
                        byte tmpbytes[] = new byte[inWidth * inHeight];
                        int bufType = org.gdal.gdalconst.gdalconstConstants.GDT_Byte;
                        org.gdal.gdal.gdalJNI.Band_ReadRaster__SWIG_2(myband.swigCPtr, myband, 0, 0, inWidth, inHeight, inWidth, inHeight, bufType, tmpbytes);
                        raster.byteBands[ix] = tmpbytes;
                        break;
                    }
                    case Float64: {
                        double tmpdbls[] = new double[inWidth * inHeight];
                        int bufType = org.gdal.gdalconst.gdalconstConstants.GDT_Float64;
                        org.gdal.gdal.gdalJNI.Band_ReadRaster__SWIG_14(myband.swigCPtr, myband, 0, 0, inWidth, inHeight, inWidth, inHeight, bufType, tmpdbls);
                        raster.doubleBands[ix] = tmpdbls;
                        break;
                    }
                    case Float32: {
                        float[] tmpfloats = new float[inWidth * inHeight];
                        int bufType = org.gdal.gdalconst.gdalconstConstants.GDT_Float32;
                        org.gdal.gdal.gdalJNI.Band_ReadRaster__SWIG_11(myband.swigCPtr, myband, 0, 0, inWidth, inHeight, inWidth, inHeight, bufType, tmpfloats);
                        raster.floatBands[ix] = tmpfloats;
                        break;
                    }
                    default:
                        throw new RuntimeException(new java.io.UnsupportedEncodingException("Unknown"));
                }
                // Frees each band's native handle once its pixels are copied.
                myband.delete();
            }
            dataset.delete();
            return raster;
        } else {
            throw new ArrayIndexOutOfBoundsException("0 bands in this raster");
        }
        } finally {
            if (dataset != null) {
                dataset.delete();
            }
            org.gdal.gdal.gdal.Unlink(tmpName);
        }
    }

    /**
     * A non-interlaced 16-bit greyscale PNG as a one-band UInt16 raster (PNG chunks, zlib data,
     * then one filter byte per row before the big-endian samples).
     */
    private static AndroidRaster decodeGreyPng16(byte[] bytes) throws IOException, java.util.zip.DataFormatException {
        // Starts after the 8 signature bytes; every chunk is then a 4-byte length, a 4-byte type,
        // the data and a 4-byte CRC.
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes, 8, bytes.length - 8));
        java.io.ByteArrayOutputStream idat = new java.io.ByteArrayOutputStream();
        int width = 0, height = 0;
        // Reads chunks until the type tested in the loop condition, whose data is never read; a
        // stream that ends first throws EOFException.
        for (int len = in.readInt(), type = in.readInt(); type != 0x49454E44; len = in.readInt(), type = in.readInt()) {
            byte[] chunk = new byte[len];
            in.readFully(chunk);
            // Skips the CRC without checking it.
            in.readInt();
            if (type == 0x49484452) {
                // The first chunk type matched carries width and height as big-endian ints; it
                // must also declare bit depth 16 (byte 8), colour type 0 for greyscale (byte 9)
                // and interlace method 0 (byte 12).
                width = java.nio.ByteBuffer.wrap(chunk).getInt(0);
                height = java.nio.ByteBuffer.wrap(chunk).getInt(4);
                if (chunk[8] != 16 || chunk[9] != 0 || chunk[12] != 0) {
                    throw new UnsupportedEncodingException("PNG depth " + chunk[8] + " colour type " + chunk[9]);
                }
            } else if (type == 0x49444154) {
                // Compressed image data can be split over several chunks, so each one is appended
                // in order before inflating.
                idat.write(chunk);
            }
        }
        java.util.zip.Inflater inflater = new java.util.zip.Inflater();
        try {
        inflater.setInput(idat.toByteArray());
        AndroidRaster raster = new AndroidRaster(1, RasterBandDataType.UInt16, width, height);
        // Each row is one filter byte plus two bytes per pixel; a width of 3 gives 7 bytes. prev
        // starts as zeros, which serves as the row above the first row.
        byte[] row = new byte[1 + width * 2], prev = new byte[row.length];
        for (int y = 0; y < height; y++) {
            for (int n = 0; n < row.length; ) {
                // Keeps inflating until the row is full; no progress while the inflater needs
                // input or has finished means the data is short, and that throws EOFException.
                int read = inflater.inflate(row, n, row.length - n);
                if (read == 0 && (inflater.needsInput() || inflater.finished())) {
                    throw new java.io.EOFException("PNG data ends early");
                }
                n += read;
            }
            for (int i = 1; i < row.length; i++) {
                // With two bytes per pixel, a is the byte one pixel to the left, b the byte above
                // and c the byte above-left; the first pixel (indices 1 and 2) has no left
                // neighbour, so a and c are 0.
                int a = i > 2 ? row[i - 2] & 0xff : 0, b = prev[i] & 0xff, c = i > 2 ? prev[i - 2] & 0xff : 0;
                int pa = Math.abs(b - c), pb = Math.abs(a - c), pc = Math.abs(a + b - 2 * c);
                // Filter 1 predicts from the left, 2 from above, 3 from the rounded-down mean, and
                // 4 picks whichever of a, b, c is nearest to a + b - c. For example, a=10, b=20,
                // c=15 gives pa=5, pb=5, pc=0, so c is chosen. Filter 0 and unknown values predict
                // 0.
                int pred = row[0] == 1 ? a : row[0] == 2 ? b : row[0] == 3 ? (a + b) / 2 : row[0] == 4 ? (pa <= pb && pa <= pc ? a : pb <= pc ? b : c) : 0;
                // Each byte is rebuilt in place with wraparound, so later bytes in the same row
                // use the rebuilt left neighbours.
                row[i] = (byte) (row[i] + pred);
            }
            for (int x = 0; x < width; x++) {
                // Samples are big-endian; the bytes 0x01, 0x02 give 258.
                raster.uInt16Bands[0][y * width + x] = (row[1 + 2 * x] & 0xff) << 8 | row[2 + 2 * x] & 0xff;
            }
            // Swaps buffers so the rebuilt row becomes prev, and the old prev is overwritten by
            // the next inflate.
            byte[] t = prev;
            prev = row;
            row = t;
        }
        return raster;
        } finally {
            // Frees the inflater's native zlib memory whether decoding succeeds or throws.
            inflater.end();
        }
    }

    /**
     * Writes the bitmap to newFile and returns true on success; originalFile, when given, supplies
     * metadata to copy over.
     */
    @Override
    protected final boolean _saveBitmap(Bitmap bitmapToSave, String fileExtension, File newFile, java.io.File originalFile) {
        // Any existing file at the destination is deleted before writing.
        if (newFile.exists()) {
            newFile.delete();
        }
        android.graphics.Bitmap innerBitmap;
        FileOutputStream fos = null;

        try {
            innerBitmap = ((AndroidBitmap) bitmapToSave).getInnerBitmap();
            fos = new FileOutputStream(newFile);
            // The upper-cased extension picks the format: containing PNG gives PNG, containing
            // JPEG or JPG gives JPEG, and anything else gives WEBP. For example, "jpg" becomes
            // "JPG" and gives JPEG. Quality is always 100.
            if (!innerBitmap.compress(fileExtension.toUpperCase(Locale.CANADA).contains("PNG") ? android.graphics.Bitmap.CompressFormat.PNG : fileExtension.toUpperCase(Locale.CANADA).contains("JPEG") || fileExtension.toUpperCase(Locale.CANADA).contains("JPG") ? android.graphics.Bitmap.CompressFormat.JPEG : android.graphics.Bitmap.CompressFormat.WEBP, 100, fos)) {
                LOG.error(AndroidGraphicsFactory.class, "Unable to save bitmap to " + newFile.getAbsolutePath());
                return false;
            }
            if (originalFile != null) {
                // Copies the original's metadata onto the new file, passing the saved bitmap's
                // width and height as strings.
                net.dorroria.ccps.media.metadata.MetadataProviderFactory.createImageMetadataProvider(originalFile).copyMetadata(newFile, String.valueOf(innerBitmap.getWidth()), String.valueOf(innerBitmap.getHeight()));
            }
            return true;
        } catch (Exception ex) {
            LOG.error(AndroidGraphicsFactory.class, "Unable to save bitmap to " + newFile.getAbsolutePath(), ex);
        } finally {
            // The stream is flushed and closed on every path, and close errors are ignored.
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Turns an EXIF orientation code into a matrix and redraws the whole bitmap through it.
     */
    @Override
    public final Bitmap _rotateExif(Bitmap bitmap, int orientation) {
        Bitmap retBitmap = null;
        Matrix bitmapMatrix = createMatrix();
        boolean changeBitmap = true;
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                bitmapMatrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A vertical flip is built as a 180-degree rotation followed by a horizontal
                // mirror.
                bitmapMatrix.setRotate(180);
                bitmapMatrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmapMatrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmapMatrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmapMatrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // Transpose is a 90-degree rotation then a horizontal mirror; transverse below
                // uses -90 degrees the same way.
                bitmapMatrix.setRotate(90);
                bitmapMatrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                bitmapMatrix.setRotate(-90);
                bitmapMatrix.postScale(-1, 1);
                break;
            default:
                // Normal, undefined or unknown codes leave the bitmap as is.
                changeBitmap = false;
                break;
        }
        if (changeBitmap) {
            // The result takes the transformed bounds, so 90 and 270 degrees swap the sides; for
            // example, 400x300 becomes 300x400.
            retBitmap = createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), bitmapMatrix);
        } else {
            // The input object itself is returned, with no new bitmap.
            retBitmap = bitmap;
        }
        return retBitmap;
    }
}
