/*
 * Holds a dense m-by-n matrix of doubles in one of two layouts chosen at construction:
 * data[row][col] when row-major, data[col][row] otherwise. The get and set methods hide the
 * layout, so multiply, transpose and toString work on either kind. lsolve solves the square system
 * A x = b by Gaussian elimination with partial pivoting and then back substitution. It takes b as
 * an m-by-1 matrix and returns x as a column-major matrix whose one stored array is the solution.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils.math;

import java.lang.reflect.Array;

/**
 * A matrix class which stores its values either as double[m][n] (row major)
 * or as double[n][m] (column major).
 *
 */
public class Matrix {

   /**
    * Row and column counts; m counts rows and n counts columns whichever layout data uses.
    */
   protected int m = 0;
   protected int n = 0;
   protected boolean rowMajor = false;

   protected double[][] data = null;

   public Matrix(int m, int n) {
      this(m,n,true);
   }

   /**
    * Array.newInstance with two sizes allocates a rectangular, zero-filled double[][]; the layout
    * flag only decides which size is outer, so a 3x2 column-major matrix is stored as
    * double[2][3].
    */
   public Matrix(int m, int n, boolean major) {
      this.m = m;
      this.n = n;
      this.rowMajor = major;
      if (rowMajor) {
         int dim[] = {m, n};
         data = (double[][]) Array.newInstance(Double.TYPE, dim);
      } else {
         int dim[] = {n, m};
         data = (double[][]) Array.newInstance(Double.TYPE, dim);
      }
   }

   final public double get(int m, int n) {
      return (rowMajor ? data[m][n] : data[n][m]);
   }

   final public void set(int m, int n, double v) {
      if (rowMajor) {
         data[m][n] = v;
      } else {
         data[n][m] = v;
      }
   }

   /**
    * Builds a new row-major n-by-m copy; lsolve applies it twice to get a row-major copy of a
    * column-major matrix.
    */
   private static Matrix transpose(Matrix A) {
      Matrix t = new Matrix(A.n, A.m);
      for (int i=0; i < A.m; i++) {
         for (int j=0; j < A.n; j++) {
            t.set(j, i, A.get(i, j));
         }
      }
      return t;
   }

   final public static Matrix multiply(Matrix A, Matrix B) {
      if (A.n != B.m) {
         throw new IllegalArgumentException("Dimension mismatch.");
      }
      // C starts all zero, which the running sum below depends on; a 3x3 times a 3x1 gives a 3x1
      // result.
      Matrix C = new Matrix(A.m, B.n);
      for (int i = 0; i < A.m; i++) {
         for (int j = 0; j < B.n; j++) {
            for (int k = 0; k < A.n; k++) {
               C.set(i, j, C.get(i, j) + A.get(i, k) * B.get(k, j));
            }
         }
      }
      return C;
   }

   public static Matrix lsolve(Matrix A, Matrix B) {
      double mA[][];
      // A row-major A is worked on in place, so this call swaps and reduces its rows; any other A
      // is copied first.
      if (A.rowMajor) {
         mA = A.data;
      } else {
         mA = Matrix.transpose(Matrix.transpose(A)).data;
      }
      double mB[];
      // Both branches give b as one array: transposing a row-major m-by-1 yields a fresh 1-by-m
      // whose row 0 is the column, while a column-major m-by-1 already holds its column as
      // data[0], which is then changed in place.
      if (B.rowMajor) {
         mB = Matrix.transpose(B).data[0];
      } else {
         mB = B.data[0];
      }
      int n = mB.length;
      // Gaussian elimination with partial pivoting
      for (int i = 0; i < n; i++) {
         // find pivot row and swap
         int max = i;
         // Picks the row at or below i with the largest magnitude in column i; given entries 2 and
         // -5 there, the -5 row wins.
         for (int j = i + 1; j < n; j++) {
            if (Math.abs(mA[j][i]) > Math.abs(mA[max][i])) {
               max = j;
            }
         }
         double rowFromA[] = mA[i];
         mA[i] = mA[max];
         mA[max] = rowFromA;
         double valFromB = mB[i];
         mB[i] = mB[max];
         mB[max] = valFromB;

         // singular or nearly singular
         if (Math.abs(mA[i][i]) <= 1E-10) {
             throw new RuntimeException("Matrix is singular or nearly singular");
         }

         // pivot within A and b
         for (int j = i + 1; j < n; j++) {
            // alpha is the multiple of the pivot row that zeroes mA[j][i]; an entry of 6 under a
            // pivot of 2 gives alpha 3.
            double alpha = mA[j][i] / mA[i][i];
            mB[j] -= alpha * mB[i];
            for (int k = i; k < n; k++) {
               mA[j][k] -= (alpha * mA[i][k]);
            }
         }
      }

      // back substitution
      double[] x = new double[n];
      // Works upward through the upper-triangular result: with rows [2,1] and [0,4] and b = [5,8],
      // x1 = 2 and then x0 = (5 - 1*2)/2 = 1.5.
      for (int j = n-1; j >= 0; j--) {
         double t = 0.0;
         for (int k = j + 1; k < n; k++) {
            t += mA[j][k] * x[k];
         }
         x[j] = (mB[j] - t) / mA[j][j];
      }

      // A column-major m-by-1 matrix keeps its only column as data[0], so x is put there directly.
      Matrix solution = new Matrix(B.m, 1, false);
      solution.data[0] = x;
      return solution;
   }

   /**
    * Writes one line per row with each value followed by a space, reading through get so the
    * layout does not matter.
    */
   public String toString() {
      StringBuilder sb = new StringBuilder();;
      for (int m = 0; m < this.m; m++) {
         for (int n = 0; n < this.n; n++) {
            sb.append(this.get(m, n));
            sb.append(" ");
         }
         sb.append("\n");
      }
      return sb.toString();
   }


}
