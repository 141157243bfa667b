package net.dorroria.ccps.obj.panel.map.geometry.utils.math;

/**
 * A convenience class so that the distinction between row and column vectors
 * is implicitly made and obvious.
 *
 */
public final class Vector extends Matrix {

   public Vector() {
      // An 8x1 column, one entry per projective unknown.
      super(8, 1, true); // column
   }

   public Vector(byte v) {
      // The byte value is unused; it selects a 3x1 column-major vector.
      super(3, 1, false);
   }
}
