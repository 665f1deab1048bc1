/*
 * Binds one item of the quick-access widget list: a FrameLayout root with a RelativeLayout
 * container, icon and pin images and a title text. inflate passes the new view to bind, which
 * finds each child by id in a fixed order and either returns a complete binding or throws a
 * NullPointerException naming the first id not found.
 */
package de.norlevo.octoapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.norlevo.octoapp.R;

public final class AppWidgetQuickAccessItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ImageView pin;

  @NonNull
  public final TextView title;

  private AppWidgetQuickAccessItemBinding(@NonNull FrameLayout rootView,
      @NonNull RelativeLayout container, @NonNull ImageView icon, @NonNull ImageView pin,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.container = container;
    this.icon = icon;
    this.pin = pin;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppWidgetQuickAccessItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the item root gets no layout params derived from a container and stays
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppWidgetQuickAccessItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so a given parent only shapes the layout params; addView below
    // attaches on request and needs a non-null parent in that case.
    View root = inflater.inflate(R.layout.app_widget_quick_access_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppWidgetQuickAccessItemBinding bind(@NonNull View rootView) {
    // id tracks the current lookup, so leaving the labeled block on a null result reports exactly
    // that view.
    int id;
    missingId: {
      id = R.id.container;
      RelativeLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.pin;
      ImageView pin = ViewBindings.findChildViewById(rootView, id);
      if (pin == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // No public root field exists here, so the FrameLayout cast is needed only for rootView, and
      // it runs after all four children are found.
      return new AppWidgetQuickAccessItemBinding((FrameLayout) rootView, container, icon, pin,
          title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
