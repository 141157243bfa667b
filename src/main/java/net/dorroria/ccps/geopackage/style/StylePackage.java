/*
 * Holds the styles and images read for one named style set of one GeoPackage layer. Styles are
 * keyed by their id, and adding a style also records the attributes it refers to. Images are keyed
 * by image id and turned into Image objects on demand. Those images come either from the blob
 * table named after the package or from the stored path.
 */
package net.dorroria.ccps.geopackage.style;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageImageRetriever;
import net.dorroria.ccps.geopackage.ImageReference;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

/**
 * A group of available styles and possibly ranges from one layer in one GeoPackage file.
 */
public final class StylePackage
{

    public final String name;
    /**
     * Keyed by Style.getId(); adding a second style with the same id replaces the first.
     */
    public final Map<Long, Style> availableStyles;
    private final Map<Integer, ImageReference> availableImages;
    /**
     * Created empty here; nothing in this class adds to it.
     */
    public final Set<String> displayableAttributes;
    public final List<DynamicStyleExpression> dynamicStyleExpressions;
    /**
     * Union of the attributes of every style added through addAvailableStyle.
     */
    public final Set<String> referencedAttributes;

    public StylePackage(String name)
    {
        this.name = name;
        // The sizes are only starting capacities; the maps grow as needed.
        this.availableStyles = new HashMap<>(100);
        this.availableImages = new HashMap<>(100);
        this.displayableAttributes = new HashSet<>(5);
        this.dynamicStyleExpressions = new LinkedList<>();
        this.referencedAttributes = new HashSet<>();
    }

    public final void addAvailableStyle(Style style)
    {
        this.availableStyles.put(style.getId(), style);
        referencedAttributes.addAll(style.attributes);
    }

    public final Style getAvailableStyle(long id)
    {
        return this.availableStyles.get(id);
    }

    public final void addAvailableImage(ImageReference imgRef)
    {
        this.availableImages.put(imgRef.getImageID(), imgRef);
    }

    private ImageReference getAvailableImage(int id)
    {
        return this.availableImages.get(id);
    }

    public final Image getImageFromAvailableImage(int id, GeoPackage gpkg)
    {
        ImageReference imgRef = getAvailableImage(id);
        if (imgRef == null) {
            // An unknown id gives null, not an error.
            return null;
        } else if (imgRef.hasBlobData) {
            // Blob-backed images are read from the table "<name>_style_images" through its id,
            // path and data columns. Example: name "roads" and id 7 give table
            // "roads_style_images" with row key "7".
            ExternalUrl url = new ExternalUrl(GeoPackageImageRetriever.constructURI(gpkg, (name + "_style_images"),
                    "id", "path", "data", Integer.toString(id)));
            return new Image(url);
        } else {
            // Images without blob data are loaded from their stored path instead.
            ExternalUrl url = new ExternalUrl(imgRef.getImagePath(), false);
            return new Image(url);
        }
    }

    public final String getPathFromAvailableImage(int id)
    {
        ImageReference imgRef = getAvailableImage(id);
        return imgRef == null ? null : imgRef.getImagePath();
    }

}
