/*
 * Provides typed access to a title text, a value text and an image view from the view_parameter
 * layout. inflate inflates the layout directly into a required parent and binds that parent, so
 * the parent is the root; bind looks up the three children in order and throws naming the first
 * one missing.
 */
package com.galvitro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvitro.R;

public final class ViewParameterBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatTextView titleText;

  @NonNull
  public final AppCompatTextView valueText;

  @NonNull
  public final AppCompatImageView wbImage;

  private ViewParameterBinding(@NonNull View rootView, @NonNull AppCompatTextView titleText,
      @NonNull AppCompatTextView valueText, @NonNull AppCompatImageView wbImage) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.valueText = valueText;
    this.wbImage = wbImage;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewParameterBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent is rejected here, since the views must be added into it and it becomes the
    // root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Adds the layout's views to parent at once; the parent then holds titleText, valueText and
    // wbImage for bind to find.
    inflater.inflate(R.layout.view_parameter, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewParameterBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // A missing view breaks out with id still set to it; e.g. a parent lacking only wbImage passes
    // the first two checks and the message names wbImage.
    missingId: {
      id = R.id.titleText;
      AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.valueText;
      AppCompatTextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      id = R.id.wbImage;
      AppCompatImageView wbImage = ViewBindings.findChildViewById(rootView, id);
      if (wbImage == null) {
        break missingId;
      }

      // Only reached when all three views were found, so no field is null.
      return new ViewParameterBinding(rootView, titleText, valueText, wbImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
