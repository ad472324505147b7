/*
 * Looks up one extra by key from the Intent exposed by the fragment's bundler and returns it as
 * the function's Float result, choosing the typed getter from the declared class. The branches are
 * tested in a fixed order with isAssignableFrom, so the first type that the declared class
 * satisfies decides the getter. A missing extra raises NullPointerException, and a class that
 * matches no branch raises IllegalArgumentException.
 */
package com.galvitro.ui.fullscreen

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.skydoves.bundler.fragmentBundler
import java.io.Serializable

/**
 * Reads the non-null fragment argument stored under [key], choosing the getter by [objectType].
 * The value is always cast to Float.
 */
class FragmentNonNullExtra(private val fragment: Fragment, private val objectType: Class<out Any?>, private val key: String) : () -> Float {
    /**
     * Nothing is cached, so each call reads the extras again.
     */
    override fun invoke(): Float {
        // Every branch below reads key from this one Intent.
        val intent = fragment.fragmentBundler().intent
        // Bundle is tested before Parcelable because Bundle implements Parcelable; if the order
        // were swapped, a Bundle type would be read through getParcelableExtra.
        return if (Bundle::class.java.isAssignableFrom(this.objectType)) {
            (intent.getBundleExtra(this.key)
                ?: throw java.lang.NullPointerException("null cannot be cast to non-null type kotlin.Float")) as Float
        } else {
            // CharSequence is tested ahead of Serializable, so String, which is both, is read with
            // getCharSequenceExtra. A class that is both Parcelable and Serializable takes the
            // Parcelable branch.
            if (java.lang.CharSequence::class.java.isAssignableFrom(this.objectType)) {
                (intent.getCharSequenceExtra(this.key)
                    ?: throw java.lang.NullPointerException("null cannot be cast to non-null type kotlin.Float")) as Float
            } else if (Parcelable::class.java.isAssignableFrom(this.objectType)) {
                (intent.getParcelableExtra<Parcelable>(this.key)
                    ?: throw java.lang.NullPointerException("null cannot be cast to non-null type kotlin.Float")) as Float
            } else if (java.io.Serializable::class.java.isAssignableFrom(this.objectType)) {
                (intent.getSerializableExtra(this.key)
                    ?: throw java.lang.NullPointerException("null cannot be cast to non-null type kotlin.Float")) as Float
            } else if (BooleanArray::class.java.isAssignableFrom(this.objectType)) {
                (intent.getBooleanArrayExtra(this.key)
                    ?: throw java.lang.NullPointerException("null cannot be cast to non-null type kotlin.Float")) as Float
            } else if (ByteArray::class.java.isAssignableFrom(this.objectType)) {
                (intent.getByteArrayExtra(this.key)
                    ?: throw java.lang.NullPointerException("null cannot be cast to non-null type kotlin.Float")) as Float
            } else if (CharArray::class.java.isAssignableFrom(this.objectType)) {
                (intent.getCharArrayExtra(this.key)
                    ?: throw java.lang.NullPointerException("null cannot be cast to non-null type kotlin.Float")) as Float
            } else if (DoubleArray::class.java.isAssignableFrom(this.objectType)) {
                (intent.getDoubleArrayExtra(this.key)
                    ?: throw java.lang.NullPointerException("null cannot be cast to non-null type kotlin.Float")) as Float
            } else {
                if (FloatArray::class.java.isAssignableFrom(this.objectType)) {
                    (intent.getFloatArrayExtra(this.key)
                        ?: throw java.lang.NullPointerException("null cannot be cast to non-null type kotlin.Float")) as Float
                } else if (IntArray::class.java.isAssignableFrom(this.objectType)) {
                    (intent.getIntArrayExtra(this.key)
                        ?: throw java.lang.NullPointerException("null cannot be cast to non-null type kotlin.Float")) as Float
                } else if (LongArray::class.java.isAssignableFrom(this.objectType)) {
                    (intent.getLongArrayExtra(this.key)
                        ?: throw java.lang.NullPointerException("null cannot be cast to non-null type kotlin.Float")) as Float
                } else if (ShortArray::class.java.isAssignableFrom(this.objectType)) {
                    (intent.getShortArrayExtra(this.key)
                        ?: throw java.lang.NullPointerException("null cannot be cast to non-null type kotlin.Float")) as Float
                } else {
                    // Reached only when no check matched. For example, the primitive float class
                    // from Float::class.java implements none of the tested types and ends here.
                    // The message names both the class and the key.
                    throw java.lang.IllegalArgumentException("" + "Illegal value type " + this.objectType + " for key \"" + this.key + '"')
                }
            }
        }
    }
}
