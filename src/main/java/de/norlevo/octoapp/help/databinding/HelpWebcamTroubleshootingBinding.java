/*
 * Binds the views of the help_webcam_troubleshooting layout, whose root is an OctoScrollView, to
 * nineteen typed final fields plus the root. Both inflate overloads inflate the layout detached
 * and pass the root to bind. bind searches eighteen children by id in the order the fields are
 * declared, takes scrollView from the root itself, and constructs the holder only if every search
 * succeeds. The first failed search ends binding with a NullPointerException naming that id.
 * Callers that already have the inflated view can call bind directly, but its root must be an
 * OctoScrollView.
 */
package de.norlevo.octoapp.help.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.norlevo.baseui.common.OctoScrollView;
import de.norlevo.baseui.common.OctoView;
import de.norlevo.octoapp.help.R;

public final class HelpWebcamTroubleshootingBinding implements ViewBinding {
  @NonNull
  private final OctoScrollView rootView;

  /**
   * Three Button fields are exposed here (buttonContinue, buttonSendBugReport, help); only the
   * references are held, and no listeners are attached in this class.
   */
  @NonNull
  public final Button buttonContinue;

  @NonNull
  public final Button buttonSendBugReport;

  @NonNull
  public final CardView card;

  @NonNull
  public final TextView content;

  @NonNull
  public final TextView content2;

  @NonNull
  public final ConstraintLayout contentWrapper;

  @NonNull
  public final LinearLayoutCompat finding;

  @NonNull
  public final Button help;

  @NonNull
  public final LinearLayoutCompat loading;

  @NonNull
  public final TextView loadingTitle;

  @NonNull
  public final ImageView octoBackground;

  @NonNull
  public final OctoView octoView;

  /**
   * Same object as rootView and as getRoot(), not a nested scroll view.
   */
  @NonNull
  public final OctoScrollView scrollView;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView webcamError2;

  @NonNull
  public final ImageView webcamView;

  @NonNull
  public final ImageView webcamView2;

  /**
   * Both webcam containers and both webcam images are required, so a layout lacking either copy
   * makes bind throw.
   */
  @NonNull
  public final CardView webcamViewContainer;

  @NonNull
  public final CardView webcamViewContainer2;

  private HelpWebcamTroubleshootingBinding(@NonNull OctoScrollView rootView,
      @NonNull Button buttonContinue, @NonNull Button buttonSendBugReport, @NonNull CardView card,
      @NonNull TextView content, @NonNull TextView content2,
      @NonNull ConstraintLayout contentWrapper, @NonNull LinearLayoutCompat finding,
      @NonNull Button help, @NonNull LinearLayoutCompat loading, @NonNull TextView loadingTitle,
      @NonNull ImageView octoBackground, @NonNull OctoView octoView,
      @NonNull OctoScrollView scrollView, @NonNull TextView title, @NonNull TextView webcamError2,
      @NonNull ImageView webcamView, @NonNull ImageView webcamView2,
      @NonNull CardView webcamViewContainer, @NonNull CardView webcamViewContainer2) {
    this.rootView = rootView;
    this.buttonContinue = buttonContinue;
    this.buttonSendBugReport = buttonSendBugReport;
    this.card = card;
    this.content = content;
    this.content2 = content2;
    this.contentWrapper = contentWrapper;
    this.finding = finding;
    this.help = help;
    this.loading = loading;
    this.loadingTitle = loadingTitle;
    this.octoBackground = octoBackground;
    this.octoView = octoView;
    this.scrollView = scrollView;
    this.title = title;
    this.webcamError2 = webcamError2;
    this.webcamView = webcamView;
    this.webcamView2 = webcamView2;
    this.webcamViewContainer = webcamViewContainer;
    this.webcamViewContainer2 = webcamViewContainer2;
  }

  @Override
  @NonNull
  public OctoScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static HelpWebcamTroubleshootingBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root's layout params are not set from a parent and the view is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HelpWebcamTroubleshootingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false always returns the layout root itself, which bind needs.
    // With true, the inflater would return the parent instead.
    View root = inflater.inflate(R.layout.help_webcam_troubleshooting, parent, false);
    if (attachToParent) {
      // Attaching after inflation keeps root pointing at the layout's own OctoScrollView, so bind
      // receives the right view in both cases.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HelpWebcamTroubleshootingBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Each id is written before its lookup, so a break leaves id on the failed view. For
      // example, with webcamView missing, the fourteen lookups before it have succeeded and the
      // message names webcamView.
      id = R.id.buttonContinue;
      Button buttonContinue = ViewBindings.findChildViewById(rootView, id);
      if (buttonContinue == null) {
        break missingId;
      }

      id = R.id.buttonSendBugReport;
      Button buttonSendBugReport = ViewBindings.findChildViewById(rootView, id);
      if (buttonSendBugReport == null) {
        break missingId;
      }

      id = R.id.card;
      CardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.content2;
      TextView content2 = ViewBindings.findChildViewById(rootView, id);
      if (content2 == null) {
        break missingId;
      }

      id = R.id.contentWrapper;
      ConstraintLayout contentWrapper = ViewBindings.findChildViewById(rootView, id);
      if (contentWrapper == null) {
        break missingId;
      }

      id = R.id.finding;
      LinearLayoutCompat finding = ViewBindings.findChildViewById(rootView, id);
      if (finding == null) {
        break missingId;
      }

      id = R.id.help;
      Button help = ViewBindings.findChildViewById(rootView, id);
      if (help == null) {
        break missingId;
      }

      id = R.id.loading;
      LinearLayoutCompat loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.loadingTitle;
      TextView loadingTitle = ViewBindings.findChildViewById(rootView, id);
      if (loadingTitle == null) {
        break missingId;
      }

      id = R.id.octoBackground;
      ImageView octoBackground = ViewBindings.findChildViewById(rootView, id);
      if (octoBackground == null) {
        break missingId;
      }

      id = R.id.octoView;
      OctoView octoView = ViewBindings.findChildViewById(rootView, id);
      if (octoView == null) {
        break missingId;
      }

      // No search happens here because the root itself is cast. The ClassCastException for a wrong
      // root type is therefore raised at this point, before title and the webcam views are
      // checked.
      OctoScrollView scrollView = (OctoScrollView) rootView;

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.webcamError2;
      TextView webcamError2 = ViewBindings.findChildViewById(rootView, id);
      if (webcamError2 == null) {
        break missingId;
      }

      id = R.id.webcamView;
      ImageView webcamView = ViewBindings.findChildViewById(rootView, id);
      if (webcamView == null) {
        break missingId;
      }

      id = R.id.webcamView2;
      ImageView webcamView2 = ViewBindings.findChildViewById(rootView, id);
      if (webcamView2 == null) {
        break missingId;
      }

      id = R.id.webcamViewContainer;
      CardView webcamViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (webcamViewContainer == null) {
        break missingId;
      }

      id = R.id.webcamViewContainer2;
      CardView webcamViewContainer2 = ViewBindings.findChildViewById(rootView, id);
      if (webcamViewContainer2 == null) {
        break missingId;
      }

      // The root is cast again for the rootView field; it is the same object already stored in
      // scrollView.
      return new HelpWebcamTroubleshootingBinding((OctoScrollView) rootView, buttonContinue,
          buttonSendBugReport, card, content, content2, contentWrapper, finding, help, loading,
          loadingTitle, octoBackground, octoView, scrollView, title, webcamError2, webcamView,
          webcamView2, webcamViewContainer, webcamViewContainer2);
    }
    // Reached only through a break, and getResourceName yields the full resource name of the
    // failed id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
