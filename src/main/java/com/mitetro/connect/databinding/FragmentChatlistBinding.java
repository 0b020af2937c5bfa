/*
 * Gives typed access to five views in the fragment_chatlist layout: an AppBarLayout with its
 * MaterialToolbar, a RecyclerView, a SwipeRefreshLayout and a TextView textEmpty. The inflate
 * methods create the layout and pass its root, which must be a ConstraintLayout, to bind. bind
 * checks the five ids in a fixed order and returns a binding only when all exist, otherwise it
 * throws naming the first one missing. getRoot returns the same root view that was passed to bind.
 */
package com.mitetro.connect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.mitetro.connect.R;

/**
 * All references are final and non-null once constructed, since the private constructor is reached
 * only from bind after every lookup succeeds.
 */
public final class FragmentChatlistBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayoutChatList;

  @NonNull
  public final RecyclerView chatlist;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView textEmpty;

  @NonNull
  public final MaterialToolbar topAppBarChatList;

  private FragmentChatlistBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppBarLayout appBarLayoutChatList, @NonNull RecyclerView chatlist,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView textEmpty,
      @NonNull MaterialToolbar topAppBarChatList) {
    this.rootView = rootView;
    this.appBarLayoutChatList = appBarLayoutChatList;
    this.chatlist = chatlist;
    this.swipeRefresh = swipeRefresh;
    this.textEmpty = textEmpty;
    this.topAppBarChatList = topAppBarChatList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChatlistBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root's layout_ attributes are not applied until the view is placed in
    // a container with its own layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChatlistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated against parent but not attached by the inflater, so the returned view
    // is the layout root that bind searches; attaching, if requested, happens separately and needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.fragment_chatlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChatlistBinding bind(@NonNull View rootView) {
    int id;
    // The lookups search the root's descendants in this order; because each null breaks out at
    // once, with both chatlist and textEmpty missing, only chatlist is reported.
    missingId: {
      id = R.id.appBarLayout_chat_list;
      AppBarLayout appBarLayoutChatList = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayoutChatList == null) {
        break missingId;
      }

      id = R.id.chatlist;
      RecyclerView chatlist = ViewBindings.findChildViewById(rootView, id);
      if (chatlist == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.textEmpty;
      TextView textEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textEmpty == null) {
        break missingId;
      }

      id = R.id.topAppBar_chat_list;
      MaterialToolbar topAppBarChatList = ViewBindings.findChildViewById(rootView, id);
      if (topAppBarChatList == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException here rather than the missing-view exception.
      return new FragmentChatlistBinding((ConstraintLayout) rootView, appBarLayoutChatList, chatlist,
          swipeRefresh, textEmpty, topAppBarChatList);
    }
    // Reached only by a break; id still holds the id of the failed lookup, which getResourceName
    // turns into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
