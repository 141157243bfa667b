/*
 * Runs a geocoder search and a places search together through Searcher, checks the rows handed to
 * the script callback, then selects a row on the map. The test registers SearchDone by hand in
 * Functions.functionMap with the single argument results, and its script stores them in the global
 * Results. FunctionBasedCallback calls it once the runners finish, and the test waits a second of
 * main-looper time for that. Host.server() comes first so that the geocoder and places hosts point
 * at the local server before searching.
 */
package net.dorroria.ccps.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.obj.Function;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.lua.CacheableScript;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J25: the Searcher runs the geocoder and places runners (stand-in server) and hands the results to a script function. */
@RunWith(RobolectricTestRunner.class)
public class SearcherTest {

	@Test
	public void geocoderAndPlacesSearch() throws Exception {
		Host.server();
		SMARTProActivity activity = Host.start(null);
		Function done = new Function();
		done.id = "SearchDone";
		done.names.add("results");
		done.script = new CacheableScript("Global:put(\"Results\", results);");
		Functions.functionMap.put(done.id, done);
		ScriptRunner.runScript(new CacheableScript("local c = ObjectUtils:createObject(\"SearchCriteria\"); c:setKeyword(\"Ottawa\");"
				+ " local runners = ArrayUtils:createNewList();"
				+ " local g = ObjectUtils:createObject(\"GeocoderRunner\"); g:setTitle(\"Addresses\"); runners:add(g);"
				+ " local p = ObjectUtils:createObject(\"GooglePlacesRunner\"); p:setTitle(\"Places\"); runners:add(p);"
				+ " Searcher:executeSearches(runners, c, FunctionBasedCallback:createCallback(\"SearchDone\"));"), activity, false);
		Host.idle(1000);
		@SuppressWarnings("unchecked")
		List<SearchResult> results = (List<SearchResult>) Global.get("Results");
		// Each row is flattened to runner title, name, description and point, latitude (Y) before
		// longitude (X), so a mismatch shows in a single string.
		List<String> seen = new ArrayList<>();
		for (SearchResult result : results) {
			for (ResultRow row : result.getResultRows()) {
				Point p = ((DisplayableFeatureSearchResult) row).getPointGeometry();
				seen.add(result.getRunner().getTitle() + ": " + row.getName() + " / " + row.getDescription() + " @ " + p.getY() + "," + p.getX());
			}
		}
		// Geocoder rows split the formatted address into a name and description lines; places rows use name and vicinity.
		assertEquals(6, seen.size());
		assertEquals("Addresses: Parliament Hill / 111 Wellington St, Ottawa, ON\nCanada @ 45.4236,-75.7009", seen.get(1));
		assertEquals("Places: Rideau Canal / Ottawa, ON, Canada @ 45.4109,-75.6872", seen.get(5));
		// A selected row shows its balloon on the displayed map.
		ScriptRunner.runScript(new CacheableScript("Display:showScreen(\"Map\");"), activity, false);
		Host.idle(1000);
		// List indexes are zero-based: result 1 is the Places result and its row 2 is the sixth
		// row overall, the Rideau Canal row checked above.
		ScriptRunner.runScript(new CacheableScript("Global:get(\"Results\"):get(1):getResultRows():get(2):rowSelected();"), activity, false);
		Host.idle(1000);
		// Host.shown picks a showing dialog over the activity window, so the balloon's text is
		// found wherever it appears; the dump doubles as the failure message.
		assertTrue(Host.dump(Host.shown(activity)), Host.dump(Host.shown(activity)).contains("\"Rideau Canal\""));
	}
}
