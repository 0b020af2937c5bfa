/*
 * Binds the call screen's ConstraintLayout to eighteen typed views: text labels, image buttons,
 * floating action buttons, an avatar image, two nested ConstraintLayouts and two WebRTC
 * SurfaceViewRenderer video surfaces. inflate builds the tree and delegates to bind. bind resolves
 * every view by id in a fixed order and builds the instance only when none is missing. The class
 * only stores references; it sets no listeners, text or renderer state.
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mitetro.connect.R;

import org.webrtc.SurfaceViewRenderer;

public final class VoipcallsActivityCallBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every field is public final and set once by the constructor, so callers can read the views
   * directly but cannot swap them for others.
   */
  @NonNull
  public final TextView voipcallsBitrateTxt;

  @NonNull
  public final ImageButton voipcallsBtnEndCall;

  @NonNull
  public final ImageButton voipcallsBtnMute;

  @NonNull
  public final ImageButton voipcallsBtnSpeaker;

  @NonNull
  public final TextView voipcallsCallDuration;

  @NonNull
  public final ConstraintLayout voipcallsCallInfoLayout;

  @NonNull
  public final TextView voipcallsCallStatus;

  @NonNull
  public final ImageView voipcallsCallerAvatar;

  @NonNull
  public final TextView voipcallsCallerName;

  @NonNull
  public final ConstraintLayout voipcallsControlsLayout;

  @NonNull
  public final FloatingActionButton voipcallsFabSdHd;

  @NonNull
  public final FloatingActionButton voipcallsFabSettings;

  @NonNull
  public final FloatingActionButton voipcallsFabSwitchCamera;

  @NonNull
  public final FloatingActionButton voipcallsFabToggleVideo;

  /**
   * A WebRTC renderer held as a plain reference; nothing here initialises or releases it.
   */
  @NonNull
  public final SurfaceViewRenderer voipcallsLocalVideoView;

  @NonNull
  public final TextView voipcallsRemoteMicStatus;

  @NonNull
  public final SurfaceViewRenderer voipcallsRemoteVideoView;

  @NonNull
  public final TextView voipcallsTimerTxt;

  /**
   * Private and reached only from bind, after each argument has passed a null check. The parameter
   * order must match the call at the end of bind exactly, since several neighbouring parameters
   * share a type and a swap would still compile.
   */
  private VoipcallsActivityCallBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView voipcallsBitrateTxt, @NonNull ImageButton voipcallsBtnEndCall,
      @NonNull ImageButton voipcallsBtnMute, @NonNull ImageButton voipcallsBtnSpeaker,
      @NonNull TextView voipcallsCallDuration, @NonNull ConstraintLayout voipcallsCallInfoLayout,
      @NonNull TextView voipcallsCallStatus, @NonNull ImageView voipcallsCallerAvatar,
      @NonNull TextView voipcallsCallerName, @NonNull ConstraintLayout voipcallsControlsLayout,
      @NonNull FloatingActionButton voipcallsFabSdHd,
      @NonNull FloatingActionButton voipcallsFabSettings,
      @NonNull FloatingActionButton voipcallsFabSwitchCamera,
      @NonNull FloatingActionButton voipcallsFabToggleVideo,
      @NonNull SurfaceViewRenderer voipcallsLocalVideoView,
      @NonNull TextView voipcallsRemoteMicStatus,
      @NonNull SurfaceViewRenderer voipcallsRemoteVideoView, @NonNull TextView voipcallsTimerTxt) {
    this.rootView = rootView;
    this.voipcallsBitrateTxt = voipcallsBitrateTxt;
    this.voipcallsBtnEndCall = voipcallsBtnEndCall;
    this.voipcallsBtnMute = voipcallsBtnMute;
    this.voipcallsBtnSpeaker = voipcallsBtnSpeaker;
    this.voipcallsCallDuration = voipcallsCallDuration;
    this.voipcallsCallInfoLayout = voipcallsCallInfoLayout;
    this.voipcallsCallStatus = voipcallsCallStatus;
    this.voipcallsCallerAvatar = voipcallsCallerAvatar;
    this.voipcallsCallerName = voipcallsCallerName;
    this.voipcallsControlsLayout = voipcallsControlsLayout;
    this.voipcallsFabSdHd = voipcallsFabSdHd;
    this.voipcallsFabSettings = voipcallsFabSettings;
    this.voipcallsFabSwitchCamera = voipcallsFabSwitchCamera;
    this.voipcallsFabToggleVideo = voipcallsFabToggleVideo;
    this.voipcallsLocalVideoView = voipcallsLocalVideoView;
    this.voipcallsRemoteMicStatus = voipcallsRemoteMicStatus;
    this.voipcallsRemoteVideoView = voipcallsRemoteVideoView;
    this.voipcallsTimerTxt = voipcallsTimerTxt;
  }

  /**
   * Returns the ConstraintLayout given to bind, typed more narrowly than the View that ViewBinding
   * declares, so callers need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VoipcallsActivityCallBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root keeps default layout parameters and is not attached;
    // the caller sets it as content or adds it itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoipcallsActivityCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching, so inflate returns the inflated root, not parent; bind
    // depends on receiving that root. A null parent with attachToParent true fails on addView with
    // NullPointerException.
    View root = inflater.inflate(R.layout.voipcalls_activity_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoipcallsActivityCallBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Because checks follow this order, the reported id is the earliest missing one. If both the
    // mute button and the timer text are absent, the mute button's id is named and the lookups
    // after it never run.
    missingId: {
      id = R.id.voipcalls_bitrate_txt;
      TextView voipcallsBitrateTxt = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsBitrateTxt == null) {
        break missingId;
      }

      id = R.id.voipcalls_btn_end_call;
      ImageButton voipcallsBtnEndCall = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsBtnEndCall == null) {
        break missingId;
      }

      id = R.id.voipcalls_btn_mute;
      ImageButton voipcallsBtnMute = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsBtnMute == null) {
        break missingId;
      }

      id = R.id.voipcalls_btn_speaker;
      ImageButton voipcallsBtnSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsBtnSpeaker == null) {
        break missingId;
      }

      id = R.id.voipcalls_call_duration;
      TextView voipcallsCallDuration = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsCallDuration == null) {
        break missingId;
      }

      id = R.id.voipcalls_call_info_layout;
      // findChildViewById searches beneath the root's children too, so views nested inside this
      // container are found from the root as well; the binding does not record which view sits in
      // which container.
      ConstraintLayout voipcallsCallInfoLayout = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsCallInfoLayout == null) {
        break missingId;
      }

      id = R.id.voipcalls_call_status;
      TextView voipcallsCallStatus = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsCallStatus == null) {
        break missingId;
      }

      id = R.id.voipcalls_caller_avatar;
      ImageView voipcallsCallerAvatar = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsCallerAvatar == null) {
        break missingId;
      }

      id = R.id.voipcalls_caller_name;
      TextView voipcallsCallerName = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsCallerName == null) {
        break missingId;
      }

      id = R.id.voipcalls_controls_layout;
      ConstraintLayout voipcallsControlsLayout = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsControlsLayout == null) {
        break missingId;
      }

      id = R.id.voipcalls_fab_sd_hd;
      FloatingActionButton voipcallsFabSdHd = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsFabSdHd == null) {
        break missingId;
      }

      id = R.id.voipcalls_fab_settings;
      FloatingActionButton voipcallsFabSettings = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsFabSettings == null) {
        break missingId;
      }

      id = R.id.voipcalls_fab_switch_camera;
      FloatingActionButton voipcallsFabSwitchCamera = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsFabSwitchCamera == null) {
        break missingId;
      }

      id = R.id.voipcalls_fab_toggle_video;
      FloatingActionButton voipcallsFabToggleVideo = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsFabToggleVideo == null) {
        break missingId;
      }

      id = R.id.voipcalls_local_video_view;
      // The local is typed as SurfaceViewRenderer; if the layout put a different view type under
      // this id, the assignment would fail with ClassCastException rather than break out.
      SurfaceViewRenderer voipcallsLocalVideoView = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsLocalVideoView == null) {
        break missingId;
      }

      id = R.id.voipcalls_remote_mic_status;
      TextView voipcallsRemoteMicStatus = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsRemoteMicStatus == null) {
        break missingId;
      }

      id = R.id.voipcalls_remote_video_view;
      SurfaceViewRenderer voipcallsRemoteVideoView = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsRemoteVideoView == null) {
        break missingId;
      }

      id = R.id.voipcalls_timer_txt;
      TextView voipcallsTimerTxt = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsTimerTxt == null) {
        break missingId;
      }

      // Runs only once all eighteen lookups succeed; the cast needs the root itself to be a
      // ConstraintLayout, or ClassCastException is thrown.
      return new VoipcallsActivityCallBinding((ConstraintLayout) rootView, voipcallsBitrateTxt,
          voipcallsBtnEndCall, voipcallsBtnMute, voipcallsBtnSpeaker, voipcallsCallDuration,
          voipcallsCallInfoLayout, voipcallsCallStatus, voipcallsCallerAvatar, voipcallsCallerName,
          voipcallsControlsLayout, voipcallsFabSdHd, voipcallsFabSettings, voipcallsFabSwitchCamera,
          voipcallsFabToggleVideo, voipcallsLocalVideoView, voipcallsRemoteMicStatus,
          voipcallsRemoteVideoView, voipcallsTimerTxt);
    }
    // Reached only by a break: getResourceName maps the remembered int id to its package-qualified
    // name, and the failure surfaces as a NullPointerException carrying it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
