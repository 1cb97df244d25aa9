/*
 * Wraps a RelativeLayout-rooted item holding a single ImageView found by the resource id
 * iv_camera. inflate builds the view and passes it to bind. bind fails with the resource name when
 * that image is absent and otherwise returns a holder with the root and image.
 */
package com.mivavel.pdj.photodj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mivavel.pdj.photodj.R;

public final class PickItemCameraLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivCamera;

  private PickItemCameraLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView ivCamera) {
    this.rootView = rootView;
    this.ivCamera = ivCamera;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PickItemCameraLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PickItemCameraLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent but attaching later means the returned root is the item itself,
    // even when attachToParent is true.
    View root = inflater.inflate(R.layout.pick_item_camera_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PickItemCameraLayoutBinding bind(@NonNull View rootView) {
    // The resource id is iv_camera while the field is ivCamera. The error message shows the
    // resource name, e.g. "com.mivavel.pdj.photodj:id/iv_camera".
    ImageView ivCamera = ViewBindings.findChildViewById(rootView, R.id.iv_camera);
    if (ivCamera == null) {
      String missingId = rootView.getResources().getResourceName(R.id.iv_camera);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // A root other than RelativeLayout makes this cast throw ClassCastException.
    return new PickItemCameraLayoutBinding((RelativeLayout) rootView, ivCamera);
  }
}
