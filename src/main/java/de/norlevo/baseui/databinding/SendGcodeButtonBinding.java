/*
 * Binds the send_gcode_button layout, whose root is itself a Button, so binding needs no child
 * lookups and getRoot returns that Button.
 */
package de.norlevo.baseui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.norlevo.baseui.R;

public final class SendGcodeButtonBinding implements ViewBinding {
  @NonNull
  private final Button rootView;

  private SendGcodeButtonBinding(@NonNull Button rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Button getRoot() {
    return rootView;
  }

  @NonNull
  public static SendGcodeButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SendGcodeButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater. It happens by hand below, and that step needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.send_gcode_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SendGcodeButtonBinding bind(@NonNull View rootView) {
    // With no children to look up, this check and the cast below are the only validation. A null
    // root gives a NullPointerException, and a root that is not a Button gives a
    // ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new SendGcodeButtonBinding((Button) rootView);
  }
}
