/*
 * Keeps one WebSocket open to the chat server while the app is in the foreground and turns its
 * JSON frames into local broadcasts and database updates. onCreate caches the user id and token
 * and registers a network callback. Connections then start from that callback or from start
 * commands such as START_CONNECTION and APP_STATE_CHANGED. onStartCommand also turns intents into
 * outgoing frames. ChatWebSocketListener reports the socket's life: onOpen starts the ping/pong
 * heartbeat and joins every stored chat, while close, failure, pong timeout and network loss clear
 * isConnected and schedule a reconnect with exponential backoff. The isConnected and isDestroyed
 * flags are shared by the main thread, OkHttp threads and the database executor, and every entry
 * point checks them first.
 */
package services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import classes.AppDatabase;
import classes.ChatAPI;
import classes.PreferencesManager;

import com.mitetro.connect.MyApplication;
import com.mitetro.connect.R;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import models.ChatItem;
import models.ChatMessageDao;
import models.ChatMessageItem;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.chat.OnOneChat;

public class WebSocketService extends Service {
    // константы
    private static final int RECONNECT_DELAY = 5000;
    private static final int BASE_RECONNECT_DELAY = 5000;
    private static final int MAX_RECONNECT_DELAY = 120000;
    /**
     * Counts scheduled reconnects since the last reset; on the eleventh failure in a row
     * scheduleReconnect stops the service instead of waiting again.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 10;
    /**
     * The first ping goes out 45 s after the socket opens, and every 45 s after that while the
     * connection lives; the pong wait itself is a separate 10 s timer.
     */
    private static final int HEARTBEAT_INTERVAL = 45000;
    /**
     * 1000 is the WebSocket normal-closure status code, used for every close this service starts.
     */
    private static final int NORMAL_CLOSURE_STATUS = 1000;

    // переменные
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Also posts to the main looper, so heartbeat and pong-timeout runnables run on the main
     * thread. Being a separate handler, onDestroy can clear it on its own.
     */
    private final Handler heartbeatHandler = new Handler(Looper.getMainLooper());
    private Runnable heartbeatRunnable;
    /**
     * Set when a ping is sent, cleared by a pong or by stopHeartbeat; if it is still true when the
     * timeout or the next tick fires, the connection counts as dead.
     */
    private final AtomicBoolean isAwaitingPong = new AtomicBoolean(false);
    /**
     * Guarded by the synchronized methods. It is reset to 0 on open, when a network appears, on
     * return to the foreground and on START_CONNECTION, so each of these gives the backoff its
     * full ten attempts again.
     */
    private int reconnectAttempts = 0;

    /**
     * Null means no callback is registered; START_CONNECTION relies on this to register one after
     * a login.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    private ConnectivityManager connectivityManager;

    /**
     * Holds the single pending reconnect on mainHandler; each schedule replaces it so triggers
     * that arrive together do not stack.
     */
    private Runnable reconnectRunnable;
    /**
     * sizeOf returns 1, so the limit of 2000 is a count of entries and the least recently used ids
     * drop out first.
     */
    private final LruCache<Long, Boolean> processedMessageIds = new LruCache<Long, Boolean>(2000) {
        @Override
        protected int sizeOf(Long key, Boolean value) { return 1; }
        @Override
        protected void entryRemoved(boolean evicted, Long key, Boolean oldValue, Boolean newValue) {
            // Only removals that LruCache marks as evictions are logged; a plain replacement by
            // put does not log.
            if (evicted) {
                ChatAPI.loga("🗑️ Evicted old message ID from cache: " + key);
            }
        }
    };

    /**
     * Set true only in onOpen; every sender checks it, so frames are never handed to a socket that
     * has not finished opening.
     */
    private final AtomicBoolean isConnected = new AtomicBoolean(false);
    /**
     * Set once in onDestroy. OkHttp callbacks, handler runnables and executor tasks can still
     * arrive after that, which is why each of them tests this flag first.
     */
    private final AtomicBoolean isDestroyed = new AtomicBoolean(false);

    private int currentPeerId = -1;

    // Кеш для userId и токена
    private int cachedUserId = 0;
    /**
     * Read in onCreate and again on START_CONNECTION only; a login or logout elsewhere is not seen
     * until that command arrives.
     */
    private String cachedUserToken = null;

    /**
     * Volatile because the main thread, OkHttp callback threads and the database executor all read
     * it.
     */
    private volatile WebSocket webSocket;
    private OkHttpClient client;
    private SharedPreferences prefs;

    /**
     * Returning null means clients cannot bind; all requests reach the service as start intents
     * handled by onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Does not open the socket itself. When a matching network already exists, ConnectivityManager
     * reports it through onAvailable right after registration, and that call connects.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ChatAPI.loga("🔄 WebSocketService создан");

        // Cleared on each creation so a new service instance starts out usable.
        isDestroyed.set(false);
        prefs = getSharedPreferences("user_data", MODE_PRIVATE);

        // Кешируем userId и token
        cachedUserId = PreferencesManager.getInstance().getUserId();
        cachedUserToken = PreferencesManager.getInstance().getUserToken();

        // Without a user id or token no network callback is registered here; START_CONNECTION
        // (sent after login) re-reads the credentials, registers it and connects.
        if (cachedUserId == 0 || TextUtils.isEmpty(cachedUserToken)) {
            ChatAPI.loga("⚠️ User not logged in, WebSocket connection postponed");
            return;
        }

        registerNetworkCallback();
    }

    private void registerNetworkCallback() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without ConnectivityManager, networkCallback stays null, so a later START_CONNECTION
        // tries to register again.
        if (connectivityManager == null) return;

        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        networkCallback = new ConnectivityManager.NetworkCallback() {
            // Only acts when no connection is up, the service is alive and the app is visible. The
            // counter is reset first so a newly available network gets short delays again.
            @Override
            public void onAvailable(Network network) {
                ChatAPI.loga("🌐 Network available, reconnecting WebSocket if needed");
                if (!isConnected.get() && !isDestroyed.get() && MyApplication.isAppInForeground()) {
                    resetReconnectAttempts();
                    connectWebSocket();
                }
            }

            // Runs for any lost network; if another network still carries traffic, the scheduled
            // reconnect will find the socket state at the moment it fires.
            @Override
            public void onLost(Network network) {
                ChatAPI.loga("🌐 Network lost, marking connection as dead");
                // Marks the state and schedules a reconnect over whatever network remains; the
                // reconnect does nothing if the socket is back by then.
                isConnected.set(false);
                scheduleReconnect();
            }

            // Unlike onAvailable, this path does not reset the reconnect counter; it only connects
            // when the network reports internet and no socket is up.
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                boolean hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                ChatAPI.loga("🌐 Network capabilities changed, hasInternet=" + hasInternet);

                if (hasInternet && !isConnected.get() && !isDestroyed.get() && MyApplication.isAppInForeground()) {
                    connectWebSocket();
                }
            }
        };

        // A failed registration is logged and the service goes on without network-driven
        // reconnects; backoff and start commands still work.
        try {
            connectivityManager.registerNetworkCallback(request, networkCallback);
            ChatAPI.loga("✅ NetworkCallback registered");
        } catch (Exception e) {
            ChatAPI.loga("⚠️ Failed to register NetworkCallback: " + e.getMessage());
        }
    }

    private void unregisterNetworkCallback() {
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                ChatAPI.loga("✅ NetworkCallback unregistered");
            } catch (Exception e) {
                ChatAPI.loga("⚠️ Failed to unregister NetworkCallback: " + e.getMessage());
            }
            // Cleared so registerNetworkCallback can register a fresh callback later.
            networkCallback = null;
        }
    }

    /**
     * Opens a new socket if the service is alive, the app is visible and credentials exist. It
     * never sets isConnected; only the listener's onOpen does that after the handshake.
     */
    private void connectWebSocket() {
        if (isDestroyed.get()) {
            ChatAPI.loga("🛑 WebSocketService уже уничтожен, подключение отменено");
            return;
        }

        if (!MyApplication.isAppInForeground()) {
            ChatAPI.loga("📱 App in background, skipping WebSocket connection");
            return;
        }

        // Credentials are the values cached in onCreate, re-read by START_CONNECTION after a
        // login; without them nothing connects. The log line below omits the token.
        if (cachedUserId == 0 || TextUtils.isEmpty(cachedUserToken)) {
            ChatAPI.loga("⚠️ User not logged in, WebSocket connection postponed");
            return;
        }
        // The user id and token travel as query parameters of the connection URL.
        final String WS_URL = "wss://ws.chatapp.example/ws_chat?user_id=" + cachedUserId + "&token=" + cachedUserToken;

        ChatAPI.loga("🔌 WebSocketService: подключение к wss://ws.chatapp.example/ws_chat?user_id=" + cachedUserId);

        Request request = new Request.Builder().url(WS_URL).build();

        // Any previous socket is closed and dropped before the new one is stored. Its later
        // onClosed or onFailure then fails the identity check in the listener and cannot mark the
        // new connection dead.
        if (webSocket != null) {
            webSocket.close(NORMAL_CLOSURE_STATUS, "Reconnecting");
            webSocket = null;
        }

        // newWebSocket returns at once; the handshake runs on OkHttp's threads and ends in onOpen
        // or onFailure.
        webSocket = ChatAPI.httpClient.newWebSocket(request, new ChatWebSocketListener());
    }

    private synchronized void resetReconnectAttempts() {
        if (reconnectAttempts > 0) {
            ChatAPI.loga("🔄 Reset reconnect attempts from " + reconnectAttempts + " to 0");
            reconnectAttempts = 0;
        }
    }

    /**
     * Stops any running loop first, so only one heartbeat chain exists per connection. Example:
     * open at t=0, ping at 45 s, timeout check at 55 s; without a pong by then, isConnected is
     * cleared and a reconnect is scheduled.
     */
    private synchronized void startHeartbeat() {
        if (isDestroyed.get()) return;
        stopHeartbeat();

        heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                // Returning here without reposting ends the loop; a new one starts only from the
                // next onOpen.
                if (isDestroyed.get()) return;
                if (!isConnected.get() || webSocket == null) return;

                // A ping still unanswered at the next tick also counts as a dead connection, and
                // the loop ends without sending another.
                if (isAwaitingPong.get()) {
                    ChatAPI.loga("⚠️ Pong timeout - connection dead, reconnecting...");
                    isConnected.set(false);
                    scheduleReconnect();
                    return;
                }

                isAwaitingPong.set(true);

                webSocket.send("{\"action\":\"ping\"}");

                // Drops the timeout of the previous ping so only one timeout is ever pending.
                if (pongTimeoutRunnable != null) {
                    heartbeatHandler.removeCallbacks(pongTimeoutRunnable);
                }
                pongTimeoutRunnable = () -> {
                    if (isAwaitingPong.get() && !isDestroyed.get()) {
                        ChatAPI.loga("⏰ Pong timeout after 10 seconds, reconnecting...");
                        isConnected.set(false);
                        scheduleReconnect();
                    }
                };
                heartbeatHandler.postDelayed(pongTimeoutRunnable, 10000);

                // Reposts itself, which keeps the loop going until stopHeartbeat removes it or one
                // of the guards above returns.
                heartbeatHandler.postDelayed(this, HEARTBEAT_INTERVAL);
            }
        };
        heartbeatHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL);
    }

    /**
     * Clears both runnables and the awaiting flag, so a heartbeat started later does not inherit
     * an outstanding ping from an old connection.
     */
    private synchronized void stopHeartbeat() {
        if (heartbeatRunnable != null) {
            heartbeatHandler.removeCallbacks(heartbeatRunnable);
            heartbeatRunnable = null;
        }
        if (pongTimeoutRunnable != null) {
            heartbeatHandler.removeCallbacks(pongTimeoutRunnable);
            pongTimeoutRunnable = null;
        }
        isAwaitingPong.set(false);
    }

    /**
     * Reads every stored chat on the database executor and sends join_chat for each one. The
     * connected check is made per chat, so if the socket drops mid-loop the remaining joins are
     * skipped. Any database or JSON error is only logged.
     */
    private void loadUserChatsAndJoin() {
        if (isDestroyed.get()) return;

        AppDatabase.databaseWriteExecutor.execute(() -> {
            if (isDestroyed.get()) return;
            try {
                AppDatabase db = AppDatabase.getDatabase(this);
                List<ChatItem> chats = db.chatDao().getAllChats();
                if (chats == null || chats.isEmpty()) return;

                for (ChatItem chat : chats) {
                    if (isDestroyed.get()) break;
                    JSONObject joinMsg = new JSONObject();
                    joinMsg.put("action", "join_chat");
                    joinMsg.put("chat_id", chat.getChatId());
                    if (webSocket != null && isConnected.get()) {
                        webSocket.send(joinMsg.toString());
                        ChatAPI.loga("👥 WebSocketService: присоединились к чату " + chat.getChatId());
                    }
                }
            } catch (Exception e) {
                ChatAPI.loga("❌ WebSocketService: ошибка загрузки чатов: " + e.getMessage());
            }
        });
    }

    /**
     * Runs on the database executor; in the shown code the online case only writes a log line, and
     * no frame or request is sent from here.
     */
    private void updateUserOnlineStatus(boolean isOnline) {
        if (isDestroyed.get()) return;

        AppDatabase.databaseWriteExecutor.execute(() -> {
            if (isDestroyed.get()) return;
            if (isOnline) {
                try {
                    ChatAPI.loga("📡 WebSocketService: статус онлайн обновлен");
                } catch (Exception e) {
                    ChatAPI.loga("❌ WebSocketService: ошибка обновления статуса: " + e.getMessage());
                }
            }
        });
    }

    // Synchronized, as are the heartbeat and counter methods: socket callbacks run them on network
    // threads while the main thread may run them too.
    private synchronized void scheduleReconnect() {
        if (isDestroyed.get()) {
            ChatAPI.loga("🛑 Service destroyed, not reconnecting");
            return;
        }

        // A background app gets no reconnect; the next APP_STATE_CHANGED with foreground true
        // connects instead.
        if (!MyApplication.isAppInForeground()) {
            ChatAPI.loga("📱 App in background, not reconnecting WebSocket");
            return;
        }

        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            ChatAPI.loga("❌ Max reconnect attempts (" + MAX_RECONNECT_ATTEMPTS + ") reached, stopping service");
            // stopSelf leads to onDestroy, which cancels everything; nothing restarts the socket
            // until the service is started again.
            stopSelf();
            return;
        }

        if (reconnectRunnable != null) {
            mainHandler.removeCallbacks(reconnectRunnable);
        }

        // The delay is computed from the count before the increment, so the first retry waits the
        // base 5000 ms.
        int delay = (int) Math.min(BASE_RECONNECT_DELAY * Math.pow(2, reconnectAttempts), MAX_RECONNECT_DELAY);
        reconnectAttempts++;

        ChatAPI.loga("🔄 Schedule reconnect attempt " + reconnectAttempts + "/" + MAX_RECONNECT_ATTEMPTS + " in " + delay + "ms");

        // State is checked again when the runnable fires, because a network callback or start
        // command may have reconnected in the meantime.
        reconnectRunnable = () -> {
            if (isDestroyed.get()) return;
            if (!isConnected.get() && MyApplication.isAppInForeground()) {
    ChatAPI.loga("🔄 WebSocketService переподключение... (attempt " + reconnectAttempts + ")");
    connectWebSocket();
}
        };
        mainHandler.postDelayed(reconnectRunnable, delay);
    }

    /**
     * Builds a silent, ongoing, local-only notification in the service category on the given
     * channel id, with the caller's text as its body.
     */
    private Notification createNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Mitetro_connect_service_notification")
                .setContentTitle("Orbit Chat")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_chat)
                .setSilent(true)
                .setOngoing(true)
                .setLocalOnly(true)
                .setCategory(Notification.CATEGORY_SERVICE);

        // The immediate foreground-service behavior is applied only on API 29 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        }

        return builder.build();
    }

    /**
     * Sent only while connected; otherwise the typing update is dropped without any queue or
     * fallback.
     */
    public void sendTypingStatus(int chatId, boolean isTyping, int peerId) {
        if (isDestroyed.get()) return;
        if (webSocket != null && isConnected.get()) {
            try {
                JSONObject typingMessage = new JSONObject();
                typingMessage.put("action", "typing");
                typingMessage.put("chat_id", chatId);
                typingMessage.put("is_typing", isTyping);
                typingMessage.put("peer_id", peerId);

                ChatAPI.loga("📤 Sending typing: chatId=" + chatId + ", isTyping=" + isTyping + ", peerId=" + peerId);

                webSocket.send(typingMessage.toString());
            } catch (JSONException e) {
                ChatAPI.loga("❌ WebSocketService: ошибка отправки статуса печатания: " + e.getMessage());
            }
        }
    }

    /**
     * Here "type" is user_action and the "action" key holds the user action name, whereas the
     * other outgoing frames put their command in "action".
     */
    public void sendUserAction(int chatId, String userAction, boolean isActive, int peerId) {
        if (isDestroyed.get()) return;
        if (webSocket != null && isConnected.get()) {
            try {
                JSONObject actionMessage = new JSONObject();
                actionMessage.put("type", "user_action");
                actionMessage.put("chat_id", chatId);
                actionMessage.put("action", userAction);
                actionMessage.put("is_active", isActive);
                actionMessage.put("peer_id", peerId);
                webSocket.send(actionMessage.toString());
            } catch (JSONException e) {
                ChatAPI.loga("❌ WebSocketService: ошибка отправки действия: " + e.getMessage());
            }
        }
    }

    /**
     * Joins one chat while connected. Chats stored locally are joined anyway on each open by
     * loadUserChatsAndJoin.
     */
    public void joinChat(int chatId) {
        if (isDestroyed.get()) return;
        if (webSocket != null && isConnected.get()) {
            try {
                JSONObject joinMessage = new JSONObject();
                joinMessage.put("action", "join_chat");
                joinMessage.put("chat_id", chatId);
                webSocket.send(joinMessage.toString());
                ChatAPI.loga("👥 WebSocketService: присоединились к чату " + chatId);
            } catch (JSONException e) {
                ChatAPI.loga("❌ WebSocketService: ошибка присоединения к чату: " + e.getMessage());
            }
        }
    }

    /**
     * Sends leave_chat only while connected; when offline nothing is sent.
     */
    public void leaveChat(int chatId) {
        if (isDestroyed.get()) return;
        if (webSocket != null && isConnected.get()) {
            try {
                JSONObject leaveMessage = new JSONObject();
                leaveMessage.put("action", "leave_chat");
                leaveMessage.put("chat_id", chatId);
                webSocket.send(leaveMessage.toString());
                ChatAPI.loga("👋 WebSocketService: покинули чат " + chatId);
            } catch (JSONException e) {
                ChatAPI.loga("❌ WebSocketService: ошибка выхода из чата: " + e.getMessage());
            }
        }
    }

    /**
     * Unlike the other senders, this one has a fallback: without a live socket the receipt goes
     * through ChatAPI.markMessageRead over HTTP, and only the outcome is logged.
     */
    public void sendReadReceiptViaWebSocket(long messageServerId, int chatId, int senderId) {
        if (isDestroyed.get()) return;

        if (webSocket != null && isConnected.get()) {
            try {
                JSONObject readMsg = new JSONObject();
                readMsg.put("action", "mark_read");
                readMsg.put("message_id", messageServerId);
                readMsg.put("chat_id", chatId);
                readMsg.put("sender_id", senderId);
                webSocket.send(readMsg.toString());
                ChatAPI.loga("📤 WebSocket: отправлен read receipt для messageId=" + messageServerId);
            } catch (JSONException e) {
                ChatAPI.loga("❌ sendReadReceiptViaWebSocket error: " + e.getMessage());
            }
        } else {
            ChatAPI.markMessageRead(messageServerId, chatId, senderId, new ChatAPI.MarkReadCallback() {
                @Override
                public void onSuccess() {
                    ChatAPI.loga("✅ Read receipt отправлен через HTTP (fallback)");
                }
                @Override
                public void onError() {
                    ChatAPI.loga("❌ Не удалось отправить read receipt");
                }
            });
        }
    }

    /**
     * Dispatches on the intent action. APP_STATE_CHANGED returns START_NOT_STICKY, and every other
     * path through the method returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (isDestroyed.get()) {
            ChatAPI.loga("🛑 Service destroyed, ignoring onStartCommand");
            return START_NOT_STICKY;
        }

        // A null intent comes when the system restarts a sticky service; there is no action to
        // run, so the service just stays alive.
        if (intent == null) return START_STICKY;

        String action = intent.getAction();

        if ("APP_STATE_CHANGED".equals(action)) {
    // A missing extra counts as foreground.
    boolean isForeground = intent.getBooleanExtra("foreground", true);
    ChatAPI.loga("📱 App state changed: " + (isForeground ? "FOREGROUND" : "BACKGROUND"));

    // Returning to the foreground resets the counter and connects at once, without waiting for any
    // backoff delay.
    if (isForeground && !isDestroyed.get()) {
        resetReconnectAttempts();
        if (!isConnected.get()) {
            ChatAPI.loga("🟢 App in foreground, connecting WebSocket...");
            connectWebSocket();
        }
    } else {
        // При уходе в фон - отменяем переподключение
        if (reconnectRunnable != null) {
            mainHandler.removeCallbacks(reconnectRunnable);
            reconnectRunnable = null;
            ChatAPI.loga("🚫 Cancelled pending reconnect due to background");
        }
        
        // The "App in background" reason must match the string onClosed compares against, or this
        // close would trigger a reconnect. isConnected is cleared right away so senders stop
        // before the close finishes.
        if (isConnected.get() && webSocket != null) {
            ChatAPI.loga("🔴 App in background, closing WebSocket...");
            webSocket.close(NORMAL_CLOSURE_STATUS, "App in background");
            isConnected.set(false);
        }
    }
    return START_NOT_STICKY;
}

        // Остальные части метода с проверками
        if ("SEND_TYPING".equals(action)) {
            // -1 marks a missing extra; such requests are ignored.
            int chatId = intent.getIntExtra("chatId", -1);
            boolean isTyping = intent.getBooleanExtra("isTyping", false);
            int peerId = intent.getIntExtra("peerId", -1);
            if (chatId != -1 && !isDestroyed.get()) {
                sendTypingStatus(chatId, isTyping, peerId);
            }
        } else if ("JOIN_CHAT".equals(action)) {
            int chatId = intent.getIntExtra("chatId", -1);
            if (chatId != -1 && !isDestroyed.get()) joinChat(chatId);
        } else if ("LEAVE_CHAT".equals(action)) {
            int chatId = intent.getIntExtra("chatId", -1);
            if (chatId != -1 && !isDestroyed.get()) leaveChat(chatId);
        } else if ("MARK_READ".equals(action)) {
            // Message ids must be positive; the default of 0 rejects intents without one.
            long messageId = intent.getLongExtra("messageId", 0);
            int chatId = intent.getIntExtra("chatId", -1);
            int senderId = intent.getIntExtra("senderId", -1);
            if (messageId > 0 && chatId != -1 && senderId != -1 && !isDestroyed.get()) {
                sendReadReceiptViaWebSocket(messageId, chatId, senderId);
            }
        } else if ("START_CONNECTION".equals(action)) {
            // Re-reads credentials so a login after onCreate takes effect, registers the network
            // callback if onCreate skipped it, then connects if no socket is up. connectWebSocket
            // still returns early if the credentials are missing.
            cachedUserId = PreferencesManager.getInstance().getUserId();
            cachedUserToken = PreferencesManager.getInstance().getUserToken();
            if (networkCallback == null) registerNetworkCallback();
            resetReconnectAttempts();
            if (!isConnected.get()) connectWebSocket();
        } else if ("SELECTING_PHOTO".equals(action) || "SELECTING_DOCUMENT".equals(action)
                || "TAKING_PHOTO".equals(action) || "RECORDING_VOICE".equals(action)) {
            // Sent as user_action "selecting_photo" etc., the names OnOneChat shows.
            boolean isActive = intent.getBooleanExtra("isSelecting", false)
                    || intent.getBooleanExtra("isTaking", false) || intent.getBooleanExtra("isRecording", false);
            // The action name is lower-cased with the root locale, e.g. TAKING_PHOTO becomes
            // taking_photo. isActive is true if any of the three flag extras is true; chatId and
            // peerId default to -1 when absent.
            sendUserAction(intent.getIntExtra("chatId", -1), action.toLowerCase(java.util.Locale.ROOT),
                    isActive, intent.getIntExtra("peerId", -1));
        } else if ("GET_USER_STATUS".equals(action)) {
            // The server's answer arrives later as a user_status frame, which handleUserStatus
            // turns into a USER_ONLINE or USER_OFFLINE broadcast.
            int userId = intent.getIntExtra("user_id", -1);
            ChatAPI.loga("📡 GET_USER_STATUS: userId=" + userId + ", isConnected=" + isConnected.get());
            
            if (userId != -1 && webSocket != null && isConnected.get() && !isDestroyed.get()) {
                try {
                    JSONObject statusMsg = new JSONObject();
                    statusMsg.put("action", "get_user_status");
                    statusMsg.put("user_id", userId);
                    webSocket.send(statusMsg.toString());
                    ChatAPI.loga("📡 Запрошен статус пользователя " + userId);
                } catch (JSONException e) {
                    ChatAPI.loga("❌ Ошибка запроса статуса: " + e.getMessage());
                }
            } else {
                // Only the disconnected case is logged; a request without a user id is dropped
                // silently.
                if (webSocket == null || !isConnected.get()) {
                    ChatAPI.loga("⚠️ WebSocket не подключен, статус не запрошен");
                }
            }
        }

        return START_STICKY;
    }

    /**
     * Reports the flag as set by the listener and the heartbeat, not a live probe of the socket.
     */
    public boolean isConnected() {
        return isConnected.get();
    }

    /**
     * Sets isDestroyed first, so callbacks racing with teardown ignore themselves. It then clears
     * both handlers, closes the socket, unregisters the network callback and empties the id cache.
     */
    @Override
    public void onDestroy() {
        ChatAPI.loga("🛑 WebSocketService уничтожен");
        isDestroyed.set(true);
        
        // Passing null removes every pending runnable and message on the main looper handler,
        // including any scheduled reconnect.
        mainHandler.removeCallbacksAndMessages(null);
        stopHeartbeat();
        heartbeatHandler.removeCallbacksAndMessages(null);
        if (reconnectRunnable != null) {
            mainHandler.removeCallbacks(reconnectRunnable);
            reconnectRunnable = null;
        }
        if (webSocket != null) {
            // The onClosed that follows is ignored because isDestroyed is already true, so no
            // reconnect is scheduled.
            webSocket.close(NORMAL_CLOSURE_STATUS, "Service destroyed");
            webSocket = null;
        }
        unregisterNetworkCallback();
        processedMessageIds.evictAll();
        // Gives the client's dispatcher threads one second to finish before forcing them down.
        if (client != null) {
            client.dispatcher().executorService().shutdown();
            try {
                if (!client.dispatcher().executorService().awaitTermination(1, TimeUnit.SECONDS)) {
                    client.dispatcher().executorService().shutdownNow();
                }
            } catch (InterruptedException e) {
                client.dispatcher().executorService().shutdownNow();
                // Restores the interrupt status that InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
            client = null;
        }
        updateUserOnlineStatus(false);
        super.onDestroy();
    }

    /**
     * One instance per connection attempt. OkHttp calls it on its own threads, so shared state is
     * reached through the atomic flags, the volatile socket field and the synchronized methods.
     */
    private class ChatWebSocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            if (isDestroyed.get()) {
                ChatAPI.loga("🛑 Service destroyed, ignoring onOpen");
                return;
            }
            // The flag must be set before loadUserChatsAndJoin, which sends joins only while
            // isConnected is true. Resetting the counter here lets a later drop start again from a
            // 5000 ms delay.
            isConnected.set(true);
            resetReconnectAttempts();
            startHeartbeat();
            ChatAPI.loga("✅ WebSocketService: соединение открыто");
            updateUserOnlineStatus(true);
            loadUserChatsAndJoin();
            ChatAPI.retryPendingMessages(getApplicationContext());
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (isDestroyed.get()) {
                ChatAPI.loga("🛑 Service destroyed, ignoring onMessage");
                return;
            }

            ChatAPI.loga("📨 WebSocket received: " + text);
            try {
                JSONObject json = new JSONObject(text);
                // optString yields an empty string when "type" is missing, which falls to the
                // default branch and is ignored.
                String type = json.optString("type");

                switch (type) {
                    case "new_message":
                        handleNewMessage(json);
                        break;
                    case "online_status":
                        handleOnlineStatus(json);
                        break;
                    case "user_status":
                        handleUserStatus(json);
                        break;
                    case "message_read":
                        handleMessageRead(json);
                        break;
                    case "typing":
                        handleTyping(json);
                        break;
                    case "user_online":
                        handleUserOnline(json);
                        break;
                    case "user_offline":
                        handleUserOffline(json);
                        break;
                    case "system_message":
                        handleSystemMessage(json);
                        break;
                    case "chat_status":
                        handleChatStatus(json);
                        break;
                    case "user_action":
                        handleUserAction(json);
                        break;
                    // A server ping is answered at once; a server pong ends the wait started by
                    // this service's own heartbeat.
                    case "ping":
                        webSocket.send("{\"action\":\"pong\"}");
                        break;
                    case "pong":
                        onPongReceived();
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                ChatAPI.loga("❌ WebSocketService: ошибка парсинга: " + e.getMessage());
            }
        }

        /**
         * Parsing, storage and notification of new messages are all left to
         * PushNotificationHandler, with the application context.
         */
        private void handleNewMessage(JSONObject json) throws JSONException {
            if (isDestroyed.get()) return;
            ChatAPI.loga("📨 WebSocket handleNewMessage: delegating to PushNotificationHandler");
            PushNotificationHandler.processIncomingMessage(getApplicationContext(), json);
        }

        private void handleSystemMessage(JSONObject json) {
            if (isDestroyed.get()) return;
            PushNotificationHandler.handleSystemMessage(getApplicationContext(), json);
        }

        private void handleUserOnline(JSONObject json) throws JSONException {
            if (isDestroyed.get()) return;
            int userId = json.getInt("user_id");
            ChatAPI.loga("🟢 WebSocketService: пользователь " + userId + " онлайн");
            Intent intent = new Intent("USER_ONLINE");
            intent.putExtra("user_id", userId);
            LocalBroadcastManager.getInstance(WebSocketService.this).sendBroadcast(intent);
        }

        private void handleUserOffline(JSONObject json) throws JSONException {
            if (isDestroyed.get()) return;
            int userId = json.getInt("user_id");
            // Without last_seen in the frame, the current time is sent instead.
            long lastSeen = json.optLong("last_seen", System.currentTimeMillis());
            ChatAPI.loga("🔴 WebSocketService: пользователь " + userId + " офлайн");
            Intent intent = new Intent("USER_OFFLINE");
            intent.putExtra("user_id", userId);
            intent.putExtra("last_seen", lastSeen);
            LocalBroadcastManager.getInstance(WebSocketService.this).sendBroadcast(intent);
        }

        private void handleTyping(JSONObject json) throws JSONException {
            if (isDestroyed.get()) return;
            // The peer id is read from the key peerId and the chat id from chat_id; if either is
            // missing, the frame is dropped in onMessage.
            int peerId = json.getInt("peerId");
            int chatId = json.getInt("chat_id");
            boolean isTyping = json.getBoolean("is_typing");

            Intent intent = new Intent("TYPING_STATUS");
            intent.putExtra("peerId", peerId);
            intent.putExtra("chatId", chatId);
            intent.putExtra("isTyping", isTyping);
            LocalBroadcastManager.getInstance(WebSocketService.this).sendBroadcast(intent);
        }
        
        private void handleUserStatus(JSONObject json) throws JSONException {
            if (isDestroyed.get()) return;
            int userId = json.getInt("user_id");
            boolean online = json.getBoolean("online");
            // Here a missing last_seen becomes 0 and is then left out of the broadcast, unlike
            // handleUserOffline, which fills in the current time.
            long lastSeen = json.optLong("last_seen", 0);
            
            ChatAPI.loga("📡 Получен статус пользователя " + userId + ": online=" + online);
            
            // Reuses the USER_ONLINE and USER_OFFLINE actions, so receivers handle a requested
            // status the same way as a pushed change.
            Intent intent = new Intent(online ? "USER_ONLINE" : "USER_OFFLINE");
            intent.putExtra("user_id", userId);
            if (!online && lastSeen > 0) {
                intent.putExtra("last_seen", lastSeen);
            }
            LocalBroadcastManager.getInstance(WebSocketService.this).sendBroadcast(intent);
        }

        private void handleUserAction(JSONObject json) throws JSONException {
            if (isDestroyed.get()) return;
            Intent intent = new Intent("USER_ACTION");
            intent.putExtra("chatId", json.getInt("chat_id"));
            intent.putExtra("userId", json.getInt("user_id"));
            intent.putExtra("action", json.getString("action"));
            // optBoolean gives false when is_active is absent, so a missing flag reads as the
            // action having ended.
            intent.putExtra("isActive", json.optBoolean("is_active"));
            LocalBroadcastManager.getInstance(WebSocketService.this).sendBroadcast(intent);
        }

        private void handleChatStatus(JSONObject json) throws JSONException {
            if (isDestroyed.get()) return;
            int chatId = json.getInt("chat_id");
            JSONArray participants = json.getJSONArray("participants");

            Intent intent = new Intent("CHAT_STATUS");
            intent.putExtra("chatId", chatId);
            // The array is passed on as its JSON text for receivers to parse.
            intent.putExtra("participants", participants.toString());
            LocalBroadcastManager.getInstance(WebSocketService.this).sendBroadcast(intent);
        }

        private void handleOnlineStatus(JSONObject json) throws JSONException {
            if (isDestroyed.get()) return;
            JSONObject data = json.getJSONObject("data");
            Intent intent = new Intent("ONLINE_STATUS");
            // Forwards the data object unchanged as JSON text under the ONLINE_STATUS action.
            intent.putExtra("data", data.toString());
            LocalBroadcastManager.getInstance(WebSocketService.this).sendBroadcast(intent);
        }

        /**
         * Runs on an OkHttp thread. A pong that arrives while no ping is outstanding is ignored;
         * otherwise it cancels the pending timeout so the next tick sends a fresh ping.
         */
        private void onPongReceived() {
            if (isAwaitingPong.get()) {
                isAwaitingPong.set(false);
                if (pongTimeoutRunnable != null) {
                    heartbeatHandler.removeCallbacks(pongTimeoutRunnable);
                    pongTimeoutRunnable = null;
                }
                ChatAPI.loga("🏓 Pong received, connection alive");
            }
        }

        /**
         * Fields are parsed on the socket thread and the update runs on the database executor. The
         * row changes only if the message exists locally and is not yet read, so a repeated
         * receipt neither rewrites the row nor broadcasts again.
         */
        private void handleMessageRead(JSONObject json) throws JSONException {
    if (isDestroyed.get()) return;
    
    long serverId = json.getLong("message_id");
    int chatId = json.getInt("chat_id");
    int readerId = json.getInt("reader_id");
    long readAt = json.optLong("read_at", System.currentTimeMillis());
    
    ChatAPI.loga("📖 WebSocketService: сообщение " + serverId + " прочитано пользователем " + readerId);
    
    AppDatabase.databaseWriteExecutor.execute(() -> {
        if (isDestroyed.get()) return;
        
        try {
            ChatMessageDao dao = AppDatabase.getDatabase(getApplicationContext()).chatMessageDao();
            ChatMessageItem message = dao.getMessageByServerId(serverId);
            
            // статус 3 — прочитано
            if (message != null && message.getStatus() != ChatMessageItem.STATUS_READ) {
                message.setStatus(ChatMessageItem.STATUS_READ);
                dao.updateMessage(message);
                
                ChatAPI.loga("✅ Статус сообщения " + serverId + " обновлён на READ");
                
                // Отправляем широковещательное событие ТОЛЬКО если активен нужный чат
                if (OnOneChat.isActivityActive && OnOneChat.currentActiveChatId == chatId) {
                    ChatAPI.loga("📤 Sending MESSAGE_STATUS_UPDATED broadcast");
                    Intent intent = new Intent("MESSAGE_STATUS_UPDATED");
                    // The broadcast carries the local id from the database row, not the server id
                    // from the frame.
                    intent.putExtra("messageId", message.getLocalId());
                    intent.putExtra("status", ChatMessageItem.STATUS_READ);
                    LocalBroadcastManager.getInstance(WebSocketService.this).sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            ChatAPI.loga("❌ handleMessageRead error: " + e.getMessage());
        }
    });
}

        /**
         * For the current socket: clears the connected state and stops the heartbeat, then
         * reconnects unless the close was the one made for backgrounding.
         */
        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            if (isDestroyed.get()) {
                ChatAPI.loga("🛑 Service destroyed, ignoring onClosed");
                return;
            }
            // A socket already replaced by a reconnect says nothing about the live one
            if (webSocket != WebSocketService.this.webSocket) return;
            isConnected.set(false);
            stopHeartbeat();
            ChatAPI.loga("🔌 WebSocketService закрыт: " + reason + " (код " + code + ")");
            updateUserOnlineStatus(false);

            // scheduleReconnect checks foreground state and the attempt limit again, so this
            // branch may still lead to no reconnect.
            if (!"App in background".equals(reason) && !isDestroyed.get()) {
                scheduleReconnect();
            } else {
                ChatAPI.loga("📱 Closed due to app background or destroyed, not reconnecting");
            }
        }

        /**
         * Same identity check as onClosed. A failed handshake also ends here, so each failed
         * attempt schedules the next one with a longer delay until the limit stops the service.
         */
        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if (isDestroyed.get()) {
                ChatAPI.loga("🛑 Service destroyed, ignoring onFailure");
                return;
            }
            if (webSocket != WebSocketService.this.webSocket) return;
            isConnected.set(false);
            stopHeartbeat();
            ChatAPI.loga("❌ WebSocketService ошибка: " + t.getMessage());
            updateUserOnlineStatus(false);
            if (MyApplication.isAppInForeground() && !isDestroyed.get()) {
                scheduleReconnect();
            }
        }
    }

    /**
     * At most one pong timeout is pending; the heartbeat tick, stopHeartbeat and onPongReceived
     * each replace or clear this reference.
     */
    private Runnable pongTimeoutRunnable;
}
