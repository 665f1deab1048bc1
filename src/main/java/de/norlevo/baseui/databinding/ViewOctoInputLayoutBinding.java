/*
 * Gives typed access to the view_octo_input_layout layout: a LinearLayout root with four required
 * children, an ImageButton, an ImageView, an AppCompatEditText and a TextView. Both inflate
 * overloads delegate to bind. bind looks up the children in a fixed order and builds the instance
 * only when all four are found. Otherwise it throws a NullPointerException naming the first
 * missing id.
 */
package de.norlevo.baseui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.norlevo.baseui.R;

public final class ViewOctoInputLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton action;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final AppCompatEditText input;

  @NonNull
  public final TextView label;

  /**
   * The constructor is private, so instances exist only after bind has found all four views.
   */
  private ViewOctoInputLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageButton action,
      @NonNull ImageView icon, @NonNull AppCompatEditText input, @NonNull TextView label) {
    this.rootView = rootView;
    this.action = action;
    this.icon = icon;
    this.input = input;
    this.label = label;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewOctoInputLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewOctoInputLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. If attachToParent is true, the view is added by hand below, so
    // parent must be non-null in that case.
    View root = inflater.inflate(R.layout.view_octo_input_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewOctoInputLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // If any lookup returns null, the code breaks here with id left on it. Example: if input is
    // missing, action and icon are found, and the exception names R.id.input.
    missingId: {
      id = R.id.action;
      ImageButton action = ViewBindings.findChildViewById(rootView, id);
      if (action == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.input;
      // The generic result is cast to AppCompatEditText. A view with this id but of another class
      // throws ClassCastException, not the missing-view message.
      AppCompatEditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the inflated root is not a LinearLayout.
      return new ViewOctoInputLayoutBinding((LinearLayout) rootView, action, icon, input, label);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
