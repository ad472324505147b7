package com.galvitro.util

/**
 * A 3x3 matrix widened to 4x4 for a shader's mat4: the 3x3 fills the upper left, and the fourth
 * row and column are those of the identity, so positions keep their w.
 */
class Matrix4(mat: Matrix3) {
    private val m = mat.toFloat()

    /**
     * Column-major order, as glUniformMatrix4fv reads it when not told to transpose.
     */
    fun toFloatForUniform(): FloatArray {
        return floatArrayOf(
            m[0], m[3], m[6], 0f,
            m[1], m[4], m[7], 0f,
            m[2], m[5], m[8], 0f,
            0f, 0f, 0f, 1f
        )
    }
}
