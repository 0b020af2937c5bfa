/*
 * Checks the app's real-time paths end to end against the server from Main.start. A push that
 * arrives with no chat socket open is stored, notified, and opens the right chat. WebSocketService
 * sends typing and user-action frames to a peer's socket and turns the peer's frames into local
 * broadcasts. A completed DownloadManager job marks a file message downloaded without replacing a
 * newer last message on its chat, and FileDownloadService saves each of two quick downloads under
 * its own name. Accounts come from raw form posts through ChatAPI.httpClient, and database reads
 * go through AppDatabase.databaseWriteExecutor. await idles the main looper until a condition
 * yields a value. A last test checks ChatFileHelper.formatFileSize at and beyond one terabyte.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import classes.AppDatabase;
import classes.ChatAPI;
import classes.ChatFileHelper;
import classes.PreferencesManager;
import classes.PushServiceManager;
import models.ChatItem;
import models.ChatMessageItem;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import server.Main;
import ui.chat.ChatListFragment;
import ui.chat.OnOneChat;
import ui.other.StartActivity;

/** The chat socket, push, token and download joins, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeAndPushTest {

    /**
     * Shared by every test: started once before the class and stopped after it.
     */
    private static Main server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Main.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** A new account, logged in: {id, token}. */
    private static String[] user() throws Exception {
        // Eight characters of a random UUID keep the email distinct between calls.
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@test.example";
        // The registration reply is not checked, so a failed registration shows up only when the
        // login below fails.
        post("reguser", "email", email);
        JSONObject login = post("authorization", "login", email, "pass", server.password(email));
        return new String[]{login.getString("id"), login.getString("token")};
    }

    private static JSONObject post(String action, String... fields) throws Exception {
        FormBody.Builder form = new FormBody.Builder().add("action", action);
        for (int i = 0; i < fields.length; i += 2) form.add(fields[i], fields[i + 1]);
        // Every action goes to the same endpoint as a form, with the action field first and the
        // given key/value pairs after it.
        Request request = new Request.Builder().url("https://api.chat-backend.example/gateway/").post(form.build()).build();
        try (Response response = ChatAPI.httpClient.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /**
     * Puts the user's id and token pairs before the other fields. For example, as(sender,
     * "createchat", "chat_type", "1", ...) posts action=createchat, id=<sender id>, token=<sender
     * token>, chat_type=1 and the rest.
     */
    private static JSONObject as(String[] user, String action, String... fields) throws Exception {
        String[] all = new String[fields.length + 4];
        all[0] = "id";
        all[1] = user[0];
        all[2] = "token";
        all[3] = user[1];
        System.arraycopy(fields, 0, all, 4, fields.length);
        return post(action, all);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    private static <T> T await(Callable<T> condition) throws Exception {
        // Each round idles the main looper for 20 ms of simulated time and then evaluates the
        // condition. It returns at the first value that is neither null nor Boolean.FALSE, so a
        // Boolean check and a lookup that gives null until found both work. It throws an
        // AssertionError after 10 s of wall time.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Runs the work on the app's database executor and blocks for its result, so DAO calls stay
     * off the test thread.
     */
    private static <T> T onDb(Callable<T> work) throws Exception {
        return AppDatabase.databaseWriteExecutor.submit(work).get();
    }

    @Test
    public void pushWithoutSocketIsStoredNotifiedAndOpensTheChatWithItsPeer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the runtime permission that recent Android versions require before an app may
        // post notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String[] sender = user();
        String[] me = user();
        // The sender creates the chat with me as partner, so me is the receiving side of the push.
        int chatId = as(sender, "createchat", "chat_type", "1", "partner_id", me[0]).getInt("chat_id");

        // No chat screen is showing (tests before may have left one marked active)
        OnOneChat.isActivityActive = false;
        ChatListFragment.isFragmentActive = false;
        // A Huawei phone without Google services, logged in: StartActivity registers the HMS token
        ShadowBuild.setManufacturer("HUAWEI");
        // Push configuration runs after the manufacturer is set above, so it sees that value.
        new PushServiceManager(app).configurePushServices();
        // The login is saved before StartActivity is launched, so the launch finds a signed-in
        // user whose push token it can send to the server.
        PreferencesManager.getInstance().saveUserData(Integer.parseInt(me[0]), me[1], "");
        Robolectric.buildActivity(StartActivity.class).setup();
        // Waits until a "myLogs" entry starting with "Token saved:" contains an error of 200,
        // meaning the server accepted the token.
        await(() -> ShadowLog.getLogsForTag("myLogs").stream()
                .anyMatch(l -> l.msg.startsWith("Token saved:") && l.msg.contains("\"error\":200")));

        // No chat socket is open, so the server queues a push for the HMS stand-in
        long messageId = as(sender, "sendmsg", "chat_id", String.valueOf(chatId), "text", "hello by push",
                "message_uuid", UUID.randomUUID().toString()).getLong("message_id");
        // The push is handled off the test thread. getMessageByServerId returns null until the row
        // exists, so await keeps polling the database.
        ChatMessageItem stored = await(() -> onDb(() ->
                AppDatabase.getDatabase(app).chatMessageDao().getMessageByServerId(messageId)));
        assertEquals("hello by push", stored.getText());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks for the notification whose EXTRA_TEXT is the message text. String.valueOf turns a
        // missing text into "null", so such notifications never match.
        Notification notification = await(() -> shadowOf(nm).getAllNotifications().stream()
                .filter(n -> "hello by push".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                .findFirst().orElse(null));
        // getSavedIntent gives the intent held by the notification's PendingIntent. It must target
        // OnOneChat with the chat id and the sender as peer_id, and the -1 defaults make a missing
        // extra fail.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OnOneChat.class.getName(), open.getComponent().getClassName());
        assertEquals(chatId, open.getIntExtra("chatId", -1));
        assertEquals(Integer.parseInt(sender[0]), open.getIntExtra("peer_id", -1));
        // The chat row written for the push also records the sender as the chat's peer.
        assertEquals(Integer.parseInt(sender[0]), (int) onDb(() ->
                AppDatabase.getDatabase(app).chatDao().getChatById(chatId).getChatPeer()));
    }

    @Test
    public void typingAndUserActionsReachTheOtherSide() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] me = user();
        String[] peer = user();
        int chatId = as(me, "createchat", "chat_type", "1", "partner_id", peer[0]).getInt("chat_id");

        // The peer's connection, as its app would hold it
        BlockingQueue<JSONObject> peerFrames = new LinkedBlockingQueue<>();
        WebSocket peerSocket = ChatAPI.httpClient.newWebSocket(new Request.Builder()
                .url("wss://ws.chatapp.example/ws_chat?user_id=" + peer[0] + "&token=" + peer[1]).build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        try {
                            // Every frame is queued, and text that is not a JSON object is
                            // dropped. nextFrame filters the queue by type later.
                            peerFrames.add(new JSONObject(text));
                        } catch (Exception ignored) {
                        }
                    }
                });
        // Collects the service's USER_ACTION and TYPING_STATUS local broadcasts in arrival order.
        // find reads them by action.
        List<Intent> broadcasts = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter("USER_ACTION");
        filter.addAction("TYPING_STATUS");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // The service exists before the login; START_CONNECTION (sent after login) connects it
        Robolectric.buildActivity(Activity.class).setup();
        // Only create() is run, so each action below reaches the service through a direct
        // onStartCommand call.
        ServiceController<WebSocketService> controller = Robolectric.buildService(WebSocketService.class).create();
        WebSocketService service = controller.get();
        // The foreground notice arrives while no login is saved.
        service.onStartCommand(new Intent("APP_STATE_CHANGED").putExtra("foreground", true), 0, 1);
        // No "myLogs" entry may contain a socket query with user_id=0.
        assertTrue(ShadowLog.getLogsForTag("myLogs").stream().noneMatch(l -> l.msg.contains("ws_chat?user_id=0")));
        PreferencesManager.getInstance().saveUserData(Integer.parseInt(me[0]), me[1], "");
        // After the login is saved, START_CONNECTION is sent and the wait lasts until isConnected
        // returns true.
        service.onStartCommand(new Intent("START_CONNECTION"), 0, 1);
        await(service::isConnected);

        service.onStartCommand(new Intent("RECORDING_VOICE").putExtra("chatId", chatId)
                .putExtra("isRecording", true).putExtra("peerId", Integer.parseInt(peer[0])), 0, 2);
        service.onStartCommand(new Intent("SEND_TYPING").putExtra("chatId", chatId)
                .putExtra("isTyping", true).putExtra("peerId", Integer.parseInt(peer[0])), 0, 3);
        // nextFrame discards frames of other types while it searches. So the user_action frame has
        // to arrive before the typing frame, or the typing lookup below will not find it.
        JSONObject action = nextFrame(peerFrames, "user_action");
        assertEquals("recording_voice", action.getString("action"));
        assertEquals(chatId, action.getInt("chat_id"));
        assertEquals(Integer.parseInt(me[0]), action.getInt("user_id"));
        assertTrue(action.getBoolean("is_active"));
        // The typing frame the peer receives carries my id as peerId.
        assertEquals(Integer.parseInt(me[0]), nextFrame(peerFrames, "typing").getInt("peerId"));

        // The two frames the peer sends are shaped differently as written: user_action uses
        // "type", and typing uses "action" with "is_typing". Both name me as peer_id.
        peerSocket.send("{\"type\":\"user_action\",\"chat_id\":" + chatId + ",\"action\":\"selecting_photo\",\"is_active\":true,\"peer_id\":" + me[0] + "}");
        peerSocket.send("{\"action\":\"typing\",\"chat_id\":" + chatId + ",\"is_typing\":true,\"peer_id\":" + me[0] + "}");
        // The USER_ACTION broadcast must carry the chat id, the peer's id as userId, the action
        // string and isActive=true.
        Intent userAction = await(() -> find(broadcasts, "USER_ACTION"));
        assertEquals(chatId, userAction.getIntExtra("chatId", -1));
        assertEquals(Integer.parseInt(peer[0]), userAction.getIntExtra("userId", -1));
        assertEquals("selecting_photo", userAction.getStringExtra("action"));
        assertTrue(userAction.getBooleanExtra("isActive", false));
        // The TYPING_STATUS broadcast must carry the peer's id as peerId and isTyping=true.
        Intent typing = await(() -> find(broadcasts, "TYPING_STATUS"));
        assertEquals(Integer.parseInt(peer[0]), typing.getIntExtra("peerId", -1));
        assertTrue(typing.getBooleanExtra("isTyping", false));

        peerSocket.close(1000, null);
        // Destroying the controller ends the service's lifecycle after the peer's socket has been
        // closed.
        controller.destroy();
    }

    /**
     * Polls in 100 ms steps for up to 10 s and returns the first frame whose type matches. Frames
     * of other types taken along the way are lost.
     */
    private static JSONObject nextFrame(BlockingQueue<JSONObject> frames, String type) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            JSONObject frame = frames.poll(100, TimeUnit.MILLISECONDS);
            if (frame != null && type.equals(frame.optString("type"))) return frame;
        }
        throw new AssertionError("no " + type + " frame");
    }

    /**
     * Returns the first collected intent with the action, or null so that await keeps waiting.
     */
    private static Intent find(List<Intent> intents, String action) {
        return intents.stream().filter(i -> action.equals(i.getAction())).findFirst().orElse(null);
    }

    @Test
    public void completedDownloadMarksTheMessageDownloaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A file message under the auto-download limit is queued with DownloadManager
        long serverId = System.nanoTime();
        // The payload is passed straight to the handler. Its server id comes from nanoTime so it
        // cannot match a row another test wrote, and its file_size is 5 bytes.
        PushNotificationHandler.processIncomingMessage(app, new JSONObject(Map.of("chat_id", 7001,
                "sender_id", 9, "id", serverId, "chat_type", 2, "messagetype", 2,
                "file_url", "https://chat.example/files/1/report.txt", "file_name", "report.txt", "file_size", 5)));
        ChatMessageItem queued = await(() -> onDb(() ->
                AppDatabase.getDatabase(app).chatMessageDao().getMessageByServerId(serverId)));
        // A downloadId other than -1 means the row holds the id of the request queued with
        // DownloadManager.
        assertTrue(queued.getDownloadId() != -1);
        // Its chat row is written on another database thread, before the next push comes
        await(() -> onDb(() -> {
            ChatItem chat = AppDatabase.getDatabase(app).chatDao().getChatById(7001);
            // The wait ends once chat 7001 exists with some last message.
            return chat != null && chat.getLastMessage() != null;
        }));
        // A newer message comes before the download completes
        long later = System.currentTimeMillis() + 60_000;
        // The timestamp is now plus 60 s, newer than anything the file message wrote. The final
        // checks require this message to remain the chat's last one after the download completes.
        PushNotificationHandler.processIncomingMessage(app, new JSONObject(Map.of("chat_id", 7001,
                "sender_id", 9, "id", serverId + 1, "chat_type", 2, "messagetype", 0, "content", "see the report",
                "timestamp", later)));
        await(() -> onDb(() -> {
            ChatItem chat = AppDatabase.getDatabase(app).chatDao().getChatById(7001);
            return chat != null && "see the report".equals(chat.getLastMessage());
        }));

        // The phone finishes it
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow returns the request queued under that id. Its destination is where the test
        // writes the "hello" file that the app should record.
        DownloadManager.Request request = shadowOf(dm).getRequest(queued.getDownloadId());
        File file = new File(shadowOf(request).getDestination().getPath());
        Files.writeString(file.toPath(), "hello");
        // Marks the request successful and then sends ACTION_DOWNLOAD_COMPLETE with its id, so the
        // app's receiver finds a finished download.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, queued.getDownloadId()));

        // Waits until the row's downloaded flag is set. Its file path must then be the destination
        // file.
        ChatMessageItem done = await(() -> {
            ChatMessageItem m = onDb(() -> AppDatabase.getDatabase(app).chatMessageDao().getMessageByServerId(serverId));
            return m.isFileDownloaded() ? m : null;
        });
        assertEquals(file.getAbsolutePath(), done.getFilePath());
        // A toast must name the saved file.
        await(() -> "Saved to Downloads: report.txt".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        ChatItem chat = onDb(() -> AppDatabase.getDatabase(app).chatDao().getChatById(7001));
        // Completing the download must not replace the chat's last message or time. "see the
        // report" at the later time must stay.
        assertEquals("see the report", chat.getLastMessage());
        assertEquals(later, chat.getLastTimestamp());
    }

    @Test
    public void downloadsStartedInARowEachSaveTheirOwnFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Two real accounts, so the two download URLs name different users' icons.
        String[][] senders = {user(), user()};
        long[] ids = {System.nanoTime(), System.nanoTime() + 1};
        for (long id : ids) {
            // Inserts two file messages into chat 7002 with consecutive server ids and no file
            // path yet.
            ChatMessageItem m = new ChatMessageItem(7002, "", null, null, 0, ChatMessageItem.TYPE_FILE, 9, "peer");
            m.setServerMessageId(id);
            onDb(() -> AppDatabase.getDatabase(app).chatMessageDao().insertMessage(m));
        }
        // Reports all 100,000 blocks of the files directory as free and available, so storage
        // space cannot stop the downloads.
        ShadowStatFs.registerStats(app.getFilesDir(), 100_000, 100_000, 100_000);
        // Both starts arrive while the database threads are still busy
        CountDownLatch busy = new CountDownLatch(1);
        // Until the latch opens, each of these four tasks holds one executor thread. Database work
        // the service submits therefore has to queue behind them.
        for (int i = 0; i < 4; i++) {
            AppDatabase.databaseWriteExecutor.execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        FileDownloadService service = Robolectric.buildService(FileDownloadService.class).create().get();
        for (int i = 0; i < 2; i++) {
            // The two starts share chat 7002 and message type 2 but differ in URL, file name,
            // message id and start id (1 and 2).
            service.onStartCommand(new Intent().putExtra("fileUrl", "http://img.avatars.example/get_user_icon/"
                    + senders[i][0] + "-100.jpg").putExtra("fileName", "icon" + senders[i][0] + ".jpg")
                    .putExtra("messageType", 2).putExtra("chatId", 7002).putExtra("messageId", ids[i]), 0, i + 1);
        }
        // Opening the latch lets the blocked tasks finish and the queued database work run.
        busy.countDown();
        for (int i = 0; i < 2; i++) {
            long id = ids[i];
            // Each message must end with its own file, icon<sender id>.jpg, so ids[0] gets the
            // first sender's icon and ids[1] the second's.
            ChatMessageItem done = await(() -> {
                ChatMessageItem m = onDb(() -> AppDatabase.getDatabase(app).chatMessageDao().getMessageByServerId(id));
                return m.isFileDownloaded() ? m : null;
            });
            assertEquals("icon" + senders[i][0] + ".jpg", new File(done.getFilePath()).getName());
        }
    }

    @Test
    public void fileSizeFromOneTerabyteUp() {
        // 1L << 40 is 1,099,511,627,776 bytes, exactly 1024^4, and must format as "1.0 TB".
        assertEquals("1.0 TB", ChatFileHelper.formatFileSize(1L << 40));
        // Long.MAX_VALUE, 2^63 − 1 bytes or just under 8 × 1024^6, must still give a non-null
        // string.
        assertNotNull(ChatFileHelper.formatFileSize(Long.MAX_VALUE));
    }
}
