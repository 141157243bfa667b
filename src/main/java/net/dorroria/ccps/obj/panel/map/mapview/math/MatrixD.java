package net.dorroria.ccps.obj.panel.map.mapview.math;

/**
 * A 2D affine matrix with double precision, following android.graphics.Matrix semantics:
 * x' = sx * x + kx * y + tx, y' = ky * x + sy * y + ty; pre* operations apply before the current matrix.
 */
public final class MatrixD {
	private double sx = 1, kx, tx, ky, sy = 1, ty;

	public final void setScale(double scaleX, double scaleY) {
		sx = scaleX; kx = 0; tx = 0;
		ky = 0; sy = scaleY; ty = 0;
	}

	public final void setTranslate(double dx, double dy) {
		sx = 1; kx = 0; tx = dx;
		ky = 0; sy = 1; ty = dy;
	}

	public final void preTranslate(double dx, double dy) {
		tx += sx * dx + kx * dy;
		ty += ky * dx + sy * dy;
	}

	public final void preScale(double scaleX, double scaleY) {
		sx *= scaleX; ky *= scaleX;
		kx *= scaleY; sy *= scaleY;
	}

	/**
	 * Maps the x,y pairs of pts in place.
	 */
	public final void mapPoints(double[] pts) {
		for (int i = 0; i + 1 < pts.length; i += 2) {
			double x = pts[i], y = pts[i + 1];
			pts[i] = sx * x + kx * y + tx;
			pts[i + 1] = ky * x + sy * y + ty;
		}
	}
}
