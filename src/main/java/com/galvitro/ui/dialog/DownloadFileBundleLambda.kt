/*
 * Returns a ThetaEntity stored in a fragment's bundled intent extras under a single key. The class
 * is a zero-argument function object, so the lookup runs on each invoke() rather than when the
 * object is built. The branch is chosen by which extra type ThetaEntity is assignable to, and the
 * value read is cast back to ThetaEntity.
 */
package com.galvitro.ui.dialog

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.skydoves.bundler.fragmentBundler
import com.galvitro.db.entity.ThetaEntity
import java.io.Serializable
import kotlin.jvm.internal.Lambda

/**
 * The fragment, objectType and key are kept as given and are read only when invoke() runs.
 */
class DownloadFileBundleLambda(
    val fragment: Fragment,
    val objectType: Class<ThetaEntity>,
    val key: String
) : Lambda<ThetaEntity>(0), Function0<ThetaEntity> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): ThetaEntity {
        val intent = fragment.fragmentBundler().intent

        // The first matching test wins. For example, a String type is both CharSequence and
        // Serializable, so it would take getCharSequenceExtra, because that test comes earlier. A
        // type matching none of the tests ends in IllegalArgumentException naming the type and
        // key.
        return when {
            Bundle::class.java.isAssignableFrom(objectType) -> intent.getBundleExtra(key) as ThetaEntity
            CharSequence::class.java.isAssignableFrom(objectType) -> intent.getCharSequenceExtra(key) as ThetaEntity
            Parcelable::class.java.isAssignableFrom(objectType) -> intent.getParcelableExtra<Parcelable>(
                key
            ) as ThetaEntity
            Serializable::class.java.isAssignableFrom(objectType) -> intent.getSerializableExtra(key) as ThetaEntity
            BooleanArray::class.java.isAssignableFrom(objectType) -> intent.getBooleanArrayExtra(key) as ThetaEntity
            ByteArray::class.java.isAssignableFrom(objectType) -> intent.getByteArrayExtra(key) as ThetaEntity
            CharArray::class.java.isAssignableFrom(objectType) -> intent.getCharArrayExtra(key) as ThetaEntity
            DoubleArray::class.java.isAssignableFrom(objectType) -> intent.getDoubleArrayExtra(key) as ThetaEntity
            FloatArray::class.java.isAssignableFrom(objectType) -> intent.getFloatArrayExtra(key) as ThetaEntity
            IntArray::class.java.isAssignableFrom(objectType) -> intent.getIntArrayExtra(key) as ThetaEntity
            LongArray::class.java.isAssignableFrom(objectType) -> intent.getLongArrayExtra(key) as ThetaEntity
            ShortArray::class.java.isAssignableFrom(objectType) -> intent.getShortArrayExtra(key) as ThetaEntity
            else -> throw IllegalArgumentException("Illegal value type $objectType for key \"$key\"")
        }
    }
}
