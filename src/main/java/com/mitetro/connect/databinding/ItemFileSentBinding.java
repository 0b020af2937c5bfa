/*
 * Wraps one inflated item_file_sent layout and exposes its child views as typed final fields. Both
 * inflate overloads inflate the layout and pass the resulting root to bind. bind resolves twelve
 * required ids one after another, wraps the reply quote include in a LayoutQuotePreviewBinding,
 * and constructs the object only after every lookup succeeds. The first id that cannot be found
 * ends the lookups and is reported by name in a thrown exception.
 */
package com.mitetro.connect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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
 * Every field is final and is assigned only in the private constructor that bind calls. An
 * instance therefore never has a missing child view.
 */
public final class ItemFileSentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bubbleLayout;

  @NonNull
  public final ImageButton buttonFileAction;

  /**
   * Typed as ConstraintLayout here, whereas the received-file layout uses a LinearLayout under the
   * same id. Code that handles both layouts cannot share one field type for it.
   */
  @NonNull
  public final ConstraintLayout fileContainer;

  @NonNull
  public final TextView fileName;

  @NonNull
  public final TextView fileSize;

  @NonNull
  public final ImageView imageFileIcon;

  @NonNull
  public final ImageView imageStatus;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * bind stores a binding for the included quote preview here, built by
   * LayoutQuotePreviewBinding.bind from the view with this id.
   */
  @NonNull
  public final LayoutQuotePreviewBinding replyQuoteLayout;

  @NonNull
  public final TextView textMessage;

  @NonNull
  public final TextView textSenderName;

  @NonNull
  public final TextView textTime;

  private ItemFileSentBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bubbleLayout, @NonNull ImageButton buttonFileAction,
      @NonNull ConstraintLayout fileContainer, @NonNull TextView fileName,
      @NonNull TextView fileSize, @NonNull ImageView imageFileIcon, @NonNull ImageView imageStatus,
      @NonNull ProgressBar progressBar, @NonNull LayoutQuotePreviewBinding replyQuoteLayout,
      @NonNull TextView textMessage, @NonNull TextView textSenderName, @NonNull TextView textTime) {
    this.rootView = rootView;
    this.bubbleLayout = bubbleLayout;
    this.buttonFileAction = buttonFileAction;
    this.fileContainer = fileContainer;
    this.fileName = fileName;
    this.fileSize = fileSize;
    this.imageFileIcon = imageFileIcon;
    this.imageStatus = imageStatus;
    this.progressBar = progressBar;
    this.replyQuoteLayout = replyQuoteLayout;
    this.textMessage = textMessage;
    this.textSenderName = textSenderName;
    this.textTime = textTime;
  }

  /**
   * Returns the same view that was passed to bind, typed as ConstraintLayout instead of the plain
   * View the interface declares.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFileSentBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the returned root has no layout params taken
    // from its XML until a container adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFileSentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false in this call. Attaching is done separately below only when
    // attachToParent asks for it, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.item_file_sent, parent, false);
    // With attachToParent true and parent null, addView is invoked on null and throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFileSentBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be reported by name.
    int id;
    // Each failed check breaks out of this block to the throw after it. For example, a layout
    // without imageStatus passes the first five lookups, breaks with id equal to R.id.imageStatus,
    // and never reaches the constructor.
    missingId: {
      id = R.id.bubbleLayout;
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
      ConstraintLayout fileContainer = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.imageFileIcon;
      ImageView imageFileIcon = ViewBindings.findChildViewById(rootView, id);
      if (imageFileIcon == null) {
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
      // Runs before the last three lookups, so an exception from the nested bind would come before
      // any report about textMessage, textSenderName or textTime.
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

      // Casting the root assumes a ConstraintLayout. A root of any other type fails here with a
      // ClassCastException after all child lookups have passed.
      return new ItemFileSentBinding((ConstraintLayout) rootView, bubbleLayout, buttonFileAction,
          fileContainer, fileName, fileSize, imageFileIcon, imageStatus, progressBar,
          binding_replyQuoteLayout, textMessage, textSenderName, textTime);
    }
    // Converts the last recorded id into its package:type/entry resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception type is NullPointerException, so code that catches this failure has to catch
    // that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
