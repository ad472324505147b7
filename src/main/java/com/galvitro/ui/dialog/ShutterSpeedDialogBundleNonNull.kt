/*
 * Reads a required ShutterSpeed argument from a Fragment's bundler intent, mirroring the
 * ThetaEntity reader. It uses the same ordered getter choice and the same failures:
 * NullPointerException for an absent extra, IllegalArgumentException for an unmatched objectType,
 * and ClassCastException when the stored value is not a ShutterSpeed.
 */
package com.galvitro.ui.dialog

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.skydoves.bundler.fragmentBundler
import com.galvitro.thetalibrary.values.ShutterSpeed
import java.io.Serializable

/**
 * Shared by every null branch in this file and names ShutterSpeed as the expected type. The
 * constant is file-private, so it does not collide with the ThetaEntity reader's constant of the
 * same name.
 */
private const val NULL_CAST_MESSAGE =
    "null cannot be cast to non-null type com.galvitro.thetalibrary.values.ShutterSpeed"

/**
 * Reads the non-null [ShutterSpeed] extra stored under [key] from the fragment's bundler intent,
 * choosing the intent getter by [objectType].
 *
 * @throws NullPointerException When the extra is missing.
 * @throws IllegalArgumentException When [objectType] has no matching intent getter.
 */
class `ShutterSpeedDialog$special$$inlined$bundleNonNull$1`(
    private val fragment: Fragment,
    private val objectType: Class<*>,
    private val key: String,
) : () -> ShutterSpeed {

    override fun invoke(): ShutterSpeed {
        // The intent is fetched on each call, so the result reflects the current extras rather
        // than a value captured when this object was built.
        val intent = fragment.fragmentBundler().intent

        // Only the first assignable type in this order is used. Suppose objectType is a
        // Serializable class that is neither a Bundle, a CharSequence nor Parcelable. The first
        // three checks then fail, and the value comes from getSerializableExtra.
        val value: Any = when {
            Bundle::class.java.isAssignableFrom(objectType) ->
                intent.getBundleExtra(key) ?: throw NullPointerException(NULL_CAST_MESSAGE)
            CharSequence::class.java.isAssignableFrom(objectType) ->
                intent.getCharSequenceExtra(key) ?: throw NullPointerException(NULL_CAST_MESSAGE)
            Parcelable::class.java.isAssignableFrom(objectType) ->
                intent.getParcelableExtra<Parcelable>(key) ?: throw NullPointerException(NULL_CAST_MESSAGE)
            Serializable::class.java.isAssignableFrom(objectType) ->
                intent.getSerializableExtra(key) ?: throw NullPointerException(NULL_CAST_MESSAGE)
            BooleanArray::class.java.isAssignableFrom(objectType) ->
                intent.getBooleanArrayExtra(key) ?: throw NullPointerException(NULL_CAST_MESSAGE)
            ByteArray::class.java.isAssignableFrom(objectType) ->
                intent.getByteArrayExtra(key) ?: throw NullPointerException(NULL_CAST_MESSAGE)
            CharArray::class.java.isAssignableFrom(objectType) ->
                intent.getCharArrayExtra(key) ?: throw NullPointerException(NULL_CAST_MESSAGE)
            DoubleArray::class.java.isAssignableFrom(objectType) ->
                intent.getDoubleArrayExtra(key) ?: throw NullPointerException(NULL_CAST_MESSAGE)
            FloatArray::class.java.isAssignableFrom(objectType) ->
                intent.getFloatArrayExtra(key) ?: throw NullPointerException(NULL_CAST_MESSAGE)
            IntArray::class.java.isAssignableFrom(objectType) ->
                intent.getIntArrayExtra(key) ?: throw NullPointerException(NULL_CAST_MESSAGE)
            LongArray::class.java.isAssignableFrom(objectType) ->
                intent.getLongArrayExtra(key) ?: throw NullPointerException(NULL_CAST_MESSAGE)
            ShortArray::class.java.isAssignableFrom(objectType) ->
                intent.getShortArrayExtra(key) ?: throw NullPointerException(NULL_CAST_MESSAGE)
            else -> throw IllegalArgumentException("Illegal value type $objectType for key \"$key\"")
        }

        // The value is typed Any until this point. If the extra under key holds something other
        // than a ShutterSpeed, this cast throws ClassCastException instead of returning.
        return value as ShutterSpeed
    }
}
