/*
 * Binds the views of the base_signin_fragment layout, rooted at a LinearLayoutCompat, to typed
 * fields. inflate builds the view tree and passes its root to bind. bind looks up each required
 * child by ID and stops at the first one that is absent, throwing with that ID's resource name.
 * The loading child is itself bound through DiscoverFragmentContentInitialBinding, so this binding
 * also depends on that layout's three views.
 */
package de.norlevo.octoapp.signin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.norlevo.baseui.common.OctoScrollView;
import de.norlevo.baseui.common.OctoView;
import de.norlevo.octoapp.signin.R;

public final class BaseSigninFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public final ConstraintLayout contentWrapper;

  /**
   * Nested binding for the included loading view, not a plain View. Its own fields reach the
   * progress bar and texts inside.
   */
  @NonNull
  public final DiscoverFragmentContentInitialBinding loading;

  @NonNull
  public final ImageView octoBackground;

  @NonNull
  public final OctoView octoView;

  @NonNull
  public final OctoScrollView scrollView;

  @NonNull
  public final TextView wifiWarning;

  private BaseSigninFragmentBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull FrameLayout content, @NonNull ConstraintLayout contentWrapper,
      @NonNull DiscoverFragmentContentInitialBinding loading, @NonNull ImageView octoBackground,
      @NonNull OctoView octoView, @NonNull OctoScrollView scrollView,
      @NonNull TextView wifiWarning) {
    this.rootView = rootView;
    this.content = content;
    this.contentWrapper = contentWrapper;
    this.loading = loading;
    this.octoBackground = octoBackground;
    this.octoView = octoView;
    this.scrollView = scrollView;
    this.wifiWarning = wifiWarning;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static BaseSigninFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BaseSigninFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the parent can supply layout parameters without adding
    // the view yet. Attaching happens below, and only on request. When attachToParent is true,
    // parent must be non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.base_signin_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BaseSigninFragmentBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so when a lookup fails and the block is left, id still holds
    // the ID that was missing. Lookups run in a fixed order, so only the first missing view is
    // reported. If both octoView and wifiWarning are absent, the message names octoView.
    missingId: {
      id = R.id.content;
      FrameLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.contentWrapper;
      ConstraintLayout contentWrapper = ViewBindings.findChildViewById(rootView, id);
      if (contentWrapper == null) {
        break missingId;
      }

      id = R.id.loading;
      View loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }
      // Binding the included layout here can itself throw for a missing progress, subtitle or
      // title before octoBackground and the later views are checked.
      DiscoverFragmentContentInitialBinding loadingBinding = DiscoverFragmentContentInitialBinding.bind(loading);

      id = R.id.octoBackground;
      ImageView octoBackground = ViewBindings.findChildViewById(rootView, id);
      if (octoBackground == null) {
        break missingId;
      }

      id = R.id.octoView;
      OctoView octoView = ViewBindings.findChildViewById(rootView, id);
      if (octoView == null) {
        break missingId;
      }

      id = R.id.scrollView;
      OctoScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.wifiWarning;
      TextView wifiWarning = ViewBindings.findChildViewById(rootView, id);
      if (wifiWarning == null) {
        break missingId;
      }

      // The cast requires the root view to be a LinearLayoutCompat. Any other root type fails with
      // a ClassCastException.
      return new BaseSigninFragmentBinding((LinearLayoutCompat) rootView, content, contentWrapper,
          loadingBinding, octoBackground, octoView, scrollView, wifiWarning);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
