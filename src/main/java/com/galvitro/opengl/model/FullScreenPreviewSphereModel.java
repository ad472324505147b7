/*
 * Builds a textured UV sphere of radius 0.9 with 40 stacks and 80 slices in GPU vertex and index
 * buffers, and draws it with front-face culling. prepare binds the interleaved position+UV vertex
 * buffer and points the attributes into it. doDraw then binds the index buffer, draws triangles
 * and unbinds both buffers. Shader sources are loaded once and cached in static fields across
 * instances. updateMatrix fills the shared static matrices from a SightPosition and uploads them.
 */
package com.galvitro.opengl.model;

import android.opengl.GLES20;

import com.galvitro.opengl.GLESutil;
import com.galvitro.opengl.OpenGLException;
import com.galvitro.opengl.ShaderProgram;
import com.galvitro.opengl.SightPosition;
import com.galvitro.opengl.Texture;
import com.galvitro.opengl.VertexBufferObject;

import java.io.IOException;

/**
 *
 * フルスクリーンプレビューの球用のモデル（フルスクリーンプレビューのみで使用）
 *
 */
public class FullScreenPreviewSphereModel extends BaseModel {
    /**
     * Asset names passed to GLESutil.loadShader.
     */
    private static final String VSH_FILE = "sphereview.vsh";
    private static final String FSH_FILE = "sphereview.fsh";
    /**
     * Static cache, so later instances skip reloading the shader files.
     */
    private static String vertexShaderCode = null;
    private static String fragmentShaderCode = null;

    /**
     * (40+1)*(80+1) = 3321 vertices, well within the range of short indices.
     */
    private static final short SPHERE_STACKS = 40;
    private static final short SPHERE_SLICES = 80;

    private static final String ST_MATRIX = "u_STMatrix";

    /**
     * Interleaved layout of 5 floats per vertex: the stride is 20 bytes, and the UV starts after
     * the 3 position floats, at byte 12.
     */
    private final static int TEXTURE_PARAM_OFFSET = 3 * 4;
    private final static int SPHERE_BUFFER_STRIDE = (3 + 2) * 4;

    private final VertexBufferObject sphereVertices;
    private final VertexBufferObject sphereIndices;
    private final float[] stMatrix = new float[16];


    /**
     * 球体のVETEXバッファ
     *
     * @return VETEXバッファ
     */
    private static float[] sphereVertices() {
        // 41 rows × 81 columns × 5 floats = 16605 floats. Each row repeats its first column at the
        // end so the texture seam gets both u=0 and u=1.
        float[] vertices = new float[(SPHERE_STACKS + 1) * (SPHERE_SLICES + 1) * (VERTEX_PARAM_SIZE + TEXTURE_PARAM_SIZE)];

        int i = 0;
        for (int latNumber = 0; latNumber <= SPHERE_STACKS; latNumber++) {
            // v runs 0..1 down the stacks, and theta = PI*v. Row 0 is at y=+0.9 and row 40 at
            // y=-0.9.
            double v = (double) latNumber / SPHERE_STACKS;

            double cosTheta = StrictMath.cos(StrictMath.PI * v);
            double sinTheta = StrictMath.sin(StrictMath.PI * v);
            for (int slice = 0; slice <= SPHERE_SLICES; slice++) {
                double u = (double) slice / SPHERE_SLICES;

                // The -PI/2 shift makes u=0 face -z (x=0, z=-sinθ); u=0.25 gives phi=0, which
                // faces +x.
                double phi = 2 * StrictMath.PI * u - StrictMath.PI / 2;

                // 半径0.9の球面上の座標
                vertices[i++] = (float) (StrictMath.cos(phi) * sinTheta) * 0.9f;
                vertices[i++] = (float) cosTheta * 0.9f;
                vertices[i++] = (float) (StrictMath.sin(phi) * sinTheta) * 0.9f;

                // UV is (u, v) directly, so the image maps equirectangularly: across the slices
                // horizontally, down the stacks vertically.
                vertices[i++] = (float) u;
                vertices[i++] = (float) v;
            }
        }
        return vertices;
    }

    /**
     * 球体のIndexバッファ
     *
     * @return Indexバッファ
     */
    private static short[] sphereIndices() {
        // 6 indices × 80 slices × 40 stacks = 19200 indices.
        short[] indices = new short[INDEX_PARAM_SIZE * SPHERE_SLICES * SPHERE_STACKS];

        int i = 0;
        for (short lat = 0; lat < SPHERE_STACKS; lat++) {
            // Each row holds SLICES+1 = 81 vertices, so row lat starts at lat*81. For lat=1, a1=81
            // and b1=162.
            short a1 = (short) (lat * (SPHERE_SLICES + 1));
            short a2 = (short) (a1 + 1);

            short b1 = (short) ((lat + 1) * (SPHERE_SLICES + 1));
            short b2 = (short) (b1 + 1);

            for (short slice = 0; slice < SPHERE_SLICES; slice++) {
                // Each quad is split into triangles (a1,a2,b1) and (b1,a2,b2), which give both the
                // same winding.
                indices[i++] = (short) (a1 + slice);
                indices[i++] = (short) (a2 + slice);
                indices[i++] = (short) (b1 + slice);

                indices[i++] = (short) (b1 + slice);
                indices[i++] = (short) (a2 + slice);
                indices[i++] = (short) (b2 + slice);
            }
        }
        return indices;
    }

    /**
     * コンストラクタ
     *
     * @param elevationAngle   仰角
     * @param horizontalAngle  水平角
     * @throws IOException      shaderファイルの読み込みが失敗した場合に発生
     * @throws OpenGLException  OpenGLの処理が失敗した場合に発生
     */
    public FullScreenPreviewSphereModel(double elevationAngle, double horizontalAngle) throws IOException, OpenGLException {
        super();

        // Buffer creation issues GL calls, so this constructor must run with a current GL context.
        // Indices are stored as unsigned shorts in an element buffer.
        this.sphereVertices = VertexBufferObject.newArray(sphereVertices());
        this.sphereIndices = VertexBufferObject.newUnsignedElementArray(sphereIndices());

        this.texture = new Texture(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE0);

        // Loaded lazily, only while the static cache is still empty.
        if (vertexShaderCode == null) {
            vertexShaderCode = GLESutil.loadShader(VSH_FILE);
        }
        if (fragmentShaderCode == null) {
            fragmentShaderCode = GLESutil.loadShader(FSH_FILE);
        }

        this.shader = new ShaderProgram(vertexShaderCode, fragmentShaderCode);
        this.shader.enableAttribHandle(THETAX_POSITION);
        this.shader.enableAttribHandle(THETAX_UV);
        this.shader.enableUniformHandle(MODEL_MATRIX);
        this.shader.enableUniformHandle(PROJECTION_MATRIX);
        this.shader.enableUniformHandle(TEXTURE);
    }

    /**
     * 描画準備を行う
     */
    @Override
    protected void prepare() {
        // Replaces the base prepare: the attributes come from the bound vertex buffer instead of
        // the client-side buffers, and flip_vertical is not set.
        shader.attach();

        texture.active();
        shader.setUniform(TEXTURE, texture.getSamplerId());
        GLES20.glCullFace(GLES20.GL_FRONT);
        GLES20.glEnable(GLES20.GL_CULL_FACE);

        // The vertex buffer is bound before the attribute setup, whose stride and offset are byte
        // positions inside this interleaved buffer.
        sphereVertices.bind();
        shader.setAttribute(THETAX_UV, 2, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET);
        shader.setAttribute(THETAX_POSITION, 3, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, 0);
    }

    /**
     * 図形を描画
     *
     * @param viewportWidth  ビューポート横
     * @param viewportHeight ビューポート縦
     */
    @Override
    protected void doDraw(int viewportWidth, int viewportHeight) {
        // Relies on prepare having left the vertex buffer bound, and unbinds it after the draw.
        sphereIndices.bind();
        sphereIndices.drawTriangles();
        sphereIndices.unbind();
        sphereVertices.unbind();
    }


    @Override
    public void setTiltAngle(double elevationAngle, double horizontalAngle) {
    }

    /**
     * マトリックスを更新
     */
   public  void updateMatrix(SightPosition sight, int viewContentsWidth, int viewPortWedth, int viewPortHeight) {
        // Writes the static matrices shared with every other model, then uploads them together
        // with stMatrix.
        sight.fillPerspective(pMatrix, viewContentsWidth, viewPortWedth, viewPortHeight, NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);
        sight.fillSight(mMatrix);
        shader.setUniformMatrix4(MODEL_MATRIX, mMatrix);
        shader.setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
        shader.setUniformMatrix4(ST_MATRIX, stMatrix);
    }

}
