/*
 * Binds the app_widget_pogress_idle layout to typed fields for its refresh button, colour strip,
 * title, update time and widget id text, and the dummy button, list and live views. Both inflate
 * overloads funnel into bind, which checks every required child in a fixed order and constructs
 * the binding only when all are present. Otherwise it throws a NullPointerException naming the
 * first missing id. root and getRoot share the same FrameLayout.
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

public final class AppWidgetPogressIdleBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton buttonRefresh;

  @NonNull
  public final ImageView colorStrip;

  @NonNull
  public final ImageButton dummyButton;

  @NonNull
  public final LinearLayout dummyList;

  @NonNull
  public final  TextView dummyLive;

  @NonNull
  public final LinearLayout rightContent;

  /**
   * Same FrameLayout as rootView; bind assigns it by a cast, not by a child search.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final  TextView title;

  @NonNull
  public final TextView updatedAt;

  @NonNull
  public final TextView widgetId;

  private AppWidgetPogressIdleBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton buttonRefresh, @NonNull ImageView colorStrip,
      @NonNull ImageButton dummyButton, @NonNull LinearLayout dummyList,
      @NonNull  TextView dummyLive, @NonNull LinearLayout rightContent,
      @NonNull FrameLayout root, @NonNull  TextView title, @NonNull TextView updatedAt,
      @NonNull TextView widgetId) {
    this.rootView = rootView;
    this.buttonRefresh = buttonRefresh;
    this.colorStrip = colorStrip;
    this.dummyButton = dummyButton;
    this.dummyList = dummyList;
    this.dummyLive = dummyLive;
    this.rightContent = rightContent;
    this.root = root;
    this.title = title;
    this.updatedAt = updatedAt;
    this.widgetId = widgetId;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppWidgetPogressIdleBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent: the root gets no layout params generated from a container
    // and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppWidgetPogressIdleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false makes the inflater derive layout params from it
    // without attaching; addView below attaches only on request and needs a non-null parent then.
    View root = inflater.inflate(R.layout.app_widget_pogress_idle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppWidgetPogressIdleBinding bind(@NonNull View rootView) {
    // Each step stores the id before the search, so a break out of the labeled block leaves id
    // naming the view that was not found.
    int id;
    missingId: {
      id = R.id.buttonRefresh;
      ImageButton buttonRefresh = ViewBindings.findChildViewById(rootView, id);
      if (buttonRefresh == null) {
        break missingId;
      }

      id = R.id.colorStrip;
      ImageView colorStrip = ViewBindings.findChildViewById(rootView, id);
      if (colorStrip == null) {
        break missingId;
      }

      id = R.id.dummyButton;
      ImageButton dummyButton = ViewBindings.findChildViewById(rootView, id);
      if (dummyButton == null) {
        break missingId;
      }

      id = R.id.dummyList;
      LinearLayout dummyList = ViewBindings.findChildViewById(rootView, id);
      if (dummyList == null) {
        break missingId;
      }

      id = R.id.dummyLive;
      TextView dummyLive = ViewBindings.findChildViewById(rootView, id);
      if (dummyLive == null) {
        break missingId;
      }

      id = R.id.rightContent;
      LinearLayout rightContent = ViewBindings.findChildViewById(rootView, id);
      if (rightContent == null) {
        break missingId;
      }

      // Cast instead of lookup; a rootView of another type fails here with ClassCastException
      // before title, updatedAt and widgetId are searched.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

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

      return new AppWidgetPogressIdleBinding((FrameLayout) rootView, buttonRefresh, colorStrip,
          dummyButton, dummyList, dummyLive, rightContent, root, title, updatedAt, widgetId);
    }
    // Example: a layout without dummyLive stops right after the dummyList step, id is
    // R.id.dummyLive, and getResourceName gives its full package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
