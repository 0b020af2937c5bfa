/*
 * Holds typed references to the views of one inflated item_file_received layout, so callers use
 * fields instead of calling findViewById. Callers either call an inflate overload, which inflates
 * the layout and hands its root to bind, or call bind directly on a view tree that already holds
 * the layout. bind looks up thirteen required child ids in a fixed order and builds the object
 * only when every lookup succeeds. Otherwise it throws an exception that names the first id it
 * could not find. The reply quote area is exposed as its own LayoutQuotePreviewBinding instead of
 * a plain view.
 */
package com.mitetro.connect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * Every field is final and set once by the private constructor, and bind is the constructor's only
 * caller, so an existing instance always has all thirteen child views present.
 */
public final class ItemFileReceivedBinding implements ViewBinding {
  /**
   * This is the view passed to bind, cast to ConstraintLayout. It is kept private and read through
   * getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bubbleLayout;

  @NonNull
  public final ImageButton buttonFileAction;

  @NonNull
  public final LinearLayout fileContainer;

  @NonNull
  public final TextView fileName;

  @NonNull
  public final TextView fileSize;

  /**
   * A Guideline is a ConstraintLayout helper that positions constraints and is not drawn. It still
   * counts as required, so bind fails if the layout drops it.
   */
  @NonNull
  public final Guideline guidelineMax;

  @NonNull
  public final ImageView imageAvatar;

  @NonNull
  public final ImageView imageFileIcon;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Holds a binding, not a View, because bind wraps the view found under this id with
   * LayoutQuotePreviewBinding.bind.
   */
  @NonNull
  public final LayoutQuotePreviewBinding replyQuoteLayout;

  @NonNull
  public final TextView textMessage;

  @NonNull
  public final TextView textSenderName;

  @NonNull
  public final TextView textTime;

  private ItemFileReceivedBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bubbleLayout, @NonNull ImageButton buttonFileAction,
      @NonNull LinearLayout fileContainer, @NonNull TextView fileName,
      @NonNull TextView fileSize, @NonNull Guideline guidelineMax, @NonNull ImageView imageAvatar,
      @NonNull ImageView imageFileIcon, @NonNull ProgressBar progressBar,
      @NonNull LayoutQuotePreviewBinding replyQuoteLayout, @NonNull TextView textMessage,
      @NonNull TextView textSenderName, @NonNull TextView textTime) {
    this.rootView = rootView;
    this.bubbleLayout = bubbleLayout;
    this.buttonFileAction = buttonFileAction;
    this.fileContainer = fileContainer;
    this.fileName = fileName;
    this.fileSize = fileSize;
    this.guidelineMax = guidelineMax;
    this.imageAvatar = imageAvatar;
    this.imageFileIcon = imageFileIcon;
    this.progressBar = progressBar;
    this.replyQuoteLayout = replyQuoteLayout;
    this.textMessage = textMessage;
    this.textSenderName = textSenderName;
    this.textTime = textTime;
  }

  /**
   * Narrows the ViewBinding return type from View to ConstraintLayout, the type bind cast the root
   * to.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFileReceivedBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout params from, so the root's
    // layout_* attributes are not applied to the returned view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFileReceivedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params that fit that parent type.
    // attachToRoot stays false so that adding is decided by this method's own flag below.
    View root = inflater.inflate(R.layout.item_file_received, parent, false);
    // attachToParent may be true only when parent is non-null; otherwise addView is called on null
    // and throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFileReceivedBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be reported by name.
    int id;
    // A break jumps past the return to the throw below, and id still holds the lookup that failed.
    // For example, if fileName is absent, the first four lookups succeed and id is R.id.fileName
    // at the break.
    missingId: {
      id = R.id.bubbleLayout;
      // findChildViewById searches the descendants of rootView, not rootView itself.
      ConstraintLayout bubbleLayout = ViewBindings.findChildViewById(rootView, id);
      if (bubbleLayout == null) {
        break missingId;
      }

      id = R.id.buttonFileAction;
      ImageButton buttonFileAction = ViewBindings.findChildViewById(rootView, id);
      if (buttonFileAction == null) {
        break missingId;
      }

      id = R.id.fileContainer;
      LinearLayout fileContainer = ViewBindings.findChildViewById(rootView, id);
      if (fileContainer == null) {
        break missingId;
      }

      id = R.id.fileName;
      TextView fileName = ViewBindings.findChildViewById(rootView, id);
      if (fileName == null) {
        break missingId;
      }

      id = R.id.fileSize;
      TextView fileSize = ViewBindings.findChildViewById(rootView, id);
      if (fileSize == null) {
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

      id = R.id.imageFileIcon;
      ImageView imageFileIcon = ViewBindings.findChildViewById(rootView, id);
      if (imageFileIcon == null) {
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
      // The quote include is bound before textMessage, textSenderName and textTime are looked up.
      // Anything this call throws therefore surfaces before a missing-id report for those three.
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

      // The cast expects the layout's root to be a ConstraintLayout. A root of another type gets
      // this far only after all lookups succeed, and then fails with a ClassCastException.
      return new ItemFileReceivedBinding((ConstraintLayout) rootView, bubbleLayout,
          buttonFileAction, fileContainer, fileName, fileSize, guidelineMax, imageAvatar,
          imageFileIcon, progressBar, binding_replyQuoteLayout, textMessage, textSenderName,
          textTime);
    }
    // getResourceName gives the package:type/entry form of the id, so the message names the
    // missing view instead of showing a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws rather than returning null, which keeps the @NonNull promise on bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
