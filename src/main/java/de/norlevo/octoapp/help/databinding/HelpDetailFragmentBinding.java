/*
 * Binds the views of the help_detail_fragment layout to typed final fields so fragment code can
 * reach them directly. Both inflate overloads inflate the layout into a detached root and pass it
 * to bind. bind resolves eight children by id in a fixed order and hands them, with the
 * FrameLayout root, to the private constructor. The first id with no matching descendant stops the
 * lookup and raises a NullPointerException naming that id, so a partly bound instance is never
 * created. bind also accepts a view inflated elsewhere, as long as its root is a FrameLayout.
 */
package de.norlevo.octoapp.help.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.norlevo.baseui.common.OctoScrollView;
import de.norlevo.octoapp.help.R;

public final class HelpDetailFragmentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView content;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final OctoScrollView scrollView;

  @NonNull
  public final TextView status;

  /**
   * Typed as plain View, so callers get no widget-specific methods without a cast.
   */
  @NonNull
  public final View statusBarScrim;

  @NonNull
  public final TextView title;

  @NonNull
  public final ImageView videoThumbnail;

  @NonNull
  public final ConstraintLayout videoThumbnailContainer;

  private HelpDetailFragmentBinding(@NonNull FrameLayout rootView, @NonNull TextView content,
      @NonNull ProgressBar progress, @NonNull OctoScrollView scrollView, @NonNull TextView status,
      @NonNull View statusBarScrim, @NonNull TextView title, @NonNull ImageView videoThumbnail,
      @NonNull ConstraintLayout videoThumbnailContainer) {
    this.rootView = rootView;
    this.content = content;
    this.progress = progress;
    this.scrollView = scrollView;
    this.status = status;
    this.statusBarScrim = statusBarScrim;
    this.title = title;
    this.videoThumbnail = videoThumbnail;
    this.videoThumbnailContainer = videoThumbnailContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HelpDetailFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves parent null and attachToParent false, so the caller must add getRoot() to a hierarchy
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HelpDetailFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is false in this call even when the caller asked to attach. A given parent
    // still supplies layout params, and the addView below does the attaching.
    View root = inflater.inflate(R.layout.help_detail_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HelpDetailFragmentBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Each lookup sets id before searching, so after a break id holds exactly the id that
      // failed. For example, if status is missing, the lookups of content, progress and scrollView
      // have succeeded and the message names status.
      id = R.id.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.scrollView;
      OctoScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.statusBarScrim;
      View statusBarScrim = ViewBindings.findChildViewById(rootView, id);
      if (statusBarScrim == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.videoThumbnail;
      ImageView videoThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (videoThumbnail == null) {
        break missingId;
      }

      id = R.id.videoThumbnailContainer;
      ConstraintLayout videoThumbnailContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoThumbnailContainer == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the passed root is not a FrameLayout, after all
      // eight lookups have passed.
      return new HelpDetailFragmentBinding((FrameLayout) rootView, content, progress, scrollView,
          status, statusBarScrim, title, videoThumbnail, videoThumbnailContainer);
    }
    // Reached only through a break, and getResourceName yields the full resource name of the
    // failed id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
