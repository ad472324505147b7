/*
 * Fetches an ExposureProgram from a fragment's bundled intent extras by key, acting as a
 * zero-argument function that performs the lookup each time it is invoked. The intent comes from
 * fragmentBundler(), a getter is chosen by testing objectType against the supported extra types in
 * order, and the returned object is cast to ExposureProgram.
 */
package com.galvitro.ui.dialog

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.skydoves.bundler.fragmentBundler
import com.galvitro.thetalibrary.values.ExposureProgram
import java.io.Serializable
import kotlin.jvm.internal.Lambda

class ExposureProgramBundleLambda(
    val fragment: Fragment,
    val objectType: Class<ExposureProgram>,
    val key: String
) : Lambda<ExposureProgram>(0), Function0<ExposureProgram> {
    /**
     * The result must be non-null. An absent key makes the getter return null and the cast throw,
     * and a value of a different stored class throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): ExposureProgram
    {
        val intent = fragment.fragmentBundler().intent

        return when {
            Bundle::class.java.isAssignableFrom(objectType) -> intent.getBundleExtra(key) as ExposureProgram
            CharSequence::class.java.isAssignableFrom(objectType) -> intent.getCharSequenceExtra(key) as ExposureProgram
            Parcelable::class.java.isAssignableFrom(objectType) -> intent.getParcelableExtra<Parcelable>(
                key
            ) as ExposureProgram
            // This branch is reached only when objectType is none of Bundle, CharSequence or
            // Parcelable. getSerializableExtra returns the stored object, which is then cast to
            // ExposureProgram.
            Serializable::class.java.isAssignableFrom(objectType) -> intent.getSerializableExtra(key) as ExposureProgram
            BooleanArray::class.java.isAssignableFrom(objectType) -> intent.getBooleanArrayExtra(key) as ExposureProgram
            ByteArray::class.java.isAssignableFrom(objectType) -> intent.getByteArrayExtra(key) as ExposureProgram
            CharArray::class.java.isAssignableFrom(objectType) -> intent.getCharArrayExtra(key) as ExposureProgram
            DoubleArray::class.java.isAssignableFrom(objectType) -> intent.getDoubleArrayExtra(key) as ExposureProgram
            FloatArray::class.java.isAssignableFrom(objectType) -> intent.getFloatArrayExtra(key) as ExposureProgram
            IntArray::class.java.isAssignableFrom(objectType) -> intent.getIntArrayExtra(key) as ExposureProgram
            LongArray::class.java.isAssignableFrom(objectType) -> intent.getLongArrayExtra(key) as ExposureProgram
            ShortArray::class.java.isAssignableFrom(objectType) -> intent.getShortArrayExtra(key) as ExposureProgram
            else -> throw IllegalArgumentException("Illegal value type $objectType for key \"$key\"")
        }
    }
}
