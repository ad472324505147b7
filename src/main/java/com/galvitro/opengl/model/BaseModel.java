/*
 * Base for OpenGL models. It holds the shader, the texture and client-side vertex/UV buffers. draw
 * runs prepare, which attaches the shader and binds the texture, attributes and flip flag, then
 * the subclass doDraw. The model and projection matrices are static arrays shared by every
 * instance, so filling them for one model changes what any model uploads in updateMatrix. capture
 * copies the framebuffer into a bitmap that getImage returns.
 */
package com.galvitro.opengl.model;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.galvitro.opengl.ShaderProgram;
import com.galvitro.opengl.Texture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 *
 * OpenGLのモデルの基底クラス
 *
 */
public abstract class BaseModel {
    /**
     * Subclasses must set shader and texture in their constructors; prepare and changeTexture use
     * them without null checks.
     */
    protected ShaderProgram shader;
    protected Texture texture;
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer uvBuffer;

    static protected final float NEAR_CLIP_DEFAULT = 0.1f;
    static protected final float FAR_CLIP_DEFAULT = 100.0f;

    /**
     * Static arrays, shared by all models and overwritten by whichever model fills them last.
     */
    static protected float[] mMatrix = new float[16];
    static protected float[] pMatrix = new float[16];

    /**
     * Names looked up in the shader program, so they must match the shader sources.
     */
    protected static final String MODEL_MATRIX = "u_MMatrix";
    protected static final String PROJECTION_MATRIX = "u_PMatrix";
    protected static final String TEXTURE = "u_Tex";
    protected static final String THETAX_POSITION = "a_Position";
    protected static final String THETAX_UV = "a_UV";
    protected static final String FLIP_VERTICAL = "flip_vertical";

    /**
     * Floats per position (3), indices per grid quad (two triangles, 6), and floats per UV (2).
     */
    protected static final int VERTEX_PARAM_SIZE = 3;
    protected static final int INDEX_PARAM_SIZE = 6;
    protected static final int TEXTURE_PARAM_SIZE = 2;
    private Bitmap capturedImage;

    private static final int BYTE_CAPACITY_PER_PIXCEL = 4;

    protected boolean flipVertical = false;

    /**
     * テクスチャを生成
     *
     * @param textureImage テクスチャ画像
     * @param unit         テクスチャユニット
     * @return Textureオブジェクト
     */
    protected Texture createTexture(Bitmap textureImage, int unit) {
        return new Texture(textureImage, unit);
    }

    /**
     * テクスチャの変換
     *
     * @param textureImage テクスチャ画像
     */
    public void changeTexture(Bitmap textureImage) {
        // Reads the unit from the old texture after releasing it, so the new texture takes the
        // same unit.
        texture.release();
        texture = createTexture(textureImage, texture.getTextureUnit());
    }

    /**
     * 傾きを設定
     */
    abstract public void setTiltAngle(double yaw, double roll);

    /**
     * マトリックスを更新
     */
    public void updateMatrix() {
        shader.setUniformMatrix4(MODEL_MATRIX, mMatrix);
        shader.setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
    }

    /**
     * 描画準備を行う
     */
    protected void prepare() {
        // The shader is attached first because the uniform and attribute calls that follow target
        // the current program.
        shader.attach();

        texture.active();
        shader.setUniform(TEXTURE, texture.getSamplerId());
        shader.setAttribute(THETAX_UV, 2, uvBuffer);
        shader.setAttribute(THETAX_POSITION, 3, vertexBuffer);

        shader.setUniform(FLIP_VERTICAL, flipVertical);
    }

    /**
     * 図形を描画
     *
     * @param viewportWidth  ビューポート横
     * @param viewportHeight ビューポート縦
     */
    public void draw(int viewportWidth, int viewportHeight) {
        prepare();
        doDraw(viewportWidth, viewportHeight);
    }


    /**
     * 仮想視点ビットマップ取得
     * @param x 取得する幅
     * @param y 取得する高さ
     */
    protected void capture(int x, int y) {
        // One RGBA byte quadruple per pixel; for example, a 210×210 capture needs 210*210*4 =
        // 176400 bytes.
        byte[] bytesBuffer = new byte[x * y * BYTE_CAPACITY_PER_PIXCEL];
        ByteBuffer pixelsBuffer = ByteBuffer.wrap(bytesBuffer);
        ((Buffer) pixelsBuffer).position(0);

        // Four-byte alignment matches the 4-byte RGBA pixels, so rows are read with no padding.
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 4);
        // Waits for pending rendering to complete before the pixels are read.
        GLES20.glFlush();
        GLES20.glFinish();

        // glReadPixels starts from the framebuffer's lower-left corner, so the bitmap's first row
        // is the bottom row of the view.
        GLES20.glReadPixels(0, 0, x, y, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelsBuffer);
        capturedImage = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
        capturedImage.copyPixelsFromBuffer(pixelsBuffer);
        // The copy yields a mutable bitmap that replaces the reference.
        capturedImage = capturedImage.copy(capturedImage.getConfig(), true);
    }

    /**
     * ビットマップ取得
     * @return bitmap
     */
    public Bitmap getImage() {
        // Null until capture has run.
        return capturedImage;
    }

    /**
     * テクスチャを上下反転
     *
     * @param doFlipping 上下反転フラグ
     */
    public void setFlipVertical(boolean doFlipping) {
        // Sent to the shader on the next base prepare.
        this.flipVertical = doFlipping;
    }

    /**
     * 図形を描画
     *
     * @param viewportWidth ビューポート横
     * @param viewportHeight ビューポート縦
     */
    protected abstract void doDraw(int viewportWidth, int viewportHeight);

}
