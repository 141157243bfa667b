/*
 * Fetches map images from a WMS server for the current viewport and draws the most recent finished
 * image stretched over its geographic bounds. A draw call that sees a changed view, or a pending
 * timed refresh, builds a request URL (either a direct WMS request or a request to the merge
 * service at BasicCredentials.HARDCODED_HOST), clears any queued fetch and queues an
 * ImageTileFetcher. The fetcher downloads on the executor thread, optionally parses an image map,
 * publishes both under readyImageLock and invalidates the map, so the next draw paints it.
 * Image-map areas from the same request answer feature taps, and cleanup shuts the executor and
 * drops the published state.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadPoolExecutor;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.Point;
import net.dorroria.ccps.graphics.Rect;
import net.dorroria.ccps.hardware.network.NetworkStatus;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.http.BitmapDownloader;
import net.dorroria.ccps.http.FileDownloader;
import net.dorroria.ccps.http.HTTPRequestHelper;
import net.dorroria.ccps.http.HttpClient;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.transform.QuadToQuadTransformation;
import net.dorroria.ccps.obj.panel.map.mapview.BasemapOverlay;
import net.dorroria.ccps.obj.panel.map.mapview.MapView;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewCanvas;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewInvalidator;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.mapview.RenderStatus;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.DelayedOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.GetFeatureOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.IdentifiableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.ImageMap;
import net.dorroria.ccps.obj.panel.map.overlay.ImageTile;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DeferredFeatureResponse;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.parser.panel.map.overlay.ImageMapParser;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.tasks.RepeatingTask;
import net.dorroria.ccps.tasks.TaskBoss;

public class WMSOverlay extends BasemapOverlay implements DelayedOverlay, GetFeatureOverlay, IdentifiableOverlay
	{
	private static final Logger LOG = LoggerFactory.IMPL;
	
	/**
	 * Static, so it applies to every instance; when false, merge requests carry an ALPHAS list and
	 * generateWmsBaseUrl resets the paint alpha on each URL build.
	 */
	public static boolean dynamicAlphas = true;
	
	/**
	 * Together with mergeLayers and dynamicAlphas, decides in generateWMSMergeUrl between one
	 * encoded base URL per overlay and a single combined URL.
	 */
	public static boolean allowVariedEndpoints = false;
	
	public static boolean mergeLayers = true;
	
	private boolean refreshEnabled;
	
	/**
	 * Period of the refresh task in seconds; handleDynamic multiplies it by 1000, so 30 becomes
	 * 30000 ms.
	 */
	private int refreshRateSeconds;
	
	/**
	 * Stored by every draw call and used from the fetch thread, the capabilities thread and the
	 * refresh task to request a redraw; null until the first draw.
	 */
	private MapViewInvalidator mapViewInvalidator;
	
	/**
	 * SRS of the viewport at the last draw; generateWmsBaseUrl keeps only layers that support it
	 * when not merging.
	 */
	private SRS mapViewSrs;
	
	/**
	 * lastWidth, lastScale and lastCenter are the view snapshot compared by hasMapViewChanged;
	 * cleanup resets them so the next draw always fetches.
	 */
	private int lastWidth;
	
	private double lastScale;
	
	private PointD lastCenter;
	
	/**
	 * Last successfully downloaded tile, written by the fetch thread and read by drawing, identify
	 * and hit testing, always under readyImageLock.
	 */
	private ImageTile readyImageTile;
	
	/**
	 * Image map parsed alongside readyImageTile; stays null when image maps are unsupported or
	 * parsing failed.
	 */
	private ImageMap readyImageMap;
	
	private Object readyImageLock = new Object();
	
	/**
	 * Null while the URL constructor's background fetch is still running.
	 */
	private WMSCapabilities capabilities;
	
	/**
	 * Created lazily by getThreadPoolExecutor; null after cleanup, which the fetcher checks before
	 * publishing a tile.
	 */
	private CCPSThreadPoolExecutor threadPoolExecutor;
	
	private boolean addedToMap;
	
	// these are reused to avoid re-allocating during draw():
	private final PointD tlCrs = new PointD();
	
	private final PointD brCrs = new PointD();
	
	private final Point tlPixel = GraphicsFactory.createPoint();
	
	private final Point brPixel = GraphicsFactory.createPoint();
	
	private final Rect srcRect = GraphicsFactory.createRect();
	
	private final Rect dstRect = GraphicsFactory.createRect();
	
	/**
	 * Never assigned in this class; it is passed as the canvas's top-left pixel corner when
	 * computing the request extent.
	 */
	private final Point tlPixelBounds = GraphicsFactory.createPoint();
	
	private final Point brPixelBounds = GraphicsFactory.createPoint();
	
	private final PointD tlCrsBounds = new PointD();
	
	private final PointD brCrsBounds = new PointD();
	
	/**
	 * Overlays included in the last merge-service request, kept so generateGetFeatureInfoUrl
	 * queries the same set; null until such a request is made.
	 */
	private List<WMSOverlay> mergedOverlays = null;
	
	private RepeatingTask dynamiceRepeatingTask = null;
	
	/**
	 * Used for every drawBitmap call; its alpha carries the overlay opacity.
	 */
	private Paint paint = GraphicsFactory.createPaint();
	
	/**
	 * Display density times 160; PPI_SCALE_FACTOR therefore equals the density, e.g. density 2
	 * gives 320 and 2.
	 */
	private final static float DEVICE_PPI = GraphicsFactory.getDisplayMetrics().density * 160;
	
	private final static float PPI_SCALE_FACTOR = DEVICE_PPI / 160;
	
	/**
	 * Bitmap filtering smooths the image when drawCached stretches it to the on-screen rectangle;
	 * the layer lists start empty so draws return NOT_DRAWN until capabilities supply layers.
	 */
	private WMSOverlay()
		{
		paint.setDither(false);
		paint.setAntiAlias(false);
		paint.setFilterBitmap(true);
		this.layers = new LinkedList<WMSLayer>();
		enabledLayerIds = new LinkedList<String>();
		dynamicRefreshRequired = false;
		}
	
	/**
	 * Capabilities are fetched on a new thread so construction does not block; until it finishes,
	 * layers stays empty and draws return NOT_DRAWN, and once it finishes the map is invalidated
	 * if a draw has already supplied an invalidator. A fetch error is logged with an alert and
	 * leaves the overlay without layers.
	 */
	public WMSOverlay(final String url)
		{
		this();
		this.capabilitiesUrl = url;
		new Thread(new Runnable()
			{
			@Override
			public final void run()
				{
				try
					{
					WMSCapabilities fetchedCapabilities = WMSCapabilitiesFetcher.fetchWMSCapabilities(url);
					setCapabilities(fetchedCapabilities);
					if (mapViewInvalidator != null)
						{
						mapViewInvalidator.invalidateMap();
						}
					}
				catch (Exception e)
					{
					LOG.errorShowAlert(WMSOverlay.class, "Error occured fetching WMSCapabilities:", e);
					}
				}
			}).start();
		}
	
	public WMSOverlay(WMSCapabilities capabilities)
		{
		this();
		setCapabilities(capabilities);
		}
	
	/**
	 * Removes the refresh task, then, with readyImageLock held before this, shuts the executor and
	 * drops the published tile and view snapshot; the state reset only happens when an executor
	 * exists. A later draw creates a fresh executor and, because the snapshot is cleared,
	 * refetches.
	 */
	@Override
	public final void cleanup()
		{
		super.cleanup();
		if (dynamiceRepeatingTask != null)
			{
			TaskBoss.getInstance().removeTask(dynamiceRepeatingTask);
			dynamiceRepeatingTask = null;
			}
		synchronized (readyImageLock)
			{
			synchronized (this)
				{
				if (threadPoolExecutor != null)
					{
					threadPoolExecutor.shutdown();
					threadPoolExecutor = null;
					readyImageTile = null;
					readyImageMap = null;
					lastWidth = 0;
					lastScale = 0.0d;
					lastCenter = null;
					}
				}
			}
		}
	
	/**
	 * Paints only what the fetcher has published; returns DRAWN even when no tile is ready yet.
	 * Because the tile keeps its geographic bounds, a pan or zoom stretches the old image until
	 * the new one arrives.
	 */
	@Override
	public final RenderStatus drawCached(final MapViewCanvas canvas, final MapViewInvalidator mapViewInvalidator)
		{
		if (layers.isEmpty())
			{
			return RenderStatus.NOT_DRAWN;
			}
		Canvas canvas2 = canvas.canvas;
		this.mapViewInvalidator = mapViewInvalidator;
		// cleanup removes the refresh task; drawing the overlay again in a rebuilt view restarts it
		if (dynamiceRepeatingTask == null && isEnabled() && isRefreshEnabled())
			{
			handleDynamic();
			}
		MapViewport viewport = canvas.mapViewport;
		mapViewSrs = viewport.getSrs();
		synchronized (readyImageLock)
			{
			if (readyImageTile != null)
				{
				// The top-left corner is minX/maxY because CRS y grows upward while pixel y grows
				// downward.
				Envelope bounds = readyImageTile.getBounds();
				tlCrs.x = bounds.minX;
				tlCrs.y = bounds.maxY;
				brCrs.x = bounds.maxX;
				brCrs.y = bounds.minY;
				
				viewport.toPixels(tlCrs, tlPixel);
				viewport.toPixels(brCrs, brPixel);
				
				// Only the right and bottom edges are set from the image size; left and top keep
				// the rectangle's existing values.
				srcRect.set(srcRect.left(), srcRect.top(), readyImageTile.getImage().getWidth(), readyImageTile.getImage().getHeight());
				dstRect.set(tlPixel.getX(), tlPixel.getY(), brPixel.getX(), brPixel.getY());
				
				canvas2.drawBitmap(readyImageTile.getImage(), srcRect, dstRect, paint);
				}
			}
		
		return RenderStatus.DRAWN;
		}
	
	/**
	 * Requests a new image only when the view changed or a timed refresh is due, then always draws
	 * whatever tile is currently published.
	 */
	@Override
	public final RenderStatus drawCacheable(MapViewCanvas canvas, MapViewInvalidator mapViewInvalidator, long when, DeferredFeatureResponse deferred, boolean synchronous)
		{
		this.mapViewInvalidator = mapViewInvalidator;
		// layers is filled only from capabilities.layers, so a non-empty list also means
		// capabilities is set, which the URL builders dereference.
		if (layers.isEmpty())
			{
			return RenderStatus.NOT_DRAWN;
			}
		
		Canvas canvas2 = canvas.canvas;
		MapViewport viewport = canvas.mapViewport;
		mapViewSrs = viewport.getSrs();
		
		if (hasMapViewChanged(canvas) || dynamicRefreshRequired)
			{
			dynamicRefreshRequired = false;
			
			int width = canvas2.getWidth();
			int height = canvas2.getHeight();
			
			brPixelBounds.set(width, height);
			// Converts the canvas corners to CRS coordinates to find the extent currently visible.
			viewport.fromPixels(tlPixelBounds, tlCrsBounds);
			viewport.fromPixels(brPixelBounds, brCrsBounds);
			
			// The visible extent is clamped to viewport.getBounds(), e.g. a left edge at x = -200
			// against minX = -180 is requested from -180.
			PointD ul = new PointD();
			ul.x = Math.max(tlCrsBounds.x, viewport.getBounds().minX);
			ul.y = Math.min(tlCrsBounds.y, viewport.getBounds().maxY);
			
			PointD lr = new PointD();
			lr.x = Math.min(brCrsBounds.x, viewport.getBounds().maxX);
			lr.y = Math.max(brCrsBounds.y, viewport.getBounds().minY);
			ImageTile imageTile = new ImageTile();
			SRS srs = viewport.getSrs();
			String imageUrl;
			// The merge service is used only when the server has no image-map support and a merge
			// host is configured; otherwise the server is queried directly.
			if (!capabilities.isImageMapSupported() && BasicCredentials.HARDCODED_HOST != null)
				{
				imageUrl = generateWMSMergeUrl(width, height, ul, lr, srs, null, null);
				}
			else
				{
				imageUrl = generateNonWMSMergeUrl(width, height, ul, lr, srs, null, null);
				}
			
			imageTile.setImageUrl(imageUrl);
			// The URL doubles as the tile id, so identical requests get identical ids.
			imageTile.setId(imageTile.getImageUrl());
			// Envelope corners come from the clamped points: minX = ul.x, minY = lr.y, maxX =
			// lr.x, maxY = ul.y.
			imageTile.setBounds(new Envelope(viewport.getSrs(), ul.x, lr.y, lr.x, ul.y));
			imageTile.setTimestamp(System.currentTimeMillis());
			
			synchronized (this)
				{
				try
					{
					ThreadPoolExecutor theExecutor = getThreadPoolExecutor();
					// Dropping queued fetches means only the latest view is downloaded; a fetch
					// already running still completes and may be published first.
					theExecutor.getQueue().clear();
					theExecutor.execute(new ImageTileFetcher(imageTile));
					}
				catch (RejectedExecutionException e)
					{
					// Returning NOT_DRAWN here skips drawing the cached tile for this pass.
					LOG.warn(WMSOverlay.class, "Failed to execute image fetcher, layer must be removed (Executor is shutdown).");
					return RenderStatus.NOT_DRAWN;
					}
				}
			}
		
		return drawCached(canvas, mapViewInvalidator);
		}
	
	/**
	 * Same flow as the other drawCacheable, but the request covers the layers of every overlay in
	 * overlaysToDraw.
	 */
	public final RenderStatus drawCacheable(MapViewCanvas canvas, MapViewInvalidator mapViewInvalidator, List<WMSOverlay> overlaysToDraw)
		{
		if (layers.isEmpty())
			{
			return RenderStatus.NOT_DRAWN;
			}
		
		Canvas canvas2 = canvas.canvas;
		this.mapViewInvalidator = mapViewInvalidator;
		MapViewport viewport = canvas.mapViewport;
		mapViewSrs = viewport.getSrs();
		
		if (hasMapViewChanged(canvas) || dynamicRefreshRequired)
			{
			dynamicRefreshRequired = false;
			
			int width = canvas2.getWidth();
			int height = canvas2.getHeight();
			
			brPixelBounds.set(width, height);
			viewport.fromPixels(tlPixelBounds, tlCrsBounds);
			viewport.fromPixels(brPixelBounds, brCrsBounds);
			
			PointD ul = new PointD();
			ul.x = Math.max(tlCrsBounds.x, viewport.getBounds().minX);
			ul.y = Math.min(tlCrsBounds.y, viewport.getBounds().maxY);
			
			PointD lr = new PointD();
			lr.x = Math.min(brCrsBounds.x, viewport.getBounds().maxX);
			lr.y = Math.max(brCrsBounds.y, viewport.getBounds().minY);
			
			ImageTile imageTile = new ImageTile();
			
			SRS srs = viewport.getSrs();
			
			String imageUrl;
			if (!capabilities.isImageMapSupported() && BasicCredentials.HARDCODED_HOST != null)
				{
				// A copy is kept so later changes to the caller's list do not change which
				// overlays generateGetFeatureInfoUrl queries.
				mergedOverlays = new ArrayList<WMSOverlay>();
				mergedOverlays.addAll(overlaysToDraw);
				imageUrl = generateWMSMergeUrl(width, height, ul, lr, srs, null, overlaysToDraw);
				}
			else
				{
				imageUrl = generateNonWMSMergeUrl(width, height, ul, lr, srs, null, overlaysToDraw);
				}
			imageTile.setImageUrl(imageUrl);
			imageTile.setId(imageTile.getImageUrl());
			imageTile.setBounds(new Envelope(viewport.getSrs(), ul.x, lr.y, lr.x, ul.y));
			imageTile.setTimestamp(System.currentTimeMillis());
			
			synchronized (this)
				{
				try
					{
					ThreadPoolExecutor theExecutor = getThreadPoolExecutor();
					theExecutor.getQueue().clear();
					theExecutor.execute(new ImageTileFetcher(imageTile));
					}
				catch (RejectedExecutionException e)
					{
					LOG.warn(WMSOverlay.class, "Failed to execute image fetcher, layer must be removed (Executor is shutdown).");
					return RenderStatus.NOT_DRAWN;
					}
				}
			
			}
		
		return drawCached(canvas, mapViewInvalidator);
		
		}
	
	/**
	 * Double-checked lazy creation under this; the unbounded LinkedBlockingQueue is what
	 * drawCacheable clears and what the fetcher re-adds itself to on retry.
	 */
	private ThreadPoolExecutor getThreadPoolExecutor()
		{
		if (threadPoolExecutor == null)
			{
			synchronized (this)
				{
				if (threadPoolExecutor == null)
					{
					threadPoolExecutor = new CCPSThreadPoolExecutor("WMS Fetch Thread", 1, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
					}
				}
			}
		return threadPoolExecutor;
		}
	
	/**
	 * With no requested ids, every capabilities layer is appended; otherwise layers is rebuilt
	 * with matches in enabledLayerIds order, so a duplicated id yields a duplicated layer and an
	 * id with no match is silently skipped.
	 */
	private void setCapabilities(WMSCapabilities capabilities)
		{
		this.capabilities = capabilities;
		if (capabilities == null)
			{
			return;
			}
		
		if (enabledLayerIds.isEmpty())
			{
			this.layers.addAll(capabilities.layers);
			}
		else
			{
			this.layers.clear();
			for (String enabledId : enabledLayerIds)
				{
				for (WMSLayer wmsLayer : capabilities.layers)
					{
					if (enabledId.equals(wmsLayer.getName()))
						{
						this.layers.add(wmsLayer);
						}
					}
				}
			}
		}
	
	public final WMSCapabilities getCapabilities()
		{
		return capabilities;
		}
	
	/**
	 * Compares width, scale and center with the stored snapshot and updates it as a side effect,
	 * so a second call for the same view returns false. Height is not compared, and a null
	 * lastCenter after construction or cleanup always counts as a change.
	 */
	private boolean hasMapViewChanged(MapViewCanvas canvas)
		{
		int width = canvas.canvas.getWidth();
		double scale = canvas.mapViewport.getScale();
		PointD center = canvas.mapViewport.getCenter();
		if (width != lastWidth || scale != lastScale || !center.equals(lastCenter))
			{
			lastWidth = width;
			lastScale = scale;
			lastCenter = center;
			return true;
			}
		return false;
		
		}
	
	/**
	 * Builds a direct WMS request: base URL, BBOX, CRS or SRS, size and, for identify, INFO_FORMAT
	 * and the click position.
	 */
	private String generateNonWMSMergeUrl(int width, int height, PointD ul, PointD lr, SRS srs, Point identifyFeaturePixelPoint, List<WMSOverlay> overlaysToDraw)
		{
		String wmsUrl;
		StringBuilder urlBuilder;
		
		if (overlaysToDraw == null)
			{
			wmsUrl = generateWmsBaseUrl(identifyFeaturePixelPoint, false);
			}
		else
			{
			wmsUrl = generateWmsBaseUrl(identifyFeaturePixelPoint, false, overlaysToDraw);
			}
		urlBuilder = new StringBuilder(wmsUrl);
		
		urlBuilder.append("&BBOX=");
		// WMS 1.3.0 uses latitude-first axis order for EPSG:4326, so ul = (-10, 50) and lr = (20,
		// 40) give BBOX=40,-10,50,20 instead of -10,40,20,50.
		if ("1.3.0".equals(capabilities.version) && srs.equals(SRS.EPSG4326))
			{
			urlBuilder.append(lr.y).append(",").append(ul.x).append(",").append(ul.y).append(",").append(lr.x);
			}
		else
			{
			urlBuilder.append(ul.x).append(",").append(lr.y).append(",").append(lr.x).append(",").append(ul.y);
			}
		
		if ("1.3.0".equals(capabilities.version))
			{
			urlBuilder.append("&CRS=").append(srs.toString());
			}
		else
			{
			urlBuilder.append("&SRS=").append(srs.toString());
			}
		
		urlBuilder.append("&HEIGHT=" + height);
		urlBuilder.append("&WIDTH=" + width);
		if (identifyFeaturePixelPoint != null)
			{
			// WMS 1.3.0 names the query pixel I/J; earlier versions use X/Y.
			String x = "&X";
			String y = "&Y";
			if ("1.3.0".equals(capabilities.version))
				{
				x = "&I";
				y = "&J";
				}
			urlBuilder.append("&INFO_FORMAT=" + capabilities.bestInfoFormat);
			// The click position is divided by the density, e.g. x = 300 on a density-2 screen is
			// sent as 150.
			urlBuilder.append(x + "=" + Math.round(identifyFeaturePixelPoint.getX() / PPI_SCALE_FACTOR));
			urlBuilder.append((y + "=") + Math.round(identifyFeaturePixelPoint.getY() / PPI_SCALE_FACTOR));
			}
		return urlBuilder.toString();
		}
	
	/**
	 * Builds a merge-service request whose LAYERS entries are URL-encoded complete WMS base URLs;
	 * BBOX is always minX,minY,maxX,maxY with VERSION 1.1.0, and the host is prepended last, so
	 * HARDCODED_HOST must be non-null, which every caller checks first.
	 */
	private String generateWMSMergeUrl(int width, int height, PointD ul, PointD lr, SRS srs, Point identifyFeaturePixelPoint, List<WMSOverlay> overlaysToDraw)
		{
		boolean firstOverlay = true;
		
		StringBuilder urlBuilder = new StringBuilder();
		
		urlBuilder.append("/wes/mapManagerWMSMerge/merge?BBOX=");
		urlBuilder.append(ul.x).append(",").append(lr.y).append(",").append(lr.x).append(",").append(ul.y);
		urlBuilder.append("&EXCEPTIONS=XML&VERSION=1.1.0&FORMAT=" + getBestImageFormat());
		urlBuilder.append("&HEIGHT=" + height);
		urlBuilder.append("&WIDTH=" + width);
		urlBuilder.append("&USECACHE=false");
		
		urlBuilder.append("&LAYERS=");
		if (overlaysToDraw != null)
			{
			// When any of the three flags is set, each overlay contributes its own encoded base
			// URL with its own endpoint; otherwise this overlay's endpoint is used with all
			// overlays' layers in one URL.
			if (allowVariedEndpoints || mergeLayers || !dynamicAlphas)
				{
				for (WMSOverlay overlay : overlaysToDraw)
					{
					if (!firstOverlay)
						{
						urlBuilder.append(",");
						}
					firstOverlay = false;
					urlBuilder.append(HTTPRequestHelper.urlEncode(overlay.generateWmsBaseUrl(identifyFeaturePixelPoint, true)));
					}
				}
			else
				{
				urlBuilder.append(HTTPRequestHelper.urlEncode(generateWmsBaseUrl(identifyFeaturePixelPoint, true, overlaysToDraw)));
				}
			if (!dynamicAlphas)
				{
				urlBuilder.append("&ALPHAS=");
				firstOverlay = true;
				for (WMSOverlay overlay : overlaysToDraw)
					{
					if (!firstOverlay)
						{
						urlBuilder.append(",");
						}
					firstOverlay = false;
					// One opacity per overlay in list order, e.g. 75 percent becomes 0.75.
					urlBuilder.append(overlay.getAlphaPercent().intValue() * 0.01);
					}
				}
			}
		else
			{
			urlBuilder.append(HTTPRequestHelper.urlEncode(generateWmsBaseUrl(identifyFeaturePixelPoint, true)));
			if (!dynamicAlphas)
				{
				urlBuilder.append("&ALPHAS=" + getAlphaPercent().intValue() * 0.01);
				}
			}
		
		// Append the rest of the URL
		urlBuilder.append("&REQUEST=");
		// The merge service receives mergeMaps for drawing and getFeatureInfo for identify.
		if (identifyFeaturePixelPoint == null)
			{
			urlBuilder.append("mergeMaps");
			}
		else
			{
			urlBuilder.append("getFeatureInfo");
			}
		urlBuilder.append("&SRS=").append(srs.toString());
		if (identifyFeaturePixelPoint != null)
			{
			urlBuilder.append("&INFO_FORMAT=" + capabilities.bestInfoFormat);
			urlBuilder.append("&X=" + Math.round(identifyFeaturePixelPoint.getX() / PPI_SCALE_FACTOR));
			urlBuilder.append("&Y=" + Math.round(identifyFeaturePixelPoint.getY() / PPI_SCALE_FACTOR));
			}
		return urlBuilder.insert(0, BasicCredentials.HARDCODED_HOST.toURI()).toString();
		}
	
	private String getBestImageFormat()
		{
		// Falls back to PNG when capabilities name no preferred format.
		return capabilities.bestImageFormat != null ? capabilities.bestImageFormat : "image/png";
		}
	
	/**
	 * Builds the GetMap or GetFeatureInfo part of a request from capabilities.getMapUrl: an
	 * endpoint without '?' gets one, one with a query not ending in '&' gets '&', then format,
	 * version, request type, layers and styles follow.
	 */
	private String generateWmsBaseUrl(Point identifyFeaturePixelPoint, Boolean usingWMSMerge)
		{
		StringBuilder urlBuilder = new StringBuilder();
		String getMapUrl = capabilities.getMapUrl.trim();
		if (!dynamicAlphas)
			{
			// Side effect on every URL build: the paint takes the overlay's own alpha.
			paint.setAlpha(getAlpha(null));
			}
		if (getMapUrl != null)
			{
			urlBuilder.append(getMapUrl);
			if (!getMapUrl.contains("?"))
				{
				urlBuilder.append("?");
				}
			else if (!getMapUrl.endsWith("&"))
				{
				urlBuilder.append("&");
				}
			
			urlBuilder.append("FORMAT=" + getBestImageFormat() + "&SERVICE=WMS&TRANSPARENT=true");
			urlBuilder.append("&VERSION=" + capabilities.version);
			urlBuilder.append("&REQUEST=" + (identifyFeaturePixelPoint == null ? "GetMap" : "GetFeatureInfo"));
			
			StringBuilder layerBuilder = new StringBuilder();
			StringBuilder styleBuilder = new StringBuilder();
			boolean firstLayerOrStyle = true;
			for (WMSLayer layer : this.layers)
				{
				// In merge mode every layer is sent; otherwise only layers that support the SRS
				// recorded at the last draw.
				if (usingWMSMerge || layer.supportsCrs(mapViewSrs))
					{
					// Separators go into both lists even when a layer has no style, keeping STYLES
					// aligned with LAYERS, e.g. layer a without styles and b with default give
					// LAYERS=a,b and STYLES=,default.
					if (!firstLayerOrStyle)
						{
						layerBuilder.append(",");
						styleBuilder.append(",");
						}
					layerBuilder.append(layer.getName());
					
					// Prefers a style named default in any letter case, otherwise takes the
					// layer's first style.
					if (layer.getStyles() != null && layer.getStyles().size() > 0)
						{
						boolean foundStyle = false;
						for (String style : layer.getStyles())
							{
							if (style.equalsIgnoreCase("default"))
								{
								styleBuilder.append(style);
								foundStyle = true;
								break;
								}
							}
						if (!foundStyle)
							{
							styleBuilder.append(layer.getStyles().get(0));
							}
						}
					firstLayerOrStyle = false;
					}
				}
			
			urlBuilder.append("&LAYERS=").append(layerBuilder);
			urlBuilder.append("&STYLES=").append(styleBuilder);
			
			if (identifyFeaturePixelPoint != null)
				{
				// Identify queries exactly the layers requested for drawing.
				urlBuilder.append("&QUERY_LAYERS=").append(layerBuilder);
				}
			}
		return urlBuilder.toString();
		}
	
	/**
	 * Same as the single-overlay form, but layers come from every overlay while the endpoint,
	 * version and format come from this overlay's capabilities.
	 */
	private String generateWmsBaseUrl(Point identifyFeaturePixelPoint, Boolean usingWMSMerge, List<WMSOverlay> overlays)
		{
		StringBuilder urlBuilder = new StringBuilder();
		String getMapUrl = capabilities.getMapUrl.trim();
		if (!dynamicAlphas)
			{
			paint.setAlpha(getAlpha(null));
			}
		if (getMapUrl != null)
			{
			urlBuilder.append(getMapUrl);
			if (!getMapUrl.contains("?"))
				{
				urlBuilder.append("?");
				}
			else if (!getMapUrl.endsWith("&"))
				{
				urlBuilder.append("&");
				}
			
			urlBuilder.append("FORMAT=" + getBestImageFormat() + "&SERVICE=WMS&TRANSPARENT=true");
			urlBuilder.append("&VERSION=" + capabilities.version);
			urlBuilder.append("&REQUEST=" + (identifyFeaturePixelPoint == null ? "GetMap" : "GetFeatureInfo"));
			
			StringBuilder layerBuilder = new StringBuilder();
			StringBuilder styleBuilder = new StringBuilder();
			boolean firstLayerOrStyle = true;
			for (WMSOverlay overlay : overlays)
				{
				for (WMSLayer layer : overlay.layers)
					{
					if (usingWMSMerge || layer.supportsCrs(mapViewSrs))
						{
						if (!firstLayerOrStyle)
							{
							layerBuilder.append(",");
							styleBuilder.append(",");
							}
						layerBuilder.append(layer.getName());
						if (layer.getStyles() != null && layer.getStyles().size() > 0)
							{
							boolean foundStyle = false;
							for (String style : layer.getStyles())
								{
								if (style.equalsIgnoreCase("default"))
									{
									styleBuilder.append(style);
									foundStyle = true;
									break;
									}
								}
							if (!foundStyle)
								{
								styleBuilder.append(layer.getStyles().get(0));
								}
							}
						firstLayerOrStyle = false;
						}
					}
				}
			
			urlBuilder.append("&LAYERS=").append(layerBuilder);
			urlBuilder.append("&STYLES=").append(styleBuilder);
			
			if (identifyFeaturePixelPoint != null)
				{
				urlBuilder.append("&QUERY_LAYERS=").append(layerBuilder);
				}
			}
		return urlBuilder.toString();
		}
	
	@Override
	@ScriptCallable
	public boolean isDynamicSupported()
		{
		return true;
		}
	
	/**
	 * Re-evaluates the refresh task whenever the enabled state changes.
	 */
	@Override
	@ScriptCallable
	public void setEnabled(Boolean isEnabled)
		{
		super.setEnabled(isEnabled);
		handleDynamic();
		}
	
	@ScriptCallable
	public void setRefreshEnabled(Boolean refreshEnabled)
		{
		this.refreshEnabled = refreshEnabled.booleanValue();
		handleDynamic();
		}
	
	@ScriptCallable
	public Boolean isRefreshEnabled()
		{
		return Boolean.valueOf(refreshEnabled);
		}
	
	@ScriptCallable
	public void setRefreshRateSeconds(Integer refreshRate)
		{
		this.refreshRateSeconds = refreshRate.intValue();
		handleDynamic();
		}
	
	@ScriptCallable
	public Integer getRefreshRateSeconds()
		{
		return Integer.valueOf(this.refreshRateSeconds);
		}
	
	/**
	 * Replaces any existing refresh task, and creates one only when the overlay and refreshing are
	 * both enabled. The task sets dynamicRefreshRequired and invalidates the map, so the next
	 * drawCacheable refetches even though the view has not moved.
	 */
	private void handleDynamic()
		{
		if (dynamiceRepeatingTask != null)
			{
			TaskBoss.getInstance().removeTask(dynamiceRepeatingTask);
			}
		if (isEnabled() && isRefreshEnabled())
			{
			dynamiceRepeatingTask = new RepeatingTask("WMS Dynamic Overlay: " + getOverlayTitle(), getRefreshRateSeconds().intValue() * 1000)
				{
				@Override
				public void executeTask()
					{
					dynamicRefreshRequired = true;
					if (mapViewInvalidator != null)
						{
						mapViewInvalidator.invalidateMap();
						}
					}
				
				@Override
				public void clear()
					{
					super.clear();
					}
				
				@Override
				public boolean runInBackground()
					{
					return false;
					}
				};
			TaskBoss.getInstance().addTask(dynamiceRepeatingTask);
			}
		}
	
	@Override
	public final boolean isGetFeatureSupported()
		{
		// With image-map support, feature hits come from locateFeatures instead; otherwise any
		// queryable active layer enables identify.
		if (capabilities == null || capabilities.isImageMapSupported())
			{
			return false;
			}
		for (WMSLayer layer : layers)
			{
			if (layer.getQueryable())
				{
				return true;
				}
			}
		return false;
		}
	
	/**
	 * Built from the published tile's size, bounds and SRS so the click is interpreted against the
	 * image actually shown; returns null before any tile has arrived. The merge path passes
	 * mergedOverlays, which falls back to the single-overlay form when still null.
	 */
	@ScriptCallable
	public String generateGetFeatureInfoUrl(Point clickPoint)
		{
		ImageTile imageTile;
		synchronized (readyImageLock)
			{
			imageTile = readyImageTile;
			}
		
		if (imageTile == null)
			{
			return null;
			}
		int width = imageTile.getImage().getWidth();
		int height = imageTile.getImage().getHeight();
		Envelope bounds = imageTile.getBounds();
		PointD ul = new PointD(bounds.minX, bounds.maxY);
		PointD lr = new PointD(bounds.maxX, bounds.minY);
		SRS srs = bounds.getSrs();
		
		if (!capabilities.isImageMapSupported() && BasicCredentials.HARDCODED_HOST != null)
			{
			return generateWMSMergeUrl(width, height, ul, lr, srs, clickPoint, mergedOverlays);
			}
		else
			{
			return generateNonWMSMergeUrl(width, height, ul, lr, srs, clickPoint, null);
			}
		}
	
	/**
	 * Replaces the selection with one id and returns whether capabilities contained it; before
	 * capabilities load it returns false, but the id is kept so setCapabilities applies it later.
	 */
	@ScriptCallable
	public boolean enableLayerWithId(String layerId)
		{
		boolean enabled = false;
		layers.clear();
		enabledLayerIds.clear();
		enabledLayerIds.add(layerId);
		
		if (capabilities != null)
			{
			for (WMSLayer layer : capabilities.layers)
				{
				if (layerId.equals(layer.getName()))
					{
					enabled = true;
					layers.add(layer);
					}
				}
			}
		
		return enabled;
		}
	
	/**
	 * The first added id clears the default all-layers list; later ids append, and adding the same
	 * id twice adds its layer twice.
	 */
	@ScriptCallable
	public boolean addEnabledLayerWithId(String layerId)
		{
		boolean enabled = false;
		if (enabledLayerIds.isEmpty())
			{
			layers.clear();
			}
		enabledLayerIds.add(layerId);
		
		if (capabilities != null)
			{
			for (WMSLayer layer : capabilities.layers)
				{
				if (layerId.equals(layer.getName()))
					{
					enabled = true;
					layers.add(layer);
					}
				}
			}
		
		return enabled;
		}
	
	@Override
	@ScriptCallable
	public void setAlphaPercent(Integer alphaPercent)
		{
		super.setAlphaPercent(alphaPercent);
		// With dynamic alphas the opacity is applied locally through the paint; otherwise the
		// paint is opaque and opacity is sent to the merge service.
		if (dynamicAlphas)
			{
			paint.setAlpha(getAlpha(null));
			}
		else
			{
			paint.setAlpha(255);
			}
		}
	
	@Override
	@ScriptCallable
	public void setIsAddedToMap(boolean isAdded)
		{
		addedToMap = isAdded;
		}
	
	@Override
	@ScriptCallable
	public boolean isAddedToMap()
		{
		return addedToMap;
		}
	
	@Override
	@ScriptCallable
	public String getServiceEndpoint()
		{
		// Precedence: the constructor URL, then the capabilities' getCapabilitiesUrl, then its
		// capabilitiesUrl, else null.
		return capabilitiesUrl != null ? capabilitiesUrl : capabilities != null ? capabilities.getCapabilitiesUrl != null ? capabilities.getCapabilitiesUrl : capabilities.capabilitiesUrl : null;
		}
	
	@Override
	@ScriptCallable
	public String getLayerName()
		{
		// A single active layer is named directly; several fall back to the overlay title.
		return layers != null && layers.size() == 1 ? layers.get(0).getName() : getOverlayTitle();
		}
	
	@Override
	@ScriptCallable
	public Envelope getBounds()
		{
		return null;
		}
	
	@Override
	@ScriptCallable
	public List<SRS> getSupportedSrsList()
		{
		// LinkedHashSet merges the layers' CRS lists without duplicates, keeping first-seen order.
		Set<SRS> srsSet = new LinkedHashSet<SRS>();
		for (WMSLayer wmsLayer : layers)
			{
			if (wmsLayer.getSupportedCrss() != null)
				{
				srsSet.addAll(wmsLayer.getSupportedCrss());
				}
			}
		return new ArrayList<SRS>(srsSet);
		}
	
	@Override
	@ScriptCallable
	public Image getIcon()
		{
		return new Image(new Resource("wms.png"));
		}
	
	private String capabilitiesUrl;
	
	/**
	 * Active layers in request order, rebuilt by setCapabilities and the layer-enabling methods.
	 */
	private final LinkedList<WMSLayer> layers;
	
	/**
	 * Requested layer names; empty means all capabilities layers are used.
	 */
	private final LinkedList<String> enabledLayerIds;
	
	/**
	 * Set by the refresh task and cleared by drawCacheable when it starts a new fetch.
	 */
	private boolean dynamicRefreshRequired;
	
	/**
	 * Downloads one tile on the executor thread and publishes it, together with its image map, for
	 * drawing.
	 */
	private final class ImageTileFetcher implements Runnable
		{
		private final ImageTile imageTile;
		
		private int retries;
		
		public ImageTileFetcher(ImageTile imageTile)
			{
			this.imageTile = imageTile;
			this.retries = 0;
			}
		
		@Override
		public final void run()
			{
			Bitmap bmp = null;
			if (NetworkStatus.getInstance().isOnline())
				{
				try
					{
					// URLs longer than 2000 characters are sent as POST; shorter ones as GET.
					if (imageTile.getImageUrl().length() > 2000)
						{
						byte[] bitmapBytes = FileDownloader.downloadFileToByteArrayFromUrlPost(imageTile.getImageUrl());
						imageTile.setImage(bitmapBytes != null ? GraphicsFactory.decodeBytes(bitmapBytes) : bmp);
						}
					else
						{
						imageTile.setImage(BitmapDownloader.download(imageTile.getImageUrl(), null));
						}
					
					ImageMap imageMap = null;
					try
						{
						if (capabilities.isImageMapSupported())
							{
							// The image map is requested with the same URL and only the first
							// FORMAT value replaced, e.g. FORMAT=image/png&SERVICE becomes
							// FORMAT=text/html&SERVICE. A failure here is only logged, and the
							// tile is still published with a null map.
							String mapUrl = imageTile.getImageUrl().replaceFirst("FORMAT=.*?&", "FORMAT=text/html&");
							// For POST, the URL is split at the first '?' into endpoint and body.
							imageMap = ImageMapParser.parse(mapUrl.length() > 2000 ? HttpClient.doPost(mapUrl.split("\\?", 2)[0], mapUrl.split("\\?", 2)[1]) : HttpClient.doGet(mapUrl));
							}
						}
					catch (Exception e)
						{
						LOG.error(WMSOverlay.class, "Failed to parse image map.", e);
						}
					
					if (imageTile.getImage() == null)
						{
						// A missing image is routed to the retry handling below.
						throw new IOException("Image shouldn't be null");
						}
					
					synchronized (readyImageLock)
						{
						synchronized (WMSOverlay.class)
						   { 
							// After cleanup the executor is null, so a download finishing late is
							// discarded rather than published.
							if (threadPoolExecutor != null) 
								{
								// if we clicked delete, then threadPoolExecutor will be null, and we don't need to keep going here
								readyImageTile = imageTile;
								readyImageMap = imageMap;
							    }
						   }
						}
					
					if (mapViewInvalidator != null)
						{
						mapViewInvalidator.invalidateMap();
						}
					
					}
				catch (Exception e)
					{
					// The first failure makes retries 1 and re-queues this fetcher; the second
					// makes it 2 and only logs, so a tile gets at most two attempts. A later
					// drawCacheable clearing the queue also drops a pending retry, and while
					// offline nothing is attempted or retried.
					if (++retries < 2) // Under 2 retries
						{
						synchronized (WMSOverlay.this)
							{
							if (threadPoolExecutor != null)
								{
								threadPoolExecutor.getQueue().add(this);
								}
							}
						}
					else
						{
						LOG.error(WMSOverlay.class, "Failed to retrieve tile " + imageTile);
						}
					}
				}
			
			}
		}
	
	/**
	 * Converts the tapped point to pixels inside the published bitmap and returns a feature for
	 * each image-map area containing it; returns an empty list when no tile or no map is
	 * published.
	 */
	@Override
	public final List<DisplayableFeature> locateFeatures(final PointD featurePoint, MapView connMapView)
		{
		final List<DisplayableFeature> featureList = new LinkedList<DisplayableFeature>();
		synchronized (readyImageLock)
			{
			if (readyImageTile != null && readyImageMap != null)
				{
				// Transform feature point (SRS: CRS_FEATURE) to pixPt (SRS: screen pixels)
				Point pixPt = connMapView.getViewport().toPixels(featurePoint, null);
				
				// The display positions of the lower-left and upper-right corners of the image (SRS: screen pixels)
				net.dorroria.ccps.graphics.Point tileLL = connMapView.getViewport().toPixels(readyImageTile.getBounds().minX, readyImageTile.getBounds().minY, null);
				net.dorroria.ccps.graphics.Point tileUR = connMapView.getViewport().toPixels(readyImageTile.getBounds().maxX, readyImageTile.getBounds().maxY, null);
				
				// Transform pixPt (SRS: screen pixels) to ptGeom (SRS: pixels in the given bitmap)
				QuadToQuadTransformation screenToBitmap = new QuadToQuadTransformation(new Envelope(SRS.SCREEN_PIXELS, tileLL.getX(), tileUR.getY(), tileUR.getX(),
						tileLL.getY()),
						new Envelope(SRS.SCREEN_PIXELS, 0, 0, readyImageTile.getImage().getWidth(), readyImageTile.getImage().getHeight()));
				net.dorroria.ccps.obj.panel.map.geometry.Point ptGeom = (net.dorroria.ccps.obj.panel.map.geometry.Point) screenToBitmap.apply(new net.dorroria.ccps.obj.panel.map.geometry.Point(SRS.SCREEN_PIXELS,
						pixPt.getX(), pixPt.getY()));
				
				List<ImageMap.Area> imageMapAreas = readyImageMap.areas;
				if (imageMapAreas != null && imageMapAreas.size() > 0)
					for (final ImageMap.Area area : imageMapAreas)
						{
						// Check if tap matches the area.
						if (area.geometry != null && area.geometry.contains(ptGeom))
							featureList.add(new DisplayableFeature()
								{
									@Override
									@ScriptCallable
									public final Style getFallbackStyle()
										{
										return null;
										}
									
									@Override
									@ScriptCallable
									public final BufferedGeometry getBufferedGeometry()
										{
										return new BufferedGeometry(area.geometry);
										}
									
									@Override
									@ScriptCallable
									public final boolean isDisplayable()
										{
										return true;
										}
									
									@Override
									@ScriptCallable
									public final boolean isCacheable()
										{
										return false;
										}
									
									@Override
									@ScriptCallable
									public final CharSequence getTitle()
										{
										return area.title;
										}
									
									@Override
									@ScriptCallable
									public final CharSequence getDescription()
										{
										return area.description;
										}
									
									@Override
									@ScriptCallable
									public final void displayFeature()
										{
										// Showing the feature opens the area's link.
										Display.showUrl(area.href, true);
										}
									
									@Override
									@ScriptCallable
									public final String getId()
										{
										return area.id;
										}
									
									@Override
									@ScriptCallable
									public final Style getStyle()
										{
										return null;
										}
								});
						}
				}
			}
		return featureList;
		}
	
	@Override
	public final boolean detectHit(PointD featurePoint, MapView connMapView)
		{
		List<DisplayableFeature> tappedFeatures = locateFeatures(featurePoint, connMapView);
		// A hit is any image-map area under the point.
		return (tappedFeatures != null && tappedFeatures.size() > 0);
		}
	
	@Override
	public String getFeatureName()
		{
		return "WMS Feature";
		}
	
	@Override
	public final boolean locateFeaturesOnDown()
		{
		return false;
		}
	
	}
