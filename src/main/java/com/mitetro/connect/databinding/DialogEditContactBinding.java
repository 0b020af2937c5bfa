/*
 * Gives typed access to the single TextInputEditText editName in the dialog_edit_contact layout,
 * whose root is a LinearLayout. The inflate methods create the layout and hand the root to bind,
 * which returns a binding only if editName is found. Otherwise it throws a NullPointerException
 * naming that id.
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

public final class DialogEditContactBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText editName;

  private DialogEditContactBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText editName) {
    this.rootView = rootView;
    this.editName = editName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is not asked to attach, so the returned view is the layout root; attaching
    // happens afterwards only when requested, and then parent must be non-null.
    View root = inflater.inflate(R.layout.dialog_edit_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditContactBinding bind(@NonNull View rootView) {
    int id;
    // With one required child, any failure here is always reported as editName.
    missingId: {
      id = R.id.editName;
      TextInputEditText editName = ViewBindings.findChildViewById(rootView, id);
      if (editName == null) {
        break missingId;
      }

      return new DialogEditContactBinding((LinearLayout) rootView, editName);
    }
    // The resource name is looked up through the root's Resources, so the id must belong to the
    // app's resources for this call to succeed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
