/*
 * Mutable pair of double coordinates with value equality, a hash built from both coordinates' bit
 * patterns, and a comma-joined text form.
 */
package net.dorroria.ccps.obj.panel.map.mapview.math;

/**
 * A point with double precision coordinates.
 */

public final class PointD implements Cloneable {
	public double x, y;

	public PointD() {

	}

	public PointD(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public final String toString() {
		// A point at 1.5 and 2 prints as "1.5,2.0", with no space or brackets.
		return new StringBuilder(String.valueOf(x)).append(",").append(y)
				.toString();
	}

	public final boolean equals(Object o) {
		boolean result = false;
		if (o != null && o instanceof PointD) {
			PointD p = (PointD) o;
			if (p.x == x && p.y == y) {
				result = true;
			}
		}
		return result;
	}

	public final int hashCode() {
		int result = 1;
		// Each coordinate's 64 bits are folded to 32 by xoring the high half into the low half,
		// then mixed in with the 31 multiplier.
		long temp = Double.doubleToLongBits(x);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(y);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	public final Object clone() {
		return new PointD(x, y);
	}
}
