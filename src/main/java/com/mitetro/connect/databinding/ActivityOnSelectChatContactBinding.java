/*
 * Binds activity_on_select_chat_contact: it inflates the layout, or takes an inflated root, and
 * looks up eight required child views by id. bind checks each id in turn and fails with the
 * resource name of the first one it cannot find. When all are found, it casts the root to
 * ConstraintLayout and stores the views as final public fields. Both inflate variants end in bind.
 * getRoot returns the same root that was bound.
 */
package com.mitetro.connect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mitetro.connect.R;

/**
 * Holds activity_on_select_chat_contact: app bar, toolbar, contact list, group name field,
 * create button, progress and empty text; all are required.
 */
public final class ActivityOnSelectChatContactBinding implements ViewBinding {
  /**
   * The root passed to bind, returned by getRoot. bind casts it to ConstraintLayout, so the
   * layout's top-level view must be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayoutSelectContact;

  @NonNull
  public final MaterialButton buttonCreateGroup;

  @NonNull
  public final TextInputEditText nameGroup;

  @NonNull
  public final TextInputLayout nameGroupBlock;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerViewContacts;

  @NonNull
  public final TextView textEmpty;

  @NonNull
  public final MaterialToolbar topAppBarSelectContact;

  private ActivityOnSelectChatContactBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppBarLayout appBarLayoutSelectContact, @NonNull MaterialButton buttonCreateGroup,
      @NonNull TextInputEditText nameGroup, @NonNull TextInputLayout nameGroupBlock,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView recyclerViewContacts,
      @NonNull TextView textEmpty, @NonNull MaterialToolbar topAppBarSelectContact) {
    this.rootView = rootView;
    this.appBarLayoutSelectContact = appBarLayoutSelectContact;
    this.buttonCreateGroup = buttonCreateGroup;
    this.nameGroup = nameGroup;
    this.nameGroupBlock = nameGroupBlock;
    this.progressBar = progressBar;
    this.recyclerViewContacts = recyclerViewContacts;
    this.textEmpty = textEmpty;
    this.topAppBarSelectContact = topAppBarSelectContact;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOnSelectChatContactBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so layout parameters declared on the root element have no parent
    // to resolve against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOnSelectChatContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false and adds the root by hand below. parent must be
    // non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_on_select_chat_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOnSelectChatContactBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id in id before searching. A break out of this labelled block
    // therefore leaves id pointing at the view that was not found.
    missingId: {
      id = R.id.appBarLayout_select_contact;
      // findChildViewById searches the descendants of rootView for the id. A null result ends the
      // block.
      AppBarLayout appBarLayoutSelectContact = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayoutSelectContact == null) {
        break missingId;
      }

      id = R.id.buttonCreateGroup;
      MaterialButton buttonCreateGroup = ViewBindings.findChildViewById(rootView, id);
      if (buttonCreateGroup == null) {
        break missingId;
      }

      id = R.id.name_group;
      TextInputEditText nameGroup = ViewBindings.findChildViewById(rootView, id);
      if (nameGroup == null) {
        break missingId;
      }

      id = R.id.name_group_block;
      TextInputLayout nameGroupBlock = ViewBindings.findChildViewById(rootView, id);
      if (nameGroupBlock == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recyclerViewContacts;
      RecyclerView recyclerViewContacts = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewContacts == null) {
        break missingId;
      }

      id = R.id.textEmpty;
      TextView textEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textEmpty == null) {
        break missingId;
      }

      id = R.id.topAppBar_select_contact;
      MaterialToolbar topAppBarSelectContact = ViewBindings.findChildViewById(rootView, id);
      if (topAppBarSelectContact == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeed. The cast throws ClassCastException if the
      // root is not a ConstraintLayout.
      return new ActivityOnSelectChatContactBinding((ConstraintLayout) rootView,
          appBarLayoutSelectContact, buttonCreateGroup, nameGroup, nameGroupBlock, progressBar,
          recyclerViewContacts, textEmpty, topAppBarSelectContact);
    }
    // Turns the numeric id into its resource name so the exception message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
