/*
 * Supplies a ConnectionType on demand by looking up an intent extra of the given activity. The
 * constructor fixes the activity, the expected class and the key. Each invoke call picks a getter
 * by that class, fetches the extra and casts it. Because the class implements a no-argument
 * function type, it can be passed wherever a () -> ConnectionType is expected, and it reads the
 * intent anew on every call rather than caching.
 */
package com.galvitro.ui

import android.app.Activity
import android.os.Bundle
import android.os.Parcelable
import com.skydoves.bundler.activityBundler
import com.galvitro.values.ConnectionType
import java.io.Serializable

/**
 * Reads the non-null [ConnectionType] extra stored under [key] in the intent of [activity],
 * picking the intent getter that matches [objectType].
 */
class ActivityConnectionTypeReader(
    private val activity: Activity,
    private val objectType: Class<*>,
    private val key: String
) : () -> ConnectionType {
    @Suppress("IMPLICIT_CAST_TO_ANY", "UNCHECKED_CAST")
    override fun invoke(): ConnectionType {
        val any: Any = activity.activityBundler().run {
            // Branches are tested top to bottom and the first class assignable from objectType
            // wins, so their order decides which getter runs.
            when {
                // Bundle implements Parcelable, so this test has to come before the Parcelable
                // one; otherwise a Bundle type would be read with getParcelableExtra.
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
            } ?: throw NullPointerException("null cannot be cast to non-null type com.galvitro.values.ConnectionType")
        }
        // An extra of another type makes this cast throw ClassCastException; a missing extra has
        // already thrown NullPointerException above.
        return any as ConnectionType
    }
}
