/*
 * Collects typed references to the twenty child views of the one_chat layout: an AppBarLayout and
 * MaterialToolbar, a RecyclerView, a FloatingActionButton, a ProgressBar, a TextInputEditText
 * inside a TextInputLayout, a MaterialButton, an ImageButton, and several ImageViews, TextViews
 * and inner layouts. inflate creates the tree and hands it to bind, which looks up each child by
 * id in a fixed order. bind builds the binding only when every child is present; otherwise it
 * throws a NullPointerException naming the first missing id.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mitetro.connect.R;

public final class OneChatBinding implements ViewBinding {
  /**
   * Root of the tree; getRoot returns it, and the constructor receives it already cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The field name keeps the leading capital of its id AppBarLayout_one_chat, so callers must use
   * the capitalised name.
   */
  @NonNull
  public final AppBarLayout AppBarLayoutOneChat;

  @NonNull
  public final TextView actionname;

  @NonNull
  public final ImageView btnCancelReply;

  @NonNull
  public final MaterialButton buttonAttach;

  /**
   * Typed as ImageView rather than a button class. bind's lookup infers that type, so the view
   * with this id must be an ImageView or a subclass, or the assignment throws ClassCastException.
   */
  @NonNull
  public final ImageView buttonSend;

  @NonNull
  public final ImageButton buttonVoice;

  @NonNull
  public final TextInputEditText editTextMessage;

  @NonNull
  public final FloatingActionButton fabScrollDown;

  @NonNull
  public final ConstraintLayout inputContainer;

  @NonNull
  public final ImageView ivReplyIcon;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerViewOneChat;

  @NonNull
  public final ConstraintLayout replyPreviewContainer;

  @NonNull
  public final LinearLayout replyTextContent;

  @NonNull
  public final TextView textEmpty;

  @NonNull
  public final TextInputLayout textInputLayout;

  @NonNull
  public final TextView textRecordingTimer;

  @NonNull
  public final MaterialToolbar topAppBarOneChat;

  @NonNull
  public final TextView tvReplyName;

  @NonNull
  public final TextView tvReplyText;

  private OneChatBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppBarLayout AppBarLayoutOneChat, @NonNull TextView actionname,
      @NonNull ImageView btnCancelReply, @NonNull MaterialButton buttonAttach,
      @NonNull ImageView buttonSend, @NonNull ImageButton buttonVoice,
      @NonNull TextInputEditText editTextMessage, @NonNull FloatingActionButton fabScrollDown,
      @NonNull ConstraintLayout inputContainer, @NonNull ImageView ivReplyIcon,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView recyclerViewOneChat,
      @NonNull ConstraintLayout replyPreviewContainer, @NonNull LinearLayout replyTextContent,
      @NonNull TextView textEmpty, @NonNull TextInputLayout textInputLayout,
      @NonNull TextView textRecordingTimer, @NonNull MaterialToolbar topAppBarOneChat,
      @NonNull TextView tvReplyName, @NonNull TextView tvReplyText) {
    this.rootView = rootView;
    this.AppBarLayoutOneChat = AppBarLayoutOneChat;
    this.actionname = actionname;
    this.btnCancelReply = btnCancelReply;
    this.buttonAttach = buttonAttach;
    this.buttonSend = buttonSend;
    this.buttonVoice = buttonVoice;
    this.editTextMessage = editTextMessage;
    this.fabScrollDown = fabScrollDown;
    this.inputContainer = inputContainer;
    this.ivReplyIcon = ivReplyIcon;
    this.progressBar = progressBar;
    this.recyclerViewOneChat = recyclerViewOneChat;
    this.replyPreviewContainer = replyPreviewContainer;
    this.replyTextContent = replyTextContent;
    this.textEmpty = textEmpty;
    this.textInputLayout = textInputLayout;
    this.textRecordingTimer = textRecordingTimer;
    this.topAppBarOneChat = topAppBarOneChat;
    this.tvReplyName = tvReplyName;
    this.tvReplyText = tvReplyText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OneChatBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent; the root stays detached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OneChatBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot false lets parent supply layout params without adding the view. The attach
    // happens below when requested, and a null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.one_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OneChatBinding bind(@NonNull View rootView) {
    int id;
    // The first lookup that returns null leaves this block, with id holding that lookup's id. If
    // both btnCancelReply and tvReplyText were missing, btnCancelReply is checked earlier and is
    // the one reported.
    missingId: {
      // findChildViewById searches below the root's children, so views nested in the app bar or
      // the input container are also found by id.
      id = R.id.AppBarLayout_one_chat;
      AppBarLayout AppBarLayoutOneChat = ViewBindings.findChildViewById(rootView, id);
      if (AppBarLayoutOneChat == null) {
        break missingId;
      }

      id = R.id.actionname;
      TextView actionname = ViewBindings.findChildViewById(rootView, id);
      if (actionname == null) {
        break missingId;
      }

      id = R.id.btnCancelReply;
      ImageView btnCancelReply = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelReply == null) {
        break missingId;
      }

      id = R.id.buttonAttach;
      MaterialButton buttonAttach = ViewBindings.findChildViewById(rootView, id);
      if (buttonAttach == null) {
        break missingId;
      }

      id = R.id.buttonSend;
      ImageView buttonSend = ViewBindings.findChildViewById(rootView, id);
      if (buttonSend == null) {
        break missingId;
      }

      id = R.id.buttonVoice;
      ImageButton buttonVoice = ViewBindings.findChildViewById(rootView, id);
      if (buttonVoice == null) {
        break missingId;
      }

      id = R.id.editTextMessage;
      TextInputEditText editTextMessage = ViewBindings.findChildViewById(rootView, id);
      if (editTextMessage == null) {
        break missingId;
      }

      id = R.id.fabScrollDown;
      FloatingActionButton fabScrollDown = ViewBindings.findChildViewById(rootView, id);
      if (fabScrollDown == null) {
        break missingId;
      }

      // The container and the views inside it are each required separately, so a layout that nests
      // them must still give each one its own id.
      id = R.id.inputContainer;
      ConstraintLayout inputContainer = ViewBindings.findChildViewById(rootView, id);
      if (inputContainer == null) {
        break missingId;
      }

      id = R.id.ivReplyIcon;
      ImageView ivReplyIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivReplyIcon == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The list is only located here; this class sets no adapter or layout manager on it.
      id = R.id.recyclerViewOneChat;
      RecyclerView recyclerViewOneChat = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewOneChat == null) {
        break missingId;
      }

      // The reply views are required even while hidden. The lookup depends on their presence in
      // the tree, not on their visibility.
      id = R.id.replyPreviewContainer;
      ConstraintLayout replyPreviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (replyPreviewContainer == null) {
        break missingId;
      }

      id = R.id.replyTextContent;
      LinearLayout replyTextContent = ViewBindings.findChildViewById(rootView, id);
      if (replyTextContent == null) {
        break missingId;
      }

      id = R.id.textEmpty;
      TextView textEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textEmpty == null) {
        break missingId;
      }

      id = R.id.textInputLayout;
      TextInputLayout textInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayout == null) {
        break missingId;
      }

      id = R.id.textRecordingTimer;
      TextView textRecordingTimer = ViewBindings.findChildViewById(rootView, id);
      if (textRecordingTimer == null) {
        break missingId;
      }

      id = R.id.topAppBar_one_chat;
      MaterialToolbar topAppBarOneChat = ViewBindings.findChildViewById(rootView, id);
      if (topAppBarOneChat == null) {
        break missingId;
      }

      id = R.id.tvReplyName;
      TextView tvReplyName = ViewBindings.findChildViewById(rootView, id);
      if (tvReplyName == null) {
        break missingId;
      }

      id = R.id.tvReplyText;
      TextView tvReplyText = ViewBindings.findChildViewById(rootView, id);
      if (tvReplyText == null) {
        break missingId;
      }

      // Arguments are positional and must match the constructor's order. Several share the
      // TextView or ImageView type, so a swap would compile and bind the wrong views.
      return new OneChatBinding((ConstraintLayout) rootView, AppBarLayoutOneChat, actionname,
          btnCancelReply, buttonAttach, buttonSend, buttonVoice, editTextMessage, fabScrollDown,
          inputContainer, ivReplyIcon, progressBar, recyclerViewOneChat, replyPreviewContainer,
          replyTextContent, textEmpty, textInputLayout, textRecordingTimer, topAppBarOneChat,
          tvReplyName, tvReplyText);
    }
    // Reached only through a break. The failing id's package:type/entry resource name is appended
    // to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
