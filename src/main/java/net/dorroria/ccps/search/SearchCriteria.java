/*
 * Holds the keyword and the area-of-interest geometry passed to SearchRunner.executeSearch.
 * Scripts may set both values, but only Java code can read them.
 */
package net.dorroria.ccps.search;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;

public class SearchCriteria {
	private String keyword;
	private Geometry aoi;

	public final String getKeyword() {
		return keyword;
	}

	@ScriptCallable
	public void setKeyword(final String keyword) {
		this.keyword = keyword;
	}

	public final Geometry getAoi() {
		return aoi;
	}

	@ScriptCallable
	public void setAoi(final Geometry aoi) {
		this.aoi = aoi;
	}
}
