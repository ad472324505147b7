package com.galvitro.dualfisheye.affinetable;

import com.galvitro.dualfisheye.DataConvertUtil;

import java.io.IOException;

/**
 * Builds lens tables from the payload of an RDT1 or RDT2 box.
 */
public class AffineTableFactory {

    /**
     * Bytes before the grid points: columns, rows and two reserved bytes.
     */
    private static final int HEADER_SIZE = 4;

    /**
     * Bytes per grid point: x and y as unsigned 16-bit big-endian numbers.
     */
    private static final int POINT_SIZE = 4;

    /**
     * A coordinate of 65535 is the right or bottom edge of the fisheye image.
     */
    private static final float FULL_SCALE = 65535f;

    private AffineTableFactory() {
    }

    /**
     * Reads a table: byte 0 is the number of columns, byte 1 the number of rows, bytes 2 and 3
     * are reserved (the camera generation's signature), then come rows x cols points in row
     * order, each as x and y in 1/65535 of the fisheye image's side.
     * @param data box payload
     * @return the table
     * @throws IOException if the payload is shorter than its grid
     */
    public static AffineTable fromRowData(byte[] data) throws IOException {
        int cols = data[0] & 0xFF;
        int rows = data[1] & 0xFF;
        int points = rows * cols;
        if (data.length < HEADER_SIZE + points * POINT_SIZE) {
            throw new IOException("Affine table is shorter than " + cols + " x " + rows + ".");
        }
        float[] positions = new float[points * 2];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = DataConvertUtil.byteToUShort(data, HEADER_SIZE + i * 2) / FULL_SCALE;
        }
        return new AffineTable(rows, cols, positions);
    }
}
