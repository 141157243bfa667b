/*
 * Checks geocoder searches answered from the local server's gazetteer, with and without an area of
 * interest. The search helper passes the area through the global Area, which the script removes
 * when present, and reads the rows that the Found function stored in the global Found.
 * gazetteerMatches must register Found and start the activity before its first search.
 */
package net.dorroria.ccps.search.google.geocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.obj.Function;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.lua.CacheableScript;
import net.dorroria.ccps.search.ResultRow;
import net.dorroria.ccps.search.SearchResult;
import net.dorroria.smartpro.Host;
import net.dorroria.smartpro.SMARTProActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Geocoder searches through Searcher, answered from the stand-in's gazetteer. */
@RunWith(RobolectricTestRunner.class)
public class GeocoderRunnerServerTest {
	private SMARTProActivity activity;

	/** Names found for a keyword, within an area when one is given. */
	private List<String> search(String keyword, Envelope area) {
		Global.put("Area", area);
		ScriptRunner.runScript(new CacheableScript("local runners = ArrayUtils:createNewList(); runners:add(ObjectUtils:createObject(\"GeocoderRunner\"));"
				+ " local criteria = ObjectUtils:createObject(\"SearchCriteria\"); criteria:setKeyword(\"" + keyword + "\");"
				+ " if (Global:containsKey(\"Area\")) then criteria:setAoi(Global:remove(\"Area\")); end"
				+ " Searcher:executeSearches(runners, criteria, FunctionBasedCallback:createCallback(\"Found\"));"), activity, false);
		List<String> names = new ArrayList<>();
		// Nothing idles between runScript and this read, so the rows come from whatever Found
		// holds when runScript returns; only the first result is read, since one runner is added.
		for (ResultRow row : ((List<SearchResult>) Global.get("Found")).get(0).getResultRows()) {
			names.add(row.getName().toString());
		}
		return names;
	}

	@Test
	public void gazetteerMatches() throws Exception {
		Host.server();
		activity = Host.start(null);
		Function found = new Function();
		found.id = "Found";
		found.names.add("results");
		found.script = new CacheableScript("Global:put(\"Found\", results);");
		Functions.functionMap.put(found.id, found);
		List<String> names = search("Citadel", null);
		assertEquals("[Halifax Citadel]", names.toString());
		// The first row's geometry is an envelope, not a point; it must contain the Citadel's
		// coordinates and be under 0.01 degree wide.
		Envelope box = (Envelope) ((List<SearchResult>) Global.get("Found")).get(0).getResultRows().get(0).geometry;
		assertTrue(box.toString(), box.contains(new Point(SRS.EPSG4326, -63.5806, 44.6475)) && box.getMaxX() - box.getMinX() < 0.01);
		// The area is sent as south,west|north,east: only the Halifax entries lie in this one
		assertTrue(search("a", null).size() > 3);
		// The box spans longitude -64 to -63 and latitude 44.5 to 45; the names must come back in
		// this order, with Halifax twice.
		assertEquals("[Halifax, Nova Scotia, Halifax Citadel, Halifax Harbour, Halifax]", search("a", new Envelope(SRS.EPSG4326, -64, 44.5, -63, 45)).toString());
	}
}
