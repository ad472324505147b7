package com.galvitro.dualfisheye.affinetable;

/**
 * Lens table of one fisheye image: for each point of a rows x cols grid over the whole sphere,
 * where that direction lies in the fisheye image.
 * <p>
 * Both lenses' tables share one grid, in the camera's axes (x to the side, y along the body
 * towards its top, z along lens A's axis): the point of row r and column c looks in the direction
 * (sin t sin p, cos t sin p, cos p) with p = pi * r / (rows - 1) and t = 2 pi * c / (cols - 1).
 * So row 0 is lens A's axis, the last row lens B's axis, and the first and last columns are the
 * same directions. Image positions are fractions of the fisheye image's side, x from its left and
 * y from its top.
 */
public class AffineTable {

    private final int rows;
    private final int cols;
    private final float[] positions;

    /**
     * @param rows      number of grid rows
     * @param cols      number of grid columns
     * @param positions x and y of each grid point, rows in order, two floats per point
     */
    public AffineTable(int rows, int cols, float[] positions) {
        this.rows = rows;
        this.cols = cols;
        this.positions = positions;
    }

    /**
     * @return number of grid rows
     */
    public int getRows() {
        return rows;
    }

    /**
     * @return number of grid columns
     */
    public int getCols() {
        return cols;
    }

    /**
     * @param row grid row
     * @param col grid column
     * @return x of the point in the fisheye image (0 left edge, 1 right edge)
     */
    public float getX(int row, int col) {
        return positions[(row * cols + col) * 2];
    }

    /**
     * @param row grid row
     * @param col grid column
     * @return y of the point in the fisheye image (0 top edge, 1 bottom edge)
     */
    public float getY(int row, int col) {
        return positions[(row * cols + col) * 2 + 1];
    }
}
