/*
 * Reads a required ThetaEntity argument out of a Fragment. Each invoke() call fetches the intent
 * from the fragment's bundler. It then picks the first typed intent getter whose type is
 * assignable from objectType and casts what it returns. A missing extra raises
 * NullPointerException with one fixed message. An unsupported objectType raises
 * IllegalArgumentException, and a stored value of another type fails at the final cast.
 */
package com.galvitro.ui.dialog

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.skydoves.bundler.fragmentBundler
import com.galvitro.db.entity.ThetaEntity
import java.io.Serializable

/**
 * Every missing-extra branch below throws this same text. The constant is private to the file, so
 * the ShutterSpeed reader can declare its own constant under the same name without a clash.
 */
private const val NULL_CAST_MESSAGE =
    "null cannot be cast to non-null type com.galvitro.db.entity.ThetaEntity"

/**
 * Reads the non-null [ThetaEntity] extra stored under [key] from the fragment's bundler intent,
 * choosing the intent getter by [objectType].
 *
 * @throws NullPointerException When the extra is missing.
 * @throws IllegalArgumentException When [objectType] has no matching intent getter.
 */
class `ShareDialog$special$$inlined$bundleNonNull$1`(
    private val fragment: Fragment,
    private val objectType: Class<*>,
    private val key: String,
) : () -> ThetaEntity {

    override fun invoke(): ThetaEntity {
        // Nothing is cached in this class, so every invoke() re-reads the intent and sees whatever
        // extras it holds at that moment.
        val intent = fragment.fragmentBundler().intent
        // Branches are tried top to bottom and the first match wins, so their order decides the
        // getter. Bundle is itself Parcelable, so it must be tested before the Parcelable branch.
        // For objectType = String::class.java, the CharSequence branch is taken even though String
        // is also Serializable.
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
            else -> throw IllegalArgumentException(
                "Illegal value type $objectType for key \"$key\""
            )
        }
        // The when chooses only a getter, not the exact class, so a value of any other type stored
        // under key makes this checked cast throw ClassCastException.
        return value as ThetaEntity
    }
}
