/*
 * Keeps a script-managed set of features for a map overlay and hands out a copy of them on each
 * fetch. Adding and removing features calls invalidateOverlay; moveFeatureToTop only reorders the
 * set. A function id set by setFeatureSelectedFunction is stamped onto function-select features as
 * they are added, so it affects only features added afterwards.
 */
package net.dorroria.ccps.obj.panel.map.overlay.generic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeaturesOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FunctionSelectFeature;

public class GenericFeatureOverlay extends FeaturesOverlay<DisplayableFeature> {

    /**
     * The LinkedHashSet keeps insertion order, which moveFeatureToTop changes, and adding a
     * feature already present leaves it where it is.
     */
    public Set<DisplayableFeature> features = Collections.synchronizedSet(new LinkedHashSet<DisplayableFeature>());

    private String featuredSelectedFunctionId;

    private Image icon;

    @Override
    public Collection<DisplayableFeature> fetchFeatures(MapViewport viewport, boolean cached, boolean uncacheable) {
        Collection<DisplayableFeature> ret = null;
        // Copying while holding the set's lock keeps concurrent adds and removes from breaking the
        // iteration; an empty set gives null rather than an empty list.
        synchronized (features) {
            if (features.size() > 0) {
                ret = new ArrayList<DisplayableFeature>(features);
            }
        }
        return ret;
    }

    @Override
    public final boolean clipFeaturesAtMapBounds() {
        return false;
    }

    @ScriptCallable
    public void moveFeatureToTop(DisplayableFeature feature) {
        // Removing and re-adding places the feature last in iteration order; a feature not in the
        // set is not added.
        if (features.remove(feature)) {
            features.add(feature);
        }
    }

    @ScriptCallable
    public void addFeature(DisplayableFeature feature) {
        addFeatures(Arrays.asList(feature));
    }

    @ScriptCallable
    public void addFeatures(List<DisplayableFeature> features) {
        if (features != null) {
            if (featuredSelectedFunctionId != null) {
                for (DisplayableFeature feature : features) {
                    if (feature instanceof FunctionSelectFeature) {
                        ((FunctionSelectFeature<?>)feature).setFeatureSelectedFunction(featuredSelectedFunctionId);
                    }
                }
            }
            // The parameter shadows the field, hence this.features; a null list still invalidates
            // the overlay.
            this.features.addAll(features);
        }
        invalidateOverlay();
    }

    @ScriptCallable
    public void removeFeature(DisplayableFeature feature) {
        features.remove(feature);
        invalidateOverlay();
    }

    @ScriptCallable
    public void removeFeatures(List<DisplayableFeature> features) {
        this.features.removeAll(features);
        invalidateOverlay();
    }

    @ScriptCallable
    public void removeAllFeatures() {
        features.clear();
        invalidateOverlay();
    }

    @ScriptCallable
    public void setFeatureSelectedFunction(String functionId) {
        // Features already in the set keep the function they had.
        this.featuredSelectedFunctionId = functionId;
    }

    @Override
    @ScriptCallable
    public Image getIcon() {
        if (icon != null) {
            return icon;
        }
        else {
            return super.getIcon();
        }
    }

    @ScriptCallable
    public void setIconResource(String resourceName) {
        // From now on getIcon returns this image instead of the inherited icon.
        icon = new Image(new Resource(resourceName));
    }

    @Override
    @ScriptCallable
    public boolean isIdentifiable() {
        return true;
    }

}
