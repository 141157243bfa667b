/*
 * Converts map feature styles between a JSON object string and the Style structure, in both
 * directions, with each JSON key mapped to one Style field or setter. convert(String) parses with
 * org.json and fills a fresh Style, and convert(Style) builds a JSONObject from the Style's
 * getters and fields and serialises it. Both directions use the same key names, including a nested
 * featureShape object holding shapeType and shapeDef, so a Style written by one can be read back
 * by the other. JSON errors in either direction reach the caller through rethrow, which lets them
 * propagate without a throws clause.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.feature.shape.FeatureShape;
import net.dorroria.ccps.obj.panel.map.overlay.feature.shape.ManualDrawShape;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONStyleConverter {
    /**
     * Used only by the write path, to log a JSON error before it is rethrown.
     */
    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * Convert from JSON string to internal Style representation
     * @param jsonStyle The style in JSON string format
     * @return The style in its real underlying data structure
     */
    public static Style convert(String jsonStyle) {
        Style r = null;
        // Null input returns null; any other input, even an empty JSON object, yields a new Style
        // with collision detection switched on before any key is read.
        if (jsonStyle != null) {
            r = new Style();
            r.supportsCollisionDetection = true;
            try {
                // Keys are applied in two ways. String keys use optString(key, null), so an absent
                // key passes null to the setter. Number, boolean and id keys are guarded by has(),
                // so an absent key leaves the Style's own default untouched. For example
                // {"strokeWeight":2,"fillColor":"#ff0000"} calls setStrokeWeight(2.0) and
                // setFillColor("#ff0000"), passes null to setStrokeColor and the other string
                // setters, and skips every guarded key.
                JSONObject styleObj = new JSONObject(jsonStyle);
                r.setStrokeColor(styleObj.optString("strokeColor", null));
                // has() only tests presence: a key that is present but not numeric still reaches
                // the setter, with org.json's fallback of NaN from optDouble or 0 from optLong and
                // optInt.
                if (styleObj.has("strokeWeight"))
                    r.setStrokeWeight(styleObj.optDouble("strokeWeight"));
                if (styleObj.has("strokeOpacity"))
                    r.setStrokeOpacity(styleObj.optDouble("strokeOpacity"));
                r.setDashPattern(styleObj.optString("dashPattern", null));
                if (styleObj.has("linePattern"))
                    r.linePatternRefId = styleObj.optLong("linePattern");
                if (styleObj.has("allowOverlap"))
                    r.allowOverlap = styleObj.optBoolean("allowOverlap");
                if (styleObj.has("markerSpacing"))
                    r.setMarkerSpacing(styleObj.optString("markerSpacing"));
                if (styleObj.has("maxError"))
                    r.maxError = styleObj.optDouble("maxError");
                if (styleObj.has("markerPlacement"))
                    r.markerPlacement = styleObj.optString("markerPlacement");
                if (styleObj.has("markerOpacity"))
                    r.markerOpacity = styleObj.optDouble("markerOpacity");
                if (styleObj.has("markerFill"))
                    r.markerFill = styleObj.optString("markerFill");
                if (styleObj.has("markerStroke"))
                    r.markerStroke = styleObj.optString("markerStroke");
                if (styleObj.has("markerStrokeWidth"))
                    r.markerStrokeWidth = styleObj.optDouble("markerStrokeWidth");
                if (styleObj.has("markerStrokeOpacity"))
                    r.markerStrokeOpacity = styleObj.optDouble("markerStrokeOpacity");
                if (styleObj.has("markerWidth"))
                    r.markerWidth = styleObj.optDouble("markerWidth");
                if (styleObj.has("markerHeight"))
                    r.markerHeight = styleObj.optDouble("markerHeight");
                if (styleObj.has("ignorePlacement"))
                    r.ignorePlacement = styleObj.optBoolean("ignorePlacement");
                // The JSON key lineOffset maps to linePatternOffset, and convert(Style) writes
                // that field back under the same key.
                if (styleObj.has("lineOffset"))
                    r.linePatternOffset = styleObj.optInt("lineOffset");                
                r.setStrokeJoin(styleObj.optString("strokeJoin", null));
                r.setStrokeCap(styleObj.optString("strokeCap", null));
                r.setFillColor(styleObj.optString("fillColor", null));
                if (styleObj.has("fillOpacity"))
                    r.setFillOpacity(styleObj.optDouble("fillOpacity"));
                if (styleObj.has("fillPattern"))
                    r.fillPatternRefId = styleObj.optLong("fillPattern");
                // The key is spelled textColour here and in convert(Style), while the setter is
                // setTextColor; both directions must change together to keep round trips working.
                r.setTextColor(styleObj.optString("textColour", null));
                if (styleObj.has("textOpacity"))
                    r.setTextOpacity(styleObj.optDouble("textOpacity"));
                if (styleObj.has("deltaX"))
                    r.setDeltaX(styleObj.optInt("deltaX"));
                if (styleObj.has("deltaY"))
                    r.setDeltaY(styleObj.optInt("deltaY"));
                r.setVerticalAlignment(styleObj.optString("verticalAlignment", null));
                r.setHorizontalAlignment(styleObj.optString("horizontalAlignment", null));
                r.setFontFamily(styleObj.optString("fontFamily", null));
                if (styleObj.has("fontSize"))
                    r.setFontSize(styleObj.optString("fontSize"));
                r.setHaloColour(styleObj.optString("haloColour", null));
                if (styleObj.has("haloRadius"))
                    r.setHaloRadius(styleObj.optDouble("haloRadius"));
                if (styleObj.has("wrapWidth"))
                    r.setWrapWidth(styleObj.optDouble("wrapWidth"));
                r.setTextTransform(styleObj.optString("textTransform", null));
                r.setTextPlacement(styleObj.optString("textPlacement", null));
                if (styleObj.has("textSpacing"))
                    r.setTextSpacing(styleObj.optDouble("textSpacing"));
                r.setLabelExpression(styleObj.optString("labelExpression", null));
                if (styleObj.has("image"))
                    r.imageRefId = styleObj.optLong("image");
                if (styleObj.has("imageOpacity"))
                    r.imageOpacity = styleObj.optDouble("imageOpacity");
                if (styleObj.has("imageScale"))
                    r.setImageScale(styleObj.optDouble("imageScale"));
                // Unlike the other string keys, rotation is set whether or not the key is present,
                // because optString is called here without a null default.
                r.setRotation(styleObj.optString("rotation"));
                // featureShape must be a JSON object, or getJSONObject throws. Only shapeType
                // "manual" builds a shape: a ManualDrawShape filled from the shapeDef object,
                // which must then be present. A missing or different shapeType stores null as the
                // feature shape.
                if (styleObj.has("featureShape")) {
                    JSONObject jsonObject = styleObj.getJSONObject("featureShape");
                    ManualDrawShape shape = null;
                    if (jsonObject.has("shapeType")) {
                        if ("manual".equals(jsonObject.getString("shapeType"))) {
                            shape = new ManualDrawShape();
                        }
                        if (shape != null) {
                            shape.populateFromJsonObject(jsonObject.getJSONObject("shapeDef"));
                        }
                    }
                    r.featureShape = shape;
                }
            } catch (JSONException e) {
                // pass JSON errors on to the caller unchecked
                throw JSONStyleConverter.<RuntimeException>rethrow(e);
            }
        }
        return r;
    }


    /**
     * Convert from internal format Style to JSON
     * @param s The Style simple struct
     * @return The equivalent style in JSON format as a String
     */
    public static String convert(Style s) {
        // Mirrors convert(String). putOpt skips any key whose value is null, so unset getters and
        // fields produce no key and read back as absent.
        JSONObject styleObj = new JSONObject();
        try {
            styleObj.putOpt("strokeColor", s.getStrokeColor());
            styleObj.putOpt("strokeWeight", s.getStrokeWeight());
            styleObj.putOpt("strokeOpacity", s.getStrokeOpacity());
            // The dash pattern is written in the string form given by getDashPatternString, which
            // is the form convert(String) passes to setDashPattern.
            styleObj.putOpt("dashPattern", s.getDashPatternString());
            styleObj.putOpt("linePattern", s.linePatternRefId);
            styleObj.putOpt("allowOverlap", s.allowOverlap);
            styleObj.putOpt("ignorePlacement", s.ignorePlacement);
            styleObj.putOpt("markerSpacing", s.markerSpacing);
            styleObj.putOpt("maxError", s.maxError);
            styleObj.putOpt("markerPlacement", s.markerPlacement);
            styleObj.putOpt("markerOpacity", s.markerOpacity);
            styleObj.putOpt("markerFill", s.markerFill);
            styleObj.putOpt("markerStroke", s.markerStroke);
            styleObj.putOpt("markerStrokeWidth", s.markerStrokeWidth);
            styleObj.putOpt("markerStrokeOpacity", s.markerStrokeOpacity);
            styleObj.putOpt("markerWidth", s.markerWidth);
            styleObj.putOpt("markerHeight", s.markerHeight);
            styleObj.putOpt("lineOffset", s.linePatternOffset);
            styleObj.putOpt("strokeJoin", s.getStrokeJoin());
            styleObj.putOpt("strokeCap", s.getStrokeCap());
            styleObj.putOpt("fillColor", s.getFillColor());
            styleObj.putOpt("fillOpacity", s.getFillOpacity());
            styleObj.putOpt("fillPattern", s.fillPatternRefId);
            styleObj.putOpt("textColour", s.getTextColor());
            styleObj.putOpt("textOpacity", s.getTextOpacity());
            styleObj.putOpt("deltaX", s.getDeltaX());
            styleObj.putOpt("deltaY", s.getDeltaY());
            styleObj.putOpt("verticalAlignment", s.getVerticalAlignment());
            styleObj.putOpt("horizontalAlignment", s.getHorizontalAlignment());
            styleObj.putOpt("fontFamily", s.getFontFamily());
            styleObj.putOpt("fontSize", s.getFontSize());
            styleObj.putOpt("haloColour", s.getHaloColour());
            styleObj.putOpt("haloRadius", s.getHaloRadius());
            styleObj.putOpt("wrapWidth", s.getWrapWidth());
            styleObj.putOpt("textTransform", s.getTextTransform());
            styleObj.putOpt("textPlacement", s.getTextPlacement());
            styleObj.putOpt("textSpacing", s.getTextSpacing());
            styleObj.putOpt("labelExpression", s.getLabelExpression());
            styleObj.putOpt("image", s.imageRefId);
            styleObj.putOpt("imageOpacity", s.getImageOpacity());
            styleObj.putOpt("imageScale", s.getImageScale());
            styleObj.putOpt("rotation", s.rotation);
            // A shape of any class other than ManualDrawShape is still written with its shapeDef,
            // but without a shapeType. convert(String) reads such an object back as no shape.
            if (s.featureShape != null) {
                FeatureShape shape = s.featureShape;
                JSONObject shapeObj = new JSONObject();
                if (shape instanceof ManualDrawShape) {
                    shapeObj.put("shapeType", "manual");
                }
                shapeObj.put("shapeDef", shape.toJsonObject());
                styleObj.put("featureShape", shapeObj);
            }
        } catch (JSONException e) {
            // A JSONException, such as putOpt rejecting a NaN or infinite double, stops writing at
            // that key and is passed on to the caller unchecked.
            LOG.error(JSONStyleConverter.class, e.getMessage(), e);
            throw JSONStyleConverter.<RuntimeException>rethrow(e);
        }
        return styleObj.toString();
    }

    /**
     * Rethrows any Throwable unchanged. Callers fix T as RuntimeException, and the cast to T is
     * erased at run time and checks nothing, so the original exception leaves this method whether
     * or not its type is checked. The RuntimeException return value is never produced; it exists
     * so callers can write throw rethrow(e) and the compiler sees that path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
