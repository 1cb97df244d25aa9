/*
 * Provides typed access to an item layout rooted in a ConstraintLayout, with an accessory image
 * and name and details labels. Callers either inflate it or bind a view they already hold. bind
 * resolves the three children once, so later updates need no repeated searches, and it throws
 * naming the first child it cannot find.
 */
package com.mivavel.pdj.photodj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mivavel.pdj.photodj.R;

public final class ItemAlbumBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView accessoryImageView;

  @NonNull
  public final TextView detailsLabel;

  @NonNull
  public final TextView nameLabel;

  private ItemAlbumBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView accessoryImageView, @NonNull TextView detailsLabel,
      @NonNull TextView nameLabel) {
    this.rootView = rootView;
    this.accessoryImageView = accessoryImageView;
    this.detailsLabel = detailsLabel;
    this.nameLabel = nameLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAlbumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAlbumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent gives the root layout params suited to that parent. Adding it only
    // when attachToParent is true keeps the returned root the item view itself.
    View root = inflater.inflate(R.layout.item_album, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAlbumBinding bind(@NonNull View rootView) {
    // id holds the first required view that was not found, for the error message.
    int id;
    // Lookups run accessoryImageView, detailsLabel, nameLabel. If both labels are missing, only
    // detailsLabel appears in the error because the block exits at the first null.
    missingId: {
      id = R.id.accessoryImageView;
      ImageView accessoryImageView = ViewBindings.findChildViewById(rootView, id);
      if (accessoryImageView == null) {
        break missingId;
      }

      id = R.id.detailsLabel;
      TextView detailsLabel = ViewBindings.findChildViewById(rootView, id);
      if (detailsLabel == null) {
        break missingId;
      }

      id = R.id.nameLabel;
      TextView nameLabel = ViewBindings.findChildViewById(rootView, id);
      if (nameLabel == null) {
        break missingId;
      }

      return new ItemAlbumBinding((ConstraintLayout) rootView, accessoryImageView, detailsLabel,
          nameLabel);
    }
    // If nameLabel alone is absent, id still holds R.id.nameLabel from its assignment, so the
    // message ends with id/nameLabel.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
