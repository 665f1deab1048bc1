/*
 * Gives typed access to the tutorial_view layout, whose root is a CardView. bind looks up five
 * children by id and takes a sixth reference, dataHint, from the root itself without any lookup.
 * The lookups run in a fixed order and stop at the first missing id, which is reported through a
 * NullPointerException naming it. Both inflate overloads load the layout and delegate to bind.
 */
package de.norlevo.baseui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.norlevo.baseui.R;

public final class TutorialViewBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final Button buttonHideHint;

  @NonNull
  public final Button buttonLearnMore;

  /**
   * Refers to the same object as the root returned by getRoot, because bind assigns it from the
   * root.
   */
  @NonNull
  public final CardView dataHint;

  @NonNull
  public final TextView detail;

  @NonNull
  public final ImageView hero;

  @NonNull
  public final TextView title;

  private TutorialViewBinding(@NonNull CardView rootView, @NonNull Button buttonHideHint,
      @NonNull Button buttonLearnMore, @NonNull CardView dataHint, @NonNull TextView detail,
      @NonNull ImageView hero, @NonNull TextView title) {
    this.rootView = rootView;
    this.buttonHideHint = buttonHideHint;
    this.buttonLearnMore = buttonLearnMore;
    this.dataHint = dataHint;
    this.detail = detail;
    this.hero = hero;
    this.title = title;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static TutorialViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TutorialViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always left to the step below, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.tutorial_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TutorialViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // The labeled block breaks at the first null lookup with id still set to it. Example: if hero
    // is missing, the exception names R.id.hero.
    missingId: {
      id = R.id.buttonHideHint;
      Button buttonHideHint = ViewBindings.findChildViewById(rootView, id);
      if (buttonHideHint == null) {
        break missingId;
      }

      id = R.id.buttonLearnMore;
      Button buttonLearnMore = ViewBindings.findChildViewById(rootView, id);
      if (buttonLearnMore == null) {
        break missingId;
      }

      // No lookup happens here and id is not updated, so this step cannot take the missing-id
      // path. If the root is not a CardView, the cast throws ClassCastException instead.
      CardView dataHint = (CardView) rootView;

      id = R.id.detail;
      TextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.hero;
      ImageView hero = ViewBindings.findChildViewById(rootView, id);
      if (hero == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Runs only once every lookup has succeeded. The root is passed twice, once as rootView and
      // once as dataHint.
      return new TutorialViewBinding((CardView) rootView, buttonHideHint, buttonLearnMore, dataHint,
          detail, hero, title);
    }
    // Converts the failing id into its "package:id/entry" resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
