/*
 * Shows a group chat's member list and lets the user act on members. onCreate reads the chat id,
 * name, owner and participant list from the launching intent and hands them to AdapterGroupMember,
 * which calls back into this activity through OnMemberActionListener. Role changes and removals go
 * through confirm and then a ChatAPI call. That call's refreshAfter callback shows a toast and
 * reloads the participants from the server, replacing both the list and the owner id. Messaging a
 * member looks for a private chat, creates one if needed and opens OnOneChat; every network
 * callback hops to the UI thread and stops once the activity is destroyed.
 */
package ui.chat;

import adapters.AdapterGroupMember;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import classes.ChatAPI;
import classes.PreferencesManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mitetro.connect.R;
import com.mitetro.connect.databinding.DialogEditGroupNameBinding;

import java.util.ArrayList;
import java.util.List;

import models.ChatMemberItem;
import models.ChatMessageItem;

import org.json.JSONObject;

/**
 * Members of a group chat, opened from OnOneChat with chat_id, chat_name, chat_owner and
 * participants. Owner and admins manage members and rename the group; every member can message
 * another member.
 */
public class GroupMembersActivity extends AppCompatActivity implements AdapterGroupMember.OnMemberActionListener {

    /**
     * Defaults to 0 when the intent carries no chat_id, and that 0 is then passed to every ChatAPI
     * call.
     */
    private int chatId;
    private String chatName;
    /**
     * Owner's user id; loadParticipants replaces it after each successful group update, so
     * isCurrentUserAdmin and the adapter follow an ownership transfer.
     */
    private int chatOwner;
    /**
     * Replaced wholesale by loadParticipants; onCreate turns a missing extra into an empty list.
     */
    private List<ChatMemberItem> participants;
    private int currentUserId;

    private AdapterGroupMember adapter;
    private TextView groupNameText;
    private ProgressBar progressBar;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_members);

        chatId = getIntent().getIntExtra("chat_id", 0);
        chatName = getIntent().getStringExtra("chat_name");
        chatOwner = getIntent().getIntExtra("chat_owner", 0);
        // The extra must have been put as a serializable ArrayList of ChatMemberItem; this
        // unchecked cast is why onCreate suppresses the warning.
        participants = (ArrayList<ChatMemberItem>) getIntent().getSerializableExtra("participants");
        if (participants == null) participants = new ArrayList<>();
        currentUserId = PreferencesManager.getInstance().getUserId();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        groupNameText = findViewById(R.id.groupNameText);
        groupNameText.setText(chatName);
        // A tap by a user who is neither owner nor admin does nothing.
        groupNameText.setOnClickListener(v -> {
            if (isCurrentUserAdmin()) showRenameDialog();
        });

        progressBar = findViewById(R.id.progressBar);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // This activity is passed twice: once as the Context and once as the listener that
        // receives member actions.
        adapter = new AdapterGroupMember(this, participants, currentUserId, chatOwner, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The owner is admin outright. Otherwise the first entry with the current user's id decides by
     * its admin flag, and a user missing from the list is not an admin. Example: current user 5,
     * owner 3, entry for 5 with isAdmin false gives false.
     */
    private boolean isCurrentUserAdmin() {
        if (currentUserId == chatOwner) return true;
        for (ChatMemberItem p : participants) if (p.getUserId() == currentUserId) return p.isAdmin();
        return false;
    }

    private void loadParticipants() {
        // The bar stays visible until one of the two callbacks hides it.
        progressBar.setVisibility(View.VISIBLE);
        ChatAPI.getChatParticipants(chatId, new ChatAPI.ParticipantsCallback() {
            @Override
            public void onParticipantsReceived(List<ChatMemberItem> newParticipants, int newChatOwner) {
                runOnUiThread(() -> {
                    // The server can answer after the screen is gone, so the view and adapter
                    // updates are skipped then.
                    if (isDestroyed()) return;
                    progressBar.setVisibility(View.GONE);
                    // Kept in step with the adapter so isCurrentUserAdmin reads the fresh admin
                    // flags.
                    participants = newParticipants;
                    chatOwner = newChatOwner;
                    adapter.updateParticipants(newParticipants, newChatOwner);
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(GroupMembersActivity.this, R.string.lang_error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Shared callback of the group calls: they answer on the network thread.
     */
    private ChatAPI.GroupUpdateCallback refreshAfter(int successMessage) {
        // successMessage is a string resource id shown on success; the list is then reloaded so
        // the adapter shows the changed roles or membership.
        return new ChatAPI.GroupUpdateCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    Toast.makeText(GroupMembersActivity.this, successMessage, Toast.LENGTH_SHORT).show();
                    loadParticipants();
                });
            }

            @Override
            public void onError(String error) {
                // The error text only goes to the log; the user sees a generic message.
                ChatAPI.loga("Group update error: " + error);
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    Toast.makeText(GroupMembersActivity.this, R.string.lang_error, Toast.LENGTH_SHORT).show();
                });
            }
        };
    }

    /**
     * messageRes is formatted with the member's name as its one argument; action runs only on Yes,
     * and Cancel just dismisses the dialog.
     */
    private void confirm(int messageRes, ChatMemberItem member, Runnable action) {
        new MaterialAlertDialogBuilder(this)
                .setMessage(getString(messageRes, member.getName()))
                .setPositiveButton(R.string.lang_yes, (dialog, which) -> action.run())
                .setNegativeButton(R.string.lang_cancel, null)
                .show();
    }

    @Override
    public void onSendMessage(ChatMemberItem member) {
        // The status picks the path: exists opens the chat, not_exists creates it first, blocked
        // shows a dialog, and any other status does nothing.
        ChatAPI.checkChat(member.getUserId(), new ChatAPI.CheckChatCallback() {
            @Override
            public void onSuccess(String status, int privateChatId, String privateChatName) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    if ("exists".equals(status)) {
                        openPrivateChat(privateChatId, member);
                    } else if ("not_exists".equals(status)) {
                        createPrivateChat(member);
                    } else if ("blocked".equals(status)) {
                        new MaterialAlertDialogBuilder(GroupMembersActivity.this)
                                .setTitle(R.string.access_denied)
                                .setMessage(R.string.you_are_blocked)
                                .setPositiveButton(R.string.lang_ok, null)
                                .show();
                    }
                });
            }

            @Override
            public void onError() {
                runOnUiThread(() -> {
                    if (!isDestroyed()) Toast.makeText(GroupMembersActivity.this, R.string.lang_error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void createPrivateChat(ChatMemberItem member) {
        // On success the new chat opens under the id the server returned; the response object is
        // not read.
        ChatAPI.createPrivateChat(member.getUserId(), new ChatAPI.CreateChatCallback() {
            @Override
            public void onSuccess(int privateChatId, JSONObject response) {
                runOnUiThread(() -> {
                    if (!isDestroyed()) openPrivateChat(privateChatId, member);
                });
            }

            @Override
            public void onError() {
                runOnUiThread(() -> {
                    if (!isDestroyed()) Toast.makeText(GroupMembersActivity.this, R.string.failed_to_create_chat, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void openPrivateChat(int privateChatId, ChatMemberItem member) {
        Intent intent = new Intent(this, OnOneChat.class);
        // The id goes under the key chatId, a different key from the chat_id this activity reads
        // in onCreate.
        intent.putExtra("chatId", privateChatId);
        intent.putExtra("chat_type", ChatMessageItem.CHAT_TYPE_PRIVATE);
        intent.putExtra("chat_name", member.getName());
        intent.putExtra("peer_id", member.getUserId());
        startActivity(intent);
    }

    @Override
    public void onMakeAdmin(ChatMemberItem member) {
        // The four member actions share one shape: a confirmation naming the member, then a
        // ChatAPI call whose refreshAfter shows the given message and reloads the list.
        confirm(R.string.confirm_make_admin, member, () ->
                ChatAPI.setAdminStatus(chatId, member.getUserId(), true, refreshAfter(R.string.user_now_admin)));
    }

    @Override
    public void onRemoveAdmin(ChatMemberItem member) {
        confirm(R.string.confirm_remove_admin, member, () ->
                ChatAPI.setAdminStatus(chatId, member.getUserId(), false, refreshAfter(R.string.user_no_longer_admin)));
    }

    @Override
    public void onRemoveMember(ChatMemberItem member) {
        confirm(R.string.confirm_remove_member, member, () ->
                ChatAPI.removeParticipant(chatId, member.getUserId(), refreshAfter(R.string.member_removed)));
    }

    @Override
    public void onTransferOwnership(ChatMemberItem member) {
        confirm(R.string.confirm_transfer_ownership, member, () ->
                ChatAPI.transferOwnership(chatId, member.getUserId(), refreshAfter(R.string.ownership_transferred)));
    }

    private void showRenameDialog() {
        DialogEditGroupNameBinding dialogBinding = DialogEditGroupNameBinding.inflate(getLayoutInflater());
        // Prefilled with the current name so the user edits it rather than retyping it.
        dialogBinding.editGroupName.setText(chatName);

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.group_name)
                .setView(dialogBinding.getRoot())
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    // Null text counts as empty, and trimming makes a name of only spaces empty
                    // too.
                    String newName = dialogBinding.editGroupName.getText() != null
                            ? dialogBinding.editGroupName.getText().toString().trim() : "";
                    // Returning from the click listener does not keep the dialog open, so an empty
                    // name only shows a toast and the user must open the dialog again.
                    if (TextUtils.isEmpty(newName)) {
                        Toast.makeText(this, R.string.chat_enter_group_name, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    renameGroup(newName);
                })
                .setNegativeButton(R.string.lang_cancel, null)
                .show();
    }

    private void renameGroup(String newName) {
        ChatAPI.updateGroupName(chatId, newName, new ChatAPI.GroupUpdateCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    // Stored only after the server accepts it, so a reopened rename dialog
                    // prefills the accepted name.
                    chatName = newName;
                    groupNameText.setText(newName);
                    Toast.makeText(GroupMembersActivity.this, R.string.name_updated, Toast.LENGTH_SHORT).show();
                    // The chat list re-syncs and shows the new name.
                    LocalBroadcastManager.getInstance(GroupMembersActivity.this)
                            .sendBroadcast(new Intent("CHAT_LIST_UPDATED"));
                });
            }

            @Override
            public void onError(String error) {
                // The error text only goes to the log; the user sees a generic message.
                ChatAPI.loga("updateGroupName error: " + error);
                runOnUiThread(() -> {
                    if (!isDestroyed()) Toast.makeText(GroupMembersActivity.this, R.string.lang_error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
}
