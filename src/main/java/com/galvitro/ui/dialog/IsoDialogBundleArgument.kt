/*
 * Gives a fragment argument back as an Iso through a no-argument function, so the read waits until
 * a caller invokes it. Every invocation fetches the extras anew via fragmentBundler, selects a
 * getter by testing objectType against a fixed sequence of supertypes, and casts the getter's
 * result to Iso without keeping it.
 */
package com.galvitro.ui.dialog

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.skydoves.bundler.fragmentBundler
import com.galvitro.thetalibrary.values.Iso
import java.io.Serializable

/**
 * Reads the non-null [Iso] argument stored under [key] in the [Fragment]'s [Intent] extras.
 *
 * @param fragment The [Fragment] whose [Intent] holds the extras.
 * @param objectType The type of the stored value.
 * @param key The intent key.
 */
class IsoDialogBundleArgument(private val fragment: Fragment, private val objectType: Class<*>, private val key: String) : () -> Iso {

    /**
     * A key that is absent makes the chosen getter yield null, and the closing cast to non-null
     * Iso then throws; the same happens when the stored value is not an Iso, whatever objectType
     * says.
     */
    override fun invoke(): Iso {
        val bundle = fragmentBundler(fragment)

        return when {
            // First in the order since every Bundle is Parcelable too; moving it lower would send
            // Bundles to getParcelableExtra.
            Bundle::class.java.isAssignableFrom(objectType) -> bundle.getBundleExtra(key)
            else -> when {
                // CharSequence precedes Serializable, so a String objectType takes this branch.
                CharSequence::class.java.isAssignableFrom(objectType) -> bundle.getCharSequenceExtra(key)
                else -> when {
                    // A type that is both Parcelable and Serializable stops here rather than at
                    // the next check.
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
                                                        // Any objectType that none of these tests accept,
                                                        // such as the primitive int class, reaches the
                                                        // IllegalArgumentException below, whose message
                                                        // carries the type and the key.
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
        } as Iso
    }
}
