/*
 * Gives typed access to a LinearLayout row holding the cover image and the dirName and photoSize
 * texts. inflate and bind share one path: inflate builds the tree, and bind finds the three
 * children. bind then either returns the holder or throws naming the first id it could not find.
 */
package com.mivavel.pdj.photodj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mivavel.pdj.photodj.R;

public final class PickItemListLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView cover;

  @NonNull
  public final AppCompatTextView dirName;

  @NonNull
  public final TextView photoSize;

  private PickItemListLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView cover,
      @NonNull AppCompatTextView dirName, @NonNull TextView photoSize) {
    this.rootView = rootView;
    this.cover = cover;
    this.dirName = dirName;
    this.photoSize = photoSize;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PickItemListLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PickItemListLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent shapes the root's layout params without attaching it; attaching happens only
    // on request, and then parent must be non-null.
    View root = inflater.inflate(R.layout.pick_item_list_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PickItemListLayoutBinding bind(@NonNull View rootView) {
    // id holds the first required view that was not found, for the error message.
    int id;
    // Lookups run cover, dirName, photoSize, and the first null ends the block.
    missingId: {
      id = R.id.cover;
      ImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.dirName;
      AppCompatTextView dirName = ViewBindings.findChildViewById(rootView, id);
      if (dirName == null) {
        break missingId;
      }

      id = R.id.photoSize;
      TextView photoSize = ViewBindings.findChildViewById(rootView, id);
      if (photoSize == null) {
        break missingId;
      }

      return new PickItemListLayoutBinding((LinearLayout) rootView, cover, dirName, photoSize);
    }
    // When cover is found but dirName is not, id was last set to R.id.dirName. The message then
    // ends with id/dirName, and photoSize is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
