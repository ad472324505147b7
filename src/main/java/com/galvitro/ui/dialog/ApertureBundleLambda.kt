/*
 * Reads one Aperture value from a fragment's bundled intent extras under a fixed key. The class
 * works as a zero-argument function, so a caller can keep it and call invoke() only when the value
 * is needed. Each call picks an intent getter from the declared objectType and casts the result to
 * Aperture.
 */
package com.galvitro.ui.dialog

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.skydoves.bundler.fragmentBundler
import com.galvitro.thetalibrary.values.Aperture
import java.io.Serializable
import kotlin.jvm.internal.Lambda

class ApertureBundleLambda(
    val fragment: Fragment,
    val objectType: Class<Aperture>,
    val key: String
) : Lambda<Aperture>(0), Function0<Aperture> {
    /**
     * The cast is to a non-null type. If the key is absent, the getter returns null and the cast
     * throws. If the stored value is of another class, the cast throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Aperture {
        val intent = fragment.fragmentBundler().intent

        // The tests run top to bottom and the first type objectType can be assigned to wins.
        // Bundle must be checked before Parcelable because Bundle is itself a Parcelable.
        return when {
            Bundle::class.java.isAssignableFrom(objectType) -> intent.getBundleExtra(key) as Aperture
            CharSequence::class.java.isAssignableFrom(objectType) -> intent.getCharSequenceExtra(key) as Aperture
            Parcelable::class.java.isAssignableFrom(objectType) -> intent.getParcelableExtra<Parcelable>(
                key
            ) as Aperture
            Serializable::class.java.isAssignableFrom(objectType) -> intent.getSerializableExtra(key) as Aperture
            BooleanArray::class.java.isAssignableFrom(objectType) -> intent.getBooleanArrayExtra(key) as Aperture
            ByteArray::class.java.isAssignableFrom(objectType) -> intent.getByteArrayExtra(key) as Aperture
            CharArray::class.java.isAssignableFrom(objectType) -> intent.getCharArrayExtra(key) as Aperture
            DoubleArray::class.java.isAssignableFrom(objectType) -> intent.getDoubleArrayExtra(key) as Aperture
            FloatArray::class.java.isAssignableFrom(objectType) -> intent.getFloatArrayExtra(key) as Aperture
            IntArray::class.java.isAssignableFrom(objectType) -> intent.getIntArrayExtra(key) as Aperture
            LongArray::class.java.isAssignableFrom(objectType) -> intent.getLongArrayExtra(key) as Aperture
            ShortArray::class.java.isAssignableFrom(objectType) -> intent.getShortArrayExtra(key) as Aperture
            else -> throw IllegalArgumentException("Illegal value type $objectType for key \"$key\"")
        }
    }
}
