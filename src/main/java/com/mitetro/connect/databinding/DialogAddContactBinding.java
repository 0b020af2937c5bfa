/*
 * Gives typed access to the three TextInputEditText fields addusercode, adduserid and addusername
 * in the dialog_add_contact layout, whose root is a LinearLayout. The inflate methods create the
 * layout and pass its root to bind. bind looks up each field in turn and returns a binding holding
 * all three, or throws at the first one it cannot find. Callers read the fields through the public
 * final references.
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

public final class DialogAddContactBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText addusercode;

  @NonNull
  public final TextInputEditText adduserid;

  @NonNull
  public final TextInputEditText addusername;

  private DialogAddContactBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText addusercode, @NonNull TextInputEditText adduserid,
      @NonNull TextInputEditText addusername) {
    this.rootView = rootView;
    this.addusercode = addusercode;
    this.adduserid = adduserid;
    this.addusername = addusername;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAddContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated against parent but not attached by the inflater; it is added by hand
    // only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_add_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAddContactBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block works as a single exit for failure: each break jumps past the return to
    // the throw, with id naming the field whose lookup failed.
    missingId: {
      id = R.id.addusercode;
      TextInputEditText addusercode = ViewBindings.findChildViewById(rootView, id);
      if (addusercode == null) {
        break missingId;
      }

      id = R.id.adduserid;
      TextInputEditText adduserid = ViewBindings.findChildViewById(rootView, id);
      if (adduserid == null) {
        break missingId;
      }

      id = R.id.addusername;
      TextInputEditText addusername = ViewBindings.findChildViewById(rootView, id);
      if (addusername == null) {
        break missingId;
      }

      // Reached only when all three lookups succeeded; the root must be a LinearLayout or the cast
      // throws.
      return new DialogAddContactBinding((LinearLayout) rootView, addusercode, adduserid,
          addusername);
    }
    // For example, if adduserid is missing, id was last set to R.id.adduserid, so the message ends
    // with that resource's name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
