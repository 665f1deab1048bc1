/*
 * Gives typed access to the trouble_shooting_fragment layout: a ScrollView root and eight required
 * children, namely three Buttons, a LinearLayout, two TextViews and two views of the project's own
 * classes. Both inflate overloads pass the inflated root to bind. bind looks up each child by id
 * in a fixed order, building the instance only when every lookup succeeds. Otherwise it throws a
 * NullPointerException naming the first missing id, so callers can rely on every public field
 * being set.
 */
package de.norlevo.baseui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.norlevo.baseui.R;
import de.norlevo.baseui.common.OctoBackgroundView;
import de.norlevo.baseui.common.OctoView;

public final class TroubleShootingFragmentBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. It is typed ScrollView because bind casts the
   * root to it.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonDetails;

  @NonNull
  public final Button buttonMain;

  @NonNull
  public final Button buttonSupport;

  @NonNull
  public final OctoBackgroundView octoBackground;

  @NonNull
  public final OctoView octoView;

  @NonNull
  public final LinearLayout suggestionsContainer;

  @NonNull
  public final TextView textViewState;

  @NonNull
  public final TextView textViewSubState;

  /**
   * The constructor is private, so instances come only from bind once all eight views have been
   * found.
   */
  private TroubleShootingFragmentBinding(@NonNull ScrollView rootView,
      @NonNull Button buttonDetails, @NonNull Button buttonMain, @NonNull Button buttonSupport,
      @NonNull OctoBackgroundView octoBackground, @NonNull OctoView octoView,
      @NonNull LinearLayout suggestionsContainer, @NonNull TextView textViewState,
      @NonNull TextView textViewSubState) {
    this.rootView = rootView;
    this.buttonDetails = buttonDetails;
    this.buttonMain = buttonMain;
    this.buttonSupport = buttonSupport;
    this.octoBackground = octoBackground;
    this.octoView = octoView;
    this.suggestionsContainer = suggestionsContainer;
    this.textViewState = textViewState;
    this.textViewSubState = textViewSubState;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static TroubleShootingFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes from the XML are not resolved, and no
    // attachment happens.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TroubleShootingFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. If attachToParent is true, the view is added by hand below, and
    // parent must then be non-null.
    View root = inflater.inflate(R.layout.trouble_shooting_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TroubleShootingFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // Each failed lookup breaks out with id left on that lookup. Example: if octoView is missing,
    // the three buttons and octoBackground are found, and the exception names R.id.octoView.
    missingId: {
      id = R.id.buttonDetails;
      // The generic result is cast to the declared local type. A view with this id but of another
      // class throws ClassCastException instead of reaching the missing-id message.
      Button buttonDetails = ViewBindings.findChildViewById(rootView, id);
      if (buttonDetails == null) {
        break missingId;
      }

      id = R.id.buttonMain;
      Button buttonMain = ViewBindings.findChildViewById(rootView, id);
      if (buttonMain == null) {
        break missingId;
      }

      id = R.id.buttonSupport;
      Button buttonSupport = ViewBindings.findChildViewById(rootView, id);
      if (buttonSupport == null) {
        break missingId;
      }

      id = R.id.octoBackground;
      OctoBackgroundView octoBackground = ViewBindings.findChildViewById(rootView, id);
      if (octoBackground == null) {
        break missingId;
      }

      id = R.id.octoView;
      OctoView octoView = ViewBindings.findChildViewById(rootView, id);
      if (octoView == null) {
        break missingId;
      }

      id = R.id.suggestionsContainer;
      LinearLayout suggestionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (suggestionsContainer == null) {
        break missingId;
      }

      id = R.id.textViewState;
      TextView textViewState = ViewBindings.findChildViewById(rootView, id);
      if (textViewState == null) {
        break missingId;
      }

      id = R.id.textViewSubState;
      TextView textViewSubState = ViewBindings.findChildViewById(rootView, id);
      if (textViewSubState == null) {
        break missingId;
      }

      // Runs only after all eight lookups return non-null. The cast throws ClassCastException if
      // the root is not a ScrollView.
      return new TroubleShootingFragmentBinding((ScrollView) rootView, buttonDetails, buttonMain,
          buttonSupport, octoBackground, octoView, suggestionsContainer, textViewState,
          textViewSubState);
    }
    // Converts the id that failed into its "package:id/entry" resource name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
