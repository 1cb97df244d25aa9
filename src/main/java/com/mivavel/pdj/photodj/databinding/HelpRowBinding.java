/*
 * Wraps a one-text row layout: inflate creates the FrameLayout-rooted view, and bind checks for
 * its single required TextView before returning a holder exposing it. With only one lookup there
 * is no labelled block, and the miss is reported on the spot.
 */
package com.mivavel.pdj.photodj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mivavel.pdj.photodj.R;

public final class HelpRowBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView helpRowText;

  private HelpRowBinding(@NonNull FrameLayout rootView, @NonNull TextView helpRowText) {
    this.rootView = rootView;
    this.helpRowText = helpRowText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HelpRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HelpRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.help_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HelpRowBinding bind(@NonNull View rootView) {
    // Searches the children of rootView for the id; a match on rootView itself does not count.
    TextView helpRowText = ViewBindings.findChildViewById(rootView, R.id.helpRowText);
    if (helpRowText == null) {
      String missingId = rootView.getResources().getResourceName(R.id.helpRowText);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast throws ClassCastException if the inflated root is not a FrameLayout.
    return new HelpRowBinding((FrameLayout) rootView, helpRowText);
  }
}
