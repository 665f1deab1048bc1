/*
 * Binds the discover_fragment_content_options layout, rooted at a ConstraintLayout, to twelve
 * required views. These are three LinearLayoutCompat containers for discovered, previous and other
 * options, each paired with a title TextView. The rest are three DiscoverOptionView entries, a
 * help Button, a buttonShowDelete image and a screen title. inflate builds the tree and bind
 * resolves all twelve by ID, returning a fully populated binding or throwing for the first view it
 * cannot find.
 */
package de.norlevo.octoapp.signin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.norlevo.octoapp.signin.R;
import de.norlevo.octoapp.signin.discover.DiscoverOptionView;

public final class DiscoverFragmentContentOptionsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView buttonShowDelete;

  /**
   * Held as LinearLayoutCompat so callers can add or remove child views; the binding itself adds
   * none.
   */
  @NonNull
  public final LinearLayoutCompat discoveredOptions;

  @NonNull
  public final TextView discoveredOptionsTitle;

  @NonNull
  public final Button help;

  /**
   * The two manual-connect options and quickSwitchOption are single option views found by ID,
   * unlike the containers above.
   */
  @NonNull
  public final DiscoverOptionView manualConnectOptionKlipper;

  @NonNull
  public final DiscoverOptionView manualConnectOptionOctoPrint;

  @NonNull
  public final LinearLayoutCompat otherOptions;

  @NonNull
  public final TextView otherOptionsTitle;

  @NonNull
  public final LinearLayoutCompat previousOptions;

  @NonNull
  public final TextView previousOptionsTitle;

  @NonNull
  public final DiscoverOptionView quickSwitchOption;

  @NonNull
  public final TextView title;

  private DiscoverFragmentContentOptionsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView buttonShowDelete, @NonNull LinearLayoutCompat discoveredOptions,
      @NonNull TextView discoveredOptionsTitle, @NonNull Button help,
      @NonNull DiscoverOptionView manualConnectOptionKlipper,
      @NonNull DiscoverOptionView manualConnectOptionOctoPrint,
      @NonNull LinearLayoutCompat otherOptions, @NonNull TextView otherOptionsTitle,
      @NonNull LinearLayoutCompat previousOptions, @NonNull TextView previousOptionsTitle,
      @NonNull DiscoverOptionView quickSwitchOption, @NonNull TextView title) {
    this.rootView = rootView;
    this.buttonShowDelete = buttonShowDelete;
    this.discoveredOptions = discoveredOptions;
    this.discoveredOptionsTitle = discoveredOptionsTitle;
    this.help = help;
    this.manualConnectOptionKlipper = manualConnectOptionKlipper;
    this.manualConnectOptionOctoPrint = manualConnectOptionOctoPrint;
    this.otherOptions = otherOptions;
    this.otherOptionsTitle = otherOptionsTitle;
    this.previousOptions = previousOptions;
    this.previousOptionsTitle = previousOptionsTitle;
    this.quickSwitchOption = quickSwitchOption;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DiscoverFragmentContentOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DiscoverFragmentContentOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation uses parent only for layout parameters. The view joins parent below only when
    // attachToParent is true, which needs a non-null parent or addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.discover_fragment_content_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DiscoverFragmentContentOptionsBinding bind(@NonNull View rootView) {
    int id;
    // Each step assigns id before its lookup, so breaking out leaves id on the view that was
    // missing. Order matters: the twelve lookups run alphabetically by ID. With help and
    // quickSwitchOption both absent, the message names help. A root missing every view reports
    // buttonShowDelete.
    missingId: {
      id = R.id.buttonShowDelete;
      ImageView buttonShowDelete = ViewBindings.findChildViewById(rootView, id);
      if (buttonShowDelete == null) {
        break missingId;
      }

      id = R.id.discoveredOptions;
      LinearLayoutCompat discoveredOptions = ViewBindings.findChildViewById(rootView, id);
      if (discoveredOptions == null) {
        break missingId;
      }

      id = R.id.discoveredOptionsTitle;
      TextView discoveredOptionsTitle = ViewBindings.findChildViewById(rootView, id);
      if (discoveredOptionsTitle == null) {
        break missingId;
      }

      id = R.id.help;
      Button help = ViewBindings.findChildViewById(rootView, id);
      if (help == null) {
        break missingId;
      }

      // Both manual-connect options share the DiscoverOptionView type, so swapping their IDs in
      // the layout would not fail here. Only the ID decides which field gets which view.
      id = R.id.manualConnectOptionKlipper;
      DiscoverOptionView manualConnectOptionKlipper = ViewBindings.findChildViewById(rootView, id);
      if (manualConnectOptionKlipper == null) {
        break missingId;
      }

      id = R.id.manualConnectOptionOctoPrint;
      DiscoverOptionView manualConnectOptionOctoPrint = ViewBindings.findChildViewById(rootView, id);
      if (manualConnectOptionOctoPrint == null) {
        break missingId;
      }

      id = R.id.otherOptions;
      LinearLayoutCompat otherOptions = ViewBindings.findChildViewById(rootView, id);
      if (otherOptions == null) {
        break missingId;
      }

      id = R.id.otherOptionsTitle;
      TextView otherOptionsTitle = ViewBindings.findChildViewById(rootView, id);
      if (otherOptionsTitle == null) {
        break missingId;
      }

      id = R.id.previousOptions;
      LinearLayoutCompat previousOptions = ViewBindings.findChildViewById(rootView, id);
      if (previousOptions == null) {
        break missingId;
      }

      id = R.id.previousOptionsTitle;
      TextView previousOptionsTitle = ViewBindings.findChildViewById(rootView, id);
      if (previousOptionsTitle == null) {
        break missingId;
      }

      id = R.id.quickSwitchOption;
      DiscoverOptionView quickSwitchOption = ViewBindings.findChildViewById(rootView, id);
      if (quickSwitchOption == null) {
        break missingId;
      }

      // title is checked last. The same ID name appears in the other bindings of this package, but
      // lookups are confined to the views under this rootView.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // All twelve views were found, so every field is non-null. The root must still be a
      // ConstraintLayout, or the cast throws a ClassCastException.
      return new DiscoverFragmentContentOptionsBinding((ConstraintLayout) rootView, buttonShowDelete,
          discoveredOptions, discoveredOptionsTitle, help, manualConnectOptionKlipper,
          manualConnectOptionOctoPrint, otherOptions, otherOptionsTitle, previousOptions,
          previousOptionsTitle, quickSwitchOption, title);
    }
    // Reached only through a break. getResourceName renders id as its full package:type/name
    // string for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
