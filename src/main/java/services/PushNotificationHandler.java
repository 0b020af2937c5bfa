/*
 * Turns push payloads for chat messages, system messages and calls into database rows, in-app
 * broadcasts and notifications. Chat and system messages are parsed on the caller's thread. They
 * are then deduplicated and saved on AppDatabase.databaseWriteExecutor, which also gets a
 * separately queued task that updates the chat row and unread count and broadcasts
 * CHAT_HISTORY_UPDATED. Whether a notification is posted depends on the static flags of OnOneChat
 * and ChatListFragment at that moment. Call pushes bypass the database: an offer is unpacked and
 * shown as a full-screen incoming-call notification, and an end-call push cancels it, stops
 * ringing through voipcalls_CallService and posts a missed-call notice.
 */
package services;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import classes.AppDatabase;
import classes.ChatAPI;
import classes.NotificationSettings;
import classes.PreferencesManager;

import com.mitetro.connect.R;

import models.ChatDao;
import models.ChatItem;
import models.ChatMessageDao;
import models.ChatMessageItem;

import org.json.JSONException;
import org.json.JSONObject;

import ui.MainActivity;
import ui.VoIP.voipcalls_IncomingCallActivity;
import ui.chat.ChatListFragment;
import ui.chat.OnOneChat;

import static classes.ChatAPI.loga;

public class PushNotificationHandler {
    private static final String ACTION_OFFER_RECEIVED = "OFFER_RECEIVED";

    // Кэш для защиты от дублирования системных сообщений
    private static final java.util.Map<String, Long> systemMessageCache = new java.util.HashMap<>();
    private static final long DEDUPLICATION_WINDOW_MS = 5000; // 5 секунд окно для deduplication


    /**
     * Accepts the payload either wrapped in a "data" object or flat. chat_id, sender_id and id are
     * required: getInt/getLong throw when they are missing or not numeric, the outer catch logs,
     * and nothing is queued. Everything after parsing runs on the database executor, so this
     * method returns before the message is stored or any notification is shown.
     */
    public static void processIncomingMessage(final Context context, final JSONObject jsonData) {
        try {
            // 1. Извлекаем объект 'data', если он есть
            final JSONObject data = jsonData.has("data") ? 
                    jsonData.getJSONObject("data") : jsonData;
            
            final int chatId = data.getInt("chat_id");
            final int senderId = data.getInt("sender_id");
            final String senderName = data.optString("sender_name", "User");
            final int messageType = data.optInt("messagetype", 0);
            final long serverMessageId = data.getLong("id");
            // A null fallback keeps an absent UUID as null, which the TextUtils.isEmpty check
            // below treats the same as an empty one.
            final String messageUuid = data.optString("message_uuid", null);
            final String text = data.optString("content", "");
            // Without a server timestamp, the receive time is used, so ordering then follows
            // arrival rather than sending.
            final long timestamp = data.optLong("timestamp", System.currentTimeMillis());
            final int chatType = data.optInt("chat_type", ChatMessageItem.CHAT_TYPE_PRIVATE);
    
            // Медиа файлы
            final String fileUrl = data.optString("file_url", "").trim();
            final String fileName = data.optString("file_name", "");
            final long fileSize = data.optLong("file_size", 0);
    
            // Reply данные
            final long replyToId = data.optLong("reply_to_id", 0) != 0 ?
                    data.optLong("reply_to_id", 0) :
                    data.optLong("reply_to", 0);
            final String replyToName = data.optString("reply_to_name", null);
            final String replyToText = data.optString("reply_to_text", null);
    
            // Общие данные
            final int currentUserId = PreferencesManager.getInstance().getUserId();
            // Only these three types count as attachments, so only they can trigger auto-download.
            // Other types keep their file fields but never enqueue a download here.
            final boolean isFile = (messageType == ChatMessageItem.TYPE_IMAGE ||
                    messageType == ChatMessageItem.TYPE_FILE ||
                    messageType == ChatMessageItem.TYPE_VOICE);
    
            loga("💬 Incoming message ID=" + serverMessageId + " in chat " + chatId +
                    " (isFile=" + isFile + ")");
    
            // 2. РАБОТА С БД В ФОНЕ
            AppDatabase.databaseWriteExecutor.execute(() -> {
                try {
                    ChatMessageDao messageDao = AppDatabase.getDatabase(context).chatMessageDao();
    
                    // ПРОВЕРКА НА ДУБЛИКАТ (Deduplication)
                    ChatMessageItem existingMessage = messageDao.getMessageByServerId(serverMessageId);
                    // The UUID lookup runs only when the server ID is not found and a UUID was
                    // sent. It catches a row already stored under the same UUID but with another
                    // or missing server ID.
                    if (existingMessage == null && !TextUtils.isEmpty(messageUuid)) {
                        existingMessage = messageDao.getMessageByUuid(messageUuid);
                    }
    
                    // Returning here also skips the chat-list update, the notification and the
                    // read receipt, so a repeated push for a stored message has no visible effect.
                    if (existingMessage != null) {
                        loga("⚠️ Message " + serverMessageId + " already in DB, skipping");
                        return;
                    }
    
                    // Подготовка сущности
                    ChatMessageItem newMessage = new ChatMessageItem();
                    newMessage.setChatId(chatId);
                    newMessage.setServerMessageId(serverMessageId);
                    newMessage.setSenderId(senderId);
                    newMessage.setSenderName(senderName);
                    newMessage.setText(text);
                    newMessage.setTimestamp(timestamp);
                    newMessage.setMessageType(messageType);
                    newMessage.setFileUrl(fileUrl);
                    newMessage.setFileName(fileName);
                    newMessage.setFileSize(fileSize);
                    // Incoming rows are stored as STATUS_SENT, the same status used for system
                    // messages below.
                    newMessage.setStatus(ChatMessageItem.STATUS_SENT);
                    newMessage.setMessageUuid(messageUuid);
    
                    newMessage.setReplyToId(replyToId);
                    newMessage.setReplyToName(replyToName);
                    newMessage.setReplyToText(replyToText);
    
                    // АВТОЗАГРУЗКА ФАЙЛА
                    if (isFile && !TextUtils.isEmpty(fileUrl) && !fileUrl.equalsIgnoreCase("null")) {
                        // The download is enqueued before the insert so its ID is written in the
                        // same row. enqueueDownload returns -1 on failure, and that value is
                        // stored. When auto-download is declined, the row keeps whatever default
                        // ChatMessageItem has.
                        if (shouldAutoDownload(context, fileSize)) {
                            loga("📥 Auto-downloading new message: " + fileName);
                            long downloadId = enqueueDownload(context, fileUrl, fileName, messageType, serverMessageId);
                            newMessage.setDownloadId(downloadId);
                        }
                    }
    
                    messageDao.insertMessage(newMessage);
                    // The chat-list update is queued as a separate executor task, while the
                    // notification check runs in this task. The notification can therefore appear
                    // before the chat row and unread count change. Unread is incremented only when
                    // the sender is not the current user.
                    loga("💾 DB: Saved msg ID=" + serverMessageId + ", downloadId=" + newMessage.getDownloadId());
    
                    // Авто-добавление пользователя в контакты
                    if (chatType == ChatMessageItem.CHAT_TYPE_PRIVATE && senderId != 0 && senderId != currentUserId) {
                        // Only private chats from a non-zero sender other than the current user
                        // reach this call. Group senders are not added.
                        ChatAPI.addToContactsIfNeeded(senderId, senderName, null);
                    }
    
                    // Обновляем список чатов
                    updateChatListInBackground(context, chatId, senderName,
                            getLastMessageText(messageType, text, fileName, context), timestamp, chatType,
                            senderId != currentUserId, serverMessageId, messageUuid, senderId);
    
                    // Уведомления и отправка прочтения
                    checkAndShowNotification(context, chatId, senderId, senderName, text, timestamp,
                            messageType, fileUrl, fileName, fileSize, chatType, serverMessageId, messageUuid);
    
                    // The static flags are read on this executor thread. A receipt goes out only
                    // when exactly this chat is on screen and the message came from someone else.
                    if (OnOneChat.isActivityActive && OnOneChat.currentActiveChatId == chatId &&
                            senderId != currentUserId) {
                        sendReadReceiptViaIntent(context, chatId, serverMessageId, senderId);
                    }
    
                } catch (Exception e) {
                    // Any failure after the download was enqueued leaves that download running
                    // even if the row was never inserted.
                    loga("❌ Error in processIncomingMessage thread: " + e.getMessage());
                }
            });
    
        } catch (Exception e) {
            // Reached only for parsing errors. Database errors are caught inside the executor task
            // instead.
            loga("❌ Failed to parse incoming JSON: " + e.getMessage());
        }
    }

    /**
     * Обработка нового сообщения от FCM или HMS
     */
    public static void handleNewMessage(Context context, JSONObject data, int pushType) {
        // pushType appears only in the log. Every push source takes the same
        // processIncomingMessage path.
        loga("📦 Push#" + pushType + ": Received via FCM/Huawei");
        processIncomingMessage(context, data);
    }

    /**
     * Обработка системных сообщений
     */
    public static void handleSystemMessage(Context context, JSONObject data) {
        try {
            // chat_id and text are required and throw JSONException when absent. id is optional,
            // and 0 means the server gave none.
            final int chatId = data.getInt("chat_id");
            final String text = data.getString("text");
            final long timestamp = data.optLong("timestamp", System.currentTimeMillis());
            final long serverId = data.optLong("id", 0);

            // ==========================================
            // ЗАЩИТА ОТ ДУБЛИРОВАНИЯ
            // ==========================================
            final String messageKey = chatId + "_" + text;
            // A first in-memory filter keyed on chat and text, independent of server ID. The same
            // text in the same chat within the window is dropped even when it carries a different
            // ID.
            synchronized (systemMessageCache) {
                Long lastSeen = systemMessageCache.get(messageKey);
                long now = System.currentTimeMillis();

                // Example: key accepted at t=0 ms, same key at 3000 ms gives 3000 < 5000 and is
                // skipped, same key at 6000 ms gives 6000 ≥ 5000 and is accepted.
                if (lastSeen != null && (now - lastSeen) < DEDUPLICATION_WINDOW_MS) {
                    loga("⏭️ Skip duplicate system message: " + text);
                    return;
                }

                // Only accepted messages refresh the stored time; skipped ones do not. A message
                // repeating every 3 s is accepted at 0 s, skipped at 3 s and accepted again at 6
                // s.
                systemMessageCache.put(messageKey, now);

                // Очистка старых записей (чтобы кэш не рос бесконечно)
                if (systemMessageCache.size() > 50) {
                    // Pruning starts only above 50 entries and removes only entries older than the
                    // window. If all entries are recent, the map stays above 50 until they age
                    // out.
                    java.util.Iterator<java.util.Map.Entry<String, Long>> iterator =
                            systemMessageCache.entrySet().iterator();
                    while (iterator.hasNext()) {
                        java.util.Map.Entry<String, Long> entry = iterator.next();
                        if ((now - entry.getValue()) > DEDUPLICATION_WINDOW_MS) {
                            iterator.remove();
                        }
                    }
                }
            }

            loga("📢 Push System message: chat=" + chatId + ", text=" + text);

            // The entity is built on the caller's thread. Sender ID 0 and the name "System" mark
            // it as coming from no user.
            final ChatMessageItem sysMessage = new ChatMessageItem();
            sysMessage.setChatId(chatId);
            sysMessage.setServerMessageId(serverId);
            sysMessage.setSenderId(0);
            sysMessage.setSenderName("System");
            sysMessage.setText(text);
            sysMessage.setTimestamp(timestamp);
            sysMessage.setMessageType(ChatMessageItem.TYPE_SYSTEM_VISIBLE);
            sysMessage.setStatus(ChatMessageItem.STATUS_SENT);

            AppDatabase.databaseWriteExecutor.execute(() -> {
                try {
                    ChatMessageDao dao = AppDatabase.getDatabase(context).chatMessageDao();

                    // Проверка на дублирование в БД
                    ChatMessageItem exist = null;
                    // The database check applies only when the push carried an ID. Without one,
                    // the 5-second cache above is the only protection against repeats.
                    if (serverId != 0) {
                        exist = dao.getMessageByServerId(serverId);
                    }

                    if (exist != null) {
                        loga("⚠️ System message " + serverId + " already exists in DB, ignoring");
                        return;
                    }

                    loga("💾 DB (System Push): Сохранение системного сообщения");
                    dao.insertMessage(sysMessage);

                    // Always passed as a group chat with increment=true, so unread grows even
                    // while the chat is open. If the chat row does not exist yet, it is created
                    // with the name "System".
                    updateChatListInBackground(context, chatId, "System", text, timestamp,
                            ChatMessageItem.CHAT_TYPE_GROUP, true, serverId, null, 0);

                    // Если чат не открыт - показываем уведомление
                    if (!(OnOneChat.isActivityActive && OnOneChat.currentActiveChatId == chatId)) {
                        // A notification is posted only when neither this chat nor the chat list
                        // is showing. Unlike chat messages, no NEW_MESSAGE broadcast is sent for
                        // system messages.
                        if (!ChatListFragment.isFragmentActive) {
                            loga("🔔 Push System: Приложение не в чате, создаем уведомление");
                            // With the group type, the stored chat name is preferred, and "System"
                            // is used only when the row is missing or its name is empty.
                            String chatName = getChatName(context, chatId, "System", ChatMessageItem.CHAT_TYPE_GROUP);
                            // senderId 0 means no peer_id extra, because the chat is passed as a
                            // group.
                            showChatNotification(context, chatId, chatName, text,
                                    ChatMessageItem.CHAT_TYPE_GROUP, serverId, 0);
                        }
                    } else {
                        loga("📤 Push System: Чат открыт, UI обновится сам через LiveData");
                    }
                } catch (Exception e) {
                    loga("❌ DB Error (System Push): " + e.getMessage());
                }
            });
        } catch (JSONException e) {
            loga("❌ Failed to parse system_message: " + e.getMessage());
        }
    }

    /**
     * Обработка входящих звонков
     */
    public static void handleIncomingCall(Context context, JSONObject data) {
        // caller_id is required. Missing it throws, the catch logs, and no notification is shown.
        // is_video counts as video only when it is exactly 1.
        try {
            String callId = data.optString("call_id", "");
            int callerId = data.getInt("caller_id");
            String callerName = data.optString("caller_name", getString(context, R.string.user));
            boolean isVideoCall = data.optInt("is_video", 0) == 1;

            String rawOffer = data.optString("offer", "");
            // A missing offer becomes an empty string and is passed through unchanged.
            String offer = decompressOffer(rawOffer);

            loga("📞 Push Call: ID=" + callId + ", From=" + callerName + ", Video=" + isVideoCall);
            // Nothing is stored in the database for calls. The offer travels only inside the
            // notification's Intent extras.
            showIncomingCallNotification(context, callerId, callerName, callId, offer, isVideoCall);

        } catch (Exception e) {
            loga("❌ Push Call Parsing Error: " + e.getMessage());
        }
    }

    /**
     * Распаковка сжатого SDP оффера
     */
    private static String decompressOffer(String compressedOffer) {
        // The prefix is 11 characters long, so substring(11) leaves only the Base64 payload. For
        // example, "COMPRESSED:abc" yields "abc".
        if (compressedOffer != null && compressedOffer.startsWith("COMPRESSED:")) {
            try {
                String base64Data = compressedOffer.substring(11);
                // Decoding runs Base64 (DEFAULT flags) first, then GZIP. The bytes are read to the
                // end in 1024-byte chunks and then turned into a UTF-8 string.
                byte[] compressedBytes = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);
                java.io.ByteArrayInputStream byteIn = new java.io.ByteArrayInputStream(compressedBytes);
                java.util.zip.GZIPInputStream gzipIn = new java.util.zip.GZIPInputStream(byteIn);
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = gzipIn.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                String decompressed = out.toString("UTF-8");
                gzipIn.close();
                out.close();
                loga("✅ Offer decompressed: " + compressedOffer.length() + " -> " + decompressed.length() + " chars");
                return decompressed;
            } catch (Exception e) {
                loga("❌ Failed to decompress offer: " + e.getMessage());
                // On any decoding error, the original prefixed string is returned, so the call
                // screen receives it exactly as it arrived.
                return compressedOffer;
            }
        }
        // Values without the prefix, including the empty default, are returned unchanged.
        return compressedOffer;
    }

    /**
     * Обработка завершения звонка
     */
    public static void handleEndCall(Context context, JSONObject data) {
        // Every field is optional here. A missing caller name shows as "?" in the missed-call
        // notice.
        String callId = data.optString("call_id", "");
        String callerName = data.optString("caller_name", "?");
        boolean isVideo = data.optInt("is_video", 0) == 1;

        loga("📞 Push Call: Отмена звонка ID=" + callId);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // The ID comes from the same helper and call_id that showIncomingCallNotification
            // used, which is how the ringing notification is found and removed.
            nm.cancel(NotificationSettings.NotificationIdHelper.getIncomingCallId(callId));
        }

        // Tells voipcalls_CallService to stop ringing for this call_id. Unlike
        // sendReadReceiptViaIntent, this startService is not wrapped in a try.
        Intent stopIntent = new Intent(context, voipcalls_CallService.class);
        stopIntent.setAction("STOP_RINGING");
        stopIntent.putExtra("call_id", callId);
        context.startService(stopIntent);

        // A local broadcast, so only receivers registered in this process with
        // LocalBroadcastManager for "CALL_ENDED" get the call_id.
        Intent closeIntent = new Intent("CALL_ENDED");
        closeIntent.putExtra("call_id", callId);
        LocalBroadcastManager
                .getInstance(context).sendBroadcast(closeIntent);

        // Posted for every end-call push handled here, after the ringing notification is
        // cancelled.
        showMissedCallNotification(context, callerName, isVideo, callId);
    }

    /**
     * Уведомление о пропущенном звонке
     */
    private static void showMissedCallNotification(Context context, String callerName, boolean isVideo, String callId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        String titleMissed = context.getString(R.string.voipcalls_call_missed);

        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Uses the same request code as the incoming call's full-screen intent, but the target is
        // MainActivity, so the two PendingIntents are still distinct and do not overwrite each
        // other.
        PendingIntent openPi = PendingIntent.getActivity(context,
                NotificationSettings.NotificationIdHelper.getRequestCode(callId),
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // On Android 8 and later, this channel ID must match a channel registered with the system,
        // or the notification is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "Mitetro_connect_missed_calls")
                .setSmallIcon(R.drawable.incoming_call)
                .setContentTitle(titleMissed)
                .setContentText(callerName)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(openPi)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Keyed on caller name rather than call ID, so the ID depends only on who called.
        nm.notify(NotificationSettings.NotificationIdHelper.getMissedCallId(callerName),
                builder.build());
        loga("✅ Push Call: Missed call notification shown for " + callerName);
    }

    /**
     * Уведомление о входящем звонке
     */
    private static void showIncomingCallNotification(Context context, int callerId, String callerName, String callId, String offer, boolean isVideo) {
        loga("🔔 Push Call: Показ уведомления с FullScreenIntent");

        // Unlike the missed-call path, there is no null check before nm.notify below.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Intent 1: Активити для FullScreenIntent
        Intent callActivityIntent = new Intent(context, voipcalls_IncomingCallActivity.class);
        // These extras are everything the call activity gets: caller, call ID, video flag and the
        // decompressed SDP offer.
        callActivityIntent.putExtra("caller_id", callerId);
        callActivityIntent.putExtra("caller_name", callerName);
        callActivityIntent.putExtra("call_id", callId);
        callActivityIntent.putExtra("is_video", isVideo);
        callActivityIntent.putExtra("offer", offer);
        callActivityIntent.putExtra("from_notification", true);  // Флаг что открыто из уведомления
        callActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Three PendingIntents share a base request code from callId: base for full screen, base+1
        // for decline and base+2 for answer. Full screen and answer wrap the same Intent. Their
        // separate codes keep FLAG_ONE_SHOT on answer from applying to the full-screen intent, and
        // keep FLAG_UPDATE_CURRENT on one from replacing the other.
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
                context,
                NotificationSettings.NotificationIdHelper.getRequestCode(callId),
                callActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Intent 2: Кнопка "Ответить" - открывает ту же активити, одноразовый PendingIntent
        PendingIntent answerPendingIntent = PendingIntent.getActivity(
                context,
                NotificationSettings.NotificationIdHelper.getRequestCode(callId) + 2,
                callActivityIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Intent 3: Кнопка "Отклонить"
        Intent declineIntent = new Intent(context, voipcalls_CallService.class);
        // The decline action goes to voipcalls_CallService with call_id and caller_id rather than
        // opening any screen.
        declineIntent.setAction("REJECT_CALL");
        declineIntent.putExtra("call_id", callId);
        declineIntent.putExtra("caller_id", callerId);

        // getService rather than getActivity, so tapping Decline starts the service without
        // bringing up UI.
        PendingIntent declinePendingIntent = PendingIntent.getService(
                context,
                NotificationSettings.NotificationIdHelper.getRequestCode(callId) + 1,
                declineIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Создаем уведомление
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "Mitetro_connect_incoming_calls")
                .setSmallIcon(R.drawable.incoming_call)
                .setLargeIcon(android.graphics.BitmapFactory.decodeResource(
                        context.getResources(), R.mipmap.messenger_foreground))
                .setContentTitle(getString(context, isVideo ? R.string.voipcalls_incoming_video_call : R.string.voipcalls_incoming_call))
                .setContentText(callerName)
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(fullScreenPendingIntent)
                // Кнопка 1: Отклонить
                .addAction(R.drawable.reject_call, getString(context, R.string.voipcalls_decline), declinePendingIntent)
                // Кнопка 2: Ответить (открывает активити)
                .addAction(R.drawable.ic_open, getString(context, isVideo ? R.string.voipcalls_video_call : R.string.voipcalls_call),
                        answerPendingIntent);

        // Handled by the same helper in handleEndCall, which cancels this notification by call ID.
        int notificationId = NotificationSettings.NotificationIdHelper.getIncomingCallId(callId);
        nm.notify(notificationId, builder.build());
        loga("✅ Push Call: Уведомление с FullScreenIntent отправлено, id=" + notificationId);
    }

    // --- Вспомогательные методы ---

    private static boolean shouldAutoDownload(Context context, long fileSize) {
        // The limit comes from the "download_settings" preferences, defaulting to 50 MB. 0
        // disables auto-download. An unknown size (0 or negative) is never downloaded. Example: 50
        // MB allows up to 52,428,800 bytes, so a 60,000,000-byte file is skipped.
        SharedPreferences prefs = context.getSharedPreferences("download_settings", Context.MODE_PRIVATE);
        int maxSizeMB = prefs.getInt("auto_download_max_size_mb", 50);
        if (maxSizeMB == 0) return false;
        // The cast to long happens before multiplying. A setting of 4096 MB would give
        // 4,294,967,296, which overflows int.
        return (fileSize > 0 && fileSize <= (long) maxSizeMB * 1024 * 1024);
    }

    /**
     * Returns the DownloadManager ID, or -1 when the URL is empty or the text "null", when no
     * DownloadManager exists, or when building or enqueuing the request throws.
     */
    private static long enqueueDownload(Context context, String url, String originalFileName, int messageType, long serverMessageId) {
        if (TextUtils.isEmpty(url) || url.equalsIgnoreCase("null")) {
            loga("⚠️ Cannot enqueue download: URL is empty or null");
            return -1;
        }

        try {
            // Чиним URL на лету (если старый)
            String fixedUrl = url;
            // Only two URL forms are rewritten. That one host prefix is moved to https, and a path
            // starting with "/" is made absolute on the same host. Any other URL is used as given.
            if (fixedUrl.startsWith("http://chat.example")) {
                fixedUrl = fixedUrl.replace("http://", "https://");
            }
            // Если пришел относительный путь без домена
            else if (fixedUrl.startsWith("/")) {
                fixedUrl = "https://chat.example" + fixedUrl;
            }

            loga("📥 Enqueuing download from URL: " + fixedUrl);

            // DownloadManager.Request rejects URIs that are not http or https with an exception,
            // which the catch below turns into -1.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fixedUrl));
            request.setTitle(context.getString(R.string.downloading_file));
            // Уникальное имя с ID сообщения, чтобы избежать перезаписи файлов с одинаковым именем
            String uniqueFileName = serverMessageId + "_" + originalFileName.replaceAll("[\\\\/:*?\"<>|]", "_");
            // Ограничиваем длину описания для уведомления
            if (uniqueFileName.length() > 100) {
                // Example: message 123 with "a:b.pdf" becomes "123_a_b.pdf". Names over 100
                // characters are cut to 95 and the original extension is re-appended, so the
                // result is 95 characters plus the extension.
                uniqueFileName = uniqueFileName.substring(0, 95) + (originalFileName.contains(".") ? originalFileName.substring(originalFileName.lastIndexOf(".")) : "");
            }
            // The same unique name serves as the notification description and as the target file
            // name below.
            request.setDescription(uniqueFileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // Downloads are allowed on metered and roaming networks, so auto-download does not
            // wait for Wi-Fi.
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            // Saves into the public Downloads folder. The message-ID prefix keeps attachments with
            // the same name from different messages apart.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uniqueFileName);

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            return (dm != null) ? dm.enqueue(request) : -1;
        } catch (Exception e) {
            loga("❌ Error enqueuing download: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Отправка квитанции прочтения
     */
    private static void sendReadReceiptViaIntent(Context context, int chatId, long messageId, int senderId) {
        // startService can throw, for example when the app is not allowed to start a service from
        // the background. The catch keeps that from reaching the message pipeline.
        try {
            Intent intent = new Intent(context, WebSocketService.class);
            intent.setAction("MARK_READ");
            intent.putExtra("chatId", chatId);
            intent.putExtra("messageId", messageId);
            intent.putExtra("senderId", senderId);
            context.startService(intent);
            loga("📤 Push: Read receipt sent via Intent for message " + messageId);
        } catch (Exception e) {
            loga("❌ Push: Failed to send read receipt: " + e.getMessage());
        }
    }

    /**
     * Обновление списка чатов в фоне
     */
    private static void updateChatListInBackground(Context context, int chatId,
                                                   String senderName, String lastMessageText, long timestamp, int type,
                                                   boolean increment, long messageId, String messageUuid, int senderId) {
        // Runs as its own executor task. Callers already on the executor only queue it and do not
        // wait for it.
        AppDatabase.databaseWriteExecutor.execute(() -> {
            try {
                loga("📝 Push DB: Обновление списка чатов (LastMessage)");
                ChatDao chatDao = AppDatabase.getDatabase(context).chatDao();
                ChatItem chatItem = chatDao.getChatById(chatId);

                // A missing chat row is created using the sender's name as the chat name. The peer
                // is set only for private chats.
                if (chatItem == null) {
                    loga("📝 Push DB: Создание новой записи чата в списке");
                    ChatItem newChatItem = new ChatItem();
                    newChatItem.setChatId(chatId);
                    newChatItem.setChatType(type);
                    newChatItem.setChatName(senderName);
                    if (type == ChatMessageItem.CHAT_TYPE_PRIVATE) {
                        newChatItem.setChatPeer(senderId);
                    }
                    chatDao.insertChat(newChatItem);
                } else {
                    // Если chat_peer пустой, но senderId доступен - сохраняем его
                    if (chatItem.getChatType() == ChatMessageItem.CHAT_TYPE_PRIVATE &&
                            chatItem.getChatPeer() <= 0 && senderId > 0) {
                        // Fills an empty peer on an existing private chat and writes the row back
                        // through insertChat. This happens only when the stored peer is 0 or less
                        // and the sender ID is positive.
                        chatItem.setChatPeer(senderId);
                        chatDao.insertChat(chatItem);
                    }
                }

                // The preview and time are overwritten unconditionally, so a late-arriving older
                // message replaces a newer preview.
                chatDao.updateLastMessage(chatId, lastMessageText, timestamp);

                if (increment) {
                    chatDao.incrementUnreadCount(chatId);
                }

                // Uses camelCase extras (chatId, newMessageId), while NEW_MESSAGE in
                // sendMessageToUI uses snake_case keys. Receivers must read the matching names.
                Intent broadcast = new Intent("CHAT_HISTORY_UPDATED");
                broadcast.putExtra("chatId", chatId);
                broadcast.putExtra("newMessageId", messageId);
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
            } catch (Exception e) {
                loga("❌ Push DB Chat Update Error: " + e.getMessage());
            }
        });
    }

    /**
     * Проверка состояния и показ уведомления
     */
    private static void checkAndShowNotification(Context context, int chatId, int senderId, String senderName,
                                                 String text, long timestamp, int messageType, String fileUrl,
                                                 String fileName, long fileSize, int chatType, long messageId, String messageUuid) {
        loga("❓ Push UI Check: Проверка активности чата " + chatId);
        loga("🔍 Push OnOneChat.isActivityActive=" + OnOneChat.isActivityActive);
        loga("🔍 Push OnOneChat.currentActiveChatId=" + OnOneChat.currentActiveChatId);
        loga("🔍 Push ChatListFragment.isFragmentActive=" + ChatListFragment.isFragmentActive);

        // 1. Если чат ОТКРЫТ -> Шлем в Activity
        if (OnOneChat.isActivityActive && OnOneChat.currentActiveChatId == chatId) {
            // Only when exactly this chat is open does the message go straight to the screen. No
            // notification is posted in that case.
            loga("📤 Push UI: Чат открыт, отправляем сообщение в Activity напрямую");
            sendMessageToUI(context, chatId, senderId, senderName, text, timestamp,
                    messageType, fileUrl, fileName, fileSize, messageId, messageUuid);
            return;
        }

        // 2. Если открыт СПИСОК чатов -> он обновится сам по Broadcast
        if (ChatListFragment.isFragmentActive) {
            // With the chat list visible, no notification is posted. The CHAT_HISTORY_UPDATED
            // broadcast from updateChatListInBackground is what refreshes it.
            loga("📤 Push UI: Открыт список чатов, Activity сама обновится по Broadcast");
            return;
        }

        // 3. Если приложение закрыто/в фоне -> Показываем уведомление
        loga("🔔 Push UI: Приложение в фоне/закрыто, создаем уведомление");
        // For attachments with no text, the notification shows the same placeholder as the chat
        // preview.
        String lastMessageText = getLastMessageText(messageType, text, fileName, context);
        String chatName = getChatName(context, chatId, senderName, chatType);
        showChatNotification(context, chatId, chatName, lastMessageText, chatType, messageId, senderId);
    }

    /**
     * Показ системного уведомления
     */
    private static void showChatNotification(Context context, int chatId, String chatName,
                                             String lastMessageText, int chatType, long messageId, int senderId) {
        loga("🔔 Push Notif: Показ уведомления для чата " + chatId);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // КРИТИЧНО: Для Android 13+ нужно проверить разрешение на уведомления
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later, posting without POST_NOTIFICATIONS is refused, so the
            // method returns early and the message stays unannounced apart from the unread count.
            boolean hasPermission = context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED;
            loga("🔔 Push POST_NOTIFICATIONS permission: " + hasPermission);

            if (!hasPermission) {
                loga("❌ Push: Нет разрешения! Нотификация не будет показана");
                return;
            }
        }

        // Opens the chat screen directly with its ID, name and type, plus peer_id for private
        // chats.
        Intent intent = new Intent(context, OnOneChat.class);
        intent.putExtra("chatId", chatId);
        intent.putExtra("chat_name", chatName);
        intent.putExtra("chat_type", chatType);
        // OnOneChat needs the peer of a private chat: its sender.
        if (chatType == ChatMessageItem.CHAT_TYPE_PRIVATE) intent.putExtra("peer_id", senderId);
        // CLEAR_TOP with SINGLE_TOP reuses an OnOneChat already on top instead of stacking a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The request code comes from messageId while the notification ID comes from chatId. Each
        // message gets its own PendingIntent extras, and notifications are grouped per chat.
        PendingIntent pi = PendingIntent.getActivity(context,
                NotificationSettings.NotificationIdHelper.getRequestCodeChat(messageId),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The channel ID must match a channel registered with the system on Android 8 and later,
        // or nothing is displayed.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "Mitetro_connect_chat_messages")
                .setSmallIcon(R.drawable.notification)
                .setLargeIcon(android.graphics.BitmapFactory.decodeResource(
                        context.getResources(), R.mipmap.messenger_foreground))
                .setContentTitle(chatName)
                .setContentText(lastMessageText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(lastMessageText))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi);

        // Используем уникальный notification_id на основе chatId
        int notificationId = NotificationSettings.NotificationIdHelper.getChatNotificationId(chatId);
        nm.notify(notificationId, builder.build());
        loga("✅ Push: Уведомление отправлено, id=" + notificationId);
    }

    /**
     * Only group chats consult the database, and any error there is swallowed. Private chats, or
     * groups with no stored name, fall back to senderName. The query is synchronous, and callers
     * here run on the executor.
     */
    private static String getChatName(Context context, int chatId, String senderName, int chatType) {
        if (chatType == ChatMessageItem.CHAT_TYPE_GROUP) {
            try {
                ChatItem c = AppDatabase.getDatabase(context).chatDao().getChatById(chatId);
                if (c != null && !TextUtils.isEmpty(c.getChatName())) {
                    return c.getChatName();
                }
            } catch (Exception ignored) {}
        }
        return senderName;
    }

    /**
     * Instance-level variant of decompressOffer with the same prefix check, Base64-then-GZIP
     * decoding and unchanged return on failure, minus the success log.
     */
    private String decompressOffer1(String compressedOffer) {
        if (compressedOffer != null && compressedOffer.startsWith("COMPRESSED:")) {
            try {
                String base64Data = compressedOffer.substring(11);
                byte[] compressedBytes = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);

                java.io.ByteArrayInputStream byteIn = new java.io.ByteArrayInputStream(compressedBytes);
                java.util.zip.GZIPInputStream gzipIn = new java.util.zip.GZIPInputStream(byteIn);
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                int len;
                while ((len = gzipIn.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }

                String decompressed = out.toString("UTF-8");
                gzipIn.close();
                out.close();
                return decompressed;
            } catch (Exception e) {
                loga("❌ Failed to decompress offer: " + e.getMessage());
                return compressedOffer; // Возвращаем как есть если не удалось
            }
        }
        return compressedOffer; // Не сжат
    }

    /**
     * Отправка сообщения в UI через Broadcast
     */
    private static void sendMessageToUI(Context context, int chatId, int senderId, String senderName,
                                        String text, long timestamp, int messageType, String fileUrl,
                                        String fileName, long fileSize, long messageId, String messageUuid) {
        // Sent only when the matching chat is open. Receivers must use these snake_case keys, and
        // server_message_id carries the server ID.
        Intent broadcastIntent = new Intent("NEW_MESSAGE");
        broadcastIntent.putExtra("chat_id", chatId);
        broadcastIntent.putExtra("sender_id", senderId);
        broadcastIntent.putExtra("sender_name", senderName);
        broadcastIntent.putExtra("text", text);
        broadcastIntent.putExtra("timestamp", timestamp);
        broadcastIntent.putExtra("message_type", messageType);
        broadcastIntent.putExtra("file_url", fileUrl);
        broadcastIntent.putExtra("file_name", fileName);
        broadcastIntent.putExtra("file_size", fileSize);
        broadcastIntent.putExtra("server_message_id", messageId);
        broadcastIntent.putExtra("message_uuid", messageUuid);

        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    /**
     * Non-empty text always wins, so a captioned image shows its caption. Without text, type picks
     * a placeholder: voice gives "🎤 " plus the localized label, and a file gives "📎 " plus its
     * name or a generic label.
     */
    private static String getLastMessageText(int messageType, String text, String fileName, Context context) {
        if (!TextUtils.isEmpty(text)) {
            return text;
        }

        switch (messageType) {
            case ChatMessageItem.TYPE_IMAGE:
                return "📷";
            case ChatMessageItem.TYPE_VOICE:
                return "🎤 " + getString(context, R.string.voice_message);
            case ChatMessageItem.TYPE_FILE:
                return "📎 " + (TextUtils.isEmpty(fileName) ? getString(context, R.string.file) : fileName);
            default:
                return getString(context, R.string.message);
        }
    }

    /**
     * Thin wrapper used so resource lookups read the same across these methods.
     */
    private static String getString(Context context, int resId) {
        return context.getString(resId);
    }
}
