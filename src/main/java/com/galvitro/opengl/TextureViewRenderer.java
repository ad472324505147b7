/*
 * Renders a spherical image onto a GLTextureView from the GL thread callbacks, and also writes a
 * chosen view direction into a copy of the image. onSurfaceCreated builds a SphereModel from the
 * current file. onDrawFrame works as a small state machine over three flags that other methods
 * only raise: a texture swap takes two frames (release, then load), a thumbnail request takes one
 * capture frame, and otherwise the camera is updated and the sphere drawn. Touch input reaches the
 * shared SightPosition through the setters and is read on each normal frame. designateComposition
 * copies the displayed file to app-private storage and stores the given sight as the XMP initial
 * view.
 */
package com.galvitro.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;
import android.widget.Toast;

import com.eaglesakura.view.GLTextureView;
import com.galvitro.R;
import com.galvitro.ThetaBaseActivity;
import com.galvitro.ThumbnailMakerInterface;
import com.galvitro.entity.Xmp;
import com.galvitro.eventlistener.OnCreateThumbBitmapListener;
import com.galvitro.lib.rexif.ExifReadException;
import com.galvitro.opengl.model.SphereModel;
import com.galvitro.util.ImageUtility;
import com.galvitro.util.XMPUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 *
 * GLTextureViewに対して描画を行うクラス
 *
 */
public class TextureViewRenderer implements GLTextureView.Renderer, ThumbnailMakerInterface {

    private static final String TAG = "TextureViewRenderer";
    /**
     * Shared camera state: the model receives this same instance at construction, the setters
     * below write into it, and each normal frame reads it.
     */
    private final SightPosition sight = new SightPosition();
    private SphereModel sphereModel;
    /**
     * Kept so every draw and the post-thumbnail viewport restore use the last surface size; they
     * stay 0 until onSurfaceChanged runs.
     */
    private int viewportWidth;
    private int viewportHeight;

    /**
     * Replaced by changeTexture and read again only on the reload frame, so a new file shows up
     * one frame after the swap has been requested.
     */
    private File imageFile;

    /**
     * The flags are checked in onDrawFrame in this priority order: isTextureChange,
     * textureIsCleared, then isCreateThumbForPost. Each one is cleared by the frame that handles
     * it.
     */
    protected boolean isTextureChange = false;
    protected boolean textureIsCleared = false;
    protected boolean isCreateThumbForPost = false;

    protected onCreateListener onCreateListener;
    protected OnCreateThumbBitmapListener onCreateThumbBitmapListener;


    public interface onCreateListener {
        void onCreate();
    }

    /**
     * コンストラクタ
     *
     * @param imageFile 画像ファイル
     */
    public TextureViewRenderer(File imageFile) {
        this.imageFile = imageFile;
    }

    /**
     * Surface生成時にコールされるメソッド
     * @param gl
     * @param eglConfig
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        // Standard alpha blending, so that texture alpha mixes with what is already drawn.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // 視線の向きを初期化
        sight.updateCameraAngleAndPosition();
        // 球のポリゴンを作成
        try {
            // If construction throws, sphereModel stays null and every later frame only clears the
            // view.
            sphereModel = new SphereModel(imageFile, sight);
            if (onCreateListener != null) {
                onCreateListener.onCreate();
            }
            // Sends the new model through the same release-then-reload path that changeTexture
            // uses, so the first frames load the texture and tilt from imageFile.
            isTextureChange = true;
        } catch (DataFormatException | IOException | OpenGLException e) {
            // Failure is only logged; the listener is not called.
            Log.e(TAG, "Failed to create model", e);
        }
    }

    /**
     * Surfaceのサイズ変更時にコールされるメソッド
     * @param gl
     * @param width サーフェスのサイズ(横)
     * @param height サーフェスのサイズ(縦)
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // onSurfaceChanged stores the size and applies it to the viewport.
        viewportWidth = width;
        viewportHeight = height;
        GLESutil.changeViewPort(width, height);
    }

    /**
     * Surfaceへの描画時にコールされるメソッド
     * @param gl
     * <ul>
     *     <li>テクスチャの更新がある場合
     *     <ul>
     *         <li>既存のテクスチャをクリア</li>
     *         <li>テクスチャの更新と、画像描画はできないので、この場合は何も描画しない</li>
     *     </ul>
     *     </li>
     *     <li>テクスチャのクリアがされた場合
     *     <ul>
     *         <li>新しい画像から、新しい傾きを設定</li>
     *         <li>新しい画像からテクスチャを作成し、更新</li>
     *     </ul>
     *     </li>
     *     <li>テクスチャの更新がない場合
     *     <ul>
     *         <li>通常時は、カメラの現在の向きを描画内容に反映</li>
     *     </ul>
     *     </li>
     * </ul>
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // The clear runs on every frame, so even without a model the surface is wiped.
        GLESutil.clearView();
        if (sphereModel == null) {
            return;
        }

        // Swapping a texture and drawing an image can't happen in one frame. This frame releases
        // the old texture, and the next frame, entered through textureIsCleared, builds the new
        // one.
        if (isTextureChange) {
            // テクスチャの更新が行われた初回描画のみ
            isTextureChange = false;
            // 既存のテクスチャをクリア
            sphereModel.releaseTexture();
            // 何もモデルを描画しない
            sphereModel.draw(viewportWidth, viewportHeight);
            // Raised only here, so the load branch always runs on the frame right after a release.
            textureIsCleared = true;

        } else if (textureIsCleared) {
            // Stops any fling first so the new image is not spun by leftover momentum. The bitmap
            // is recycled right after changeTexture, so the texture upload must be finished with
            // it by then.
            textureIsCleared = false;
            // FlingDetectorが有効になっている場合、停止する
            this.stopFling();
            // 画像のサイズをテクスチャ用に縮小
            Bitmap texture = ImageUtility.getResizedImage(imageFile, 1024);
            // 画像ファイルからXMPの内容を取得。Intial Viewを向かせるための傾きを設定
            sphereModel.extractionTiltData(imageFile);
            // テクスチャの生成を行う
            sphereModel.changeTexture(texture);
            //テクスチャを解放
            texture.recycle();
            // 再生成が完了したことを通知
            if (onCreateListener != null) {
                // On first creation the listener fires twice: once in onSurfaceCreated and again
                // here, after the reload frame.
                onCreateListener.onCreate();
            }
        } else if (isCreateThumbForPost) {
            // A thumbnail frame draws no normal view. createCaptureData changes the viewport, so
            // the stored size is applied again afterwards.
            isCreateThumbForPost = false;
            // SNSにポスト用のサムネイルを作成
            onCreateThumbBitmapListener.onCreate(sphereModel.createCaptureData(210));
            // 描画サイズをサムネイルを出力したサイズにする前の状態に戻す
            GLESutil.changeViewPort(viewportWidth, viewportHeight);
        } else {
            // カメラの視線を更新
            sight.updateCameraAngleAndPosition();
            // FlingDetectorの描画への反映
            sight.applyFling();
            // モデルの描画を行う。現在の視線の向きを反映している。
            sphereModel.draw(viewportWidth, viewportHeight);
        }
    }

    /**
     * Surface破棄時にコールされるメソッド
     * @param gl
     */
    @Override
    public void onSurfaceDestroyed(GL10 gl) {
        // 何も処理を行っていない
    }

    /**
     * カメラの視線をX軸方向に移動する
     * @param deltaX X軸方向の視線移動量
     */
    public void setCameraX(float deltaX) {
        // Forwards the delta to the shared sight, which takes effect on the next normal frame.
        sight.addYaw(deltaX);
    }

    /**
     * カメラの視線をY軸方向に移動する
     * @param deltaY Y軸方向の視線移動量
     */
    public void setCameraY(float deltaY) {
        sight.addPitch(deltaY);
    }

    /**
     * Fling X 軸の値を設定する
     * @param x 指を離したときの座標
     */
    public void setFlingX(float x) {
        // Fling values are consumed by applyFling in the normal-frame branch.
        sight.setFlingX(x);
    }

    /**
     * Y 軸の値を設定する
     * @param y 指を離したときのY軸座標
     */
    public void setFlingY(float y) {
        sight.setFlingY(y);
    }

    /**
     * 初期表示角度の変更
     * @param degree 角度
     */
     public void setAngle(float degree) {
        sight.setAngle(degree);
    }

    /**
     * 初期表示角度の取得
     * @return 角度
     */
    public float getAngle() {
        return sight.getAngle();
    }

    /**
     * FlingDetectorを停止させる。
     */
    public void stopFling() {
        // Also called by the texture-load frame before a new image is shown.
        sight.stopFling();
    }

    /**
     * カメラ視線の初期化
     */
    public void initCamera() {
        sight.clearSight();
    }

    /**
     * テクスチャの更新
     * @param newFileForTexture 新しい画像ファイル
     * @throws IOException ファイルの読み込みが失敗した場合
     * @throws DataFormatException XMP取得時にzip解凍に失敗した場合
     */
    public void changeTexture(File newFileForTexture) throws IOException, DataFormatException {
        // Only records the file and raises the flag. The file is read later on the GL thread, in
        // the two-frame reload in onDrawFrame.
        this.imageFile = newFileForTexture;
        isTextureChange = true;
    }

    /**
     * 画像の生成イベントを登録する
     * @param listener 処理を委譲する対象
     */
    public void setOnCreateListener(onCreateListener listener) {
        this.onCreateListener = listener;
    }

    /**
     * SNSへpost時のサムネイル作成を行う
     * @param thumbListener 処理を委譲する対象
     */
    @Override
    public void startCreateThumbForPost(OnCreateThumbBitmapListener thumbListener) {
        // The listener is stored before the flag is raised, because onDrawFrame calls it as soon
        // as it sees the flag. That happens on the first frame with no texture reload pending.
        this.onCreateThumbBitmapListener = thumbListener;
        isCreateThumbForPost = true;
    }

    /**
     * 指定構図のファイルを作成する
     *
     * @param activity アクティビティ
     * @param sightPosition カメラの向き情報
     * @param defaultFile 表示している画像ファイル
     * @return 指定構図ファイル
     * @throws java.io.IOException
     */
    @Override
    public File designateComposition(ThetaBaseActivity activity, SightPosition sightPosition, File defaultFile) throws IOException {
        // The copy always uses the same private file name, so each call overwrites the previous
        // copy.
        File file = copyDesignatingComposition(activity, defaultFile);
        if (file == null) {
            // A null copy shows a general error toast and ends in an IOException with no message.
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.general_error_occurred), Toast.LENGTH_LONG).show();
            throw new IOException();
        }
        try {
            XMPUtil xmpUtil = new XMPUtil(file);
            Xmp xmp = xmpUtil.getXmp();
            // A file with no XMP gets a fresh Xmp, so the initial view can still be written.
            if (xmp == null) {
                xmp = new Xmp();
            }
            // Uses the sightPosition argument, not this renderer's own sight.
            xmp.setInitialViewDegrees(sightPosition);
            xmpUtil.writeXMP(file, xmp);
        } catch (ExifReadException e) {
            Log.d("SphereViewActivity", "failed to write xmp", e);
            // Reading failures are rethrown as IOException, matching the declared exception type.
            throw new IOException(e);
        }
        return file;
    }

    /**
     * 指定構図のファイルのコピーをする
     *
     * @return ファイルのコピー
     */
    private File copyDesignatingComposition(ThetaBaseActivity activity, File defaultFile) throws IOException {
        // Fixed name in app-private storage; the File returned at the end resolves this same name.
        String fileName = "designatedCompositionfile.jpg";
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new BufferedInputStream(new FileInputStream(defaultFile));
            output = new BufferedOutputStream(activity.openFileOutput(fileName, Context.MODE_PRIVATE));
            // ファイルへの書き込み
            int dataSize;
            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            byte[] byteArray = new byte[4096];
            while ((dataSize = input.read(byteArray)) != -1) {
                output.write(byteArray, 0, dataSize);
            }
            // Flush before close so that buffered bytes reach the file.
            output.flush();
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still closes
            // the output. Close errors are only logged, while copy errors propagate to the caller.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.d("SphereViewActivity", "failed to close InputStream", e);
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Log.d("SphereViewActivity", "failed to close outStream", e);
                }
            }
        }
        return activity.getFileStreamPath(fileName);
    }

    /**
     * カメラ視線のクラスを取得する
     *
     * @return カメラ視線のクラス
     */
    @Override
    public SightPosition getSight() {
        // Returns the live shared instance, so callers can change what the next frame shows.
        return sight;
    }
}
