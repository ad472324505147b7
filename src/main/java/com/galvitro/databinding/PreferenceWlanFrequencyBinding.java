/*
 * Wraps the preference_wlan_frequency layout and returns its LinearLayoutCompat root from getRoot.
 * inflate inflates the layout, optionally attaches it, and calls bind, which throws
 * NullPointerException for a null root and casts it to LinearLayoutCompat.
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

public final class PreferenceWlanFrequencyBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  private PreferenceWlanFrequencyBinding(@NonNull LinearLayoutCompat rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceWlanFrequencyBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the inflated root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceWlanFrequencyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.preference_wlan_frequency, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceWlanFrequencyBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast requires the root to be a LinearLayoutCompat; other views throw ClassCastException.
    return new PreferenceWlanFrequencyBinding((LinearLayoutCompat) rootView);
  }
}
