/*
 * Returns a fragment argument as a java.io.File through a no-argument function invoked on demand.
 * Each call takes an Intent from the intent property of the fragment's fragmentBundler result,
 * picks a getter by checking objectType against an ordered series of supertypes, and casts the
 * value it returns to File, keeping nothing between calls.
 */
package com.galvitro.ui.dialog

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.skydoves.bundler.fragmentBundler
import java.io.File
import java.io.Serializable

/**
 * Reads the non-null [File] argument stored under [key] in the [Fragment]'s [Intent] extras.
 *
 * @param fragment The [Fragment] whose [Intent] holds the extras.
 * @param objectType The type of the stored value.
 * @param key The intent key.
 */
class PostDialogBundleArgument(private val fragment: Fragment, private val objectType: Class<*>, private val key: String) : () -> File {

    /**
     * Since the cast is to non-null File, an absent key (null from the getter) or a stored value
     * of another class makes invoke throw; objectType steers only the choice of getter.
     */
    override fun invoke(): File {
        // The getters below read from the intent property of what fragmentBundler returns for this
        // fragment.
        val bundle = fragment.fragmentBundler().intent

        return when {
            // Bundle comes first because it is itself Parcelable and would otherwise be claimed by
            // the Parcelable branch.
            Bundle::class.java.isAssignableFrom(objectType) -> bundle.getBundleExtra(key)
            else -> when {
                CharSequence::class.java.isAssignableFrom(objectType) -> bundle.getCharSequenceExtra(key)
                else -> when {
                    // Checked before Serializable, so a type implementing both interfaces is
                    // fetched with getParcelableExtra.
                    Parcelable::class.java.isAssignableFrom(objectType) -> bundle.getParcelableExtra<Parcelable>(key)
                    else -> when {
                        // An objectType of File lands here, since File is Serializable but neither
                        // a CharSequence nor Parcelable.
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
                                                        // An objectType accepted by none of the checks, such
                                                        // as the primitive int class, falls to the next
                                                        // line's IllegalArgumentException naming the type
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
        } as File
    }
}
