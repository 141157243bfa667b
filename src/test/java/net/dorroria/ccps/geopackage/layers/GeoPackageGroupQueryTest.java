/*
 * Checks how a group's query definition narrows the features an overlay loads, and how rows in a
 * gpkgext_view table split a package into view overlays. Both tests open the package made by
 * makePackage, whose sites layer holds Hut, Track and Well, and compare sorted sets of names. The
 * first test builds conditions through the group, and both the group and the overlay must be
 * cleared before the layer loads unfiltered again. The second test reads the tree of view overlays
 * that the group builds when the package is opened.
 */
package net.dorroria.ccps.geopackage.layers;

import static net.dorroria.ccps.geopackage.GeoPackageManagerTest.makePackage;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackageGroup;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns.DataColumn;
import net.dorroria.ccps.geopackage.layers.filter.GeoPackageExtendedQuery;
import net.dorroria.ccps.geopackage.layers.filter.FilterOperator;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerFieldChoice;
import net.dorroria.smartpro.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The group query builder: fields, operators, AND/OR conditions and sub-queries filter what the feature overlay loads. */
@RunWith(RobolectricTestRunner.class)
public class GeoPackageGroupQueryTest {

	/**
	 * Loads feature pointers using the overlay's current where clause and columns, passing null
	 * for both when no query is set. It then loads each feature's details so that getData("name")
	 * is filled. The TreeSet sorts the names, so toString gives a stable order such as [Hut,
	 * Track, Well].
	 */
	static Set<String> names(GeoPackageManager gpm, GeoPackageFeatureOverlay overlay) {
		GeoPackageExtendedQuery q = overlay.getExtendedQuery(overlay.getGeoPackageLayer());
		Set<String> names = new TreeSet<>();
		for (GeoPackageManager.FeaturePointers fp : gpm.loadGeoPackageFeatureOverview(overlay.getGeoPackageLayer(), null, true, null, null,
				q == null ? null : q.getWhere(), q == null ? null : q.columns).features) {
			gpm.loadGeoPackageFeatureDetails(overlay.getGeoPackageLayer(), fp.feature);
			names.add(fp.feature.getData("name"));
		}
		return names;
	}

	@Test
	public void conditionsFilterTheGroupsFeatures() throws Exception {
		Host.start(null);
		File file = makePackage("query.gpkg");
		GeoPackageManager gpm = GeoPackageManager.getInstance();
		try (SQLiteDatabase db = gpm.getSQLiteDatabase(file)) {
			// Gives the sites name and kind columns their titles; the field search below finds the
			// kind column by its title, Kind.
			db.execSQL("INSERT INTO gpkg_data_columns (table_name, column_name, name, title) VALUES ('sites', 'name', 'name', 'Name'), ('sites', 'kind', 'kind', 'Kind')");
		}
		assertEquals("Success", gpm.openGeoPackageFile(file.getAbsolutePath(), true, false));
		GeoPackageGroup group = gpm.getGeoPackageGroup(file.getAbsolutePath());
		GeoPackageFeatureOverlay overlay = group.getFeatureOverlays().get(0);
		DataColumn kind = null;
		// Keeps the last field titled Kind, or null if there is none.
		for (DataColumn dc : group.getQueryableFields()) {
			kind = "Kind".equals(dc.getTitle()) ? dc : kind;
		}
		FilterOperator equal = null, notIn = null;
		// The false and true forms return different operator lists: '=' is taken from the first
		// and 'NOT IN' from the second.
		for (FilterOperator op : group.getQueryOperators(kind, false)) {
			equal = "=".equals(op.getValue()) ? op : equal;
		}
		for (FilterOperator op : group.getQueryOperators(kind, true)) {
			notIn = "NOT IN".equals(op.getValue()) ? op : notIn;
		}
		group.addQuery(kind, equal, Collections.singletonMap("water", new MarkerFieldChoice("water")), "AND");
		// The second condition is joined with a lowercase "or". The next check shows the two
		// combine as OR: kind = water gives Well and kind = path gives Track.
		group.addQuery(kind, equal, Collections.singletonMap("path", new MarkerFieldChoice("path")), "or");
		assertEquals("[Track, Well]", names(gpm, overlay).toString());
		group.addSubQuery();
		// This condition follows addSubQuery and is ANDed with the earlier ones: (water or path)
		// and kind NOT IN (path) leaves only Well.
		group.addQuery(kind, notIn, Collections.singletonMap("path", new MarkerFieldChoice("path")), "AND");
		assertEquals("[Well]", names(gpm, overlay).toString());
		// Clearing the group makes its definition null. The overlay is cleared as well before all
		// three names are expected.
		group.clearQuery();
		assertNull(group.getQueryDefinition());
		overlay.clearQuery();
		assertEquals("[Hut, Track, Well]", names(gpm, overlay).toString());
		// a fetch without a viewport loads the whole layer
		assertEquals(3, overlay.fetchFeatures(null, true, false).size());
	}

	@Test
	public void viewsMakeOneOverlayPerColumnValueOrTable() throws Exception {
		Host.start(null);
		File file = makePackage("views.gpkg");
		GeoPackageManager gpm = GeoPackageManager.getInstance();
		try (SQLiteDatabase db = gpm.getSQLiteDatabase(file)) {
			db.execSQL("CREATE TABLE gpkgext_view (id INTEGER PRIMARY KEY, column TEXT, parent INTEGER)");
			// Row 1 splits the layer by kind at the top level and row 2 adds a whole-table
			// overlay. Row 3 nests a second kind split under row 2 through parent = 2.
			db.execSQL("INSERT INTO gpkgext_view VALUES (1, 'kind', 0), (2, '%TABLE%', 0), (3, 'kind', 2)");
		}
		assertEquals("Success", gpm.openGeoPackageFile(file.getAbsolutePath(), true, false));
		GeoPackageGroup group = gpm.getGeoPackageGroup(file.getAbsolutePath());
		assertTrue(group.hasViews());
		StringBuilder views = new StringBuilder();
		for (Object o : group.getOverlays()) {
			GeoPackageViewOverlay view = (GeoPackageViewOverlay) o;
			views.append(view.getOverlayTitle()).append('=').append(names(gpm, view)).append(' ');
		}
		// Row 1 yields one overlay per kind value (water, shelter and path), each holding its
		// matching site. Row 2 yields Sites, which holds all three.
		assertEquals("water=[Well] shelter=[Hut] path=[Track] Sites=[Hut, Track, Well] ", views.toString());
		// Index 3 is the Sites table overlay; its children come from row 3 and repeat the per-kind
		// split.
		GeoPackageViewOverlay sites = (GeoPackageViewOverlay) group.getOverlays().get(3);
		views.setLength(0);
		for (Object o : sites.getChildren()) {
			views.append(((GeoPackageViewOverlay) o).getOverlayTitle()).append('=').append(names(gpm, (GeoPackageViewOverlay) o)).append(' ');
		}
		assertEquals("water=[Well] shelter=[Hut] path=[Track] ", views.toString());
	}
}
