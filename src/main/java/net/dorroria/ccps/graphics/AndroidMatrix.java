/*
 * Exposes Android's matrix through the package Matrix interface, adding a four-point quad mapping.
 */
package net.dorroria.ccps.graphics;

public final class AndroidMatrix extends android.graphics.Matrix implements net.dorroria.ccps.graphics.Matrix {

    protected AndroidMatrix() {
    }

    @Override
    public final boolean setQuadToQuad(float[] src, float[] dst) {
        // src and dst each hold four x,y pairs (8 floats), read from index 0.
        return super.setPolyToPoly(src, 0, dst, 0, 4);
    }

}
