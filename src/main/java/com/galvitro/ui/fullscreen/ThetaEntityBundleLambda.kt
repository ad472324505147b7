/*
 * Supplies a ThetaEntity by reading one extra from the fragment's bundler intent. objectType
 * selects which Intent getter runs through a chain of isAssignableFrom tests checked in order, and
 * the value found is cast to ThetaEntity. Each invocation fetches the intent again and keeps
 * nothing afterwards.
 */
package com.galvitro.ui.fullscreen

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.skydoves.bundler.fragmentBundler
import com.galvitro.db.entity.ThetaEntity
import java.io.Serializable

/** Reads the non-null [ThetaEntity] extra stored under [key] in the fragment's bundler intent. */
class ThetaEntityBundleLambda(
  private val fragment: Fragment,
  private val objectType: Class<*>,
  private val key: String
) : () -> ThetaEntity {
  override fun invoke(): ThetaEntity {
    val intent = fragment.fragmentBundler().intent
    if (Bundle::class.java.isAssignableFrom(objectType)) {
      return (intent.getBundleExtra(key) as ThetaEntity)
    }
    if (CharSequence::class.java.isAssignableFrom(objectType)) {
      return (intent.getCharSequenceExtra(
          key) as ThetaEntity)
    }
    // Bundle implements Parcelable too, but Bundle types never get here because the check above
    // returns first.
    if (Parcelable::class.java.isAssignableFrom(objectType)) {
      return (intent.getParcelableExtra<Parcelable>(key) as ThetaEntity)
    }
    // A type that implements both Parcelable and Serializable is read through getParcelableExtra,
    // since that test comes before this one.
    if (Serializable::class.java.isAssignableFrom(objectType)) {
      return (intent.getSerializableExtra(key) as ThetaEntity)
    }
    if (BooleanArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getBooleanArrayExtra(key) as ThetaEntity)
    }
    if (ByteArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getByteArrayExtra(key) as ThetaEntity)
    }
    if (CharArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getCharArrayExtra(key) as ThetaEntity)
    }
    if (DoubleArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getDoubleArrayExtra(key) as ThetaEntity)
    }
    if (FloatArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getFloatArrayExtra(key) as ThetaEntity)
    }
    if (IntArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getIntArrayExtra(key) as ThetaEntity)
    }
    if (LongArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getLongArrayExtra(key) as ThetaEntity)
    }
    if (ShortArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getShortArrayExtra(key) as ThetaEntity)
    }
    // Any objectType outside every tested type ends here, with the key and the type named in the
    // message.
    throw IllegalArgumentException("Illegal value type $objectType for key \"$key\"")
  }
}
