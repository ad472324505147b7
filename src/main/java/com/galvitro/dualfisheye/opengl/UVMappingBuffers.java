package com.galvitro.dualfisheye.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Texture coordinates of the grid points of a lens table, two floats (u, v) per point in row
 * order, in a native-order buffer that GL can read.
 */
public class UVMappingBuffers {

    private final FloatBuffer texcoords;

    /**
     * @param texcoords u and v of each grid point
     */
    public UVMappingBuffers(float[] texcoords) {
        this.texcoords = ByteBuffer.allocateDirect(texcoords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.texcoords.put(texcoords).position(0);
    }

    /**
     * @return u and v of each grid point
     */
    public FloatBuffer getTexcoords() {
        return texcoords;
    }
}
