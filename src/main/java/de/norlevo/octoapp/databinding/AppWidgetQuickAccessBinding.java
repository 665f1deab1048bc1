/*
 * Binds the app_widget_quick_access layout, a LinearLayout with a list and two footer text views.
 * inflate creates the layout, optionally attaches it, and passes it to bind, which resolves each
 * child by id and throws a NullPointerException naming the first one that is missing.
 */
package de.norlevo.octoapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.norlevo.octoapp.R;

public final class AppWidgetQuickAccessBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView footer;

  @NonNull
  public final TextView footerLine;

  @NonNull
  public final ListView list;

  @NonNull
  public final LinearLayout root;

  private AppWidgetQuickAccessBinding(@NonNull LinearLayout rootView, @NonNull TextView footer,
      @NonNull TextView footerLine, @NonNull ListView list, @NonNull LinearLayout root) {
    this.rootView = rootView;
    this.footer = footer;
    this.footerLine = footerLine;
    this.list = list;
    this.root = root;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppWidgetQuickAccessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppWidgetQuickAccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent only supplies layout params here because attachToRoot is false; attaching
    // happens below and requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.app_widget_quick_access, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppWidgetQuickAccessBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go footer, footerLine, list; a null result exits the block with id still holding the
    // failed view's id for the message after it.
    missingId: {
      id = R.id.footer;
      TextView footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.footerLine;
      TextView footerLine = ViewBindings.findChildViewById(rootView, id);
      if (footerLine == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // root is rootView itself, cast rather than searched; the cast runs only after all three
      // children were found.
      LinearLayout root = (LinearLayout) rootView;

      return new AppWidgetQuickAccessBinding((LinearLayout) rootView, footer, footerLine, list,
          root);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
