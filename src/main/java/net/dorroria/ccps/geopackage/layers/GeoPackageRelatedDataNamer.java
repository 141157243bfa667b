/*
 * Renames media attachments of a GeoPackage feature from per-table naming templates loaded from
 * GeoPackage metadata. getNameForNewData names one new media item, numbering it after the highest
 * number already matched among the feature's attachments in that table. performNamingForAllData
 * renames every eligible existing attachment, numbering each by its position, writes the new
 * titles through GeoPackageFeatureWriter and reports what changed. Both rely on getNameForData,
 * which fills template parameters from the feature's metadata. Templates and the set of attribute
 * names used by templates are kept in static HashMaps that nothing here clears.
 */
package net.dorroria.ccps.geopackage.layers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.metadata.GeopackageMetadataDao;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.FileRenamer;
import net.dorroria.ccps.script.FileRenamer.FilePatternCounter;
import net.dorroria.ccps.script.FileRenamer.Increment;
import net.dorroria.ccps.script.FileRenamer.RenameParameter;
import net.dorroria.ccps.util.MIMETypeUtils;
import net.dorroria.ccps.util.StringUtils;

public class GeoPackageRelatedDataNamer {

    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * The key is the GeoPackage path plus "|" plus the layer's native identifier. The value holds
     * the lower-cased template parameter keys.
     */
    private static final Map<String, Set<String>> dataNamingAttributeCache = new HashMap<String, Set<String>>();
    /**
     * The key is the database path plus "|" plus the table name. A null template is stored too, so
     * a table without a template is queried only once.
     */
    private static final Map<String, String> attachmentTemplateCache = new HashMap<String, String>();

    /**
     * The caller owns db and must keep it open; this method neither opens nor closes it.
     */
    private static String getNamingTemplate(SQLiteDatabase db, String tableName) {
        String key = db.getPath() + "|" + tableName;
        // Uses containsKey rather than a null check on get, so a cached null counts as known.
        if (!attachmentTemplateCache.containsKey(key)) {
            String template = GeopackageMetadataDao.loadGpkgAttachmentTemplate(
                    db, tableName);
            attachmentTemplateCache.put(key, template);
        }
        return attachmentTemplateCache.get(key);
    }

    /**
     * Reports whether an attribute is a parameter in any related table's template, compared
     * case-insensitively. The set is built once per GeoPackage and layer and then reused. It is
     * not cached when an SQLException cut it short, so a later call builds it again; that call
     * answers from what was collected before the error.
     */
    public static boolean attributeAffectsDataNaming(GeoPackageFeature feature,
            String attribute) {
        // This key uses the GeoPackage path and the layer's native identifier, not the database
        // path and table used by the template cache.
        String key = feature.getGeoPackage().getGeoPackagePath() + "|"
                + feature.getGeoPackageFeatureLayer().getNativeIdentifier();
        Set<String> attributes = dataNamingAttributeCache.get(key);
        if (attributes == null) {
            attributes = new HashSet<String>();
            Map<String, List<GeoPackageRelatedTable>> relatedTablesMap = feature
                    .getGeoPackageFeatureLayer().getRelatedTables();
            // A layer without related tables caches an empty set, so every attribute answers
            // false.
            if (relatedTablesMap != null && !relatedTablesMap.isEmpty()) {
                GeoPackage geoPackage = feature.getGeoPackageFeatureLayer()
                        .getGeoPackage();
                SQLiteDatabase db = null;
                try {
                    // The database opened here is closed in finally and is only lent to
                    // getNamingTemplate.
                    db = GeoPackageManager.getInstance().getSQLiteDatabase(
                            geoPackage.getGeoPackageFile());
                    for (List<GeoPackageRelatedTable> list : relatedTablesMap
                            .values()) {
                        for (GeoPackageRelatedTable table : list) {
                            String template = getNamingTemplate(db,
                                    table.foreignTable);
                            if (template != null) {
                                Set<RenameParameter> params = FileRenamer
                                        .getParameters(template);
                                if (params != null && !params.isEmpty()) {
                                    for (RenameParameter param : params) {
                                        // Keys are lower-cased so the final contains check, which
                                        // also lower-cases the attribute, ignores case.
                                        attributes
                                                .add(param.key.toLowerCase());
                                    }
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    LOG.error(GeoPackageRelatedDataNamer.class, e.getMessage(),
                            e);
                    return attributes.contains(attribute.toLowerCase());
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
            }
            dataNamingAttributeCache.put(key, attributes);
        }
        return attributes.contains(attribute.toLowerCase());
    }

    /**
     * Non-media types, and media with no usable template values, get the name back unchanged.
     */
    public static String getNameForNewData(final SQLiteDatabase db,
            final GeoPackageFeature feature, final String relatedTable,
            final String name, final String mimeType) {
        String returned = name;
        if (MIMETypeUtils.checkMIMEType(mimeType, "MEDIA")) {
            returned = getNameForData(db, feature, relatedTable, returned,
                    new FilePatternCounter() {
                        // Returns the highest number found among this feature's attachment titles
                        // in relatedTable that fully match the pattern, not a count. For example,
                        // if group 1 captures 1 and 3 from two titles, it returns 3. A matching
                        // title whose group 1 is absent counts as 1.
                        @Override
                        public long countFilesThatMatch(Pattern pattern) {
                            long maxInc = 0;

                            Map<String, List<GeoPackageAssociatedFeature>> associatedDataMap = feature
                                    .getAssociatedData();
                            if (associatedDataMap != null
                                    && !associatedDataMap.isEmpty()) {
                                // The LinkedHashSet drops an attachment that appears in more than
                                // one list, keeping the first-seen order.
                                Set<GeoPackageAssociatedFeature> associatedData = new LinkedHashSet<GeoPackageAssociatedFeature>();
                                for (List<GeoPackageAssociatedFeature> list : associatedDataMap
                                        .values()) {
                                    for (GeoPackageAssociatedFeature associatedFeature : list) {
                                        if (associatedFeature.getTableName()
                                                .equalsIgnoreCase(relatedTable)) {
                                            associatedData
                                                    .add(associatedFeature);
                                        }
                                    }
                                }
                                // Returns 0 when the feature has attachments but none belong to
                                // this table, and also when it has no attachment map at all.
                                if (associatedData.isEmpty()) {
                                    return 0;
                                }
                                Increment inc = new Increment();
                                for (GeoPackageAssociatedFeature dataFeature : associatedData) {
                                    CharSequence title = dataFeature.getTitle();
                                    if (title != null) {
                                        Matcher matcher = pattern
                                                .matcher(title);
                                        if (matcher.matches()) {
                                            String curNumStr = matcher
                                                    .group(1);
                                            long curNum = (curNumStr == null ? 1
                                                    : Long.parseLong(curNumStr));
                                            inc.maxIncrement = Math.max(
                                                    inc.maxIncrement, curNum);
                                        }
                                    }
                                }
                                maxInc = inc.maxIncrement;
                            }

                            return maxInc;
                        }
                    });
        }
        return returned;
    }

    /**
     * Fills each template parameter whose key has feature metadata with a filename-sanitized
     * value. FileRenamer builds a name only if at least one parameter got a value; otherwise the
     * name is returned as given. For example, "photo.jpg" renamed by the template to "X" becomes
     * "X.jpg".
     */
    private static String getNameForData(SQLiteDatabase db,
            GeoPackageFeature feature, String relatedTable, String name,
            FilePatternCounter counter) {
        String template = getNamingTemplate(db, relatedTable);
        String returned = name;
        if (template != null) {
            String extension = null;
            // The extension is the text after the last dot, so "a.tar.gz" yields "gz". A name
            // without a dot gets no extension appended.
            if (returned.contains(".")) {
                extension = returned.substring(returned.lastIndexOf('.') + 1);
            }
            Set<RenameParameter> params = FileRenamer.getParameters(template);
            boolean addedParameter = false;
            if (params != null && !params.isEmpty()) {
                for (RenameParameter renameParam : params) {
                    String key = renameParam.key;
                    String val = feature.getMetadataForKey(key);
                    if (val != null) {
                        renameParam.value = StringUtils.sanitizeForFilename(val);
                        addedParameter = true;
                    }
                }
            }
            if (addedParameter) {
                String newName = FileRenamer.getName(template, params, counter);
                // When the template produces the input itself, the extension is not appended
                // again, so "photo.jpg" does not become "photo.jpg.jpg".
                if (extension != null && !newName.equals(returned)) {
                    newName += '.' + extension;
                }
                returned = newName;
            }
        }
        return returned;
    }

    /**
     * Returns null when there are no attachments, when every list is empty, or on an SQLException.
     * Otherwise it returns a possibly empty map from each renamed attachment's unique key to its
     * new title. propogateToOther is passed as both of updateFeature's last two flags.
     */
    public static Map<String, String> performNamingForAllData(
            final GeoPackageFeature feature, boolean propogateToOther) {
        Map<String, List<GeoPackageAssociatedFeature>> associatedDataMap = feature.getAssociatedData();
        if (associatedDataMap != null && !associatedDataMap.isEmpty()) {
            // The attachment lists are checked for content before any database is opened.
            boolean hasData = false;
            for (List<GeoPackageAssociatedFeature> list : associatedDataMap.values()) {
                if (!list.isEmpty()) {
                    hasData = true;
                    break;
                }
            }
            if (!hasData) {
                return null;
            }
            Map<String, String> changedFiles = null;
            GeoPackage geoPackage = feature.getGeoPackageFeatureLayer()
                    .getGeoPackage();
            SQLiteDatabase db = null;
            try {
                db = GeoPackageManager.getInstance().getSQLiteDatabase(
                        geoPackage.getGeoPackageFile());

                Map<String, List<GeoPackageAssociatedFeature>> associatedData = feature
                        .getAssociatedData();
                if (associatedData != null && !associatedData.isEmpty()) {
                    changedFiles = new HashMap<String, String>();
                    for (List<GeoPackageAssociatedFeature> list : associatedData
                            .values()) {
                        // The one-element array lets the anonymous counter read a value the loop
                        // changes. It resets for each list and rises for each attachment that has
                        // a title column and a template, whether or not it was renamed. With three
                        // such attachments, the counter returns 0, 1 and 2 in turn.
                        final int[] count = { 0 };
                        for (final GeoPackageAssociatedFeature dataFeature : list) {
                            String curMimetype = dataFeature.getMimeType();
                            if (MIMETypeUtils.checkMIMEType(curMimetype, "MEDIA")) {
                                String columnWithMeaning = dataFeature
                                        .getDataColumns().getColumnWithMeaning(
                                                "title");
                                // Both parts are required: the column receives the new title, and
                                // the template produces it.
                                if (columnWithMeaning != null
                                        && getNamingTemplate(db, dataFeature
                                                .getTableName()) != null) {
                                    // String concatenation turns a null title into the text "null"
                                    // instead of throwing.
                                    String s = ""+dataFeature.getTitle();
                                    String nameForData = getNameForData(db, feature,
                                            dataFeature.getTableName(), s,
                                            new FilePatternCounter() {
                                                @Override
                                                public long countFilesThatMatch(
                                                        Pattern pattern) {
                                                    return count[0];
                                                }
                                            });
                                    count[0] += 1;
                                    // Only titles that actually change are written back and
                                    // reported.
                                    if (!s.equals(nameForData)) {
                                        Map<String, String> map = new HashMap<String, String>();
                                        map.put(columnWithMeaning, nameForData);
                                        GeoPackageFeatureWriter
                                                .updateFeature(
                                                        null, 
                                                        dataFeature.getTableName(),
                                                        feature.getGeoPackageFeatureLayer()
                                                                .getGeoPackage(),
                                                        dataFeature
                                                                .getDataColumns(),
                                                        dataFeature,
                                                        map,
                                                        propogateToOther,
                                                        propogateToOther);
                                        // Updates the in-memory title to match what was written.
                                        dataFeature.setTitle(nameForData);
                                        changedFiles.put(
                                                dataFeature.getUniqueKey(),
                                                nameForData);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                LOG.error(GeoPackageRelatedDataNamer.class, e.getMessage(), e);
                // Discards the map collected so far, so callers see null rather than partial
                // results.
                changedFiles = null;
            } finally {
                if (db != null) {
                    db.close();
                }
            }
            return changedFiles;
        } else {
            return null;
        }
    }

}
