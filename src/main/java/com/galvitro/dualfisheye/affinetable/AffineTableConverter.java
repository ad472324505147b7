package com.galvitro.dualfisheye.affinetable;

import com.galvitro.dualfisheye.DualfisheyeParameters;
import com.galvitro.dualfisheye.opengl.UVMappingBuffers;

/**
 * Turns the lens tables into texture coordinates of the dual-fisheye frame, where the two
 * fisheye images stand side by side, A on the left and B on the right, each as high as it is
 * wide. U runs over the whole frame width (A in 0 to 0.5, B in 0.5 to 1); V is the fraction of
 * the fisheye image's height from its top.
 */
public class AffineTableConverter {

    private AffineTableConverter() {
    }

    /**
     * @param params parameters of the movie
     * @return texture coordinates of every grid point in fisheye image A
     */
    public static UVMappingBuffers getAUVMappingBuffers(DualfisheyeParameters params) {
        return toUV(params.getAAffineTable(), 0f);
    }

    /**
     * @param params parameters of the movie
     * @return texture coordinates of every grid point in fisheye image B
     */
    public static UVMappingBuffers getBUVMappingBuffers(DualfisheyeParameters params) {
        return toUV(params.getBAffineTable(), 0.5f);
    }

    private static UVMappingBuffers toUV(AffineTable table, float uOffset) {
        int rows = table.getRows();
        int cols = table.getCols();
        float[] texcoords = new float[rows * cols * 2];
        int i = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                texcoords[i++] = uOffset + table.getX(row, col) / 2f;
                texcoords[i++] = table.getY(row, col);
            }
        }
        return new UVMappingBuffers(texcoords);
    }
}
