/*
 * Wraps the activity_banner_view layout, which is inflated straight into a caller-supplied parent,
 * and exposes its icon, progress bar and text views as fields. inflate adds the layout's views to
 * that parent and then binds against the parent itself, so getRoot returns the parent rather than
 * a separate root view of its own.
 */
package de.norlevo.octoapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.norlevo.octoapp.R;

public final class ActivityBannerViewBinding implements ViewBinding {
  private final View rootView;

  public final ImageView icon;

  public final ProgressBar progressBar;

  public final TextView text;

  private ActivityBannerViewBinding(@NonNull View rootView, @NonNull ImageView icon,
      @NonNull ProgressBar progressBar, @NonNull TextView text) {
    this.rootView = rootView;
    this.icon = icon;
    this.progressBar = progressBar;
    this.text = text;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBannerViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The parent is required because the layout's views are placed directly inside it; a null
    // parent is rejected here with a NullPointerException naming the argument.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.activity_banner_view, parent);
    return bind(parent);
  }

  @NonNull
  public static ActivityBannerViewBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before searching, so when a view is missing and the labeled block is left
    // early, id still names that view for the exception message below.
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      return new ActivityBannerViewBinding((View) rootView, icon, progressBar, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
