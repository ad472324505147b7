/*
 * Wraps the preference_max_recordable_time layout, whose root is a LinearLayoutCompat, and exposes
 * only that root. Both inflate overloads funnel into bind, which rejects a null root and casts it
 * to the expected type.
 */
package com.galvitro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;

import com.galvitro.R;

public final class PreferenceMaxRecordableTimeBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  private PreferenceMaxRecordableTimeBinding(@NonNull LinearLayoutCompat rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceMaxRecordableTimeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceMaxRecordableTimeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.preference_max_recordable_time, parent, false);
    if (attachToParent) {
      // addView needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceMaxRecordableTimeBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the view passed in is not a LinearLayoutCompat, e.g. when bind
    // is called on a view from another layout.
    return new PreferenceMaxRecordableTimeBinding((LinearLayoutCompat) rootView);
  }
}
