/*
 * Gives typed access to the title text and participant list inside the
 * bottom_sheet_view_participant_in_chat layout, whose root must be a LinearLayout. Both inflate
 * methods create the layout and hand its root to bind, and bind can also be called on a root that
 * is already inflated. bind looks up each required child by id and either returns a fully
 * populated instance or throws, so callers never see a binding with a missing view.
 */
package com.mitetro.connect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mitetro.connect.R;

public final class BottomSheetViewParticipantInChatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerViewParticipants;

  @NonNull
  public final TextView tvTitle;

  private BottomSheetViewParticipantInChatBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView recyclerViewParticipants, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.recyclerViewParticipants = recyclerViewParticipants;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetViewParticipantInChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetViewParticipantInChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build the root's layout parameters from parent
    // without attaching it, so bind always receives the layout root itself; with attachToParent
    // true, parent must be non-null.
    View root = inflater.inflate(R.layout.bottom_sheet_view_participant_in_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetViewParticipantInChatBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before searching, so a break leaves id set to the first view that
    // was not found.
    missingId: {
      id = R.id.recyclerViewParticipants;
      RecyclerView recyclerViewParticipants = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewParticipants == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new BottomSheetViewParticipantInChatBinding((LinearLayout) rootView,
          recyclerViewParticipants, tvTitle);
    }
    // getResourceName turns the numeric id into a readable name of the form package:id/tvTitle for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
