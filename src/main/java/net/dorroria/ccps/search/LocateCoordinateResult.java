/*
 * Wraps a located point as a displayable search result named "Located Coordinate", using the same
 * point for both the feature point and the row geometry.
 */
package net.dorroria.ccps.search;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

public final class LocateCoordinateResult extends DisplayableFeatureSearchResult {
	private Point point;

	@ScriptCallable
	@Override
	public final Point getPointGeometry() {
		return point;
	}

	public LocateCoordinateResult(final Point point) {
		this.point = point;
		name = "Located Coordinate";

		geometry = point;
	}
}
