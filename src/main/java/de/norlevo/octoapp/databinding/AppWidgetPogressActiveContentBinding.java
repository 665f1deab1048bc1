/*
 * Binds the app_widget_pogress_active_content layout: a LinearLayout root holding the eta,
 * progress and title text views plus the etaIndicator image. inflate creates the layout and passes
 * it to bind, which resolves each child by id and throws if one is absent. A returned binding
 * therefore always has all of its views set.
 */
package de.norlevo.octoapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.norlevo.octoapp.R;

public final class AppWidgetPogressActiveContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView eta;

  @NonNull
  public final ImageView etaIndicator;

  @NonNull
  public final TextView progress;

  @NonNull
  public final LinearLayout root;

  @NonNull
  public final  TextView title;

  private AppWidgetPogressActiveContentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView eta, @NonNull ImageView etaIndicator, @NonNull TextView progress,
      @NonNull LinearLayout root, @NonNull  TextView title) {
    this.rootView = rootView;
    this.eta = eta;
    this.etaIndicator = etaIndicator;
    this.progress = progress;
    this.root = root;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppWidgetPogressActiveContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppWidgetPogressActiveContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent only supplies layout params; the view is attached
    // separately below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.app_widget_pogress_active_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppWidgetPogressActiveContentBinding bind(@NonNull View rootView) {
    // Lookups run eta, etaIndicator, progress, title; the first one that returns null exits the
    // labeled block with id still set to that view's id.
    int id;
    missingId: {
      id = R.id.eta;
      TextView eta = ViewBindings.findChildViewById(rootView, id);
      if (eta == null) {
        break missingId;
      }

      id = R.id.etaIndicator;
      ImageView etaIndicator = ViewBindings.findChildViewById(rootView, id);
      if (etaIndicator == null) {
        break missingId;
      }

      id = R.id.progress;
      TextView progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // root needs no lookup because it is rootView itself; the cast throws ClassCastException for
      // a root that is not a LinearLayout, and it happens before title is checked.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new AppWidgetPogressActiveContentBinding((LinearLayout) rootView, eta, etaIndicator,
          progress, root, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
