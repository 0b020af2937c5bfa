/*
 * Binds the audio-selection dialog layout: a LinearLayout root holding five MaterialButtons.
 * inflate builds the tree and calls bind, which finds the buttons by id, throws on the first one
 * missing and otherwise constructs the binding. Only references are kept; no click handling is set
 * here.
 */
package com.mitetro.connect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.mitetro.connect.R;

public final class VoipcallsDialogSelectAudioBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton voipcallsOptionBluetooth;

  @NonNull
  public final MaterialButton voipcallsOptionCancel;

  @NonNull
  public final MaterialButton voipcallsOptionEarpiece;

  @NonNull
  public final MaterialButton voipcallsOptionSpeaker;

  @NonNull
  public final MaterialButton voipcallsOptionWired;

  /**
   * Parameter order follows bind's lookups; since all five buttons share one type, a reordered
   * argument would compile and silently bind the wrong button to a field.
   */
  private VoipcallsDialogSelectAudioBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton voipcallsOptionBluetooth,
      @NonNull MaterialButton voipcallsOptionCancel,
      @NonNull MaterialButton voipcallsOptionEarpiece,
      @NonNull MaterialButton voipcallsOptionSpeaker,
      @NonNull MaterialButton voipcallsOptionWired) {
    this.rootView = rootView;
    this.voipcallsOptionBluetooth = voipcallsOptionBluetooth;
    this.voipcallsOptionCancel = voipcallsOptionCancel;
    this.voipcallsOptionEarpiece = voipcallsOptionEarpiece;
    this.voipcallsOptionSpeaker = voipcallsOptionSpeaker;
    this.voipcallsOptionWired = voipcallsOptionWired;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VoipcallsDialogSelectAudioBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root unattached and without layout parameters from a parent; the caller must
    // place it, for instance as a dialog's content view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoipcallsDialogSelectAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returning the inflated root relies on attachToRoot being false; with true, inflate would
    // return parent. A null parent with attachToParent true makes addView throw
    // NullPointerException.
    View root = inflater.inflate(R.layout.voipcalls_dialog_select_audio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoipcallsDialogSelectAudioBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // The five lookups run in id order; if bluetooth and cancel exist but earpiece does not, id
    // holds the earpiece id when the block is left.
    missingId: {
      id = R.id.voipcalls_option_bluetooth;
      MaterialButton voipcallsOptionBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsOptionBluetooth == null) {
        break missingId;
      }

      id = R.id.voipcalls_option_cancel;
      MaterialButton voipcallsOptionCancel = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsOptionCancel == null) {
        break missingId;
      }

      id = R.id.voipcalls_option_earpiece;
      MaterialButton voipcallsOptionEarpiece = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsOptionEarpiece == null) {
        break missingId;
      }

      id = R.id.voipcalls_option_speaker;
      MaterialButton voipcallsOptionSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsOptionSpeaker == null) {
        break missingId;
      }

      id = R.id.voipcalls_option_wired;
      MaterialButton voipcallsOptionWired = ViewBindings.findChildViewById(rootView, id);
      if (voipcallsOptionWired == null) {
        break missingId;
      }

      // Runs only when all five buttons were found; a root that is not a LinearLayout fails with
      // ClassCastException.
      return new VoipcallsDialogSelectAudioBinding((LinearLayout) rootView,
          voipcallsOptionBluetooth, voipcallsOptionCancel, voipcallsOptionEarpiece,
          voipcallsOptionSpeaker, voipcallsOptionWired);
    }
    // Converts the first missing id to its package-qualified resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
