/*
 * Supplies one fragment argument typed as ThetaEntity through a no-argument function that callers
 * invoke when they need the value. Each call fetches the extras through fragmentBundler again,
 * walks a fixed chain of type checks on objectType to pick an Intent-style getter, and casts
 * whatever that getter returns, so nothing is cached between calls.
 */
package com.galvitro.ui.dialog

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.skydoves.bundler.fragmentBundler
import com.galvitro.db.entity.ThetaEntity
import java.io.Serializable

/**
 * Reads the non-null [ThetaEntity] argument stored under [key] in the [Fragment]'s [Intent] extras.
 *
 * @param fragment The [Fragment] whose [Intent] holds the extras.
 * @param objectType The type of the stored value.
 * @param key The intent key.
 */
class FacebookDialogBundleArgument(private val fragment: Fragment, private val objectType: Class<*>, private val key: String) : () -> ThetaEntity {

    /**
     * objectType only picks the getter, and the final cast still demands a non-null ThetaEntity,
     * so a missing key (the getter returns null) or a stored value of another class makes the call
     * throw.
     */
    override fun invoke(): ThetaEntity {
        val bundle = fragmentBundler(fragment)

        return when {
            // Bundle is tested first because a Bundle is also Parcelable and would otherwise be
            // read by the Parcelable branch.
            Bundle::class.java.isAssignableFrom(objectType) -> bundle.getBundleExtra(key)
            else -> when {
                // Runs before the Serializable check, so an objectType of String, which is both,
                // is read with getCharSequenceExtra.
                CharSequence::class.java.isAssignableFrom(objectType) -> bundle.getCharSequenceExtra(key)
                else -> when {
                    // Placed ahead of Serializable, so a class implementing both interfaces is
                    // read as a Parcelable.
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
                                                        // When objectType matches none of the checks, for
                                                        // example the primitive int class, the next line
                                                        // throws IllegalArgumentException naming the type
                                                        // and key.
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
        } as ThetaEntity
    }
}
