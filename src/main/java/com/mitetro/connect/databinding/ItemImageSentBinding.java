/*
 * Wraps one inflated item_image_sent layout and exposes its child views as typed final fields. The
 * inflate overloads inflate the layout and pass the root to bind, and bind alone serves views that
 * are already inflated. bind checks eleven required ids in a fixed order, binds the reply quote
 * include through LayoutQuotePreviewBinding, and constructs the object only when all checks pass.
 * A missing id ends the checks and is reported by name in a thrown exception.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mitetro.connect.R;

/**
 * Every field is final and set by the private constructor, which bind calls only after all eleven
 * child views are found.
 */
public final class ItemImageSentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bubbleLayout;

  /**
   * An ImageView under the id buttonDownload. The lookup's declared type is ImageView, not
   * ImageButton.
   */
  @NonNull
  public final ImageView buttonDownload;

  @NonNull
  public final FrameLayout imageContainer;

  @NonNull
  public final ImageView imageContent;

  @NonNull
  public final ImageView imageError;

  /**
   * Present in this layout and in the sent-file layout but not in either received layout. Code
   * shared across those layouts cannot assume the field exists.
   */
  @NonNull
  public final ImageView imageStatus;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Holds the binding that LayoutQuotePreviewBinding.bind builds from the view with this id.
   */
  @NonNull
  public final LayoutQuotePreviewBinding replyQuoteLayout;

  @NonNull
  public final TextView textMessage;

  @NonNull
  public final TextView textSenderName;

  @NonNull
  public final TextView textTime;

  private ItemImageSentBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bubbleLayout, @NonNull ImageView buttonDownload,
      @NonNull FrameLayout imageContainer, @NonNull ImageView imageContent,
      @NonNull ImageView imageError, @NonNull ImageView imageStatus,
      @NonNull ProgressBar progressBar, @NonNull LayoutQuotePreviewBinding replyQuoteLayout,
      @NonNull TextView textMessage, @NonNull TextView textSenderName, @NonNull TextView textTime) {
    this.rootView = rootView;
    this.bubbleLayout = bubbleLayout;
    this.buttonDownload = buttonDownload;
    this.imageContainer = imageContainer;
    this.imageContent = imageContent;
    this.imageError = imageError;
    this.imageStatus = imageStatus;
    this.progressBar = progressBar;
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
  public static ItemImageSentBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the returned root has no layout params taken from its XML
    // until a container supplies them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemImageSentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false so that attaching depends only on the flag checked below.
    // The parent still supplies matching layout params.
    View root = inflater.inflate(R.layout.item_image_sent, parent, false);
    // A true flag with a null parent makes addView run on null and throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemImageSentBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be reported by name.
    int id;
    // For example, if imageStatus is missing, the first five lookups pass, id is R.id.imageStatus
    // when the break happens, and the exception names that id.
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

      id = R.id.imageStatus;
      ImageView imageStatus = ViewBindings.findChildViewById(rootView, id);
      if (imageStatus == null) {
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
      // Bound before the last three lookups, so an exception from this call is raised before any
      // missing-id report for textMessage, textSenderName or textTime.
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

      // The root has to be a ConstraintLayout. A root of another type passes every lookup and then
      // fails on this cast with a ClassCastException.
      return new ItemImageSentBinding((ConstraintLayout) rootView, bubbleLayout, buttonDownload,
          imageContainer, imageContent, imageError, imageStatus, progressBar, binding_replyQuoteLayout,
          textMessage, textSenderName, textTime);
    }
    // Looks up the human-readable resource name of the id that failed, in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException, so bind never returns null for a layout that lacks a
    // required view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
