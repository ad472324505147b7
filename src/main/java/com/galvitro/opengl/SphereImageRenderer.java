package com.galvitro.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.galvitro.opengl.model.SphereModel;
import com.galvitro.util.ImageUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * 全天球画像を表示する球
 * 1枚のテクスチャに収まらない画像は、格子に分けた複数のテクスチャで元の解像度のまま貼る
 *
 */
public class SphereImageRenderer extends SphereModel {

    /**
     * 画像のテクスチャ生成のリスナー
     */
    public interface onCreateListener {
        /**
         * テクスチャが生成された (GLスレッドから呼ばれる)
         *
         * @param isMultiTexture 複数のテクスチャに分けた場合true
         */
        void onCreate(boolean isMultiTexture);
    }

    /**
     * Side of the textures: one every OpenGL ES 2.0 device takes. A 5376 x 2688 image becomes
     * 3 x 2 textures.
     */
    static final int MAX_TEXTURE_SIZE = 2048;
    /**
     * Most textures an image is split into (8192 x 4096 at most); larger images are reduced to
     * one texture.
     */
    static final int MAX_TEXTURES = 8;

    /**
     * 画像の一部を貼った球面
     */
    private static class Tile {
        private final Texture texture;
        private final Mesh mesh;

        Tile(Texture texture, Mesh mesh) {
            this.texture = texture;
            this.mesh = mesh;
        }
    }

    private final List<Tile> tiles = new ArrayList<>();

    /**
     * コンストラクタ (GLスレッドで呼ぶ)
     *
     * @param sight 視線
     * @throws IOException     シェーダーの読み込みが失敗した場合
     * @throws OpenGLException OpenGLの処理が失敗した場合
     */
    SphereImageRenderer(SightPosition sight) throws IOException, OpenGLException {
        super(sight);
    }

    /**
     * 画像をテクスチャにし、傾きと初期表示の向きを設定する (GLスレッドで呼ぶ)
     *
     * @param imageFile 正距円筒画像
     * @param columns   横の分割数
     * @param rows      縦の分割数 (1x1なら画像をMAX_TEXTURE_SIZEまで縮小して1枚にする)
     * @throws IOException 画像の読み込みが失敗した場合
     */
    void loadImage(File imageFile, int columns, int rows) throws IOException {
        releaseTexture();
        if (columns * rows == 1) {
            Bitmap image = ImageUtility.getResizedImage(imageFile, MAX_TEXTURE_SIZE);
            if (image == null) {
                throw new IOException("Cannot decode " + imageFile);
            }
            addTile(image, new Mesh(0f, 0f, 1f, 1f));
        } else {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(imageFile.getPath(), false);
            try {
                int width = decoder.getWidth();
                int height = decoder.getHeight();
                for (int row = 0; row < rows; row++) {
                    for (int column = 0; column < columns; column++) {
                        Rect region = new Rect(width * column / columns, height * row / rows,
                                width * (column + 1) / columns, height * (row + 1) / rows);
                        Bitmap part = decoder.decodeRegion(region, null);
                        if (part == null) {
                            throw new IOException("Cannot decode " + region + " of " + imageFile);
                        }
                        addTile(part, new Mesh((float) region.left / width, (float) region.top / height,
                                (float) region.right / width, (float) region.bottom / height));
                    }
                }
            } finally {
                decoder.recycle();
            }
        }
        extractionTiltData(imageFile);
    }

    private void addTile(Bitmap image, Mesh mesh) {
        tiles.add(new Tile(createTexture(image, GLES20.GL_TEXTURE0), mesh));
        image.recycle();
    }

    /**
     * テクスチャを破棄する
     */
    @Override
    public void releaseTexture() {
        for (Tile tile : tiles) {
            tile.texture.release();
        }
        tiles.clear();
    }

    /**
     * 指定の視線で描画する (2画面表示のそれぞれの画面用)
     *
     * @param sight     視線
     * @param frameSize 視野角が掛かる長さ (0なら描画領域の長い辺)
     * @param width     描画領域の横
     * @param height    描画領域の縦
     */
    void draw(SightPosition sight, int frameSize, int width, int height) {
        prepare();
        updateMatrix(sight, frameSize, width, height);
        drawTiles();
    }

    /**
     * 描画準備を行う (テクスチャと頂点はタイルごとに設定する)
     */
    @Override
    protected void prepare() {
        shader.attach();
        shader.setUniform(FLIP_VERTICAL, flipVertical);
    }

    /**
     * 図形を描画
     *
     * @param viewportWidth  ビューポート横
     * @param viewportHeight ビューポート縦
     */
    @Override
    protected void doDraw(int viewportWidth, int viewportHeight) {
        updateMatrix(sight, 0, viewportWidth, viewportHeight);
        drawTiles();
    }

    private void drawTiles() {
        for (Tile tile : tiles) {
            tile.texture.active();
            shader.setUniform(TEXTURE, tile.texture.getSamplerId());
            shader.setAttribute(THETAX_POSITION, VERTEX_PARAM_SIZE, tile.mesh.vertices);
            shader.setAttribute(THETAX_UV, TEXTURE_PARAM_SIZE, tile.mesh.uvs);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, tile.mesh.vertexCount);
        }
    }
}
