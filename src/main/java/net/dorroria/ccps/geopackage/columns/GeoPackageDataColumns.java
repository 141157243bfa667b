package net.dorroria.ccps.geopackage.columns;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteCursor;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.DateUtils;

public class GeoPackageDataColumns {

    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * Orders columns by title; a column without a title comes first.
     */
    public static final Comparator<DataColumn> TITLE_ORDER = new Comparator<DataColumn>() {
        @Override
        public final int compare(final DataColumn c1, final DataColumn c2) {
            final String t1 = c1.getTitle(), t2 = c2.getTitle();
            // null versus "Depth" gives -1. The comparison uses case-sensitive String.compareTo,
            // so "Z" sorts before "a".
            return t1 == null ? (t2 == null ? 0 : -1) : (t2 == null ? 1 : t1.compareTo(t2));
        }
    };

    /**
     * Represents one row of gpkg_data_columns. equals and hashCode use only columnName, so two
     * rows for the same column are equal even if their other fields differ.
     */
    public final class DataColumn {

        String columnName; // this is NOT null
        String name; // this might be null
        String title;
        String description;
        String mimeType;
        String meaning;
        String tableName;

        /**
         * Both flags stay 1 when the database lacks the column or stores NULL in it.
         */
        int displayable = 1;
        int editable = 1;

        private DataColumn(final String columnName) {
            this.columnName = columnName;
        }

        @ScriptCallable
        public final String getColumnName() {
            return this.columnName;
        }

        @ScriptCallable
        public final String getTitle() {
            return this.title;
        }

        @Override
        public final int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.columnName == null) ? 0 : this.columnName.hashCode());
            return result;
        }

        @Override
        public final boolean equals(final Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (this.getClass() != obj.getClass()) return false;
            final DataColumn other = (DataColumn) obj;
            if (this.columnName == null) {
                if (other.columnName != null) return false;
            } else if (!this.columnName.equals(other.columnName)) {
                return false;
            }
            return true;
        }

    }

    /**
     * Keyed by the lower-cased column name; a later row with the same name replaces an earlier
     * one.
     */
    private Map<String, DataColumn> dataColumns;

    public GeoPackageDataColumns(final SQLiteDatabase gpkgDb, final String tableName) {
        this.dataColumns = new HashMap<String, DataColumn>();
        this.populate(gpkgDb, tableName);
    }

    /**
     * A SQLException is logged rather than thrown, which keeps any rows loaded before the failure;
     * if there is no gpkg_data_columns table, the map stays empty.
     */
    private void populate(final SQLiteDatabase gpkgDb, final String tableName) {

        SQLiteCursor cursor = null;
        try {

            if (GeoPackageManager.hasTable(gpkgDb, "gpkg_data_columns")) {

                boolean meaningFound = false, displayableFound = false, editableFound = false;
                // Field 1 of each table_info row is the column's name.
                cursor = gpkgDb.rawQuery("pragma table_info(gpkg_data_columns)", new String[] {});
                while (cursor.moveToNext()) {
                    final String columnName = cursor.getString(1);
                    if ("meaning".equalsIgnoreCase(columnName)) {
                        meaningFound = true;
                    } else if ("displayable".equalsIgnoreCase(columnName)) {
                        displayableFound = true;
                    } else if ("editable".equalsIgnoreCase(columnName)) {
                        editableFound = true;
                    }
                }
                // Closed here because the variable is reassigned next; the finally block closes
                // only the cursor it holds last.
                cursor.close();

                // The select list grows with the optional columns found. With meaning and editable
                // present but not displayable, it becomes column_name, name, title, description,
                // mime_type, meaning, editable, table_name. Applying upper to both sides makes the
                // table name match case-insensitively.
                cursor = gpkgDb.rawQuery("select column_name, name, title, description, mime_type" +
                    (meaningFound ? ", meaning" : "") + (displayableFound ? ", displayable" : "") +
                    (editableFound ? ", editable" : "") + ", table_name from gpkg_data_columns where upper(table_name) = ?", new String[] { tableName.toUpperCase(Locale.getDefault()) });

                while (cursor.moveToNext()) {
                    // columnIndex walks the select list in order, so the reads below must use the
                    // same conditional order as the query text.
                    int columnIndex = 0;

                    final DataColumn column = new DataColumn(cursor.getString(columnIndex++));

                    column.name = cursor.getString(columnIndex++);
                    column.title = cursor.getString(columnIndex++);
                    column.description = cursor.getString(columnIndex++);
                    column.mimeType = cursor.getString(columnIndex++);

                    if (meaningFound) {
                        column.meaning = cursor.getString(columnIndex++);
                    }

                    if (displayableFound) {
                        // The post-increment moves past the column even when it is NULL, so getInt
                        // reads columnIndex - 1 to get the same column.
                        if (!cursor.isNull(columnIndex++)) {
                            column.displayable = cursor.getInt(columnIndex - 1);
                        }
                    }
                    if (editableFound) {
                        if (!cursor.isNull(columnIndex++)) {
                            column.editable = cursor.getInt(columnIndex - 1);
                        }
                    }

                    column.tableName = cursor.getString(columnIndex++);

                    this.dataColumns.put(column.columnName.toLowerCase(), column);

                }
            }

        } catch (final SQLException exception) {
            LOG.error(GeoPackageDataColumns.class, exception.getMessage(), exception);
        }  finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null when no column matches. With several matches, which one comes first depends on
     * HashMap iteration order.
     */
    public final String getColumnWithMeaning(final String meaning) {
        String ret = null;
        final Set<String> columns = getColumnsWithMeaning(meaning);
        if (!columns.isEmpty()) {
            ret = columns.iterator().next();
        }
        return ret;
    }

    public final Set<String> getColumnsWithMeaning(final String meaning) {
        final Set<String> ret = new LinkedHashSet<>();
        for (final DataColumn column : this.dataColumns.values()) {
            // The match ignores case, and a column with a null meaning never matches; the meaning
            // argument must not be null.
            if (meaning.equalsIgnoreCase(column.meaning)) {
                ret.add(column.columnName);
            }
        }
        return ret;
    }

    public final String getColumnTitle(final String columnName) {
        final DataColumn column = this.dataColumns.get(columnName.toLowerCase());
        // Falls back to name when title is null, and returns null for a column without metadata.
        return column == null ? null : (column.title != null ? column.title : column.name);
    }

    @ScriptCallable
    public Collection<DataColumn> getQueryableColumns() {
        List<DataColumn> list = new ArrayList<>();

        for (DataColumn dc : this.dataColumns.values()) {
            // Only a flag of exactly 1 counts here, so columns flagged 0, 2 or any other value are
            // left out. isColumnDisplayable, by contrast, treats unknown flag values as
            // displayable.
            if (dc.displayable == 1) {
                list.add(dc);
            }
        }

        Collections.sort(list, TITLE_ORDER);

        Collection<DataColumn> sorted = new LinkedHashSet<>();
        sorted.addAll(list);

        return list;
    }

    public final String getColumnMeaning(final String columnName) {
        final DataColumn column = this.dataColumns.get(columnName.toLowerCase());
        return column == null ? null : column.meaning;
    }

    public final String getColumnMimeType(final String columnName) {
        final DataColumn column = this.dataColumns.get(columnName.toLowerCase());
        return column == null ? null : column.mimeType;
    }

    /**
     * ret is the caller's default and comes back unchanged only for flag 2. An unknown column is
     * displayable only when the table has no metadata rows at all: an empty map gives true, while
     * a map holding other columns gives false.
     */
    public final boolean isColumnDisplayable(final String columnName, boolean ret) {
        final DataColumn column = this.dataColumns.get(columnName.toLowerCase());
        if (column == null) {
            ret = this.dataColumns.isEmpty();
        } else if (column.displayable == 0) {
            ret = false;
        } else if (column.displayable == 1) {
            ret = true;
        } else if (column.displayable != 2) {
            // 2 keeps the caller's default, any other value counts as displayable
            ret = true;
        }
        return ret;
    }

    public final boolean isColumnEditable(final String columnName) {
        final DataColumn column = this.dataColumns.get(columnName.toLowerCase());
        // Columns without metadata count as editable; known columns are editable only when their
        // flag is exactly 1.
        return column == null || column.editable == 1;
    }

    public final boolean hasColumnInfo(final String columnName) {
        return this.dataColumns.containsKey(columnName.toLowerCase());
    }

    public final Map<String, String> getAllConstantValues() {
        final Map<String, String> ret = new HashMap<>();

        for (final DataColumn column : this.dataColumns.values()) {
            if (column.meaning != null && column.meaning.startsWith("'") && column.meaning.endsWith("'")) {
                // A meaning wrapped in single quotes is a literal default, so 'N/A' yields N/A.
                // The greedy regex strips only the outer pair, so 'a'b' yields a'b.
                final String val = column.meaning.replaceAll("'(.*)'", "$1");
                ret.put(column.columnName, val);
            }
        }

        // Only the first GlobalID column gets a fresh braced random UUID, and it overwrites any
        // quoted literal set above for that column.
        final String globalIdCol = getColumnWithMeaning("GlobalID");
        if (globalIdCol != null) {
            ret.put(globalIdCol, "{" + UUID.randomUUID().toString() + "}");
        }

        // The key is the literal EDIT_GUID, not the stored column name, whatever case the metadata
        // used.
        if (hasColumnInfo("EDIT_GUID")) {
            ret.put("EDIT_GUID", "{" + UUID.randomUUID().toString() + "}");
        }

        final Set<String> columns = getColumnsWithMeaning("date_modified");
        if (columns != null && !columns.isEmpty()) {
            // The timestamp is computed once, so every date_modified column gets the same ISO
            // string for the current moment.
            final String s = DateUtils.getIsoDateString(new Date());
            for (final String col : columns) {
                ret.put(col, s);
            }
        }

        return ret;
    }
}
