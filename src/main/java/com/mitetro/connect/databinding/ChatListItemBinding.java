/*
 * Gives typed access to the eight child views of the chat_list_item layout: three image views,
 * four text views and divider5. inflate creates the layout and passes its root to bind, which
 * finds each child in a fixed order. bind builds the instance only when all eight are present;
 * otherwise it throws an exception naming the first missing id. The root and children are held in
 * final fields, so one instance always refers to one inflated layout.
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

public final class ChatListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View divider5;

  @NonNull
  public final ImageView iconPinned;

  @NonNull
  public final ImageView imageAvatar;

  @NonNull
  public final ImageView imageOnlineStatus;

  @NonNull
  public final TextView textChatName;

  @NonNull
  public final TextView textLastMessage;

  @NonNull
  public final TextView textLastTimestamp;

  @NonNull
  public final TextView textUnreadCount;

  private ChatListItemBinding(@NonNull ConstraintLayout rootView, @NonNull View divider5,
      @NonNull ImageView iconPinned, @NonNull ImageView imageAvatar,
      @NonNull ImageView imageOnlineStatus, @NonNull TextView textChatName,
      @NonNull TextView textLastMessage, @NonNull TextView textLastTimestamp,
      @NonNull TextView textUnreadCount) {
    this.rootView = rootView;
    this.divider5 = divider5;
    this.iconPinned = iconPinned;
    this.imageAvatar = imageAvatar;
    this.imageOnlineStatus = imageOnlineStatus;
    this.textChatName = textChatName;
    this.textLastMessage = textLastMessage;
    this.textLastTimestamp = textLastTimestamp;
    this.textUnreadCount = textUnreadCount;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater has no container to create layout parameters for the root, so
    // layout_ attributes on the root element are not applied; use the three-argument form with the
    // real parent when those matter.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chat_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatListItemBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in the order below, and the first null breaks out at once, so when several
    // views are missing only the earliest in this order is reported.
    missingId: {
      id = R.id.divider5;
      View divider5 = ViewBindings.findChildViewById(rootView, id);
      if (divider5 == null) {
        break missingId;
      }

      id = R.id.iconPinned;
      ImageView iconPinned = ViewBindings.findChildViewById(rootView, id);
      if (iconPinned == null) {
        break missingId;
      }

      id = R.id.imageAvatar;
      ImageView imageAvatar = ViewBindings.findChildViewById(rootView, id);
      if (imageAvatar == null) {
        break missingId;
      }

      id = R.id.imageOnlineStatus;
      ImageView imageOnlineStatus = ViewBindings.findChildViewById(rootView, id);
      if (imageOnlineStatus == null) {
        break missingId;
      }

      id = R.id.textChatName;
      TextView textChatName = ViewBindings.findChildViewById(rootView, id);
      if (textChatName == null) {
        break missingId;
      }

      id = R.id.textLastMessage;
      TextView textLastMessage = ViewBindings.findChildViewById(rootView, id);
      if (textLastMessage == null) {
        break missingId;
      }

      id = R.id.textLastTimestamp;
      TextView textLastTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (textLastTimestamp == null) {
        break missingId;
      }

      id = R.id.textUnreadCount;
      TextView textUnreadCount = ViewBindings.findChildViewById(rootView, id);
      if (textUnreadCount == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException here instead of the missing-view exception.
      return new ChatListItemBinding((ConstraintLayout) rootView, divider5, iconPinned, imageAvatar,
          imageOnlineStatus, textChatName, textLastMessage, textLastTimestamp, textUnreadCount);
    }
    // Reached only through a break, with id still holding the failed lookup; for example, if
    // textChatName is absent but the four views checked before it exist, the message names
    // textChatName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
