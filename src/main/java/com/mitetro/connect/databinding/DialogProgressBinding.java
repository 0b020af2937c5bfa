/*
 * Gives typed access to the message text view message_dialog_progress in the dialog_progress
 * layout, whose root is a LinearLayout. The two inflate methods create the layout and pass the
 * root to bind. bind finds the text view and returns a binding holding it, or throws when it is
 * absent, so messageDialogProgress is never null.
 */
package com.mitetro.connect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mitetro.connect.R;

public final class DialogProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView messageDialogProgress;

  private DialogProgressBinding(@NonNull LinearLayout rootView,
      @NonNull TextView messageDialogProgress) {
    this.rootView = rootView;
    this.messageDialogProgress = messageDialogProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater returns the layout root itself because it is not told to attach; the root is
    // added to parent afterwards only if attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogProgressBinding bind(@NonNull View rootView) {
    int id;
    // The search covers the root's descendants, so message_dialog_progress must appear inside this
    // layout rather than elsewhere on screen.
    missingId: {
      id = R.id.message_dialog_progress;
      TextView messageDialogProgress = ViewBindings.findChildViewById(rootView, id);
      if (messageDialogProgress == null) {
        break missingId;
      }

      return new DialogProgressBinding((LinearLayout) rootView, messageDialogProgress);
    }
    // Reached only when the lookup above returned null; id then holds
    // R.id.message_dialog_progress.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
