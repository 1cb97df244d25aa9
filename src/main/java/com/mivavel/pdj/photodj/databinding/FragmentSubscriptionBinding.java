/*
 * Binds the layout with monthly and yearly buttons, a cancel button, a hint text and terms and
 * policy texts to six typed fields. inflate and its short overload both route through bind, which
 * looks up each required child in a fixed order and stops at the first one not found. A miss ends
 * in a NullPointerException naming that view's resource. Success yields a holder whose root and
 * fields stay fixed for its life.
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

public final class FragmentSubscriptionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final TextView hintTextView;

  @NonNull
  public final Button monthlyButton;

  @NonNull
  public final TextView policyTextView;

  @NonNull
  public final TextView termsTextView;

  @NonNull
  public final Button yearlyButton;

  private FragmentSubscriptionBinding(@NonNull FrameLayout rootView,
      @NonNull Button cancelButton, @NonNull TextView hintTextView, @NonNull Button monthlyButton,
      @NonNull TextView policyTextView, @NonNull TextView termsTextView,
      @NonNull Button yearlyButton) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.hintTextView = hintTextView;
    this.monthlyButton = monthlyButton;
    this.policyTextView = policyTextView;
    this.termsTextView = termsTextView;
    this.yearlyButton = yearlyButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand with no parent, so the root's layout_ attributes from XML are not turned into
    // layout params and the view is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_subscription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSubscriptionBinding bind(@NonNull View rootView) {
    // id holds the first required view that was not found, for the error message.
    int id;
    // Each lookup stores its id before searching, so a break leaves id naming the view that
    // failed. Checks run in field order, so with several views missing only the earliest is
    // reported, for example cancelButton ahead of hintTextView.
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

      id = R.id.monthlyButton;
      Button monthlyButton = ViewBindings.findChildViewById(rootView, id);
      if (monthlyButton == null) {
        break missingId;
      }

      id = R.id.policyTextView;
      TextView policyTextView = ViewBindings.findChildViewById(rootView, id);
      if (policyTextView == null) {
        break missingId;
      }

      id = R.id.termsTextView;
      TextView termsTextView = ViewBindings.findChildViewById(rootView, id);
      if (termsTextView == null) {
        break missingId;
      }

      id = R.id.yearlyButton;
      Button yearlyButton = ViewBindings.findChildViewById(rootView, id);
      if (yearlyButton == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded; the cast assumes the layout's root is a
      // FrameLayout.
      return new FragmentSubscriptionBinding((FrameLayout) rootView, cancelButton, hintTextView,
          monthlyButton, policyTextView, termsTextView, yearlyButton);
    }
    // For a missing monthlyButton the message ends in "com.mivavel.pdj.photodj:id/monthlyButton".
    String missingId = rootView.getResources().getResourceName(id);
    // Callers see a plain NullPointerException, not a custom type, when the layout lacks a
    // required child.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
