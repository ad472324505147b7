/*
 * Wraps the preference_divider layout as a plain View root with no child references. inflate
 * creates the view, attaches it to the parent only when attachToParent is true, and bind wraps
 * whatever root it receives after a null check.
 */
package com.galvitro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.galvitro.R;

public final class PreferenceDividerBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private PreferenceDividerBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceDividerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceDividerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.preference_divider, parent, false);
    if (attachToParent) {
      // A null parent fails here when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceDividerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No cast is made, so any non-null View is accepted as the root.
    return new PreferenceDividerBinding(rootView);
  }
}
