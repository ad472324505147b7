package com.galvitro.opengl.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.galvitro.entity.Xmp;
import com.galvitro.lib.rexif.ExifReadException;
import com.galvitro.opengl.GLESutil;
import com.galvitro.opengl.OpenGLException;
import com.galvitro.opengl.ShaderProgram;
import com.galvitro.opengl.SightPosition;
import com.galvitro.opengl.Texture;
import com.galvitro.util.CoordinateUtil;
import com.galvitro.util.Matrix3;
import com.galvitro.util.Matrix4;
import com.galvitro.util.XMPUtil;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.zip.DataFormatException;

/**
 *
 * 正距円筒画像を貼った球のモデル
 * 球の中心から視線の向きで見たものを描画する。画像の傾き (XMPの姿勢) は補正する。
 *
 */
public class SphereModel extends BaseModel {
    private static final String TAG = "SphereModel";
    private static final String VSH_FILE = "sphereview.vsh";
    private static final String FSH_FILE = "sphereview.fsh";

    private static final int SPHERE_SLICES = 80;
    private static final int SPHERE_STACKS = 40;
    private static final float SPHERE_RADIUS = 0.9f;

    /**
     * Turns the directions of CoordinateUtil (u = 0 on +x) into those of the sphere meshes
     * (u = 0 on -z, u = 0.5 on +z).
     */
    private static final Matrix3 TO_SPHERE = new Matrix3(0d, 0d, 1d, 0d, 1d, 0d, -1d, 0d, 0d);

    protected final SightPosition sight;
    private final float[] tiltMatrix = new float[16];
    private final float[] sightMatrix = new float[16];
    private int vertexCount;

    /**
     * 三角形リストの球面の一部
     */
    protected static class Mesh {
        /**
         * The two triangles of a quad, as (slice, stack) offsets of their corners.
         */
        private static final int[][] QUAD_CORNERS = {{0, 0}, {1, 0}, {0, 1}, {0, 1}, {1, 0}, {1, 1}};

        public final FloatBuffer vertices;
        public final FloatBuffer uvs;
        public final int vertexCount;

        /**
         * 画像の範囲 (0〜1) を覆う球面を作る。テクスチャ座標はその範囲の中で0〜1になる。
         *
         * @param left   範囲の左
         * @param top    範囲の上
         * @param right  範囲の右
         * @param bottom 範囲の下
         */
        public Mesh(float left, float top, float right, float bottom) {
            // The full sphere has 80 x 40 quads; a part gets its share, at least one.
            int slices = Math.max(1, Math.round(SPHERE_SLICES * (right - left)));
            int stacks = Math.max(1, Math.round(SPHERE_STACKS * (bottom - top)));
            vertexCount = slices * stacks * INDEX_PARAM_SIZE;
            vertices = allocate(vertexCount * VERTEX_PARAM_SIZE);
            uvs = allocate(vertexCount * TEXTURE_PARAM_SIZE);
            for (int stack = 0; stack < stacks; stack++) {
                for (int slice = 0; slice < slices; slice++) {
                    for (int[] corner : QUAD_CORNERS) {
                        float u = (float) (slice + corner[0]) / slices;
                        float v = (float) (stack + corner[1]) / stacks;
                        double s = left + (right - left) * u;
                        double t = top + (bottom - top) * v;
                        // The same placement as the other sphere meshes: u = 0 on -z, the top at
                        // +y, the image seen unmirrored from the center.
                        double phi = 2 * Math.PI * s - Math.PI / 2;
                        double theta = Math.PI * t;
                        vertices.put((float) (Math.cos(phi) * Math.sin(theta)) * SPHERE_RADIUS);
                        vertices.put((float) Math.cos(theta) * SPHERE_RADIUS);
                        vertices.put((float) (Math.sin(phi) * Math.sin(theta)) * SPHERE_RADIUS);
                        uvs.put(u);
                        uvs.put(v);
                    }
                }
            }
            ((Buffer) vertices).position(0);
            ((Buffer) uvs).position(0);
        }

        private static FloatBuffer allocate(int floats) {
            return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
    }

    /**
     * コンストラクタ (GLスレッドで呼ぶ)
     *
     * @param imageFile 正距円筒画像
     * @param sight     視線
     * @throws DataFormatException 画像が正距円筒 (横が縦の2倍) でない場合
     * @throws IOException         画像かシェーダーの読み込みが失敗した場合
     * @throws OpenGLException     OpenGLの処理が失敗した場合
     */
    public SphereModel(File imageFile, SightPosition sight) throws DataFormatException, IOException, OpenGLException {
        this(sight);
        readEquirectangularBounds(imageFile);

        Mesh mesh = new Mesh(0f, 0f, 1f, 1f);
        vertexBuffer = mesh.vertices;
        uvBuffer = mesh.uvs;
        vertexCount = mesh.vertexCount;

        // The renderer releases this and loads the image with its tilt on its first frame
        // (TextureViewRenderer), so the image is not decoded here.
        texture = new Texture(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE0);
    }

    /**
     * 画像の大きさを、画像を展開せずに読む
     *
     * @param imageFile 正距円筒画像
     * @return outWidth と outHeight を持つオプション
     * @throws IOException         画像が読めない場合
     * @throws DataFormatException 画像が正距円筒 (横が縦の2倍) でない場合
     */
    public static BitmapFactory.Options readEquirectangularBounds(File imageFile) throws IOException, DataFormatException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getPath(), options);
        if (options.outWidth <= 0) {
            throw new IOException("Cannot decode " + imageFile);
        }
        if (options.outWidth != 2 * options.outHeight) {
            throw new DataFormatException("Not equirectangular: " + options.outWidth + "x" + options.outHeight);
        }
        return options;
    }

    /**
     * テクスチャを持たない球のコンストラクタ (GLスレッドで呼ぶ)
     *
     * @param sight 視線
     * @throws IOException     シェーダーの読み込みが失敗した場合
     * @throws OpenGLException OpenGLの処理が失敗した場合
     */
    protected SphereModel(SightPosition sight) throws IOException, OpenGLException {
        this.sight = sight;
        Matrix.setIdentityM(tiltMatrix, 0);

        shader = new ShaderProgram(GLESutil.loadShader(VSH_FILE), GLESutil.loadShader(FSH_FILE));
        shader.enableAttribHandle(THETAX_POSITION);
        shader.enableAttribHandle(THETAX_UV);
        shader.enableUniformHandle(MODEL_MATRIX);
        shader.enableUniformHandle(PROJECTION_MATRIX);
        shader.enableUniformHandle(TEXTURE);
        shader.enableUniformHandle(FLIP_VERTICAL);
    }

    /**
     * テクスチャを破棄する
     */
    public void releaseTexture() {
        texture.release();
    }

    /**
     * 画像のXMPから、傾き (撮影時の姿勢) と初期表示の向き・視野角を設定する
     * XMPがない、または読めない画像は傾きなし、視線はそのままとする
     *
     * @param imageFile 画像ファイル
     */
    public void extractionTiltData(File imageFile) {
        setTiltAngle(0, 0);
        try {
            Xmp xmp = new XMPUtil(imageFile).getXmp();
            if (xmp == null) {
                return;
            }
            setTiltAngle(xmp.getPitchDegrees() == null ? 0 : xmp.getPitchDegrees(),
                    xmp.getRollDegrees() == null ? 0 : xmp.getRollDegrees());
            if (xmp.getInitialHeadingDegrees() != null) {
                sight.setYaw(xmp.getInitialHeadingDegrees().floatValue());
            }
            if (xmp.getInitialPitchDegrees() != null) {
                sight.setPitch(xmp.getInitialPitchDegrees().floatValue());
            }
            if (xmp.getInitialFOVDegrees() != null) {
                sight.setAngle(xmp.getInitialFOVDegrees().floatValue());
            }
        } catch (IOException | ExifReadException e) {
            Log.d(TAG, "No XMP in " + imageFile, e);
        }
    }

    /**
     * 傾きを設定
     * 画像の向き (傾いた姿勢で撮られた向き) を、水平に直した向きに置く回転を球に掛ける
     *
     * @param pitch 撮影時のピッチ (度)
     * @param roll  撮影時のロール (度)
     */
    @Override
    public void setTiltAngle(double pitch, double roll) {
        // CoordinateUtil's tilt matrix gives, for a level direction, the direction of the image
        // to show there; the sphere carries the image, so it is turned the other way.
        Matrix3 tilt = TO_SPHERE.multi(CoordinateUtil.getTiltMatrixStrict(pitch, roll)).multi(TO_SPHERE.transpose());
        System.arraycopy(new Matrix4(tilt.transpose()).toFloatForUniform(), 0, tiltMatrix, 0, 16);
    }

    /**
     * 視線と傾きから行列を作り、シェーダーに設定する (シェーダーが使用中であること)
     *
     * @param sight     視線
     * @param frameSize 視野角が掛かる長さ (0なら描画領域の長い辺)
     * @param width     描画領域の横
     * @param height    描画領域の縦
     */
    protected void updateMatrix(SightPosition sight, int frameSize, int width, int height) {
        sight.fillPerspective(pMatrix, frameSize, width, height, NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);
        sight.fillSight(sightMatrix);
        Matrix.multiplyMM(mMatrix, 0, sightMatrix, 0, tiltMatrix, 0);
        updateMatrix();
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
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
    }

    /**
     * 現在の視線で見た正方形の画像を作る (SNSへのポスト用サムネイル)
     * ビューポートは変わるので、呼び出し側で戻すこと
     *
     * @param size 一辺の長さ (px)
     * @return 画像
     */
    public Bitmap createCaptureData(int size) {
        GLESutil.changeViewPort(size, size);
        GLESutil.clearView();
        // glReadPixels reads the rows bottom-up, so the picture is drawn upside down to come out
        // upright.
        setFlipVertical(true);
        draw(size, size);
        setFlipVertical(false);
        capture(size, size);
        return getImage();
    }
}
