/*
 * Collects typed references to the fifteen views of the view_exif layout: thirteen text views, one
 * LinearLayoutCompat and one image view. Unlike a layout with its own root, inflate inflates
 * straight into the caller's parent and binds that parent, so the parent becomes the binding's
 * root. bind then finds each required child by id in a fixed order and either returns a holder
 * with every view or throws naming the first id it could not find.
 */
package com.galvitro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvitro.R;

public final class ViewExifBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatTextView apertureText;

  @NonNull
  public final AppCompatTextView colorTemperatureText;

  @NonNull
  public final AppCompatTextView dateText;

  @NonNull
  public final AppCompatTextView epText;

  @NonNull
  public final AppCompatTextView evText;

  @NonNull
  public final LinearLayoutCompat filterLinear;

  @NonNull
  public final AppCompatTextView filterText;

  @NonNull
  public final AppCompatTextView gpsText;

  @NonNull
  public final AppCompatTextView isoText;

  @NonNull
  public final AppCompatTextView modelText;

  @NonNull
  public final AppCompatTextView nameText;

  @NonNull
  public final AppCompatTextView presetText;

  @NonNull
  public final AppCompatTextView ssText;

  @NonNull
  public final AppCompatImageView wbImage;

  @NonNull
  public final AppCompatTextView wbText;

  private ViewExifBinding(@NonNull View rootView, @NonNull AppCompatTextView apertureText,
      @NonNull AppCompatTextView colorTemperatureText, @NonNull AppCompatTextView dateText,
      @NonNull AppCompatTextView epText, @NonNull AppCompatTextView evText,
      @NonNull LinearLayoutCompat filterLinear, @NonNull AppCompatTextView filterText,
      @NonNull AppCompatTextView gpsText, @NonNull AppCompatTextView isoText,
      @NonNull AppCompatTextView modelText, @NonNull AppCompatTextView nameText,
      @NonNull AppCompatTextView presetText, @NonNull AppCompatTextView ssText,
      @NonNull AppCompatImageView wbImage, @NonNull AppCompatTextView wbText) {
    this.rootView = rootView;
    this.apertureText = apertureText;
    this.colorTemperatureText = colorTemperatureText;
    this.dateText = dateText;
    this.epText = epText;
    this.evText = evText;
    this.filterLinear = filterLinear;
    this.filterText = filterText;
    this.gpsText = gpsText;
    this.isoText = isoText;
    this.modelText = modelText;
    this.nameText = nameText;
    this.presetText = presetText;
    this.ssText = ssText;
    this.wbImage = wbImage;
    this.wbText = wbText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewExifBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // parent is required because the layout's views are added into it and it becomes the root; a
    // null parent fails here with the message parent.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent, so each call adds another
    // set of these views to the same parent.
    inflater.inflate(R.layout.view_exif, parent);
    // The parent, not the inflated layout, is bound, so getRoot returns the caller's ViewGroup.
    return bind(parent);
  }

  @NonNull
  public static ViewExifBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id always holds the id about to be looked up, so a break leaves it naming the first missing
    // view; e.g. if dateText is absent, the apertureText and colorTemperatureText lookups succeed,
    // the block exits at dateText, and the message names dateText without searching the remaining
    // twelve ids.
    missingId: {
      id = R.id.apertureText;
      AppCompatTextView apertureText = ViewBindings.findChildViewById(rootView, id);
      if (apertureText == null) {
        break missingId;
      }

      id = R.id.colorTemperatureText;
      AppCompatTextView colorTemperatureText = ViewBindings.findChildViewById(rootView, id);
      if (colorTemperatureText == null) {
        break missingId;
      }

      id = R.id.dateText;
      AppCompatTextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.epText;
      AppCompatTextView epText = ViewBindings.findChildViewById(rootView, id);
      if (epText == null) {
        break missingId;
      }

      id = R.id.evText;
      AppCompatTextView evText = ViewBindings.findChildViewById(rootView, id);
      if (evText == null) {
        break missingId;
      }

      id = R.id.filterLinear;
      // filterLinear is the one LinearLayoutCompat among the lookups; a view with this id but of
      // another type causes a ClassCastException rather than the missing-view error.
      LinearLayoutCompat filterLinear = ViewBindings.findChildViewById(rootView, id);
      if (filterLinear == null) {
        break missingId;
      }

      id = R.id.filterText;
      AppCompatTextView filterText = ViewBindings.findChildViewById(rootView, id);
      if (filterText == null) {
        break missingId;
      }

      id = R.id.gpsText;
      AppCompatTextView gpsText = ViewBindings.findChildViewById(rootView, id);
      if (gpsText == null) {
        break missingId;
      }

      id = R.id.isoText;
      AppCompatTextView isoText = ViewBindings.findChildViewById(rootView, id);
      if (isoText == null) {
        break missingId;
      }

      id = R.id.modelText;
      AppCompatTextView modelText = ViewBindings.findChildViewById(rootView, id);
      if (modelText == null) {
        break missingId;
      }

      id = R.id.nameText;
      AppCompatTextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.presetText;
      AppCompatTextView presetText = ViewBindings.findChildViewById(rootView, id);
      if (presetText == null) {
        break missingId;
      }

      id = R.id.ssText;
      AppCompatTextView ssText = ViewBindings.findChildViewById(rootView, id);
      if (ssText == null) {
        break missingId;
      }

      id = R.id.wbImage;
      // wbImage is the only image view; like the others, it must be found for the holder to be
      // built.
      AppCompatImageView wbImage = ViewBindings.findChildViewById(rootView, id);
      if (wbImage == null) {
        break missingId;
      }

      id = R.id.wbText;
      AppCompatTextView wbText = ViewBindings.findChildViewById(rootView, id);
      if (wbText == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups returned non-null views, so every public field is
      // set.
      return new ViewExifBinding(rootView, apertureText, colorTemperatureText, dateText, epText,
          evText, filterLinear, filterText, gpsText, isoText, modelText, nameText, presetText,
          ssText, wbImage, wbText);
    }
    // Converts the failing numeric id into its resource name, so the message shows a readable name
    // rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
