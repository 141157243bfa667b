/*
 * Loads a GeoPackage's style data into a StylePackage and writes single styles back. Loading reads
 * tables named from the package name in a fixed order: images first, so that style rows can
 * resolve image ids against them, then the style rows, then the optional dynamic style
 * expressions, their styles and their images. Style rows arrive sorted by rule id, and adjacent
 * rows with the same id become sub-styles of the first one. Dynamic styles are grouped by the
 * image ids they reference and patched once the dynamic images table has been read. Writing
 * inserts any images first, then the style row through a SQL script, then a rule row if none
 * exists.
 */
package net.dorroria.ccps.geopackage.style;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.db.SQLiteStatement;
import net.dorroria.ccps.geopackage.DatabaseScript;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageImageRetriever;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.ImageReference;
import net.dorroria.ccps.geopackage.revisions.StagedChangesHelper;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.image.ImageRetriever;
import net.dorroria.ccps.obj.image.ImageRetrieverFactory;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

/**
 * Only static members and static state, so every caller shares the logger, the insert script and
 * the attribute pattern.
 */
public class GeoPackageStyleDao {

    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * Shared by all insertGeoPackageStyle calls, which fill its tableName substitution and pass
     * positional values whose order must match the script's parameters.
     */
    private static DatabaseScript insertStyleScript = new DatabaseScript("scripts/insert_style.sql");

    /**
     * Captures the text between a pair of square brackets that contains no closing bracket. For
     * example, "[name] - [Type]" yields "name" and then "Type".
     */
    private static final Pattern ATTRIB_PATTERN = Pattern.compile("\\[([^\\]]+)\\]");

    /**
     * Table names are built by suffixing stylePackage.name; a package named "roads" reads
     * roads_style_images, roads_styles and, when present, roads_dynamic_style_expressions and its
     * siblings. Nothing is loaded unless the rules table exists. A SQLException is logged and not
     * rethrown, so the caller may get a package filled up to the failing query. Both cursors are
     * closed in the finally block whichever path is taken.
     */
    public static void loadGeoPackageStyles(SQLiteDatabase database, StylePackage stylePackage, GeoPackage geoPackage) {
        long startTime = System.currentTimeMillis();

        // Only this list is emptied here; it is rebuilt below from the bracketed names in each
        // style's label expression.
        stylePackage.displayableAttributes.clear();

        SQLiteCursor resultSet = null;
        SQLiteCursor stylePathsCursor = null;
        try {

            String featureRuleTableName = stylePackage.name + "_style_rules";
            String featureStyleTableName = stylePackage.name + "_styles";
            String imageTableName = stylePackage.name + "_style_images";

            // When true, each style row holds one encoded text column and is parsed by
            // GpkgStyleConverter; otherwise the column-per-property layout in the else branch is
            // read.
            boolean jsonStyle = GeoPackageManager.hasTable(database, featureStyleTableName)
                    && GeoPackageManager.hasTableColumn(database, featureStyleTableName, "style");


            StringBuilder baseSql = new StringBuilder();
            // The rules table is only tested for existence here and is not queried, but every load
            // step sits inside this check.
            if (GeoPackageManager.hasTable(database, featureRuleTableName)) {
                // The third column is 1 when data is null, so 0 means the image is stored as a
                // blob in the table; that is why hasBlobData compares with 0.
                baseSql.append("SELECT id, path, data is null FROM ").append(imageTableName);
                stylePathsCursor = database.rawQuery(baseSql.toString(), new String[0]);
                baseSql.setLength(0);

                int numImages = 0;
                while (stylePathsCursor.moveToNext()) {
                    ImageReference imgRef = new ImageReference();
                    imgRef.setImageID(stylePathsCursor.getInt(0));
                    imgRef.setImagePath(stylePathsCursor.getString(1));
                    imgRef.hasBlobData = stylePathsCursor.getInt(2) == 0;
                    stylePackage.addAvailableImage(imgRef);
                    ++numImages;
                }
                LOG.verbose(GeoPackageManager.class, "Successfully loaded " + numImages + " image(s) from StylePackage " + stylePackage.name);

                // The staged copy of the table is appended with UNION ALL when it exists, so its
                // rows are loaded beside the committed ones without removing duplicates.
                baseSql.append("SELECT style.* FROM ");
                baseSql.append(featureStyleTableName).append(" style");

                boolean stagedTableExists = GeoPackageManager.hasTable(database, "staged", featureStyleTableName);
                if (stagedTableExists) {
                    baseSql.append(" UNION ALL ");

                    baseSql.append("SELECT style.* FROM ");

                    baseSql.append(StagedChangesHelper.getQualifiedTableName(featureStyleTableName, true)).append(" style");
                }
                // The ORDER BY applies to the whole union, and the grouping at the end of the loop
                // depends on it: all rows of one rule_id must be adjacent, with the first by
                // ordinal_pos becoming the parent.
                baseSql.append(" order by style.rule_id, style.ordinal_pos, style.id");
                resultSet = database.rawQuery(baseSql.toString(), new String[0]);
                baseSql.setLength(0);

                int numStyles = 0;
                Style parentStyle = null;
                // Stroke weight and the delta offsets are scaled by this density; other sizes such
                // as font size and halo radius are not.
                float pixelDensity = GraphicsFactory.getDisplayMetrics().density;

                // resultset indices
                int ruleIdIdx = -1, strokeColourIdx = 0, strokeWeightIdx = 0, strokeOpacityIdx = 0, dashPatternIdx = 0,
                        fillColourIdx = 0, fillOpacityIdx = 0, fillPatternIdx = 0, textColourIdx = 0,
                        textOpacityIdx = 0, fontFamilyIdx = 0, fontSizeIdx = 0, imageIdx = 0, imageOpacityIdx = 0,
                        labelExprIdx = 0, deltaXIdx = 0, deltaYIdx = 0, horzAlignIdx = 0, vertAlignIdx = 0,
                        haloColourIdx = 0, haloRadiusIdx = 0, wrapWidthIdx = 0, linePatternIdx = 0,
                        imageScaleIdx = 0, textTransformIdx = 0, textSpacingIdx = 0, textPlacementIdx = 0,
                        strokeJoinIdx = 0, strokeCapIdx = 0, priorityIdx = -1, lineOffsetIdx = -1;

                // Legacy column indices are looked up once, on the first legacy row. ruleIdIdx,
                // priorityIdx and lineOffsetIdx use -1 to mean not looked up or column absent;
                // lineOffsetIdx stays -1 when the table has no line_offset column.
                boolean firstPass = true;

                while (resultSet.moveToNext()) {
                    if (ruleIdIdx < 0)
                        ruleIdIdx = resultSet.getColumnIndex("rule_id");
                    // The priority column check runs on every row, but the index is looked up only
                    // once because it is no longer negative after that.
                    if (GeoPackageManager.hasTableColumn(database, featureStyleTableName, "priority"))
                        if (priorityIdx < 0)
                            priorityIdx = resultSet.getColumnIndex("priority");

                    Style style;
                    if (jsonStyle) {
                        // A null result skips the row entirely: it is not counted, its label is
                        // not scanned, and it does not change the current parent style.
                        style = GpkgStyleConverter.createStyleFromText(
                            resultSet.getString(resultSet.getColumnIndex("style"))
                            , resultSet.getString(resultSet.getColumnIndex("style_encoding")));
                        if (style == null)
                            continue;
                        // The id is the rule id, not the row id, so every style row of one rule
                        // carries the same id; the grouping below relies on that.
                        style.setId(resultSet.getLong(ruleIdIdx));
                        if (priorityIdx >= 0)
                            style.setPriority(resultSet.isNull(priorityIdx) ? null : resultSet.getInt(priorityIdx));
                        // Reference ids inside the parsed text are resolved against the images
                        // loaded above, and both the loaded image and its stored path are kept.
                        if (style.imageRefId != null) {
                            style.image = stylePackage.getImageFromAvailableImage(style.imageRefId.intValue(), geoPackage);
                            style.imagePath = stylePackage.getPathFromAvailableImage(style.imageRefId.intValue());
                        }
                        if (style.linePatternRefId != null) {
                            style.setLinePattern(stylePackage.getImageFromAvailableImage(style.linePatternRefId.intValue(), geoPackage));
                            style.linePatternPath = stylePackage.getPathFromAvailableImage(style.linePatternRefId.intValue());
                        }
                        if (style.fillPatternRefId != null) {
                            style.setFillPattern(stylePackage.getImageFromAvailableImage(style.fillPatternRefId.intValue(), geoPackage));
                            style.setFillPatternPath(stylePackage.getPathFromAvailableImage(style.fillPatternRefId.intValue()));
                        }
                    } else {
                        // Set on every legacy row, so a package with any legacy rows is marked as
                        // style version 1.
                        geoPackage.styleVersion = 1;
                        if (firstPass) {
                            firstPass = false;
                            strokeColourIdx = resultSet.getColumnIndex("stroke_colour");
                            strokeWeightIdx = resultSet.getColumnIndex("stroke_weight");
                            strokeOpacityIdx = resultSet.getColumnIndex("stroke_opacity");
                            dashPatternIdx = resultSet.getColumnIndex("dash_pattern");
                            fillColourIdx = resultSet.getColumnIndex("fill_colour");
                            fillOpacityIdx = resultSet.getColumnIndex("fill_opacity");
                            fillPatternIdx = resultSet.getColumnIndex("fill_pattern");
                            textColourIdx = resultSet.getColumnIndex("text_colour");
                            textOpacityIdx = resultSet.getColumnIndex("text_opacity");
                            fontFamilyIdx = resultSet.getColumnIndex("font_family");
                            fontSizeIdx = resultSet.getColumnIndex("font_size");
                            imageIdx = resultSet.getColumnIndex("image");
                            imageOpacityIdx = resultSet.getColumnIndex("image_opacity");
                            labelExprIdx = resultSet.getColumnIndex("label_expr");
                            deltaXIdx = resultSet.getColumnIndex("delta_x");
                            deltaYIdx = resultSet.getColumnIndex("delta_y");
                            horzAlignIdx = resultSet.getColumnIndex("horiz_align");
                            vertAlignIdx = resultSet.getColumnIndex("vert_align");
                            haloColourIdx = resultSet.getColumnIndex("halo_colour");
                            haloRadiusIdx = resultSet.getColumnIndex("halo_radius");
                            wrapWidthIdx = resultSet.getColumnIndex("wrap_width");
                            linePatternIdx = resultSet.getColumnIndex("line_pattern");
                            imageScaleIdx = resultSet.getColumnIndex("image_scale");
                            textTransformIdx = resultSet.getColumnIndex("text_transform");
                            textSpacingIdx = resultSet.getColumnIndex("text_spacing");
                            textPlacementIdx = resultSet.getColumnIndex("text_placement");
                            strokeJoinIdx = resultSet.getColumnIndex("stroke_join");
                            strokeCapIdx = resultSet.getColumnIndex("stroke_cap");
                            if (GeoPackageManager.hasTableColumn(database, featureStyleTableName, "line_offset"))
                                lineOffsetIdx = resultSet.getColumnIndex("line_offset");
                        }
                        style = new Style();
                        style.setId(resultSet.getLong(ruleIdIdx));
                        style.setStrokeColor(resultSet.getString(strokeColourIdx));
                        // The stored weight is multiplied by the display density; at density 2.0,
                        // a stored 1.5 becomes 3.0, while null stays null.
                        style.setStrokeWeight(resultSet.isNull(strokeWeightIdx) ? null : resultSet.getDouble(strokeWeightIdx) * pixelDensity);
                        style.setStrokeOpacity(resultSet.isNull(strokeOpacityIdx) ? null : resultSet.getDouble(strokeOpacityIdx));
                        style.setDashPattern(resultSet.getString(dashPatternIdx));
                        style.setFillColor(resultSet.getString(fillColourIdx));
                        style.setFillOpacity(resultSet.isNull(fillOpacityIdx) ? null : resultSet.getDouble(fillOpacityIdx));
                        style.setFillPattern(stylePackage.getImageFromAvailableImage(resultSet.getInt(fillPatternIdx), geoPackage));
                        style.setTextColor(resultSet.getString(textColourIdx));
                        style.setTextOpacity(resultSet.isNull(textOpacityIdx) ? null : resultSet.getDouble(textOpacityIdx));
                        style.setFontFamily(resultSet.isNull(fontFamilyIdx) ? null : resultSet.getString(fontFamilyIdx));
                        // The integer size is turned into text by concatenation, so a stored 12
                        // becomes "12".
                        style.setFontSize(resultSet.isNull(fontSizeIdx) ? null : "" + resultSet.getInt(fontSizeIdx));
                        style.image = stylePackage.getImageFromAvailableImage(resultSet.getInt(imageIdx), geoPackage);
                        style.imageOpacity = (resultSet.isNull(imageOpacityIdx) ? null : resultSet.getDouble(imageOpacityIdx));
                        style.setLabelExpression(resultSet.getString(labelExprIdx));
                        // Offsets are rounded to whole pixels; see dipsToPixels for a worked
                        // value.
                        style.setDeltaX(dipsToPixels(pixelDensity, resultSet.getDouble(deltaXIdx)));
                        style.setDeltaY(dipsToPixels(pixelDensity, resultSet.getDouble(deltaYIdx)));
                        // Lowercase stored words are mapped to capitalised names, and any other
                        // value becomes null.
                        style.setHorizontalAlignment(translateAlignment(resultSet.getString(horzAlignIdx)));
                        style.setVerticalAlignment(translateAlignment(resultSet.getString(vertAlignIdx)));
                        style.setHaloColour(resultSet.getString(haloColourIdx));
                        // Two is added to the stored radius, so 1.5 becomes 3.5; null stays null.
                        style.setHaloRadius(resultSet.isNull(haloRadiusIdx) ? null : resultSet.getDouble(haloRadiusIdx) + 2);
                        style.setWrapWidth(resultSet.isNull(wrapWidthIdx) ? null : resultSet.getDouble(wrapWidthIdx));
                        style.setLinePattern(stylePackage.getImageFromAvailableImage(resultSet.getInt(linePatternIdx), geoPackage));
                        style.setImageScale(resultSet.isNull(imageScaleIdx) ? null : resultSet.getDouble(imageScaleIdx));
                        style.setTextTransform(resultSet.getString(textTransformIdx));
                        style.setTextSpacing(resultSet.isNull(textSpacingIdx) ? null : resultSet.getDouble(textSpacingIdx));
                        style.setTextPlacement(resultSet.getString(textPlacementIdx));
                        style.setStrokeJoin(resultSet.getString(strokeJoinIdx));
                        style.setStrokeCap(resultSet.getString(strokeCapIdx));

                        // Render the stroke inside when there is a fill colour
                        style.renderStrokeInside = (style.getFillColor() != null);

                        // Priority and line offset are applied only when their columns were found,
                        // leaving the Style defaults otherwise.
                        if (priorityIdx >= 0)
                            style.setPriority((resultSet.isNull(priorityIdx) ? null : resultSet.getInt(priorityIdx)));
                        if (lineOffsetIdx >= 0)
                            style.linePatternOffset = (resultSet.isNull(lineOffsetIdx) ? null : resultSet.getInt(lineOffsetIdx));
                    }
                    // Collect any attribute names enclosed in brackets (as used in substitution) in label expression
                    if (style.getLabelExpression() != null) {
                        Matcher m = ATTRIB_PATTERN.matcher(style.getLabelExpression());
                        while (m.find()) {
                            // Names are uppercased with the default locale, so "[name]" adds
                            // "NAME" to the package's displayable attributes.
                            String s = m.group(1).toUpperCase(Locale.getDefault());
                            stylePackage.displayableAttributes.add(s);
                        }
                    }

                    // Only the last top-level style is compared, so grouping works only because of
                    // the ordering above. Rows for rule 5 at positions 1 and 2, then rule 7, give
                    // style 5 with one sub-style, then style 7 as its own top-level style.
                    if ((parentStyle != null) && (parentStyle.getId().equals(style.getId()))) {
                        parentStyle.addSubStyle(style);
                    } else {
                        stylePackage.addAvailableStyle(style);
                        parentStyle = style;
                    }

                    // Counts sub-styles as well as top-level styles, so the logged total is the
                    // number of rows kept.
                    ++numStyles;

                } // while more rows

                long totalTime = System.currentTimeMillis() - startTime;
                LOG.verbose(GeoPackageManager.class, "Successfully loaded " + numStyles + " style(s) from StylePackage " + stylePackage.name);
                LOG.verbose(GeoPackageManager.class, "  Total time: " + totalTime + " ms");

                // The dynamic tables share the same prefix and are read only when the expressions
                // table exists.
                String dynamicStyleExpressionsTable = stylePackage.name + "_dynamic_style_expressions";
                String dynamicStylesTable = stylePackage.name + "_dynamic_styles";
                String dynamicStyleImagesTable = stylePackage.name + "_dynamic_style_images";

                if (GeoPackageManager.hasTable(database, dynamicStyleExpressionsTable)) {
                    // The style cursor is closed before the variable is reused, because the
                    // finally block closes only whatever cursor resultSet holds at the end.
                    if (resultSet != null) {
                        resultSet.close();
                    }
                    baseSql.setLength(0);
                    // A null precedence sorts as 999999, placing such rows after those with
                    // smaller precedence values; expressions are appended to the package list in
                    // this order.
                    baseSql.append("select id, match_expr, precedence from ").append(dynamicStyleExpressionsTable).
                            append(" order by case when precedence is null then 999999 else precedence end");
                    resultSet = database.rawQuery(baseSql.toString(), new String[0]);
                    // The map lets each dynamic style row find its expression by id in constant
                    // time.
                    Map<Integer, DynamicStyleExpression> expressionMap = new HashMap<>();
                    while (resultSet.moveToNext()) {
                        DynamicStyleExpression expression = new DynamicStyleExpression();
                        expression.setId(resultSet.getInt(0));
                        expression.setMatchExpr(resultSet.getString(1));
                        expression.setPrecedence(resultSet.getInt(2));
                        stylePackage.dynamicStyleExpressions.add(expression);

                        expressionMap.put(expression.getId(), expression);
                    }
                    resultSet.close();
                    resultSet = null;
                    // These columns may be missing, so check for them
                    boolean hasStylePriority = GeoPackageManager.hasTableColumn(database, dynamicStylesTable, "priority");
                    boolean hasOrdinalPos = GeoPackageManager.hasTableColumn(database, dynamicStylesTable, "ordinal_pos");

                    baseSql.setLength(0);
                    // The optional columns are appended only when present, so the select never
                    // names a missing column.
                    baseSql.append("select id, expression_id, min_scale_denominator, max_scale_denominator, style, style_encoding")
                            .append(hasStylePriority ? ", priority" : "")
                            .append(hasOrdinalPos ? ", ordinal_pos" : "")
                            .append(" from ").append(dynamicStylesTable);
                    resultSet = database.rawQuery(baseSql.toString(), new String[0]);

                    Map<Long, List<DynamicStyle>> imgMap = new HashMap<>();
                    Map<Long, List<DynamicStyle>> linePatternMap = new HashMap<>();
                    Map<Long, List<DynamicStyle>> fillPatternMap = new HashMap<>();
                    // Position persists across rows: it changes only when the column exists and
                    // the row's value is non-null. Without an ordinal_pos column, every dynamic
                    // style stays at 1 and becomes a top-level style of its expression.
                    int ordinalPos = 1;
                    DynamicStyle dynamicParentStyle = null;

                    while (resultSet.moveToNext()) {
                        int expressionId = resultSet.getInt(1);
                        // Rows that point to an expression id not loaded above are skipped.
                        DynamicStyleExpression expression = expressionMap.get(expressionId);
                        if (expression == null)
                            continue;

                        DynamicStyle dynamicStyle = new DynamicStyle();
                        dynamicStyle.expressionId = expressionId;
                        dynamicStyle.minScaleDenom = resultSet.getDouble(2);
                        dynamicStyle.maxScaleDenom = resultSet.getDouble(3);
                        String styleText = resultSet.getString(4);
                        String styleEncoding = resultSet.getString(5);
                        dynamicStyle.styleString = styleText;
                        dynamicStyle.styleEncoding = styleEncoding;

                        // A row whose text cannot be parsed is neither attached nor tracked for
                        // image resolution.
                        Style style = GpkgStyleConverter.createStyleFromText(styleText, styleEncoding);
                        if (style != null) {
                            if (hasStylePriority && !resultSet.isNull(6))
                                style.setPriority(resultSet.getInt(6));
                            if (hasOrdinalPos && !resultSet.isNull(7))
                                ordinalPos = resultSet.getInt(7);

                            dynamicStyle.style = style;
                            // Position 1 starts a new parent on the expression. A later position
                            // is added as a sub-style of the most recent parent, both in the
                            // DynamicStyle list, created on first use, and in the parent's Style.
                            // Such a row is dropped if no parent has been seen yet.
                            if (ordinalPos == 1) {
                                expression.addDynamicStyle(dynamicStyle);
                                dynamicParentStyle = dynamicStyle;
                            } else {
                                if (dynamicParentStyle != null) {
                                    if (dynamicParentStyle.subStyles == null) dynamicParentStyle.subStyles = new LinkedList<DynamicStyle>();
                                    dynamicParentStyle.subStyles.add(dynamicStyle);
                                    dynamicParentStyle.style.addSubStyle(dynamicStyle.style);
                                }
                            }
                            // Several styles can share one image id, so each id maps to a list;
                            // the three maps are kept apart because the same id can be used as an
                            // image, a line pattern or a fill pattern.
                            Long imgRefId = style.imageRefId;
                            if (imgRefId != null) {
                                List<DynamicStyle> styleList = imgMap.get(imgRefId);
                                if (styleList == null) {
                                    styleList = new ArrayList<>();
                                    imgMap.put(imgRefId, styleList);
                                }
                                styleList.add(dynamicStyle);
                            }
                            Long patternRefId = style.linePatternRefId;
                            if (patternRefId != null) {
                                List<DynamicStyle> styleList = linePatternMap.get(patternRefId);
                                if (styleList == null) {
                                    styleList = new ArrayList<>();
                                    linePatternMap.put(patternRefId, styleList);
                                }
                                styleList.add(dynamicStyle);
                            }
                            patternRefId = style.fillPatternRefId;
                            if (patternRefId != null) {
                                List<DynamicStyle> styleList = fillPatternMap.get(patternRefId);
                                if (styleList == null) {
                                    styleList = new ArrayList<>();
                                    fillPatternMap.put(patternRefId, styleList);
                                }
                                styleList.add(dynamicStyle);
                            }
                        }
                    }

                    resultSet.close();
                    resultSet = null;

                    baseSql.setLength(0);
                    // The same "data is null" flag as the static images table tells blob-backed
                    // rows from path-only rows.
                    baseSql.append("select id, path, data is null from ").append(dynamicStyleImagesTable);
                    resultSet = database.rawQuery(baseSql.toString(), new String[0]);

                    while (resultSet.moveToNext()) {
                        long id = resultSet.getLong(0);
                        // Removing entries as each image row is read leaves in the maps only ids
                        // with no matching row, which are cleared after the loop.
                        List<DynamicStyle> imgStyles = imgMap.remove(id);
                        List<DynamicStyle> linePatternStyles = linePatternMap.remove(id);
                        List<DynamicStyle> fillPatternStyles = fillPatternMap.remove(id);
                        if ((imgStyles != null) || (linePatternStyles != null) || (fillPatternStyles != null)) {
                            String imagePath = resultSet.getString(1);
                            Image img;
                            if (resultSet.getInt(2) == 0) { // is this image backed by a GeoPackage blob?
                                // Blob-backed images get a URI built from the package, table, key,
                                // path and data column names and the id; one Image instance is
                                // then shared by every style that references this id.
                                img = new Image(new ExternalUrl(GeoPackageImageRetriever.constructURI(
                                        geoPackage, dynamicStyleImagesTable, "id", "path", "data", Long.toString(id))));
                            } else {
                                img = new Image(new ExternalUrl(imagePath, false));
                            }

                            if (imgStyles != null) {
                                for (DynamicStyle dynamicStyle : imgStyles) {
                                    if (dynamicStyle.style == null) {
                                        dynamicStyle.style = new Style();
                                    }
                                    dynamicStyle.style.image = img;
                                    dynamicStyle.style.imagePath = imagePath;
                                }
                            }
                            if (linePatternStyles != null) {
                                for (DynamicStyle dynamicStyle : linePatternStyles) {
                                    if (dynamicStyle.style == null) {
                                        dynamicStyle.style = new Style();
                                    }
                                    dynamicStyle.style.setLinePattern(img);
                                    dynamicStyle.style.linePatternPath = imagePath;
                                }
                            }
                            if (fillPatternStyles != null) {
                                for (DynamicStyle dynamicStyle : fillPatternStyles) {
                                    if (dynamicStyle.style == null) {
                                        dynamicStyle.style = new Style();
                                    }
                                    dynamicStyle.style.setFillPattern(img);
                                    dynamicStyle.style.setFillPatternPath(imagePath);
                                }
                            }
                        }
                    }
                    // Leftover ids have no image row. For example, a style referencing image 42
                    // when the table has no row 42 loses its image, reference id and path, and its
                    // text is re-encoded as JSON so the stored string matches the modified style.
                    if (!imgMap.isEmpty()) {
                        for (List<DynamicStyle> dynamicStyleList : imgMap.values()) {
                            if ((dynamicStyleList != null) && !dynamicStyleList.isEmpty())
                                for (DynamicStyle dynamicStyle : dynamicStyleList) {
                                    dynamicStyle.style.image = null;
                                    dynamicStyle.style.imageRefId = null;
                                    dynamicStyle.style.imagePath = null;
                                    dynamicStyle.styleString = GpkgStyleConverter.createTextFromStyle(dynamicStyle.style, "JSON");
                                    dynamicStyle.styleEncoding = "JSON";
                                }
                        }
                    }
                    // Same clearing for line pattern references with no image row.
                    if (!linePatternMap.isEmpty()) {
                        for (List<DynamicStyle> dynamicStyleList : linePatternMap.values()) {
                            if ((dynamicStyleList != null) && !dynamicStyleList.isEmpty())
                                for (DynamicStyle dynamicStyle : dynamicStyleList) {
                                    dynamicStyle.style.setLinePattern(null);
                                    dynamicStyle.style.linePatternRefId = null;
                                    dynamicStyle.style.linePatternPath = null;
                                    dynamicStyle.styleString = GpkgStyleConverter.createTextFromStyle(dynamicStyle.style, "JSON");
                                    dynamicStyle.styleEncoding = "JSON";
                                }
                        }
                    }
                    // Same clearing for fill pattern references with no image row.
                    if (!fillPatternMap.isEmpty()) {
                        for (List<DynamicStyle> dynamicStyleList : fillPatternMap.values()) {
                            if ((dynamicStyleList != null) && !dynamicStyleList.isEmpty())
                                for (DynamicStyle dynamicStyle : dynamicStyleList) {
                                    dynamicStyle.style.setFillPattern(null);
                                    dynamicStyle.style.fillPatternRefId = null;
                                    dynamicStyle.style.setFillPatternPath(null);
                                    dynamicStyle.styleString = GpkgStyleConverter.createTextFromStyle(dynamicStyle.style, "JSON");
                                    dynamicStyle.styleEncoding = "JSON";
                                }
                        }
                    }
                }
            }

        } catch (SQLException e) {
            // Logged and not rethrown; styles and images added before the failure remain in the
            // package.
            LOG.error(GeoPackageManager.class, "Unable to load features from GeoPackage", e);
        } finally {
            if (stylePathsCursor != null) {
                stylePathsCursor.close();
            }
            if (resultSet != null) {
                resultSet.close();
            }
        }
    }

    /**
     * Inserts one style row through the insert script, then makes sure its rule row exists.
     * Referenced images are inserted first so their new row ids can be written into the style row.
     * A failure in the script is logged and thrown, so no rule row is inserted for it.
     */
    public static void insertGeoPackageStyle(SQLiteDatabase database, String styleTablePrefix, Style style, long ordinalPos) throws SQLException {
        Map<String, String> subs = new HashMap<>();
        // The substitution value is the table prefix, not a full table name; the script builds its
        // names from it.
        subs.put("tableName", styleTablePrefix);

        // These stay null when the style has no such image, and are passed to the script that way.
        Integer linePattern = null, fillPattern = null, image = null;

        try {
            if (style.getLinePattern() != null)
                linePattern = insertImage(database, styleTablePrefix, style.getLinePattern());
            if (style.getFillPattern() != null)
                fillPattern = insertImage(database, styleTablePrefix, style.getFillPattern());
            if (style.getImage() != null)
                image = insertImage(database, styleTablePrefix, style.getImage());

            // The style id is passed twice, second and last, so the values must stay in this order
            // to match the script's parameters.
            insertStyleScript.executeScript(database, subs, new Object[]{
                    ordinalPos, style.getId(),
                    style.getStrokeColor(), style.getStrokeWeight(), style.getStrokeOpacity(), style.getStrokeJoin(),
                    style.getStrokeCap(), style.getDashPatternString(), linePattern,
                    style.getFillColor(), style.getFillOpacity(), fillPattern,
                    style.getTextColor(), style.getTextOpacity(), style.getFontFamily(), style.getFontSize(),
                    style.getLabelExpression(), image, style.getImageOpacity(), style.getImageScale(),
                    style.getDeltaX(), style.getDeltaY(), style.getHorizontalAlignment(), style.getVerticalAlignment(),
                    style.getHaloColour(), style.getHaloRadius(), style.getWrapWidth(),
                    style.getTextTransform(), style.getTextPlacement(), style.getTextSpacing(), style.getId()
            });
        } catch (SQLException e) {
            LOG.error(GeoPackageStyleDao.class, "Error inserting style", e);
            // Rethrown after logging, so the rule row below is skipped and the caller sees the
            // failure.
            throw e;
        }

        // Make sure a matching record exists in the "*_style_rules" table
        String sql = "insert into " + styleTablePrefix + "_style_rules (" +
                "\tid, ordinal_pos, min_scale_denom, max_scale_denom, is_else, rule_type" +
                ") select " + style.getId() + ", 1, " +
                "0, 1.7976931348623157E308, 0, 0 " +
                " where not exists (select 1 from " + styleTablePrefix + "_style_rules where id = " + style.getId() + ")";
        // The rule row gets ordinal position 1, a minimum scale of 0, the largest double as
        // maximum scale, and 0 for is_else and rule_type. The NOT EXISTS guard means that
        // inserting several styles with one id creates only one rule row.
        database.execSQL(sql);
    }

    /**
     * Returns the row id of the new image row. Without an external URL, the bitmap is taken from
     * the image and no path is stored. An http or https URL is stored as the path with no data.
     * Any other URL is stored as the path and also fetched through a retriever; on failure, the
     * error is logged and the data stays null.
     */
    private static Integer insertImage(SQLiteDatabase database, String styleTablePrefix, Image img) throws SQLException {
        Integer imageID;
        String path = null;
        Bitmap bmp = null;

        String externalUrl = img.getExternalUrl();
        if (externalUrl == null) {
            bmp = img.getBitmap(null);
        } else {
            path = externalUrl;
            if (!externalUrl.matches("http(s?)://.*")) {
                ImageRetriever retriever = ImageRetrieverFactory.getImageRetriever(externalUrl);
                if (retriever != null) {
                    try {
                        bmp = retriever.retrieve(
                                externalUrl, null);
                    } catch (Exception e) {
                        LOG.error(GeoPackageStyleDao.class, "Failed to retrieve image: " + externalUrl, e);
                    }
                }
            }
        }

        byte[] data = null;

        if (bmp != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Any obtained bitmap is stored as PNG at quality 100, whatever its source format.
            bmp.compress(Bitmap.Format.PNG, 100, out);
            data = out.toByteArray();
        }

        SQLiteStatement stmt = null;
        SQLiteCursor rs = null;
        try {
            stmt = database.compileStatement(
                    "insert into " + styleTablePrefix + "_style_images (path, data) values (?, ?)");
            stmt.bindString(1, path);
            if (data == null) {
                stmt.bindNull(2);
            } else {
                stmt.bindBlob(2, data);
            }
            stmt.executeInsert();

            // last_insert_rowid()
            rs = database.rawQuery("select last_insert_rowid()", new String[]{});
            // last_insert_rowid() reports the row added by executeInsert just before on this
            // connection, so it must be read before any other insert runs there.
            rs.moveToNext();
            imageID = rs.getInt(0);

        } finally {
            // The cursor and the statement are closed even when the insert or the query throws;
            // the exception still propagates to insertGeoPackageStyle.
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }

        return imageID;
    }

    /**
     * Rounds by adding 0.5 before the cast; at density 2.0, 3.3 dips gives 6.6 + 0.5 = 7.1, so 7
     * pixels.
     */
    private static int dipsToPixels(float density, double dips) {
        return (int) (density * dips + .5);
    }

    /**
     * Matching is case-sensitive and exact: "middle" gives "Center", while "Middle", "center",
     * null or any other value gives null.
     */
    private static String translateAlignment(String in) {
        return "middle".equals(in) ? "Center" :
                "left".equals(in) ? "Left" :
                        "right".equals(in) ? "Right" :
                                "top".equals(in) ? "Top" :
                                        "bottom".equals(in) ? "Bottom" :
                                                null;
    }


}
