/*
 * Wraps a GLSL program built from two shader asset files for drawing a dual-fisheye movie frame on
 * a sphere. The constructor registers every attribute and uniform by name, and the getters then
 * return those handles for a mesh to bind its interleaved vertex data. Each frame, updateMatrix
 * uploads the projection, sight and gravity-tilt matrices, and updateTransformMatrix uploads the
 * SurfaceTexture's texture transform.
 */
package com.galvitro.movie;

import android.graphics.SurfaceTexture;

import com.galvitro.opengl.GLESutil;
import com.galvitro.opengl.OpenGLException;
import com.galvitro.opengl.ShaderProgram;
import com.galvitro.opengl.SightPosition;
import com.galvitro.util.Matrix3;
import com.galvitro.util.Matrix4;

import java.io.IOException;

public class DualfishPrimeShader extends ShaderProgram implements MovieShader {

	private static final String VSH_FILE = "dualfish_movieprime.vsh";
	private static final String FSH_FILE = "dualfish_movieprime.fsh";

	private static final String ATTRIB_POSITION = "a_Position";
	private static final String ATTRIB_UV_1 = "texcoord1";
	private static final String ATTRIB_UV_2 = "texcoord2";
	private static final String ATTRIB_BLEND = "blend";

	private static final String MODEL_MATRIX = "u_MMatrix";
	private static final String ST_MATRIX = "u_STMatrix";
	private static final String PROJECTION_MATRIX = "u_PMatrix";
	private static final String TEXTURE = "u_Tex";

	private static final String FULL_RANGE = "fullRange";
        private static final String ATTRIB_TILT_MATRIX = "tiltMatrix";

        private static final float NEAR_CLIP_DEFAULT = 0.1f;
        private static final float FAR_CLIP_DEFAULT = 100f;

	/**
	 * Reused on every update so that per-frame calls allocate no new matrix arrays.
	 */
	private final float[] mMatrix = new float[16];
	private final float[] pMatrix = new float[16];
	private final float[] stMatrix = new float[16];

	public DualfishPrimeShader() throws IOException, OpenGLException {
		super(
			GLESutil.loadShader(VSH_FILE),
			GLESutil.loadShader(FSH_FILE)
		);
		// Every name used later by get*Handle, setUniform or setUniformMatrix4 must be enabled
		// here first. tiltMatrix is registered as a uniform, matching its upload in updateMatrix.
		enableAttribHandle(ATTRIB_POSITION);
		enableAttribHandle(ATTRIB_UV_1);
		enableAttribHandle(ATTRIB_UV_2);
		enableUniformHandle(MODEL_MATRIX);
		enableUniformHandle(ST_MATRIX);
		enableUniformHandle(PROJECTION_MATRIX);
		enableUniformHandle(TEXTURE);
		enableUniformHandle(FULL_RANGE);
		enableAttribHandle(ATTRIB_BLEND);
		enableUniformHandle(ATTRIB_TILT_MATRIX);
	}

	public int getTextureHandle() {
		return getUniformHandle(TEXTURE);
	}

	public int getUVHandle1() {
		return getAttribHandle(ATTRIB_UV_1);
	}

	public int getUVHandle2() {
		return getAttribHandle(ATTRIB_UV_2);
	}

	public int getVertexHandle() {
		return getAttribHandle(ATTRIB_POSITION);
	}

	public int getBlendHandle() { return getAttribHandle(ATTRIB_BLEND); }

	public void updateMatrix(SightPosition sightPosition, int width, Matrix3 gravityMatrix, int surfaceWidth, int surfaceHeight) {
		// Perspective uses near and far clip planes of 0.1 and 100. The sight matrix and the tilt
		// matrix go to three separate uniforms.
		sightPosition.fillPerspective(pMatrix, width, surfaceWidth, surfaceHeight, NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);
		sightPosition.fillSight(mMatrix);
		float[] adaptedByGravityMMatrix = setTiltMatrix(gravityMatrix);
		setUniformMatrix4(MODEL_MATRIX, mMatrix);
		setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
		setUniformMatrix4(ATTRIB_TILT_MATRIX, adaptedByGravityMMatrix);
	}

	@Override
	public void updateTransformMatrix(SurfaceTexture surfaceTexture) {
		// Must be called after each frame is latched into the SurfaceTexture, so that the uniform
		// matches that frame's transform.
		surfaceTexture.getTransformMatrix(stMatrix);
		setUniformMatrix4(ST_MATRIX, stMatrix);
	}

	public void setFullRange(boolean fullRange) {
		setUniform(FULL_RANGE, fullRange);
	}

        private float[] setTiltMatrix(Matrix3 tiltMatrix3) {
                // The constant matrix swaps the y and z axes with one sign flipped. Multiplying
                // the gravity matrix by it re-expresses the tilt in the renderer's axes, and the
                // result is widened to 4x4 for the uniform.
                Matrix3 matChangeBase = new Matrix3(1.0, 0.0, 0.0, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0);
                Matrix3 chagedMat = tiltMatrix3.multi(matChangeBase);
                Matrix4 tilt = new Matrix4(chagedMat);
                return tilt.toFloatForUniform();
        }
}
