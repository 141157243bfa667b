/*
 * Style holds the rendering settings for a map feature: stroke, dash and line pattern, fill, label
 * text, image, marker and placement values, plus an optional list of nested sub-styles. Nearly
 * every property is a nullable wrapper or reference where null means "not set", so merge can layer
 * one style over another by copying only the values the other style sets, and the copy constructor
 * is built on merge. Most string setters also record any value written as "[name]" in the
 * attributes set. The feature-aware getters for text colour, font size and rotation run the stored
 * string through FeatureRenderer.evaluateExpression for GeoPackageFeature instances and fall back
 * to the raw string. equals and hashCode compare the visual properties, with images matched by
 * path when the paths agree.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.overlay.feature.shape.FeatureShape;

/**
 * Fields sit next to their accessors rather than at the top, and many are public or
 * package-private; assigning those fields directly skips the setters, so bracketed values written
 * that way are not added to attributes.
 */
public final class Style {

    /**
     * Only getId and setId touch id; merge, equals and hashCode ignore it, so two styles with
     * different ids can still compare equal.
     */
    private Long id;
    
    /**
     * merge copies image when the other style's image is non-null, and equals compares it unless
     * both styles carry the same imagePath.
     */
    public Image image;
    /**
     * imagePath is read only by equals, where matching non-null paths let two styles count as
     * equal without comparing their Image objects.
     */
    public String imagePath;
    /**
     * merge, equals and hashCode never read imageRefId, so it is not carried across by the copy
     * constructor.
     */
    public Long imageRefId;
    /**
     * imageOpacity has no setter here; it is written directly and copied by merge when non-null.
     */
    public Double imageOpacity;
    /**
     * merge ORs this flag, so once a merged style sets it to true, later merges cannot turn it
     * back to false.
     */
    public boolean renderStrokeInside = false;
    /**
     * Names collected by addReferencedAttribute, stored without their brackets; the set drops
     * duplicates, and setters only add to it, so replacing "[a]" with "[b]" leaves both "a" and
     * "b" recorded.
     */
    public Set<String> attributes = new HashSet<>();

    /**
     * Leaves every nullable property null, renderStrokeInside false, supportsCollisionDetection
     * true and subStyles null.
     */
    public Style() {
    }

    /**
     * Assigns the fields directly instead of calling the setters, so a bracketed strokeColor or
     * fillColor given here is not added to attributes.
     */
    public Style(final String strokeColor, final Double strokeOpacity, final Double strokeWeight, final String fillColor, final Double fillOpacity) {
        this.strokeColor = strokeColor;
        this.strokeOpacity = strokeOpacity;
        this.strokeWeight = strokeWeight;
        this.fillColor = fillColor;
        this.fillOpacity = fillOpacity;

    }

    /**
     * Sets only the image; all other properties stay unset.
     */
    public Style(final Image image) {
        this.image = image;
    }
    
    /**
     * Starts from an empty style and merges the other in, so only properties that merge copies are
     * carried over; id, the path and reference-id fields, linePatternOffset, markerHeight and
     * attributes are not. Sub-style objects and the dash pattern array are shared with the source,
     * not duplicated.
     */
    public Style(final Style other) {
        this();
        merge(other);
    }

    @ScriptCallable
    public Long getId() {
        return id;
    }
    
    @ScriptCallable
    public void setId(final Long id) {
        this.id = id;
    }
    
    // Image characteristics
    @ScriptCallable
    public Image getImage() {
        return image;
    }

    @ScriptCallable
    public Double getImageOpacity() {
        return imageOpacity;
    }
    
    // Stroke characteristics
    private String strokeColor;

    @ScriptCallable
    public String getStrokeColor() {
        return strokeColor;
    }

    /**
     * Records a bracketed value such as "[colour]" as the attribute "colour", while the stored
     * strokeColor keeps its brackets.
     */
    @ScriptCallable
    public void setStrokeColor(String strokeColor) {
        addReferencedAttribute(strokeColor);
        this.strokeColor = strokeColor;
    }

    private Double strokeOpacity;

    @ScriptCallable
    public Double getStrokeOpacity() {
        return strokeOpacity;
    }

    @ScriptCallable
    public void setStrokeOpacity(Double strokeOpacity) {
        this.strokeOpacity = strokeOpacity;
    }

    private Double strokeWeight;

    @ScriptCallable
    public Double getStrokeWeight() {
        return strokeWeight;
    }

    @ScriptCallable
    public void setStrokeWeight(Double strokeWeight) {
        this.strokeWeight = strokeWeight;
    }

    /**
     * Dash lengths as parsed by setDashPattern; null or an empty array means no dash pattern,
     * which getDashPatternString reports as null.
     */
    private float[] dashPattern;
    private Image linePattern;
    /**
     * linePatternPath is read only by equals, which skips comparing linePattern when both styles
     * share the same non-null path.
     */
    public String linePatternPath;
    public Long linePatternRefId;
    /**
     * linePatternOffset takes part in equals and hashCode but merge does not copy it.
     */
    public Integer linePatternOffset;

    @ScriptCallable
    public float[] getDashPattern() {
        return dashPattern;
    }

    /**
     * Joins the lengths with commas and no spaces using float-to-string conversion, so whole
     * numbers gain ".0": {4, 2} becomes "4.0,2.0". Returns null rather than an empty string when
     * there is no pattern.
     */
    public String getDashPatternString() {
        if (dashPattern == null || dashPattern.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (float f : dashPattern) {
            // Adds a comma only once something has already been written, so there is no leading or
            // trailing separator.
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(f);
        }
        return sb.toString();
    }

    /**
     * Splits on commas and parses each piece; Float.parseFloat ignores surrounding whitespace, and
     * any piece that still fails to parse becomes 1. For example "5, x,2" gives {5.0, 1.0, 2.0}.
     * String.split drops trailing empty pieces, so "4,2," gives {4.0, 2.0}, while "" yields one
     * empty piece and so {1.0}. A null pattern clears the dash pattern.
     */
    @ScriptCallable
    public void setDashPattern(String pattern) {
        if (pattern != null) {
            String [] pieces = pattern.split(",");
            float [] pat = new float[pieces.length];
            for (int i = 0; i < pieces.length; i++) {
                try {
                	pat[i] = Float.parseFloat(pieces[i]);
                } catch (NumberFormatException e) {
                	pat[i] = 1;
                }
            }
            dashPattern = pat;
        } else {
            dashPattern = null;
        }
    }

    /**
     * Stores the caller's array itself, so later changes to that array show up in this style.
     */
    @ScriptCallable
    public void setDashPattern(float[] dashPattern) {
        this.dashPattern = dashPattern;
    }

    @ScriptCallable
    public Image getLinePattern() {
        return linePattern;
    }

    @ScriptCallable
    public void setLinePattern(Image linePattern) {
        this.linePattern = linePattern;
    }

    private String strokeJoin;

    @ScriptCallable
    public String getStrokeJoin() {
        return strokeJoin;
    }

    @ScriptCallable
    public void setStrokeJoin(String strokeJoin) {
        // Bracketed join values are recorded as attribute names like the other string setters.
        addReferencedAttribute(strokeJoin);
        this.strokeJoin = strokeJoin;
    }

    private String strokeCap;

    @ScriptCallable
    public String getStrokeCap() {
        return strokeCap;
    }

    @ScriptCallable
    public void setStrokeCap(String strokeCap) {
        addReferencedAttribute(strokeCap);
        this.strokeCap = strokeCap;
    }

    // Fill characteristics
    private String fillColor;

    @ScriptCallable
    public String getFillColor() {
        return fillColor;
    }

    @ScriptCallable
    public void setFillColor(String fillColor) {
        addReferencedAttribute(fillColor);
        this.fillColor = fillColor;
    }

    private Double fillOpacity;

    @ScriptCallable
    public Double getFillOpacity() {
        return fillOpacity;
    }

    @ScriptCallable
    public void setFillOpacity(Double fillOpacity) {
        this.fillOpacity = fillOpacity;
    }

    /**
     * merge copies fillPattern when set, and equals compares it unless both styles share the same
     * non-null fillPatternPath.
     */
    private Image fillPattern;
    /**
     * Private and written only through setFillPatternPath; equals is its sole reader.
     */
    private String fillPatternPath;
    /**
     * fillPatternRefId is not copied by merge and is not part of equals or hashCode.
     */
    public Long fillPatternRefId;

    @ScriptCallable
    public Image getFillPattern() {
        return fillPattern;
    }

    @ScriptCallable
    public void setFillPattern(Image fillPattern) {
        this.fillPattern = fillPattern;
    }

    /**
     * Records a bracketed path as an attribute name before storing it.
     */
    public void setFillPatternPath(String fillPatternPath) {
        addReferencedAttribute(fillPatternPath);
        this.fillPatternPath = fillPatternPath;
    }

    // Text
    private String textColor;

    @ScriptCallable
    public String getTextColor() {
        return textColor;
    }

    /**
     * Returns null when no text colour is set. For a GeoPackageFeature the stored string is
     * evaluated against that feature; any other feature, including null, gets the raw string.
     */
    public String getTextColor(final Feature feature) {
        if (textColor == null) {
            return null;
        }
        String result;
        if (feature instanceof GeoPackageFeature) {
        	result = FeatureRenderer.evaluateExpression(textColor, (GeoPackageFeature)feature, this);
        } else {
        	result = textColor;
        }
        // An evaluation that yields null or only whitespace falls back to the unevaluated string,
        // so callers get null only when nothing is set.
        if (result == null || result.trim().equals("")) {
        	result = textColor;
        }
        return result;
    }

    @ScriptCallable
    public void setTextColor(String textColor) {
        addReferencedAttribute(textColor);
        this.textColor = textColor;
    }
    
    // If an optional style token is bound to an attribute, add it to the list
    private void addReferencedAttribute(String attribute) {
        if (attribute != null && attribute.startsWith("[") && attribute.endsWith("]")) {
        	attributes.add(attribute.replace("[", "").replace("]", ""));
        }
    }

    private String verticalAlignment;

    @ScriptCallable
    public String getVerticalAlignment() {
        return verticalAlignment;
    }

    /**
     * Matches case-sensitively, so "center" or a bracketed attribute reference yields null, the
     * same as an unset alignment.
     */
    public Paint.Align getVAlign() {
        Paint.Align vAlign;
        if ("Center".equals(verticalAlignment)) {
            vAlign = Paint.Align.CENTER;
        } else if ("Top".equals(verticalAlignment)) {
            vAlign = Paint.Align.TOP;
        } else if ("Bottom".equals(verticalAlignment)) {
            vAlign = Paint.Align.BOTTOM;
        } else {
            vAlign = null;
        }
        return vAlign;
    }

    @ScriptCallable
    public void setVerticalAlignment(final String verticalAlignment) {
        addReferencedAttribute(verticalAlignment);
        this.verticalAlignment = verticalAlignment;
    }

    private String horizontalAlignment;

    @ScriptCallable
    public String getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /**
     * Same case-sensitive matching as getVAlign, with "Left" and "Right" in place of "Top" and
     * "Bottom"; any other value gives null.
     */
    public Paint.Align getHAlign() {
        Paint.Align hAlign;
        if ("Center".equals(horizontalAlignment)) {
            hAlign = Paint.Align.CENTER;
        } else if ("Left".equals(horizontalAlignment)) {
            hAlign = Paint.Align.LEFT;
        } else if ("Right".equals(horizontalAlignment)) {
            hAlign = Paint.Align.RIGHT;
        } else {
            hAlign = null;
        }
        return hAlign;
    }
    
    @ScriptCallable
    public void setHorizontalAlignment(final String horizontalAlignment) {
        addReferencedAttribute(horizontalAlignment);
        this.horizontalAlignment = horizontalAlignment;
    }

    private Double textOpacity;

    @ScriptCallable
    public Double getTextOpacity() {
        return textOpacity;
    }

    @ScriptCallable
    public void setTextOpacity(Double textOpacity) {
        this.textOpacity = textOpacity;
    }

    private Integer deltaX;

    @ScriptCallable
    public Integer getDeltaX() {
        return deltaX;
    }

    @ScriptCallable
    public void setDeltaX(Integer deltaX) {
        this.deltaX = deltaX;
    }

    private Integer deltaY;

    @ScriptCallable
    public Integer getDeltaY() {
        return deltaY;
    }

    @ScriptCallable
    public void setDeltaY(Integer deltaY) {
        this.deltaY = deltaY;
    }

    private String fontFamily;

    @ScriptCallable
    public String getFontFamily() {
        return fontFamily;
    }

    @ScriptCallable
    public void setFontFamily(String fontFamily) {
        addReferencedAttribute(fontFamily);
        this.fontFamily = fontFamily;
    }

    private String fontSize;

    @ScriptCallable
    public String getFontSize() {
        return fontSize;
    }

    /**
     * Same evaluation and fallback as getTextColor(Feature): null when unset, evaluated for a
     * GeoPackageFeature, and the raw string when the result is null or blank.
     */
    public String getFontSize(final Feature feature) {
        if (fontSize == null) {
            return null;
        }
        String result;
        if (feature instanceof GeoPackageFeature) {
        	result = FeatureRenderer.evaluateExpression(fontSize, (GeoPackageFeature)feature, this);
        } else {
        	result = fontSize;
        }
        if (result == null || result.trim().equals("")) {
        	result = fontSize;
        }
        return result;
    }
    
    @ScriptCallable
    public void setFontSize(String fontSize) {
        addReferencedAttribute(fontSize);
        this.fontSize = fontSize;
    }

    private String haloColour;

    @ScriptCallable
    public String getHaloColour() {
        return haloColour;
    }

    @ScriptCallable
    public void setHaloColour(String haloColour) {
        addReferencedAttribute(haloColour);
        this.haloColour = haloColour;
    }

    private Double haloRadius;

    @ScriptCallable
    public Double getHaloRadius() {
        return haloRadius;
    }

    @ScriptCallable
    public void setHaloRadius(Double haloRadius) {
        this.haloRadius = haloRadius;
    }

    private Double wrapWidth;
    private String labelExpression;
    private String textTransform;
    private String textPlacement;

    private Double textSpacing;

    /**
     * Package-private; merge overwrites it unconditionally, even with null, and equals compares it
     * while hashCode leaves it out.
     */
    FeatureShape featureShape;
    
    @ScriptCallable
    public String getLabelExpression() {
        return labelExpression;
    }

    @ScriptCallable
    public Double getWrapWidth() {
        return wrapWidth;
    }

    @ScriptCallable
    public void setWrapWidth(Double wrapWidth) {
        this.wrapWidth = wrapWidth;
    }

    @ScriptCallable
    public String getTextTransform() {
        return textTransform;
    }

    @ScriptCallable
    public void setTextTransform(String textTransform) {
        // Unlike most string setters, this one does not record bracketed values in attributes.
        this.textTransform = textTransform;
    }

    @ScriptCallable
    public String getTextPlacement() {
        return textPlacement;
    }

    @ScriptCallable
    public void setTextPlacement(String textPlacement) {
        // Records a bracketed placement value as an attribute name.
        addReferencedAttribute(textPlacement);
        this.textPlacement = textPlacement;
    }

    @ScriptCallable
    public Double getTextSpacing() {
        return textSpacing;
    }

    @ScriptCallable
    public void setTextSpacing(Double spacing) {
        this.textSpacing = spacing;
    }

    /**
     * The label expression is stored as given and is not scanned for a bracketed attribute
     * reference.
     */
    @ScriptCallable
    public void setLabelExpression(final String expression) {
        this.labelExpression = expression;
    }

    /**
     * Public and holding a string, so it may be a literal or an expression that getRotation
     * evaluates per feature.
     */
    public String rotation;

    /**
     * Follows the same path as getTextColor(Feature): null when unset, evaluated only for a
     * GeoPackageFeature, and the raw string when evaluation yields null or blank.
     */
    public String getRotation(final Feature feature) {
        if (rotation == null) {
            return null;
        }
        String result;
        if (feature instanceof GeoPackageFeature) {
        	result =  FeatureRenderer.evaluateExpression(rotation, (GeoPackageFeature)feature, this);
        } else {
        	result =  rotation;
        }
        if (result == null || result.trim().equals("")) {
        	result = rotation;
        }
        return result;
    }
    
    /**
     * Unlike most setters here it is not script-callable, but it still records a bracketed
     * rotation as an attribute name.
     */
    public void setRotation(String rotation) {
    	addReferencedAttribute(rotation);
        this.rotation = rotation;
    }

    private Double imageScale;

    @ScriptCallable
    public Double getImageScale() {
        return imageScale;
    }

    @ScriptCallable
    public void setImageScale(Double scale) {
        this.imageScale = scale;
    }
    
    /**
     * Public and writable directly, but setPriority is the route that also updates
     * supportsCollisionDetection.
     */
    public Integer priority;

    /**
     * Starts true and is set false by setPriority(0); nothing shown sets it back to true except
     * merge, which copies it only together with a non-null priority.
     */
    public boolean supportsCollisionDetection = true;

    /**
     * A three-state Boolean so null can mean "not set" for merge; it is not part of equals or
     * hashCode.
     */
    Boolean allowOverlap;

    /**
     * Three-state like allowOverlap; unlike allowOverlap, it is compared by equals and hashed.
     */
    Boolean ignorePlacement;

    // Markers
    String markerFill;
    /**
     * markerHeight is compared and hashed but not copied by merge.
     */
    Double markerHeight;
    Double markerOpacity;
    String markerPlacement;
    /**
     * Holds a string written directly or copied by merge; setMarkerSpacing does not set it and
     * fills markerPattern instead.
     */
    String markerSpacing;
    /**
     * Filled by setMarkerSpacing with the same comma parsing as setDashPattern; merge copies it,
     * but equals and hashCode do not include it.
     */
    float[] markerPattern;
    Double maxError;
    String markerStroke;
    Double markerStrokeOpacity;
    Double markerStrokeWidth;
    Double markerWidth;

    /**
     * Null until the first addSubStyle call, which is why the count and lookup methods check for
     * null.
     */
    public List<Style> subStyles;

    /**
     * Creates the list lazily and appends in call order. Neither null entries nor the same style
     * added twice are rejected.
     */
    public void addSubStyle(final Style subStyle) {
        if (subStyles == null) {
            subStyles = new LinkedList<>();
        }
        subStyles.add(subStyle);
    }

    /**
     * Reports 0 both when the list was never created and when it is empty.
     */
    public int getNumSubStyles() {
        return subStyles == null ? 0 : subStyles.size();
    }

    /**
     * Returns null when there is no list at all; otherwise an index out of range throws from
     * List.get, and lookup walks the linked list from one end.
     */
    public Style getSubStyle(final int index) {
        return subStyles == null ? null : subStyles.get(index);
    }

    /**
     * The SVG text comes entirely from SVGStyleConverter.
     */
    @ScriptCallable
    public String toSvgString() {
        return SVGStyleConverter.convert(this);
    }

    /**
     * Overlays the other style on this one: each property set in the other replaces this one's
     * value, and null properties leave this one's value alone. For example, with strokeColor
     * "#000" and fillColor "#fff" here, merging a style with strokeColor "#f00" and no fill gives
     * "#f00" and "#fff". A null argument does nothing.
     */
    public void merge(final Style style) {
        if (style != null) {
            if (style.image != null) {
                image = style.image;
            }
            if (style.strokeColor != null) {
                strokeColor = style.strokeColor;
            }
            if (style.strokeOpacity != null) {
                strokeOpacity = style.strokeOpacity;
            }
            if (style.strokeWeight != null) {
                strokeWeight = style.strokeWeight;
            }
            if (style.dashPattern != null) {
                dashPattern = style.dashPattern;
            }
            if (style.linePattern != null) {
                linePattern = style.linePattern;
            }
            if (style.strokeJoin != null) {
                strokeJoin = style.strokeJoin;
            }
            if (style.strokeCap != null) {
                strokeCap = style.strokeCap;
            }
            if (style.fillColor != null) {
                fillColor = style.fillColor;
            }
            if (style.fillOpacity != null) {
                fillOpacity = style.fillOpacity;
            }
            if (style.fillPattern != null) {
                fillPattern = style.fillPattern;
            }
            if (style.textColor != null) {
                textColor = style.textColor;
            }
            if (style.verticalAlignment != null) {
                verticalAlignment = style.verticalAlignment;
            }
            if (style.horizontalAlignment != null) {
                horizontalAlignment = style.horizontalAlignment;
            }
            if (style.textOpacity != null) {
                textOpacity = style.textOpacity;
            }
            if (style.deltaX != null) {
                deltaX = style.deltaX;
            }
            if (style.deltaY != null) {
                deltaY = style.deltaY;
            }
            if (style.fontFamily != null) {
                fontFamily = style.fontFamily;
            }
            if (style.fontSize != null) {
                fontSize = style.fontSize;
            }
            if (style.haloColour != null) {
                haloColour = style.haloColour;
            }
            if (style.haloRadius != null) {
                haloRadius = style.haloRadius;
            }
            if (style.wrapWidth != null) {
                wrapWidth = style.wrapWidth;
            }
            if (style.textTransform != null) {
                textTransform = style.textTransform;
            }
            if (style.textPlacement != null) {
                textPlacement = style.textPlacement;
            }
            if (style.textSpacing != null) {
                textSpacing = style.textSpacing;
            }
            if (style.labelExpression != null) {
                labelExpression = style.labelExpression;
            }
            if (style.imageScale != null) {
                imageScale = style.imageScale;
            }
            if (style.imageOpacity != null) {
                imageOpacity = style.imageOpacity;
            }
            if (style.rotation != null) {
                rotation = style.rotation;
            }
            // priority and supportsCollisionDetection are copied together, so a false flag in the
            // other style is not carried over when its priority is null.
            if (style.priority != null) {
                priority = style.priority;
                supportsCollisionDetection = style.supportsCollisionDetection;
            }
            if (style.allowOverlap != null) {
                allowOverlap = style.allowOverlap;
            }
            if (style.markerSpacing != null) {
                markerSpacing = style.markerSpacing;
            }
            if (style.markerPattern != null) {
                markerPattern = style.markerPattern;
            }
            if (style.maxError != null) {
                maxError = style.maxError;
            }
            if (style.markerPlacement != null) {
                markerPlacement = style.markerPlacement;
            }
            if (style.markerOpacity != null) {
                markerOpacity = style.markerOpacity;
            }
            if (style.markerFill != null) {
                markerFill = style.markerFill;
            }
            if (style.markerStroke != null) {
                markerStroke = style.markerStroke;
            }
            if (style.markerStrokeWidth != null) {
                markerStrokeWidth = style.markerStrokeWidth;
            }
            if (style.markerStrokeOpacity != null) {
                markerStrokeOpacity = style.markerStrokeOpacity;
            }
            if (style.markerWidth != null) {
                markerWidth = style.markerWidth;
            }
            if (style.ignorePlacement != null) {
                ignorePlacement = style.ignorePlacement;
            }
            // Sub-styles are appended rather than replaced, so merging the same style twice lists
            // its sub-styles twice, and the entries are the same objects as in the source.
            if (style.subStyles != null) {
                for (Style otherStyle : style.subStyles) {
                    addSubStyle(otherStyle);
                }
            }
            // OR keeps an inside-stroke setting from any merged style.
            renderStrokeInside |= style.renderStrokeInside;
            // Unlike the other properties, featureShape is copied even when the other style's
            // value is null.
            featureShape = style.featureShape;
        }
    }

    /**
     * Combines fields with the usual multiply-by-31 scheme. Every hashed field is also compared in
     * equals, so equal styles hash equally; images, patterns and featureShape are left out of the
     * hash. The fields are mutable, so changing a style after adding it to a hash-based collection
     * changes its hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Arrays.hashCode hashes the element values, and a null array hashes as 0.
        result = prime * result + Arrays.hashCode(dashPattern);
        result = prime * result + ((deltaX == null)?0:deltaX.hashCode());
        result = prime * result + ((deltaY == null)?0:deltaY.hashCode());
        result = prime * result + ((fillColor == null)?0:fillColor.hashCode());
        result = prime * result + ((fillOpacity == null)?0:fillOpacity.hashCode());
        result = prime * result + ((fontFamily == null)?0:fontFamily.hashCode());
        result = prime * result + ((fontSize == null)?0:fontSize.hashCode());
        result = prime * result + ((haloColour == null)?0:haloColour.hashCode());
        result = prime * result + ((haloRadius == null)?0:haloRadius.hashCode());
        result = prime * result + ((horizontalAlignment == null)?0:horizontalAlignment.hashCode());
        result = prime * result + ((imageOpacity == null)?0:imageOpacity.hashCode());
        result = prime * result + ((imageScale == null)?0:imageScale.hashCode());
        result = prime * result + ((ignorePlacement == null)?0:ignorePlacement.hashCode());
        result = prime * result + ((labelExpression == null)?0:labelExpression.hashCode());
        result = prime * result + ((linePatternOffset == null)?0:linePatternOffset.hashCode());
        result = prime * result + ((markerFill == null)?0:markerFill.hashCode());
        result = prime * result + ((markerHeight == null)?0:markerHeight.hashCode());
        result = prime * result + ((markerOpacity == null)?0:markerOpacity.hashCode());
        result = prime * result + ((markerPlacement == null)?0:markerPlacement.hashCode());
        result = prime * result + ((markerSpacing == null)?0:markerSpacing.hashCode());
        result = prime * result + ((markerStroke == null)?0:markerStroke.hashCode());
        result = prime * result + ((markerStrokeOpacity == null)?0:markerStrokeOpacity.hashCode());
        result = prime * result + ((markerStrokeWidth == null)?0:markerStrokeWidth.hashCode());
        result = prime * result + ((markerWidth == null)?0:markerWidth.hashCode());
        result = prime * result + ((maxError == null)?0:maxError.hashCode());
        result = prime * result + ((priority == null)?0:priority.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (renderStrokeInside?1231:1237);
        result = prime * result + ((strokeCap == null)?0:strokeCap.hashCode());
        result = prime * result + ((strokeColor == null)?0:strokeColor.hashCode());
        result = prime * result + ((strokeJoin == null)?0:strokeJoin.hashCode());
        result = prime * result + ((strokeOpacity == null)?0:strokeOpacity.hashCode());
        result = prime * result + ((strokeWeight == null)?0:strokeWeight.hashCode());
        // The list's hash combines each sub-style's own hashCode, so nested styles are hashed
        // recursively.
        result = prime * result + ((subStyles == null)?0:subStyles.hashCode());
        result = prime * result + ((textColor == null)?0:textColor.hashCode());
        result = prime * result + ((textOpacity == null)?0:textOpacity.hashCode());
        result = prime * result + ((textPlacement == null)?0:textPlacement.hashCode());
        result = prime * result + ((textSpacing == null)?0:textSpacing.hashCode());
        result = prime * result + ((textTransform == null)?0:textTransform.hashCode());
        result = prime * result + ((verticalAlignment == null)?0:verticalAlignment.hashCode());
        result = prime * result + ((wrapWidth == null)?0:wrapWidth.hashCode());
        result = prime * result + ((rotation != null) ? rotation.hashCode() : 0);
        return result;
    }

    /**
     * Requires the exact same class, then compares property by property and returns false at the
     * first difference. Double values use Double.equals, so NaN equals NaN, but 0.0 and -0.0
     * differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Style other = (Style) obj;
        // Compares dash lengths element by element; two null arrays are equal.
        if (!Arrays.equals(dashPattern, other.dashPattern)) {
            return false;
        }
        if (deltaX == null) {
            if (other.deltaX != null) {
                return false;
            }
        } else if (!deltaX.equals(other.deltaX)) {
            return false;
        }
        if (deltaY == null) {
            if (other.deltaY != null) {
                return false;
            }
        } else if (!deltaY.equals(other.deltaY)) {
            return false;
        }
        if (fillColor == null) {
            if (other.fillColor != null) {
                return false;
            }
        } else if (!fillColor.equals(other.fillColor)) {
            return false;
        }
        if (fillOpacity == null) {
            if (other.fillOpacity != null) {
                return false;
            }
        } else if (!fillOpacity.equals(other.fillOpacity)) {
            return false;
        }
        if (fontFamily == null) {
            if (other.fontFamily != null) {
                return false;
            }
        } else if (!fontFamily.equals(other.fontFamily)) {
            return false;
        }
        if (fontSize == null) {
            if (other.fontSize != null) {
                return false;
            }
        } else if (!fontSize.equals(other.fontSize)) {
            return false;
        }
        if (haloColour == null) {
            if (other.haloColour != null) {
                return false;
            }
        } else if (!haloColour.equals(other.haloColour)) {
            return false;
        }
        if (haloRadius == null) {
            if (other.haloRadius != null) {
                return false;
            }
        } else if (!haloRadius.equals(other.haloRadius)) {
            return false;
        }
        if (horizontalAlignment == null) {
            if (other.horizontalAlignment != null) {
                return false;
            }
        } else if (!horizontalAlignment.equals(other.horizontalAlignment)) {
            return false;
        }
        if (imageOpacity == null) {
            if (other.imageOpacity != null) {
                return false;
            }
        } else if (!imageOpacity.equals(other.imageOpacity)) {
            return false;
        }
        if (imageScale == null) {
            if (other.imageScale != null) {
                return false;
            }
        } else if (!imageScale.equals(other.imageScale)) {
            return false;
        }
        if (labelExpression == null) {
            if (other.labelExpression != null) {
                return false;
            }
        } else if (!labelExpression.equals(other.labelExpression)) {
            return false;
        }
        if (linePatternOffset == null) {
            if (other.linePatternOffset != null) {
                return false;
            }
        } else if (!linePatternOffset.equals(other.linePatternOffset)) {
            return false;
        }
        if (priority == null) {
            if (other.priority != null) {
                return false;
            }
        } else if (!priority.equals(other.priority)) {
            return false;
        }
        if (renderStrokeInside != other.renderStrokeInside) {
            return false;
        }
        if (strokeCap == null) {
            if (other.strokeCap != null) {
                return false;
            }
        } else if (!strokeCap.equals(other.strokeCap)) {
            return false;
        }
        if (strokeColor == null) {
            if (other.strokeColor != null) {
                return false;
            }
        } else if (!strokeColor.equals(other.strokeColor)) {
            return false;
        }
        if (strokeJoin == null) {
            if (other.strokeJoin != null) {
                return false;
            }
        } else if (!strokeJoin.equals(other.strokeJoin)) {
            return false;
        }
        if (strokeOpacity == null) {
            if (other.strokeOpacity != null) {
                return false;
            }
        } else if (!strokeOpacity.equals(other.strokeOpacity)) {
            return false;
        }
        if (strokeWeight == null) {
            if (other.strokeWeight != null) {
                return false;
            }
        } else if (!strokeWeight.equals(other.strokeWeight)) {
            return false;
        }
        // List equality compares sub-styles in order, calling each sub-style's equals.
        if (subStyles == null) {
            if (other.subStyles != null) {
                return false;
            }
        } else if (!subStyles.equals(other.subStyles)) {
            return false;
        }
        if (textColor == null) {
            if (other.textColor != null) {
                return false;
            }
        } else if (!textColor.equals(other.textColor)) {
            return false;
        }
        if (textOpacity == null) {
            if (other.textOpacity != null) {
                return false;
            }
        } else if (!textOpacity.equals(other.textOpacity)) {
            return false;
        }
        if (textPlacement == null) {
            if (other.textPlacement != null) {
                return false;
            }
        } else if (!textPlacement.equals(other.textPlacement)) {
            return false;
        }
        if (textSpacing == null) {
            if (other.textSpacing != null) {
                return false;
            }
        } else if (!textSpacing.equals(other.textSpacing)) {
            return false;
        }
        if (textTransform == null) {
            if (other.textTransform != null) {
                return false;
            }
        } else if (!textTransform.equals(other.textTransform)) {
            return false;
        }
        if (verticalAlignment == null) {
            if (other.verticalAlignment != null) {
                return false;
            }
        } else if (!verticalAlignment.equals(other.verticalAlignment)) {
            return false;
        }
        if (wrapWidth == null) {
            if (other.wrapWidth != null) {
                return false;
            }
        } else if (!wrapWidth.equals(other.wrapWidth)) {
            return false;
        }
        if (rotation == null) {
            if (other.rotation != null) {
                return false;
            }
        } else if (!rotation.equals(other.rotation)) {
            return false;
        }
        if (ignorePlacement == null) {
            if (other.ignorePlacement != null) {
                return false;
            }
        } else if (!ignorePlacement.equals(other.ignorePlacement)) {
            return false;
        }
        if (markerFill == null) {
            if (other.markerFill != null) {
                return false;
            }
        } else if (!markerFill.equals(other.markerFill)) {
            return false;
        }
        if (markerHeight == null) {
            if (other.markerHeight != null) {
                return false;
            }
        } else if (!markerHeight.equals(other.markerHeight)) {
            return false;
        }
        if (markerOpacity == null) {
            if (other.markerOpacity != null) {
                return false;
            }
        } else if (!markerOpacity.equals(other.markerOpacity)) {
            return false;
        }
        if (markerPlacement == null) {
            if (other.markerPlacement != null) {
                return false;
            }
        } else if (!markerPlacement.equals(other.markerPlacement)) {
            return false;
        }
        if (markerSpacing == null) {
            if (other.markerSpacing != null) {
                return false;
            }
        } else if (!markerSpacing.equals(other.markerSpacing)) {
            return false;
        }
        if (markerStroke == null) {
            if (other.markerStroke != null) {
                return false;
            }
        } else if (!markerStroke.equals(other.markerStroke)) {
            return false;
        }
        if (markerStrokeOpacity == null) {
            if (other.markerStrokeOpacity != null) {
                return false;
            }
        } else if (!markerStrokeOpacity.equals(other.markerStrokeOpacity)) {
            return false;
        }
        if (markerStrokeWidth == null) {
            if (other.markerStrokeWidth != null) {
                return false;
            }
        } else if (!markerStrokeWidth.equals(other.markerStrokeWidth)) {
            return false;
        }
        if (markerWidth == null) {
            if (other.markerWidth != null) {
                return false;
            }
        } else if (!markerWidth.equals(other.markerWidth)) {
            return false;
        }
        if (maxError == null) {
            if (other.maxError != null) {
                return false;
            }
        } else if (!maxError.equals(other.maxError)) {
            return false;
        }
        // Images loaded from the same path are treated as equal without comparing them
        if (imagePath == null || !imagePath.equals(other.imagePath)) {
        	if (image == null) {
        		if (other.image != null) {
        			return false;
        		}
        	} else if (!image.equals(other.image)) {
        		return false;
        	}
        }
        // Same path shortcut as for the image, applied to the fill pattern.
        if (fillPatternPath == null || !fillPatternPath.equals(other.fillPatternPath)) {
        	if (fillPattern == null) {
        		if (other.fillPattern != null) {
        			return false;
        		}
        	} else if (!fillPattern.equals(other.fillPattern)) {
        		return false;
        	}
        }
        // Same path shortcut, applied to the line pattern.
        if (linePatternPath == null || !linePatternPath.equals(other.linePatternPath)) {
        	if (linePattern == null) {
        		if (other.linePattern != null) {
        			return false;
        		}
        	} else if (!linePattern.equals(other.linePattern)) {
        		return false;
        	}
        }
        // featureShape is compared with its own equals, but it is not in hashCode.
        if (featureShape == null) {
        	if (other.featureShape != null) {
        		return false;
        	}
        } else if (!featureShape.equals(other.featureShape)) {
        	return false;
        }
        return true;
    }

    /**
     * Only a priority of exactly 0 turns collision detection off. A later non-zero or null
     * priority leaves the flag false, so setting 0 and then 5 still leaves collision detection
     * disabled.
     */
    public void setPriority(final Integer priority) {
        this.priority = priority;
        if (priority != null && priority.intValue() == 0) {
            supportsCollisionDetection = false;
        }
    }

    /**
     * Parses like setDashPattern but writes markerPattern, not markerSpacing: "10,5" gives {10.0,
     * 5.0}, a piece that fails to parse becomes 1, and null clears markerPattern.
     */
    public void setMarkerSpacing(String pattern) {
        if (pattern != null) {
            String [] pieces = pattern.split(",");
            float [] pat = new float[pieces.length];
            for (int i = 0; i < pieces.length; i++) {
                try {
                	pat[i] = Float.parseFloat(pieces[i]);
                } catch (NumberFormatException e) {
                	pat[i] = 1;
                }
            }
            markerPattern = pat;
        } else {
            markerPattern = null;
        }
    }

}
