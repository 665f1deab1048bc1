/*
 * Binds the discover_fragment_content_manual layout, rooted at a ConstraintLayout, to its five
 * required views: a directions text, a continue MaterialButton, a help Button, an
 * OctoTextInputLayout and a title. inflate creates the view tree and defers to bind. bind either
 * returns a binding with all five fields set or throws, so a returned binding never holds a null
 * view.
 */
package de.norlevo.octoapp.signin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import de.norlevo.baseui.common.OctoTextInputLayout;
import de.norlevo.octoapp.signin.R;

public final class DiscoverFragmentContentManualBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView apiKeyDirections;

  @NonNull
  public final MaterialButton buttonContinue;

  @NonNull
  public final Button help;

  @NonNull
  public final OctoTextInputLayout input;

  @NonNull
  public final TextView title;

  private DiscoverFragmentContentManualBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView apiKeyDirections, @NonNull MaterialButton buttonContinue,
      @NonNull Button help, @NonNull OctoTextInputLayout input, @NonNull TextView title) {
    this.rootView = rootView;
    this.apiKeyDirections = apiKeyDirections;
    this.buttonContinue = buttonContinue;
    this.help = help;
    this.input = input;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DiscoverFragmentContentManualBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DiscoverFragmentContentManualBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout parameters come from parent during inflation, but the view is attached separately
    // below. Passing attachToParent as true with a null parent throws a NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.discover_fragment_content_manual, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DiscoverFragmentContentManualBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order with id updated first, so a failure names the earliest missing
    // view. If buttonContinue and input are both absent, the exception cites buttonContinue.
    missingId: {
      id = R.id.apiKeyDirections;
      TextView apiKeyDirections = ViewBindings.findChildViewById(rootView, id);
      if (apiKeyDirections == null) {
        break missingId;
      }

      id = R.id.buttonContinue;
      MaterialButton buttonContinue = ViewBindings.findChildViewById(rootView, id);
      if (buttonContinue == null) {
        break missingId;
      }

      id = R.id.help;
      Button help = ViewBindings.findChildViewById(rootView, id);
      if (help == null) {
        break missingId;
      }

      id = R.id.input;
      OctoTextInputLayout input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or the cast throws a ClassCastException.
      return new DiscoverFragmentContentManualBinding((ConstraintLayout) rootView, apiKeyDirections,
          buttonContinue, help, input, title);
    }
    // getResourceName turns the numeric ID into its package:type/name form, and the resulting
    // NullPointerException carries that name in its message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
