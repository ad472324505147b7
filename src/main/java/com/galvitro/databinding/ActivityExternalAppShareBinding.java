/*
 * Wraps the inflated activity_external_app_share layout, whose root is a CoordinatorLayout, so
 * callers get typed access to it. Both inflate overloads inflate the layout without attaching it,
 * optionally add it to the parent, then hand the root to bind. bind checks for null, casts the
 * root and builds the holder, so getRoot and coordinatorLayout return the same view.
 */
package com.galvitro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.galvitro.R;

public final class ActivityExternalAppShareBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  private ActivityExternalAppShareBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout coordinatorLayout) {
    this.rootView = rootView;
    this.coordinatorLayout = coordinatorLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExternalAppShareBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExternalAppShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_external_app_share, parent, false);
    // attachToParent true requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExternalAppShareBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;

    return new ActivityExternalAppShareBinding((CoordinatorLayout) rootView, coordinatorLayout);
  }
}
