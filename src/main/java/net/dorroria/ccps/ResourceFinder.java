package net.dorroria.ccps;

import android.content.ContentResolver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.io.InputStream;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.Resource;

/**
 * Static helpers that locate drawables and resource identifiers inside the package registered
 * through registerResourcePackage.
 */
public class ResourceFinder {

    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * the package where compuslt application resources can be found for the current profile
     */
    private static String resourcePackage = null;


    /**
     * Constructs a resource Uri in the form of: <br> android.resource://package/drawable/<strong>resourcename
     * <strong><br> The passed in resourceName can have a file extension on it I.E. filename.png but snips of string
     * starting at the "." and after are removed
     */
    public static Uri buildResourceUriStripExtension(String resourceName) {
        // if the image has a file extension, strip it off before we build the
        // resource path name.
        String fileName = resourceName;
        // Cuts at the first dot, so "icon.small.png" becomes "icon", not "icon.small".
        if (resourceName.indexOf(".") != -1) {
            fileName = resourceName.substring(0, resourceName.indexOf("."));
        }

        // The URI uses whatever package is registered, so registerResourcePackage must run before
        // any lookup.
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + resourcePackage + "/drawable/" + fileName);
    }

    /**
     * Delegate to locate the resource knowing the app specifics of the locating account
     *
     * @return the proper compuslt resource id OR 0 if nothing could be found
     */
    public static int getIdentifier(String resourceName, String resouceType) {
        // Android returns 0 when no resource matches this name and type in the registered package.
        return ActivityRegistry.getCurrentInstance().getResources().getIdentifier(resourceName, resouceType,
                resourcePackage);
    }

    /**
     * registers a global app package for compuslt resources
     */
    public static void registerResourcePackage(String resourcePackage) {
        // Global for the whole process; a later call replaces the package for every subsequent
        // lookup.
        ResourceFinder.resourcePackage = resourcePackage;
    }


    /**
     * uses the value of the passed in resource for the given component to locate the proper file resource. Delegates
     * to buildResourceUriStripExtension then getDrawableFromResource(Uri, boolean)
     */
    public static Drawable getDrawableFromResource(Object self, Resource resouce, boolean useImageViewAutoScale) {
        return getDrawableFromResource(buildResourceUriStripExtension(resouce.getValue(self)), useImageViewAutoScale);
    }


    /**
     * Locates a drawable resource in android using a specified Uri. Prepares that drawable resource for application in
     * either an image view (controlled scaling) or single use general drawable use
     *
     * @param uri                   to resource, this resource should represent an image that is contained locally to the device
     * @param useImageViewAutoScale to prepare the drawable for image view usage
     */
    public static Drawable getDrawableFromResource(Uri uri, boolean useImageViewAutoScale) {
        Drawable imageDrawable = null;

        // Here the drawable comes from a throwaway ImageView with zero padding, adjusted bounds
        // and CENTER_INSIDE, so the view does the decoding and scaling.
        if (useImageViewAutoScale) {
            // use the imageview auto scaling this heavy handed mechanism is
            // necessary
            ImageView imageView = new ImageView(ActivityRegistry.getCurrentInstance());
            imageView.setPadding(0, 0, 0, 0);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ScaleType.CENTER_INSIDE);

            imageView.setImageURI(uri);

            imageDrawable = imageView.getDrawable();
        } else {
            // simply create the drawable from the image uri
            String scheme = uri.getScheme();
            // android.resource URIs can only be read through the ContentResolver; any other URI
            // string is handed to createFromPath as a file path.
            if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
                try (InputStream in = ActivityRegistry.getCurrentInstance()
                        .getContentResolver().openInputStream(uri)) {
                    imageDrawable = Drawable.createFromStream(in, null);
                } catch (Exception e) {
                    LOG.warn(ResourceFinder.class, "Unable to open content: " + uri, e);
                }
            } else {
                imageDrawable = Drawable.createFromPath(uri.toString());
            }

            // Both decoding routes can end in null; the caller gets that null, and only the log
            // records the failure.
            if (imageDrawable == null) {
                LOG.warn(ResourceFinder.class, "getDrawableFromUri failed on bad bitmap uri: " + uri);
            }
        }

        return imageDrawable;
    }
}
