/*
 * Holds typed references to the login layout's two TextInputEditText fields and the
 * TextInputLayouts around them, under a ConstraintLayout root. Both inflate overloads end in bind,
 * which can also take a tree that is already inflated. bind looks up each child by id and builds
 * the object only once all four are found; otherwise it throws a NullPointerException naming the
 * first absent id, so no partly filled binding exists.
 */
package com.mitetro.connect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mitetro.connect.R;

public final class LoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextInputEditText loginEmailSignip;

  @NonNull
  public final TextInputLayout loginEmailSignipBlock;

  @NonNull
  public final TextInputEditText loginPasswordSignin;

  @NonNull
  public final TextInputLayout loginPasswordSigninBlock;

  private LoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextInputEditText loginEmailSignip, @NonNull TextInputLayout loginEmailSignipBlock,
      @NonNull TextInputEditText loginPasswordSignin,
      @NonNull TextInputLayout loginPasswordSigninBlock) {
    this.rootView = rootView;
    this.loginEmailSignip = loginEmailSignip;
    this.loginEmailSignipBlock = loginEmailSignipBlock;
    this.loginPasswordSignin = loginPasswordSignin;
    this.loginPasswordSigninBlock = loginPasswordSigninBlock;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from one and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing attach as false still lets a non-null parent supply layout params for the root.
    // Adding the root to the parent happens below, and attachToParent true with a null parent
    // fails there.
    View root = inflater.inflate(R.layout.login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginBinding bind(@NonNull View rootView) {
    int id;
    // Each null lookup breaks out of this block at once, leaving id set to the failing id so the
    // error below can name it.
    missingId: {
      id = R.id.login_email_signip;
      TextInputEditText loginEmailSignip = ViewBindings.findChildViewById(rootView, id);
      if (loginEmailSignip == null) {
        break missingId;
      }

      id = R.id.login_email_signip_block;
      TextInputLayout loginEmailSignipBlock = ViewBindings.findChildViewById(rootView, id);
      if (loginEmailSignipBlock == null) {
        break missingId;
      }

      id = R.id.login_password_signin;
      TextInputEditText loginPasswordSignin = ViewBindings.findChildViewById(rootView, id);
      if (loginPasswordSignin == null) {
        break missingId;
      }

      id = R.id.login_password_signin_block;
      TextInputLayout loginPasswordSigninBlock = ViewBindings.findChildViewById(rootView, id);
      if (loginPasswordSigninBlock == null) {
        break missingId;
      }

      // The cast needs the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException.
      return new LoginBinding((ConstraintLayout) rootView, loginEmailSignip, loginEmailSignipBlock,
          loginPasswordSignin, loginPasswordSigninBlock);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
