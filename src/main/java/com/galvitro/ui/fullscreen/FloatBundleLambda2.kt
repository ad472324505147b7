/*
 * Works like its sibling: a callable that, on every invoke, takes the intent from
 * fragmentBundler(), chooses an Intent extra getter by which supertype objectType is assignable
 * to, and casts that getter's result to Float. Nothing is cached between calls.
 */
package com.galvitro.ui.fullscreen

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.skydoves.bundler.fragmentBundler
import java.io.Serializable

/** Reads the non-null [Float] extra stored under [key] in the fragment's bundler intent. */
class FloatBundleLambda2(
  private val fragment: Fragment,
  private val objectType: Class<*>,
  private val key: String
) : () -> Float {
  override fun invoke(): Float {
    // A getter returns null when no extra is stored under key, and the non-null cast then throws
    // instead of producing a default.
    val intent = fragment.fragmentBundler().intent
    if (Bundle::class.java.isAssignableFrom(objectType)) {
      return (intent.getBundleExtra(key) as Float)
    }
    // String implements both CharSequence and Serializable, and because this test comes first, a
    // String type is read with getCharSequenceExtra.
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
    // Reached only when objectType matches none of the listed types; the message names both the
    // type and the key.
    throw IllegalArgumentException("Illegal value type $objectType for key \"$key\"")
  }
}
