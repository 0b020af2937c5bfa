/*
 * Wraps the layout_quote_preview layout, whose root also serves as quoteLayout, and exposes its
 * line view and two text views. The layout is inflated on its own through inflate, or bind is
 * applied by the message and voice item bindings to a replyQuoteLayout child they have already
 * found. bind checks the three children in order and throws naming the first absent one.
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

public final class LayoutQuotePreviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as the root returned by getRoot, since bind assigns the root itself here.
   */
  @NonNull
  public final ConstraintLayout quoteLayout;

  /**
   * Typed as plain View, so any widget with id quoteLine satisfies the lookup.
   */
  @NonNull
  public final View quoteLine;

  @NonNull
  public final TextView textReplyMessage;

  @NonNull
  public final TextView textReplyName;

  private LayoutQuotePreviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout quoteLayout, @NonNull View quoteLine,
      @NonNull TextView textReplyMessage, @NonNull TextView textReplyName) {
    this.rootView = rootView;
    this.quoteLayout = quoteLayout;
    this.quoteLine = quoteLine;
    this.textReplyMessage = textReplyMessage;
    this.textReplyName = textReplyName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutQuotePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root is inflated detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutQuotePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params; attaching happens through addView, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.layout_quote_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutQuotePreviewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // quoteLayout is the root itself, not a looked-up child, so it can never be reported
      // missing; the cast throws ClassCastException if an item binding passes a replyQuoteLayout
      // child that is not a ConstraintLayout.
      ConstraintLayout quoteLayout = (ConstraintLayout) rootView;

      id = R.id.quoteLine;
      // The search covers descendants of this root only, so an item binding's own views are not
      // found here.
      View quoteLine = ViewBindings.findChildViewById(rootView, id);
      if (quoteLine == null) {
        break missingId;
      }

      id = R.id.textReplyMessage;
      TextView textReplyMessage = ViewBindings.findChildViewById(rootView, id);
      if (textReplyMessage == null) {
        break missingId;
      }

      id = R.id.textReplyName;
      TextView textReplyName = ViewBindings.findChildViewById(rootView, id);
      if (textReplyName == null) {
        break missingId;
      }

      // Root and quoteLayout are the same view passed twice, keeping getRoot and the public field
      // in step.
      return new LayoutQuotePreviewBinding((ConstraintLayout) rootView, quoteLayout, quoteLine,
          textReplyMessage, textReplyName);
    }
    // The id left by the break is resolved to its full resource name, so an item binding's failure
    // points at the quote preview's missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
