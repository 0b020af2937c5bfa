/*
 * Gathers typed references to the views of the logo layout under a ConstraintLayout root: four
 * CardViews, six MaterialButtons, a MaterialCheckBox, several ImageViews and TextViews, two inner
 * ConstraintLayouts, and four TextInputEditTexts, each with its TextInputLayout. Callers get an
 * instance either from inflate or by calling bind on an existing tree. bind checks the ids one
 * after another in a fixed order and calls the private constructor only after every lookup has
 * returned a view. The first missing view stops the search and raises a NullPointerException
 * carrying that view's resource name.
 */
package com.mitetro.connect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mitetro.connect.R;

public final class LogoBinding implements ViewBinding {
  /**
   * The inflated or supplied root; getRoot returns it, and it is the same object as the main
   * field.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The four CardView blocks are plain references, and nothing in this class changes their
   * visibility or state.
   */
  @NonNull
  public final CardView blockButtons;

  @NonNull
  public final CardView blockLogin;

  @NonNull
  public final CardView blockRecover;

  @NonNull
  public final CardView blockReg;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final MaterialButton btnRecover;

  @NonNull
  public final MaterialButton btnRegister;

  /**
   * The btn-prefixed and button-prefixed buttons are all required, and bind treats each as a
   * separate id with no link between them.
   */
  @NonNull
  public final MaterialButton buttonlogin;

  @NonNull
  public final MaterialButton buttonpassrec;

  @NonNull
  public final MaterialButton buttonreg;

  @NonNull
  public final MaterialCheckBox checkboxPrivacyPolicy;

  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final ConstraintLayout constraintLayout2;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ImageView ivBackLogin;

  @NonNull
  public final ImageView ivBackRecover;

  @NonNull
  public final ImageView ivBackReg;

  @NonNull
  public final TextView linkPrivacyPolicy;

  /**
   * These four login fields use the same ids that LoginBinding requires, so this layout must also
   * contain views with those ids for bind to succeed.
   */
  @NonNull
  public final TextInputEditText loginEmailSignip;

  @NonNull
  public final TextInputLayout loginEmailSignipBlock;

  @NonNull
  public final TextInputEditText loginPasswordSignin;

  @NonNull
  public final TextInputLayout loginPasswordSigninBlock;

  /**
   * Refers to the root view itself rather than to a child. bind fills it by casting rootView, so
   * it cannot fail the id lookup.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final TextInputEditText onrecoverEmail;

  @NonNull
  public final TextInputLayout onrecoverEmailBlock;

  @NonNull
  public final TextInputEditText regEmailSignup;

  @NonNull
  public final TextInputLayout regEmailSignupBlock;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView titleLogin;

  @NonNull
  public final TextView titleRecover;

  @NonNull
  public final TextView titleRegistration;

  private LogoBinding(@NonNull ConstraintLayout rootView, @NonNull CardView blockButtons,
      @NonNull CardView blockLogin, @NonNull CardView blockRecover, @NonNull CardView blockReg,
      @NonNull MaterialButton btnLogin, @NonNull MaterialButton btnRecover,
      @NonNull MaterialButton btnRegister, @NonNull MaterialButton buttonlogin,
      @NonNull MaterialButton buttonpassrec, @NonNull MaterialButton buttonreg,
      @NonNull MaterialCheckBox checkboxPrivacyPolicy,
      @NonNull ConstraintLayout constraintLayout, @NonNull ConstraintLayout constraintLayout2,
      @NonNull ImageView imageView, @NonNull ImageView ivBackLogin,
      @NonNull ImageView ivBackRecover, @NonNull ImageView ivBackReg,
      @NonNull TextView linkPrivacyPolicy, @NonNull TextInputEditText loginEmailSignip,
      @NonNull TextInputLayout loginEmailSignipBlock,
      @NonNull TextInputEditText loginPasswordSignin,
      @NonNull TextInputLayout loginPasswordSigninBlock, @NonNull ConstraintLayout main,
      @NonNull TextInputEditText onrecoverEmail, @NonNull TextInputLayout onrecoverEmailBlock,
      @NonNull TextInputEditText regEmailSignup, @NonNull TextInputLayout regEmailSignupBlock,
      @NonNull TextView textView, @NonNull TextView textView2, @NonNull TextView titleLogin,
      @NonNull TextView titleRecover, @NonNull TextView titleRegistration) {
    this.rootView = rootView;
    this.blockButtons = blockButtons;
    this.blockLogin = blockLogin;
    this.blockRecover = blockRecover;
    this.blockReg = blockReg;
    this.btnLogin = btnLogin;
    this.btnRecover = btnRecover;
    this.btnRegister = btnRegister;
    this.buttonlogin = buttonlogin;
    this.buttonpassrec = buttonpassrec;
    this.buttonreg = buttonreg;
    this.checkboxPrivacyPolicy = checkboxPrivacyPolicy;
    this.constraintLayout = constraintLayout;
    this.constraintLayout2 = constraintLayout2;
    this.imageView = imageView;
    this.ivBackLogin = ivBackLogin;
    this.ivBackRecover = ivBackRecover;
    this.ivBackReg = ivBackReg;
    this.linkPrivacyPolicy = linkPrivacyPolicy;
    this.loginEmailSignip = loginEmailSignip;
    this.loginEmailSignipBlock = loginEmailSignipBlock;
    this.loginPasswordSignin = loginPasswordSignin;
    this.loginPasswordSigninBlock = loginPasswordSigninBlock;
    this.main = main;
    this.onrecoverEmail = onrecoverEmail;
    this.onrecoverEmailBlock = onrecoverEmailBlock;
    this.regEmailSignup = regEmailSignup;
    this.regEmailSignupBlock = regEmailSignupBlock;
    this.textView = textView;
    this.textView2 = textView2;
    this.titleLogin = titleLogin;
    this.titleRecover = titleRecover;
    this.titleRegistration = titleRegistration;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same root on every call and never re-inflates.
    return rootView;
  }

  @NonNull
  public static LogoBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut that inflates with no parent, leaving the root detached and without parent layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LogoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is passed as false, so the inflater uses parent only for layout params. The
    // root is added on the next step when requested, which needs a non-null parent.
    View root = inflater.inflate(R.layout.logo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LogoBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in this fixed order, and the first null breaks out of the block with id still
    // holding the failing id. Example: if block_login and btn_login were both absent, block_login
    // is checked first and is the one reported.
    missingId: {
      // findChildViewById searches the subtrees of rootView's children. A view nested inside a
      // card or an inner layout is still found this way, but the root itself never matches.
      id = R.id.block_buttons;
      CardView blockButtons = ViewBindings.findChildViewById(rootView, id);
      if (blockButtons == null) {
        break missingId;
      }

      id = R.id.block_login;
      CardView blockLogin = ViewBindings.findChildViewById(rootView, id);
      if (blockLogin == null) {
        break missingId;
      }

      id = R.id.block_recover;
      CardView blockRecover = ViewBindings.findChildViewById(rootView, id);
      if (blockRecover == null) {
        break missingId;
      }

      id = R.id.block_reg;
      CardView blockReg = ViewBindings.findChildViewById(rootView, id);
      if (blockReg == null) {
        break missingId;
      }

      id = R.id.btn_login;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btn_recover;
      MaterialButton btnRecover = ViewBindings.findChildViewById(rootView, id);
      if (btnRecover == null) {
        break missingId;
      }

      id = R.id.btn_register;
      MaterialButton btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.buttonlogin;
      MaterialButton buttonlogin = ViewBindings.findChildViewById(rootView, id);
      if (buttonlogin == null) {
        break missingId;
      }

      id = R.id.buttonpassrec;
      MaterialButton buttonpassrec = ViewBindings.findChildViewById(rootView, id);
      if (buttonpassrec == null) {
        break missingId;
      }

      id = R.id.buttonreg;
      MaterialButton buttonreg = ViewBindings.findChildViewById(rootView, id);
      if (buttonreg == null) {
        break missingId;
      }

      // The checkbox is required like every other view here: if the layout lacks it, bind throws
      // rather than leaving the field null.
      id = R.id.checkbox_privacy_policy;
      MaterialCheckBox checkboxPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (checkboxPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.constraintLayout;
      ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.constraintLayout2;
      ConstraintLayout constraintLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout2 == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // The lookup's result type is inferred from the variable, so a view with this id whose class
      // is not an ImageView would throw ClassCastException at this assignment.
      id = R.id.iv_back_login;
      ImageView ivBackLogin = ViewBindings.findChildViewById(rootView, id);
      if (ivBackLogin == null) {
        break missingId;
      }

      id = R.id.iv_back_recover;
      ImageView ivBackRecover = ViewBindings.findChildViewById(rootView, id);
      if (ivBackRecover == null) {
        break missingId;
      }

      id = R.id.iv_back_reg;
      ImageView ivBackReg = ViewBindings.findChildViewById(rootView, id);
      if (ivBackReg == null) {
        break missingId;
      }

      id = R.id.link_privacy_policy;
      TextView linkPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (linkPrivacyPolicy == null) {
        break missingId;
      }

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

      // Taking main from rootView by cast rather than by id avoids a lookup that could not match
      // the root. A root that is not a ConstraintLayout throws ClassCastException here.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.onrecover_email;
      TextInputEditText onrecoverEmail = ViewBindings.findChildViewById(rootView, id);
      if (onrecoverEmail == null) {
        break missingId;
      }

      id = R.id.onrecover_email_block;
      TextInputLayout onrecoverEmailBlock = ViewBindings.findChildViewById(rootView, id);
      if (onrecoverEmailBlock == null) {
        break missingId;
      }

      // The registration and recovery email fields follow the same rule: the input field and its
      // surrounding layout must both be present.
      id = R.id.reg_email_signup;
      TextInputEditText regEmailSignup = ViewBindings.findChildViewById(rootView, id);
      if (regEmailSignup == null) {
        break missingId;
      }

      id = R.id.reg_email_signup_block;
      TextInputLayout regEmailSignupBlock = ViewBindings.findChildViewById(rootView, id);
      if (regEmailSignupBlock == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.title_login;
      TextView titleLogin = ViewBindings.findChildViewById(rootView, id);
      if (titleLogin == null) {
        break missingId;
      }

      id = R.id.title_recover;
      TextView titleRecover = ViewBindings.findChildViewById(rootView, id);
      if (titleRecover == null) {
        break missingId;
      }

      // This is the last required view. Reaching the constructor call below means no break fired,
      // so every local is non-null.
      id = R.id.title_registration;
      TextView titleRegistration = ViewBindings.findChildViewById(rootView, id);
      if (titleRegistration == null) {
        break missingId;
      }

      // Arguments are positional and must follow the constructor's parameter order exactly. Many
      // of them share a type, so a swap would still compile. rootView is passed both as the root
      // and as main.
      return new LogoBinding((ConstraintLayout) rootView, blockButtons, blockLogin, blockRecover,
          blockReg, btnLogin, btnRecover, btnRegister, buttonlogin, buttonpassrec, buttonreg,
          checkboxPrivacyPolicy, constraintLayout, constraintLayout2, imageView, ivBackLogin,
          ivBackRecover, ivBackReg, linkPrivacyPolicy, loginEmailSignip, loginEmailSignipBlock,
          loginPasswordSignin, loginPasswordSigninBlock, main, onrecoverEmail, onrecoverEmailBlock,
          regEmailSignup, regEmailSignupBlock, textView, textView2, titleLogin, titleRecover,
          titleRegistration);
    }
    // Reached only through a break. getResourceName turns the failing id into its
    // package:type/entry name, which is appended to the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
