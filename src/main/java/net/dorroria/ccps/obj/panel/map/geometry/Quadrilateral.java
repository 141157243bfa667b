/*
 * A linear ring restricted to exactly four points, checked whenever a point list comes through the
 * list constructor or setPoints; the SRS-only constructor and clone do not run that check.
 */
package net.dorroria.ccps.obj.panel.map.geometry;

import java.util.ArrayList;
import java.util.List;

public class Quadrilateral extends LinearRing {

	private static final long serialVersionUID = 6657298203346334248L;

	protected Quadrilateral() {
	}

	public Quadrilateral(SRS srs) {
		super(srs);
	}

	public Quadrilateral(SRS srs, List<Point> points) {
		super(srs, points);
		// Runs after super has stored the points, since Java requires the super call first; a
		// wrong list still makes construction fail.
		validatePoints(points);
	}

	@Override
	public void setPoints(List<Point> points) {
		validatePoints(points);
		super.setPoints(points);
	}

	@Override
	public String toString() {
		return "Quadrilateral[SRS:" + this.srs + " POINTS:" + this.points + "]";
	}

	@Override
	public Object clone() {
		Quadrilateral result = new Quadrilateral(this.srs);
		if (this.points != null) {
			// Copies each point into a fresh list directly, bypassing setPoints and its check.
			result.points = new ArrayList<Point>();

			for (Point point : this.points) {
				result.points.add((Point) point.clone());
			}
		}
		return result;
	}

	private static void validatePoints(List<Point> points) {
		if (points == null) {
			String message = "A Quadrilateral must have 4 points but the 'points' argument is null";
			throw new IllegalArgumentException(message);
		}
		if (points.size() != 4) {
			String message = "A Quadrilateral must have 4 points but the 'points' argument contains "
					 + points.size() + " points.";
			throw new IllegalArgumentException(message);
		}
	}
}
