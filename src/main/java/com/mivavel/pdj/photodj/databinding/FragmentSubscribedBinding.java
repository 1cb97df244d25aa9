/*
 * Binds a FrameLayout-rooted layout holding a cancel button and a hint text to typed fields, so
 * callers reach those views without searching for them. Both inflate overloads end in bind. bind
 * finds each child by id and stops at the first miss, throwing with that view's resource name.
 * Otherwise it builds a holder whose fields and getRoot never change.
 */
package com.mivavel.pdj.photodj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mivavel.pdj.photodj.R;

public final class FragmentSubscribedBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final TextView hintTextView;

  private FragmentSubscribedBinding(@NonNull FrameLayout rootView, @NonNull Button cancelButton,
      @NonNull TextView hintTextView) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.hintTextView = hintTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSubscribedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSubscribedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params from it. The false argument keeps the
    // inflated view as the returned root rather than the parent, and the view is attached by hand
    // below. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_subscribed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSubscribedBinding bind(@NonNull View rootView) {
    // id holds the first required view that was not found, for the error message.
    int id;
    missingId: {
      id = R.id.cancelButton;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.hintTextView;
      TextView hintTextView = ViewBindings.findChildViewById(rootView, id);
      if (hintTextView == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout; any other root type throws
      // ClassCastException here.
      return new FragmentSubscribedBinding((FrameLayout) rootView, cancelButton, hintTextView);
    }
    // getResourceName gives "package:type/entry", e.g. "com.mivavel.pdj.photodj:id/hintTextView".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
