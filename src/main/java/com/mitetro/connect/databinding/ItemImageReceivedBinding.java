/*
 * Holds typed references to the views of an inflated item_image_received layout. Callers get an
 * instance from an inflate overload, which inflates the layout and then calls bind, or by calling
 * bind on an existing view. bind looks up twelve required child ids in order, wraps the reply
 * quote include in a LayoutQuotePreviewBinding, and then builds the object. If any id is absent,
 * it stops there and throws an exception naming that id, so no partly filled instance is ever
 * returned.
 */
package com.mitetro.connect.databinding;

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
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mitetro.connect.R;

/**
 * Nothing changes after construction: every field is final and assigned in the private
 * constructor, which only bind calls.
 */
public final class ItemImageReceivedBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bubbleLayout;

  /**
   * Declared as an ImageView, not an ImageButton as in the file layouts, so code that expects an
   * ImageButton here will not compile.
   */
  @NonNull
  public final ImageView buttonDownload;

  /**
   * A ConstraintLayout Guideline that is not drawn. It is a required id anyway, and its absence
   * makes bind throw.
   */
  @NonNull
  public final Guideline guidelineMax;

  @NonNull
  public final ImageView imageAvatar;

  /**
   * A FrameLayout under the id imageContainer. The lookup for this id is typed FrameLayout, so the
   * view under this id must be a FrameLayout.
   */
  @NonNull
  public final FrameLayout imageContainer;

  @NonNull
  public final ImageView imageContent;

  @NonNull
  public final ImageView imageError;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Holds the binding that LayoutQuotePreviewBinding.bind returns for the view with this id, not
   * the view itself.
   */
  @NonNull
  public final LayoutQuotePreviewBinding replyQuoteLayout;

  @NonNull
  public final TextView textMessage;

  @NonNull
  public final TextView textSenderName;

  @NonNull
  public final TextView textTime;

  private ItemImageReceivedBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bubbleLayout, @NonNull ImageView buttonDownload,
      @NonNull Guideline guidelineMax, @NonNull ImageView imageAvatar,
      @NonNull FrameLayout imageContainer, @NonNull ImageView imageContent,
      @NonNull ImageView imageError, @NonNull ProgressBar progressBar,
      @NonNull LayoutQuotePreviewBinding replyQuoteLayout, @NonNull TextView textMessage,
      @NonNull TextView textSenderName, @NonNull TextView textTime) {
    this.rootView = rootView;
    this.bubbleLayout = bubbleLayout;
    this.buttonDownload = buttonDownload;
    this.guidelineMax = guidelineMax;
    this.imageAvatar = imageAvatar;
    this.imageContainer = imageContainer;
    this.imageContent = imageContent;
    this.imageError = imageError;
    this.progressBar = progressBar;
    this.replyQuoteLayout = replyQuoteLayout;
    this.textMessage = textMessage;
    this.textSenderName = textSenderName;
    this.textTime = textTime;
  }

  /**
   * Returns the root given to bind, narrowed to ConstraintLayout from the interface's View.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemImageReceivedBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the inflater cannot build layout params for the root, so its XML
    // layout_* attributes are lost.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemImageReceivedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout params. attachToRoot is fixed to false, and
    // attaching is left to the flag below.
    View root = inflater.inflate(R.layout.item_image_received, parent, false);
    // Calling this with attachToParent true and a null parent makes addView run on null and throw
    // a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemImageReceivedBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be reported by name.
    int id;
    // For example, a layout that lacks imageError gets through bubbleLayout up to imageContent,
    // breaks with id equal to R.id.imageError, and reaches the throw with that id.
    missingId: {
      id = R.id.bubbleLayout;
      ConstraintLayout bubbleLayout = ViewBindings.findChildViewById(rootView, id);
      if (bubbleLayout == null) {
        break missingId;
      }

      id = R.id.buttonDownload;
      ImageView buttonDownload = ViewBindings.findChildViewById(rootView, id);
      if (buttonDownload == null) {
        break missingId;
      }

      id = R.id.guidelineMax;
      Guideline guidelineMax = ViewBindings.findChildViewById(rootView, id);
      if (guidelineMax == null) {
        break missingId;
      }

      id = R.id.imageAvatar;
      ImageView imageAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imageAvatar == null) {
        break missingId;
      }

      id = R.id.imageContainer;
      FrameLayout imageContainer = ViewBindings.findChildViewById(rootView, id);
      if (imageContainer == null) {
        break missingId;
      }

      id = R.id.imageContent;
      ImageView imageContent = ViewBindings.findChildViewById(rootView, id);
      if (imageContent == null) {
        break missingId;
      }

      id = R.id.imageError;
      ImageView imageError = ViewBindings.findChildViewById(rootView, id);
      if (imageError == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.replyQuoteLayout;
      View replyQuoteLayout = ViewBindings.findChildViewById(rootView, id);
      if (replyQuoteLayout == null) {
        break missingId;
      }
      // The nested bind runs before textMessage, textSenderName and textTime are checked, so its
      // outcome comes first when several things are wrong.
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

      // The cast succeeds only when the layout's root is a ConstraintLayout. Otherwise a
      // ClassCastException is thrown after all lookups have passed.
      return new ItemImageReceivedBinding((ConstraintLayout) rootView, bubbleLayout, buttonDownload,
          guidelineMax, imageAvatar, imageContainer, imageContent, imageError, progressBar,
          binding_replyQuoteLayout, textMessage, textSenderName, textTime);
    }
    // Resolves the failed id to its package:type/entry name, which is appended to the message
    // below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
