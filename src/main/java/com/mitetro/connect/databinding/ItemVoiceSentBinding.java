/*
 * Gives typed access to the views of the item_voice_sent layout: bubble, status image, a file row
 * with an action button, a seek bar, a guideline, a nested quote preview and four text views.
 * inflate creates the layout and passes its root to bind; bind also accepts a root inflated
 * elsewhere. bind looks up all eleven children by id in a fixed order, wraps the quote child in a
 * LayoutQuotePreviewBinding, and constructs the instance only if every lookup succeeds. Otherwise
 * it throws with the id of the first absent view, so no field here is left null.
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

public final class ItemVoiceSentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bubbleLayout;

  /**
   * Must be an ImageButton in the layout, because the lookup result is cast to that type.
   */
  @NonNull
  public final ImageButton buttonFileAction;

  @NonNull
  public final LinearLayout fileContainer;

  /**
   * Held like any other child; a Guideline is a view, so its id must be present for binding to
   * succeed.
   */
  @NonNull
  public final Guideline guidelineMax;

  /**
   * Takes the place the avatar has in the received layout; the lookup requires an ImageView with
   * id imageStatus.
   */
  @NonNull
  public final ImageView imageStatus;

  /**
   * Separate binding over the replyQuoteLayout child, whose inner views are checked by
   * LayoutQuotePreviewBinding.bind.
   */
  @NonNull
  public final LayoutQuotePreviewBinding replyQuoteLayout;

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

  private ItemVoiceSentBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bubbleLayout, @NonNull ImageButton buttonFileAction,
      @NonNull LinearLayout fileContainer, @NonNull Guideline guidelineMax,
      @NonNull ImageView imageStatus, @NonNull LayoutQuotePreviewBinding replyQuoteLayout,
      @NonNull SeekBar seekBar, @NonNull TextView textDuration, @NonNull TextView textMessage,
      @NonNull TextView textSenderName, @NonNull TextView textTime) {
    this.rootView = rootView;
    this.bubbleLayout = bubbleLayout;
    this.buttonFileAction = buttonFileAction;
    this.fileContainer = fileContainer;
    this.guidelineMax = guidelineMax;
    this.imageStatus = imageStatus;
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
  public static ItemVoiceSentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is detached and gets no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVoiceSentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; false prevents attaching, which addView then does.
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.item_voice_sent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVoiceSentBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // id is set before every lookup, so after a break it names the view that was not found;
    // lookups run from bubbleLayout down to textTime.
    missingId: {
      id = R.id.bubbleLayout;
      ConstraintLayout bubbleLayout = ViewBindings.findChildViewById(rootView, id);
      if (bubbleLayout == null) {
        break missingId;
      }

      id = R.id.buttonFileAction;
      // The result is cast to ImageButton on assignment; a view of another type under this id
      // throws ClassCastException rather than breaking out.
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
      Guideline guidelineMax = ViewBindings.findChildViewById(rootView, id);
      if (guidelineMax == null) {
        break missingId;
      }

      id = R.id.imageStatus;
      ImageView imageStatus = ViewBindings.findChildViewById(rootView, id);
      if (imageStatus == null) {
        break missingId;
      }

      id = R.id.replyQuoteLayout;
      View replyQuoteLayout = ViewBindings.findChildViewById(rootView, id);
      if (replyQuoteLayout == null) {
        break missingId;
      }
      // Binding the nested preview here means any view missing inside it throws before seekBar and
      // the remaining children are looked up.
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

      // Reached only when all eleven children exist; the root must itself be a ConstraintLayout
      // for the cast.
      return new ItemVoiceSentBinding((ConstraintLayout) rootView, bubbleLayout, buttonFileAction,
          fileContainer, guidelineMax, imageStatus, binding_replyQuoteLayout, seekBar, textDuration,
          textMessage, textSenderName, textTime);
    }
    // The full resource name of the missing id is placed into the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
