/*
 * Holds typed references to the views of the main_activity layout so callers need no id lookups.
 * Either inflate overload inflates the layout and passes the root to bind, which finds the three
 * fragment containers by id and builds the object through the private constructor. bind can also
 * be called on a view that is already inflated. The root FrameLayout also serves as the
 * coordinator field, and every field is final, so an instance never changes after bind returns.
 */
package de.norlevo.octoapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.norlevo.octoapp.R;

public final class MainActivityBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Same object as rootView, because bind casts the root view instead of searching for a child.
   */
  @NonNull
  public final FrameLayout coordinator;

  @NonNull
  public final FragmentContainerView mainNavController;

  @NonNull
  public final FragmentContainerView reviewRequestTrigger;

  @NonNull
  public final FragmentContainerView updateChecked;

  private MainActivityBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout coordinator,
      @NonNull FragmentContainerView mainNavController,
      @NonNull FragmentContainerView reviewRequestTrigger,
      @NonNull FragmentContainerView updateChecked) {
    this.rootView = rootView;
    this.coordinator = coordinator;
    this.mainNavController = mainNavController;
    this.reviewRequestTrigger = reviewRequestTrigger;
    this.updateChecked = updateChecked;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is false in this call even when the caller asked to attach. A given parent
    // still supplies layout params, and the addView below does the attaching.
    View root = inflater.inflate(R.layout.main_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainActivityBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // The cast throws ClassCastException when the passed root is not a FrameLayout, before any
      // child is searched.
      FrameLayout coordinator = (FrameLayout) rootView;

      id = R.id.mainNavController;
      FragmentContainerView mainNavController = ViewBindings.findChildViewById(rootView, id);
      if (mainNavController == null) {
        break missingId;
      }

      id = R.id.reviewRequestTrigger;
      FragmentContainerView reviewRequestTrigger = ViewBindings.findChildViewById(rootView, id);
      if (reviewRequestTrigger == null) {
        break missingId;
      }

      id = R.id.update_checked;
      FragmentContainerView updateChecked = ViewBindings.findChildViewById(rootView, id);
      if (updateChecked == null) {
        break missingId;
      }

      return new MainActivityBinding((FrameLayout) rootView, coordinator, mainNavController,
          reviewRequestTrigger, updateChecked);
    }
    // Turns the int id of the first child not found into its resource name, so the message names
    // the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
