/*
 * Last finished map bitmap with the map coordinates of its corners.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;

final class CachedBitmap {
	
	Bitmap bitmap = null;
	PointD ul;
	PointD lr;
	
}
