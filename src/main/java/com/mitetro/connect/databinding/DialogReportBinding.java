/*
 * Gives typed access to the TextInputEditText report_text in the dialog_report layout, whose root
 * must be a LinearLayout. inflate creates the layout and sends the root to bind, which finds
 * report_text and returns a binding. If the field is missing, bind throws instead of returning a
 * partial binding.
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

import com.google.android.material.textfield.TextInputEditText;
import com.mitetro.connect.R;

public final class DialogReportBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText reportText;

  private DialogReportBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText reportText) {
    this.rootView = rootView;
    this.reportText = reportText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogReportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach set to false yields the root view itself, so bind can
    // search inside it; a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_report, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogReportBinding bind(@NonNull View rootView) {
    int id;
    // The id is assigned before the search so the failure path below knows which view to name.
    missingId: {
      id = R.id.report_text;
      TextInputEditText reportText = ViewBindings.findChildViewById(rootView, id);
      if (reportText == null) {
        break missingId;
      }

      return new DialogReportBinding((LinearLayout) rootView, reportText);
    }
    // getResourceName expands the numeric id into a readable name such as package:id/report_text
    // for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
