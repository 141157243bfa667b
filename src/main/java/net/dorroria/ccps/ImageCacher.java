/*
 * Caches decoded images in three tiers by pixel count (width times height): small below 6400,
 * medium from 6400 to 62499, and big from 62500 up. The small and medium tiers are memory caches,
 * each given a persistent sub-cache, while the big tier is persistent only. addCachedImage files
 * an image by its size and can also store downscaled copies in the smaller tiers. getCachedImage
 * searches from the smallest tier upward; when given a size limit, it downscales a larger hit and
 * stores the copies, so later lookups stop at a smaller tier. A single shared instance is handed
 * out by getInstance.
 */
package net.dorroria.ccps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

import net.dorroria.ccps.cache.Cache;
import net.dorroria.ccps.cache.MemoryCache;
import net.dorroria.ccps.cache.PersistentSerializableObjectCache;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public final class ImageCacher {

    private final static Logger LOG = LoggerFactory.IMPL;
    private final static Cache.Visitor<CachedImage> IMAGE_CACHE_LOGGER = new Cache.Visitor<CachedImage>() {
    };

    private static ImageCacher imageCacher;
    private Cache<CachedImage> smallImageCache;
    private Cache<CachedImage> mediumImageCache;
    private Cache<CachedImage> bigImageCache;

    private ImageCacher() {
        Cache<CachedImage> subCache = new PersistentSerializableObjectCache<CachedImage>("SmallImageCacher", 4000,
                CachedImage.class);
        smallImageCache = new MemoryCache<CachedImage>(300, 20);
        smallImageCache.setSubCache(subCache);

        subCache = new PersistentSerializableObjectCache<CachedImage>("MediumImageCacher", 400, CachedImage.class);
        mediumImageCache = new MemoryCache<CachedImage>(50, 20);
        mediumImageCache.setSubCache(subCache);

        bigImageCache = new PersistentSerializableObjectCache<CachedImage>("BigImageCacher", 250, CachedImage.class);
    }

    public static ImageCacher getInstance() {
        if (imageCacher == null) {
            imageCacher = new ImageCacher();
        }
        return imageCacher;
    }

    /**
     * With a limit, a small hit is returned only below 6400, a medium hit only below 62500, and a
     * big hit always. Example: limit 10000 with only a medium image present gives a small-tier
     * miss, then the medium image is returned unscaled. Limit 3000 with only a big image present
     * scales it into a medium copy and then a small copy, stores both, and returns the small one.
     */
    public final CachedImage getCachedImage(String topImageIdAndScreenId, Integer imageSizeLimit) {
        CachedImage cachedImage;
        if (imageSizeLimit != null) {
            // smallest to biggest
            cachedImage = smallImageCache.get(topImageIdAndScreenId);
            if (imageSizeLimit < 6400 && cachedImage != null) {
                return cachedImage;
            }
            CachedImage smallCachedImage = cachedImage;
            cachedImage = mediumImageCache.get(topImageIdAndScreenId);
            if (imageSizeLimit < 62500 && cachedImage != null) {
                if (imageSizeLimit < 6400) {
                    cachedImage = scaleDown(cachedImage, 6400);
                    smallImageCache.put(topImageIdAndScreenId, cachedImage);
                }
                return cachedImage;
            }
            CachedImage mediumCachedImage = cachedImage;
            cachedImage = bigImageCache.get(topImageIdAndScreenId);
            if (cachedImage != null) {
                if (imageSizeLimit < 62500) {
                    cachedImage = scaleDown(cachedImage, 62500);
                    mediumImageCache.put(topImageIdAndScreenId, cachedImage);
                    if (imageSizeLimit < 6400) {
                        cachedImage = scaleDown(cachedImage, 6400);
                        smallImageCache.put(topImageIdAndScreenId, cachedImage);
                    }
                }
                return cachedImage;
            } else {
                // With no big image, an unscaled medium image or, failing that, an unscaled small
                // image is returned as the best available; scaled copies in those tiers are passed
                // over, and the result is null.
                if (mediumCachedImage != null && !mediumCachedImage.isScaled()) {
                    return mediumCachedImage;
                } else if (smallCachedImage != null && !smallCachedImage.isScaled()) {
                    return smallCachedImage;
                }
            }
        } else {
            // smallest to biggest
            cachedImage = smallImageCache.get(topImageIdAndScreenId);
            if (cachedImage != null) {
                return cachedImage;
            }
            cachedImage = mediumImageCache.get(topImageIdAndScreenId);
            if (cachedImage != null) {
                return cachedImage;
            }
            cachedImage = bigImageCache.get(topImageIdAndScreenId);
            if (cachedImage != null) {
                return cachedImage;
            }
        }
        return null;
    }

    /**
     * Files the image in the tier that matches its own pixel count; for example, 300x300 = 90000
     * goes to the big tier. With addPreCachedScaledImages, downscaled copies also go to each
     * smaller tier. A small image is never copied elsewhere, and the bitmap must be non-null.
     */
    public final void addCachedImage(String topImageIdAndScreenId, CachedImage cachedImage,
            boolean addPreCachedScaledImages) {
        int imageSize = cachedImage.getBitmap().getWidth() * cachedImage.getBitmap().getHeight();
        if (imageSize >= 62500) {
            bigImageCache.put(topImageIdAndScreenId, cachedImage);
            if (addPreCachedScaledImages) {
                mediumImageCache.put(topImageIdAndScreenId, scaleDown(cachedImage, 62500));
                smallImageCache.put(topImageIdAndScreenId, scaleDown(cachedImage, 6400));
            }
        } else if (imageSize >= 6400) {
            mediumImageCache.put(topImageIdAndScreenId, cachedImage);
            if (addPreCachedScaledImages) {
                smallImageCache.put(topImageIdAndScreenId, scaleDown(cachedImage, 6400));
            }
        } else {
            smallImageCache.put(topImageIdAndScreenId, cachedImage);
        }
    }

    /**
     * Shrinks both sides by a power-of-two sample size derived from the ratio of side lengths. For
     * a 500x500 bitmap and limit 62500: sqrt(250000)/sqrt(62500) = 2, ceil keeps 2, highestOneBit
     * keeps 2, and the shift doubles it to 4, giving 125x125. The copy is marked scaled and is
     * given the original's header map; a null bitmap yields a scaled image with a null bitmap.
     */
    private static CachedImage scaleDown(CachedImage bigImage, int imageSizeLimit) {
        Bitmap scaledBitmap = null;
        Bitmap bitmap = bigImage.getBitmap();
        if (bitmap != null) {
            int sampleSize = (int) Math.round(Math.ceil(Math.sqrt((double) (bitmap.getWidth() * bitmap.getHeight()))
                    / Math.sqrt((double) imageSizeLimit)));
            sampleSize = Integer.highestOneBit(sampleSize) << 1;
            scaledBitmap = GraphicsFactory.createScaledBitmap(bitmap, bitmap.getWidth() / sampleSize,
                    bitmap.getHeight() / sampleSize, false);
        }

        return new CachedImage(scaledBitmap, bigImage.getHeaderValues(), true);
    }

    /*
     * Helper class for image caching
     */
    public static class CachedImage implements Serializable {

        private static final long serialVersionUID = -1030115958728079404L;
        /**
         * Written and read as PNG bytes by the writeObject and readObject hooks below.
         */
        private Bitmap bitmap;
        private HashMap<String, String> headerValues;
        /**
         * True for copies made by scaleDown; getCachedImage uses it to pass over copies when it
         * falls back to a smaller tier.
         */
        private boolean scaled;

        protected CachedImage() {
            // empty constructor for deserializer
        }

        public CachedImage(Bitmap bitmap, HashMap<String, String> headerValues, boolean scaled) {
            this.bitmap = bitmap;
            this.headerValues = headerValues;
            this.scaled = scaled;
        }

        public final Bitmap getBitmap() {
            return bitmap;
        }

        public final HashMap<String, String> getHeaderValues() {
            return headerValues;
        }

        public final boolean isScaled() {
            return scaled;
        }

        /**
         * Must read in the order writeObject wrote: the default fields first, then the PNG byte
         * array, which is decoded back into the bitmap.
         */
        private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
            ois.defaultReadObject();
            byte[] readBytes = (byte[]) ois.readObject();
            bitmap = GraphicsFactory.decodeBytes(readBytes);
        }

        /**
         * PNG is lossless, so a persisted image decodes back to the same pixels.
         */
        private void writeObject(ObjectOutputStream oos) throws IOException {
            oos.defaultWriteObject();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.Format.PNG, 100, baos);
            oos.writeObject(baos.toByteArray());
            baos.close();
        }

        @Override
        public String toString() {
            return ("Image: w=" + bitmap.getWidth() + " h=" + bitmap.getHeight() + (scaled ? " (scaled)" : ""));
        }
    }
}
