/*
 * Maps between normalized image coordinates (0 to 1 on each axis) and sphere directions, for
 * remapping equirectangular images. Each source-position method takes a destination pixel's
 * relative position and returns where to read it in the source image. getTiltMatrixStrict builds
 * the matrix used by the tilt mapping, and getAbsolutePosition turns a relative position into a
 * wrapped pixel index.
 */
package com.galvitro.util;

public class CoordinateUtil {

    /**
     * 書き込み先の位置から読み込み先での位置を算出します。(小惑星)
     * @param dstRelativePosition 書き込み先での位置
     * @param skyRatio　空の範囲
     * @return 読み込み先の位置
     */
    public static Vector2 getSourcePositionForLittlePlanet(Vector2 dstRelativePosition, float skyRatio) {

        // The destination is centred on (0.5, 0.5) and scaled by skyRatio, so a larger ratio
        // reaches further out from the centre.
        double uLp = (dstRelativePosition.getX() - 0.5) * (double) skyRatio;
        double vLp = (dstRelativePosition.getY() - 0.5) * (double) skyRatio;
        double rLp = StrictMath.sqrt( StrictMath.pow(uLp, 2) + StrictMath.pow(vLp, 2) );

        double s = StrictMath.atan2(uLp, vLp);
        // Distance from the centre becomes a polar angle: the centre (rLp=0) gives π, so r=0, the
        // top source row; rLp=1 gives π/2, so r=0.5; r approaches 1 as rLp grows.
        double r = 2 * StrictMath.atan2( 1d, rLp );

        s = s / (2d * Math.PI);
        // atan2 returns -π..π, so s starts in -0.5..0.5; subtracting the floor wraps it into [0,
        // 1), e.g. -0.25 becomes 0.75.
        s = s - StrictMath.floor(s);
        r = 1d - (r / Math.PI);

        return new Vector2( s, r );
    }

    /**
     * 書き込み先の位置から読み込み先での位置を算出します。(傾き補正)
     * @param dstRelativePosition 書き込み先での位置
     * @param tiltMatrix カメラの傾き
     * @return 読み込み先の位置
     */
    public static Vector2 getSourcePositionForTilt(Vector2 dstRelativePosition, Matrix3 tiltMatrix) {
        double phi0   = dstRelativePosition.getX();
        // Flips y so that theta0=1 is the top row; theta1 then runs from -π/2 at the bottom to π/2
        // at the top, and phi1 spans a full turn.
        double theta0 =  1d - dstRelativePosition.getY();

        double theta1 = theta0 * Math.PI - Math.PI / 2d;
        double phi1   = phi0 * (2d * Math.PI);

        Vector3 dst0 = new Vector3(
                StrictMath.cos(theta1) * StrictMath.cos(phi1),
                StrictMath.sin(theta1),
                StrictMath.cos(theta1) * StrictMath.sin(phi1)
        );

        Vector3 dst1 = tiltMatrix.multi(dst0);

        // asin maps y back to latitude. atan2 gives -π..π, so phi3 can be negative (down to -0.5)
        // and is not wrapped here; getAbsolutePosition can wrap it.
        double theta2 = StrictMath.asin(dst1.getY());
        double phi2   = StrictMath.atan2(dst1.getZ(), dst1.getX());

        double phi3   = phi2 / (2d * Math.PI);
        // A straight-up direction (theta2=π/2) gives theta3=0, the top row; a straight-down one
        // gives 1.
        double theta3 = 0.5d - theta2 / Math.PI;

        return new Vector2(phi3, theta3);
    }

    /**
     * ピッチとロール(度)から傾き補正行列を算出します。
    **/
    public static Matrix3 getTiltMatrixStrict(double pitch, double roll){
        // n_cos and n_sin come from pitch, while yaw_cos and yaw_sin come from roll; both are
        // converted from degrees to radians first.
        float n_cos  = (float) StrictMath.cos(Math.PI * pitch / 180d);
        float n_sin  = (float) StrictMath.sin(Math.PI * pitch / 180d);
        float yaw_cos = (float) StrictMath.cos(Math.PI * roll / 180d);
        float yaw_sin = (float) StrictMath.sin(Math.PI * roll / 180d);

        Matrix3 eangle_roty_p = new Matrix3(0d, 0d, -1d,
                0d, 1d, 0d,
                1d, 0d, 0d);

        Matrix3 eangle_rotx = new Matrix3(1d, 0d, 0d,
                0d, n_cos, -n_sin,
                0d, n_sin, n_cos);

        Matrix3 eangle_rotz = new Matrix3(yaw_cos, yaw_sin, 0d,
                -yaw_sin, yaw_cos, 0d,
                0d, 0d, 1d);

        Matrix3 eangle_roty_n = new Matrix3(0d, 0d, 1d,
                0d, 1d, 0d,
                -1d, 0d, 0d);

        // The outer matrices are opposite quarter turns about the y axis, and their product is the
        // identity. Pitch (about x) and roll (about z) are therefore applied in a frame turned a
        // quarter turn about y.
        return eangle_roty_p
                .multi(eangle_rotx)
                .multi(eangle_rotz)
                .multi(eangle_roty_n);
    }

    /**
     * 相対座標から絶対座標を算出します。
     * @param relativePosition 位置(範囲0〜1)
     * @param size サイズ
     * @return 絶対座標
     */
    public static int getAbsolutePosition(double relativePosition, int size) {
        // Rounds, then wraps into [0, size): with size 100, 1.0 gives 100 and then 0, and -0.25
        // gives -25 and then 75. A size of 0 makes % throw ArithmeticException.
        int position = (int) StrictMath.round((double) size * relativePosition);

        position = position % size;
        if(position < 0) {
            position += StrictMath.abs(size);
        }

        return position;
    }
}
