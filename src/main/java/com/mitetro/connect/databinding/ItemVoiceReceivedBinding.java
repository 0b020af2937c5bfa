/*
 * Gives typed access to the views of the item_voice_received layout: bubble, avatar, a file row
 * with an action button, a seek bar, a guideline, a nested quote preview and four text views.
 * inflate builds the layout and forwards its root to bind; bind can also be given a root inflated
 * elsewhere. bind resolves all eleven children by id in a fixed order, wraps the quote child in a
 * LayoutQuotePreviewBinding, and constructs the instance only when every one is present. The first
 * absent view stops binding with an exception naming its id, so none of these fields is ever null.
 */
package com.mitetro.connect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mitetro.connect.R;

public final class ItemVoiceReceivedBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bubbleLayout;

  /**
   * Typed as ImageButton, so the layout's view with this id must be an ImageButton or binding
   * throws ClassCastException.
   */
  @NonNull
  public final ImageButton buttonFileAction;

  @NonNull
  public final LinearLayout fileContainer;

  /**
   * A Guideline is a view in the hierarchy, so it is looked up and required like every other
   * child.
   */
  @NonNull
  public final Guideline guidelineMax;

  @NonNull
  public final ImageView imageAvatar;

  /**
   * Built from the replyQuoteLayout child by LayoutQuotePreviewBinding.bind, which also requires
   * that child to be a ConstraintLayout.
   */
  @NonNull
  public final LayoutQuotePreviewBinding replyQuoteLayout;

  /**
   * Only the SeekBar reference is held; no listener or range is set here.
   */
  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView textDuration;

  @NonNull
  public final TextView textMessage;

  @NonNull
  public final TextView textSenderName;

  @NonNull
  public final TextView textTime;

  private ItemVoiceReceivedBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bubbleLayout, @NonNull ImageButton buttonFileAction,
      @NonNull LinearLayout fileContainer, @NonNull Guideline guidelineMax,
      @NonNull ImageView imageAvatar, @NonNull LayoutQuotePreviewBinding replyQuoteLayout,
      @NonNull SeekBar seekBar, @NonNull TextView textDuration, @NonNull TextView textMessage,
      @NonNull TextView textSenderName, @NonNull TextView textTime) {
    this.rootView = rootView;
    this.bubbleLayout = bubbleLayout;
    this.buttonFileAction = buttonFileAction;
    this.fileContainer = fileContainer;
    this.guidelineMax = guidelineMax;
    this.imageAvatar = imageAvatar;
    this.replyQuoteLayout = replyQuoteLayout;
    this.seekBar = seekBar;
    this.textDuration = textDuration;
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
  public static ItemVoiceReceivedBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root receives no parent-derived layout params and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVoiceReceivedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Supplying parent with false gives layout params from the parent without attaching;
    // attachment is left to addView, which fails on a null parent if attachToParent is true.
    View root = inflater.inflate(R.layout.item_voice_received, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVoiceReceivedBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // The order of lookups decides which id is reported when more than one view is missing:
    // bubbleLayout first, textTime last.
    missingId: {
      id = R.id.bubbleLayout;
      ConstraintLayout bubbleLayout = ViewBindings.findChildViewById(rootView, id);
      if (bubbleLayout == null) {
        break missingId;
      }

      id = R.id.buttonFileAction;
      // The generic lookup is cast on assignment, so a view with this id of another type throws
      // ClassCastException here instead of the missing-view error.
      ImageButton buttonFileAction = ViewBindings.findChildViewById(rootView, id);
      if (buttonFileAction == null) {
        break missingId;
      }

      id = R.id.fileContainer;
      LinearLayout fileContainer = ViewBindings.findChildViewById(rootView, id);
      if (fileContainer == null) {
        break missingId;
      }

      id = R.id.guidelineMax;
      // Guidelines are found through the same id lookup, so removing the guideline from the layout
      // makes binding fail.
      Guideline guidelineMax = ViewBindings.findChildViewById(rootView, id);
      if (guidelineMax == null) {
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
      // Binding the preview here means a missing inner quote view throws from
      // LayoutQuotePreviewBinding.bind before seekBar and the later children are checked.
      LayoutQuotePreviewBinding binding_replyQuoteLayout = LayoutQuotePreviewBinding.bind(replyQuoteLayout);

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.textDuration;
      TextView textDuration = ViewBindings.findChildViewById(rootView, id);
      if (textDuration == null) {
        break missingId;
      }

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

      // Reached only after all eleven lookups succeed; the cast requires the root itself to be a
      // ConstraintLayout.
      return new ItemVoiceReceivedBinding((ConstraintLayout) rootView, bubbleLayout,
          buttonFileAction, fileContainer, guidelineMax, imageAvatar, binding_replyQuoteLayout,
          seekBar, textDuration, textMessage, textSenderName, textTime);
    }
    // The id left by the break is turned into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
