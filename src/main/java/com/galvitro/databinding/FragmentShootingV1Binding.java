/*
 * Gives typed access to the fragment_shooting_v1 layout, whose only bound view is its
 * ConstraintLayout root. inflate produces the view tree, adds it to the parent only when asked,
 * and defers to bind, which checks and casts the root; rootView and constraintLayout end up as the
 * same object.
 */
package com.galvitro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.galvitro.R;

public final class FragmentShootingV1Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout constraintLayout;

  private FragmentShootingV1Binding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout constraintLayout) {
    this.rootView = rootView;
    this.constraintLayout = constraintLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentShootingV1Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentShootingV1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the parent supply layout params without attaching; the add
    // happens below only on request, and then parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_shooting_v1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentShootingV1Binding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    ConstraintLayout constraintLayout = (ConstraintLayout) rootView;

    return new FragmentShootingV1Binding((ConstraintLayout) rootView, constraintLayout);
  }
}
