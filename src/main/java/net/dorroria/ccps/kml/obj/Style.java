package net.dorroria.ccps.kml.obj;

/**
 * Defines an object that represents a KML style.
 *
 */
public final class Style {
	
	/**
	 * id is the key in Document.styles; a later style with the same id replaces the earlier one.
	 */
	public String id;
	public Long sequenceId; // Sequence ID from KML document. If there are multiple styles for a given style ID, only one will be accessible.
	public BalloonStyle balloonStyle; // Optional
	public IconStyle iconStyle; // Optional
	public PolyStyle polyStyle; // Optional
	public LineStyle lineStyle; // Optional
	
	public Style() {
	}
}
