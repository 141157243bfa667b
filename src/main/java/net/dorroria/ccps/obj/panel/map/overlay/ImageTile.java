/*
 * Serializable record of one map image tile: id, quad-tree id, bounds, image URL, loaded bitmap
 * and timestamp. Identity comes only from the id, so tiles with equal ids are equal and hash alike
 * whatever their image or bounds.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.io.Serializable;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;

@SuppressWarnings("WeakerAccess")
public class ImageTile implements Serializable {
	
	// ================= ================= Static Properties ================= =================

	private static final long serialVersionUID = 3303431395105114179L;

	// ================= ================= Instance Properties ================= =================

	private String id;
	private String quadTreeId;
	private Envelope bounds;
	private String imageUrl;
	private Bitmap image;
	/**
	 * Has a setter but no getter in this class.
	 */
	private long timestamp;
	
	// ================= ================= Getters / setters ================= =================

	public final String getId() {
		return id;
	}
	public final void setId(String id) {
		this.id = id;
	}
	public final String getQuadTreeId() {
		return quadTreeId;
	}
	public final void setQuadTreeId(String quadTreeId) {
		this.quadTreeId = quadTreeId;
	}
	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public final Envelope getBounds() {
		return bounds;
	}
	public final void setBounds(Envelope bounds) {
		this.bounds = bounds;
	}
	public final String getImageUrl() {
		return imageUrl;
	}
	public final void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public final Bitmap getImage() {
		return image;
	}
	public final void setImage(Bitmap image) {
		this.image = image;
	}

	@Override
	public boolean equals(Object obj) {
		// Two tiles with null ids are equal; URL, bounds and image are ignored.
		return obj != null && obj instanceof ImageTile && (this.id == null ? ((ImageTile)obj).id == null : this.id.equals(((ImageTile)obj).id));
	}
	
	@Override
	public int hashCode() {
		// A null id hashes to 0, keeping hashCode consistent with equals.
		return this.id == null ? 0 : this.id.hashCode();
	}
	
	@Override
	public String toString() {
		return "TILE[id=" + this.id + "]";
	}
}
