/*
 * Runs one chat screen, private or group, for the chat id, type, name and peer passed in the
 * launching Intent. Messages come from the local Room database through LiveData. Outgoing text,
 * voice, images and files are shown at once, stored as pending rows, and then handed to
 * ChatAPI.retryPendingMessages. Incoming presence, typing, status, progress and new-message events
 * arrive as local broadcasts and update the toolbar subtitle or the adapter, while this screen's
 * own typing, action and read signals go out as startService Intents to WebSocketService. File
 * downloads use DownloadManager, and the download id is saved on the message row. Work posted to
 * executors, handlers and network callbacks can finish after onDestroy, so nearly every callback
 * first checks isDestroyed.
 */
package ui.chat;

import adapters.AdapterMessage;
import adapters.AdapterParticipantSelect;
import adapters.AdapterParticipantView;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import classes.AppDatabase;
import classes.ChatAPI;
import classes.ChatFileHelper;
import classes.PreferencesManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.mitetro.connect.R;
import com.mitetro.connect.databinding.OneChatBinding;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import models.ChatItem;
import models.ChatMemberItem;
import models.ChatMessageItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import services.WebSocketService;

import ui.MainActivity;
import ui.VoIP.voipcalls_CallActivity;

public class OnOneChat extends AppCompatActivity {

    private OneChatBinding binding;
    private AdapterMessage adapter;
    private AppDatabase db;
    private AudioRecorder audioRecorder;

    /**
     * Public and static, so they can be read without an instance and are shared by every instance
     * of this screen. onResume sets them to true and this chat's id, and onPause and onDestroy
     * reset them to false and 0; with two instances alive, whichever paused or resumed last
     * decides the values.
     */
    public static boolean isActivityActive = false;
    public static int currentActiveChatId = 0;

    /**
     * Set by the scroll listener and by scrollToBottom; each LiveData emission scrolls to the
     * newest message only while this is true, so reading older history is not interrupted.
     */
    private boolean isScrolledToBottom = true;
    /**
     * Guards loadMoreMessages against overlapping page loads. It is set on the main thread and
     * cleared in the executor's finally block.
     */
    private boolean isLoadingMore = false;
    /**
     * Timestamp of the oldest message handed to the adapter. A value of 0 means nothing is loaded
     * yet, and the scroll listener then does not page.
     */
    private long oldestMessageTime = 0;

    /**
     * Null while unregistered. onPause unregisters the receiver and sets this to null, and
     * onResume rebuilds and registers it only when it is null, so it is never registered twice.
     */
    private BroadcastReceiver chatEventsReceiver;
    /**
     * Runs the timeout that restores the peer status 3 seconds after a USER_ACTION event;
     * onDestroy clears all of its callbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int chatId;
    private int chatType;
    private String chatName;
    /**
     * The default of -1 means there is no peer. Status requests and peer-specific events are used
     * only when the incoming id matches this value, and requests are sent only when it is
     * positive.
     */
    private int peerId = -1;

    /**
     * Both references are kept so that onDestroy can detach exactly this observer from this
     * LiveData.
     */
    private LiveData<List<ChatMessageItem>> messagesLiveData;
    private Observer<List<ChatMessageItem>> messagesObserver;

    /**
     * Remembers whether the call that triggered a permission request (code 200) was a video call,
     * so onRequestPermissionsResult can start the same kind of call.
     */
    private boolean pendingCallIsVideo = false;

    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private Runnable timerRunnable;
    /**
     * Recording start time in milliseconds. The on-screen timer and the minimum one-second check
     * in stopRecordingAndSend both measure from it.
     */
    private long startTime;

    /**
     * Fires 2 seconds after the last keystroke to send typing=false. isTypingSent makes sure
     * typing=true is sent only once per burst of typing, not on every character.
     */
    private Runnable typingRunnable;
    private final Handler typingHandler = new Handler(Looper.getMainLooper());
    private boolean isTypingSent = false;

    /**
     * Non-null while the reply preview is shown. The next outgoing text, voice or file message
     * copies its id, sender name and preview text, and then exitReplyMode clears it.
     */
    private ChatMessageItem replyMessage = null;

    /**
     * Set first thing in onDestroy. Receivers, executor tasks, handler posts and network callbacks
     * check it before touching binding, adapter or the database.
     */
    private boolean isDestroyed = false;

    /**
     * A single thread, so file copies to Downloads and leave-chat requests run one at a time and
     * in order. onDestroy shuts it down.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    private Runnable actionTimeoutRunnable;

    /**
     * Sender ids already checked against the local contacts, so the contact lookup in the message
     * observer runs at most once per sender while this activity lives.
     */
    private Set<Integer> processedForContacts = new HashSet<>();

    /**
     * Server ids of messages whose file the user tapped before it existed locally. The message
     * observer opens the file once the row shows it downloaded, then removes the id.
     */
    private Set<Long> pendingOpenMessageIds = new HashSet<>();

    /**
     * Registers one receiver for all chat events through LocalBroadcastManager, so only broadcasts
     * sent inside this app's process arrive. Each branch reads its own extra names, which differ
     * between actions (for example chatId against chat_id, userId against user_id).
     */
    private void setupReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("TYPING_STATUS");
        filter.addAction("USER_ONLINE");
        filter.addAction("USER_OFFLINE");
        filter.addAction("CHAT_STATUS");
        filter.addAction("USER_ACTION");
        filter.addAction("MESSAGE_STATUS_UPDATED");
        filter.addAction("UPLOAD_PROGRESS");
        filter.addAction("SYSTEM_MESSAGE");
        filter.addAction("USER_LEFT_CHAT");
        filter.addAction("WEBSOCKET_MESSAGE");
        filter.addAction("NEW_MESSAGE");

        chatEventsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver can still get a broadcast queued just before onDestroy, so
                // destroyed screens ignore events before reading any field.
                if (isDestroyed) return;
                String action = intent.getAction();

                if ("TYPING_STATUS".equals(action)) {
                    int incomingChatId = intent.getIntExtra("chatId", -1);
                    int incomingPeerId = intent.getIntExtra("peerId", -1);
                    boolean isTyping = intent.getBooleanExtra("isTyping", false);

                    // Only typing from this chat's own peer counts. When typing stops, the
                    // subtitle is not simply cleared; a fresh status request lets the later
                    // presence broadcast put back "online" or "last seen".
                    if (incomingChatId == chatId && incomingPeerId == peerId) {
                        runOnUiThread(() -> {
                            if (isDestroyed) return;
                            if (isTyping) {
                                binding.topAppBarOneChat.setSubtitle(getString(R.string.chat_user_typing));
                            } else {
                                requestUserStatus();
                            }
                        });
                    }
                }
                else if ("USER_ONLINE".equals(action)) {
                    int userId = intent.getIntExtra("user_id", -1);
                    if (userId == peerId) {
                        runOnUiThread(() -> {
                            if (isDestroyed) return;
                            binding.topAppBarOneChat.setSubtitle(getString(R.string.online));
                        });
                    }
                }
                else if ("USER_OFFLINE".equals(action)) {
                    int userId = intent.getIntExtra("user_id", -1);
                    // A last_seen of 0 means the time is unknown, and the subtitle is then left
                    // blank instead of showing a nonsense date.
                    long lastSeen = intent.getLongExtra("last_seen", 0);

                    ChatAPI.loga("🔴🔴🔴 [OnOneChat] USER_OFFLINE received: userId=" + userId + ", peerId=" + peerId + ", lastSeen=" + lastSeen);

                    if (userId == peerId) {
                        runOnUiThread(() -> {
                            if (isDestroyed) return;
                            if (lastSeen > 0) {
                                binding.topAppBarOneChat.setSubtitle(getString(R.string.last_seen) + " " + formatLastSeen(lastSeen));
                            } else {
                                binding.topAppBarOneChat.setSubtitle("");
                            }
                        });
                    }
                }
                else if ("CHAT_STATUS".equals(action)) {
                    int incomingChatId = intent.getIntExtra("chatId", -1);
                    // WebSocketService puts the members' states as the JSON array "participants"
                    JSONObject peer = findParticipant(intent.getStringExtra("participants"), peerId);
                    // peer is null when the extra is missing, cannot be parsed, or does not list
                    // this peer. In that case nothing on screen changes. A missing online flag
                    // counts as offline and a missing last_seen as 0.
                    boolean online = peer != null && peer.optBoolean("online", false);
                    long lastSeen = peer != null ? peer.optLong("last_seen", 0) : 0;

                    if (incomingChatId == chatId && peer != null) {
                        runOnUiThread(() -> {
                            if (isDestroyed) return;
                            if (online) {
                                binding.topAppBarOneChat.setSubtitle(getString(R.string.online));
                            } else if (lastSeen > 0) {
                                binding.topAppBarOneChat.setSubtitle(getString(R.string.last_seen) + " " + formatLastSeen(lastSeen));
                            } else {
                                binding.topAppBarOneChat.setSubtitle("");
                            }
                        });
                    }
                }
                else if ("USER_ACTION".equals(action)) {
                    int incomingChatId = intent.getIntExtra("chatId", -1);
                    int userId = intent.getIntExtra("userId", -1);
                    String actionType = intent.getStringExtra("action");
                    boolean isActive = intent.getBooleanExtra("isActive", false);

                    // An active action sets a subtitle and arms a 3-second timeout. Each new
                    // active event cancels the previous timeout first, so the label stays while
                    // events keep coming and goes back to the real status 3 seconds after the last
                    // one; an inactive event restores it at once.
                    if (incomingChatId == chatId && userId == peerId) {
                        runOnUiThread(() -> {
                            if (isDestroyed) return;
                            if (isActive) {
                                String actionText = actionType != null ? getActionText(actionType) : "";
                                binding.topAppBarOneChat.setSubtitle(actionText);
                                if (actionTimeoutRunnable != null) {
                                    mainHandler.removeCallbacks(actionTimeoutRunnable);
                                }
                                actionTimeoutRunnable = () -> {
                                    if (!isDestroyed) requestUserStatus();
                                };
                                mainHandler.postDelayed(actionTimeoutRunnable, 3000);
                            } else {
                                requestUserStatus();
                            }
                        });
                    }
                }
                else if ("MESSAGE_STATUS_UPDATED".equals(action)) {
                    // Not filtered by chat id; the adapter finds the message by its local row id.
                    // The default of 0 for a missing messageId and -1 for a missing status are
                    // passed through as they are.
                    long localMsgId = intent.getLongExtra("messageId", 0);
                    int newStatus = intent.getIntExtra("status", -1);
                    runOnUiThread(() -> {
                        if (isDestroyed) return;
                        if (adapter != null) {
                            adapter.updateMessageStatusByLocalId(localMsgId, newStatus);
                        }
                    });
                }
                else if ("UPLOAD_PROGRESS".equals(action)) {
                    long localId = intent.getLongExtra("localId", 0);
                    int progress = intent.getIntExtra("progress", 0);
                    runOnUiThread(() -> {
                        if (isDestroyed) return;
                        if (adapter != null) {
                            adapter.updateUploadProgress(localId, progress);
                        }
                    });
                }
                else if ("SYSTEM_MESSAGE".equals(action)) {
                    // This local chatId hides the field with the same name, so the check compares
                    // it with OnOneChat.this.chatId. Only group chats react, by fetching the
                    // participants again.
                    int chatId = intent.getIntExtra("chat_id", 0);
                    if (chatId == OnOneChat.this.chatId) {
                        runOnUiThread(() -> {
                            if (isDestroyed) return;
                            if (chatType == ChatMessageItem.CHAT_TYPE_GROUP) {
                                refreshParticipantsList();
                            }
                        });
                    }
                }
                else if ("USER_LEFT_CHAT".equals(action)) {
                    int chatId = intent.getIntExtra("chat_id", 0);
                    if (chatId == OnOneChat.this.chatId) {
                        runOnUiThread(() -> {
                            if (isDestroyed) return;
                            if (chatType == ChatMessageItem.CHAT_TYPE_GROUP) {
                                refreshParticipantsList();
                            }
                        });
                    }
                }
                else if ("NEW_MESSAGE".equals(action)) {
                    // Only file-bearing messages for this chat are handled. The stored row is
                    // filled in from the broadcast and then considered for auto-download; text
                    // messages reach the screen through the LiveData observer alone.
                    int incomingChatId = intent.getIntExtra("chat_id", 0);
                    if (incomingChatId != chatId) return;

                    long messageId = intent.getLongExtra("server_message_id", 0);
                    String fileUrl = intent.getStringExtra("file_url");
                    String fileName = intent.getStringExtra("file_name");
                    long fileSize = intent.getLongExtra("file_size", 0);

                    if (!TextUtils.isEmpty(fileUrl)) {
                        // Room queries are not run on the main thread, so the lookup and update
                        // happen on the database write executor.
                        AppDatabase.databaseWriteExecutor.execute(() -> {
                            if (isDestroyed) return;

                            ChatMessageItem msg = db.chatMessageDao().getMessageByServerId(messageId);
                            // If the row is not yet in the database, msg is null and the broadcast
                            // is dropped. The user's own messages are skipped because the sender
                            // already has the file locally.
                            if (msg != null && msg.getSenderId() != PreferencesManager.getInstance().getUserId()) {
                                // Only empty name or zero size fields are filled, so values
                                // already stored on the row are never overwritten by the
                                // broadcast.
                                if (TextUtils.isEmpty(msg.getFileName()) && !TextUtils.isEmpty(fileName)) {
                                    msg.setFileName(fileName);
                                }
                                if (msg.getFileSize() == 0 && fileSize > 0) {
                                    msg.setFileSize(fileSize);
                                }

                                db.chatMessageDao().updateMessage(msg);

                                // The auto-download check reads the UI-side preferences and may
                                // start a download, so it is posted back to the main thread.
                                if (!msg.isFileDownloaded()) {
                                    runOnUiThread(() -> {
                                        if (!isDestroyed) checkAndAutoDownload(msg);
                                    });
                                }
                            }
                        });
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(chatEventsReceiver, filter);
    }

    /**
     * Parses the participants JSON array and returns the first entry whose user_id equals userId.
     * It returns null when the input is null, when no entry matches, or when parsing fails; a
     * parse error is only logged.
     */
    private static JSONObject findParticipant(String participantsJson, int userId) {
        if (participantsJson == null) return null;
        try {
            JSONArray participants = new JSONArray(participantsJson);
            for (int i = 0; i < participants.length(); i++) {
                JSONObject p = participants.getJSONObject(i);
                if (p.optInt("user_id", -1) == userId) return p;
            }
        } catch (JSONException e) {
            ChatAPI.loga("CHAT_STATUS parse error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Maps a peer action key to its subtitle label. Unknown keys give an empty string, which
     * blanks the subtitle until the 3-second timeout requests the status again.
     */
    private String getActionText(String actionType) {
        switch (actionType) {
            case "recording_voice": return getString(R.string.recording_voice);
            case "selecting_photo": return getString(R.string.selecting_photo);
            case "taking_photo": return getString(R.string.taking_photo);
            case "selecting_document": return getString(R.string.selecting_document);
            default: return "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must be set before anything touches binding, including the error path
        // below.
        super.onCreate(savedInstanceState);
        binding = OneChatBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        isDestroyed = false;

        chatId = getIntent().getIntExtra("chatId", 0);
        chatType = getIntent().getIntExtra("chat_type", ChatMessageItem.CHAT_TYPE_PRIVATE);
        chatName = getIntent().getStringExtra("chat_name");
        peerId = getIntent().getIntExtra("peer_id", -1);

        ChatAPI.loga("chatId=" + chatId);
        ChatAPI.loga("chatType=" + chatType);
        ChatAPI.loga("chatName=" + chatName);
        ChatAPI.loga("peerId=" + peerId);

        // 0 is the getIntExtra default, so a launch without a chat id shows an error and closes.
        // Returning here means no receivers, adapter, launchers or observers are ever set up for
        // it.
        if (chatId == 0) {
            Toast.makeText(this, R.string.lang_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The receiver is registered here and not in onResume, because chatEventsReceiver is then
        // already non-null on the first onResume and is not registered twice.
        setupReceivers();
        requestUserStatus();

        setupToolbar();
        setupRecyclerView();
        setupMessageInput();
        setupScrollListener();
        // Activity result launchers have to be registered before the activity reaches STARTED, so
        // this must stay inside onCreate.
        setupLaunchers();

        // db has to be assigned before the last three calls, because each of them queries or
        // writes through it.
        db = AppDatabase.getDatabase(getApplicationContext());

        ensureChatExists();
        observeMessages();
        resetUnreadCount();
    }

    /**
     * Inserts a placeholder chat row when none exists yet, so that unread counters, leave-chat
     * deletes and other chat-level queries have a row to work on. The peer id is stored only for
     * private chats, and the last-message time is set to now.
     */
    private void ensureChatExists() {
        AppDatabase.databaseWriteExecutor.execute(() -> {
            int exists = db.chatDao().chatExists(chatId);
            if (exists == 0) {
                ChatAPI.loga("📝 Creating local chat record for ID=" + chatId);
                ChatItem newChat = new ChatItem();
                newChat.setChatId(chatId);
                newChat.setChatType(chatType);
                newChat.setChatName(chatName);
                if (chatType == ChatMessageItem.CHAT_TYPE_PRIVATE) {
                    newChat.setChatPeer(peerId);
                }
                newChat.setLastMessage("");
                newChat.setLastTimestamp(System.currentTimeMillis());
                newChat.setUnreadCount(0);
                newChat.setPinned(false);
                db.chatDao().insertChat(newChat);
            }
        });
    }

    /**
     * Asks WebSocketService for the peer's presence. Nothing is returned here; the subtitle
     * changes only when the receiver gets a matching USER_ONLINE, USER_OFFLINE or CHAT_STATUS
     * broadcast. Group chats, or chats without a positive peer id, just get a blank subtitle.
     */
    private void requestUserStatus() {
        if (isDestroyed) return;
        if (chatType != ChatMessageItem.CHAT_TYPE_GROUP && peerId > 0) {
            ChatAPI.loga("📡 requestUserStatus: requesting status for peerId=" + peerId);
            Intent intent = new Intent(this, WebSocketService.class);
            intent.setAction("GET_USER_STATUS");
            intent.putExtra("user_id", peerId);
            startService(intent);
        } else {
            binding.topAppBarOneChat.setSubtitle("");
        }
    }

    private void setupToolbar() {
        // Falls back to a generic title when the launch Intent carried no chat name.
        binding.topAppBarOneChat.setTitle(chatName != null ? chatName : getString(R.string.chat));
        binding.topAppBarOneChat.setNavigationOnClickListener(v -> { if (!isDestroyed) finish(); });
        // Private and group chats get different menus; any other chat type gets no menu at all.
        // The single listener below handles the item ids of both menus.
        if (chatType == ChatMessageItem.CHAT_TYPE_PRIVATE) {
            binding.topAppBarOneChat.inflateMenu(R.menu.personal_chat_menu);
        } else if (chatType == ChatMessageItem.CHAT_TYPE_GROUP) {
            binding.topAppBarOneChat.inflateMenu(R.menu.group_chat_menu);
        }
        binding.topAppBarOneChat.setOnMenuItemClickListener(item -> {
            if (isDestroyed) return false;
            int id = item.getItemId();
            if (id == R.id.audio_call) { makeCall(false); return true; }
            else if (id == R.id.video_call) { makeCall(true); return true; }
            else if (id == R.id.menu_add_participant) { addParticipantsToGroup(); return true; }
            else if (id == R.id.menu_view_members) { showGroupMembersList(); return true; }
            else if (id == R.id.menu_leave_chat) { leaveGroupChat(); return true; }
            return false;
        });
    }

    /**
     * The adapter gets the current user's id so it can tell outgoing messages from incoming ones;
     * long-press on any kind of item opens the same message menu.
     */
    private void setupRecyclerView() {
        adapter = new AdapterMessage(this, PreferencesManager.getInstance().getUserId());
        adapter.attachRecyclerView(binding.recyclerViewOneChat);

        adapter.setOnTranslateClickListener(message -> {
            if (isDestroyed) return;
            showTranslateDialog(message.getText());
        });

        adapter.setOnImageClickListener(message -> {
            if (isDestroyed) return;
            // A local copy that exists opens full screen. Otherwise a download starts, but unlike
            // file taps the id is not added to pendingOpenMessageIds, so the image is not opened
            // by itself when the download finishes.
            if (!TextUtils.isEmpty(message.getFilePath()) && new File(message.getFilePath()).exists()) {
                Intent intent = new Intent(OnOneChat.this, FullScreenImageActivity.class);
                intent.putExtra("imagePath", message.getFilePath());
                startActivity(intent);
            } else if (!TextUtils.isEmpty(message.getFileUrl())) {
                Toast.makeText(this, R.string.loading, Toast.LENGTH_SHORT).show();
                startFileDownload(message.getFileUrl(), message.getFileName(),
                        message.getMessageType(), message.getServerMessageId());
            } else {
                Toast.makeText(this, R.string.chat_one_chat_image_not_uploaded, Toast.LENGTH_SHORT).show();
            }
        });

        adapter.setOnFileClickListener(message -> {
            if (isDestroyed) return;

            // A positive download id on a message whose file is not yet downloaded means a
            // download is running, so this tap cancels it instead of opening anything.
            if (message.getDownloadId() > 0 && !message.isFileDownloaded()) {
                cancelFileDownload(message);
                return;
            }

            boolean opened = false;
            if (!TextUtils.isEmpty(message.getFilePath())) {
                File file = new File(message.getFilePath());
                if (file.exists()) {
                    openFile(file);
                    opened = true;
                }
            }

            if (!opened && !TextUtils.isEmpty(message.getFileUrl())) {
                Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show();
                // Messages not yet confirmed by the server (id 0) are not queued for opening,
                // because the observer matches finished downloads by server id.
                if (message.getServerMessageId() > 0) pendingOpenMessageIds.add(message.getServerMessageId());
                startFileDownload(message.getFileUrl(), message.getFileName(),
                        message.getMessageType(), message.getServerMessageId());
            } else if (!opened) {
                Toast.makeText(this, R.string.file_unavailable, Toast.LENGTH_SHORT).show();
            }
        });

        adapter.setOnImageLongClickListener(this::showUnifiedMessageMenu);
        adapter.setOnFileLongClickListener(this::showUnifiedMessageMenu);
        adapter.setOnMessageLongClickListener(this::showUnifiedMessageMenu);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation at the bottom of the screen, next to
        // the input field.
        layoutManager.setStackFromEnd(true);
        binding.recyclerViewOneChat.setLayoutManager(layoutManager);
        binding.recyclerViewOneChat.setAdapter(adapter);
    }

    private void setupMessageInput() {
        binding.btnCancelReply.setOnClickListener(v -> exitReplyMode());

        // Picks the Send or the microphone button from any text already in the field, so the
        // buttons agree with the input from the start.
        String initialText = binding.editTextMessage.getText().toString().trim();
        if (!initialText.isEmpty()) {
            binding.buttonSend.setVisibility(View.VISIBLE);
            binding.buttonVoice.setVisibility(View.GONE);
        } else {
            binding.buttonSend.setVisibility(View.GONE);
            binding.buttonVoice.setVisibility(View.VISIBLE);
        }

        binding.editTextMessage.setOnFocusChangeListener((v, hasFocus) -> {
            if (isDestroyed) return;
            // Losing focus ends the typing state at once instead of waiting for the 2-second
            // timeout.
            if (!hasFocus && isTypingSent) {
                isTypingSent = false;
                sendTypingStatus(false);
                if (typingRunnable != null) typingHandler.removeCallbacks(typingRunnable);
            }
        });

        binding.editTextMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isDestroyed) return;
                // Only the first character of a burst sends typing=true. Each later change
                // reschedules the 2-second timer, and clearing the field sends false at once.
                // Example: typing a letter at 0 s sends true, another at 1.5 s moves the timeout
                // to 3.5 s, and with no further keys false is sent at 3.5 s.
                if (!isTypingSent && s.length() > 0) { isTypingSent = true; sendTypingStatus(true); }
                updateInputButtons(s.length() > 0);

                if (s.length() == 0 && isTypingSent) {
                    isTypingSent = false;
                    sendTypingStatus(false);
                    if (typingRunnable != null) typingHandler.removeCallbacks(typingRunnable);
                    return;
                }

                if (typingRunnable != null) typingHandler.removeCallbacks(typingRunnable);
                typingRunnable = () -> {
                    if (!isDestroyed && isTypingSent) {
                        isTypingSent = false;
                        sendTypingStatus(false);
                    }
                };
                typingHandler.postDelayed(typingRunnable, 2000);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        binding.buttonSend.setOnClickListener(v -> { if (!isDestroyed) sendMessage(); });
        binding.buttonAttach.setOnClickListener(v -> { if (!isDestroyed) showAttachmentMenu(); });

        // Hold to record: pressing starts the recorder and releasing stops and sends. performClick
        // keeps the release reported as a click for accessibility, and the stop runs from the main
        // looper 50 ms after the finger lifts.
        binding.buttonVoice.setOnTouchListener((v, event) -> {
            if (isDestroyed) return false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startRecording();
                    return true;
                case MotionEvent.ACTION_UP:
                    v.performClick();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (!isDestroyed) stopRecordingAndSend();
                    }, 50);
                    return true;
            }
            return false;
        });
    }

    private void updateInputButtons(boolean hasText) {
        if (hasText) {
            binding.buttonSend.setVisibility(View.VISIBLE);
            binding.buttonVoice.setVisibility(View.GONE);
        } else {
            binding.buttonSend.setVisibility(View.GONE);
            binding.buttonVoice.setVisibility(View.VISIBLE);
        }
    }

    private void startRecording() {
        if (isDestroyed) return;
        // Without the microphone permission it asks with request code 300 and returns. The result
        // handler only shows a toast, so the user has to press and hold again after granting.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 300);
            return;
        }
        // The peer is told about voice recording before the recorder starts. If starting fails,
        // audioRecorder is set back to null, so the release path reports the recording as not
        // started.
        sendRecordingVoiceStatus(true);
        try {
            audioRecorder = new AudioRecorder();
            audioRecorder.startRecording();
            startTime = System.currentTimeMillis();
            showRecordingMode();
            startTimer();
            Toast.makeText(this, R.string.recording_release, Toast.LENGTH_SHORT).show();
        } catch (IOException | RuntimeException e) {
            audioRecorder = null;
            Toast.makeText(this, R.string.record_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void stopRecordingAndSend() {
        // After onDestroy only the recorder is released; UI and network updates are skipped
        // because binding may already be gone.
        if (isDestroyed) {
            if (audioRecorder != null) { audioRecorder.stopRecording(); audioRecorder = null; }
            return;
        }
        // The status, timer and input widgets are reset before the null check, so the screen
        // leaves recording mode even when recording never began.
        sendRecordingVoiceStatus(false);
        stopTimer();
        hideRecordingMode();

        if (audioRecorder == null) {
            Toast.makeText(this, R.string.record_not_started, Toast.LENGTH_SHORT).show();
            return;
        }

        long duration = System.currentTimeMillis() - startTime;
        // Whole seconds by integer division: 999 ms gives 0 and the clip is dropped as too short,
        // while 1000 ms gives 1 and is sent. Too-short clips still stop the recorder so the
        // microphone is released.
        if (duration / 1000 < 1) {
            Toast.makeText(this, R.string.record_too_short, Toast.LENGTH_SHORT).show();
            audioRecorder.stopRecording();
            audioRecorder = null;
            return;
        }

        // A null path from stopRecording means no usable file was produced, so nothing is sent.
        String audioPath = audioRecorder.stopRecording();
        audioRecorder = null;
        if (audioPath == null) { Toast.makeText(this, R.string.record_error, Toast.LENGTH_SHORT).show(); return; }
        sendVoiceMessage(audioPath);
    }

    private void startTimer() {
        // An old timer is removed first so that two self-rescheduling loops never update the label
        // together.
        if (timerRunnable != null) timerHandler.removeCallbacks(timerRunnable);
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                if (isDestroyed) return;
                long elapsed = System.currentTimeMillis() - startTime;
                // Elapsed milliseconds become mm:ss. For example, 75,400 ms gives 75 s, which is 1
                // minute and 15 seconds, shown as 01:15.
                long seconds = elapsed / 1000;
                long minutes = seconds / 60;
                seconds = seconds % 60;
                binding.textRecordingTimer.setText(String.format("%02d:%02d", minutes, seconds));
                // Re-posts itself every second until stopTimer removes it or the activity is
                // destroyed.
                timerHandler.postDelayed(this, 1000);
            }
        };
        timerHandler.post(timerRunnable);
    }

    private void stopTimer() {
        if (timerRunnable != null) { timerHandler.removeCallbacks(timerRunnable); timerRunnable = null; }
    }

    /**
     * Builds an outgoing voice message from the recorded file, shows it right away, then stores it
     * as pending so the retry sender can upload it. It is marked downloaded because the audio file
     * already exists on this device.
     */
    private void sendVoiceMessage(String filePath) {
        File audioFile = new File(filePath);
        String localMessageId = UUID.randomUUID().toString();

        // The reply fields are captured before exitReplyMode clears replyMessage. A replyToId of 0
        // together with null name and text means the message is not a reply.
        long replyToId = (replyMessage != null) ? replyMessage.getServerMessageId() : 0;
        String replyToName = (replyMessage != null) ? replyMessage.getSenderName() : null;
        String replyToText = (replyMessage != null) ? getReplyPreviewText(replyMessage) : null;

        // message type 3 = voice
        ChatMessageItem voiceMessage = new ChatMessageItem(
                chatId, "", filePath, audioFile.getName(), audioFile.length(),
                ChatMessageItem.TYPE_VOICE, PreferencesManager.getInstance().getUserId(), getString(R.string.you));
        voiceMessage.setFileDownloaded(true);
        voiceMessage.setStatus(ChatMessageItem.STATUS_PENDING);
        voiceMessage.setMessageUuid(localMessageId);
        voiceMessage.setReplyToId(replyToId);
        voiceMessage.setReplyToName(replyToName);
        voiceMessage.setReplyToText(replyToText);

        ChatAPI.loga("📤 Sending voice message, UUID=" + localMessageId);

        if (adapter != null) {
            adapter.addMessage(voiceMessage);
            scrollToBottom();
        }
        exitReplyMode();

        // The local row id is known only after the insert, and the retry sender is triggered after
        // it so that the pending row already exists when pending messages are read.
        AppDatabase.databaseWriteExecutor.execute(() -> {
            if (isDestroyed) return;
            try {
                long localId = db.chatMessageDao().insertMessage(voiceMessage);
                voiceMessage.setLocalId(localId);
                ChatAPI.retryPendingMessages(getApplicationContext());
            } catch (Exception e) {
                ChatAPI.loga("sendVoiceMessage error: " + e.getMessage());
            }
        });
    }

    private void showRecordingMode() {
        // The keyboard is hidden because the text field disappears while recording.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        binding.buttonAttach.setVisibility(View.GONE);
        binding.editTextMessage.setVisibility(View.GONE);
        binding.buttonSend.setVisibility(View.GONE);

        // The microphone button stays visible and shows a stop icon, because releasing it ends the
        // recording.
        binding.buttonVoice.setImageResource(R.drawable.ic_stop);
        binding.textRecordingTimer.setVisibility(View.VISIBLE);
    }

    private void hideRecordingMode() {
        binding.buttonAttach.setVisibility(View.VISIBLE);
        binding.editTextMessage.setVisibility(View.VISIBLE);
        // After recording, Send or the microphone button is chosen again from the text still in
        // the field.
        String currentText = binding.editTextMessage.getText().toString().trim();
        updateInputButtons(currentText.length() > 0);
        binding.textRecordingTimer.setVisibility(View.GONE);
        binding.buttonVoice.setImageResource(R.drawable.ic_mic);
    }

    private void setupScrollListener() {
        binding.recyclerViewOneChat.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (isDestroyed) return;
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null) return;

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                // The bottom check allows two items of slack. Example: 50 items, first visible
                // position 40 and 8 visible gives 48 >= 48, so this counts as at the bottom and
                // the scroll-down button is hidden.
                isScrolledToBottom = (firstVisibleItemPosition + visibleItemCount >= totalItemCount - 2);
                binding.fabScrollDown.setVisibility(isScrolledToBottom ? View.GONE : View.VISIBLE);

                // Older history is loaded only when the very first item is visible, no load is
                // running, and at least one message has been loaded.
                if (firstVisibleItemPosition == 0 && !isLoadingMore && oldestMessageTime > 0) {
                    loadMoreMessages();
                }
            }
        });

        binding.fabScrollDown.setOnClickListener(v -> { if (!isDestroyed) scrollToBottom(); });
    }

    /**
     * Pages 20 messages older than oldestMessageTime from the database and puts them above the
     * current list.
     */
    private void loadMoreMessages() {
        if (isLoadingMore || isDestroyed) return;
        isLoadingMore = true;

        // The load runs on the database executor; isLoadingMore is cleared in finally so that a
        // failed query does not block paging for good.
        AppDatabase.databaseWriteExecutor.execute(() -> {
            if (isDestroyed) { isLoadingMore = false; return; }
            try {
                List<ChatMessageItem> olderMessages = db.chatMessageDao()
                        .getMessagesBeforeTime(chatId, oldestMessageTime, 20);
                if (!olderMessages.isEmpty()) {
                    // After reversing, the list goes from oldest to newest, so element 0 is the
                    // oldest. Example: a page with timestamps 900 down to 100 becomes 100..900 and
                    // the next page asks for messages before 100. An empty page leaves the time
                    // unchanged.
                    Collections.reverse(olderMessages); // the page comes newest first (DESC)
                    oldestMessageTime = olderMessages.get(0).getTimestamp();
                    if (!isDestroyed) {
                        runOnUiThread(() -> {
                            if (isDestroyed) return;
                            if (adapter != null) adapter.addMessagesAtTop(olderMessages);
                        });
                    }
                }
            } catch (Exception e) {
                ChatAPI.loga("Ошибка загрузки старых сообщений: " + e.getMessage());
            } finally {
                isLoadingMore = false;
            }
        });
    }

    /**
     * Tells WebSocketService that the user started or stopped typing in this chat, with the peer
     * id, so the service can address the event.
     */
    private void sendTypingStatus(boolean isTyping) {
        if (isDestroyed) return;
        ChatAPI.loga("✏️ sendTypingStatus: isTyping=" + isTyping);
        Intent intent = new Intent(this, WebSocketService.class);
        intent.setAction("SEND_TYPING");
        intent.putExtra("chatId", chatId);
        intent.putExtra("isTyping", isTyping);
        intent.putExtra("peerId", peerId);
        startService(intent);
    }

    private void sendMessage() {
        if (isDestroyed) return;

        // The typing state ends before anything else, so even a press on Send with only blank text
        // still sends typing=false.
        if (isTypingSent) {
            isTypingSent = false;
            sendTypingStatus(false);
            if (typingRunnable != null) typingHandler.removeCallbacks(typingRunnable);
        }

        String text = binding.editTextMessage.getText().toString().trim();
        String localMessageId = UUID.randomUUID().toString();

        long replyToId = 0;
        String replyToName = null;
        String replyToText = null;

        if (replyMessage != null) {
            replyToId = replyMessage.getServerMessageId();
            replyToName = replyMessage.getSenderName();
            replyToText = getReplyPreviewText(replyMessage);
        }

        // Blank or whitespace-only text stops here after the reply fields were read; reply mode
        // and the field contents are left as they were.
        if (TextUtils.isEmpty(text)) return;
        binding.editTextMessage.setText("");
        updateInputButtons(false);

        long currentTime = System.currentTimeMillis();
        ChatMessageItem message = new ChatMessageItem(chatId, text,
                PreferencesManager.getInstance().getUserId(), getString(R.string.you));
        // The local send time is set so that the pending message sorts after the existing ones
        // before the server assigns its own.
        message.setTimestamp(currentTime);
        message.setStatus(ChatMessageItem.STATUS_PENDING);
        message.setMessageUuid(localMessageId);
        message.setReplyToId(replyToId);
        message.setReplyToName(replyToName);
        message.setReplyToText(replyToText);

        ChatAPI.loga("📤 Sending message with reply: id=" + replyToId + ", name=" + replyToName + ", text=" + replyToText);

        if (adapter != null) {
            adapter.addMessage(message);
            scrollToBottom();
        }

        exitReplyMode();

        // The row is inserted on the database executor, and the local id from the insert is stored
        // on the same object the adapter shows, so later status broadcasts keyed by local id can
        // find it.
        AppDatabase.databaseWriteExecutor.execute(() -> {
            if (isDestroyed) return;
            try {
                long localId = db.chatMessageDao().insertMessage(message);
                message.setLocalId(localId);
                ChatAPI.loga("📤 Сообщение сохранено в локальную БД: localId=" + localId);
                runOnUiThread(() -> {
                    if (isDestroyed) return;
                    if (adapter != null) {
                        adapter.addMessage(message);
                        scrollToBottom();
                    }
                });
                ChatAPI.retryPendingMessages(getApplicationContext());
            } catch (Exception e) {
                ChatAPI.loga("📤❌ Ошибка сохранения сообщения: " + e.getMessage());
            }
        });
    }

    private void showAttachmentMenu() {
        BottomSheetDialog bottomSheet = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_chat_select_file, null);
        bottomSheet.setContentView(view);
        ImageButton btnImg = view.findViewById(R.id.chat_img);
        ImageButton btnCam = view.findViewById(R.id.chat_camera);
        ImageButton btnDoc = view.findViewById(R.id.chat_doc);

        // Each choice tells the peer what is happening before the picker opens, and closes the
        // sheet. onResume sends all three statuses as false when the user comes back.
        btnImg.setOnClickListener(v -> { sendSelectingPhotoStatus(true); pickImageFromGallery(); bottomSheet.dismiss(); });
        btnCam.setOnClickListener(v -> { sendTakingPhotoStatus(true); startCameraProcess(); bottomSheet.dismiss(); });
        btnDoc.setOnClickListener(v -> { sendSelectingDocumentStatus(true); pickFile(); bottomSheet.dismiss(); });

        bottomSheet.show();
    }

    private void pickImageFromGallery() {
        // Starts the gallery picker; the image result is handled by imagePickerLauncher.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        imagePickerLauncher.launch(intent);
    }

    private void takePhotoWithCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Does nothing if no camera app can handle the capture Intent, or if the target file
        // cannot be created.
        if (intent.resolveActivity(getPackageManager()) != null) {
            File photoFile = createImageFile();
            if (photoFile != null) {
                // The camera app writes into a content URI given by this app's FileProvider. The
                // URI is kept in a field because the TakePicture result reports only success, not
                // where the photo is.
                cameraImageUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", photoFile);
                cameraLauncher.launch(cameraImageUri);
            }
        }
    }

    private void pickFile() {
        // Any MIME type is allowed; CATEGORY_OPENABLE limits the choice to documents that can be
        // opened as a stream.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        filePickerLauncher.launch(Intent.createChooser(intent, getString(R.string.chat_one_chat_select_file)));
    }

    private File createImageFile() {
        // The timestamp gives readable names, and createTempFile adds random characters, so two
        // photos in the same second still get different files. It returns null on failure, and the
        // camera is then not launched.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try { return File.createTempFile(imageFileName, ".jpg", storageDir); }
        catch (IOException e) { ChatAPI.loga("Ошибка создания файла для фото: " + e.getMessage()); return null; }
    }

    private void setupLaunchers() {
        // message type 1 = image, 2 = file
        imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (isDestroyed) return;
            // Cancelled pickers, or results without data, are ignored. Both pickers send their Uri
            // to the same upload path and differ only in the message type.
            if (result.getResultCode() == RESULT_OK && result.getData() != null)
                handleFileUpload(result.getData().getData(), ChatMessageItem.TYPE_IMAGE);
        });
        filePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (isDestroyed) return;
            if (result.getResultCode() == RESULT_OK && result.getData() != null)
                handleFileUpload(result.getData().getData(), ChatMessageItem.TYPE_FILE);
        });
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> {
            if (isDestroyed) return;
            // success is false when the user backs out of the camera; the photo is then not
            // uploaded even though the empty file was already created.
            if (success && cameraImageUri != null) handleFileUpload(cameraImageUri, ChatMessageItem.TYPE_IMAGE);
        });
    }

    /**
     * Registered as a field initializer, which runs during construction and so also before the
     * activity is STARTED.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isDestroyed) return;
                if (isGranted) takePhotoWithCamera();
                else Toast.makeText(this, R.string.chat_one_chat_permission_camera, Toast.LENGTH_LONG).show();
            });

    /**
     * Opens the camera directly when permission is already granted; otherwise the permission
     * callback opens it after a grant.
     */
    private void startCameraProcess() {
        if (isDestroyed) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            takePhotoWithCamera();
        else requestPermissionLauncher.launch(Manifest.permission.CAMERA);
    }

    private ActivityResultLauncher<Intent> imagePickerLauncher;
    private ActivityResultLauncher<Intent> filePickerLauncher;
    private ActivityResultLauncher<Uri> cameraLauncher;
    /**
     * Set by takePhotoWithCamera and read by the camera result callback, so it connects the launch
     * with its result.
     */
    private Uri cameraImageUri;

    /**
     * The caption and reply fields are read, and the input and reply mode cleared, on the main
     * thread before the slow copy. Later typing therefore does not change this message.
     */
    private void handleFileUpload(Uri uri, int fileType) {
        String localMessageId = UUID.randomUUID().toString();
        String caption = binding.editTextMessage.getText().toString().trim();

        long replyToId = (replyMessage != null) ? replyMessage.getServerMessageId() : 0;
        String replyToName = (replyMessage != null) ? replyMessage.getSenderName() : null;
        String replyToText = (replyMessage != null) ? getReplyPreviewText(replyMessage) : null;

        binding.editTextMessage.setText("");
        updateInputButtons(false);
        exitReplyMode();

        AppDatabase.databaseWriteExecutor.execute(() -> {
            if (isDestroyed) return;
            try {
                // The file name and size are read from the Uri, and the content is copied into app
                // storage. Whether the image or the file save helper is used depends on the file
                // name, while the message type comes from the caller.
                String originalFileName = ChatFileHelper.getFileNameFromUri(this, uri);
                long fileSize = ChatFileHelper.getFileSizeFromUri(this, uri);
                File savedFile = ChatFileHelper.isImageFile(originalFileName)
                        ? ChatFileHelper.saveChatImage(this, uri)
                        : ChatFileHelper.saveChatFile(this, uri);
                ChatMessageItem message = new ChatMessageItem(chatId, caption, savedFile.getAbsolutePath(),
                        originalFileName, fileSize, fileType, PreferencesManager.getInstance().getUserId(), getString(R.string.you));
                message.setFileDownloaded(true);
                message.setStatus(ChatMessageItem.STATUS_PENDING);
                message.setMessageUuid(localMessageId);
                message.setReplyToId(replyToId);
                message.setReplyToName(replyToName);
                message.setReplyToText(replyToText);
                // The message is added to the adapter only after the copy and the insert succeed.
                // On any failure nothing is shown, an error toast appears, and the typed caption
                // is already gone.
                long localId = db.chatMessageDao().insertMessage(message);
                message.setLocalId(localId);
                runOnUiThread(() -> {
                    if (isDestroyed) return;
                    if (adapter != null) { adapter.addMessage(message); scrollToBottom(); }
                });
                ChatAPI.retryPendingMessages(getApplicationContext());
            } catch (Exception e) {
                ChatAPI.loga("Ошибка отправки файла: " + e.getMessage());
                runOnUiThread(() -> { if (!isDestroyed) Toast.makeText(this, R.string.lang_error, Toast.LENGTH_SHORT).show(); });
            }
        });
    }

    // =========== МЕТОДЫ СКАЧИВАНИЯ ФАЙЛОВ ===========

    private void cancelFileDownload(@NonNull ChatMessageItem message) {
        // Removes the running DownloadManager entry, then sets downloadId to -1 and fileDownloaded
        // to true. The next tap then no longer counts as cancelling, and the auto-download checks,
        // which skip messages already marked downloaded, do not restart the download.
        AppDatabase.databaseWriteExecutor.execute(() -> {
            try {
                long dId = message.getDownloadId();
                if (dId > 0) {
                    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    if (dm != null) {
                        dm.remove(dId);
                        ChatAPI.loga("📥 Download CANCELLED by user: ID=" + dId);
                    }
                }
                message.setDownloadId(-1);
                message.setFileDownloaded(true);
                db.chatMessageDao().updateMessage(message);
                runOnUiThread(() -> Toast.makeText(this, "Загрузка отменена", Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                ChatAPI.loga("❌ Error cancelling download: " + e.getMessage());
            }
        });
    }

    private void startFileDownload(@NonNull String originalUrl, @NonNull String realFileName,
                                   int messageType, long serverMessageId) {
        // Empty URLs and the literal text "null" are rejected on the main thread, before any
        // background work.
        if (TextUtils.isEmpty(originalUrl) || originalUrl.equalsIgnoreCase("null")) {
            Toast.makeText(this, R.string.file_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }

        AppDatabase.databaseWriteExecutor.execute(() -> {
            String fixedUrl = originalUrl;
            try {
                // An http address on the chat server's own host is switched to https, and a path
                // starting with a slash gets that host put in front of it. Any other absolute URL
                // is used unchanged.
                if (fixedUrl.startsWith("http://chat.example")) {
                    fixedUrl = fixedUrl.replace("http://", "https://");
                } else if (fixedUrl.startsWith("/")) {
                    fixedUrl = "https://chat.example" + fixedUrl;
                }

                ChatAPI.loga("📥 Manual download from: " + fixedUrl);

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fixedUrl));
                request.setTitle(getString(R.string.downloading_file));

                // Characters that are not allowed in file names are replaced with underscores, and
                // the server message id is put in front so that two messages with the same file
                // name do not collide in Downloads.
                String safeFileName = realFileName.replaceAll("[\\\\/:*?\"<>|]", "_");
                String uniqueFileName = serverMessageId + "_" + safeFileName;

                // Names over 100 characters are cut to 95 and the original extension is put back.
                // Example: id 12345 with a 200-character name ending in .pdf gives 206 characters,
                // so the first 95 plus .pdf makes 99. A name without a dot gets no extension.
                if (uniqueFileName.length() > 100) {
                    String extension = realFileName.contains(".")
                            ? realFileName.substring(realFileName.lastIndexOf(".")) : "";
                    uniqueFileName = uniqueFileName.substring(0, 95) + extension;
                }

                request.setDescription(uniqueFileName);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setAllowedOverMetered(true);
                request.setAllowedOverRoaming(true);
                // The file is saved in the public Downloads folder under the unique name, not
                // inside app storage.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uniqueFileName);

                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                // If the system has no DownloadManager, the method returns without any message to
                // the user.
                if (dm == null) return;

                long dId = dm.enqueue(request);

                // The download id is stored on the database row found by server id, which is what
                // marks the message as downloading. If no row matches, the download still runs but
                // is not tracked.
                ChatMessageItem msg = db.chatMessageDao().getMessageByServerId(serverMessageId);
                if (msg != null) {
                    msg.setDownloadId(dId);
                    db.chatMessageDao().updateMessage(msg);
                    ChatAPI.loga("📥 Manual download ID=" + dId + " saved to DB for msg=" + serverMessageId);
                }

                runOnUiThread(() -> Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show());

            } catch (Exception e) {
                ChatAPI.loga("❌ Error manual DownloadManager: " + e.getMessage());
                runOnUiThread(() -> Toast.makeText(this, R.string.lang_error, Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Opens a local file in another app that can view it. The MIME type comes from the file
     * extension and falls back to application/octet-stream when there is no extension or it is
     * unknown.
     */
    private void openFile(File file) {
        try {
            String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
            if (mimeType == null || mimeType.isEmpty()) mimeType = "application/octet-stream";
            ChatAPI.loga("📂 Opening file: " + file.getAbsolutePath() + " as " + mimeType);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            ChatAPI.loga("Ошибка открытия файла: " + e.getMessage());
            Toast.makeText(this, R.string.could_not_open_file, Toast.LENGTH_SHORT).show();
        }
    }

    // =========== УНИФИЦИРОВАННОЕ МЕНЮ С РЕПОРТОМ ===========

    private void showUnifiedMessageMenu(@NonNull ChatMessageItem message) {
        if (isDestroyed || message == null) return;

        // Two parallel lists keep the dialog position and the action code together. Example: an
        // incoming text gives reply, copy, translate, report with codes 0, 1, 2, 5, so tapping
        // position 3 runs code 5; the user's own image gives codes 0, 3, 4.
        List<String> items = new ArrayList<>();
        List<Integer> actionTypes = new ArrayList<>();

        // Все сообщения — Ответить
        items.add(getString(R.string.action_reply));
        actionTypes.add(0);

        // Текст — копировать
        if (message.getMessageType() == ChatMessageItem.TYPE_TEXT) {
            // Copying is offered only for plain text messages, and translation only for text
            // messages from other people.
            items.add(getString(R.string.copy));
            actionTypes.add(1);
        }

        // Текстовые от собеседника — перевод
        if (message.getMessageType() == ChatMessageItem.TYPE_TEXT &&
                message.getSenderId() != PreferencesManager.getInstance().getUserId()) {
            items.add(getString(R.string.action_translate));
            actionTypes.add(2);
        }

        // Для картинок и файлов - показываем соответствующие действия
        if (message.getMessageType() == ChatMessageItem.TYPE_IMAGE ||
                message.getMessageType() == ChatMessageItem.TYPE_FILE) {

            String openOrViewText = (message.getMessageType() == ChatMessageItem.TYPE_IMAGE)
                    ? getString(R.string.chat_open_file)
                    : getString(R.string.chat_open_file);

            items.add(openOrViewText);
            actionTypes.add(3);
        }

        // Скачать (только для медиа)
        if (message.getMessageType() == ChatMessageItem.TYPE_IMAGE ||
                message.getMessageType() == ChatMessageItem.TYPE_FILE ||
                message.getMessageType() == ChatMessageItem.TYPE_VOICE) {
            // Saving to Downloads is offered for images, files and voice messages alike.
            items.add(getString(R.string.chat_download_file));
            actionTypes.add(4);
        }

        // Репорт — от собеседника
        if (message.getSenderId() != PreferencesManager.getInstance().getUserId()) {
            items.add(getString(R.string.action_report));
            actionTypes.add(5);
        }

        new MaterialAlertDialogBuilder(this)
                .setItems(items.toArray(new String[0]), (dialog, which) -> {
                    // which is the position in the dialog, so it is turned into the action code
                    // through the parallel list built above.
                    int actionType = actionTypes.get(which);
                    switch (actionType) {
                        case 0:
                            enterReplyMode(message);
                            break;

                        case 1:
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            clipboard.setPrimaryClip(ClipData.newPlainText("message", message.getText()));
                            Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
                            break;

                        case 2:
                            showTranslateDialog(message.getText());
                            break;

                        case 3:
                            openFileOrImage(message, message.getMessageType() == ChatMessageItem.TYPE_IMAGE);
                            break;

                        case 4:
                            confirmAndDownloadFile(message);
                            break;

                        case 5:
                            showReportDialog(message.getSenderId(),
                                    message.getMessageType() == ChatMessageItem.TYPE_IMAGE ? "[Фото]" : message.getText());
                            break;
                    }
                })
                .show();
    }

    /**
     * Used by the message menu. An image opens full screen when its local copy exists, otherwise a
     * download starts. Neither branch adds to pendingOpenMessageIds, so a finished download is not
     * opened by itself, and a message with neither a file nor a URL does nothing.
     */
    private void openFileOrImage(@NonNull ChatMessageItem message, boolean isImage) {
        if (isImage) {
            if (!TextUtils.isEmpty(message.getFilePath()) && new File(message.getFilePath()).exists()) {
                Intent intent = new Intent(OnOneChat.this, FullScreenImageActivity.class);
                intent.putExtra("imagePath", message.getFilePath());
                startActivity(intent);
                return;
            }
            if (!TextUtils.isEmpty(message.getFileUrl())) {
                Toast.makeText(this, R.string.loading, Toast.LENGTH_SHORT).show();
                startFileDownload(message.getFileUrl(), message.getFileName(),
                        ChatMessageItem.TYPE_IMAGE, message.getServerMessageId());
            }
        } else {
            boolean opened = false;
            if (!TextUtils.isEmpty(message.getFilePath())) {
                File file = new File(message.getFilePath());
                if (file.exists()) { openFile(file); opened = true; }
            }
            if (!opened && !TextUtils.isEmpty(message.getFileUrl())) {
                Toast.makeText(this, R.string.loading, Toast.LENGTH_SHORT).show();
                startFileDownload(message.getFileUrl(), message.getFileName(),
                        ChatMessageItem.TYPE_FILE, message.getServerMessageId());
            }
        }
    }

    // =========== АВТОЗАГРУЗКА ===========

    private boolean shouldAutoDownload(long fileSizeBytes) {
        // The limit comes from settings and defaults to 50 MB; a limit of 0 turns auto-download
        // off.
        SharedPreferences prefs = getSharedPreferences("download_settings", MODE_PRIVATE);
        int maxSizeMb = prefs.getInt("auto_download_max_size_mb", 50);
        if (maxSizeMb == 0) return false;
        // The size must be positive and no larger than the limit. With 50 MB the limit is
        // 52,428,800 bytes, so one byte more is skipped, and an unknown size of 0 is also skipped.
        // The long cast stops large limits from overflowing int: 3000 MB is 3,145,728,000 bytes.
        return fileSizeBytes > 0 && fileSizeBytes <= (long) maxSizeMb * 1024 * 1024;
    }

    private void checkAndAutoDownload(@NonNull ChatMessageItem message) {
        // Only images, files and voice messages can be auto-downloaded.
        if (message.getMessageType() != ChatMessageItem.TYPE_IMAGE
                && message.getMessageType() != ChatMessageItem.TYPE_FILE
                && message.getMessageType() != ChatMessageItem.TYPE_VOICE) return;

        boolean hasLocalFile = !TextUtils.isEmpty(message.getFilePath())
                && new File(message.getFilePath()).exists();
        // A positive download id means a download was already queued, so it is not queued again.
        boolean isDownloading = message.getDownloadId() > 0;
        if (hasLocalFile || isDownloading) return;
        if (TextUtils.isEmpty(message.getFileUrl())) return;
        if (shouldAutoDownload(message.getFileSize())) {
            ChatAPI.loga("📥 Автоскачивание: " + message.getFileName() + " (" + message.getFileSize() + " bytes)");
            startFileDownload(message.getFileUrl(), message.getFileName(),
                    message.getMessageType(), message.getServerMessageId());
        }
    }

    // =========== СОХРАНЕНИЕ В ПУБЛИЧНУЮ ПАПКУ ===========

    private void confirmAndDownloadFile(@NonNull ChatMessageItem message) {
        // Asks before saving a copy to the public Downloads folder, showing the file name in the
        // prompt.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.download_file)
                .setMessage(getString(R.string.confirm_download_file, message.getFileName()))
                .setPositiveButton(R.string.lang_yes, (dialog, which) -> downloadToPublicDirectory(message))
                .setNegativeButton(R.string.lang_cancel, null)
                .show();
    }

    private void downloadToPublicDirectory(@NonNull ChatMessageItem message) {
        // Needs mounted external storage. A local copy that exists is copied; otherwise the URL is
        // downloaded, and with neither nothing happens.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, R.string.storage_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!TextUtils.isEmpty(message.getFilePath())) {
            File sourceFile = new File(message.getFilePath());
            if (sourceFile.exists()) {
                copyFileToDownloads(sourceFile, message.getFileName());
                return;
            }
        }
        if (!TextUtils.isEmpty(message.getFileUrl())) {
            downloadFromUrl(message);
        }
    }

    /**
     * Copies a local file into public Downloads on the single background thread and reports the
     * result with a toast on the main thread. The name is cleaned before the task starts, so the
     * lambdas and the toast use the same value.
     */
    private void copyFileToDownloads(@NonNull File sourceFile, @NonNull String fileName) {
        String safeFileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
        backgroundExecutor.execute(() -> {
            if (isDestroyed) return;
            boolean success = false;
            String savedFilePath = "";
            try {
                // From Android 10, writes go through MediaStore Downloads under scoped storage.
                // Older versions write straight to the public folder, where a FileOutputStream
                // overwrites any file already there with the same name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeFileName);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        try (InputStream in = new FileInputStream(sourceFile);
                             OutputStream out = getContentResolver().openOutputStream(uri)) {
                            // Copies in 8 KB blocks until read returns -1 at the end of the
                            // stream.
                            byte[] buffer = new byte[8192]; int bytesRead;
                            while ((bytesRead = in.read(buffer)) > 0) out.write(buffer, 0, bytesRead);
                        }
                        // The file path is read back only for the media scan. If no path comes
                        // back, success stays true and the scan is skipped.
                        try (Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Downloads.DATA}, null, null, null)) {
                            if (cursor != null && cursor.moveToFirst()) savedFilePath = cursor.getString(0);
                        }
                        success = true;
                    }
                } else {
                    File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File destFile = new File(downloadsDir, safeFileName);
                    try (InputStream in = new FileInputStream(sourceFile);
                         OutputStream out = new FileOutputStream(destFile)) {
                        byte[] buffer = new byte[8192]; int bytesRead;
                        while ((bytesRead = in.read(buffer)) > 0) out.write(buffer, 0, bytesRead);
                    }
                    savedFilePath = destFile.getAbsolutePath();
                    success = true;
                }
                // The media scan makes the new file appear in file and media apps without waiting
                // for a full rescan.
                if (success && !TextUtils.isEmpty(savedFilePath))
                    MediaScannerConnection.scanFile(this, new String[]{savedFilePath}, null, null);
            } catch (Exception e) { ChatAPI.loga("Ошибка копирования файла: " + e.getMessage()); }
            boolean finalSuccess = success;
            runOnUiThread(() -> {
                if (isDestroyed) return;
                if (finalSuccess) Toast.makeText(this, getString(R.string.file_saved_to_downloads, safeFileName), Toast.LENGTH_LONG).show();
                else Toast.makeText(this, R.string.lang_error, Toast.LENGTH_SHORT).show();
            });
        });
    }

    /**
     * Downloads a message's file straight into public Downloads. Unlike startFileDownload, it
     * keeps the cleaned original name without the server-id prefix and does not accept http or the
     * literal text "null".
     */
    private void downloadFromUrl(@NonNull ChatMessageItem message) {
        String fileName = message.getFileName();
        String fileUrl = message.getFileUrl();
        // a relative URL is made absolute, as startFileDownload does
        if (fileUrl.startsWith("/")) fileUrl = "https://chat.example" + fileUrl;
        String safeFileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl));
        request.setTitle(safeFileName);
        request.setDescription(getString(R.string.downloading_file));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, safeFileName);

        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            long dId = downloadManager.enqueue(request);

            // The download id is written to the database row on the database executor, while the
            // enqueue and the toast happen on the calling main thread.
            AppDatabase.databaseWriteExecutor.execute(() -> {
                message.setDownloadId(dId);
                db.chatMessageDao().updateMessage(message);
                ChatAPI.loga("📥 Manual Download enqueued from URL, dId=" + dId);
            });

            Toast.makeText(this, getString(R.string.download_started), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.lang_error, Toast.LENGTH_SHORT).show();
        }
    }

    // =========== ПЕРЕВОД ===========

    private void showTranslateDialog(String text) {
        // A null text also gets the "too long" message. The 2000-character limit is checked here,
        // before any network call.
        if (text == null || text.length() > 2000) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.translation_failed)
                    .setMessage(getString(R.string.translation_too_long))
                    .setPositiveButton(R.string.lang_ok, null)
                    .show();
            return;
        }

        // The target language comes from settings. Without one, the user is offered a jump to
        // settings; CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and
        // closes the activities above it, this chat included.
        String targetLang = getSharedPreferences("chat_settings", MODE_PRIVATE)
                .getString("translate_language", null);

        if (targetLang == null) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.translation_failed)
                    .setMessage(R.string.select_language_first)
                    .setPositiveButton(R.string.lang_ok, (dialog, which) -> {
                        Intent intent = new Intent(OnOneChat.this, MainActivity.class);
                        intent.putExtra("open_settings", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    })
                    .setNegativeButton(R.string.lang_cancel, null)
                    .show();
            return;
        }

        performTranslation(text, targetLang);
    }

    private void performTranslation(String text, String targetLang) {
        // The progress indicator and label are shown first and hidden in both callbacks, so they
        // do not stay on screen after an error.
        runOnUiThread(() -> {
            if (isDestroyed) return;
            binding.progressBar.setVisibility(View.VISIBLE);
            binding.actionname.setText(R.string.translating);
            binding.actionname.setVisibility(View.VISIBLE);
        });

        ChatAPI.translateText(text, targetLang, new ChatAPI.TranslateCallback() {
            @Override
            public void onSuccess(String translatedText) {
                runOnUiThread(() -> {
                    if (isDestroyed) return;
                    binding.progressBar.setVisibility(View.GONE);
                    binding.actionname.setVisibility(View.GONE);

                    new MaterialAlertDialogBuilder(OnOneChat.this)
                            .setTitle(R.string.action_translate)
                            .setMessage(translatedText)
                            .setPositiveButton(R.string.copy, (dialog, which) -> {
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                clipboard.setPrimaryClip(ClipData.newPlainText("translated_text", translatedText));
                                Toast.makeText(OnOneChat.this, R.string.copied, Toast.LENGTH_SHORT).show();
                            })
                            .setNegativeButton(R.string.close, null)
                            .show();
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    if (isDestroyed) return;
                    binding.progressBar.setVisibility(View.GONE);
                    binding.actionname.setVisibility(View.GONE);

                    new MaterialAlertDialogBuilder(OnOneChat.this)
                            .setTitle(R.string.translation_failed)
                            .setMessage(error)
                            .setPositiveButton(R.string.lang_ok, null)
                            .show();
                });
            }
        });
    }

    // =========== ДОБАВЛЕНИЕ УЧАСТНИКОВ ГРУППЫ ===========

    private void addParticipantsToGroup() {
        // Only group chats can add participants. The progress bar stays on until one of the two
        // callbacks hides it.
        if (chatType != ChatMessageItem.CHAT_TYPE_GROUP) return;
        binding.progressBar.setVisibility(View.VISIBLE);

        ChatAPI.getChatAddableUsers(chatId, new ChatAPI.GetChatAddableUsersCallback() {
            @Override
            public void onSuccess(JSONArray usersArray) {
                if (isDestroyed) return;
                runOnUiThread(() -> {
                    if (isDestroyed) return;
                    binding.progressBar.setVisibility(View.GONE);
                    if (usersArray == null || usersArray.length() == 0) {
                        Toast.makeText(OnOneChat.this, "Нет доступных пользователей", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    List<ChatMemberItem> addableUsers = new ArrayList<>();
                    // Each entry is parsed on its own, so one broken entry is logged and skipped
                    // without losing the rest. Entries without a positive user_id or a name are
                    // also left out.
                    for (int i = 0; i < usersArray.length(); i++) {
                        try {
                            JSONObject userObj = usersArray.getJSONObject(i);
                            int userId = userObj.optInt("user_id", -1);
                            String userName = userObj.optString("name", "");
                            if (userId > 0 && !userName.isEmpty()) addableUsers.add(new ChatMemberItem(userId, userName));
                        } catch (JSONException e) { ChatAPI.loga("Ошибка парсинга: " + e.getMessage()); }
                    }
                    showAddParticipantDialog(addableUsers);
                });
            }
            @Override
            public void onError(String error) {
                if (isDestroyed) return;
                runOnUiThread(() -> {
                    if (isDestroyed) return;
                    binding.progressBar.setVisibility(View.GONE);
                    Toast.makeText(OnOneChat.this, R.string.lang_error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void showAddParticipantDialog(List<ChatMemberItem> addableUsers) {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_add_participant_to_chat, null);
        dialog.setContentView(view);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerViewParticipants);
        MaterialButton btnAdd = view.findViewById(R.id.btnAddParticipants);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        List<Integer> selectedUserIds = new ArrayList<>();
        AdapterParticipantSelect adapter = new AdapterParticipantSelect(this, addableUsers, (userId, isSelected) -> {
            // The cast to Integer makes List.remove(Object) run, which removes the user id;
            // without it remove(int) would treat the id as a list position. The Add button is
            // enabled only while at least one user is selected, and the title shows the count.
            if (isSelected) selectedUserIds.add(userId); else selectedUserIds.remove((Integer) userId);
            btnAdd.setEnabled(!selectedUserIds.isEmpty());
            tvTitle.setText(getString(R.string.add_participants) + " (" + selectedUserIds.size() + ")");
        });
        recyclerView.setAdapter(adapter);
        // Sends the current selection and closes the sheet without waiting for the server.
        btnAdd.setOnClickListener(v -> { sendAddParticipantRequest(selectedUserIds); dialog.dismiss(); });
        dialog.show();
    }

    private void sendAddParticipantRequest(List<Integer> userIds) {
        ChatAPI.addParticipant(chatId, userIds, new ChatAPI.AddParticipantCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (isDestroyed) return;
                runOnUiThread(() -> {
                    if (isDestroyed) return;
                    Toast.makeText(OnOneChat.this, R.string.participants_added, Toast.LENGTH_SHORT).show();
                    // After a successful add, the participant list is fetched again and the
                    // members screen opens, so the new members show up.
                    showGroupMembersList();
                });
            }
            @Override
            public void onError() {
                if (isDestroyed) return;
                runOnUiThread(() -> {
                    if (isDestroyed) return;
                    Toast.makeText(OnOneChat.this, R.string.lang_error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void showGroupMembersList() {
        if (chatType != ChatMessageItem.CHAT_TYPE_GROUP) return;
        // Fetches participants and the owner id from the server and opens the members screen. An
        // empty or null list only shows a toast.
        ChatAPI.getChatParticipants(chatId, new ChatAPI.ParticipantsCallback() {
            @Override
            public void onParticipantsReceived(List<ChatMemberItem> participants, int chatOwner) {
                if (isDestroyed) return;
                runOnUiThread(() -> {
                    if (isDestroyed) return;
                    if (participants == null || participants.isEmpty()) {
                        Toast.makeText(OnOneChat.this, R.string.chat_one_chat_no_participants_in_chat, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showGroupManagementWindow(participants, chatOwner);
                });
            }
            @Override
            public void onError(String error) {
                if (isDestroyed) return;
                runOnUiThread(() -> {
                    if (isDestroyed) return;
                    Toast.makeText(OnOneChat.this, R.string.lang_error, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void showGroupManagementWindow(List<ChatMemberItem> participants, int chatOwner) {
        Intent intent = new Intent(this, GroupMembersActivity.class);
        intent.putExtra("chat_id", chatId);
        intent.putExtra("chat_name", chatName);
        intent.putExtra("chat_owner", chatOwner);
        // The participant list is copied into an ArrayList and passed as a Serializable extra.
        intent.putExtra("participants", new ArrayList<>(participants));
        startActivity(intent);
    }

    private void showParticipantsDialog(List<ChatMemberItem> participants) {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_view_participant_in_chat, null);
        dialog.setContentView(view);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerViewParticipants);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The sheet is as tall as its rows, but at most 60% of the screen. Example: a 2400 px
        // screen at density 3 gives a cap of 1440 px with 216 px rows, so 5 members use 1080 px
        // and 10 members are capped at 1440.
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int desiredHeight = (int) (screenHeight * 0.6f);
        int itemHeight = dpToPx(72);
        int contentHeight = participants.size() * itemHeight;
        int finalHeight = Math.min(desiredHeight, contentHeight);
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, finalHeight));
        AdapterParticipantView adapter = new AdapterParticipantView(this, participants,
                PreferencesManager.getInstance().getUserId());
        recyclerView.setAdapter(adapter);
        dialog.show();
    }

    // =========== ПОДПИСКА НА LIVEDATA ===========

    private void observeMessages() {
        // LiveData sends the whole chat again after every change, ordered so that index 0 is the
        // oldest and the last item the newest. observe(this) ties the observer to this activity's
        // lifecycle, so it gets updates only while the screen is started.
        messagesLiveData = db.chatMessageDao().getMessagesByChatIdLive(chatId);
        messagesObserver = messages -> {
            if (isDestroyed) return;
            if (messages == null) return;

            if (!messages.isEmpty()) {
                // Only the newest message decides whether a read receipt is sent right away. Older
                // unread messages are handled by markAllMessagesAsRead in onResume.
                ChatMessageItem lastMessage = messages.get(messages.size() - 1);
                // status 3 = read
                if (lastMessage.getSenderId() != PreferencesManager.getInstance().getUserId()
                        && lastMessage.getStatus() != ChatMessageItem.STATUS_READ) {
                    ChatAPI.loga("📖 New message from peer, marking as read immediately");
                    markMessageAsReadImmediately(lastMessage);

                    // In private chats, each new sender is checked against the local contacts
                    // once, and added when missing. A sender id of 0 is skipped.
                    if (chatType == ChatMessageItem.CHAT_TYPE_PRIVATE && lastMessage.getSenderId() != 0 &&
                            !processedForContacts.contains(lastMessage.getSenderId())) {
                        processedForContacts.add(lastMessage.getSenderId());
                        ChatAPI.loga("🔍 Checking if contact exists: " + lastMessage.getSenderId());

                        if (!isContactExists(lastMessage.getSenderId())) {
                            ChatAPI.loga("📤 Contact not found, adding to contacts: " +
                                    lastMessage.getSenderId() + " (" + lastMessage.getSenderName() + ")");

                            ChatAPI.addToContactsIfNeeded(
                                    lastMessage.getSenderId(),
                                    lastMessage.getSenderName(),
                                    new ChatAPI.AddToContactsCallback() {
                                        @Override
                                        public void onSuccess() {
                                            ChatAPI.loga("✅ Contact added successfully: " +
                                                    lastMessage.getSenderId());
                                        }

                                        @Override
                                        public void onError() {
                                            ChatAPI.loga("❌ Failed to add contact: " +
                                                    lastMessage.getSenderId());
                                        }
                                    });
                        } else {
                            ChatAPI.loga("✅ Contact already exists: " + lastMessage.getSenderId());
                        }
                    }
                }

                // Every new list resets the paging anchor to the oldest message in it, including
                // after older pages were added to the adapter.
                oldestMessageTime = messages.get(0).getTimestamp();

                // Only the last five messages are checked for auto-download and pending opens.
                // Example: with 12 messages, positions 7 to 11 are checked; with 3, all of them.
                int start = Math.max(0, messages.size() - 5);
                for (int i = start; i < messages.size(); i++) {
                    ChatMessageItem msg = messages.get(i);

                    if (msg.getSenderId() != PreferencesManager.getInstance().getUserId()) {
                        // Incoming files that are not yet downloaded are passed to the
                        // size-limited auto-download check.
                        if (!msg.isFileDownloaded()) {
                            checkAndAutoDownload(msg);
                        }
                    }

                    if (msg.getServerMessageId() > 0) {
                        if (pendingOpenMessageIds.contains(msg.getServerMessageId()) &&
                                msg.isFileDownloaded() &&
                                !TextUtils.isEmpty(msg.getFilePath())) {

                            File file = new File(msg.getFilePath());
                            if (file.exists()) {
                                // The id is removed before opening, so later lists that still show
                                // the file as downloaded do not open it again.
                                pendingOpenMessageIds.remove(msg.getServerMessageId());
                                ChatAPI.loga("📂 Auto-opening file after manual download: " + msg.getFileName());
                                runOnUiThread(() -> openFile(file));
                            }
                        }
                    }
                }
            }

            if (adapter != null) {
                // The adapter gets the full list every time, after the read, download and open
                // checks above.
                adapter.setMessages(messages);
            }

            // The progress bar is hidden whether the chat is empty or not, and only a non-empty
            // chat scrolls, and only if the user was already at the bottom.
            if (messages.isEmpty()) {
                binding.recyclerViewOneChat.setVisibility(View.GONE);
                binding.progressBar.setVisibility(View.GONE);
            } else {
                binding.recyclerViewOneChat.setVisibility(View.VISIBLE);
                binding.progressBar.setVisibility(View.GONE);
                scrollToBottomIfNeeded();
            }
        };

        messagesLiveData.observe(this, messagesObserver);
        ChatAPI.loga("🔔 LiveData наблюдение запущено для чата " + chatId);
    }

    /**
     * Looks up a contact by id in the local database. Any exception is logged and counted as not
     * found, which leads the caller to add the contact.
     */
    private boolean isContactExists(int contactId) {
        try {
            boolean exists = db.contactDao().getContactById(contactId) != null;
            ChatAPI.loga("isContactExists(" + contactId + ") = " + exists);
            return exists;
        } catch (Exception e) {
            ChatAPI.loga("isContactExists error: " + e.getMessage());
            return false;
        }
    }

    private void scrollToBottom() {
        if (adapter != null && adapter.getItemCount() > 0 &&
                binding.recyclerViewOneChat != null && !isDestroyed) {
            // A RecyclerView must not be scrolled while it is computing layout, so in that case
            // the scroll is posted to run after the current pass.
            if (binding.recyclerViewOneChat.isComputingLayout()) {
                binding.recyclerViewOneChat.post(() -> {
                    if (!isDestroyed && binding.recyclerViewOneChat != null && adapter != null)
                        binding.recyclerViewOneChat.smoothScrollToPosition(adapter.getItemCount() - 1);
                });
            } else {
                binding.recyclerViewOneChat.smoothScrollToPosition(adapter.getItemCount() - 1);
            }
        }
        // The at-bottom flag and the hidden scroll-down button are set even when there is nothing
        // to scroll.
        isScrolledToBottom = true;
        binding.fabScrollDown.setVisibility(View.GONE);
    }

    private void scrollToBottomIfNeeded() {
        if (isScrolledToBottom) scrollToBottom();
    }

    /**
     * Converts dp to pixels with the screen density, rounded. Example: 72 dp at density 2.75 gives
     * 198 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    private void markAllMessagesAsRead() {
        AppDatabase.databaseWriteExecutor.execute(() -> {
            if (isDestroyed) return;
            try {
                // Loads the peer's unread messages. Each one is marked read locally, but a
                // MARK_READ is sent only for messages with a server id, since the server cannot
                // know the others yet.
                List<ChatMessageItem> unread = db.chatMessageDao().getUnreadMessagesFromUser(chatId, peerId);
                if (unread.isEmpty()) {
                    ChatAPI.loga("📖 Нет непрочитанных сообщений");
                    return;
                }
                ChatAPI.loga("📖 Найдено непрочитанных сообщений: " + unread.size());
                for (ChatMessageItem msg : unread) {
                    // Rows that are already read are skipped, so duplicates in the result do not
                    // send extra receipts.
                    if (msg.getStatus() == ChatMessageItem.STATUS_READ) continue;
                    msg.setStatus(ChatMessageItem.STATUS_READ);
                    db.chatMessageDao().updateMessage(msg);
                    if (msg.getServerMessageId() > 0) {
                        Intent intent = new Intent(OnOneChat.this, WebSocketService.class);
                        intent.setAction("MARK_READ");
                        intent.putExtra("chatId", chatId);
                        intent.putExtra("messageId", msg.getServerMessageId());
                        intent.putExtra("senderId", msg.getSenderId());
                        startService(intent);
                        ChatAPI.loga("📤 Sent MARK_READ: msgId=" + msg.getServerMessageId() +
                                ", senderId=" + msg.getSenderId());
                    }
                }
                runOnUiThread(() -> {
                    if (isDestroyed) return;
                    // The whole list is redrawn once after the loop instead of once per message.
                    if (adapter != null) adapter.notifyDataSetChanged();
                });
            } catch (Exception e) {
                ChatAPI.loga("markAllMessagesAsRead error: " + e.getMessage());
            }
        });
    }

    private void markMessageAsReadImmediately(ChatMessageItem message) {
        // The user's own messages and messages already read are skipped, so each emission does not
        // send the same receipt again.
        if (message.getSenderId() == PreferencesManager.getInstance().getUserId()) {
            ChatAPI.loga("📖 Skip: message from myself");
            return;
        }
        if (message.getStatus() == ChatMessageItem.STATUS_READ) {
            ChatAPI.loga("📖 Skip: already read");
            return;
        }
        ChatAPI.loga("📖 Immediate read receipt for message " + message.getServerMessageId());
        if (chatType == ChatMessageItem.CHAT_TYPE_PRIVATE && message.getSenderId() != 0)
            ChatAPI.addToContactsIfNeeded(message.getSenderId(), message.getSenderName(), null);
        AppDatabase.databaseWriteExecutor.execute(() -> {
            if (isDestroyed) return;
            // The status is changed on the same message object and then saved. The adapter is
            // updated by local id on the main thread afterwards.
            message.setStatus(ChatMessageItem.STATUS_READ);
            db.chatMessageDao().updateMessage(message);
            Intent intent = new Intent(OnOneChat.this, WebSocketService.class);
            intent.setAction("MARK_READ");
            intent.putExtra("chatId", chatId);
            intent.putExtra("messageId", message.getServerMessageId());
            intent.putExtra("senderId", message.getSenderId());
            startService(intent);
            runOnUiThread(() -> {
                if (isDestroyed) return;
                if (adapter != null) adapter.updateMessageStatusByLocalId(message.getLocalId(), ChatMessageItem.STATUS_READ);
            });
        });
    }

    /**
     * Fetches the current participants after group membership events. The result is only logged;
     * nothing on screen changes.
     */
    private void refreshParticipantsList() {
        if (chatType != ChatMessageItem.CHAT_TYPE_GROUP) return;
        ChatAPI.getChatParticipants(chatId, new ChatAPI.ParticipantsCallback() {
            @Override
            public void onParticipantsReceived(List<ChatMemberItem> participants, int chatOwner) {
                ChatAPI.loga("Participants updated: " + participants.size() + ", owner: " + chatOwner);
            }
            @Override
            public void onError(String error) {
                ChatAPI.loga("Failed to refresh participants: " + error);
            }
        });
    }

    // =========== МЕТОДЫ ДЛЯ ОТВЕТА НА СООБЩЕНИЯ ===========

    private void showMessageOptionsDialog(ChatMessageItem message) {
        // A fixed three-item menu; the dialog position picks the action directly: 0 reply, 1 copy,
        // 2 report.
        String[] options = {getString(R.string.action_reply), getString(R.string.copy), getString(R.string.action_report)};
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.message_options))
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        enterReplyMode(message);
                    } else if (which == 1) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("message", message.getText()));
                        Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
                    } else if (which == 2) {
                        showReportDialog(message.getSenderId(), message.getText());
                    }
                })
                .show();
    }

    /**
     * Войти в режим ответа на сообщение
     */
    private void enterReplyMode(ChatMessageItem message) {
        // replyMessage is what sendMessage, sendVoiceMessage and handleFileUpload read when
        // building the next message. The preview uses the same text as the stored reply.
        replyMessage = message;
        binding.replyPreviewContainer.setVisibility(View.VISIBLE);
        binding.tvReplyName.setText(message.getSenderName());
        binding.tvReplyText.setText(getReplyPreviewText(message));
        binding.editTextMessage.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(binding.editTextMessage, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Выйти из режима ответа
     */
    private void exitReplyMode() {
        // Called after every send, so a reply applies to exactly one outgoing message.
        replyMessage = null;
        binding.replyPreviewContainer.setVisibility(View.GONE);
    }

    /**
     * Получить текст превью для сообщения
     */
    private String getReplyPreviewText(ChatMessageItem message) {
        // Examples: an image without a caption gives a camera emoji with the photo label, a file
        // gives a paperclip with its name, a voice message a microphone with its label, and text
        // or any other type its raw text, which may be null.
        switch (message.getMessageType()) {
            case ChatMessageItem.TYPE_IMAGE:
                return "📷 " + (TextUtils.isEmpty(message.getText()) ? getString(R.string.photo) : message.getText());
            case ChatMessageItem.TYPE_FILE:
                return "📎 " + message.getFileName();
            case ChatMessageItem.TYPE_VOICE:
                return "🎤 " + getString(R.string.voice_message);
            default:
                return message.getText();
        }
    }

    // =========== РЕПОРТ И ВРЕМЯ ===========

    /**
     * Показать диалог репорта
     */
    private void showReportDialog(int targetUserId, String messageText) {
        if (isDestroyed) return;

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_report, null);
        TextInputEditText etReportText = dialogView.findViewById(R.id.report_text);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.report_dialog_title)
                .setView(dialogView)
                .setPositiveButton(R.string.add, (dialog, which) -> {
                    // The report text is trimmed, and an empty text only shows a toast; the dialog
                    // still closes, so the user has to open it again.
                    String reportText = etReportText.getText() != null
                            ? etReportText.getText().toString().trim() : "";

                    if (reportText.isEmpty()) {
                        Toast.makeText(OnOneChat.this,
                                R.string.report_empty_error, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The report timestamp is sent in seconds, not milliseconds.
                    long timestamp = System.currentTimeMillis() / 1000;

                    ChatAPI.sendReport(
                            targetUserId,
                            reportText,
                            timestamp,
                            chatId,
                            messageText,
                            new ChatAPI.ReportCallback() {
                                @Override
                                public void onSuccess() {
                                    if (!isDestroyed) {
                                        Toast.makeText(OnOneChat.this,
                                                R.string.report_sent, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    if (!isDestroyed) {
                                        Toast.makeText(OnOneChat.this,
                                                R.string.lang_error, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                    );
                })
                .setNegativeButton(R.string.lang_cancel, null);

        builder.show();
    }

    private String formatLastSeen(long timestamp) {
        // Turns a last-seen time into a relative label. Examples: 30 s ago is just now, 150,000 ms
        // ago is 2 minutes, 5 hours ago is 5 hours, and 24 hours or more shows the full date and
        // time. A time in the future also counts as just now.
        long now = System.currentTimeMillis();
        long diff = now - timestamp;
        if (diff < 60 * 1000) {
            return getString(R.string.just_now);
        } else if (diff < 60 * 60 * 1000) {
            int minutes = (int) (diff / (60 * 1000));
            return getString(R.string.minutes_ago, minutes);
        } else if (diff < 24 * 60 * 60 * 1000) {
            int hours = (int) (diff / (60 * 60 * 1000));
            return getString(R.string.hours_ago, hours);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
            return sdf.format(new Date(timestamp));
        }
    }

    private void resetUnreadCount() {
        AppDatabase.databaseWriteExecutor.execute(() -> {
            if (isDestroyed) return;
            try {
                // Clears the unread count of this chat, then sends a local broadcast so that
                // anything showing unread totals can refresh.
                db.chatDao().resetUnread(chatId);
                Intent intent = new Intent("UNREAD_COUNT_UPDATED");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } catch (Exception e) {
                ChatAPI.loga("Ошибка сброса счётчика непрочитанных: " + e.getMessage());
            }
        });
    }

    // =========== ОТПРАВКА СТАТУСОВ ДЕЙСТВИЙ ===========

    private void sendSelectingPhotoStatus(boolean isSelecting) {
        // Each of these four senders works only in private chats and tells WebSocketService about
        // one action, with its own action name and flag extra.
        if (isDestroyed) return;
        if (chatType != ChatMessageItem.CHAT_TYPE_PRIVATE) return;
        Intent intent = new Intent(this, WebSocketService.class);
        intent.setAction("SELECTING_PHOTO");
        intent.putExtra("chatId", chatId);
        intent.putExtra("isSelecting", isSelecting);
        intent.putExtra("peerId", peerId);
        startService(intent);
    }

    private void sendSelectingDocumentStatus(boolean isSelecting) {
        if (isDestroyed) return;
        if (chatType != ChatMessageItem.CHAT_TYPE_PRIVATE) return;
        Intent intent = new Intent(this, WebSocketService.class);
        intent.setAction("SELECTING_DOCUMENT");
        intent.putExtra("chatId", chatId);
        intent.putExtra("isSelecting", isSelecting);
        intent.putExtra("peerId", peerId);
        startService(intent);
    }

    private void sendTakingPhotoStatus(boolean isTaking) {
        if (isDestroyed) return;
        // Its flag extra is named isTaking, not isSelecting.
        if (chatType != ChatMessageItem.CHAT_TYPE_PRIVATE) return;
        Intent intent = new Intent(this, WebSocketService.class);
        intent.setAction("TAKING_PHOTO");
        intent.putExtra("chatId", chatId);
        intent.putExtra("isTaking", isTaking);
        intent.putExtra("peerId", peerId);
        startService(intent);
    }

    private void sendRecordingVoiceStatus(boolean isRecording) {
        if (isDestroyed) return;
        // Its flag extra is named isRecording, matching the recording-voice action.
        if (chatType != ChatMessageItem.CHAT_TYPE_PRIVATE) return;
        Intent intent = new Intent(this, WebSocketService.class);
        intent.setAction("RECORDING_VOICE");
        intent.putExtra("chatId", chatId);
        intent.putExtra("isRecording", isRecording);
        intent.putExtra("peerId", peerId);
        startService(intent);
    }

    // =========== ВЫХОД ИЗ ГРУППОВОГО ЧАТА ===========

    private void leaveGroupChat() {
        // Leaving needs an explicit confirmation before any request is sent.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.leave_chat)
                .setMessage(R.string.leave_chat_confirmation)
                .setPositiveButton(R.string.lang_yes, (dialog, which) -> performLeaveGroupChat())
                .setNegativeButton(R.string.lang_cancel, null)
                .show();
    }

    private void performLeaveGroupChat() {
        // leaveChatAPI blocks until it gets an answer, so it runs on the background thread.
        backgroundExecutor.execute(() -> {
            if (isDestroyed) return;
            try {
                JSONObject response = ChatAPI.leaveChatAPI(chatId);
                if (isDestroyed) return;
                runOnUiThread(() -> {
                    if (isDestroyed) return;
                    // Success means the response field error equals 200; a missing field counts as
                    // 0, which is a failure. Local messages are deleted before the chat row, and
                    // the screen closes only after both deletes.
                    if (response != null && response.optInt("error") == 200) {
                        AppDatabase.databaseWriteExecutor.execute(() -> {
                            if (isDestroyed) return;
                            db.chatMessageDao().deleteByChatId(chatId);
                            db.chatDao().deleteChat(chatId);
                            runOnUiThread(() -> { if (!isDestroyed) finish(); });
                        });
                    } else {
                        Toast.makeText(OnOneChat.this, R.string.lang_error, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                ChatAPI.loga("Ошибка при выходе из чата: " + e.getMessage());
                if (!isDestroyed) runOnUiThread(() -> Toast.makeText(OnOneChat.this, R.string.lang_error, Toast.LENGTH_SHORT).show());
            }
        });
    }

    // =========== ЗВОНКИ ===========

    private void makeCall(boolean isVideo) {
        // A video call needs the camera as well as the microphone. If any one is missing, all of
        // them are requested with code 200 and the call type is remembered for the result.
        String[] permissions = isVideo
                ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}
                : new String[]{Manifest.permission.RECORD_AUDIO};
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, 200);
                pendingCallIsVideo = isVideo;
                return;
            }
        }
        initiateCall(isVideo);
    }

    private String generateCallId(int callerId, int calleeId) {
        Random random = new Random();
        // The random part lies between 10000 and 99999. Example: caller 7, callee 42 and random
        // 53817 give 7_42_53817.
        int randomNum = 10000 + random.nextInt(90000);
        return callerId + "_" + calleeId + "_" + randomNum;
    }

    /**
     * Opens the call screen as an outgoing call to this chat's peer, passing a newly generated
     * call id.
     */
    private void initiateCall(boolean isVideo) {
        ChatAPI.loga("initiateCall: isVideo=" + isVideo + ", peerId=" + peerId);
        String callId = generateCallId(PreferencesManager.getInstance().getUserId(), peerId);
        Intent intent = new Intent(this, voipcalls_CallActivity.class);
        intent.putExtra("peer_id", peerId);
        intent.putExtra("peer_name", chatName);
        intent.putExtra("call_id", callId);
        intent.putExtra("is_incoming", false);
        intent.putExtra("is_video", isVideo);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 200 belongs to calls: any denied permission shows a camera or microphone message
        // depending on the call type, otherwise the remembered call starts. Code 300 belongs to
        // voice recording and only shows a toast.
        if (requestCode == 200) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, pendingCallIsVideo
                                    ? R.string.voipcalls_permission_camera
                                    : R.string.voipcalls_permission_microphone,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            initiateCall(pendingCallIsVideo);
        } else if (requestCode == 300) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                Toast.makeText(this, "Разрешение на запись получено", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, "Для отправки голосовых сообщений нужно разрешение", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These static fields now point at this chat.
        isActivityActive = true;
        currentActiveChatId = chatId;

        // the receiver is unregistered in onPause, so register it again
        if (chatEventsReceiver == null) setupReceivers();

        Intent backgroundServiceIntent = new Intent(this, WebSocketService.class);
        // Makes sure the WebSocket service is running whenever the chat is on screen.
        startService(backgroundServiceIntent);

        // Messages that arrived while the screen was hidden are marked read when it comes back.
        markAllMessagesAsRead();

        // Returning from a picker or the camera resumes this activity, so the peer is told the
        // action has ended.
        sendSelectingPhotoStatus(false);
        sendSelectingDocumentStatus(false);
        sendTakingPhotoStatus(false);

        if (chatType == ChatMessageItem.CHAT_TYPE_PRIVATE && peerId > 0) {
            // The status request waits 500 ms after the service start above, and is skipped if the
            // screen is destroyed by then.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!isDestroyed) {
                    requestUserStatus();
                    ChatAPI.loga("🟢 Requested status for peer " + peerId + " (delayed)");
                }
            }, 500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityActive = false;
        currentActiveChatId = 0;
        // While paused the receiver is unregistered, so events in that time are missed. The field
        // is set to null so that onResume registers it again.
        if (chatEventsReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(chatEventsReceiver);
                chatEventsReceiver = null;
            } catch (Exception e) {
                ChatAPI.loga("unregisterReceiver error: " + e.getMessage());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set first, so that callbacks still pending or running on other threads see it and stop
        // before using binding, which is set to null below.
        isDestroyed = true;
        isActivityActive = false;
        currentActiveChatId = 0;

        // A recording in progress is stopped so the microphone is released; any error doing so is
        // only logged.
        if (audioRecorder != null) {
            try { audioRecorder.stopRecording(); } catch (Exception e) { ChatAPI.loga("stopRecording error: " + e.getMessage()); }
            audioRecorder = null;
        }
        stopTimer();
        if (typingRunnable != null) { typingHandler.removeCallbacks(typingRunnable); typingRunnable = null; }
        if (actionTimeoutRunnable != null) { mainHandler.removeCallbacks(actionTimeoutRunnable); actionTimeoutRunnable = null; }
        // Removes every pending post from the three handlers, including delayed typing, status and
        // timer tasks.
        mainHandler.removeCallbacksAndMessages(null);
        typingHandler.removeCallbacksAndMessages(null);
        timerHandler.removeCallbacksAndMessages(null);

        if (messagesLiveData != null && messagesObserver != null) {
            // Removed by hand as well as through the lifecycle, and the references are cleared.
            messagesLiveData.removeObserver(messagesObserver);
            messagesLiveData = null;
            messagesObserver = null;
        }

        if (adapter != null) {
            // Lets the adapter stop voice playback and release its resources.
            adapter.releaseMediaPlayer();
            adapter.onActivityDestroyed();
        }

        // shutdown lets queued tasks still run without accepting new ones; those tasks check
        // isDestroyed before doing their work.
        backgroundExecutor.shutdown();
        binding = null;
        processedForContacts.clear();
    }
}
