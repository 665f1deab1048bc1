/*
 * Gives callers typed access to the views of the send_feedback_dialog layout: a FrameLayout root
 * and nine required child widgets, each held in a final field so callers skip repeated id lookups.
 * Both inflate overloads load the layout and pass its root to bind. bind looks up every child by
 * id and calls the private constructor only when all of them are found, so any instance that
 * exists has every field set. If a layout lacks an expected id, bind fails with a
 * NullPointerException that names that id.
 */
package de.norlevo.baseui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import de.norlevo.baseui.R;

public final class SendFeedbackDialogBinding implements ViewBinding {
  /**
   * Kept private and returned only through getRoot. It is typed FrameLayout because bind casts the
   * inflated root to that class.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button buttonOpenEmail;

  @NonNull
  public final CheckBox checkboxAdditionalFile;

  @NonNull
  public final CheckBox checkboxLogs;

  @NonNull
  public final CheckBox checkboxOctoprintInformation;

  @NonNull
  public final CheckBox checkboxPhoneInformation;

  @NonNull
  public final TextView contactTime;

  @NonNull
  public final TextInputLayout messageInput;

  @NonNull
  public final TextView textViewInfo;

  @NonNull
  public final TextView textViewTitle;

  /**
   * The constructor is private, so the only way to get an instance is through bind, after every
   * lookup has succeeded.
   */
  private SendFeedbackDialogBinding(@NonNull FrameLayout rootView, @NonNull Button buttonOpenEmail,
      @NonNull CheckBox checkboxAdditionalFile, @NonNull CheckBox checkboxLogs,
      @NonNull CheckBox checkboxOctoprintInformation, @NonNull CheckBox checkboxPhoneInformation,
      @NonNull TextView contactTime, @NonNull TextInputLayout messageInput,
      @NonNull TextView textViewInfo, @NonNull TextView textViewTitle) {
    this.rootView = rootView;
    this.buttonOpenEmail = buttonOpenEmail;
    this.checkboxAdditionalFile = checkboxAdditionalFile;
    this.checkboxLogs = checkboxLogs;
    this.checkboxOctoprintInformation = checkboxOctoprintInformation;
    this.checkboxPhoneInformation = checkboxPhoneInformation;
    this.contactTime = contactTime;
    this.messageInput = messageInput;
    this.textViewInfo = textViewInfo;
    this.textViewTitle = textViewTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SendFeedbackDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes from the XML have no container to resolve
    // against, and nothing gets attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SendFeedbackDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. Passing the parent still lets it build layout
    // params suited to that container. Attaching, when asked for, is done by hand below.
    View root = inflater.inflate(R.layout.send_feedback_dialog, parent, false);
    if (attachToParent) {
      // If attachToParent is true, parent must be non-null, or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SendFeedbackDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // Any failed lookup breaks out of this labeled block to the throw below, with id still holding
    // the id that failed. If every lookup succeeds, the method returns from inside the block.
    // Example: if only checkboxLogs is absent, the first two lookups succeed and the break happens
    // with id equal to R.id.checkboxLogs.
    missingId: {
      id = R.id.buttonOpenEmail;
      // findChildViewById is generic, so assigning its result to a Button local casts it. A view
      // with this id but of another class throws ClassCastException here, not the missing-view
      // message.
      Button buttonOpenEmail = ViewBindings.findChildViewById(rootView, id);
      if (buttonOpenEmail == null) {
        break missingId;
      }

      id = R.id.checkboxAdditionalFile;
      CheckBox checkboxAdditionalFile = ViewBindings.findChildViewById(rootView, id);
      if (checkboxAdditionalFile == null) {
        break missingId;
      }

      id = R.id.checkboxLogs;
      CheckBox checkboxLogs = ViewBindings.findChildViewById(rootView, id);
      if (checkboxLogs == null) {
        break missingId;
      }

      id = R.id.checkboxOctoprintInformation;
      CheckBox checkboxOctoprintInformation = ViewBindings.findChildViewById(rootView, id);
      if (checkboxOctoprintInformation == null) {
        break missingId;
      }

      id = R.id.checkboxPhoneInformation;
      CheckBox checkboxPhoneInformation = ViewBindings.findChildViewById(rootView, id);
      if (checkboxPhoneInformation == null) {
        break missingId;
      }

      id = R.id.contactTime;
      TextView contactTime = ViewBindings.findChildViewById(rootView, id);
      if (contactTime == null) {
        break missingId;
      }

      id = R.id.messageInput;
      TextInputLayout messageInput = ViewBindings.findChildViewById(rootView, id);
      if (messageInput == null) {
        break missingId;
      }

      id = R.id.textViewInfo;
      TextView textViewInfo = ViewBindings.findChildViewById(rootView, id);
      if (textViewInfo == null) {
        break missingId;
      }

      id = R.id.textViewTitle;
      TextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle == null) {
        break missingId;
      }

      // If the root is not a FrameLayout, this cast throws ClassCastException, a case the
      // missing-id path does not cover.
      return new SendFeedbackDialogBinding((FrameLayout) rootView, buttonOpenEmail,
          checkboxAdditionalFile, checkboxLogs, checkboxOctoprintInformation,
          checkboxPhoneInformation, contactTime, messageInput, textViewInfo, textViewTitle);
    }
    // getResourceName turns the int id into its full "package:id/entry" name, so the message names
    // the layout id instead of showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
