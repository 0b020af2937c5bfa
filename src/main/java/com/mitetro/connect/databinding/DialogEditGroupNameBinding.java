/*
 * Gives typed access to the single TextInputEditText editGroupName in the dialog_edit_group_name
 * layout, whose root must be a LinearLayout. inflate builds the layout and passes its root to
 * bind. bind finds editGroupName and wraps it with the root, or throws when it is absent. Callers
 * then read the field directly and get the root from getRoot.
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

public final class DialogEditGroupNameBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText editGroupName;

  private DialogEditGroupNameBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText editGroupName) {
    this.rootView = rootView;
    this.editGroupName = editGroupName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditGroupNameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditGroupNameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater size the root for that container, while the false flag
    // keeps the root unattached until the explicit addView below.
    View root = inflater.inflate(R.layout.dialog_edit_group_name, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditGroupNameBinding bind(@NonNull View rootView) {
    int id;
    // A break from this block skips the return, so the throw below runs only when editGroupName
    // was not found.
    missingId: {
      id = R.id.editGroupName;
      TextInputEditText editGroupName = ViewBindings.findChildViewById(rootView, id);
      if (editGroupName == null) {
        break missingId;
      }

      return new DialogEditGroupNameBinding((LinearLayout) rootView, editGroupName);
    }
    // For example, a root without editGroupName gives a message ending in the name of that id, as
    // resolved by getResourceName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
