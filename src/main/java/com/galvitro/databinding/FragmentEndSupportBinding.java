/*
 * Holds typed references to the views of the fragment_end_support layout: a back button, an
 * install button, a LinearLayoutCompat and a WebView under a ConstraintLayout root. inflate builds
 * the layout detached, optionally adds it to the parent, and passes the root to bind. bind looks
 * up each required view in a fixed order and either returns a holder with all of them or throws
 * naming the first id it could not find.
 */
package com.galvitro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.galvitro.R;

public final class FragmentEndSupportBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button backButton;

  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final MaterialButton installButton;

  @NonNull
  public final LinearLayoutCompat linearLayoutCompat;

  @NonNull
  public final WebView webView;

  private FragmentEndSupportBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button backButton, @NonNull ConstraintLayout constraintLayout,
      @NonNull MaterialButton installButton, @NonNull LinearLayoutCompat linearLayoutCompat,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.constraintLayout = constraintLayout;
    this.installButton = installButton;
    this.linearLayoutCompat = linearLayoutCompat;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEndSupportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEndSupportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_end_support, parent, false);
    if (attachToParent) {
      // Only reached with attachToParent true, which needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEndSupportBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is set before each lookup, so after a break it still names the missing view; e.g. if
    // backButton is found but installButton is not, the exception reports installButton and the
    // later ids are never searched.
    missingId: {
      id = R.id.backButton;
      Button backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      // The root itself serves as constraintLayout; the cast throws ClassCastException if the root
      // is not a ConstraintLayout.
      ConstraintLayout constraintLayout = (ConstraintLayout) rootView;

      id = R.id.installButton;
      MaterialButton installButton = ViewBindings.findChildViewById(rootView, id);
      if (installButton == null) {
        break missingId;
      }

      id = R.id.linearLayoutCompat;
      LinearLayoutCompat linearLayoutCompat = ViewBindings.findChildViewById(rootView, id);
      if (linearLayoutCompat == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new FragmentEndSupportBinding((ConstraintLayout) rootView, backButton,
          constraintLayout, installButton, linearLayoutCompat, webView);
    }
    // getResourceName turns the numeric id into its readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
