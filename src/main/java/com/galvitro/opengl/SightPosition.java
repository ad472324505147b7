package com.galvitro.opengl;

import android.opengl.Matrix;

/**
 *
 * カメラの視線
 * 球の中心から見る向き (ヨー、ピッチ、ロール) と視野角 (度) を持ち、描画用の行列を作る
 *
 * 角度はUIスレッド (ジェスチャー) やセンサーのスレッドで変わり、GLスレッドは
 * updateCameraAngleAndPositionで取り込んだ値で描画するので、1フレームの中で視線が変わらない。
 * ヨー0、ピッチ0の視線は正距円筒画像の中心を向き、ヨーが増えると右、ピッチが増えると上を向く。
 *
 */
public class SightPosition {

    /**
     * 視線の変化を受け取るリスナー
     */
    public interface SightPositionListener {
        /**
         * 視線が更新された
         *
         * @param sightPosition 更新された視線
         */
        void onUpdatePosition(SightPosition sightPosition);
    }

    private static final float DEFAULT_ANGLE = 120f;
    private static final float MIN_ANGLE = 30f;
    private static final float MAX_ANGLE = 120f;
    private static final float MAX_PITCH = 90f;

    /**
     * A fling moves the sight by its speed for one frame of 60 per second and then slows down by
     * FLING_DECAY each frame; below FLING_STOP it stops. A speed of 1 (one field of view per
     * second) turns the sight by 2 degrees in the first frame at 120 degrees, 40 degrees in all.
     */
    private static final float FLING_FRAME_SECONDS = 1f / 60f;
    private static final float FLING_DECAY = 0.95f;
    private static final float FLING_STOP = 0.01f;

    private float yaw = 0f;
    private float pitch = 0f;
    private float roll = 0f;
    private float angle = DEFAULT_ANGLE;
    private float flingX = 0f;
    private float flingY = 0f;
    private float baseYaw = 0f;

    private float cameraYaw = 0f;
    private float cameraPitch = 0f;
    private float cameraRoll = 0f;
    private float cameraAngle = DEFAULT_ANGLE;

    /**
     * 視線を横に動かす
     *
     * @param delta 移動量 (視野角を1とした量。正で右を向く)
     */
    public synchronized void addYaw(float delta) {
        setYaw(yaw + delta * angle);
    }

    /**
     * 視線を縦に動かす
     *
     * @param delta 移動量 (視野角を1とした量。正で上を向く)
     */
    public synchronized void addPitch(float delta) {
        // Clamped without wrapping: a long drag up stops straight up instead of coming round.
        pitch = clampPitch(pitch + delta * angle);
    }

    /**
     * ヨーを設定 (0以上360未満に丸める)
     *
     * @param yaw ヨー (度)
     */
    public synchronized void setYaw(float yaw) {
        this.yaw = wrap(yaw, 0f);
    }

    /**
     * ピッチを設定 (-180以上180未満に丸めてから、真上と真下の間に収める)
     *
     * @param pitch ピッチ (度)
     */
    public synchronized void setPitch(float pitch) {
        this.pitch = clampPitch(wrap(pitch, -180f));
    }

    /**
     * ロールを設定 (-180以上180未満に丸める)
     *
     * @param roll ロール (度)
     */
    public synchronized void setRoll(float roll) {
        this.roll = wrap(roll, -180f);
    }

    /**
     * ヘッドトラッキング開始時のヨーからの回転でヨーを設定
     *
     * @param yaw initPositionからの回転 (度)
     */
    public synchronized void updateYaw(float yaw) {
        setYaw(baseYaw + yaw);
    }

    /**
     * 現在のヨーをヘッドトラッキングの基準にする
     */
    public synchronized void initPosition() {
        baseYaw = yaw;
    }

    /**
     * 視野角を設定 (30度から120度の間に収める)
     *
     * @param angle 視野角 (度)
     */
    public synchronized void setAngle(float angle) {
        this.angle = Math.max(MIN_ANGLE, Math.min(MAX_ANGLE, angle));
    }

    /**
     * ヨーを取得
     *
     * @return ヨー (度)
     */
    public synchronized float getYaw() {
        return yaw;
    }

    /**
     * ピッチを取得
     *
     * @return ピッチ (度)
     */
    public synchronized float getPitch() {
        return pitch;
    }

    /**
     * 視野角を取得
     *
     * @return 視野角 (度)
     */
    public synchronized float getAngle() {
        return angle;
    }

    /**
     * Flingの横方向の速さを設定
     *
     * @param speed 速さ (視野角を1とした毎秒の量。正で右を向く)
     */
    public synchronized void setFlingX(float speed) {
        flingX = speed;
    }

    /**
     * Flingの縦方向の速さを設定
     *
     * @param speed 速さ (視野角を1とした毎秒の量。正で上を向く)
     */
    public synchronized void setFlingY(float speed) {
        flingY = speed;
    }

    /**
     * Flingを1フレーム分反映し、減速する
     */
    public synchronized void applyFling() {
        if (flingX == 0f && flingY == 0f) {
            return;
        }
        addYaw(flingX * FLING_FRAME_SECONDS);
        addPitch(flingY * FLING_FRAME_SECONDS);
        flingX *= FLING_DECAY;
        flingY *= FLING_DECAY;
        if (Math.abs(flingX) < FLING_STOP && Math.abs(flingY) < FLING_STOP) {
            stopFling();
        }
    }

    /**
     * Flingを止める (画面に触れたとき)
     */
    public synchronized void stopFling() {
        flingX = 0f;
        flingY = 0f;
    }

    /**
     * Flingを消す (センサーが視線を動かし始めるとき)
     */
    public synchronized void clearFling() {
        stopFling();
    }

    /**
     * 向きと視野角を初期値に戻す (Flingはそのまま)
     */
    public synchronized void reset() {
        yaw = 0f;
        pitch = 0f;
        roll = 0f;
        angle = DEFAULT_ANGLE;
    }

    /**
     * 向きと視野角を初期値に戻し、Flingを止める
     */
    public synchronized void clearSight() {
        reset();
        stopFling();
    }

    /**
     * 現在の向きと視野角を描画用に取り込む (GLスレッドでフレームの初めに呼ぶ)
     */
    public synchronized void updateCameraAngleAndPosition() {
        cameraYaw = yaw;
        cameraPitch = pitch;
        cameraRoll = roll;
        cameraAngle = angle;
    }

    /**
     * ヨーを回した別の視線を取得 (2画面表示のもう一方)
     *
     * @param degrees 回す角度 (度)
     * @return 描画用の値も回した視線
     */
    public synchronized SightPosition getAnotherSight(float degrees) {
        SightPosition another = new SightPosition();
        another.yaw = wrap(yaw + degrees, 0f);
        another.pitch = pitch;
        another.roll = roll;
        another.angle = angle;
        another.cameraYaw = wrap(cameraYaw + degrees, 0f);
        another.cameraPitch = cameraPitch;
        another.cameraRoll = cameraRoll;
        another.cameraAngle = cameraAngle;
        return another;
    }

    /**
     * 視線の行列 (ワールド座標から視点座標) を作る
     *
     * @param matrix 書き込み先 (16要素、列優先)
     */
    public synchronized void fillSight(float[] matrix) {
        // The sphere meshes put the image center (u = 0.5) on +z while the eye looks down -z, so
        // yaw 0 is a half turn. Looking up by p means turning the world down by p.
        Matrix.setRotateM(matrix, 0, cameraRoll, 0f, 0f, 1f);
        Matrix.rotateM(matrix, 0, -cameraPitch, 1f, 0f, 0f);
        Matrix.rotateM(matrix, 0, cameraYaw + 180f, 0f, 1f, 0f);
    }

    /**
     * 透視投影の行列を作る
     * 視野角はframeSizeの長さに掛かるので、画面の向きが変わっても画像の縮尺は変わらない
     *
     * @param matrix    書き込み先 (16要素、列優先)
     * @param frameSize 視野角が掛かる長さ (px)。0なら描画領域の長い辺
     * @param width     描画領域の横 (px)
     * @param height    描画領域の縦 (px)
     * @param near      前方クリップ面
     * @param far       後方クリップ面
     */
    public synchronized void fillPerspective(float[] matrix, int frameSize, int width, int height, float near, float far) {
        int size = frameSize > 0 ? frameSize : Math.max(width, height);
        // The height shows the part height / size of the view that spans the field of view, so
        // the vertical angle follows from the tangent of its half.
        double halfTangent = Math.tan(Math.toRadians(cameraAngle / 2d)) * height / size;
        float fovy = (float) Math.toDegrees(2d * Math.atan(halfTangent));
        Matrix.perspectiveM(matrix, 0, fovy, (float) width / height, near, far);
    }

    /**
     * ピッチを真上と真下の間に収める
     */
    private static float clampPitch(float pitch) {
        return Math.max(-MAX_PITCH, Math.min(MAX_PITCH, pitch));
    }

    /**
     * 角度をfrom以上from+360未満に丸める
     */
    private static float wrap(float degrees, float from) {
        float wrapped = (degrees - from) % 360f;
        if (wrapped < 0f) {
            wrapped += 360f;
        }
        return wrapped + from;
    }
}
