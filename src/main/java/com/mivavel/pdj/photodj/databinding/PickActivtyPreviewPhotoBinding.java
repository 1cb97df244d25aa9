/*
 * Binds the photo preview layout: a FrameLayout root that also serves as the backgroundImage
 * field, close and room buttons, name and title texts, and a ViewPager. Both inflate overloads
 * finish in bind. bind checks the five child views in order and throws with the resource name of
 * the first one missing. The background needs no lookup because it is the root itself.
 */
package com.mivavel.pdj.photodj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.mivavel.pdj.photodj.R;

public final class PickActivtyPreviewPhotoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Refers to the same FrameLayout as rootView and getRoot, not to a separate child, so setting
   * its background or visibility affects the entire layout.
   */
  @NonNull
  public final FrameLayout backgroundImage;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final AppCompatTextView nameText;

  @NonNull
  public final Button roomButton;

  @NonNull
  public final AppCompatTextView titleText;

  @NonNull
  public final ViewPager viewPager;

  private PickActivtyPreviewPhotoBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout backgroundImage, @NonNull Button closeButton,
      @NonNull AppCompatTextView nameText, @NonNull Button roomButton,
      @NonNull AppCompatTextView titleText, @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.backgroundImage = backgroundImage;
    this.closeButton = closeButton;
    this.nameText = nameText;
    this.roomButton = roomButton;
    this.titleText = titleText;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PickActivtyPreviewPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PickActivtyPreviewPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.pick_activty_preview_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PickActivtyPreviewPhotoBinding bind(@NonNull View rootView) {
    // id holds the first required view that was not found, for the error message.
    int id;
    missingId: {
      // Taken straight from the root with no search, so it can never be the view named in the
      // error. Its cast, like the one below, throws ClassCastException when the root is not a
      // FrameLayout.
      FrameLayout backgroundImage = (FrameLayout) rootView;

      id = R.id.closeButton;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.nameText;
      AppCompatTextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.roomButton;
      Button roomButton = ViewBindings.findChildViewById(rootView, id);
      if (roomButton == null) {
        break missingId;
      }

      id = R.id.titleText;
      AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // viewPager is checked last, so it is reported only when the four views before it were all
      // found.
      id = R.id.viewPager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      return new PickActivtyPreviewPhotoBinding((FrameLayout) rootView, backgroundImage,
          closeButton, nameText, roomButton, titleText, viewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
