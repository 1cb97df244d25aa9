/*
 * Binds the fragment_albums layout. inflate reads the layout and passes its root to bind, which
 * looks up the edit and present buttons, the empty-list text and the recycler view by id, in that
 * order. The binding is built only when all four are found. The first one missing ends the lookup
 * with a NullPointerException that names its id.
 */
package com.mivavel.pdj.photodj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mivavel.pdj.photodj.R;

/**
 * Holds the views of fragment_albums.
 */
public final class FragmentAlbumsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonEdit;

  @NonNull
  public final Button buttonPresent;

  @NonNull
  public final TextView emptyListTextView;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentAlbumsBinding(@NonNull LinearLayout rootView, @NonNull Button buttonEdit,
      @NonNull Button buttonPresent, @NonNull TextView emptyListTextView,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.buttonEdit = buttonEdit;
    this.buttonPresent = buttonPresent;
    this.emptyListTextView = emptyListTextView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAlbumsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAlbumsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and added afterwards, so parent must not be null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_albums, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAlbumsBinding bind(@NonNull View rootView) {
    int id;
    // Each id is set before its lookup, so after a break, id still names the view that was not
    // found.
    missingId: {
      id = R.id.buttonEdit;
      Button buttonEdit = ViewBindings.findChildViewById(rootView, id);
      if (buttonEdit == null) {
        break missingId;
      }

      id = R.id.buttonPresent;
      Button buttonPresent = ViewBindings.findChildViewById(rootView, id);
      if (buttonPresent == null) {
        break missingId;
      }

      id = R.id.emptyListTextView;
      TextView emptyListTextView = ViewBindings.findChildViewById(rootView, id);
      if (emptyListTextView == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root is cast here, so a layout whose root is not a LinearLayout throws
      // ClassCastException.
      return new FragmentAlbumsBinding((LinearLayout) rootView, buttonEdit, buttonPresent,
          emptyListTextView, recyclerView);
    }
    // getResourceName gives the full package:id/name form; for example, a missing present button
    // is reported by its id/buttonPresent entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
