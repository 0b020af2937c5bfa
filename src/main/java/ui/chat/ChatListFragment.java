/*
 * Shows the user's chats in a list backed by a database live query, keeps that list synced with
 * the server, and lets the user open, pin, mark read, leave or report a chat. onCreateView wires
 * the toolbar, RecyclerView and swipe refresh, starts observing the chat table and starts a sync;
 * each emission of the query is diffed into the inner adapter. Database and network work runs on
 * shared executors, and results come back to the main thread through a handler; each step rechecks
 * isViewDestroyed and isAdded because the view may be gone by then. Local broadcasts bring
 * online/offline events in and send chat-list and unread-count changes out, with receivers
 * registered in onResume and removed in onDestroyView.
 */
package ui.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import classes.AppDatabase;
import classes.ChatAPI;
import classes.ImageCache;
import classes.PreferencesManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.mitetro.connect.R;
import com.mitetro.connect.databinding.ChatListItemBinding;
import com.mitetro.connect.databinding.FragmentChatlistBinding;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import models.ChatItem;
import models.ChatMessageItem;

import org.json.JSONObject;

import settings.MySet;

public class ChatListFragment extends Fragment {

    /**
     * Fixed pool of four threads, final for the fragment's whole life. onDestroyView shuts it down
     * with a short wait, and onDestroy shuts it down again if it is still running.
     */
    private final ExecutorService avatarExecutor = Executors.newFixedThreadPool(4);
    /**
     * False from onCreateView until onDestroyView. Worker tasks and callbacks check it, together
     * with isAdded and binding, before they touch any view.
     */
    private boolean isViewDestroyed = false;
    /**
     * Static, so it is shared by every instance of the fragment: true between onResume and
     * onPause, false otherwise.
     */
    public static boolean isFragmentActive;
    /**
     * Set in onStop and cleared again in onCreateView or onResume. While it is set, avatar loads
     * are skipped and online events only update onlineUsers.
     */
    private boolean isStopped = false;
    /**
     * Non-null only from onCreateView until onDestroyView. Code that can run outside that window
     * checks it for null first.
     */
    private FragmentChatlistBinding binding;

    private AppDatabase db;

    private ChatAdapter adapter;
    /**
     * A null receiver field means it is not registered. onResume registers each one only when its
     * field is null, and unregisterReceivers nulls a field only after a successful unregister.
     */
    private BroadcastReceiver statusReceiver;
    private BroadcastReceiver chatListReceiver;
    /** Peers last reported online, so a bound row shows its dot. */
    private final Set<Integer> onlineUsers = new HashSet<>();

    /**
     * Cached "today" for formatDate: the day and year last seen, plus a millisecond instant taken
     * on that day. The -1 defaults force a refresh on the first call.
     */
    private long todayCacheTimestamp = 0;
    private int todayCacheDay = -1;
    private int todayCacheYear = -1;

    /**
     * Bound to the main looper so results from worker threads touch views on the UI thread. All
     * its pending posts are dropped in onDestroyView.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned root view
        // itself.
        binding = FragmentChatlistBinding.inflate(inflater, container, false);
        // Both flags are reset because one fragment instance can outlive its view and later get a
        // new one.
        isViewDestroyed = false;
        isStopped = false;

        db = AppDatabase.getDatabase(requireContext());

        setupToolbar();
        setupRecyclerView();
        setupSwipeRefresh();

        // Must run after setupRecyclerView, because the observer writes straight into adapter.
        observeChats();

        // Nothing is read back from the sync here; the list changes only when the observed chat
        // query emits again.
        startSync();

        return binding.getRoot();
    }

    @Override
    public void onStop() {
        super.onStop();
        isStopped = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isViewDestroyed = true;

        // requireContext() throws once the fragment is detached, so the image cache is cleared
        // only while it still has a host (a removed fragment is no longer added here).
        if (getContext() != null) {
            ImageCache.getInstance(requireContext()).clearCache();
        }

        shutdownAvatarExecutor();

        unregisterReceivers();
        // Passing null drops every pending post, such as the 500 ms refresh-indicator hide or a
        // queued toast, so none of them runs after binding is nulled.
        mainHandler.removeCallbacksAndMessages(null);

        // After this line the fragment holds no view references, and every later access to binding
        // must handle null.
        binding = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shuts the pool down without waiting. This covers an instance whose view was never
        // created; otherwise onDestroyView has already shut it down and the check skips the call.
        if (!avatarExecutor.isShutdown()) {
            avatarExecutor.shutdown();
        }
    }

    /**
     * Stops new tasks, then blocks the calling thread for up to 500 ms while running tasks finish.
     * After that it interrupts whatever is left through shutdownNow.
     */
    private void shutdownAvatarExecutor() {
        if (!avatarExecutor.isShutdown()) {
            avatarExecutor.shutdown();
            try {
                if (!avatarExecutor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                    avatarExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                avatarExecutor.shutdownNow();
                // Restores the interrupt flag that awaitTermination cleared, so code further up
                // the stack can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void setupToolbar() {
        // Navigation finishes the whole host activity rather than popping just this fragment.
        binding.topAppBarChatList.setNavigationOnClickListener(v -> {
            if (isAdded() && getActivity() != null) {
                getActivity().finish();
            }
        });

        binding.topAppBarChatList.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.creategroupchat) {
                startGroupChatSelection();
                // Returning true marks the click as handled; any other item returns false and is
                // left to other handlers.
                return true;
            }
            return false;
        });
    }

    private void setupRecyclerView() {
        adapter = new ChatAdapter();
        binding.chatlist.setLayoutManager(
                new LinearLayoutManager(requireContext()));
        binding.chatlist.setAdapter(adapter);
    }

    private void setupSwipeRefresh() {
        binding.swipeRefresh.setOnRefreshListener(this::refreshChats);
        binding.swipeRefresh.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );
    }

    private void startGroupChatSelection() {
        if (!isAdded()) return;
        Intent intent = new Intent(requireContext(), SelectChatContact.class);
        // The chatType extra opens SelectChatContact in group mode.
        intent.putExtra("chatType", ChatMessageItem.CHAT_TYPE_GROUP);
        startActivity(intent);
    }

    /**
     * Hides the list and shows the message in its place. observeChats reverses this as soon as a
     * non-empty list arrives.
     */
    private void showEmptyState(String message) {
        if (isViewDestroyed || !isAdded() || binding == null) return;
        binding.textEmpty.setText(message);
        binding.textEmpty.setVisibility(View.VISIBLE);
        binding.chatlist.setVisibility(View.GONE);
    }

    private void startSync() {
        if (!isAdded()) return;
        ChatAPI.syncAllChats(requireContext());
        ChatAPI.retryPendingMessages(requireContext());
    }

    private void refreshChats() {
        if (!isAdded() || binding == null) return;

        ChatAPI.syncAllChats(requireContext());

        // Hide the refresh indicator shortly after the sync is started
        mainHandler.postDelayed(() -> {
            // binding is rechecked because the view may be destroyed within the 500 ms delay.
            if (binding != null && binding.swipeRefresh.isRefreshing() && isAdded()) {
                binding.swipeRefresh.setRefreshing(false);
            }
        }, 500);
    }

    /**
     * Takes milliseconds; zero or a negative value gives an empty label. A time today gives the
     * device time format (12- or 24-hour), yesterday gives a fixed string, and anything older
     * gives the short date format.
     */
    private String formatDate(long timestamp) {
        if (timestamp <= 0) return "";

        if (!isAdded()) return "";

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        int currentDay = now.get(Calendar.DAY_OF_YEAR);
        int currentYear = now.get(Calendar.YEAR);

        // The cached instant is refreshed only when the calendar day or year changes. For example,
        // the first call after midnight on 1 January differs in both, so both are replaced.
        if (todayCacheDay != currentDay || todayCacheYear != currentYear) {
            todayCacheDay = currentDay;
            todayCacheYear = currentYear;
            todayCacheTimestamp = System.currentTimeMillis();
        }

        Date date = new Date(timestamp);
        Date today = new Date(todayCacheTimestamp);

        if (isSameDay(date, today)) {
            return DateFormat.getTimeFormat(requireContext()).format(date);
        }

        // 24*60*60*1000 is 86,400,000, which fits in an int, so the product cannot overflow before
        // it is widened to long for the subtraction.
        Date yesterday = new Date(todayCacheTimestamp - 24 * 60 * 60 * 1000);
        if (isSameDay(date, yesterday)) {
            return getString(R.string.chat_list_yesterday);
        }

        return DateFormat.getDateFormat(requireContext()).format(date);
    }

    /**
     * Compares the year and the day of year in the default time zone. Both are needed, because day
     * 45 of two different years would otherwise match.
     */
    private boolean isSameDay(Date d1, Date d2) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(d1);
        c2.setTime(d2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Resets unread on a worker thread only when there is something to reset. The chat screen is
     * started at once, without waiting for that write.
     */
    private void openChat(ChatItem chat) {
        if (isViewDestroyed || !isAdded()) return;

        int chatId = chat.getChatId();

        if (chat.getUnreadCount() > 0) {
            AppDatabase.databaseWriteExecutor.execute(() -> {
                if (isViewDestroyed || !isAdded()) return;
                try {
                    db.chatDao().resetUnread(chatId);
                    
                    if (isAdded()) {
                        mainHandler.post(() -> {
                            if (isAdded()) {
                                // Sent on the main thread once the database write has finished, so
                                // listeners see the count after it was reset.
                                Intent intent = new Intent("UNREAD_COUNT_UPDATED");
                                LocalBroadcastManager.getInstance(requireContext())
                                        .sendBroadcast(intent);
                            }
                        });
                    }
                } catch (Exception e) {
                    ChatAPI.loga("Ошибка сброса непрочитанных: " + e.getMessage());
                }
            });
        }

        Intent intent = new Intent(requireContext(), OnOneChat.class);
        intent.putExtra("chatId", chatId);
        intent.putExtra("chat_type", chat.getChatType());
        String chatName = chat.getChatName();
        // When the name is empty, the label falls back by chat type: private for private chats,
        // group for every other type.
        if (TextUtils.isEmpty(chatName)) {
            if (chat.getChatType() == ChatMessageItem.CHAT_TYPE_PRIVATE) {
                chatName = getString(R.string.private_chat);
            } else {
                chatName = getString(R.string.group_chat);
            }
        }
        intent.putExtra("chat_name", chatName);
        intent.putExtra("peer_id", chat.getChatPeer());
        startActivity(intent);
    }

    /**
     * items and actions are parallel lists, so the code at a given index belongs to the label at
     * the same index. For a private chat with no unread messages and another user as peer, items
     * are pin, leave and report, and actions are [1, 3, 4].
     */
    private void showContextMenu(ChatItem chat) {
        if (!isAdded()) return;

        List<String> items = new ArrayList<>();
        List<Integer> actions = new ArrayList<>();

        items.add(getString(chat.isPinned() ? R.string.unpin_chat : R.string.pin_chat));
        actions.add(1);

        if (chat.getUnreadCount() > 0) {
            items.add(getString(R.string.chat_mark_read));
            actions.add(2);
        }

        items.add(getString(R.string.leave_chat));
        actions.add(3);

        // Reporting is offered only for private chats whose peer is positive and is not the
        // current user.
        if (chat.getChatType() == ChatMessageItem.CHAT_TYPE_PRIVATE && chat.getChatPeer() > 0 &&
                chat.getChatPeer() != PreferencesManager.getInstance().getUserId()) {
            items.add(getString(R.string.action_report));
            actions.add(4);
        }

        String title = !TextUtils.isEmpty(chat.getChatName()) ? chat.getChatName() : getString(R.string.chat);

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(title)
                .setItems(items.toArray(new String[0]), (dialog, which) -> {
                    // which is an index into items and is mapped through actions. That way an
                    // omitted entry, such as mark read, does not shift the meaning of the entries
                    // after it; in the example above, which 2 gives action 4.
                    int action = actions.get(which);
                    if (action == 1) {
                        pinChat(chat);
                    } else if (action == 2) {
                        markAsRead(chat);
                    } else if (action == 3) {
                        leaveChatUi(chat);
                    } else if (action == 4) {
                        showReportDialog(chat.getChatPeer(), chat.getChatId());
                    }
                })
                .show();
    }

    /**
     * Chooses pin or unpin from the isPinned value captured when the row was bound. The adapter is
     * not updated here; the row changes only when the observed query emits again.
     */
    private void pinChat(ChatItem chat) {
        AppDatabase.databaseWriteExecutor.execute(() -> {
            if (isViewDestroyed || !isAdded()) return;
            try {
                if (!chat.isPinned()) {
                    db.chatDao().pinChat(chat.getChatId());
                } else {
                    db.chatDao().unpinChat(chat.getChatId());
                }
            } catch (Exception e) {
                ChatAPI.loga("Ошибка закрепления: " + e);
                if (isAdded()) {
                    // The error toast is posted to the main handler because this block runs on the
                    // database executor.
                    mainHandler.post(() -> {
                        if (!isViewDestroyed && isAdded()) {
                            Toast.makeText(requireContext(),
                                    R.string.lang_error,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Performs the same unread reset and broadcast as openChat, but does not open the chat.
     */
    private void markAsRead(ChatItem chat) {
        AppDatabase.databaseWriteExecutor.execute(() -> {
            if (isViewDestroyed || !isAdded()) return;
            try {
                db.chatDao().resetUnread(chat.getChatId());
                
                if (isAdded()) {
                    mainHandler.post(() -> {
                        if (isAdded()) {
                            Intent intent = new Intent("UNREAD_COUNT_UPDATED");
                            LocalBroadcastManager.getInstance(requireContext())
                                    .sendBroadcast(intent);
                        }
                    });
                }
            } catch (Exception e) {
                ChatAPI.loga("Ошибка сброса счётчика: " + e);
            }
        });
    }

    private void leaveChatUi(ChatItem chat) {
        if (!isAdded()) return;

        // Asks for confirmation before any network call is made.
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.leave_chat)
                .setMessage(R.string.leave_chat_confirmation)
                .setPositiveButton(R.string.lang_yes,
                        (dialog, which) -> performLeaveChat(chat))
                .setNegativeButton(R.string.lang_cancel, null)
                .show();
    }

    /**
     * Contacts the server first; local data is deleted only when the response's "error" field
     * equals 200.
     */
    private void performLeaveChat(ChatItem chat) {
        int chatId = chat.getChatId();

        ChatAPI.networkExecutor.execute(() -> {
            if (isViewDestroyed || !isAdded()) return;

            JSONObject response = ChatAPI.leaveChatAPI(chatId);
            // optInt returns 0 when the field is missing, so a missing code counts as a failure,
            // just like a null response.
            if (response != null && response.optInt("error") == 200) {
                AppDatabase.databaseWriteExecutor.execute(() -> {
                    if (isViewDestroyed || !isAdded()) return;
                    // The chat's messages are deleted before the chat row itself.
                    db.chatMessageDao().deleteByChatId(chatId);
                    db.chatDao().deleteChat(chatId);

                    if (isAdded()) {
                        mainHandler.post(() -> {
                            if (isAdded()) {
                                // This fragment's own chatListReceiver also catches this broadcast
                                // and starts a full sync.
                                Intent intent = new Intent("CHAT_LIST_UPDATED");
                                intent.putExtra("chat_id", chatId);
                                LocalBroadcastManager.getInstance(requireContext())
                                        .sendBroadcast(intent);
                                
                                Intent unreadIntent = new Intent("UNREAD_COUNT_UPDATED");
                                LocalBroadcastManager.getInstance(requireContext())
                                        .sendBroadcast(unreadIntent);
                            }
                        });
                    }
                });

                // The success toast is posted separately from the database task, so it can appear
                // before the local deletion finishes.
                if (isAdded()) {
                    mainHandler.post(() -> {
                        if (!isViewDestroyed && isAdded()) {
                            Toast.makeText(requireContext(),
                                    R.string.chat_left,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else if (isAdded()) {
                mainHandler.post(() -> {
                    if (!isViewDestroyed && isAdded()) {
                        Toast.makeText(requireContext(),
                                R.string.lang_error,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void showReportDialog(int peerId, int chatId) {
        if (!isAdded()) return;

        // Inflated with a null parent because the dialog supplies its own container for the view.
        View dialogView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_report, null);

        TextInputEditText reportEditText = dialogView.findViewById(R.id.report_text);

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.report_dialog_title)
                .setView(dialogView)
                .setPositiveButton(R.string.add, (dialog, which) -> {
                    String text = reportEditText.getText() != null
                            ? reportEditText.getText().toString().trim() : "";

                    // Whitespace-only text is rejected after trimming. The positive button still
                    // closes the dialog, so the user has to reopen it to try again.
                    if (text.isEmpty()) {
                        Toast.makeText(requireContext(),
                                R.string.report_empty_error,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The report timestamp is in seconds, unlike the millisecond timestamps that
                    // formatDate takes.
                    long timestamp = System.currentTimeMillis() / 1000L;

                    ChatAPI.sendReport(peerId, text, timestamp, chatId, null,
                            new ChatAPI.ReportCallback() {
                                @Override
                                public void onSuccess() {
                                    if (isAdded()) {
                                        Toast.makeText(requireContext(),
                                                R.string.report_sent,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    if (isAdded()) {
                                        Toast.makeText(requireContext(),
                                                R.string.lang_error,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                })
                .setNegativeButton(R.string.lang_cancel, null)
                .show();
    }

    private void setupChatListReceiver() {
        if (!isAdded()) return;

        // Any CHAT_LIST_UPDATED triggers a full sync; the chat_id extra is ignored.
        chatListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isViewDestroyed || !isAdded() || binding == null) return;
                if ("CHAT_LIST_UPDATED".equals(intent.getAction())) {
                    ChatAPI.syncAllChats(requireContext());
                }
            }
        };

        IntentFilter filter = new IntentFilter("CHAT_LIST_UPDATED");
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(chatListReceiver, filter);
    }

    private void observeChats() {
        // Observed with the view's lifecycle owner, so emissions stop when the view is destroyed
        // and resume with the next view.
        db.chatDao().getAllChatsLive().observe(getViewLifecycleOwner(), chats -> {
            if (isViewDestroyed || !isAdded() || binding == null || chats == null) return;

            // A copy is handed over, so the adapter's list is never the same object as the one the
            // query emitted, and the next diff compares two separate lists.
            adapter.setChats(new ArrayList<>(chats));

            if (chats.isEmpty()) {
                showEmptyState(getString(R.string.chat_no_chats));
            } else {
                binding.chatlist.setVisibility(View.VISIBLE);
                binding.textEmpty.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        isFragmentActive = true;
        isStopped = false;
        
        // Rebinds every row on resume. This picks up online dots kept in onlineUsers while
        // stopped, date labels such as "yesterday" after midnight, and avatars that were skipped
        // while stopped.
        if (adapter != null && isAdded()) adapter.notifyDataSetChanged();

        if (isAdded()) {
            ChatAPI.syncAllChats(requireContext());
        }

        // The null checks keep repeated resumes from registering the same receiver twice.
        if (statusReceiver == null && isAdded()) {
            setupStatusReceiver();
        }

        if (chatListReceiver == null && isAdded()) {
            setupChatListReceiver();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isFragmentActive = false;
    }

    private void unregisterReceivers() {
        // Without a host nothing is unregistered, and both fields keep their values. onResume
        // registers again only when a field is null.
        if (getContext() == null) return;
        
        if (statusReceiver != null) {
            try {
                // Each receiver has its own try, so a failure on the first does not prevent
                // unregistering the second.
                LocalBroadcastManager.getInstance(requireContext())
                        .unregisterReceiver(statusReceiver);
                statusReceiver = null;
            } catch (Exception e) {
                ChatAPI.loga("unregisterReceiver error: " + e.getMessage());
            }
        }
        if (chatListReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(requireContext())
                        .unregisterReceiver(chatListReceiver);
                chatListReceiver = null;
            } catch (Exception e) {
                ChatAPI.loga("unregisterReceiver error: " + e.getMessage());
            }
        }
    }

    private void setupStatusReceiver() {
        if (!isAdded()) return;

        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isViewDestroyed || !isAdded() || binding == null) return;

                String action = intent.getAction();

                if ("USER_ONLINE".equals(action) || "USER_OFFLINE".equals(action)) {
                    // A missing user_id is read as 0 and goes into onlineUsers like any other id.
                    int userId = intent.getIntExtra("user_id", 0);
                    boolean isOnline = "USER_ONLINE".equals(action);
                    updateChatOnlineStatus(userId, isOnline);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("USER_ONLINE");
        filter.addAction("USER_OFFLINE");

        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(statusReceiver, filter);
    }

    /**
     * Always records the status in onlineUsers, then pushes it to a visible row only while the
     * view exists and the fragment is not stopped.
     */
    private void updateChatOnlineStatus(int userId, boolean isOnline) {
        if (isOnline) onlineUsers.add(userId); else onlineUsers.remove(userId);
        // Rows are not touched while stopped; onResume rebinds them from onlineUsers.
        if (adapter == null || isViewDestroyed || !isAdded()
                || isStopped || binding == null) return;
        adapter.updateOnlineStatus(userId, isOnline);
    }

    /**
     * An inner class, so it can read fragment state such as onlineUsers, isStopped and formatDate,
     * and call openChat and showContextMenu.
     */
    private class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

        private List<ChatItem> chats = new ArrayList<>();

        /**
         * Diffs the current list against the new one on the calling thread, then swaps the lists
         * and dispatches the changes. A null list is treated as empty.
         */
        public void setChats(List<ChatItem> newChats) {
            if (newChats == null) newChats = new ArrayList<>();
            DiffUtil.DiffResult diffResult = 
                    DiffUtil.calculateDiff(new ChatDiffCallback(this.chats, newChats));
            // The list must be replaced before dispatching, because the dispatched notifications
            // lead to binds that read chats.
            this.chats = newChats;
            diffResult.dispatchUpdatesTo(this);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ChatListItemBinding binding = ChatListItemBinding
                    .inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new ViewHolder(binding);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ChatItem chat = chats.get(position);
            holder.bind(chat);
        }

        @Override
        public int getItemCount() {
            return chats.size();
        }

        /**
         * Only a row that is currently laid out is changed; findViewHolderForAdapterPosition
         * returns null otherwise. Rows that are off screen take the status from onlineUsers when
         * they are next bound.
         */
        public void updateOnlineStatus(int userId, boolean isOnline) {
            if (isViewDestroyed || !isAdded() || binding == null ||
                    binding.chatlist == null) return;

            // Only the first private chat with this peer is updated
            for (int i = 0; i < chats.size(); i++) {
                ChatItem chat = chats.get(i);
                if (chat.getChatType() == ChatMessageItem.CHAT_TYPE_PRIVATE && chat.getChatPeer() == userId) {
                    RecyclerView.ViewHolder holder =
                            binding.chatlist.findViewHolderForAdapterPosition(i);
                    if (holder instanceof ViewHolder) {
                        ViewHolder vh = (ViewHolder) holder;
                        if (vh.binding.imageOnlineStatus != null) {
                            vh.binding.imageOnlineStatus.setVisibility(
                                    isOnline ? View.VISIBLE : View.GONE);
                        }
                    }
                    break;
                }
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            private final ChatListItemBinding binding;

            ViewHolder(ChatListItemBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }

            /**
             * Fills one row from a chat. For example, an unread count of 150 shows "99+", 7 shows
             * "7", and 0 hides the badge.
             */
            void bind(ChatItem chat) {
                binding.textChatName.setText(
                        chat.getChatName() != null ? chat.getChatName() : getString(R.string.chat));

                if (TextUtils.isEmpty(chat.getLastMessage())) {
                    binding.textLastMessage.setText(getString(R.string.chat_list_no_messages));
                } else {
                    binding.textLastMessage.setText(chat.getLastMessage());
                }

                binding.textLastTimestamp.setText(formatDate(chat.getLastTimestamp()));

                if (chat.getUnreadCount() > 0) {
                    binding.textUnreadCount.setVisibility(View.VISIBLE);
                    binding.textUnreadCount.setText(
                            chat.getUnreadCount() > 99 ? "99+" : String.valueOf(chat.getUnreadCount()));
                } else {
                    binding.textUnreadCount.setVisibility(View.GONE);
                }

                binding.iconPinned.setVisibility(chat.isPinned() ? View.VISIBLE : View.GONE);
                // The online dot is shown only for private chats whose peer is in onlineUsers.
                binding.imageOnlineStatus.setVisibility(chat.getChatType() == ChatMessageItem.CHAT_TYPE_PRIVATE
                        && onlineUsers.contains(chat.getChatPeer()) ? View.VISIBLE : View.GONE);

                loadAvatarAsync(chat);

                // Each bind installs new listeners that capture this chat, replacing the ones from
                // the row's previous chat.
                binding.getRoot().setOnClickListener(v -> openChat(chat));
                binding.getRoot().setOnLongClickListener(v -> {
                    showContextMenu(chat);
                    return true;
                });
            }

            /**
             * Shows a placeholder first, so a recycled row never keeps the previous chat's avatar.
             * A private chat with a peer id of zero or less, or a chat of any type other than
             * private or group, keeps the placeholder.
             */
            private void loadAvatarAsync(ChatItem chat) {
                if (isViewDestroyed || isStopped || !isAdded() || binding == null) return;
                binding.imageAvatar.setImageResource(R.mipmap.one_pixel_foreground);
                // The chat id is stored as a boxed Integer, and the callbacks compare it with
                // Objects.equals to detect that the row has been rebound.
                binding.imageAvatar.setTag(R.id.tag_avatar_task, chat.getChatId());

                if (chat.getChatType() == ChatMessageItem.CHAT_TYPE_PRIVATE) {
                    int peerId = chat.getChatPeer();
                    if (peerId > 0) {
                        String avatarUrl = "http://img.example/mitetro_connect_get_user_icon/"
                                + peerId + "-" + MySet.setting_icon_user_size + ".jpg";
                        // The name carries the same peer id and size setting as the URL, so
                        // different sizes produce different names.
                        String avatarName = "user_icon_" + peerId
                                + "_" + MySet.setting_icon_user_size + ".jpg";

                        ChatAPI.getCroppedBitmapByURLAsync(avatarUrl, avatarName,
                                (Bitmap bitmap) -> {
                                    // Checked again when the bitmap arrives, since the fragment
                                    // may be stopped or its view destroyed by then, or the row
                                    // rebound to another chat. A null or recycled bitmap shows
                                    // the default logo.
                                    if (isViewDestroyed || isStopped || !isAdded() || binding == null) return;
                                    if (!Objects.equals(chat.getChatId(), binding.imageAvatar.getTag(R.id.tag_avatar_task))) return;
                                    if (bitmap != null && !bitmap.isRecycled()) {
                                        binding.imageAvatar.setImageBitmap(bitmap);
                                    } else {
                                        binding.imageAvatar.setImageResource(R.mipmap.logo_main_foreground);
                                    }
                                });
                    }
                } else if (chat.getChatType() == ChatMessageItem.CHAT_TYPE_GROUP) {
                    String avatarUrl = "http://img.example/mitetro_connect_get_group_icon/"
                            + chat.getChatId() + "-" + MySet.setting_icon_user_size + ".jpg";
                    String avatarName = "group_icon_" + chat.getChatId()
                            + "_" + MySet.setting_icon_user_size + ".jpg";

                    ChatAPI.getCroppedBitmapByURLAsync(avatarUrl, avatarName,
                            (Bitmap bitmap) -> {
                                // Same checks as the private-chat callback: a stopped fragment, a
                                // destroyed view or a rebound row drops the bitmap, and a null or
                                // recycled bitmap shows the default logo.
                                if (isViewDestroyed || isStopped || !isAdded() || binding == null) return;
                                if (!Objects.equals(chat.getChatId(), binding.imageAvatar.getTag(R.id.tag_avatar_task))) return;
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    binding.imageAvatar.setImageBitmap(bitmap);
                                } else {
                                    binding.imageAvatar.setImageResource(R.mipmap.logo_main_foreground);
                                }
                            });
                }
            }
        }

        /**
         * Rows are the same item when their chat ids match. Their contents count as unchanged when
         * last message, timestamp, unread count, pinned state and name all match.
         */
        private class ChatDiffCallback extends DiffUtil.Callback {

            private final List<ChatItem> oldList;
            private final List<ChatItem> newList;

            ChatDiffCallback(List<ChatItem> oldList, List<ChatItem> newList) {
                this.oldList = oldList;
                this.newList = newList;
            }

            @Override public int getOldListSize() { return oldList.size(); }
            @Override public int getNewListSize() { return newList.size(); }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Chat ids are compared as ints, so a chat keeps its row when the list is
                // reordered, for example after pinning.
                return oldList.get(oldItemPosition).getChatId() ==
                        newList.get(newItemPosition).getChatId();
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                ChatItem oldChat = oldList.get(oldItemPosition);
                ChatItem newChat = newList.get(newItemPosition);
                // TextUtils.equals treats two null values as equal, so a chat with no last message
                // or no name in both lists counts as unchanged.
                return TextUtils.equals(oldChat.getLastMessage(), newChat.getLastMessage()) &&
                        oldChat.getLastTimestamp() == newChat.getLastTimestamp() &&
                        oldChat.getUnreadCount() == newChat.getUnreadCount() &&
                        oldChat.isPinned() == newChat.isPinned() &&
                        TextUtils.equals(oldChat.getChatName(), newChat.getChatName());
            }
        }
    }
}
