/*
 * Wraps a layout with no bound children, so the holder carries only its FrameLayout root. inflate
 * builds the view, and bind checks the root before casting it.
 */
package com.mivavel.pdj.photodj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.mivavel.pdj.photodj.R;

public final class PickNullLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private PickNullLayoutBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PickNullLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PickNullLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.pick_null_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PickNullLayoutBinding bind(@NonNull View rootView) {
    // No child lookups happen here, so this is the only check; it throws a NullPointerException
    // whose message is just rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException when the root is not a FrameLayout.
    return new PickNullLayoutBinding((FrameLayout) rootView);
  }
}
