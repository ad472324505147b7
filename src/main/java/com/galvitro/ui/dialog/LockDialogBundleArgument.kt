/*
 * Exposes a single fragment argument as a ConnectionType via a no-argument function type, so
 * callers pull the value on demand. On each call it obtains the extras through fragmentBundler,
 * runs objectType through an ordered list of isAssignableFrom tests to choose one Intent-style
 * getter, then casts the fetched value to ConnectionType; no result is stored.
 */
package com.galvitro.ui.dialog

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.skydoves.bundler.fragmentBundler
import com.galvitro.values.ConnectionType
import java.io.Serializable

/**
 * Reads the non-null [ConnectionType] argument stored under [key] in the [Fragment]'s [Intent] extras.
 *
 * @param fragment The [Fragment] whose [Intent] holds the extras.
 * @param objectType The type of the stored value.
 * @param key The intent key.
 */
class LockDialogBundleArgument(private val fragment: Fragment, private val objectType: Class<*>, private val key: String) : () -> ConnectionType {

    /**
     * The return type is fixed at ConnectionType: if the key is missing the getter returns null
     * and the non-null cast throws, and a stored object of a different class fails the cast too.
     */
    override fun invoke(): ConnectionType {
        val bundle = fragmentBundler(fragment)

        return when {
            // Order matters from here down: Bundle implements Parcelable, so it must be matched
            // before the Parcelable branch.
            Bundle::class.java.isAssignableFrom(objectType) -> bundle.getBundleExtra(key)
            else -> when {
                // Tested ahead of Serializable, which String also implements, so String is read as
                // a CharSequence.
                CharSequence::class.java.isAssignableFrom(objectType) -> bundle.getCharSequenceExtra(key)
                else -> when {
                    // Parcelable wins over Serializable for classes that implement both.
                    Parcelable::class.java.isAssignableFrom(objectType) -> bundle.getParcelableExtra<Parcelable>(key)
                    else -> when {
                        Serializable::class.java.isAssignableFrom(objectType) -> bundle.getSerializableExtra(key)
                        else -> when {
                            BooleanArray::class.java.isAssignableFrom(objectType) -> bundle.getBooleanArrayExtra(key)
                            else -> when {
                                ByteArray::class.java.isAssignableFrom(objectType) -> bundle.getByteArrayExtra(key)
                                else -> when {
                                    CharArray::class.java.isAssignableFrom(objectType) -> bundle.getCharArrayExtra(key)
                                    else -> when {
                                        DoubleArray::class.java.isAssignableFrom(objectType) -> bundle.getDoubleArrayExtra(key)
                                        else -> when {
                                            FloatArray::class.java.isAssignableFrom(objectType) -> bundle.getFloatArrayExtra(key)
                                            else -> when {
                                                IntArray::class.java.isAssignableFrom(objectType) -> bundle.getIntArrayExtra(key)
                                                else -> when {
                                                    LongArray::class.java.isAssignableFrom(objectType) -> bundle.getLongArrayExtra(key)
                                                    else -> when {
                                                        // Should objectType fit none of the tests, for
                                                        // instance the primitive int class, the call ends in
                                                        // IllegalArgumentException with the type and key in
                                                        // its message.
                                                        ShortArray::class.java.isAssignableFrom(objectType) -> bundle.getShortArrayExtra(key)
                                                        else -> throw IllegalArgumentException("Illegal value type $objectType for key \"$key\"")
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } as ConnectionType
    }
}
