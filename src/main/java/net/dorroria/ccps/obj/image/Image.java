/*
 * Image describes one picture source (a bundled resource, a local file, an external URL, encoded
 * bytes, a ready highlighted bitmap, or a plain color-and-border box) and turns it into a Bitmap
 * on request. Every getBitmap overload funnels into getBitmap(callback, options), which tries the
 * sources in a fixed priority order. It returns a bitmap directly for every source except an
 * uncached external URL. For that case it returns null, queues a download on a shared executor,
 * and later hands the result to the callback. Pending downloads live in a static map from URL to
 * callbacks, so repeat requests for one URL share a single download and are all answered through
 * notifyBitmapCallbacks. Resource bitmaps go into a lazily built static memory cache, downloaded
 * ones into ImageCacher. Most results are then fitted to optional min/max width and height limits.
 */
package net.dorroria.ccps.obj.image;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadPoolExecutor;
import net.dorroria.ccps.ImageCacher;
import net.dorroria.ccps.ImageCacher.CachedImage;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.cache.Cache;
import net.dorroria.ccps.cache.MemorySerializableObjectCache;
import net.dorroria.ccps.cache.NullCache;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.Color;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Matrix;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.metadata.MetadataProviderFactory;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.LocalPath;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.panel.map.geometry.GeoRectifier;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;

public class Image {
    
    /**
     * Receives the result of an asynchronous download. For external URLs it runs on a download
     * thread, and the bitmap may be null when retrieval threw before producing one.
     */
    public static interface BitmapCallback {
        void bitmapRetrieved(Bitmap bitmap);
    }
    
    /**
     * Per-call settings for getBitmap(callback, options). useCache gates both reading and writing
     * of the resource and external caches. pixels is passed to the ImageCacher lookup. self is the
     * context for resolving script-valued text. autoScale is honoured only for resources loaded
     * without an explicit size.
     */
    public static final class BitmapRetrievalOptions {
        public boolean useCache = true;
        public Integer pixels;
        public Object self;
        /**
         * Multiplies the final size of highlighted and external bitmaps only; null or 1.0 means no
         * factor scaling, and the result is truncated to int, e.g. 100x40 at 1.5 gives 150x60.
         */
        public Double scaleFactor;
        /**
         * When true, downloaded bitmaps are scaled from dips to pixels before caching and are
         * cached under the URL plus "_dips2pix", so converted and unconverted copies do not share
         * an entry.
         */
        public boolean alwaysConvertDipsToPixels = false;
        public boolean autoScale = true;
    }
    
    private static final Logger LOG = LoggerFactory.IMPL;
    
    /**
     * getBitmap checks these sources in the order highlightedBitmap, resource, image,
     * backgroundColor/borderColor, localPath, externalUrl, and the first non-null one decides the
     * result.
     */
    private ExternalUrl externalUrl;
    private LocalPath localPath;
    private Resource resource;
    private Bitmap highlightedBitmap;
    /**
     * For resources both values are dips, converted to pixels before scaling, and null means
     * natural size. For the color box they are the bitmap size directly and default to 32 when
     * null.
     */
    private Integer width, height;
    private Integer minLodPixels;
    private Integer maxLodPixels;
    private String backgroundColor;
    /**
     * Set from the "x-symbol-hotspot" header already converted to pixels; the setters store
     * whatever they are given.
     */
    private Integer hotSpotX;
    private Integer hotSpotY;
    /**
     * Opacity strings are decimal text read as a fraction of full alpha, e.g. "0.25" gives alpha
     * (int)(255 * 0.25) = 63.
     */
    private String backgroundOpacity;
    private String borderColor;
    private String borderSize;
    private String borderOpacity;
    /**
     * When non-null, a downloaded bitmap is passed through GeoRectifier.rectifyBitmap before it is
     * cached and delivered.
     */
    private Geometry geometry;
    
    /**
     * Shared by all instances: resolved URL to the callbacks waiting on its download. A present
     * key means a download is in flight. All access synchronizes on the map itself, and
     * notifyBitmapCallbacks removes the entry once the download ends.
     */
    private static Map<String, List<BitmapCallback>> bitmapCallbacks = new HashMap<String, List<BitmapCallback>>();
    /**
     * Static, so all external downloads from every Image run on this one executor.
     */
    private static CCPSThreadPoolExecutor downloadPoolExecutor = new CCPSThreadPoolExecutor("Image Download Thread", 4, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    
    /**
     * Reached only through createHighlightedImage; the highlighted bitmap outranks every other
     * source and skips the min/max fitting.
     */
    private Image(Bitmap highlightedBitmap) {
        this.highlightedBitmap = highlightedBitmap;
    }
    
    /**
     * Created on first use by getResourceImageCache and keyed by resource name plus width and
     * height.
     */
    private static Cache<CachedImage> cache;
    
    /**
     * Size limits in dips; any value of 0 or below means unset. Only ensureMaxMinWidthAndHeight
     * reads them.
     */
    private int maxWidth = -1;
    private int maxHeight = -1;
    private int minWidth = -1;
    private int minHeight = -1;
    
    /**
     * Copied into options.useCache by the overloads that build their own options.
     */
    private boolean allowCache = true;
    
    /**
     * When true, the download header map carries an "autoRotate" entry for the retriever.
     */
    private Boolean autoRotate = false;
    
    public Image(ExternalUrl externalUrl, Integer width, Integer height) {
        this.externalUrl = externalUrl;
        this.width = width;
        this.height = height;
    }
    
    public Image(LocalPath localPath, Integer width, Integer height) {
        this.localPath = localPath;
        this.width = width;
        this.height = height;
    }
    
    public Image(Resource resource, Integer width, Integer height) {
        this.resource = resource;
        this.width = width;
        this.height = height;
    }
    
    /**
     * Encoded image bytes, decoded afresh on each getBitmap call.
     */
    private byte[] image;
    
    /**
     * The byte parameter only selects this overload. Decoding here sets width and height to the
     * bitmap's own size, which getBitmap later uses to size the padded background.
     */
    private Image(byte[] image, byte dummyType) {
        /* Image constructor for embedded image bytes; the size is taken from the decoded bitmap. */
        Bitmap icon = GraphicsFactory.decodeBytes(image);
        this.image = image;
        this.width = icon.getWidth();
        this.height = icon.getHeight();
    }
    
    public Image(byte[] image) {
        this(image, (byte)0);
    }
    
    public Image(Resource resource) {
        this(resource, null, null);
    }
    
    /**
     * When true, the first resource bitmap produced is kept in cachedBitmap and returned directly
     * on later calls, bypassing the shared resource cache.
     */
    private boolean cacheInImage = false;
    
    /**
     * The byte parameter only distinguishes this overload from Image(Resource); its effect is to
     * turn on cacheInImage.
     */
    public Image(Resource resource, byte dummyType) {
        /* cached Resource image constructor. */
        this(resource, null, null);
        cacheInImage = true;
    }
    
    public Image(ExternalUrl externalUrl) {
        this(externalUrl, null, null);
    }
    
    /**
     * The byte parameter only distinguishes this overload; its effect is to turn on autoRotate for
     * downloads.
     */
    public Image(ExternalUrl externalUrl, byte dummyType) {
        /* auto-rotating external image constructor. */
        this(externalUrl, null, null);
        autoRotate = true;
    }
    
    public Image(LocalPath localPath) {
        this(localPath, null, null);
    }
    
    @ScriptCallable
    public static Image createImageWithColor(String backgroundColor, Integer width, Integer height) {
        return new Image(backgroundColor, width, height);
    }
    
    public static Image createHighlightedImage(Bitmap highlightedBitmap) {
        return new Image(highlightedBitmap);
    }
    
    /**
     * Color-box image: with no other source set, getBitmap draws a filled rectangle of this size.
     */
    public Image(String backgroundColor, Integer width, Integer height) {
        this.backgroundColor = backgroundColor;
        this.width = width;
        this.height = height;
    }
    
    public final Integer getWidth() {
        return width;
    }
    
    @ScriptCallable
    public void setWidth(Integer width) {
        this.width = width;
    }
    
    public final Integer getHeight() {
        return height;
    }
    
    @ScriptCallable
    public void setHeight(Integer height) {
        this.height = height;
    }
    
    public final void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }
    
    @ScriptCallable
    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }
    
    public final void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }
    
    @ScriptCallable
    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }
    
    public final Resource getResource() {
        return resource;
    }
    
    /**
     * True when an external URL is set and no resource is; a local path, bytes or color are not
     * consulted.
     */
    public final boolean isExternalResource() {
        return resource == null && externalUrl != null;
    }
    
    public final Integer getHotSpotX() {
        return hotSpotX;
    }
    
    public final Integer getHotSpotY() {
        return hotSpotY;
    }
    
    public final void setHotSpotX(Integer hotSpotX) {
        this.hotSpotX = hotSpotX;
    }
    
    public final void setHotSpotY(Integer hotSpotY) {
        this.hotSpotY = hotSpotY;
    }
    
    public final void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
    
    public final void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }
    
    public final void setBorderSize(String borderSize) {
        this.borderSize = borderSize;
    }
    
    public final void setBackgroundOpacity(String backgroundOpacity) {
        this.backgroundOpacity = backgroundOpacity;
    }
    
    public final void setBorderOpacity(String borderOpacity) {
        this.borderOpacity = borderOpacity;
    }
    
    @ScriptCallable
    public String getExternalUrl() {
        // Returns the raw URL text without resolving any script value.
        return externalUrl != null ? externalUrl.value : null;
    }
    
    public final Integer getMinLodPixels() {
        return minLodPixels;
    }
    
    public final void setMinLodPixels(Integer minLodPixels) {
        this.minLodPixels = minLodPixels;
    }
    
    public final Integer getMaxLodPixels() {
        return maxLodPixels;
    }
    
    public final void setMaxLodPixels(Integer maxLodPixels) {
        this.maxLodPixels = maxLodPixels;
    }
    
    /**
     * Blocking form. The callback writes into one-element arrays so the anonymous class can hand
     * its value back, and it signals under the array's lock. A directly returned bitmap comes back
     * at once. Otherwise, if a download callback is still due, the caller waits until it arrives.
     * An interrupt ends the wait and returns whatever was stored, possibly null. Script values
     * resolve with a null self.
     */
    public final Bitmap getBitmap() {
        final Bitmap[] bmp = new Bitmap[1];
        final boolean[] delivered = new boolean[1];

        // blocking wait
        BitmapCallback callback = new BitmapCallback() {
            public final void bitmapRetrieved(Bitmap bitmap) {
                synchronized (bmp) {
                    bmp[0] = bitmap;
                    delivered[0] = true;
                    bmp.notifyAll();
                }
            }
        };
        Bitmap direct = getBitmap(callback, null, null);
        if (null != direct) {
            return direct;
        }
        // Waiting only when a callback is really due matters: a null from a synchronous source is
        // final, and waiting on it would block with nothing left to wake the caller.
        if (waitsForExternalDownload()) {
            synchronized (bmp) {
                // Checked under the lock, so a callback that already fired is not waited on.
                while (!delivered[0]) {
                    try {
                        bmp.wait();
                    } catch (InterruptedException e1) {
                        break;
                    }
                }
            }
        }
        return bmp[0];
    }
    
    // True when a null result means a download callback for an external URL is still to come.
    private boolean waitsForExternalDownload() {
        if (highlightedBitmap != null || resource != null || image != null
                || backgroundColor != null || borderColor != null || localPath != null) {
            return false;
        }
        String ext = externalUrl.possibleScript == true
                ? Text.getPossibleScriptStringValue(null, externalUrl.value) : externalUrl.value;
        return ext != null;
    }
    
    public final Bitmap getBitmap(BitmapCallback bitmapCallback) {
        return getBitmap(bitmapCallback, null, null);
    }
    
    // The 'self' is used to resolve any script text values.
    public final Bitmap getBitmap(BitmapCallback bitmapCallback, Object self) {
        return getBitmap(bitmapCallback, null, self);
    }
    
    public final Bitmap getBitmapWithCallback(BitmapCallback bitmapCallback) {
        return getBitmap(bitmapCallback, null, null);
    }
    
    public final Bitmap getBitmap(BitmapCallback bitmapCallback, Integer pixels, Object self) {
        return getBitmap(bitmapCallback, pixels, self, true);
    }
    
    /**
     * Builds options from this image's allowCache; scaleFactor stays null, so no factor scaling
     * applies.
     */
    public final Bitmap getBitmap(BitmapCallback bitmapCallback, Integer pixels, Object self, boolean autoScale) {
        BitmapRetrievalOptions options = new BitmapRetrievalOptions();
        options.useCache = allowCache;
        options.pixels = pixels;
        options.self = self;
        options.alwaysConvertDipsToPixels = false;
        options.autoScale = autoScale;
        return getBitmap(bitmapCallback, options);
    }
    
    /**
     * The callback is used only on the external-URL download path; synchronous sources just return
     * their bitmap. Every result except a highlighted bitmap is passed through
     * ensureMaxMinWidthAndHeight before returning, unless an earlier return exits.
     */
    public final Bitmap getBitmap(BitmapCallback bitmapCallback,
            BitmapRetrievalOptions options) {
        Bitmap result = null;
        
        if (highlightedBitmap != null) {
            int width;
            int height;
            if (options.scaleFactor != null && options.scaleFactor != 1.0) {
                width = highlightedBitmap.getWidth();
                height = highlightedBitmap.getHeight();
                
                width = (int) (width * options.scaleFactor);
                height = (int) (height * options.scaleFactor);
                
                result = GraphicsFactory.createScaledBitmap(highlightedBitmap, width, height, true);
            }
            else {
                result = highlightedBitmap;
            }
        }
        else if (resource != null) {
            // Use the bitmap kept in this image if there is one; otherwise check the resource image cache.
            if (!cacheInImage || cachedBitmap == null) {
                String resourceName = resource.getValue(options.self);
                // The key includes the requested size, e.g. "name_24_24", or "name_null_null" when
                // no size is set, so differently sized copies of one resource are cached apart.
                final String resKey = resourceName + "_" + width + "_" + height;
                CachedImage cachedImage = null;
                if (options.useCache) cachedImage = getResourceImageCache().get(resKey);
                if (cachedImage == null) {
                    // Automatic scaling is requested only when neither width nor height is set;
                    // when both are set, the bitmap is instead scaled to their pixel equivalents
                    // below.
                    result = GraphicsFactory.loadBitmapFromResource(resourceName, options.autoScale && width == null && height == null);
                    boolean scaled = false;
                    // Both dimensions must be set; with only one set, the loaded bitmap keeps its
                    // natural size.
                    if (height != null && width != null) {
                        int pixelWidth = GraphicsFactory.convertDipsToPixels(width);
                        int pixelHeight = GraphicsFactory.convertDipsToPixels(height);
                        if (result.getWidth() != pixelWidth || result.getHeight() != pixelHeight) {
                            result = GraphicsFactory.createScaledBitmap(result,
                                    pixelWidth, pixelHeight, true);
                            scaled = true;
                        }
                    }
                    cachedImage = new CachedImage(result, null, scaled);
                    if (options.useCache) {
                        getResourceImageCache().put(resKey, cachedImage);
                    }
                }
                // On a cache hit result is still null, so the bitmap comes from the entry; on a
                // miss result already holds the freshly loaded one.
                if (cachedImage != null && result == null) result = cachedImage.getBitmap();
                // Stores the bitmap before min/max fitting, so the later early return hands out
                // this unfitted bitmap.
                if (cacheInImage && result != null) cachedBitmap = result;
            }
            else return cachedBitmap;
        }
        else if (image != null) {
            // Decode the embedded image bytes and, if a background color is set,
            // draw them onto a padded background.
            Bitmap icon = GraphicsFactory.decodeBytes(image);
            if (backgroundColor != null) {
                result = GraphicsFactory.createBitmap(width + 8, height + 8, Color.parseColor(backgroundColor));
                Canvas canvas = GraphicsFactory.createCanvas();
                result.makeMutable();
                canvas.setBitmap(result);
                canvas.drawBitmap(icon, 4, 4);
            }
            else {
                result = icon;
            }
            
        }
        else if (backgroundColor != null || borderColor != null) {
            // Missing dimensions are written back to the fields, so getWidth, getHeight and later
            // calls see 32.
            if (width == null) width = 32;
            if (height == null) height = 32;
            result = GraphicsFactory.createBitmap(width, height, -1);
            Canvas canvas = GraphicsFactory.createCanvas();
            result.makeMutable();
            canvas.setBitmap(result);
            // Fill the background, then stroke the border.
            if (backgroundColor != null) {
                Paint paint =  GraphicsFactory.createPaint();
                // The color text may be a script value, resolved against options.self before
                // parsing.
                int color = Color.parseColor(Text.getPossibleScriptStringValue(options.self, backgroundColor));
                float opacity = 1f;
                if (backgroundOpacity != null) {
                    String opStr = Text.getPossibleScriptStringValue(options.self, backgroundOpacity);
                    // Blank or unparseable opacity text leaves full opacity, because the parse
                    // error is swallowed.
                    if (opStr != null && !opStr.trim().equals("")) {
                        try {
                            opacity = Float.parseFloat(opStr);
                        } catch (Throwable t) {
                            // ignore
                        }
                    }
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);
                paint.setAlpha((int)(255 * opacity));
                canvas.drawRect(0, 0, width, height, paint);
            }
            if (borderColor != null) {
                // Border size defaults to 1. Size and opacity are parsed without a fallback, so
                // non-numeric text throws NumberFormatException out of getBitmap.
                float size = 1f;
                if (borderSize != null) {
                    size = Float.parseFloat(Text.getPossibleScriptStringValue(options.self, borderSize));
                }
                float opacity = 1f;
                if (borderOpacity != null) {
                    opacity = Float.parseFloat(Text.getPossibleScriptStringValue(options.self, borderOpacity));
                }
                int color = Color.parseColor(Text.getPossibleScriptStringValue(options.self, borderColor));
                Paint paint = GraphicsFactory.createPaint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(color);
                paint.setStrokeWidth(size);
                paint.setAlpha((int)(255 * opacity));
                // The border is stroked over the same full bounds after the fill, so it is painted
                // on top of the background.
                canvas.drawRect(0, 0, width, height, paint);
            }
        }
        else if (localPath != null) {
            String localPath;
            if (this.localPath.possibleScript == true) {
                localPath = Text.getPossibleScriptStringValue(options.self, this.localPath.value);
            }
            else {
                localPath = this.localPath.value;
            }
            // The file is decoded first; its EXIF orientation is then read from the same path.
            result = GraphicsFactory.decodeFile(localPath);
            
            // check to see if image should have been rotated based on EXIF data
            String orientationExif = MetadataProviderFactory.createImageMetadataProvider(new File(localPath))
                    .getExifOrientation();
            
            if (orientationExif != null) {
                // Non-numeric orientation text throws NumberFormatException. A value of 0 leaves
                // the bitmap as decoded; any other value goes to rotateExif.
                int orientation = Integer.valueOf(orientationExif);
                //we only need to check for rotation
                //we are not handling front facing images flipping them out on the x axis, so we do nothing with those values
                if (orientation != 0) {
                    result = GraphicsFactory.rotateExif(result, orientation);
                }
            }
        }
        else {
            String ext;
            if (externalUrl.possibleScript == true) {
                ext = Text.getPossibleScriptStringValue(options.self, externalUrl.value);
            }
            else {
                ext = externalUrl.value;
            }
            // A URL that resolves to null ends the call with no download and no callback.
            if (ext == null) {
                return null;
            }
            
            // Cache key only: e.g. "u" and "u_dips2pix" hold separate copies of the same download.
            final String memcacheUrl = ext + (options.alwaysConvertDipsToPixels ? "_dips2pix" : "");
            
            // Check the memory cache.
            if (options.useCache) {
                CachedImage cachedImage = ImageCacher.getInstance().getCachedImage(memcacheUrl, options.pixels);
                if (cachedImage != null) {
                    result = cachedImage.getBitmap();
                    // The hot spot is restored from the cached headers only when one of its axes
                    // is still unset.
                    if ((hotSpotX == null || hotSpotY == null)
                            && cachedImage.getHeaderValues() != null
                            && cachedImage.getHeaderValues().get("x-symbol-hotspot") != null) {
                        String hotSpotStr = cachedImage.getHeaderValues().get("x-symbol-hotspot");
                        setHotSpot(hotSpotStr);
                    }
                }
            }
            if (result != null) {
                // The factor-scaled copy is not cached; the cache keeps the unscaled bitmap.
                if (options.scaleFactor != null && options.scaleFactor != 1.0) {
                    try {
                        int scaledWidth = result.getWidth();
                        int scaledHeight = result.getHeight();
                        scaledWidth = (int) (scaledWidth * options.scaleFactor);
                        scaledHeight = (int) (scaledHeight * options.scaleFactor);
                        result = GraphicsFactory.createScaledBitmap(result, scaledWidth, scaledHeight, true);
                    }
                    catch (Exception e) {
                        LOG.warn(Image.class, "Failed to download image: " + externalUrl.value, e);
                    }
                }
            }
            else {
                // Checking and registering under the map lock makes it atomic, so only the first
                // request for a URL starts a download and later ones just add their callback and
                // return null. The key is the resolved URL without the "_dips2pix" suffix. A
                // request with different options therefore joins the running download and receives
                // the bitmap made under the first request's options.
                synchronized (bitmapCallbacks) {
                    if (bitmapCallbacks.containsKey(ext)) {
                        if (bitmapCallback != null) {
                            // Add the callback to the existing pending request.
                            bitmapCallbacks.get(ext).add(bitmapCallback);
                        }
                        return null;
                    }
                    else {
                        // First request for this URL: create the callback list that
                        // this and any repeat requests will be notified through.
                        List<BitmapCallback> list = new ArrayList<BitmapCallback>();
                        // A null callback is still stored; the registration itself marks the
                        // download as pending, and notifyBitmapCallbacks skips null entries.
                        list.add(bitmapCallback);
                        bitmapCallbacks.put(ext, list);
                    }
                }
                final String url = ext;
                // Start the download process
                downloadPoolExecutor.execute(new Runnable() {
                    public final void run() {
                        Bitmap result = null;
                        try {
                            // The same map goes in as the request headers and is read back after
                            // retrieve for the hotspot value. It is then stored with the cached
                            // image so a later cache hit can restore the hot spot.
                            HashMap<String, String> HTTPHeaders = new HashMap<String, String>();
                            HTTPHeaders.put("x-symbol-hotspot", null);
                            if (autoRotate) {
                                HTTPHeaders.put("autoRotate", autoRotate.toString());
                            }
                            result = ImageRetrieverFactory.getImageRetriever(url).retrieve(url, HTTPHeaders);
                            if (result != null) {
                                if (HTTPHeaders.get("x-symbol-hotspot") != null) {
                                    String hotSpotStr = HTTPHeaders.get("x-symbol-hotspot");
                                    setHotSpot(hotSpotStr);
                                }
                                if (geometry != null) {
                                    Bitmap rectified = GeoRectifier.rectifyBitmap(result, geometry);
                                    // The original is recycled only if the rectifier returned a
                                    // different bitmap; recycling the same object would destroy
                                    // the result.
                                    if (!result.equals(rectified)) {
                                        result.recycle();
                                    }
                                    result = rectified;
                                    // In this branch geometry is non-null, so the flag passed to
                                    // addCachedImage is true.
                                    if (options.useCache) {
                                        ImageCacher.getInstance().addCachedImage(memcacheUrl, new CachedImage(result, HTTPHeaders, false),
                                                geometry == null ? false : true);
                                    }
                                }
                                else {
                                    int width = result.getWidth();
                                    int height = result.getHeight();
                                    // Each dimension goes through convertDipsToPixels, e.g. 48x48
                                    // becomes 72x72 if the converter maps 48 to 72, and the
                                    // converted bitmap is what gets cached.
                                    if (options.alwaysConvertDipsToPixels) {
                                        width = GraphicsFactory.convertDipsToPixels(width);
                                        height = GraphicsFactory.convertDipsToPixels(height);
                                        Bitmap scaledDipTopixel = GraphicsFactory.createScaledBitmap(result, width, height, true);
                                        if (!result.equals(scaledDipTopixel)) {
                                            result.recycle();
                                        }
                                        result = scaledDipTopixel;
                                        if (options.useCache) {
                                            ImageCacher.getInstance().addCachedImage(memcacheUrl, new CachedImage(result, HTTPHeaders, false),
                                                    geometry == null ? false : true);
                                        }
                                    }
                                    else {
                                        if (options.useCache) {
                                            ImageCacher.getInstance().addCachedImage(memcacheUrl, new CachedImage(result, HTTPHeaders, false),
                                                    geometry == null ? false : true);
                                        }
                                    }
                                    
                                    // The scale factor is applied after caching, so only the
                                    // unscaled (or dip-to-pixel converted) image is cached.
                                    width = result.getWidth();
                                    height = result.getHeight();
                                    if (options.scaleFactor != null && options.scaleFactor != 1.0) {
                                        width = (int) (width * options.scaleFactor);
                                        height = (int) (height * options.scaleFactor);
                                        Bitmap scaledByFactor = GraphicsFactory.createScaledBitmap(result, width, height, true);
                                        // With caching on, the unscaled bitmap is held by the
                                        // cache and must not be recycled; without caching it is
                                        // recycled once a new scaled copy exists.
                                        if (!options.useCache && !result.equals(scaledByFactor)) {
                                            result.recycle();
                                        }
                                        result = scaledByFactor;
                                    }
                                }
                                // Callbacks receive the min/max-fitted bitmap; the getBitmap call
                                // that started the download has already returned null.
                                notifyBitmapCallbacks(url, ensureMaxMinWidthAndHeight(result));
                            }
                            else {
                                LOG.error(Image.class, "The external resource " + url + " returned no content.");
                                // Hand out a blank placeholder when nothing was returned.
                                result = GraphicsFactory.createBitmap(50, 50);
                                notifyBitmapCallbacks(url, result);
                            }
                        }
                        catch (Exception e) {
                            LOG.warn(Image.class, "Failed to download image: " + externalUrl.value, e);
                            // Notifying even on failure removes the pending entry and wakes
                            // waiters. Without this, later requests for the URL would only queue
                            // callbacks. result is null if retrieve threw, or the bitmap as far as
                            // it was processed.
                            notifyBitmapCallbacks(url, result);
                        }
                    }
                });
            }
        }
        // For a pending download result is null here, and the fitting step passes null through.
        if (highlightedBitmap == null) {
            result = ensureMaxMinWidthAndHeight(result);
        }
        return result;
    }
    
    /**
     * Converts the dip limits to pixels and fills a missing maximum with the larger of the current
     * size and the minimum. It lowers any minimum above its maximum, grows the bitmap to meet the
     * minimums, and shrinks it to fit the maximums, keeping the aspect ratio throughout. It
     * returns the input unchanged when it already fits. Example: maxWidth 100 px on a 400x200
     * bitmap gives maxHeightPx = max(200, -1) = 200, then wRatio 0.25, so the result is 100x50.
     */
    private Bitmap ensureMaxMinWidthAndHeight(Bitmap result) {
        //*** ensure Max and Min Width and Height
        if (result == null) {
            return null;
        }
        if (minWidth > 0 || maxWidth > 0 || minHeight > 0 || maxHeight > 0) {
            // dip to pixel conversion.
            int maxWidthPx = maxWidth > 0 ? GraphicsFactory.convertDipsToPixels(maxWidth) : maxWidth;
            int maxHeightPx = maxHeight > 0 ? GraphicsFactory.convertDipsToPixels(maxHeight) : maxHeight;
            int minWidthPx = minWidth > 0 ? GraphicsFactory.convertDipsToPixels(minWidth) : minWidth;
            int minHeightPx = minHeight > 0 ? GraphicsFactory.convertDipsToPixels(minHeight) : minHeight;
            
            int currentWidth = result.getWidth();
            int currentHeight = result.getHeight();
            
            if (maxWidthPx <= 0) {
                maxWidthPx = Math.max(currentWidth, minWidthPx);
            }
            if (maxHeightPx <= 0) {
                maxHeightPx = Math.max(currentHeight, minHeightPx);
            }
            // A minimum above its maximum is lowered to it, e.g. min 300 with max 200 becomes 200.
            if (minWidthPx > maxWidthPx) {
                minWidthPx = maxWidthPx;
            }
            if (minHeightPx > maxHeightPx) {
                minHeightPx = maxHeightPx;
            }
            
            // If this image is smaller than the minimum, increase its size to
            // the specified minimum.
            if (currentWidth < minWidthPx || currentWidth > maxWidthPx || currentHeight < minHeightPx || currentHeight > maxHeightPx) {
                // Width is raised first and height second, so a height-driven ratio is applied to
                // the already enlarged width. Example: 50x20 with min width 100 becomes 100x40.
                if (currentWidth < minWidthPx) {
                    double ratio = (double) minWidthPx / (currentWidth + 0.0);
                    currentWidth = minWidthPx;
                    currentHeight = (int) (currentHeight * ratio);
                }
                if (currentHeight < minHeightPx) {
                    double ratio = (double) minHeightPx / (currentHeight + 0.0);
                    currentHeight = minHeightPx;
                    currentWidth = (int) (currentWidth * ratio);
                }

                // Perform a maintain-aspect-ratio scale to fit within the max values.
                int[] dims;
                Integer natWidth = currentWidth;
                Integer natHeight = currentHeight;
                if (natWidth == null || natHeight == null) {
                    dims = new int[0];
                }
                else if (maxWidthPx > 0 || maxHeightPx > 0) {
                    double wRatio = 1, hRatio = 1;
                    if (maxWidthPx > 0) {
                        if (natWidth > maxWidthPx) {
                            wRatio = (1.0 * maxWidthPx) / natWidth;
                        }

                    }
                    if (maxHeightPx > 0) {
                        if (natHeight > maxHeightPx) {
                            hRatio = (1.0 * maxHeightPx) / natHeight;
                        }
                    }
                    // And finally ensure that we actually needed to do the scaling:
                    if (!(wRatio <= 0.0 || wRatio >= 1.0) ||
                            !(hRatio <= 0.0 || hRatio >= 1.0)) {
                        double ratio = Math.min(wRatio, hRatio);
                        Integer wFittingWidth = (int)(ratio * natWidth);
                        Integer wFittingHeight = (int) (ratio * natHeight);
                        dims = new int[] {wFittingWidth, wFittingHeight};
                    }
                    else {
                        dims = new int[] {natWidth.intValue(), natHeight.intValue()};
                    }
                }
                else {
                    dims = new int[] {natWidth.intValue(), natHeight.intValue()};
                }
                // A new bitmap is made only when the target size differs from the input.
                if (result.getWidth() != dims[0] || result.getHeight() != dims[1]) {
                    result = GraphicsFactory.createScaledBitmap(result, dims[0], dims[1], true);

                }
            }
        }
        return result;
    }
    
    // Hand the bitmap to every callback waiting on the url and remove the pending entry.
    static void notifyBitmapCallbacks(String url, Bitmap bitmap) {
        List<BitmapCallback> list = null;
        synchronized (bitmapCallbacks) {
            if (bitmapCallbacks.containsKey(url)) list = bitmapCallbacks.remove(url);
        }
        if (list != null) {
            for (BitmapCallback callback : list) {
                if (callback != null) {
                    callback.bitmapRetrieved(bitmap);
                }
            }
        }
    }
    
    /**
     * Parse hotspot string ("x y") and set accordingly.
     */
    private void setHotSpot(String hotSpotStr) {
        if (hotSpotStr != null) {
            String[] hotSpotPts = hotSpotStr.split(" ");
            if (hotSpotPts != null && hotSpotPts.length == 2) {
                hotSpotX = Integer.valueOf(hotSpotPts[0]);
                hotSpotY = Integer.valueOf(hotSpotPts[1]);
                hotSpotX = GraphicsFactory.convertDipsToPixels(hotSpotX);
                hotSpotY = GraphicsFactory.convertDipsToPixels(hotSpotY);
            }
        }
    }
    
    /**
     * Built on first call as a memory cache with a NullCache set as its sub cache.
     */
    private static Cache<CachedImage> getResourceImageCache() {
        if (cache == null) {
            // Initialize the resource image cache.
            Cache<CachedImage> nullCache = new NullCache<CachedImage>();
            cache = new MemorySerializableObjectCache<CachedImage>();
            cache.setSubCache(nullCache);
        }
        return cache;
    }
    
    // Helper methods
    
    public final Bitmap scaleAndCrop(int width, int height) {
        Bitmap original = GraphicsFactory.loadBitmapFromResource(resource.getValue(null), false);
        Double widthRatio = (double) width / original.getWidth();
        Double heightRatio = (double) height / original.getHeight();
        Matrix m = GraphicsFactory.createMatrix();
        int xoffset, yoffset, cropwidth, cropheight;
        xoffset = yoffset = 0;
        if (widthRatio > heightRatio) {
            m.postScale(widthRatio.floatValue(), widthRatio.floatValue());
            cropwidth = original.getWidth();
            cropheight = cropwidth * height / width;
            yoffset = (original.getHeight() - cropheight) / 2;
        }
        else {
            m.postScale(heightRatio.floatValue(), heightRatio.floatValue());
            cropheight = original.getHeight();
            cropwidth = cropheight * width / height;
            xoffset = (original.getWidth() - cropwidth) / 2;
        }
        Bitmap result = GraphicsFactory.createBitmap(original, xoffset, yoffset, cropwidth, cropheight, m);
        original.recycle();
        return result;
    }
    
    /**
     * Uses the smaller of the two ratios; a non-positive target leaves that axis at ratio 1.
     * Example: 400x200 to (200, 0) gives 0.5 and 200x100. Since the unset axis stays at 1, a
     * request of (800, 0) leaves the bitmap at its original size.
     */
    public static Bitmap scaleBitmapMaintainAspectRatio(Bitmap original, int width, int height) {
        double xratio = 1;
        double yratio = 1;
        if (width > 0) {
            xratio = (double) width / original.getWidth();
        }
        if (height > 0) {
            yratio = (double) height / original.getHeight();
        }
        if (xratio > yratio) {
            xratio = yratio;
        }
        Bitmap result = GraphicsFactory.createScaledBitmap(original, (int) (original.getWidth() * xratio), (int) (original.getHeight() * xratio), true);
        return result;
    }
    
    /**
     * Assigned only when cacheInImage is true; it holds the first resource bitmap produced, before
     * min/max fitting.
     */
    private Bitmap cachedBitmap;
    
    /**
     * Same effect as the byte-flag URL constructor; it applies to downloads started after the
     * call.
     */
    public final void setAutoRotate() {
        autoRotate = true;
    }
    
}
