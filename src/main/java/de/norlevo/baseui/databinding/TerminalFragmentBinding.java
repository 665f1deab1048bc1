/*
 * Gives typed access to the terminal_fragment layout: a ConstraintLayout root and eight required
 * children, namely three MaterialButtons, a LinearLayout, a HorizontalScrollView, a TextView and
 * two views of the project's own classes. Both inflate overloads delegate to bind. bind searches
 * for each child by id in a fixed order and builds the instance only when all eight are found. The
 * first id missing in that order is reported in a NullPointerException together with its resource
 * name. The constructor is private, so no instance can have an unset field.
 */
package de.norlevo.baseui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import de.norlevo.baseui.R;
import de.norlevo.baseui.common.OctoRecyclerView;
import de.norlevo.baseui.common.OctoTextInputLayout;

public final class TerminalFragmentBinding implements ViewBinding {
  /**
   * Kept private and returned only through getRoot. It is typed ConstraintLayout because bind
   * casts the root to it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton buttonClear;

  @NonNull
  public final MaterialButton buttonFilters;

  /**
   * Found by its own id search from the root, like buttonListScrollView. bind does not check how
   * these two views are nested.
   */
  @NonNull
  public final LinearLayout buttonList;

  @NonNull
  public final HorizontalScrollView buttonListScrollView;

  @NonNull
  public final MaterialButton buttonToggleStyled;

  @NonNull
  public final OctoTextInputLayout gcodeInput;

  @NonNull
  public final TextView printingHint;

  @NonNull
  public final OctoRecyclerView recyclerView;

  private TerminalFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton buttonClear, @NonNull MaterialButton buttonFilters,
      @NonNull LinearLayout buttonList, @NonNull HorizontalScrollView buttonListScrollView,
      @NonNull MaterialButton buttonToggleStyled, @NonNull OctoTextInputLayout gcodeInput,
      @NonNull TextView printingHint, @NonNull OctoRecyclerView recyclerView) {
    this.rootView = rootView;
    this.buttonClear = buttonClear;
    this.buttonFilters = buttonFilters;
    this.buttonList = buttonList;
    this.buttonListScrollView = buttonListScrollView;
    this.buttonToggleStyled = buttonToggleStyled;
    this.gcodeInput = gcodeInput;
    this.printingHint = printingHint;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TerminalFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no container, so the root's layout_ attributes are not resolved against any
    // parent, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TerminalFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always false here, so the parent only shapes the layout params. If
    // attachToParent is true, the next step adds the view and needs a non-null parent.
    View root = inflater.inflate(R.layout.terminal_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TerminalFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // The labeled block stops at the first lookup that returns null and leaves id on that lookup.
    // Example: if gcodeInput is missing, the five button and list lookups succeed and the break
    // carries R.id.gcodeInput to the throw.
    missingId: {
      id = R.id.buttonClear;
      // Assigning the generic result to a MaterialButton local casts it. A view with this id but
      // of another class throws ClassCastException, not the missing-view message.
      MaterialButton buttonClear = ViewBindings.findChildViewById(rootView, id);
      if (buttonClear == null) {
        break missingId;
      }

      id = R.id.buttonFilters;
      MaterialButton buttonFilters = ViewBindings.findChildViewById(rootView, id);
      if (buttonFilters == null) {
        break missingId;
      }

      id = R.id.buttonList;
      LinearLayout buttonList = ViewBindings.findChildViewById(rootView, id);
      if (buttonList == null) {
        break missingId;
      }

      id = R.id.buttonListScrollView;
      HorizontalScrollView buttonListScrollView = ViewBindings.findChildViewById(rootView, id);
      if (buttonListScrollView == null) {
        break missingId;
      }

      id = R.id.buttonToggleStyled;
      MaterialButton buttonToggleStyled = ViewBindings.findChildViewById(rootView, id);
      if (buttonToggleStyled == null) {
        break missingId;
      }

      id = R.id.gcodeInput;
      OctoTextInputLayout gcodeInput = ViewBindings.findChildViewById(rootView, id);
      if (gcodeInput == null) {
        break missingId;
      }

      id = R.id.printingHint;
      TextView printingHint = ViewBindings.findChildViewById(rootView, id);
      if (printingHint == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      OctoRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // This line is reached only when all eight lookups succeeded. The cast throws
      // ClassCastException if the root is not a ConstraintLayout.
      return new TerminalFragmentBinding((ConstraintLayout) rootView, buttonClear, buttonFilters,
          buttonList, buttonListScrollView, buttonToggleStyled, gcodeInput, printingHint,
          recyclerView);
    }
    // Only an id that failed a lookup reaches this line. It is converted to its "package:id/entry"
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
