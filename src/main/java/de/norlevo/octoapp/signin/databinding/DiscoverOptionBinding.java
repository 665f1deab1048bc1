/*
 * Binds the discover_option layout, whose views are inflated straight into a parent the caller
 * supplies rather than under a root of their own. inflate therefore needs a parent: it adds the
 * layout's views to it and binds against that parent, so getRoot returns the parent itself. bind
 * can also be pointed at any view that already contains these children.
 */
package de.norlevo.octoapp.signin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.norlevo.octoapp.signin.R;

public final class DiscoverOptionBinding implements ViewBinding {
  /**
   * Typed as a plain View because the root is whatever view the children live in, not a specific
   * layout class.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageButton buttonDelete;

  @NonNull
  public final CardView card;

  @NonNull
  public final ImageView shevron;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private DiscoverOptionBinding(@NonNull View rootView, @NonNull ImageButton buttonDelete,
      @NonNull CardView card, @NonNull ImageView shevron, @NonNull TextView subtitle,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.buttonDelete = buttonDelete;
    this.card = card;
    this.shevron = shevron;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static DiscoverOptionBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Rejects a null parent up front with a NullPointerException whose message is "parent", since
    // the views must be added to it.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the result to parent, so bind then searches parent for the
    // five views.
    inflater.inflate(R.layout.discover_option, parent);
    return bind(parent);
  }

  @NonNull
  public static DiscoverOptionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.buttonDelete;
      ImageButton buttonDelete = ViewBindings.findChildViewById(rootView, id);
      if (buttonDelete == null) {
        break missingId;
      }

      id = R.id.card;
      CardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.shevron;
      ImageView shevron = ViewBindings.findChildViewById(rootView, id);
      if (shevron == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // No cast is needed, because the root is kept as the given View.
      return new DiscoverOptionBinding(rootView, buttonDelete, card, shevron, subtitle, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
