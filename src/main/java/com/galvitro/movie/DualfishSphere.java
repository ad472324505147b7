/*
 * Builds a sphere mesh of radius 0.9 whose grid matches the rows and columns of lens A's affine
 * table. Each vertex takes its UV from both lenses' mapping buffers, plus a blend weight that
 * picks a lens by hemisphere. Vertices are packed interleaved into one buffer with a triangle
 * index buffer. draw binds the texture and points each shader attribute at its slice of that
 * buffer.
 */
package com.galvitro.movie;

import android.opengl.GLES20;

import com.galvitro.dualfisheye.DualfisheyeParameters;
import com.galvitro.dualfisheye.affinetable.AffineTable;
import com.galvitro.dualfisheye.affinetable.AffineTableConverter;
import com.galvitro.dualfisheye.opengl.UVMappingBuffers;
import com.galvitro.opengl.OpenGLException;
import com.galvitro.opengl.Texture;
import com.galvitro.opengl.VertexBufferObject;

import java.nio.FloatBuffer;

public class DualfishSphere implements MovieSphere {

	/**
	 * 4 bytes per float, since (32/8)×(8/8)=4. Each vertex has 8 floats: 3 position, 2 UV for lens
	 * A, 2 for lens B, and 1 blend. That gives byte offsets 0, 12, 20 and 28, and a stride of 32.
	 */
	private static final int UNIT_SIZE = (Float.SIZE / Byte.SIZE) * (Byte.SIZE / Byte.SIZE);
	private static final int VERTEX_SIZE = 8;

	private static final int VERTEX_PARAM_SIZE = 3;
	private static final int TEXTURE_PARAM_SIZE = 2;
	private static final int BLEND_PARAM_SIZE = 1;
	
	private static final int VERTEX_PARAM_OFFSET = 0;
	private static final int TEXTURE_1_PARAM_OFFSET = VERTEX_PARAM_OFFSET + VERTEX_PARAM_SIZE * UNIT_SIZE;
	private static final int TEXTURE_2_PARAM_OFFSET = TEXTURE_1_PARAM_OFFSET + TEXTURE_PARAM_SIZE * UNIT_SIZE;
	private static final int BLEND_PARAM_OFFSET = TEXTURE_2_PARAM_OFFSET + TEXTURE_PARAM_SIZE * UNIT_SIZE;

	private static final int SPHERE_BUFFER_STRIDE = BLEND_PARAM_OFFSET + BLEND_PARAM_SIZE * UNIT_SIZE;

	private static final float MOVIE_HEIGHT_REAL = 1080.0f;
	private static final float MOVIE_HEIGHT_NEED = 960.0f;
    /**
     * 960/1080 ≈ 0.889. Each V coordinate is scaled by this before being flipped.
     */
    private static final float MOVIE_HEIGHT_CLIP_RATE = MOVIE_HEIGHT_NEED / MOVIE_HEIGHT_REAL;

	private final int texHandle;
	private final int vertHandle;
	private final int uvHandle1;
	private final int uvHandle2;
	private final int blendHandle;

	private final Texture texture;

	private final VertexBufferObject vertexBuffer;
	private final VertexBufferObject indexBuffer;

	/**
	 * Static and assigned before the buffers are built, because newDualfishVertices and
	 * newDualfishIndex read it. A later construction replaces it, but buffers already built keep
	 * their data.
	 */
	private static DualfisheyeParameters dualfisheyeParameters;

	/**
	 * Constructor of full spherical mesh.
	 * @param texHandle texture uniform handle
	 * @param vertHandle vertex attribute handle
	 * @param uvHandle1 first texture coordinate attribute handle
	 * @param uvHandle2 second texture coordinate attribute handle
	 * @param blendHandle blend attribute handle
	 * @param texture texture to draw
	 * @param dualfisheyeParameters dualfisheye parameters
	 * @throws OpenGLException 
	 */
	public DualfishSphere (int texHandle, int vertHandle, int uvHandle1, int uvHandle2, int blendHandle, Texture texture, DualfisheyeParameters dualfisheyeParameters) throws OpenGLException {
		this.texHandle = texHandle;
		this.vertHandle = vertHandle;
		this.uvHandle1 = uvHandle1;
		this.uvHandle2 = uvHandle2;
		this.blendHandle = blendHandle;
		this.texture = texture;
		DualfishSphere.dualfisheyeParameters = dualfisheyeParameters;
		vertexBuffer = VertexBufferObject.newArray(newDualfishVertices());
		indexBuffer = VertexBufferObject.newUnsignedElementArray(newDualfishIndex());
	}

	/**
	 * Draw mesh.
	 */
	@Override
	public void draw() {
		texture.active();
		GLES20.glUniform1i(texHandle, texture.getSamplerId());

		// Front faces are culled, so which side of the sphere is drawn depends on the winding set
		// in newDualfishIndex. GL_CULL_FACE stays enabled after draw returns.
		GLES20.glCullFace(GLES20.GL_FRONT);
		GLES20.glEnable(GLES20.GL_CULL_FACE);

		// The buffer must be bound first, because glVertexAttribPointer offsets refer to the
		// currently bound array buffer.
		vertexBuffer.bind();
		GLES20.glVertexAttribPointer(vertHandle, VERTEX_PARAM_SIZE, GLES20.GL_FLOAT, false, SPHERE_BUFFER_STRIDE, VERTEX_PARAM_OFFSET);
		GLES20.glVertexAttribPointer(uvHandle1, TEXTURE_PARAM_SIZE, GLES20.GL_FLOAT, false, SPHERE_BUFFER_STRIDE, TEXTURE_1_PARAM_OFFSET);
		GLES20.glVertexAttribPointer(uvHandle2, TEXTURE_PARAM_SIZE, GLES20.GL_FLOAT, false, SPHERE_BUFFER_STRIDE, TEXTURE_2_PARAM_OFFSET);
		GLES20.glVertexAttribPointer(blendHandle, BLEND_PARAM_SIZE, GLES20.GL_FLOAT, false, SPHERE_BUFFER_STRIDE, BLEND_PARAM_OFFSET);
		
		indexBuffer.bind();
	 	indexBuffer.drawTriangles();
		indexBuffer.unbind();

		vertexBuffer.unbind();
	}

	/**
	 * Create the coordinate list for a sphere.
	 * @return Coordinate list.
	 */
	private float[] newDualfishVertices() {
		UVMappingBuffers aDualfishUVMappingBuffers = AffineTableConverter.getAUVMappingBuffers(dualfisheyeParameters);
		UVMappingBuffers bDualfishUVMappingBuffers = AffineTableConverter.getBUVMappingBuffers(dualfisheyeParameters);
		FloatBuffer aUVList = aDualfishUVMappingBuffers.getTexcoords();
		FloatBuffer bUVList = bDualfishUVMappingBuffers.getTexcoords();

		AffineTable aAffineTable = dualfisheyeParameters.getAAffineTable(); 
		int affineTableRows = aAffineTable.getRows();
		int affineTableCols = aAffineTable.getCols();

		// rows and cols must each be at least 2. Otherwise vVal or uVal divides 0.0 by 0 and
		// becomes NaN.
		float[] vertices = new float[ affineTableRows * affineTableCols * VERTEX_SIZE];

		int idx = 0;

		// For selective spherical mesh mapping.
		for (int pitch = 0; pitch < affineTableRows; pitch++) {
			// vVal runs from 0 to 1 down the rows, so phi goes from 0 to π and y goes from 0.9 at
			// the top row to -0.9 at the bottom.
			final double vVal = (double) pitch / (affineTableRows-1);
			final double phi = StrictMath.PI * vVal;
			final double cosPhi = StrictMath.cos(phi);
			final double sinPhi = StrictMath.sin(phi);

			for (int yaw = 0; yaw < affineTableCols; yaw++) {
				final double uVal = (double) yaw / (affineTableCols-1);
				final double theta = 2.0 * StrictMath.PI * uVal;
				// theta is shifted by -π/2. The first column therefore sits at x=0 and
				// z=-0.9·sinφ. The last column (theta=2π) lands on the same points, which
				// duplicates the seam so its UVs can differ.
				final double thetaOffset = theta - StrictMath.PI / 2.0;

				final float set_x = (float) (StrictMath.cos(thetaOffset) * sinPhi * 0.9);
				final float set_y = (float) (cosPhi * 0.9);
				final float set_z = (float) (StrictMath.sin(thetaOffset) * sinPhi * 0.9);

				// Coordinate
				vertices[idx++] = set_x;
				vertices[idx++] = set_y;
				vertices[idx++] = set_z;

				// Both lenses' UV buffers are read with the same grid index, so lens B's buffer is
				// assumed to have lens A's rows × cols layout. UVs are stored as (u,v) pairs,
				// hence the ×2.
				final int aUVIdx = pitch * affineTableCols + yaw;
				final int bUVIdx = pitch * affineTableCols + yaw;
				
				// Texture UV
				vertices[idx++] = aUVList.get((aUVIdx * 2));
				// V is scaled then flipped. For example, v=0 becomes 1 and v=1 becomes
				// 1-0.889≈0.111.
				vertices[idx++] = 1f - aUVList.get((aUVIdx * 2) + 1) * MOVIE_HEIGHT_CLIP_RATE;
				vertices[idx++] = bUVList.get((bUVIdx * 2));
				vertices[idx++] = 1f - bUVList.get((bUVIdx * 2) + 1) * MOVIE_HEIGHT_CLIP_RATE;
				// Rows with vVal up to 0.5 get blend 1 and the rest get 0. With 5 rows, vVal 0,
				// 0.25 and 0.5 give 1, while 0.75 and 1 give 0.
				vertices[idx++] = (vVal > 0.5) ? 0.0f : 1.0f;
			}
		}

		return vertices;
	}

	/**
	 * Create index list for the coordinate list of a dualfisheye celestial sphere mesh.
	 * @return Index list.
	 */
	private short[] newDualfishIndex() {
		AffineTable aAffineTable = dualfisheyeParameters.getAAffineTable(); 
		final int affineTableRows = aAffineTable.getRows();
		final int affineTableCols = aAffineTable.getCols();

		final int pitch = affineTableRows - 1;
		final int yaw = affineTableCols - 1;

		// (rows-1)×(cols-1) grid cells with 6 indices each. Every index is narrowed to 16 bits, so
		// a grid of more than 65536 vertices would wrap.
		short[] index = new short[pitch * yaw * 6];

		int j = 0;
		for (int y = 0; y < pitch; y++) {
			short px = (short)(y * (yaw + 1));
			short py = (short)((y + 1) * (yaw + 1));
			for (int x = 0; x < yaw; x++) {
				short p1 = (short)(px + x);
				short p2 = (short)(px + x + 1);
				short p3 = (short)(py + x);
				short p4 = (short)(py + x + 1);

				// Each cell becomes triangles (p1,p2,p3) and (p3,p2,p4). For example, with cols=3,
				// cell (0,0) yields 0,1,3,3,1,4.
				index[j++] = p1;
				index[j++] = p2;
				index[j++] = p3;
				index[j++] = p3;
				index[j++] = p2;
				index[j++] = p4;
			}
		}
		return index;
	}
}
