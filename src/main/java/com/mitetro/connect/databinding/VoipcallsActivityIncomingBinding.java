/*
 * Binds the incoming-call layout, a ConstraintLayout root with three image buttons, an avatar
 * image and three text views. Either inflate method inflates that layout and passes the root to
 * bind. bind resolves the seven children by id, stops at the first that is missing, and otherwise
 * hands all of them to the private constructor. Nothing here attaches listeners or sets content,
 * so an instance is only a set of final references into one view tree.
 */
package com.mitetro.connect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mitetro.connect.R;

public final class VoipcallsActivityIncomingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton voipcallsBtnAnswer;

  @NonNull
  public final ImageButton voipcallsBtnGrantPermissions;

  @NonNull
  public final ImageButton voipcallsBtnReject;

  @NonNull
  public final TextView voipcallsIncomingCallType;

  @NonNull
  public final ImageView voipcallsIncomingCallerAvatar;

  @NonNull
  public final TextView voipcallsIncomingCallerName;

  @NonNull
  public final TextView voipcallsPermissionHint;

  private VoipcallsActivityIncomingBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton voipcallsBtnAnswer,
      @NonNull ImageButton voipcallsBtnGrantPermissions,
      @NonNull ImageButton voipcallsBtnReject,
      @NonNull TextView voipcallsIncomingCallType,
      @NonNull ImageView voipcallsIncomingCallerAvatar,
      @NonNull TextView voipcallsIncomingCallerName, @NonNull TextView voipcallsPermissionHint) {
    this.rootView = rootView;
    this.voipcallsBtnAnswer = voipcallsBtnAnswer;
    this.voipcallsBtnGrantPermissions = voipcallsBtnGrantPermissions;
    this.voipcallsBtnReject = voipcallsBtnReject;
    this.voipcallsIncomingCallType = voipcallsIncomingCallType;
    this.voipcallsIncomingCallerAvatar = voipcallsIncomingCallerAvatar;
    this.voipcallsIncomingCallerName = voipcallsIncomingCallerName;
    this.voipcallsPermissionHint = voipcallsPermissionHint;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VoipcallsActivityIncomingBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root is neither attached nor sized by a container's layout parameters until
    // the caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoipcallsActivityIncomingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the call yields the new root, which bind must receive. When
    // attachToParent is true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.voipcalls_activity_incoming, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoipcallsActivityIncomingBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Lookups run in the order listed; with the answer button present but the grant-permissions
    // button missing, id is left at the second id and the last five are skipped.
    missingId: {
      id = R.id.voipcalls_btn_answer;
      ImageButton voipcallsBtnAnswer = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsBtnAnswer == null) {
        break missingId;
      }

      id = R.id.voipcalls_btn_grant_permissions;
      ImageButton voipcallsBtnGrantPermissions = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsBtnGrantPermissions == null) {
        break missingId;
      }

      id = R.id.voipcalls_btn_reject;
      ImageButton voipcallsBtnReject = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsBtnReject == null) {
        break missingId;
      }

      id = R.id.voipcalls_incoming_call_type;
      TextView voipcallsIncomingCallType = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsIncomingCallType == null) {
        break missingId;
      }

      id = R.id.voipcalls_incoming_caller_avatar;
      ImageView voipcallsIncomingCallerAvatar = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsIncomingCallerAvatar == null) {
        break missingId;
      }

      id = R.id.voipcalls_incoming_caller_name;
      TextView voipcallsIncomingCallerName = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsIncomingCallerName == null) {
        break missingId;
      }

      id = R.id.voipcalls_permission_hint;
      TextView voipcallsPermissionHint = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsPermissionHint == null) {
        break missingId;
      }

      // The root must itself be a ConstraintLayout; another type throws ClassCastException here
      // after all seven checks passed.
      return new VoipcallsActivityIncomingBinding((ConstraintLayout) rootView, voipcallsBtnAnswer,
          voipcallsBtnGrantPermissions, voipcallsBtnReject, voipcallsIncomingCallType,
          voipcallsIncomingCallerAvatar, voipcallsIncomingCallerName, voipcallsPermissionHint);
    }
    // The stored id is turned into its full resource name, so the NullPointerException message
    // points to the layout entry that lacks a view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
