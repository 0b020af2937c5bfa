/*
 * Wraps the reg layout, a LinearLayout holding a button, a privacy-policy checkbox, link text and
 * two TextInputEditText fields, each inside its own TextInputLayout. Control runs from either
 * inflate method to bind, which resolves all seven children by id before calling the private
 * constructor, so a binding is never built with a view left unset. The fields are final and
 * public, and callers read the views straight from them.
 */
package com.mitetro.connect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mitetro.connect.R;

public final class RegBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button button;

    @NonNull
    public final CheckBox checkboxPrivacyPolicy;

    @NonNull
    public final TextView linkPrivacyPolicy;

    @NonNull
    public final TextInputEditText loginEmailSignup;

    @NonNull
    public final TextInputLayout loginEmailSignupBlock;

    @NonNull
    public final TextInputEditText loginEmailSignupCode;

    @NonNull
    public final TextInputLayout loginEmailSignupCodeBlock;

    private RegBinding(@NonNull LinearLayout rootView, @NonNull Button button,
            @NonNull CheckBox checkboxPrivacyPolicy, @NonNull TextView linkPrivacyPolicy,
            @NonNull TextInputEditText loginEmailSignup,
            @NonNull TextInputLayout loginEmailSignupBlock,
            @NonNull TextInputEditText loginEmailSignupCode,
            @NonNull TextInputLayout loginEmailSignupCodeBlock) {
        this.rootView = rootView;
        this.button = button;
        this.checkboxPrivacyPolicy = checkboxPrivacyPolicy;
        this.linkPrivacyPolicy = linkPrivacyPolicy;
        this.loginEmailSignup = loginEmailSignup;
        this.loginEmailSignupBlock = loginEmailSignupBlock;
        this.loginEmailSignupCode = loginEmailSignupCode;
        this.loginEmailSignupCodeBlock = loginEmailSignupCodeBlock;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static RegBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent the root is neither attached nor given layout parameters from a
        // container; the caller must place it, for example as an activity's content view.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RegBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false even when attaching, because with true inflate would return
        // parent and bind would search the wrong view. addView then attaches it, and a null parent
        // with attachToParent true throws NullPointerException.
        View root = inflater.inflate(R.layout.reg, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RegBinding bind(@NonNull View rootView) {
        // Each lookup records its id first, so a missing view can be reported by name.
        int id;
        // Lookups run in a fixed order and stop at the first miss: if the button and checkbox
        // exist but the link text does not, id ends as the link's id and the later four views are
        // never searched.
        missingId: {
            id = R.id.button;
            Button button = ViewBindings.findChildViewById(rootView, id);
            if (button == null) {
                break missingId;
            }

            id = R.id.checkbox_privacy_policy;
            CheckBox checkboxPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
            if (checkboxPrivacyPolicy == null) {
                break missingId;
            }

            id = R.id.link_privacy_policy;
            TextView linkPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
            if (linkPrivacyPolicy == null) {
                break missingId;
            }

            id = R.id.login_email_signup;
            TextInputEditText loginEmailSignup = ViewBindings.findChildViewById(rootView, id);
            if (loginEmailSignup == null) {
                break missingId;
            }

            id = R.id.login_email_signup_block;
            TextInputLayout loginEmailSignupBlock = ViewBindings.findChildViewById(rootView, id);
            if (loginEmailSignupBlock == null) {
                break missingId;
            }

            id = R.id.login_email_signup_code;
            TextInputEditText loginEmailSignupCode = ViewBindings.findChildViewById(rootView, id);
            if (loginEmailSignupCode == null) {
                break missingId;
            }

            id = R.id.login_email_signup_code_block;
            TextInputLayout loginEmailSignupCodeBlock = ViewBindings.findChildViewById(rootView, id);
            if (loginEmailSignupCodeBlock == null) {
                break missingId;
            }

            // Reached only after all seven lookups succeed; the cast makes a root of any type
            // other than LinearLayout fail with ClassCastException.
            return new RegBinding((LinearLayout) rootView, button, checkboxPrivacyPolicy,
                    linkPrivacyPolicy, loginEmailSignup, loginEmailSignupBlock,
                    loginEmailSignupCode, loginEmailSignupCodeBlock);
        }
        // getResourceName turns the int id into its package-qualified name so the exception
        // message names the entry that had no view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
