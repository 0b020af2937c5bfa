/*
 * Shows the user's contacts in a searchable list that is read from a local database and refreshed
 * from a server. On creation it first shows what the database already holds, then fetches the
 * server list, replaces every stored row with it and reloads. Each successful add, rename, block,
 * unblock, delete or remove-self call ends by reloading from the database or syncing again, so the
 * list shown always comes from the database rather than from the callback data. Network and
 * database callbacks reach the views only through runOnUi, which drops the work once the fragment
 * has left its activity. Tapping a row checks for a private chat before opening or offering to
 * create one, and a long press opens a menu of contact actions.
 */
package ui.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import classes.AppDatabase;
import classes.ChatAPI;
import classes.ContactAPI;
import classes.PreferencesManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.mitetro.connect.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import models.ChatMessageItem;
import models.Contact;
import models.ContactDao;

import org.json.JSONArray;
import org.json.JSONObject;

import settings.MySet;

import ui.chat.OnOneChat;

public class ContactsFragment extends Fragment {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionButton fabAddContact;
    private ProgressBar progressBar;
    private TextView textEmpty;
    private SearchView searchView;

    private ContactsAdapter adapter;

    /**
     * Full list as last read from the database; only loadContactsFromLocalDb replaces its
     * contents, and filtering reads it without changing it.
     */
    private List<Contact> contacts = new ArrayList<>();
    /**
     * The subset matching the search text. The adapter keeps this same list object, so it is only
     * cleared and refilled on the main thread, just before updateContacts notifies the adapter.
     */
    private final List<Contact> filteredContacts = new ArrayList<>();

    private AppDatabase db;
    private ContactDao contactDao;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Holds the "checking" dialog of openChatWithContact so its callbacks can close it;
     * removeSelfFromContact and createChat keep their own local dialogs instead.
     */
    private AlertDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        recyclerView = view.findViewById(R.id.recyclerViewContacts);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        fabAddContact = view.findViewById(R.id.fabAddContact);
        progressBar = view.findViewById(R.id.progressBar);
        textEmpty = view.findViewById(R.id.textEmpty);
        searchView = view.findViewById(R.id.searchView);

        // The database and its DAO are fetched before the setup calls and the first load, which
        // use them.
        db = AppDatabase.getDatabase(requireContext());
        contactDao = db.contactDao();

        setupRecyclerView();
        setupSwipeRefresh();
        setupFab();
        setupSearchView();

        // The local load comes first so stored contacts appear at once; the server sync that
        // follows replaces the table and loads again when it succeeds.
        loadContactsFromLocalDb();
        syncContactsFromServer();

        return view;
    }

    private void setupRecyclerView() {
        adapter = new ContactsAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
    }

    private void setupSwipeRefresh() {
        // Pull-to-refresh runs the same sync, and every exit of that sync (success, parse failure,
        // network error) turns the refresh spinner off.
        swipeRefreshLayout.setOnRefreshListener(this::syncContactsFromServer);
    }

    private void setupFab() {
        fabAddContact.setOnClickListener(v -> showAddContactDialog());
    }

    private void setupSearchView() {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering already follows each keystroke through onQueryTextChange, so
                // submitting only hides the keyboard; returning true marks the event as handled.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterContacts(newText);
                return true;
            }
        });
    }

    /**
     * Keeps contacts whose display name contains the query, ignoring case. For example " Ann "
     * becomes "ann", which matches "Joanna" but not "Anton". Contacts with a null name never match
     * a non-empty query. Emptiness is tested before trimming, so a query of only spaces becomes ""
     * and matches every contact with a non-null name.
     */
    private void filterContacts(String query) {
        filteredContacts.clear();
        if (TextUtils.isEmpty(query)) {
            filteredContacts.addAll(contacts);
        } else {
            String lowerQuery = query.toLowerCase().trim();
            for (Contact contact : contacts) {
                String name = contact.getDisplayName();
                if (name != null && name.toLowerCase().contains(lowerQuery)) {
                    filteredContacts.add(contact);
                }
            }
        }

        adapter.updateContacts(filteredContacts);

        // Обновляем UI пустого списка
        if (filteredContacts.isEmpty()) {
            // Only when nothing is shown does the empty text appear, saying "no contacts" when
            // there is no query and "none found" when a query ruled everything out; the list is
            // hidden in its place.
            if (textEmpty != null) {
                if (TextUtils.isEmpty(query)) {
                    textEmpty.setText(R.string.no_contacts);
                } else {
                    textEmpty.setText(R.string.no_contacts_found);
                }
                textEmpty.setVisibility(View.VISIBLE);
            }
            if (recyclerView != null) {
                recyclerView.setVisibility(View.GONE);
            }
        } else {
            if (textEmpty != null) {
                textEmpty.setVisibility(View.GONE);
            }
            if (recyclerView != null) {
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs the work on the main thread from any thread; once the fragment has left its activity
     * (requireActivity and requireContext would throw), the work is dropped.
     */
    private void runOnUi(Runnable work) {
        Activity activity = getActivity();
        // isAdded is checked again when the posted work runs, because the fragment can be detached
        // between posting and running.
        if (activity != null) activity.runOnUiThread(() -> { if (isAdded()) work.run(); });
    }

    private void loadContactsFromLocalDb() {
        // The synchronous query runs on the shared database executor, off the main thread; only
        // the copying into contacts and the filtering happen on the main thread.
        AppDatabase.databaseWriteExecutor.execute(() -> {
            List<Contact> localContacts = db.contactDao().getAllContactsSync();
            runOnUi(() -> {
                // contacts is only changed here, on the main thread, so filterContacts never reads
                // it mid-update.
                contacts.clear();
                contacts.addAll(localContacts);
                // После загрузки из БД, применяем текущий поисковый запрос (если есть)
                String currentQuery = searchView != null ? searchView.getQuery().toString() : "";
                // Reapplying the current search text keeps a typed filter after a reload instead
                // of showing the full list again.
                filterContacts(currentQuery);
            });
        });
    }

    private void syncContactsFromServer() {
        // The same progress bar is used by showProgress, so a finished sync also hides a bar that
        // a block or unblock call has shown.
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        ContactAPI.getContacts(new ContactAPI.GetContactsCallback() {
            @Override
            public void onSuccess(JSONArray contactsArray) {
                AppDatabase.databaseWriteExecutor.execute(() -> {
                    try {
                        // The table is emptied before inserting, so afterwards it holds exactly
                        // the server's list. A JSON error inside the loop goes to the catch below,
                        // which reports the failure without reloading the list on screen.
                        db.contactDao().deleteAll();

                        for (int i = 0; i < contactsArray.length(); i++) {
                            JSONObject obj = contactsArray.getJSONObject(i);
                            Contact contact = new Contact();
                            // Each element needs the keys idcontact, name and status. A status of
                            // 1 marks the contact blocked and any other value, for example 0,
                            // marks it not blocked.
                            contact.setUserId(obj.getInt("idcontact"));
                            contact.setUserName(obj.getString("name"));
                            contact.setBlocked(obj.getInt("status") == 1);
                            db.contactDao().insert(contact);
                        }

                        runOnUi(() -> {
                            swipeRefreshLayout.setRefreshing(false);
                            if (progressBar != null) progressBar.setVisibility(View.GONE);
                            // The list is reloaded from the database rather than from
                            // contactsArray, so the search filter and any stored fields are
                            // applied the same way as at start-up.
                            loadContactsFromLocalDb();
                        });
                    } catch (Exception e) {
                        runOnUi(() -> {
                            swipeRefreshLayout.setRefreshing(false);
                            if (progressBar != null) progressBar.setVisibility(View.GONE);
                            Toast.makeText(requireContext(), getString(R.string.error_loading_contacts),
                                    Toast.LENGTH_SHORT).show();
                        });
                    }
                });
            }

            @Override
            public void onError() {
                runOnUi(() -> {
                    swipeRefreshLayout.setRefreshing(false);
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    Toast.makeText(requireContext(), getString(R.string.error_loading_contacts),
                            Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * The dialog asks for a name, a user id and a code. The name may be left empty, but the id and
     * code may not, and the id must parse as an int. Returning early from the button handler only
     * skips addContact; the AlertDialog still closes after the click, so the user has to reopen it
     * to try again.
     */
    private void showAddContactDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_add_contact, null);

        TextInputEditText editName = dialogView.findViewById(R.id.addusername);
        TextInputEditText editUserId = dialogView.findViewById(R.id.adduserid);
        TextInputEditText editUserCode = dialogView.findViewById(R.id.addusercode);

        builder.setTitle(R.string.add_contact)
                .setView(dialogView)
                .setPositiveButton(R.string.add, (dialog, which) -> {
                    String customName = editName.getText().toString().trim();
                    String userIdStr = editUserId.getText().toString().trim();
                    String userCode = editUserCode.getText().toString().trim();

                    if (userIdStr.isEmpty()) {
                        Toast.makeText(requireContext(), R.string.enteruserid, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (userCode.isEmpty()) {
                        Toast.makeText(requireContext(), R.string.entercode, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Integer.parseInt throws on non-numeric or out-of-range input such as "abc"
                    // or "99999999999", which is refused like an empty id.
                    int userId;
                    try {
                        userId = Integer.parseInt(userIdStr);
                    } catch (NumberFormatException e) {
                        Toast.makeText(requireContext(), R.string.enteruserid, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    addContact(customName, userId, userCode);
                })
                .setNegativeButton(R.string.lang_cancel, null)
                .show();
    }

    private void addContact(String customName, int userId, String userCode) {
        // Adding one's own id is refused before any network call, by comparing it with the id
        // stored in PreferencesManager.
        if (userId == PreferencesManager.getInstance().getUserId()) {
            requireActivity().runOnUiThread(() ->
                    Toast.makeText(requireContext(), getString(R.string.cannot_add_yourself),
                            Toast.LENGTH_SHORT).show());
            return;
        }
        ContactAPI.addContact(customName, userId, userCode, new ContactAPI.AddContactCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                runOnUi(() -> {
                    // A full sync follows so that the new contact appears with the fields the
                    // server returns, since nothing is inserted locally here.
                    syncContactsFromServer();
                    Toast.makeText(requireContext(), getString(R.string.contact_added),
                            Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onError() {
                runOnUi(() -> Toast.makeText(requireContext(),
                        getString(R.string.lang_error), Toast.LENGTH_SHORT).show());
            }
        });
    }

    // ==================== Диалоги управления контактом ====================

    private void showEditContactDialog(Contact contact) {
        // The menu always has four entries. The third is "unblock" for a blocked contact and
        // "block" otherwise, so only the action that fits the current state is offered.
        boolean isBlocked = contact.isBlocked();

        // Создаем массив пунктов меню
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.edit_name));
        items.add(getString(R.string.remove_self_from_contacts));
        if (isBlocked) {
            items.add(getString(R.string.unblock_contact));
        } else {
            items.add(getString(R.string.block_contact));
        }
        items.add(getString(R.string.delete_contact));

        String[] actions = items.toArray(new String[0]);

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(contact.getDisplayName())
                .setItems(actions, (dialog, which) -> {
                    // The choice is matched by its label text rather than its position. If two
                    // labels were ever translated to the same text, the earlier branch would win.
                    String selectedItem = actions[which];

                    if (selectedItem.equals(getString(R.string.edit_name))) {
                        showEditNameDialog(contact);
                    } else if (selectedItem.equals(getString(R.string.remove_self_from_contacts))) {
                        confirmRemoveSelfFromContact(contact);
                    } else if (selectedItem.equals(getString(R.string.block_contact))) {
                        confirmBlockContact(contact);
                    } else if (selectedItem.equals(getString(R.string.unblock_contact))) {
                        confirmUnblockContact(contact);
                    } else if (selectedItem.equals(getString(R.string.delete_contact))) {
                        confirmDeleteContact(contact);
                    }
                })
                .show();
    }

    private void showEditNameDialog(Contact contact) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        View dialogView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_edit_contact, null);

        TextInputEditText editName = dialogView.findViewById(R.id.editName);
        // The field starts with the current display name, so saving without edits sends the same
        // name back.
        editName.setText(contact.getDisplayName());

        builder.setTitle(R.string.edit_contact)
                .setView(dialogView)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    String newName = editName.getText().toString().trim();
                    // A blank name is ignored without any message, and the dialog closes.
                    if (!newName.isEmpty()) {
                        editContactName(contact, newName);
                    }
                })
                .setNegativeButton(R.string.lang_cancel, null)
                .show();
    }

    private void editContactName(Contact contact, String newName) {
        // The name returned by the server, not the one typed, is what gets stored locally, so any
        // change the server makes to it is kept.
        ContactAPI.editContactName(contact.getUserId(), newName, new ContactAPI.EditContactCallback() {
            @Override
            public void onSuccess(String customName) {
                AppDatabase.databaseWriteExecutor.execute(() -> {
                    contactDao.updateCustomNickname(contact.getUserId(), customName);
                    runOnUi(() -> {
                        loadContactsFromLocalDb();
                        Toast.makeText(requireContext(), R.string.name_updated, Toast.LENGTH_SHORT).show();
                    });
                });
            }

            @Override
            public void onError() {
                runOnUi(() -> Toast.makeText(requireContext(),
                        getString(R.string.error), Toast.LENGTH_SHORT).show());
            }
        });
    }

    // === Удаление себя из контактов собеседника ===
    private void confirmRemoveSelfFromContact(Contact contact) {
        // The message is built with String.format, so the string resource needs a placeholder for
        // the contact's display name.
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(getString(R.string.remove_self_confirm_title))
                .setMessage(String.format(getString(R.string.remove_self_confirm_message),
                        contact.getDisplayName()))
                .setPositiveButton(R.string.delete, (dialog, which) -> removeSelfFromContact(contact))
                .setNegativeButton(R.string.lang_cancel, null)
                .show();
    }

    private void confirmBlockContact(Contact contact) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.block_contact)
                .setMessage(getString(R.string.confirm_block_contact, contact.getDisplayName()))
                .setPositiveButton(R.string.lang_yes, (dialog, which) -> blockContact(contact))
                .setNegativeButton(R.string.lang_cancel, null)
                .show();
    }

    private void blockContact(Contact contact) {
        // On success the contact is marked blocked in memory and in the database, and then a sync
        // replaces the whole table with the server's state anyway.
        showProgress(true);

        ContactAPI.blockContact(contact.getUserId(), new ContactAPI.BlockContactCallback() {
            @Override
            public void onSuccess() {
                runOnUi(() -> {
                    showProgress(false);
                    contact.setBlocked(true);
                    AppDatabase.databaseWriteExecutor.execute(() -> contactDao.update(contact));
                    syncContactsFromServer();
                    Toast.makeText(requireContext(), R.string.contact_blocked, Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onError() {
                runOnUi(() -> {
                    showProgress(false);
                    Toast.makeText(requireContext(), R.string.lang_error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void confirmUnblockContact(Contact contact) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.unblock_contact)
                .setMessage(getString(R.string.confirm_unblock_contact, contact.getDisplayName()))
                .setPositiveButton(R.string.lang_yes, (dialog, which) -> unblockContact(contact))
                .setNegativeButton(R.string.lang_cancel, null)
                .show();
    }

    private void unblockContact(Contact contact) {
        // Works the same way as blockContact, with the blocked flag cleared instead of set.
        showProgress(true);

        ContactAPI.unblockContact(contact.getUserId(), new ContactAPI.UnblockContactCallback() {
            @Override
            public void onSuccess() {
                runOnUi(() -> {
                    showProgress(false);
                    contact.setBlocked(false);
                    AppDatabase.databaseWriteExecutor.execute(() -> contactDao.update(contact));
                    syncContactsFromServer();
                    Toast.makeText(requireContext(), R.string.contact_unblocked, Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onError() {
                runOnUi(() -> {
                    showProgress(false);
                    Toast.makeText(requireContext(), R.string.lang_error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * A null check is needed because progressBar comes from findViewById and the layout may lack
     * it.
     */
    private void showProgress(boolean show) {
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void removeSelfFromContact(Contact contact) {
        // A non-cancelable progress dialog blocks other input until the server answers; both
        // callbacks close it.
        View dialogView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_progress, null);
        TextView message = dialogView.findViewById(R.id.message_dialog_progress);
        message.setText(getString(R.string.loading));

        AlertDialog progressDialog = new AlertDialog.Builder(requireContext())
                .setCancelable(false)
                .setView(dialogView)
                .show();

        ContactAPI.removeSelfFromContact(contact.getUserId(), new ContactAPI.RemoveSelfCallback() {
            @Override
            public void onSuccess() {
                runOnUi(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(requireContext(), R.string.remove_self_success, Toast.LENGTH_SHORT).show();
                    // Syncing afterwards refreshes the list from the server, since removing
                    // oneself from the other user's contacts may change what the server returns
                    // for this contact.
                    syncContactsFromServer();
                });
            }

            @Override
            public void onError() {
                runOnUi(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(requireContext(), getString(R.string.lang_error), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void confirmDeleteContact(Contact contact) {
        // Unlike the other confirmations, this one uses the plain AlertDialog builder; the action
        // only runs from the positive button.
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete_contact)
                .setMessage(getString(R.string.confirm_delete_contact, contact.getDisplayName()))
                .setPositiveButton(R.string.delete, (dialog, which) -> deleteContact(contact))
                .setNegativeButton(R.string.lang_cancel, null)
                .show();
    }

    private void deleteContact(Contact contact) {
        ContactAPI.deleteContact(contact.getUserId(), new ContactAPI.DeleteContactCallback() {
            @Override
            public void onSuccess() {
                AppDatabase.databaseWriteExecutor.execute(() -> {
                    // Only this contact's row is removed locally and the list reloaded from the
                    // database; no server sync follows.
                    contactDao.deleteByUserId(contact.getUserId());
                    runOnUi(() -> {
                        loadContactsFromLocalDb();
                        Toast.makeText(requireContext(), R.string.contact_deleted, Toast.LENGTH_SHORT).show();
                    });
                });
            }

            @Override
            public void onError() {
                runOnUi(() ->
                        Toast.makeText(requireContext(), getString(R.string.lang_error), Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void openChatWithContact(Contact contact) {
        View dialogView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_progress, null);
        TextView message = dialogView.findViewById(R.id.message_dialog_progress);
        message.setText(getString(R.string.checking));

        progressDialog = new AlertDialog.Builder(requireContext())
                .setCancelable(false)
                .setView(dialogView)
                .show();

        // The server answers with one of three statuses: "exists" opens the chat, "not_exists"
        // offers to create it, and "blocked" explains that access is refused. Any other status
        // only closes the progress dialog.
        ChatAPI.checkChat(contact.getUserId(), new ChatAPI.CheckChatCallback() {
            @Override
            public void onSuccess(String status, int chatId, String chatName) {
                runOnUi(() -> {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

                    switch (status) {
                        case "exists":
                            Intent intent = new Intent(requireContext(), OnOneChat.class);
                            // The chat screen reads chatId, chat_type, chat_name and peer_id;
                            // createChat passes the same four extras.
                            intent.putExtra("chatId", chatId);
                            intent.putExtra("chat_type", ChatMessageItem.CHAT_TYPE_PRIVATE);
                            intent.putExtra("chat_name", chatName);
                            intent.putExtra("chat_name", contact.getDisplayName());
                            intent.putExtra("peer_id", contact.getUserId());
                            startActivity(intent);
                            break;
                        case "not_exists":
                            new MaterialAlertDialogBuilder(requireContext())
                                    .setTitle(getString(R.string.create_chat))
                                    .setMessage(String.format(getString(R.string.chat_not_exists),
                                            contact.getDisplayName()))
                                    .setPositiveButton(getString(R.string.create), (dialog, which) ->
                                            createChat(contact))
                                    .setNegativeButton(R.string.lang_cancel, null)
                                    .show();
                            break;
                        case "blocked":
                            new MaterialAlertDialogBuilder(requireContext())
                                    .setTitle(getString(R.string.access_denied))
                                    .setMessage(getString(R.string.you_are_blocked))
                                    .setPositiveButton(R.string.lang_ok, null)
                                    .show();
                            break;
                    }
                });
            }

            @Override
            public void onError() {
                runOnUi(() -> {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    Toast.makeText(requireContext(), getString(R.string.lang_error),
                            Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * A non-cancelable progress dialog is shown while the private chat is created, and on success
     * the chat screen opens with the new chat id.
     */
    private void createChat(Contact contact) {
        View dialogView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_progress, null);
        TextView message = dialogView.findViewById(R.id.message_dialog_progress);
        message.setText(getString(R.string.creating_chat));

        AlertDialog progressDialog = new AlertDialog.Builder(requireContext())
                .setCancelable(false)
                .setView(dialogView)
                .show();

        ChatAPI.createPrivateChat(contact.getUserId(), new ChatAPI.CreateChatCallback() {
            @Override
            public void onSuccess(int chatId, JSONObject chatInfo) {
                // Called on the network thread, like the other callbacks.
                runOnUi(() -> {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                Intent intent = new Intent(requireContext(), OnOneChat.class);
                intent.putExtra("chatId", chatId);
                intent.putExtra("chat_type", ChatMessageItem.CHAT_TYPE_PRIVATE);
                intent.putExtra("chat_name", contact.getDisplayName());
                intent.putExtra("peer_id", contact.getUserId());
                startActivity(intent);
                });
            }

            @Override
            public void onError() {
                runOnUi(() -> {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                Toast.makeText(requireContext(), getString(R.string.failed_to_create_chat),
                        Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the fragment's own executor is shut down here; AppDatabase.databaseWriteExecutor is
        // shared and is left running.
        executor.shutdown();
    }

    // ==================== Адаптер с асинхронной загрузкой аватарок ====================
    private class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {

        /**
         * Rows are bound from whatever list updateContacts last passed in, which is the fragment's
         * filteredContacts.
         */
        private List<Contact> currentList = new ArrayList<>();

        public void updateContacts(List<Contact> newList) {
            currentList = newList;
            // The whole list is redrawn on every filter or reload, since no per-item change
            // information is kept.
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_contact, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // A recycled holder is rebound here, so the name, avatar and both listeners are all
            // set again for the new contact.
            Contact contact = currentList.get(position);

            holder.textName.setText(contact.getDisplayName());

            // Загружаем аватарку асинхронно, чтобы не блокировать UI
            loadAvatarAsync(holder.imageAvatar, contact.getUserId());

            // A tap opens or creates the chat, and a long press shows the management menu;
            // returning true consumes the long press so it does not also count as a tap.
            holder.itemView.setOnClickListener(v -> openChatWithContact(contact));
            holder.itemView.setOnLongClickListener(v -> {
                showEditContactDialog(contact);
                return true;
            });
        }

        /**
         * Загружает аватарку асинхронно через ChatAPI.getCroppedBitmapByURLAsync.
         */
        private void loadAvatarAsync(ImageView imageView, int userId) {
            // Проверяем, жив ли фрагмент
            if (!isAdded() || getActivity() == null) return;

            // Формируем URL и имя файла
            String avatarUrl = "http://img.avatars.example/mitetro_connect_get_user_icon/"
                    + userId + "-" + MySet.setting_icon_user_size + ".jpg";
            // Each user and size gets its own cache name. For example, user 42 with
            // MySet.setting_icon_user_size 128 gives "user_icon_42_128.jpg".
            String avatarName = "user_icon_" + userId + "_" + MySet.setting_icon_user_size + ".jpg";

            // Ставим временный плейсхолдер
            imageView.setImageResource(R.mipmap.one_pixel_foreground);
            // The user id is stored on the view before the request starts, so a reply for a row
            // that has since been rebound can be told apart. For example, a row bound to user 7
            // and then to user 9 holds 9, so user 7's bitmap is dropped.
            imageView.setTag(R.id.tag_avatar_task, userId);

            ChatAPI.getCroppedBitmapByURLAsync(avatarUrl, avatarName, bitmap -> {
                // Проверяем, что фрагмент всё ещё жив, и ImageView не отсоединён
                if (!isAdded() || getActivity() == null || imageView == null) return;
                // A late result is dropped once the row has been rebound to another contact.
                if (!Objects.equals(userId, imageView.getTag(R.id.tag_avatar_task))) return;
                // A recycled bitmap cannot be drawn, so it is skipped just like a null one.
                if (bitmap != null && !bitmap.isRecycled()) {
                    imageView.setImageBitmap(bitmap);
                }
                // Если bitmap == null – оставляем плейсхолдер
            });
        }

        @Override
        public int getItemCount() {
            // The count is read from the list last given to updateContacts, which always matches
            // what is bound.
            return currentList.size();
        }

        /**
         * Both views are looked up once when the row is created, so binding a row needs no further
         * findViewById calls.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView textName;
            ImageView imageAvatar;

            ViewHolder(View itemView) {
                super(itemView);
                textName = itemView.findViewById(R.id.textContactName);
                imageAvatar = itemView.findViewById(R.id.imageAvatar);
            }
        }
    }
}
