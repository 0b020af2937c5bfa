/*
 * Gives typed access to the two text views of the item_system_message layout, whose root must be a
 * ConstraintLayout. inflate creates the layout and passes its root to bind, and bind looks up both
 * children by id before building the instance, throwing with the id of the first one it cannot
 * find.
 */
package com.mitetro.connect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mitetro.connect.R;

public final class ItemSystemMessageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView textSystemMessage;

  @NonNull
  public final TextView textTime;

  private ItemSystemMessageBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView textSystemMessage, @NonNull TextView textTime) {
    this.rootView = rootView;
    this.textSystemMessage = textSystemMessage;
    this.textTime = textTime;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSystemMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSystemMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout params; attaching is done by addView below, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_system_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSystemMessageBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // textSystemMessage is checked before textTime, so if both are absent the error names
    // textSystemMessage.
    missingId: {
      id = R.id.textSystemMessage;
      TextView textSystemMessage = ViewBindings.findChildViewById(rootView, id);
      if (textSystemMessage == null) {
        break missingId;
      }

      id = R.id.textTime;
      TextView textTime = ViewBindings.findChildViewById(rootView, id);
      if (textTime == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails this cast with ClassCastException.
      return new ItemSystemMessageBinding((ConstraintLayout) rootView, textSystemMessage, textTime);
    }
    // The full resource name of the id left by the break goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
