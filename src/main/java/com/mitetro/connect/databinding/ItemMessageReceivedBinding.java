/*
 * Holds typed references to the views of the item_message_received layout, so callers reach them
 * without repeated lookups. Callers either use inflate, which creates the layout and hands its
 * root to bind, or pass an already inflated root straight to bind. bind finds each required child
 * by id and wraps the reply-quote child in its own LayoutQuotePreviewBinding. It builds the
 * instance only when every view is found, and otherwise throws naming the first absent id.
 */
package com.mitetro.connect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mitetro.connect.R;

public final class ItemMessageReceivedBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bubbleLayout;

  @NonNull
  public final ImageView imageAvatar;

  /**
   * Nested binding created from the child with id replyQuoteLayout, so the quote preview's own
   * views are reached through it rather than through fields here.
   */
  @NonNull
  public final LayoutQuotePreviewBinding replyQuoteLayout;

  @NonNull
  public final TextView textMessage;

  @NonNull
  public final TextView textSenderName;

  @NonNull
  public final TextView textTime;

  private ItemMessageReceivedBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bubbleLayout, @NonNull ImageView imageAvatar,
      @NonNull LayoutQuotePreviewBinding replyQuoteLayout, @NonNull TextView textMessage,
      @NonNull TextView textSenderName, @NonNull TextView textTime) {
    this.rootView = rootView;
    this.bubbleLayout = bubbleLayout;
    this.imageAvatar = imageAvatar;
    this.replyQuoteLayout = replyQuoteLayout;
    this.textMessage = textMessage;
    this.textSenderName = textSenderName;
    this.textTime = textTime;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageReceivedBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the inflater has no parent to take layout params from and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageReceivedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater derive layout params from it, while false stops it from
    // attaching, so attachment happens at most once, below; attachToParent true needs a non-null
    // parent because addView is called on it.
    View root = inflater.inflate(R.layout.item_message_received, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageReceivedBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each lookup stores its id first, so a break leaves id on the absent view; with several views
    // absent, only the first in this fixed order is reported.
    missingId: {
      id = R.id.bubbleLayout;
      ConstraintLayout bubbleLayout = ViewBindings.findChildViewById(rootView, id);
      if (bubbleLayout == null) {
        break missingId;
      }

      id = R.id.imageAvatar;
      ImageView imageAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imageAvatar == null) {
        break missingId;
      }

      id = R.id.replyQuoteLayout;
      View replyQuoteLayout = ViewBindings.findChildViewById(rootView, id);
      if (replyQuoteLayout == null) {
        break missingId;
      }
      // The nested binding is built at once, so a view missing inside the quote preview throws
      // from LayoutQuotePreviewBinding.bind before the later children here are checked.
      LayoutQuotePreviewBinding binding_replyQuoteLayout = LayoutQuotePreviewBinding.bind(replyQuoteLayout);

      id = R.id.textMessage;
      TextView textMessage = ViewBindings.findChildViewById(rootView, id);
      if (textMessage == null) {
        break missingId;
      }

      id = R.id.textSenderName;
      TextView textSenderName = ViewBindings.findChildViewById(rootView, id);
      if (textSenderName == null) {
        break missingId;
      }

      id = R.id.textTime;
      TextView textTime = ViewBindings.findChildViewById(rootView, id);
      if (textTime == null) {
        break missingId;
      }

      // The cast requires the root itself to be a ConstraintLayout; any other root type throws
      // ClassCastException rather than the missing-view error.
      return new ItemMessageReceivedBinding((ConstraintLayout) rootView, bubbleLayout, imageAvatar,
          binding_replyQuoteLayout, textMessage, textSenderName, textTime);
    }
    // getResourceName returns the full package:type/entry form, so the message names the exact
    // absent id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
