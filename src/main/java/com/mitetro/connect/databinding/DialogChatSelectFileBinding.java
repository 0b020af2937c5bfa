/*
 * Gives typed access to the three image buttons chat_camera, chat_doc and chat_img and the title
 * text beside each in the dialog_chat_select_file layout, whose root is a ConstraintLayout. The
 * inflate methods create the layout and pass its root to bind, and bind may also be called on a
 * root inflated elsewhere. bind checks the six children in pairs, each button before its title,
 * and either returns a binding with all six or throws, naming the first id it could not find.
 */
package com.mitetro.connect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mitetro.connect.R;

/**
 * Each field is final and set once in the private constructor, which only bind calls after every
 * lookup has succeeded.
 */
public final class DialogChatSelectFileBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton chatCamera;

  @NonNull
  public final TextView chatCameraTitle;

  @NonNull
  public final ImageButton chatDoc;

  @NonNull
  public final TextView chatDocTitle;

  @NonNull
  public final ImageButton chatImg;

  @NonNull
  public final TextView chatImgTitle;

  private DialogChatSelectFileBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton chatCamera, @NonNull TextView chatCameraTitle,
      @NonNull ImageButton chatDoc, @NonNull TextView chatDocTitle, @NonNull ImageButton chatImg,
      @NonNull TextView chatImgTitle) {
    this.rootView = rootView;
    this.chatCamera = chatCamera;
    this.chatCameraTitle = chatCameraTitle;
    this.chatDoc = chatDoc;
    this.chatDocTitle = chatDocTitle;
    this.chatImg = chatImg;
    this.chatImgTitle = chatImgTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChatSelectFileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChatSelectFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but attachToParent false in the inflater call keeps the returned view
    // as the layout root; passing true there would return parent instead, and bind would then
    // search the wrong view.
    View root = inflater.inflate(R.layout.dialog_chat_select_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChatSelectFileBinding bind(@NonNull View rootView) {
    int id;
    // Order matters for the error text: with both chat_doc and chat_img_title missing, the failure
    // is reported for chat_doc because it is checked first.
    missingId: {
      id = R.id.chat_camera;
      ImageButton chatCamera = ViewBindings.findChildViewById(rootView, id);
      if (chatCamera == null) {
        break missingId;
      }

      id = R.id.chat_camera_title;
      TextView chatCameraTitle = ViewBindings.findChildViewById(rootView, id);
      if (chatCameraTitle == null) {
        break missingId;
      }

      id = R.id.chat_doc;
      ImageButton chatDoc = ViewBindings.findChildViewById(rootView, id);
      if (chatDoc == null) {
        break missingId;
      }

      id = R.id.chat_doc_title;
      TextView chatDocTitle = ViewBindings.findChildViewById(rootView, id);
      if (chatDocTitle == null) {
        break missingId;
      }

      id = R.id.chat_img;
      ImageButton chatImg = ViewBindings.findChildViewById(rootView, id);
      if (chatImg == null) {
        break missingId;
      }

      id = R.id.chat_img_title;
      TextView chatImgTitle = ViewBindings.findChildViewById(rootView, id);
      if (chatImgTitle == null) {
        break missingId;
      }

      // All six references are non-null at this point; the root must be a ConstraintLayout or this
      // cast throws ClassCastException.
      return new DialogChatSelectFileBinding((ConstraintLayout) rootView, chatCamera,
          chatCameraTitle, chatDoc, chatDocTitle, chatImg, chatImgTitle);
    }
    // Turns the failing numeric id into its resource name so the exception message identifies the
    // view in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
