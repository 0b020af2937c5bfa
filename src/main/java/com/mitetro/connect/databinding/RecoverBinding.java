/*
 * Gives typed access to the recover layout's views: a LinearLayout root, an email text field and
 * the TextInputLayout that wraps it. Both inflate methods build the view tree and hand its root to
 * bind, which finds the two children by id and passes them to the private constructor. bind also
 * works on a tree inflated elsewhere.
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
import com.google.android.material.textfield.TextInputLayout;
import com.mitetro.connect.R;

public final class RecoverBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextInputEditText onrecoverEmail;

    @NonNull
    public final TextInputLayout onrecoverEmailBlock;

    private RecoverBinding(@NonNull LinearLayout rootView,
            @NonNull TextInputEditText onrecoverEmail,
            @NonNull TextInputLayout onrecoverEmailBlock) {
        this.rootView = rootView;
        this.onrecoverEmail = onrecoverEmail;
        this.onrecoverEmailBlock = onrecoverEmailBlock;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static RecoverBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RecoverBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent lets the root take layout parameters from it, while false makes inflate
        // return the new root instead of the parent, which bind needs. A null parent with
        // attachToParent true makes addView throw NullPointerException.
        View root = inflater.inflate(R.layout.recover, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RecoverBinding bind(@NonNull View rootView) {
        // Each lookup records its id first, so a missing view can be reported by name.
        int id;
        missingId: {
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

            // The cast requires the root to be a LinearLayout; another root type fails with
            // ClassCastException.
            return new RecoverBinding((LinearLayout) rootView, onrecoverEmail,
                    onrecoverEmailBlock);
        }
        // Only a break gets here, so id is the first lookup that found nothing; if the email field
        // exists but its block does not, the block's full resource name is reported.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
