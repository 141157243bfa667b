/*
 * Models a polygon as one outer ring plus a collection of hole geometries, all tied to an SRS.
 * Point containment, centroid, closedness and the point lists come from the shell alone, and the
 * holes only subtract from containment. Equality, hashing, cloning and the text form cover the
 * SRS, shell and holes together.
 */
package net.dorroria.ccps.obj.panel.map.geometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class Polygon extends Geometry {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.IMPL;

	private LinearRing shell;
	/**
	 * Holes are plain geometries, not only rings; each must answer contains for the containment
	 * test.
	 */
	private Collection<Geometry> holes;

	public Polygon(SRS srs) {
		// Starts with an empty ring and an empty ArrayList so holes can be added later.
		this(srs, new LinearRing(srs), new ArrayList<Geometry>());
	}

	public Polygon(SRS srs, LinearRing shell, Collection<Geometry> holes) {
		super(srs);
		this.shell = shell;
		this.holes = holes;
		super.type = GeometryType.Polygon;
	}

	/**
	 * Leaves srs, shell and holes null; getPoints, contains, toString and the other methods that
	 * go through the shell need setShell first.
	 */
	public Polygon() {
	}

	public final LinearRing getShell() {
		return shell;
	}

	public final List<Point> getPoints() {
		return shell.getPoints();
	}

	public final void setShell(LinearRing shell) {
		if (shell == null) {
			throw new IllegalArgumentException("Cannot set the shell to null");
		}
		this.shell = shell;
	}

	public final Collection<Geometry> getHoles() {
		return holes;
	}

	public final void setHoles(Collection<Geometry> holes) {
		if (holes == null) {
			throw new IllegalArgumentException("Cannot set holes to null");
		}
		this.holes = holes;
	}

	@Override
	public String toString() {
		String holesString = "";
		// Commas inside each hole's text become '~' so the ' , ' separator stays unambiguous; the
		// trailing separator is cut by its three characters, so two holes give 'A , B'.
		if (holes != null && holes.isEmpty() == false) {
			for (Geometry geometry : holes) {
				holesString += geometry.toString().replace(',', '~') + " , ";
			}
			holesString = holesString.substring(0, holesString.length() - 3);
		}
		return "Polygon" + "[" + "SRS:" + this.srs + "_ SHELL:" + this.shell.toString() + "_ HOLES:" + holesString + "]";
	}

	@Override
	@ScriptCallable
	public String getType() {
		return "Polygon";
	}

	@Override
	public Object clone() {
		// The constructor's fresh ring and list are replaced by deep copies; when holes is null,
		// the clone keeps the empty list from the constructor.
		Polygon result = new Polygon(this.srs);
		result.shell = (LinearRing) this.shell.clone();

		if (holes != null) {
			result.holes = new ArrayList<Geometry>(holes.size());

			for (Geometry hole : this.holes) {
				result.holes.add((Geometry) hole.clone());
			}
		}
		return result;
	}

	@Override
	@ScriptCallable
	public Point getCentroid() {
		return shell.getCentroid();
	}

	@Override
	@ScriptCallable
	public boolean isClosed() {
		return shell != null ? shell.isClosed() : super.isClosed();
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null) {
			if (obj == this) {
				result = true;
			} else if (obj instanceof Polygon) {
				Polygon poly = (Polygon) obj;
				boolean srsEq;
				boolean shellEq;
				boolean holesEq;

				if (this.srs == null) {
					srsEq = poly.srs == null;
				} else {
					srsEq = this.srs.equals(poly.srs);
				}

				if (this.shell == null) {
					shellEq = poly.shell == null;
				} else {
					shellEq = this.shell.equals(poly.shell);
				}

				if (this.holes == null) {
					holesEq = poly.holes == null;
				} else {
					// Collection equality, so list-backed holes are compared in order.
					holesEq = this.holes.equals(poly.holes);
				}

				result = srsEq && shellEq && holesEq;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Mixes the same three fields that equals compares, so equal polygons hash alike.
		int result = 1554;
		result += (srs != null ? srs.hashCode() : 0);
		result = (result * 37) + (shell != null ? shell.hashCode() : 0);
		result = (result * 37) + (holes != null ? holes.hashCode() : 0);
		return result;
	}

	@Override
	public boolean contains(Point point) {
		// A point is inside only when the shell holds it and no hole does; holes are checked only
		// after the shell test passes, stopping at the first hole that holds the point.
		boolean result = shell.contains(point);

		if (result && holes != null) {
			Iterator<Geometry> iterator = holes.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().contains(point)) {
					result = false;
					break;
				}
			}
		}

		return result;
	}

	@Override
	@ScriptCallable
	public String toPresentationString() {
		return shell.toPresentationString();
	}

	@Override
	public final List<Point> getPointList() {
		// Same list as getPoints: hole points are not included.
		return shell.getPoints();
	}

}
