/*
 * Supplies a TimeShiftObject as a Function0, so every invoke reads the extras again instead of
 * caching them. objectType decides which typed Intent getter runs, and that getter's result is
 * then cast to TimeShiftObject.
 */
package com.galvitro.ui.settings.dialog

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable

import androidx.fragment.app.Fragment

import com.skydoves.bundler.fragmentBundler
import com.galvitro.thetalibrary.objects.TimeShiftObject

import java.io.Serializable

// Reads the extra under key by its declared type; a missing value throws.
class TimeShiftObjectBundleReader(
    private val fragment: Fragment,
    private val objectType: Class<*>,
    private val key: String
) : Function0<TimeShiftObject> {

    override fun invoke(): TimeShiftObject {
        // Every typed getter below reads from this Intent under the same key.
        val intent: Intent = fragmentBundler(fragment)
        // Branches are tried top to bottom and the first assignable type wins, so their order
        // matters: Bundle implements Parcelable and has to be tested before the Parcelable branch.
        // For example, a Parcelable class that is neither a Bundle nor a CharSequence fails the
        // first two checks and is read with getParcelableExtra.
        return when {
            Bundle::class.java.isAssignableFrom(objectType) -> {
                intent.getBundleExtra(key) as TimeShiftObject
            }
            CharSequence::class.java.isAssignableFrom(objectType) -> {
                intent.getCharSequenceExtra(key) as TimeShiftObject
            }
            Parcelable::class.java.isAssignableFrom(objectType) -> {
                intent.getParcelableExtra<Parcelable>(key) as TimeShiftObject
            }
            Serializable::class.java.isAssignableFrom(objectType) -> {
                intent.getSerializableExtra(key) as TimeShiftObject
            }
            BooleanArray::class.java.isAssignableFrom(objectType) -> {
                intent.getBooleanArrayExtra(key) as TimeShiftObject
            }
            ByteArray::class.java.isAssignableFrom(objectType) -> {
                intent.getByteArrayExtra(key) as TimeShiftObject
            }
            CharArray::class.java.isAssignableFrom(objectType) -> {
                intent.getCharArrayExtra(key) as TimeShiftObject
            }
            DoubleArray::class.java.isAssignableFrom(objectType) -> {
                intent.getDoubleArrayExtra(key) as TimeShiftObject
            }
            FloatArray::class.java.isAssignableFrom(objectType) -> {
                intent.getFloatArrayExtra(key) as TimeShiftObject
            }
            IntArray::class.java.isAssignableFrom(objectType) -> {
                intent.getIntArrayExtra(key) as TimeShiftObject
            }
            LongArray::class.java.isAssignableFrom(objectType) -> {
                intent.getLongArrayExtra(key) as TimeShiftObject
            }
            ShortArray::class.java.isAssignableFrom(objectType) -> {
                intent.getShortArrayExtra(key) as TimeShiftObject
            }
            else -> {
                // Reached when objectType matches none of the listed types, before any extra is
                // read.
                throw IllegalArgumentException("Illegal value type $objectType for key \"$key\"")
            }
        }
    }
}
