/*
 * Produces a WaterHousingObject as a Function0, reading the extras anew on each invoke. objectType
 * selects one typed Intent getter, and whatever it returns is cast to WaterHousingObject, so the
 * result depends on both the declared type and the value stored under key.
 */
package com.galvitro.ui.settings.dialog

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable

import androidx.fragment.app.Fragment

import com.skydoves.bundler.fragmentBundler
import com.galvitro.thetalibrary.objects.WaterHousingObject

import java.io.Serializable

// Reads the extra under key by its declared type; a missing value throws.
class WaterHousingObjectBundleReader(
    private val fragment: Fragment,
    private val objectType: Class<*>,
    private val key: String
) : Function0<WaterHousingObject> {

    override fun invoke(): WaterHousingObject {
        // All the branches below read from this single Intent using key.
        val intent: Intent = fragmentBundler(fragment)
        // The first branch whose type objectType is assignable to is used, so order is
        // significant: Bundle is itself Parcelable and must come ahead of the Parcelable check.
        // For example, a Parcelable class that is not a Bundle or CharSequence skips the first two
        // branches and goes through getParcelableExtra.
        return when {
            Bundle::class.java.isAssignableFrom(objectType) -> {
                intent.getBundleExtra(key) as WaterHousingObject
            }
            CharSequence::class.java.isAssignableFrom(objectType) -> {
                intent.getCharSequenceExtra(key) as WaterHousingObject
            }
            Parcelable::class.java.isAssignableFrom(objectType) -> {
                intent.getParcelableExtra<Parcelable>(key) as WaterHousingObject
            }
            Serializable::class.java.isAssignableFrom(objectType) -> {
                intent.getSerializableExtra(key) as WaterHousingObject
            }
            BooleanArray::class.java.isAssignableFrom(objectType) -> {
                intent.getBooleanArrayExtra(key) as WaterHousingObject
            }
            ByteArray::class.java.isAssignableFrom(objectType) -> {
                intent.getByteArrayExtra(key) as WaterHousingObject
            }
            CharArray::class.java.isAssignableFrom(objectType) -> {
                intent.getCharArrayExtra(key) as WaterHousingObject
            }
            DoubleArray::class.java.isAssignableFrom(objectType) -> {
                intent.getDoubleArrayExtra(key) as WaterHousingObject
            }
            FloatArray::class.java.isAssignableFrom(objectType) -> {
                intent.getFloatArrayExtra(key) as WaterHousingObject
            }
            IntArray::class.java.isAssignableFrom(objectType) -> {
                intent.getIntArrayExtra(key) as WaterHousingObject
            }
            LongArray::class.java.isAssignableFrom(objectType) -> {
                intent.getLongArrayExtra(key) as WaterHousingObject
            }
            ShortArray::class.java.isAssignableFrom(objectType) -> {
                intent.getShortArrayExtra(key) as WaterHousingObject
            }
            else -> {
                // Thrown when objectType fits none of the listed types, without touching the
                // extras.
                throw IllegalArgumentException("Illegal value type $objectType for key \"$key\"")
            }
        }
    }
}
