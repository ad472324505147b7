/*
 * Supplies a ConnectInfo on demand by reading an extra through the given fragment. It uses the
 * same class-driven choice of getter as the activity-based reader. Each invoke call reads the
 * extra again rather than caching it. Implementing () -> ConnectInfo lets the reader be passed
 * wherever such a supplier is expected.
 */
package com.galvitro.ui.connection

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.skydoves.bundler.fragmentBundler
import com.galvitro.thetalibrary.objects.ConnectInfo
import java.io.Serializable

/**
 * objectType only chooses the getter; the returned value must still be a ConnectInfo, or invoke
 * fails.
 */
class FragmentConnectInfoReader(
    private val fragment: Fragment,
    private val objectType: Class<*>,
    private val key: String
) : () -> ConnectInfo {
    @Suppress("IMPLICIT_CAST_TO_ANY", "UNCHECKED_CAST")
    override fun invoke(): ConnectInfo {
        val any: Any = fragment.fragmentBundler().run {
            // The first matching branch wins. A type that implements both Parcelable and
            // Serializable is read with getParcelableExtra, because Parcelable is tested first.
            when {
                Bundle::class.java.isAssignableFrom(objectType) ->
                    this.getBundleExtra(key)
                CharSequence::class.java.isAssignableFrom(objectType) ->
                    this.getCharSequenceExtra(key)
                Parcelable::class.java.isAssignableFrom(objectType) ->
                    this.getParcelableExtra(key)
                Serializable::class.java.isAssignableFrom(objectType) ->
                    this.getSerializableExtra(key)
                BooleanArray::class.java.isAssignableFrom(objectType) ->
                    this.getBooleanArrayExtra(key)
                ByteArray::class.java.isAssignableFrom(objectType) ->
                    this.getByteArrayExtra(key)
                CharArray::class.java.isAssignableFrom(objectType) ->
                    this.getCharArrayExtra(key)
                DoubleArray::class.java.isAssignableFrom(objectType) ->
                    this.getDoubleArrayExtra(key)
                FloatArray::class.java.isAssignableFrom(objectType) ->
                    this.getFloatArrayExtra(key)
                IntArray::class.java.isAssignableFrom(objectType) ->
                    this.getIntArrayExtra(key)
                LongArray::class.java.isAssignableFrom(objectType) ->
                    this.getLongArrayExtra(key)
                ShortArray::class.java.isAssignableFrom(objectType) ->
                    this.getShortArrayExtra(key)
                else -> throw IllegalArgumentException("Illegal value type $objectType for key \"$key\"")
            } ?: throw NullPointerException("null cannot be cast to non-null type com.galvitro.thetalibrary.objects.ConnectInfo")
        }
        // A missing extra has already thrown NullPointerException above; an extra of another type
        // throws ClassCastException here.
        return any as ConnectInfo
    }
}
