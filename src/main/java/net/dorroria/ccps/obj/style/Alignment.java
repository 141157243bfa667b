/*
 * Mutable holder for one alignment value, used by Style for both axes.
 */
package net.dorroria.ccps.obj.style;

public final class Alignment {
	public AlignmentValue value;

	public enum AlignmentValue {
		left,
		right,
		center,
		top,
		bottom,
		NONE
	}
}
