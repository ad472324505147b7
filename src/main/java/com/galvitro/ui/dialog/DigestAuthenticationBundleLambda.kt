/*
 * Reads an NsdServiceInfo from a fragment's bundled intent extras under one key. It is packaged as
 * a zero-argument function that a caller holds and invokes when the value is wanted. Every
 * invoke() fetches the intent from fragmentBundler() again, tests objectType against the extra
 * types to choose a getter, and casts what that getter returns.
 */
package com.galvitro.ui.dialog

import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.skydoves.bundler.fragmentBundler
import java.io.Serializable
import kotlin.jvm.internal.Lambda

class DigestAuthenticationBundleLambda(
    val fragment: Fragment,
    val objectType: Class<NsdServiceInfo>,
    val key: String
) : Lambda<NsdServiceInfo>(0), Function0<NsdServiceInfo> {
    /**
     * NsdServiceInfo is Parcelable, so it fails the Bundle and CharSequence tests and matches the
     * Parcelable test, and getParcelableExtra(key) supplies the value. A missing key yields null,
     * which the non-null cast rejects with an exception.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): NsdServiceInfo {
        val intent = fragment.fragmentBundler().intent

        // Only the first test that objectType passes decides the getter. Narrower types therefore
        // sit ahead of the wider types they implement.
        return when {
            Bundle::class.java.isAssignableFrom(objectType) -> intent.getBundleExtra(key) as NsdServiceInfo
            CharSequence::class.java.isAssignableFrom(objectType) -> intent.getCharSequenceExtra(key) as NsdServiceInfo
            Parcelable::class.java.isAssignableFrom(objectType) -> intent.getParcelableExtra<Parcelable>(
                key
            ) as NsdServiceInfo
            Serializable::class.java.isAssignableFrom(objectType) -> intent.getSerializableExtra(key) as NsdServiceInfo
            BooleanArray::class.java.isAssignableFrom(objectType) -> intent.getBooleanArrayExtra(key) as NsdServiceInfo
            ByteArray::class.java.isAssignableFrom(objectType) -> intent.getByteArrayExtra(key) as NsdServiceInfo
            CharArray::class.java.isAssignableFrom(objectType) -> intent.getCharArrayExtra(key) as NsdServiceInfo
            DoubleArray::class.java.isAssignableFrom(objectType) -> intent.getDoubleArrayExtra(key) as NsdServiceInfo
            FloatArray::class.java.isAssignableFrom(objectType) -> intent.getFloatArrayExtra(key) as NsdServiceInfo
            IntArray::class.java.isAssignableFrom(objectType) -> intent.getIntArrayExtra(key) as NsdServiceInfo
            LongArray::class.java.isAssignableFrom(objectType) -> intent.getLongArrayExtra(key) as NsdServiceInfo
            ShortArray::class.java.isAssignableFrom(objectType) -> intent.getShortArrayExtra(key) as NsdServiceInfo
            else -> throw IllegalArgumentException("Illegal value type $objectType for key \"$key\"")
        }
    }
}
