package com.galvitro.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.galvitro.opengl.model.FullScreenPreviewSphereModel;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 *
 * 全画面プレビューの描画を行うクラス
 * ライブプレビューのフレーム (正距円筒のJPEG) を球に貼り、視線の向きで描画する
 *
 */
public class FullScreenPreviewRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = "FullScreenPreview";

    private final SightPosition sight;
    private FullScreenPreviewSphereModel sphereModel;
    /**
     * The newest frame not yet on the texture; frames that arrive faster than the display draws
     * replace each other, so only the latest is decoded.
     */
    private byte[] frameData;
    private boolean hasTexture = false;
    private int viewportWidth;
    private int viewportHeight;
    /**
     * The height of the last portrait surface: the field of view spans it in both orientations,
     * so turning the device keeps the scale of the picture.
     */
    private int verticalHeight;

    /**
     * コンストラクタ
     *
     * @param sight 視線 (ジェスチャーで動かすもの)
     */
    public FullScreenPreviewRenderer(SightPosition sight) {
        this.sight = sight;
    }

    /**
     * プレビューのフレームを設定する (どのスレッドからでもよい)
     *
     * @param frameData JPEGのフレーム
     */
    public synchronized void setFrameData(byte[] frameData) {
        this.frameData = frameData;
    }

    private synchronized byte[] takeFrameData() {
        byte[] data = frameData;
        frameData = null;
        return data;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        try {
            sphereModel = new FullScreenPreviewSphereModel(0, 0);
        } catch (IOException | OpenGLException e) {
            Log.e(TAG, "Failed to create model", e);
        }
        // A new context has no texture; the next frame brings one.
        hasTexture = false;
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
        if (sphereModel == null) {
            return;
        }
        byte[] data = takeFrameData();
        if (data != null) {
            Bitmap frame = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (frame != null) {
                sphereModel.changeTexture(frame);
                frame.recycle();
                hasTexture = true;
            }
        }
        if (!hasTexture) {
            return;
        }
        sight.updateCameraAngleAndPosition();
        sight.applyFling();
        // The model's program stays in use from one frame to the next, so the matrices set here
        // are those the draw uses.
        sphereModel.updateMatrix(sight, verticalHeight, viewportWidth, viewportHeight);
        sphereModel.draw(viewportWidth, viewportHeight);
    }
}
