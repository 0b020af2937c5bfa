/*
 * Wraps one inflated item_group_member layout and gives typed access to its four child views. The
 * inflate overloads inflate the layout and then call bind, and bind can also be called on an
 * already inflated view. bind checks each id in turn, constructs the object only when all four are
 * present, and otherwise throws an exception that names the first missing id.
 */
package com.mitetro.connect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mitetro.connect.R;

/**
 * Fields are final and set only through the private constructor, which bind reaches after all four
 * lookups succeed.
 */
public final class ItemGroupMemberBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView memberAvatar;

  @NonNull
  public final ImageButton memberMenu;

  @NonNull
  public final TextView memberName;

  @NonNull
  public final TextView memberRole;

  private ItemGroupMemberBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView memberAvatar, @NonNull ImageButton memberMenu,
      @NonNull TextView memberName, @NonNull TextView memberRole) {
    this.rootView = rootView;
    this.memberAvatar = memberAvatar;
    this.memberMenu = memberMenu;
    this.memberName = memberName;
    this.memberRole = memberRole;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGroupMemberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGroupMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against the given parent for layout params but never attaches here. Attaching
    // happens below only when attachToParent is true, and that requires a non-null parent.
    View root = inflater.inflate(R.layout.item_group_member, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupMemberBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be reported by name.
    int id;
    // For example, if memberMenu is absent, the memberAvatar lookup passes, id becomes
    // R.id.memberMenu, and the break leads straight to the throw without checking memberName or
    // memberRole.
    missingId: {
      id = R.id.memberAvatar;
      ImageView memberAvatar = ViewBindings.findChildViewById(rootView, id);
      if (memberAvatar == null) {
        break missingId;
      }

      id = R.id.memberMenu;
      ImageButton memberMenu = ViewBindings.findChildViewById(rootView, id);
      if (memberMenu == null) {
        break missingId;
      }

      id = R.id.memberName;
      TextView memberName = ViewBindings.findChildViewById(rootView, id);
      if (memberName == null) {
        break missingId;
      }

      id = R.id.memberRole;
      TextView memberRole = ViewBindings.findChildViewById(rootView, id);
      if (memberRole == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws a ClassCastException even though
      // every child was found.
      return new ItemGroupMemberBinding((ConstraintLayout) rootView, memberAvatar, memberMenu,
          memberName, memberRole);
    }
    // Turns the id that failed into its resource name so the thrown message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
