/*
 * A 3×3 double matrix used for rotation math, held in nine row-major fields that start as the
 * identity. multi, transpose and the rotation factories each return a new matrix and leave the
 * receiver unchanged. rotateRoll, rotateYaw and rotatePitch build rotations about the z, y and x
 * axes. multi2, multi4 and multi5 all start from the inverse, then either change its basis with
 * quarter turns, rebuild it from extracted angles, or return the angles as a Vector3. toFloat and
 * toFloatForUniform export the values in row-major or column-major order.
 */
package com.galvitro.util

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class Matrix3 {
    /**
     * The first digit is the row and the second is the column.
     */
    private var m11 = 1.0
    private var m12 = 0.0
    private var m13 = 0.0
    private var m21 = 0.0
    private var m22 = 1.0
    private var m23 = 0.0
    private var m31 = 0.0
    private var m32 = 0.0
    private var m33 = 1.0

    constructor()

    constructor(
        m11: Double,
        m12: Double,
        m13: Double,
        m21: Double,
        m22: Double,
        m23: Double,
        m31: Double,
        m32: Double,
        m33: Double
    ) {
        this.m11 = m11
        this.m12 = m12
        this.m13 = m13
        this.m21 = m21
        this.m22 = m22
        this.m23 = m23
        this.m31 = m31
        this.m32 = m32
        this.m33 = m33
    }

    /**
     * Reads the first nine values in row-major order; an array shorter than nine throws
     * ArrayIndexOutOfBoundsException.
     */
    constructor(array: FloatArray) {
        m11 = array[0].toDouble()
        m12 = array[1].toDouble()
        m13 = array[2].toDouble()
        m21 = array[3].toDouble()
        m22 = array[4].toDouble()
        m23 = array[5].toDouble()
        m31 = array[6].toDouble()
        m32 = array[7].toDouble()
        m33 = array[8].toDouble()
    }

    /**
     * Builds the adjugate (the transposed cofactors) and divides it by the determinant. For
     * example, diag(2,4,5) gives adjugate diag(20,10,8) and det 40, so the inverse is
     * diag(0.5,0.25,0.2). When det is 0 the division is skipped and the adjugate is returned as it
     * is.
     */
    private fun toInverted(): Matrix3 {
        val inverse = Matrix3()
        inverse.m11 = m22 * m33 - m23 * m32
        inverse.m12 = -(m12 * m33 - m13 * m32)
        inverse.m13 = m12 * m23 - m13 * m22
        inverse.m21 = -(m21 * m33 - m23 * m31)
        inverse.m22 = m11 * m33 - m13 * m31
        inverse.m23 = -(m11 * m23 - m13 * m21)
        inverse.m31 = m21 * m32 - m22 * m31
        inverse.m32 = -(m11 * m32 - m12 * m31)
        inverse.m33 = m11 * m22 - m12 * m21
        val det =
            m11 * m22 * m33 + m12 * m23 * m31 + m13 * m21 * m32 -
                    m13 * m22 * m31 - m12 * m21 * m33 - m11 * m23 * m32
        if (det != 0.0) {
            inverse.m11 /= det
            inverse.m12 /= det
            inverse.m13 /= det
            inverse.m21 /= det
            inverse.m22 /= det
            inverse.m23 /= det
            inverse.m31 /= det
            inverse.m32 /= det
            inverse.m33 /= det
        }
        return inverse
    }

    /**
     * Each entry is a row of this dotted with a column of mat, so on a vector a.multi(b) applies b
     * first.
     */
    fun multi(mat: Matrix3): Matrix3 {
        val result = Matrix3()
        result.m11 = m11 * mat.m11 + m12 * mat.m21 + m13 * mat.m31
        result.m12 = m11 * mat.m12 + m12 * mat.m22 + m13 * mat.m32
        result.m13 = m11 * mat.m13 + m12 * mat.m23 + m13 * mat.m33
        result.m21 = m21 * mat.m11 + m22 * mat.m21 + m23 * mat.m31
        result.m22 = m21 * mat.m12 + m22 * mat.m22 + m23 * mat.m32
        result.m23 = m21 * mat.m13 + m22 * mat.m23 + m23 * mat.m33
        result.m31 = m31 * mat.m11 + m32 * mat.m21 + m33 * mat.m31
        result.m32 = m31 * mat.m12 + m32 * mat.m22 + m33 * mat.m32
        result.m33 = m31 * mat.m13 + m32 * mat.m23 + m33 * mat.m33
        return result
    }

    fun multi(vec: Vector3): Vector3 {
        val x = m11 * vec.x + m12 * vec.y + m13 * vec.z
        val y = m21 * vec.x + m22 * vec.y + m23 * vec.z
        val z = m31 * vec.x + m32 * vec.y + m33 * vec.z
        return Vector3(x, y, z)
    }

    /**
     * For a pure rotation matrix the transpose equals the inverse.
     */
    fun transpose(): Matrix3 {
        return Matrix3(m11, m21, m31, m12, m22, m32, m13, m23, m33)
    }

    fun toFloat(): FloatArray {
        return floatArrayOf(
            m11.toFloat(), m12.toFloat(), m13.toFloat(),
            m21.toFloat(), m22.toFloat(), m23.toFloat(),
            m31.toFloat(), m32.toFloat(), m33.toFloat()
        )
    }

    /**
     * Holds the same values as toFloat, transposed into column-major order.
     */
    fun toFloatForUniform(): FloatArray {
        return floatArrayOf(
            m11.toFloat(), m21.toFloat(), m31.toFloat(),
            m12.toFloat(), m22.toFloat(), m32.toFloat(),
            m13.toFloat(), m23.toFloat(), m33.toFloat()
        )
    }

    fun multi2(): Matrix3 {
        val inv = this.toInverted()
        val rp = rotatePitch(PI / 2)
        val rr = rotateRoll(PI / 2)
        val rinv = rotateRoll(-(PI / 2))
        val rpinv = rotatePitch(-(PI / 2))
        // rpinv·rinv is the inverse of rr·rp, so the result is R⁻¹·inv·R with R =
        // rotateRoll(π/2)·rotatePitch(π/2), which expresses the inverse in the turned basis.
        return rpinv.multi(rinv).multi(inv).multi(rr).multi(rp)
    }

    fun multi4(): Matrix3 {
        // The x, y and z angles feed pitch, roll and the negated yaw; yaw·roll·pitch is recomposed
        // so that yaw acts first on a vector.
        val vec = toInverted().toVector()
        val yawMat = rotateYaw(-vec.z)
        val rollMat = rotateRoll(vec.y)
        val pitchMat = rotatePitch(vec.x)
        return pitchMat.multi(rollMat).multi(yawMat)
    }

    fun multi5(): Vector3 {
        val inv = this.toInverted()

        val x: Double
        val y: Double
        val z: Double
        // The branch tests m23 of this matrix, not of inv. If m23 is 1 or more (or NaN), x is
        // -π/2; if it is -1 or less, x is π/2. In both of these cases z is fixed at 0 and y comes
        // from the first row of inv.
        if (m23 < 1.0) {
            if (m23 > -1.0) {
                x = asin(-inv.m23)
                y = atan2(inv.m13, inv.m33)
                z = atan2(inv.m21, inv.m22)
            } else {
                x = Math.PI / 2
                y = -atan2(-inv.m12, inv.m11)
                z = 0.0
            }
        } else {
            x = -(Math.PI / 2)
            y = -atan2(-inv.m12, inv.m11)
            z = 0.0
        }
        return Vector3(x, y, z)
    }

    private fun toVector(): Vector3 {
        var param0 = 0.0
        var param1 = 0.0
        var param2 = 0.0
        // param1 = asin(m31), and the other two angles come from atan2 of entries divided by cos
        // of it. For the identity, m31 = 0 and all three angles come out 0. At ±1 that cosine is
        // 0, so the cases below fix param2 at 0.
        if (m31 < 1.0 && m31 > -1.0) {
            val xy = asin(m31)
            param2 = atan2(m21 / cos(xy), m11 / cos(xy))
            param0 = atan2(m32 / cos(xy), m33 / cos(xy))
            param1 = xy
        }
        // m31 == −1
        else if (m31 == -1.0) {
            param2 = 0.0
            // param0 is still 0 here, so this sets it to atan2(m12, m13).
            param0 += atan2(m12, m13)

            param1 = (Math.PI / 2)
        } else {
            // m31 >= 1, m31 < -1 or NaN
            param2 = 0.0
            // param0 is still 0, so this also sets it to atan2(m12, m13).
            param0 = -param0 + atan2(m12, m13)

            param1 = -(Math.PI / 2)
        }
        return Vector3(param0, param1, param2)
    }

    companion object {
        fun identity(): Matrix3 {
            return Matrix3()
        }

        /**
         * Rotates about the z axis; with roll π/2, (1,0,0) maps to (0,1,0).
         */
        fun rotateRoll(roll: Double): Matrix3 {
            val c = cos(roll)
            val s = sin(roll)
            return Matrix3(
                c, -s, 0.0,
                s, c, 0.0,
                0.0, 0.0, 1.0
            )
        }

        /**
         * Rotates about the y axis; with yaw π/2, (0,0,1) maps to (1,0,0).
         */
        fun rotateYaw(yaw: Double): Matrix3 {
            val c = cos(yaw)
            val s = sin(yaw)
            return Matrix3(
                c, 0.0, s,
                0.0, 1.0, 0.0,
                -s, 0.0, c
            )
        }

        /**
         * Rotates about the x axis; with pitch π/2, (0,1,0) maps to (0,0,1).
         */
        fun rotatePitch(pitch: Double): Matrix3 {
            val c = cos(pitch)
            val s = sin(pitch)
            return Matrix3(1.0, 0.0, 0.0, 0.0, c, -s, 0.0, s, c)
        }
    }
}
