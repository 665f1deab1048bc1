/*
 * Binds the app_widget_webcam layout: a FrameLayout root with live, cancel-live and refresh
 * buttons, the webcam image and its placeholder, a no-image container with its title, and live,
 * update-time and widget-id text views. The short inflate overload delegates to the long one,
 * which inflates, optionally attaches and calls bind. bind checks all ten children by id and
 * constructs the binding only when every one is present. root and getRoot both refer to the
 * inflated FrameLayout.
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

public final class AppWidgetWebcamBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton buttonCancelLive;

  @NonNull
  public final ImageButton buttonLive;

  @NonNull
  public final ImageButton buttonRefresh;

  @NonNull
  public final TextView live;

  @NonNull
  public final LinearLayout noImageCont;

  @NonNull
  public final TextView noImageTitle;

  /**
   * Same object as rootView; bind fills it by a cast rather than a search.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final TextView updatedAt;

  @NonNull
  public final ImageView webcamContent;

  @NonNull
  public final ImageView webcamContentPlaceholder;

  @NonNull
  public final TextView widgetId;

  private AppWidgetWebcamBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton buttonCancelLive, @NonNull ImageButton buttonLive,
      @NonNull ImageButton buttonRefresh, @NonNull TextView live,
      @NonNull LinearLayout noImageCont, @NonNull TextView noImageTitle,
      @NonNull FrameLayout root, @NonNull TextView updatedAt, @NonNull ImageView webcamContent,
      @NonNull ImageView webcamContentPlaceholder, @NonNull TextView widgetId) {
    this.rootView = rootView;
    this.buttonCancelLive = buttonCancelLive;
    this.buttonLive = buttonLive;
    this.buttonRefresh = buttonRefresh;
    this.live = live;
    this.noImageCont = noImageCont;
    this.noImageTitle = noImageTitle;
    this.root = root;
    this.updatedAt = updatedAt;
    this.webcamContent = webcamContent;
    this.webcamContentPlaceholder = webcamContentPlaceholder;
    this.widgetId = widgetId;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppWidgetWebcamBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root gets no layout params derived from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppWidgetWebcamBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the parent only lends layout params; the explicit addView below
    // attaches when asked, and throws a NullPointerException if attachToParent is true but parent
    // is null.
    View root = inflater.inflate(R.layout.app_widget_webcam, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppWidgetWebcamBinding bind(@NonNull View rootView) {
    // Each step records id before searching; a null result leaves the labeled block with id naming
    // that view, and because the order is fixed, only the first gap is reported even if several
    // views are missing.
    int id;
    missingId: {
      id = R.id.buttonCancelLive;
      ImageButton buttonCancelLive = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancelLive == null) {
        break missingId;
      }

      id = R.id.buttonLive;
      ImageButton buttonLive = ViewBindings.findChildViewById(rootView, id);
      if (buttonLive == null) {
        break missingId;
      }

      id = R.id.buttonRefresh;
      ImageButton buttonRefresh = ViewBindings.findChildViewById(rootView, id);
      if (buttonRefresh == null) {
        break missingId;
      }

      id = R.id.live;
      TextView live = ViewBindings.findChildViewById(rootView, id);
      if (live == null) {
        break missingId;
      }

      id = R.id.noImageCont;
      LinearLayout noImageCont = ViewBindings.findChildViewById(rootView, id);
      if (noImageCont == null) {
        break missingId;
      }

      id = R.id.noImageTitle;
      TextView noImageTitle = ViewBindings.findChildViewById(rootView, id);
      if (noImageTitle == null) {
        break missingId;
      }

      // The cast sits between the noImageTitle and updatedAt lookups, so a rootView that is not a
      // FrameLayout throws ClassCastException before the last four children are checked.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.updatedAt;
      TextView updatedAt = ViewBindings.findChildViewById(rootView, id);
      if (updatedAt == null) {
        break missingId;
      }

      id = R.id.webcamContent;
      ImageView webcamContent = ViewBindings.findChildViewById(rootView, id);
      if (webcamContent == null) {
        break missingId;
      }

      id = R.id.webcamContentPlaceholder;
      ImageView webcamContentPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (webcamContentPlaceholder == null) {
        break missingId;
      }

      id = R.id.widgetId;
      TextView widgetId = ViewBindings.findChildViewById(rootView, id);
      if (widgetId == null) {
        break missingId;
      }

      return new AppWidgetWebcamBinding((FrameLayout) rootView, buttonCancelLive, buttonLive,
          buttonRefresh, live, noImageCont, noImageTitle, root, updatedAt, webcamContent,
          webcamContentPlaceholder, widgetId);
    }
    // Example: if webcamContentPlaceholder is absent, the eight lookups before it succeed, id is
    // R.id.webcamContentPlaceholder, and the message carries its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
