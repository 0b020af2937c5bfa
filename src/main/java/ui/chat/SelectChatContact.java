/*
 * Lets the user pick at least two contacts and a group name, then creates a group chat on the
 * server, stores it in the local database and opens it. Contacts come from ContactAPI, are parsed
 * into ContactItem objects and are shown by the inner adapter. Tapping a row adds it to or removes
 * it from selectedContacts, and that selection decides whether the create button is visible.
 * Network callbacks run their work on the UI thread and do nothing once onDestroy has nulled the
 * binding. The database write runs on a single background executor. showProgress, hideProgress and
 * showEmptyState are the three view states, each deciding which panels are visible.
 */
package ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import classes.AppDatabase;
import classes.ChatAPI;
import classes.ContactAPI;

import com.mitetro.connect.R;
import com.mitetro.connect.databinding.ActivityOnSelectChatContactBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import models.ChatItem;
import models.ChatMessageItem;
import models.ContactItem;

import org.json.JSONArray;
import org.json.JSONObject;

import settings.MySet;

public class SelectChatContact extends AppCompatActivity {
    private ActivityOnSelectChatContactBinding binding;
    /**
     * After processContacts runs, the adapter holds this same list object rather than a copy.
     * Clearing or filling it therefore changes what the adapter reads.
     */
    private List<ContactItem> contacts = new ArrayList<>();
    /**
     * Holds the rows the user has tapped. The click handler adds a contact only when contains is
     * false, so each contact appears once. Membership is decided by ContactItem's equals.
     */
    private final List<ContactItem> selectedContacts = new CopyOnWriteArrayList<>();
    private ContactAdapter adapter;
    /**
     * A single worker runs local chat inserts one at a time, off the UI thread. onDestroy shuts it
     * down, which refuses new tasks but still lets already queued ones run.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityOnSelectChatContactBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setupToolbar();
        setupRecyclerView();
        setupCreateGroupButton();
        // This is called last because its callbacks use the adapter and views prepared by the
        // setup calls above.
        loadContacts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
        // The network callbacks check this null binding and return early, so a response that
        // arrives after the screen closes touches no views.
        binding = null;
    }

    private void setupToolbar() {
        binding.topAppBarSelectContact.setNavigationOnClickListener(v -> finish());
    }

    private void setupRecyclerView() {
        adapter = new ContactAdapter();
        binding.recyclerViewContacts.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerViewContacts.setAdapter(adapter);
    }

    private void setupCreateGroupButton() {
        binding.buttonCreateGroup.setOnClickListener(v -> createGroupChat());
    }

    private void loadContacts() {
        // The list, name field and button stay hidden until either callback replaces this state.
        showProgress();

        ContactAPI.getContacts(new ContactAPI.GetContactsCallback() {
            @Override
            public void onSuccess(JSONArray contacts) {
                runOnUiThread(() -> {
                    if (binding == null) return; // the screen was closed meanwhile
                    hideProgress();
                    // A null or empty array shows a text message instead of an empty list with a
                    // visible name field.
                    if (contacts == null || contacts.length() == 0) {
                        showEmptyState(getString(R.string.no_contacts_available));
                    } else {
                        processContacts(contacts);
                    }
                });
            }

            @Override
            public void onError() {
                runOnUiThread(() -> {
                    if (binding == null) return;
                    hideProgress();
                    showEmptyState(getString(R.string.error_loading_contacts));
                });
            }
        });
    }

    private void processContacts(JSONArray array) {
        try {
            // Clearing first means a repeated load replaces the entries instead of appending to
            // them.
            contacts.clear();

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                ContactItem item = new ContactItem();
                // Each element needs an integer "idcontact" and a string "name". A missing key or
                // a wrong type throws, which skips the adapter update and shows the error text
                // instead.
                item.setUserId(obj.getInt("idcontact"));
                item.setUserName(obj.getString("name"));
                contacts.add(item);
            }

            adapter.updateContacts(contacts);
        } catch (Exception e) {
            ChatAPI.loga("Ошибка парсинга JSON: " + e.getMessage());
            showEmptyState("Ошибка обработки данных");
        }
    }

    private void createGroupChat() {
        // The name is trimmed, so a name made only of spaces counts as empty.
        String groupName = binding.nameGroup.getText().toString().trim();

        if (TextUtils.isEmpty(groupName)) {
            binding.nameGroup.setError(getString(R.string.chat_enter_group_name));
            binding.nameGroup.requestFocus();
            return;
        }

        // For example, with one contact selected a toast appears and no request is sent.
        if (selectedContacts.size() < 2) {
            Toast.makeText(this, R.string.chat_select_least_two_participants, Toast.LENGTH_SHORT).show();
            return;
        }

        showProgress();
        // A copy is sent, so taps made while the request is pending do not change the participant
        // list.
        createGroupChatOnServer(new ArrayList<>(selectedContacts), groupName);
    }

    private void createGroupChatOnServer(List<ContactItem> participants, String chatName) {
        ChatAPI.createGroupChat(participants, chatName, new ChatAPI.CreateChatCallback() {
            @Override
            public void onSuccess(int chatId, JSONObject chatData) {
                runOnUiThread(() -> {
                    if (binding == null) return;
                    hideProgress();

                    // The insert is only queued here; the activity finishes right after, and the
                    // queued task still runs because shutdown does not cancel it.
                    saveGroupChatLocally(chatId, chatName);

                    Intent intent = new Intent(SelectChatContact.this, OnOneChat.class);
                    // The chat id, the group type and the entered name are passed to the chat
                    // screen as extras.
                    intent.putExtra("chatId", chatId);
                    intent.putExtra("chat_type", ChatMessageItem.CHAT_TYPE_GROUP);
                    intent.putExtra("chat_name", chatName);
                    startActivity(intent);
                    finish();
                });
            }

            @Override
            public void onError() {
                runOnUiThread(() -> {
                    if (binding == null) return;
                    // On failure the form comes back with the earlier selection still in place, so
                    // the user can try again.
                    hideProgress();
                    Toast.makeText(SelectChatContact.this, R.string.failed_to_create_chat, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void saveGroupChatLocally(int chatId, String chatName) {
        executor.execute(() -> {
            try {
                AppDatabase db = AppDatabase.getDatabase(getApplicationContext());
                ChatItem chat = new ChatItem();
                chat.setChatId(chatId);
                chat.setChatType(ChatMessageItem.CHAT_TYPE_GROUP);
                chat.setChatName(chatName);
                chat.setLastMessage("");
                // A new group has no messages yet: an empty last message, a timestamp of 0 and no
                // unread count.
                chat.setLastTimestamp(0L);
                chat.setUnreadCount(0);
                chat.setPinned(false);
                chat.setAvatarUpdatedAt(System.currentTimeMillis());

                db.chatDao().insertChat(chat);
                ChatAPI.loga("Групповой чат сохранён локально: " + chatId);

            } catch (Exception e) {
                // Failures are only logged; the user has already been sent to the chat screen.
                ChatAPI.loga("Ошибка сохранения группового чата: " + e.getMessage());
            }
        });
    }

    private void showProgress() {
        binding.progressBar.setVisibility(View.VISIBLE);
        binding.textEmpty.setVisibility(View.GONE);
        binding.recyclerViewContacts.setVisibility(View.GONE);
        binding.buttonCreateGroup.setVisibility(View.GONE);
        binding.nameGroupBlock.setVisibility(View.GONE);
    }

    private void hideProgress() {
        binding.progressBar.setVisibility(View.GONE);
        binding.recyclerViewContacts.setVisibility(View.VISIBLE);
        binding.textEmpty.setVisibility(View.GONE);
        binding.nameGroupBlock.setVisibility(View.VISIBLE);
        // The button is shown only when two or more contacts are selected, rather than every time
        // the list is shown.
        updateCreateGroupButtonVisibility();
    }

    private void showEmptyState(String message) {
        binding.progressBar.setVisibility(View.GONE);
        binding.recyclerViewContacts.setVisibility(View.GONE);
        binding.nameGroupBlock.setVisibility(View.GONE);
        binding.buttonCreateGroup.setVisibility(View.GONE);
        binding.textEmpty.setVisibility(View.VISIBLE);
        binding.textEmpty.setText(message);
    }

    private void updateCreateGroupButtonVisibility() {
        binding.buttonCreateGroup.setVisibility(
                selectedContacts.size() >= 2 ? View.VISIBLE : View.GONE
        );
    }

    private void loadAvatarAsync(ImageView imageView, int userId) {
        // The URL and the cache file name are built from the user id and the configured icon size.
        // For example, user 42 with size 100 gives the file name user_icon_42_100.jpg.
        String url = "http://img.chatservice.example/chat_get_user_icon/" + userId + "-" + MySet.setting_icon_user_size + ".jpg";
        String fileName = "user_icon_" + userId + "_" + MySet.setting_icon_user_size + ".jpg";

        // The placeholder is set first, so a recycled row does not show the previous contact's
        // avatar while this one loads.
        imageView.setImageResource(R.mipmap.one_pixel_foreground);
        // The tag records which user this view is waiting for; the check in the callback compares
        // against it.
        imageView.setTag(R.id.tag_avatar_task, userId);
        // A late result is dropped once the row has been rebound to another contact.
        ChatAPI.getCroppedBitmapByURLAsync(url, fileName, bmp -> {
            if (!Objects.equals(userId, imageView.getTag(R.id.tag_avatar_task))) return;
            // A null or recycled bitmap leaves the placeholder in place.
            if (bmp != null && !bmp.isRecycled()) {
                imageView.setImageBitmap(bmp);
            }
        });
    }


    private class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {
        private List<ContactItem> contacts = new ArrayList<>();

        public void updateContacts(List<ContactItem> newContacts) {
            // The list reference is stored as given, and the whole list is redrawn.
            this.contacts = newContacts;
            notifyDataSetChanged();
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_contact, parent, false);
            return new ContactViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ContactViewHolder holder, int position) {
            ContactItem contact = contacts.get(position);
            holder.contactName.setText(contact.getUserName());

            // Holders are recycled, so the check mark is restored from the selection on every
            // bind.
            boolean isSelected = selectedContacts.contains(contact);
            holder.imageSelected.setVisibility(isSelected ? View.VISIBLE : View.GONE);

            // The listener captures this bind's contact and holder, and the next bind of the
            // holder replaces it.
            holder.itemView.setOnClickListener(v -> {
                if (selectedContacts.contains(contact)) {
                    selectedContacts.remove(contact);
                    holder.imageSelected.setVisibility(View.GONE);
                } else {
                    selectedContacts.add(contact);
                    holder.imageSelected.setVisibility(View.VISIBLE);
                }
                updateCreateGroupButtonVisibility();
            });

            loadAvatarAsync(holder.imageAvatar, contact.getUserId());
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        class ContactViewHolder extends RecyclerView.ViewHolder {
            TextView contactName;
            ImageView imageAvatar;
            ImageView imageSelected;

            ContactViewHolder(View itemView) {
                super(itemView);
                contactName = itemView.findViewById(R.id.textContactName);
                imageAvatar = itemView.findViewById(R.id.imageAvatar);
                imageSelected = itemView.findViewById(R.id.imageSelected);
            }
        }
    }
}
