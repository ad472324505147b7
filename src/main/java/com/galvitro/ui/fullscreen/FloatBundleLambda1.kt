/*
 * Implements a no-argument function that fetches one extra from the fragment's bundler intent,
 * picking the Intent getter by testing objectType against a fixed sequence of supertypes and
 * returning the first match cast to Float. The object keeps no state beyond its three constructor
 * values, so each call repeats the lookup and reads the intent again.
 */
package com.galvitro.ui.fullscreen

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.skydoves.bundler.fragmentBundler
import java.io.Serializable

/** Reads the non-null [Float] extra stored under [key] in the fragment's bundler intent. */
class FloatBundleLambda1(
  private val fragment: Fragment,
  private val objectType: Class<*>,
  private val key: String
) : () -> Float {
  /**
   * The checks run top to bottom, and the first type that objectType can be assigned to decides
   * the getter, so reordering them changes which getter runs.
   */
  override fun invoke(): Float {
    val intent = fragment.fragmentBundler().intent
    // Bundle itself implements Parcelable, so this test has to come before the Parcelable one for
    // getBundleExtra to be reached.
    if (Bundle::class.java.isAssignableFrom(objectType)) {
      return (intent.getBundleExtra(key) as Float)
    }
    if (CharSequence::class.java.isAssignableFrom(objectType)) {
      return (intent.getCharSequenceExtra(key) as Float)
    }
    if (Parcelable::class.java.isAssignableFrom(objectType)) {
      return (intent.getParcelableExtra<Parcelable>(key) as Float)
    }
    if (Serializable::class.java.isAssignableFrom(objectType)) {
      return (intent.getSerializableExtra(key) as Float)
    }
    if (BooleanArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getBooleanArrayExtra(key) as Float)
    }
    if (ByteArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getByteArrayExtra(key) as Float)
    }
    if (CharArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getCharArrayExtra(key) as Float)
    }
    if (DoubleArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getDoubleArrayExtra(key) as Float)
    }
    if (FloatArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getFloatArrayExtra(key) as Float)
    }
    if (IntArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getIntArrayExtra(key) as Float)
    }
    if (LongArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getLongArrayExtra(key) as Float)
    }
    if (ShortArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getShortArrayExtra(key) as Float)
    }
    throw IllegalArgumentException("Illegal value type $objectType for key \"$key\"")
  }
}
