/*
 * Turns a slash-separated path such as "Layers/Roads[not Roads]" into PathValue segments, then
 * walks a tree of view overlays, matching one segment per level against each overlay's view column
 * and, optionally, its layer name. When the last segment matches, the overlay is enabled or
 * disabled according to visible. An overlay is skipped if an attached "user" database already
 * lists it in service_layers. The path must be set through the two-argument constructor before
 * enableMatched is called.
 */
package net.dorroria.ccps.geopackage.views;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.geopackage.layers.GeoPackageViewOverlay;
import net.dorroria.ccps.obj.datamodel.DataModel;
import net.dorroria.ccps.script.SQL;

/**
 * Class to handle the various features of a GeoPackage TOC definition view visibility
 * and evaluate its visibility using its path and/or value.
 */
public final class ViewVisibility {
    /**
     * View visibility path.
     */
    private String path;

    /**
     * View visibility value.
     */
    private boolean visible = true;

    /**
     * Path to enforce.
     */
    private List<PathValue> pathValues;

    /**
     * No-argument constructor.
     */
    public ViewVisibility() {
    }

    /**
     * Two-argument constructor.
     * @param path The view visibility path.
     * @param visible The visibility to apply to matched views.
     */
    public ViewVisibility(String path, boolean visible) {
        this.path = path;
        this.visible = visible;
    }

    /**
     * Recursively enable matching views of this path.
     */
    public final void enableMatched(GeoPackageViewOverlay viewOverlay, int offset) {
        // Segments are parsed on the first call only and then cached, so recursive calls reuse the
        // same list.
        if (pathValues == null) {
            pathValues = new ArrayList<>();
            for (String subPath : path.split("/")) {
                // Empty pieces from leading or doubled slashes are dropped, so "/Layers//Roads"
                // yields two segments.
                if (!subPath.isEmpty()) {
                    if (subPath.contains("[")) {
                        // For "Layers[not Roads]" this gives "Layers" and "not Roads]"; removing
                        // "]" and the "not " prefix leaves value "Roads" with expression "not".
                        String[] split = subPath.split("\\[");
                        String value = split[1].replace("]", "");
                        String expression = null;
                        if (value.contains("not ")) {
                            expression = "not";
                            value = value.replace("not ", "");
                        }
                        pathValues.add(new PathValue(split[0], value, expression));
                    } else
                        pathValues.add(new PathValue(subPath, null, null));
                }
            }
        }

        // offset picks the segment for this overlay's depth, and each step down into children adds
        // one.
        final PathValue pathValue = pathValues.get(offset);
        int nextOffset = offset + 1;

        final Object[] id = {viewOverlay.getUniqueIdentifier()};

        if (viewOverlay.getView().column.equalsIgnoreCase(pathValue.path)) {
            String layerName = viewOverlay.getLayerName();
            boolean process;
            // A segment without brackets matches any layer name.
            if (pathValue.value == null)
                process = true;
            else if ("not".equalsIgnoreCase(pathValue.expression)) {
                process = !layerName.equals(pathValue.value);
            } else {
                process = layerName.equals(pathValue.value);
            }
            if (process) {
                // After the final segment, only this overlay changes; otherwise matching continues
                // in its children. A non-matching overlay stops the descent.
                if (nextOffset == pathValues.size()) {
                    DataModel dataModel = DataModel.getInstance();
                    if (dataModel.isDatabaseAttached("user")) {
                        Integer exists = SQL.selectInteger(
                                "SELECT 1 FROM user.service_layers WHERE " +
                                        "service_endpoint = 'GEOPACKAGE' AND layer_name = ?", id);
                        // The overlay is left as it is when a GEOPACKAGE row for its identifier
                        // already exists.
                        if (exists == null)
                            viewOverlay.setEnabled(visible);
                    } else {
                        viewOverlay.setEnabled(visible);
                    }
                } else {
                    for (GeoPackageViewOverlay childView : viewOverlay.getViewChildren()) {
                        enableMatched(childView, nextOffset);
                    }
                }
            }
        }

    }
}
