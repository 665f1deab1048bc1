/*
 * Holds typed references to the views of the app_widget_pogress_active layout, whose root is a
 * FrameLayout. Both inflate overloads create the layout and hand it to bind, which looks up each
 * required child by id and builds the binding. The private constructor is reached only through
 * bind, so once an instance exists every field is non-null. root and getRoot refer to the same
 * FrameLayout.
 */
package de.norlevo.octoapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.norlevo.octoapp.R;

public final class AppWidgetPogressActiveBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton buttonCancel;

  @NonNull
  public final LinearLayout buttonList;

  @NonNull
  public final ImageButton buttonPause;

  @NonNull
  public final ImageButton buttonRefresh;

  @NonNull
  public final ImageButton buttonResume;

  @NonNull
  public final ImageView colorStrip;

  @NonNull
  public final TextView live;

  @NonNull
  public final LinearLayout rightContent;

  /**
   * Same FrameLayout as rootView; bind fills it by casting rootView rather than by searching for a
   * child.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final TextView updatedAt;

  @NonNull
  public final TextView widgetId;

  private AppWidgetPogressActiveBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton buttonCancel, @NonNull LinearLayout buttonList,
      @NonNull ImageButton buttonPause, @NonNull ImageButton buttonRefresh,
      @NonNull ImageButton buttonResume, @NonNull ImageView colorStrip, @NonNull TextView live,
      @NonNull LinearLayout rightContent, @NonNull FrameLayout root, @NonNull TextView updatedAt,
      @NonNull TextView widgetId) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonList = buttonList;
    this.buttonPause = buttonPause;
    this.buttonRefresh = buttonRefresh;
    this.buttonResume = buttonResume;
    this.colorStrip = colorStrip;
    this.live = live;
    this.rightContent = rightContent;
    this.root = root;
    this.updatedAt = updatedAt;
    this.widgetId = widgetId;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppWidgetPogressActiveBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params generated from a container and
    // is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppWidgetPogressActiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the inflater build layout params from it
    // while leaving the view detached; attaching happens below only when the caller asks. When
    // attachToParent is true the parent must be non-null, or addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.app_widget_pogress_active, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppWidgetPogressActiveBinding bind(@NonNull View rootView) {
    // id holds the id of the lookup in progress; a failed lookup leaves the labeled block with id
    // still set, and the code after the block turns it into a resource name for the exception.
    // Lookups run in the order shown, so only the first missing view is reported.
    int id;
    missingId: {
      id = R.id.buttonCancel;
      ImageButton buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.buttonList;
      LinearLayout buttonList = ViewBindings.findChildViewById(rootView, id);
      if (buttonList == null) {
        break missingId;
      }

      id = R.id.buttonPause;
      ImageButton buttonPause = ViewBindings.findChildViewById(rootView, id);
      if (buttonPause == null) {
        break missingId;
      }

      id = R.id.buttonRefresh;
      ImageButton buttonRefresh = ViewBindings.findChildViewById(rootView, id);
      if (buttonRefresh == null) {
        break missingId;
      }

      id = R.id.buttonResume;
      ImageButton buttonResume = ViewBindings.findChildViewById(rootView, id);
      if (buttonResume == null) {
        break missingId;
      }

      id = R.id.colorStrip;
      ImageView colorStrip = ViewBindings.findChildViewById(rootView, id);
      if (colorStrip == null) {
        break missingId;
      }

      id = R.id.live;
      TextView live = ViewBindings.findChildViewById(rootView, id);
      if (live == null) {
        break missingId;
      }

      id = R.id.rightContent;
      LinearLayout rightContent = ViewBindings.findChildViewById(rootView, id);
      if (rightContent == null) {
        break missingId;
      }

      // The root is not searched for: rootView is cast directly, which throws ClassCastException
      // for anything other than a FrameLayout, before updatedAt and widgetId are checked.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.updatedAt;
      TextView updatedAt = ViewBindings.findChildViewById(rootView, id);
      if (updatedAt == null) {
        break missingId;
      }

      id = R.id.widgetId;
      TextView widgetId = ViewBindings.findChildViewById(rootView, id);
      if (widgetId == null) {
        break missingId;
      }

      return new AppWidgetPogressActiveBinding((FrameLayout) rootView, buttonCancel, buttonList,
          buttonPause, buttonRefresh, buttonResume, colorStrip, live, rightContent, root, updatedAt,
          widgetId);
    }
    // Example: if the layout lacked updatedAt, id equals R.id.updatedAt here and the message ends
    // with that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
