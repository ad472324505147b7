/*
 * Produces a ViewMode from the fragment's bundler intent each time it is invoked. The stored
 * objectType is tested against supertypes in a fixed order, the first hit picks the matching
 * Intent getter for key, and its result is cast to ViewMode. Nothing is memoised, so every call
 * goes back to fragmentBundler().
 */
package com.galvitro.ui.fullscreen

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.skydoves.bundler.fragmentBundler
import com.galvitro.values.ViewMode
import java.io.Serializable

/** Reads the non-null [ViewMode] extra stored under [key] in the fragment's bundler intent. */
class ViewModeBundleLambda(
  private val fragment: Fragment,
  private val objectType: Class<*>,
  private val key: String
) : () -> ViewMode {
  override fun invoke(): ViewMode {
    // The intent is fetched inside invoke rather than at construction, so the fragment must be
    // able to supply it whenever the function is called.
    val intent = fragment.fragmentBundler().intent
    if (Bundle::class.java.isAssignableFrom(objectType)) {
      return (intent.getBundleExtra(key) as ViewMode)
    }
    // Because CharSequence is tested before Serializable, a String objectType takes this branch
    // rather than the Serializable one.
    if (CharSequence::class.java.isAssignableFrom(objectType)) {
      return (intent.getCharSequenceExtra(
          key) as ViewMode)
    }
    if (Parcelable::class.java.isAssignableFrom(objectType)) {
      return (intent.getParcelableExtra<Parcelable>(key) as ViewMode)
    }
    // A missing key makes the getter return null, and the cast to the non-null ViewMode then
    // throws rather than returning.
    if (Serializable::class.java.isAssignableFrom(objectType)) {
      return (intent.getSerializableExtra(key) as ViewMode)
    }
    if (BooleanArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getBooleanArrayExtra(key) as ViewMode)
    }
    if (ByteArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getByteArrayExtra(key) as ViewMode)
    }
    if (CharArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getCharArrayExtra(key) as ViewMode)
    }
    if (DoubleArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getDoubleArrayExtra(key) as ViewMode)
    }
    if (FloatArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getFloatArrayExtra(key) as ViewMode)
    }
    if (IntArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getIntArrayExtra(key) as ViewMode)
    }
    if (LongArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getLongArrayExtra(key) as ViewMode)
    }
    if (ShortArray::class.java.isAssignableFrom(objectType)) {
      return (intent.getShortArrayExtra(key) as ViewMode)
    }
    throw IllegalArgumentException("Illegal value type $objectType for key \"$key\"")
  }
}
