package com.galvitro.opengl;

import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.galvitro.ThetaBaseActivity;
import com.galvitro.ThumbnailMakerInterface;
import com.galvitro.eventlistener.OnCreateThumbBitmapListener;
import com.galvitro.opengl.model.SphereModel;
import com.galvitro.sphere.SplitPattern;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 *
 * GLSurfaceViewに全天球画像を描画するクラス
 * 画面のジェスチャーで視線を動かし、全画面・2画面 (VR) で表示する
 *
 */
public class OpenGLRenderer implements GLSurfaceView.Renderer, ThumbnailMakerInterface {

    private static final String TAG = "OpenGLRenderer";

    private final SightPosition sight = new SightPosition();
    private SphereImageRenderer sphere;
    private SphereImageRenderer.onCreateListener onCreateListener;
    private OnCreateThumbBitmapListener onCreateThumbBitmapListener;
    private volatile SplitPattern splitPattern = SplitPattern.FullScreen;
    /**
     * The screen diagonal in pixels: a drag across it turns the sight by one field of view.
     */
    private float screenSize;

    private File imageFile;
    private int textureColumns = 1;
    private int textureRows = 1;
    private boolean isTextureReduction = false;
    private boolean isTextureChange = false;

    private int viewportWidth;
    private int viewportHeight;
    /**
     * The height of the last portrait surface: the field of view spans it in both orientations,
     * so turning the device keeps the scale of the picture.
     */
    private int verticalHeight;

    /**
     * 表示の準備をする
     *
     * @param imageFile  正距円筒画像
     * @param screenSize 画面の対角線の長さ (px)
     * @throws IOException         画像が読めない場合
     * @throws DataFormatException 画像が正距円筒 (横が縦の2倍) でない場合
     */
    public void setupForView(File imageFile, float screenSize) throws IOException, DataFormatException {
        this.screenSize = screenSize;
        changeTexture(imageFile);
    }

    /**
     * 表示する画像を変える
     * テクスチャの分け方はここで決まり、テクスチャは次の描画で生成される
     *
     * @param imageFile 正距円筒画像
     * @throws IOException         画像が読めない場合
     * @throws DataFormatException 画像が正距円筒 (横が縦の2倍) でない場合
     */
    public void changeTexture(File imageFile) throws IOException, DataFormatException {
        BitmapFactory.Options options = SphereModel.readEquirectangularBounds(imageFile);
        int width = options.outWidth;
        int height = options.outHeight;

        int size = SphereImageRenderer.MAX_TEXTURE_SIZE;
        int columns = (width + size - 1) / size;
        int rows = (height + size - 1) / size;
        synchronized (this) {
            this.imageFile = imageFile;
            if (columns * rows > SphereImageRenderer.MAX_TEXTURES) {
                // Too large to keep: one texture of the largest size.
                columns = 1;
                rows = 1;
            }
            textureColumns = columns;
            textureRows = rows;
            isTextureReduction = columns * rows == 1 && width > size;
            isTextureChange = true;
        }
        // The new image opens at its own initial view, set when its textures are made.
        sight.clearSight();
    }

    /**
     * テクスチャ生成のリスナーを設定する
     *
     * @param listener 生成後に呼ばれるリスナー
     */
    public synchronized void setOnCreateListener(SphereImageRenderer.onCreateListener listener) {
        this.onCreateListener = listener;
    }

    /**
     * 画像を複数のテクスチャに分けて表示するか
     *
     * @return 分ける場合true
     */
    public synchronized boolean isMultiTexture() {
        return textureColumns * textureRows > 1;
    }

    /**
     * 画像を縮小して表示するか
     *
     * @return 縮小する場合true
     */
    public synchronized boolean isTextureReduction() {
        return isTextureReduction;
    }

    /**
     * カメラの視線をX軸方向に移動する
     *
     * @param deltaX X軸方向の移動量 (px)
     */
    public void setCameraX(float deltaX) {
        sight.addYaw(deltaX / screenSize);
    }

    /**
     * カメラの視線をY軸方向に移動する
     *
     * @param deltaY Y軸方向の移動量 (px)
     */
    public void setCameraY(float deltaY) {
        sight.addPitch(deltaY / screenSize);
    }

    /**
     * Fling X 軸の速さを設定する
     *
     * @param velocityX 速さ (px/秒)
     */
    public void setFlingX(float velocityX) {
        sight.setFlingX(velocityX / screenSize);
    }

    /**
     * Fling Y 軸の速さを設定する
     *
     * @param velocityY 速さ (px/秒)
     */
    public void setFlingY(float velocityY) {
        sight.setFlingY(velocityY / screenSize);
    }

    /**
     * FlingDetectorを停止させる。
     */
    public void stopFling() {
        sight.stopFling();
    }

    /**
     * 視野角の変更
     *
     * @param degree 角度
     */
    public void setAngle(float degree) {
        sight.setAngle(degree);
    }

    /**
     * 視野角の取得
     *
     * @return 角度
     */
    public float getAngle() {
        return sight.getAngle();
    }

    /**
     * 画面の分割を設定する
     *
     * @param splitPattern 分割
     */
    public void setSplitPattern(SplitPattern splitPattern) {
        this.splitPattern = splitPattern;
    }

    /**
     * 画面の分割を取得する
     *
     * @return 分割
     */
    public SplitPattern getSplitPattern() {
        return splitPattern;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        try {
            sphere = new SphereImageRenderer(sight);
        } catch (IOException | OpenGLException e) {
            Log.e(TAG, "Failed to create model", e);
            return;
        }
        // A new context has none of the textures of the old one.
        synchronized (this) {
            isTextureChange = imageFile != null;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
        if (height > width) {
            verticalHeight = height;
        }
        GLESutil.changeViewPort(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLESutil.clearView();
        if (sphere == null) {
            return;
        }
        File file;
        int columns;
        int rows;
        SphereImageRenderer.onCreateListener listener;
        OnCreateThumbBitmapListener thumbListener;
        synchronized (this) {
            file = isTextureChange ? imageFile : null;
            isTextureChange = false;
            columns = textureColumns;
            rows = textureRows;
            listener = onCreateListener;
            thumbListener = onCreateThumbBitmapListener;
            onCreateThumbBitmapListener = null;
        }
        if (file != null) {
            try {
                sphere.loadImage(file, columns, rows);
                if (listener != null) {
                    listener.onCreate(columns * rows > 1);
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to load " + file, e);
            }
        }

        sight.updateCameraAngleAndPosition();
        sight.applyFling();

        if (thumbListener != null) {
            thumbListener.onCreate(sphere.createCaptureData(THUMB_FOR_POST_SIDE_LENGTH));
            GLESutil.changeViewPort(viewportWidth, viewportHeight);
            GLESutil.clearView();
        }

        switch (splitPattern) {
            case TwoPane:
                drawTwoPanes(sight.getAnotherSight(180));
                break;
            case VRTwoPane:
                drawTwoPanes(sight);
                break;
            default:
                GLESutil.changeViewPort(viewportWidth, viewportHeight);
                sphere.draw(sight, verticalHeight, viewportWidth, viewportHeight);
                break;
        }
    }

    /**
     * 2画面で描画する。縦長の画面は上下、横長の画面は左右に分け、1つ目の画面は現在の視線で描く
     *
     * @param secondarySight 2つ目の画面の視線
     */
    private void drawTwoPanes(SightPosition secondarySight) {
        if (viewportWidth < viewportHeight) {
            int h1 = viewportHeight / 2;
            int h2 = viewportHeight - h1;
            GLES20.glViewport(0, h2, viewportWidth, h1);
            sphere.draw(sight, 0, viewportWidth, h1);
            GLES20.glViewport(0, 0, viewportWidth, h2);
            sphere.draw(secondarySight, 0, viewportWidth, h2);
        } else {
            int w1 = viewportWidth / 2;
            int w2 = viewportWidth - w1;
            GLES20.glViewport(0, 0, w1, viewportHeight);
            sphere.draw(sight, 0, w1, viewportHeight);
            GLES20.glViewport(w1, 0, w2, viewportHeight);
            sphere.draw(secondarySight, 0, w2, viewportHeight);
        }
    }

    /**
     * SNSへpost時のサムネイル作成を行う (次の描画で作られる)
     *
     * @param listener 作成した画像を受け取るリスナー
     */
    @Override
    public synchronized void startCreateThumbForPost(OnCreateThumbBitmapListener listener) {
        this.onCreateThumbBitmapListener = listener;
    }

    /**
     * カメラ視線のクラスを取得する
     *
     * @return カメラ視線のクラス
     */
    @Override
    public SightPosition getSight() {
        return sight;
    }

    /**
     * 指定構図のファイルを作成する (アルバムのタイムラインと同じく、初期表示の向きをXMPに書いたコピー)
     *
     * @param activity      アクティビティ
     * @param sightPosition カメラの向き情報
     * @param defaultFile   表示している画像ファイル
     * @return 指定構図ファイル
     * @throws IOException ファイルの作成が失敗した場合
     */
    @Override
    public File designateComposition(ThetaBaseActivity activity, SightPosition sightPosition, File defaultFile) throws IOException {
        return new TextureViewRenderer(defaultFile).designateComposition(activity, sightPosition, defaultFile);
    }
}
