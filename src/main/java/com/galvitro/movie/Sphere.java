/*
 * Builds a latitude-longitude sphere mesh and draws it with the movie texture. Each vertex holds
 * five floats, position x,y,z followed by texture u,v, on an 80 by 40 grid. Triangle indices go
 * into a second buffer. Both buffers are built and uploaded during field initialization, and draw
 * binds the texture, culls front faces and renders indexed triangles.
 */
package com.galvitro.movie;

import android.opengl.GLES20;

import com.galvitro.opengl.OpenGLException;
import com.galvitro.opengl.Texture;
import com.galvitro.opengl.VertexBufferObject;

public class Sphere implements MovieSphere {
    /**
     * Byte stride of 20 is five floats of 4 bytes each; the UV offset of 12 bytes skips the three
     * position floats.
     */
    private static final int SPHERE_BUFFER_STRIDE = 20;
    private static final int TEXTURE_PARAM_OFFSET = 12;
    private static final int TEXTURE_PARAM_SIZE = 2;
    private static final int VERTEX_PARAM_SIZE = 3;
    private static final int VERTEX_SIZE = VERTEX_PARAM_SIZE + TEXTURE_PARAM_SIZE;
    /**
     * The grid gives 81 * 41 = 3321 vertices, well under the 32767 a short index can address.
     */
    private static final int LONGITUDE_SEGMENTS = 80;
    private static final int LATITUDE_SEGMENTS = 40;

    /**
     * Built in field initializers, which run before the constructor body, so a Sphere must be
     * created while the GL context is current.
     */
    private final VertexBufferObject vertexBuffer = VertexBufferObject.newArray(newVertices());
    private final VertexBufferObject indexBuffer = VertexBufferObject.newUnsignedElementArray(newIndex());
    private final int texHandle;
    private final int vertHandle;
    private final int uvHandle;
    private final Texture texture;

    public Sphere(int texHandle, int vertHandle, int uvHandle, Texture texture) throws OpenGLException {
        this.texHandle = texHandle;
        this.vertHandle = vertHandle;
        this.uvHandle = uvHandle;
        this.texture = texture;
    }

    //thread=GLThread
    @Override
    public void draw() {
        texture.active();

        GLES20.glUniform1i(texHandle, texture.getSamplerId());

        // Culls front faces.
        GLES20.glCullFace(GLES20.GL_FRONT);
        GLES20.glEnable(GLES20.GL_CULL_FACE);

        vertexBuffer.bind();
        GLES20.glVertexAttribPointer(uvHandle, TEXTURE_PARAM_SIZE, GLES20.GL_FLOAT, false, SPHERE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET);
        GLES20.glVertexAttribPointer(vertHandle, VERTEX_PARAM_SIZE, GLES20.GL_FLOAT, false, SPHERE_BUFFER_STRIDE, 0);
        indexBuffer.bind();
        indexBuffer.drawTriangles();
        indexBuffer.unbind();
        vertexBuffer.unbind();
   }

    /**
     * Rows run from t=0 at the top (y=+0.9) to t=1 at the bottom (y=-0.9), and longitude starts at
     * -π/2. For example, yi=20 gives t=0.5, y=0 and ring radius 0.9. The first and last columns
     * share a position but carry u=0 and u=1, so the texture wraps without a seam; v=1-t puts the
     * image's top row at the top pole.
     */
    private static float[] newVertices() {
        final double radius = 0.9;
        final float[] vertex = new float[VERTEX_SIZE * (LONGITUDE_SEGMENTS + 1) * (LATITUDE_SEGMENTS + 1)];
        int ii = 0;
        for (int yi = 0; yi <= LATITUDE_SEGMENTS; yi++) {
            double t = (double) +yi / LATITUDE_SEGMENTS;
            double y = StrictMath.cos(Math.PI * t);
            double r = StrictMath.sin(Math.PI * t);
            for (int xi = 0; xi <= LONGITUDE_SEGMENTS; xi++) {
                double s = (double) xi / LONGITUDE_SEGMENTS;
                double u = s * 2.0 * Math.PI - Math.PI / 2;
                vertex[ii++] = (float) (StrictMath.cos(u) * r * radius);
                vertex[ii++] = (float) (y * radius);
                vertex[ii++] = (float) (StrictMath.sin(u) * r * radius);
                vertex[ii++] = (float) s;
                vertex[ii++] = (float) (1.0 - t);
            }
        }
        return vertex;
    }

    /**
     * Each grid cell becomes two triangles, so 40 * 80 * 6 = 19200 indices. For example, cell
     * yi=0, xi=0 gives k2=0, k3=1, k4=81 and k5=82, which yields triangles (0,1,81) and (81,1,82).
     */
    private static short[] newIndex() {
        final short[] index = new short[6 * LATITUDE_SEGMENTS * LONGITUDE_SEGMENTS];
        int ii = 0;
        for (int yi = 0; yi < LATITUDE_SEGMENTS; yi++) {
            short k1 = (short) (yi * (LONGITUDE_SEGMENTS + 1));
            for (int xi = 0; xi < LONGITUDE_SEGMENTS; xi++) {
                short k2 = (short) (k1 + xi);
                short k3 = (short) (k1 + xi + 1);
                short k4 = (short) (k2 + LONGITUDE_SEGMENTS + 1);
                short k5 = (short) (k3 + LONGITUDE_SEGMENTS + 1);
                index[ii++] = k2;
                index[ii++] = k3;
                index[ii++] = k4;
                index[ii++] = k4;
                index[ii++] = k3;
                index[ii++] = k5;
            }
        }
        return index;
    }

}
