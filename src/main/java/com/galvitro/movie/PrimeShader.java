/*
 * Wraps the GL program, loaded from two shader files, that samples the movie texture onto the
 * equirectangular sphere. The constructor registers every attribute and uniform name. Each frame,
 * the program receives the view and projection matrices from a SightPosition, the SurfaceTexture
 * transform matrix and the fullRange flag. The Renderer attaches the program before calling
 * updateMatrix and setFullRange.
 */
package com.galvitro.movie;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;

import com.galvitro.opengl.GLESutil;
import com.galvitro.opengl.OpenGLException;
import com.galvitro.opengl.ShaderProgram;
import com.galvitro.opengl.SightPosition;

import java.io.IOException;

public class PrimeShader extends ShaderProgram implements MovieShader {
    private static final String FSH_FILE = "movieprime.fsh";
    private static final String VSH_FILE = "movieprime.vsh";

    private static final String ATTRIB_POSITION = "a_Position";
    private static final String ATTRIB_UV = "a_UV";
    private static final String MODEL_MATRIX = "u_MMatrix";
    private static final String ST_MATRIX = "u_STMatrix";
    private static final String PROJECTION_MATRIX = "u_PMatrix";
    private static final String TEXTURE = "u_Tex";
    private static final String FULL_RANGE = "fullRange";

    private static final float NEAR_CLIP_DEFAULT = 0.1f;
    private static final float FAR_CLIP_DEFAULT = 100.0f;

    /**
     * Three 4x4 matrix buffers are reused on every frame, so drawing allocates nothing.
     */
    private final float[] mMatrix = new float[16];
    private final float[] pMatrix = new float[16];
    private final float[] stMatrix = new float[16];

    //thread=GLThread
    public PrimeShader() throws IOException, OpenGLException {
        // Loading and linking need the GL context, so construction happens on the GL thread, and
        // each registered name must exist in the shader sources for its handle lookup to succeed.
        super(GLESutil.loadShader(VSH_FILE), GLESutil.loadShader(FSH_FILE));

        enableAttribHandle(ATTRIB_POSITION);
        enableAttribHandle(ATTRIB_UV);
        enableUniformHandle(MODEL_MATRIX);
        enableUniformHandle(ST_MATRIX);
        enableUniformHandle(PROJECTION_MATRIX);
        enableUniformHandle(TEXTURE);
        enableUniformHandle(FULL_RANGE);
    }

    public int getTextureHandle() {
        return getUniformHandle(TEXTURE);
    }

    public int getUVHandle() {
        return getAttribHandle(ATTRIB_UV);
    }

    public int getVertexHandle() {
        return getAttribHandle(ATTRIB_POSITION);
    }

    /**
     * Near and far clip of 0.1 and 100 enclose the sphere surface at radius 0.9 around the camera,
     * so no part of it is clipped by depth.
     */
    public void updateMatrix(SightPosition sight, int frameSize, int width, int height
    		) {
        sight.fillPerspective(pMatrix, frameSize, width, height, NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);
        sight.fillSight(mMatrix);

        setUniformMatrix4(MODEL_MATRIX, mMatrix);
        setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
    }

    /**
     * Resets only the model and projection matrices; the texture transform matrix keeps its last
     * value.
     */
    public void updateMatrixToIdentity() {
        Matrix.setIdentityM(pMatrix, 0);
        Matrix.setIdentityM(mMatrix, 0);
        setUniformMatrix4(MODEL_MATRIX, mMatrix);
        setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
    }

    @Override
    public void updateTransformMatrix(SurfaceTexture texture) {
        texture.getTransformMatrix(stMatrix);
        setUniformMatrix4(ST_MATRIX, stMatrix);
    }

    public void setFullRange(boolean fullRange) {
        setUniform(FULL_RANGE, fullRange);
    }
}
