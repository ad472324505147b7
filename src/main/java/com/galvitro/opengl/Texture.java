package com.galvitro.opengl;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 *
 * テクスチャ
 * テクスチャユニットに結び付けたテクスチャオブジェクトのクラス
 *
 */
public class Texture {

    private final int target;
    private final int textureUnit;
    private final int textureId;

    /**
     * 空のテクスチャを生成 (動画のフレームなどを後から受け取る)
     *
     * @param target      テクスチャタイプ (例:GL_TEXTURE_2D, GL_TEXTURE_EXTERNAL_OES)
     * @param textureUnit テクスチャユニット (例:GL_TEXTURE0)
     */
    public Texture(int target, int textureUnit) {
        this.target = target;
        this.textureUnit = textureUnit;

        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        this.textureId = ids[0];

        active();
        // Linear filtering without mipmaps and edge clamping are what external textures allow,
        // and they let 2D textures of any size be used. The sphere meshes give the seam its own
        // texture coordinates, so nothing needs to wrap.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * 画像からテクスチャを生成
     *
     * @param image       テクスチャ画像 (転送後に解放してよい)
     * @param textureUnit テクスチャユニット (例:GL_TEXTURE0)
     */
    public Texture(Bitmap image, int textureUnit) {
        this(GLES20.GL_TEXTURE_2D, textureUnit);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
    }

    /**
     * テクスチャユニットをアクティブにし、このテクスチャを結び付ける
     */
    public void active() {
        GLES20.glActiveTexture(textureUnit);
        GLES20.glBindTexture(target, textureId);
    }

    /**
     * シェーダーのサンプラーに渡す値を取得 (GL_TEXTURE0なら0)
     *
     * @return サンプラーID
     */
    public int getSamplerId() {
        return textureUnit - GLES20.GL_TEXTURE0;
    }

    /**
     * テクスチャユニットを取得
     *
     * @return テクスチャユニット (例:GL_TEXTURE0)
     */
    public int getTextureUnit() {
        return textureUnit;
    }

    /**
     * テクスチャIDを取得
     *
     * @return テクスチャID
     */
    public int getTextureId() {
        return textureId;
    }

    /**
     * このテクスチャに描き込むSurfaceTextureを生成 (GL_TEXTURE_EXTERNAL_OESのテクスチャ用)
     *
     * @return SurfaceTexture
     */
    public SurfaceTexture newSurfaceTexture() {
        return new SurfaceTexture(textureId);
    }

    /**
     * テクスチャを破棄する。テクスチャユニットの値は残る。
     */
    public void release() {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }
}
