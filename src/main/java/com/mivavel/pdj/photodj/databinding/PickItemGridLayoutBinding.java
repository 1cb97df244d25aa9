/*
 * Binds a grid item layout: a RelativeLayout root with an image, a gif text view, a nested
 * selectLayout and the check and selectBack images. bind looks up the five children in a set order
 * and leaves at the first one missing to throw with its resource name. When all are found, it
 * returns a holder whose final fields let callers update an item without searching again.
 */
package com.mivavel.pdj.photodj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mivavel.pdj.photodj.R;

public final class PickItemGridLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageView check;

  @NonNull
  public final AppCompatTextView gif;

  @NonNull
  public final ImageView image;

  @NonNull
  public final AppCompatImageView selectBack;

  /**
   * selectLayout is itself a RelativeLayout. Views inside it are still found by findChildViewById,
   * which matches at any depth below the root's children.
   */
  @NonNull
  public final RelativeLayout selectLayout;

  private PickItemGridLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatImageView check, @NonNull AppCompatTextView gif, @NonNull ImageView image,
      @NonNull AppCompatImageView selectBack, @NonNull RelativeLayout selectLayout) {
    this.rootView = rootView;
    this.check = check;
    this.gif = gif;
    this.image = image;
    this.selectBack = selectBack;
    this.selectLayout = selectLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PickItemGridLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PickItemGridLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.pick_item_grid_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PickItemGridLayoutBinding bind(@NonNull View rootView) {
    // id holds the first required view that was not found, for the error message.
    int id;
    missingId: {
      // The order check, gif, image, selectBack, selectLayout decides which id the error names
      // when more than one view is absent.
      id = R.id.check;
      AppCompatImageView check = ViewBindings.findChildViewById(rootView, id);
      if (check == null) {
        break missingId;
      }

      id = R.id.gif;
      AppCompatTextView gif = ViewBindings.findChildViewById(rootView, id);
      if (gif == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.selectBack;
      AppCompatImageView selectBack = ViewBindings.findChildViewById(rootView, id);
      if (selectBack == null) {
        break missingId;
      }

      id = R.id.selectLayout;
      RelativeLayout selectLayout = ViewBindings.findChildViewById(rootView, id);
      if (selectLayout == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a RelativeLayout; the same object becomes
      // getRoot.
      return new PickItemGridLayoutBinding((RelativeLayout) rootView, check, gif, image,
          selectBack, selectLayout);
    }
    // For a missing gif the message ends in "com.mivavel.pdj.photodj:id/gif".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
