/*
 * Exercises the one-to-one chat screen against a private chat of type 1 that the app user opens
 * with a peer on the server before each test. Messages from the peer reach the app by posting them
 * with the peer's account and then passing the server's newest history entry to
 * PushNotificationHandler, as a push would. Sent messages are checked both in the local message
 * table through the DAO and in the server history. open() builds the activity, so anything the
 * screen should find at start must be stored before it is called. Other tests drive the screen
 * through local broadcasts, touch events, long-press dialogs and shadowed media classes.
 */
package ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import classes.AppDatabase;

import com.mitetro.connect.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

import models.ChatMessageDao;
import models.ChatMessageItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import services.PushNotificationHandler;
import ui.MainActivity;
import ui.UiTest;

@RunWith(RobolectricTestRunner.class)
public class OnOneChatTest extends UiTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private User me;
    private User peer;
    private int chatId;
    private ChatMessageDao messages;
    private OnOneChat chat;
    private RecyclerView list;

    /**
     * Runs before each test: creates the chat as me with peer as partner and takes the DAO from
     * the app's database.
     */
    @Before
    public void privateChat() {
        me = appUser("me");
        peer = newUser("peer");
        chatId = me.api("action", "createchat", "chat_type", "1", "partner_id", "" + peer.id).optInt("chat_id");
        messages = AppDatabase.getDatabase(app).chatMessageDao();
    }

    /**
     * setup() takes the activity through its start-up callbacks, so messages stored earlier are
     * loaded on opening.
     */
    private void open() {
        chat = Robolectric.buildActivity(OnOneChat.class, new Intent(app, OnOneChat.class).putExtra("chatId", chatId)
                .putExtra("chat_type", 1).putExtra("chat_name", peer.name).putExtra("peer_id", peer.id)).setup().get();
        list = chat.findViewById(R.id.recyclerViewOneChat);
    }

    /** The peer sends a text; the app gets it as the push brings it. */
    private long fromPeer(String text) throws Exception {
        // A fresh random message_uuid makes each send a distinct message.
        peer.api("action", "sendmsg", "chat_id", "" + chatId, "text", text, "message_uuid", UUID.randomUUID().toString());
        JSONObject sent = lastOnServer();
        PushNotificationHandler.handleNewMessage(app, sent, 2);
        // Returns only once the local table holds a row with the server id, so a caller may open
        // the screen knowing the message is stored; the server id is returned for later checks.
        waitFor("stored", () -> db(() -> messages.getMessageByServerId(sent.optLong("id"))) != null);
        return sent.getLong("id");
    }

    /**
     * Reads the history as the peer and returns its last entry; an empty history makes
     * getJSONObject(-1) throw a JSONException.
     */
    private JSONObject lastOnServer() throws Exception {
        JSONArray history = peer.api("action", "getonechathistory", "chat_id", "" + chatId).getJSONArray("messages");
        return history.getJSONObject(history.length() - 1);
    }

    private void waitUntilSent() {
        // Holds only when the chat's newest local message is mine and has STATUS_SENT; a newer
        // message from the peer would not satisfy it.
        waitFor("sent", () -> {
            ChatMessageItem last = db(() -> messages.getLastMessage(chatId));
            return last != null && last.isMine(me.id) && last.getStatus() == ChatMessageItem.STATUS_SENT;
        });
    }

    private void send(String text) {
        ((EditText) chat.findViewById(R.id.editTextMessage)).setText(text);
        chat.findViewById(R.id.buttonSend).performClick();
    }

    /**
     * Long-pressing the first row's bubble opens an action dialog, and the item is chosen by its
     * string text.
     */
    private void longPressFirst(int menuItem) {
        row(list, 0).findViewById(R.id.bubbleLayout).performLongClick();
        chooseInDialog(chat.getString(menuItem));
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // Idling the main looper lets the registered receivers run before the test asserts.
        idle();
    }

    // J15
    @Test
    public void showsMessagesInOrderAndReadsThem() throws Exception {
        fromPeer("one");
        fromPeer("two");
        long last = fromPeer("three");
        // All three messages are stored before the screen opens, so the list shows them oldest
        // first, rows 0 to 2.
        open();
        waitFor("three rows", () -> list.getAdapter().getItemCount() == 3);
        assertEquals("one", text(row(list, 0), R.id.textMessage));
        assertEquals("three", text(row(list, 2), R.id.textMessage));
        waitFor("read", () -> db(() -> messages.getMessageByServerId(last).getStatus()) == ChatMessageItem.STATUS_READ);
        // Reading must start a MARK_READ service call whose messageId is the newest message's
        // server id.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> "MARK_READ".equals(i.getAction())
                && i.getLongExtra("messageId", 0) == last));
    }

    // J16: the row is added before and after it is stored, and stays one row
    @Test
    public void sendsTextShownAtOnceThenSent() throws Exception {
        open();
        send("hello peer");
        // The row appears right after the click, before the message is stored; still one row after
        // sending shows the stored copy replaces it rather than adding a second.
        assertEquals(1, list.getAdapter().getItemCount());
        waitUntilSent();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("hello peer", lastOnServer().getString("content"));
    }

    // J17: a gallery image is uploaded, opens full screen and zooms on a double tap
    @Test
    public void sendsImageAndOpensItFullScreen() throws Exception {
        File picked = new File(app.getCacheDir(), "photo.jpg");
        // 2048 zero bytes are enough for a file to upload; the content is never shown.
        Files.write(picked.toPath(), new byte[2048]);
        open();
        chat.findViewById(R.id.buttonAttach).performClick();
        latestDialog().findViewById(R.id.chat_img).performClick();
        // The attach dialog's image choice starts an activity for a result, and the test delivers
        // RESULT_OK with the file's URI as the picker would.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        waitUntilSent();
        assertTrue(lastOnServer().has("file_url"));

        row(list, 0).findViewById(R.id.imageContainer).performClick();
        Intent full = shadowOf(chat).getNextStartedActivity();
        ImageView image = Robolectric.buildActivity(FullScreenImageActivity.class, full).setup().get()
                .findViewById(R.id.fullScreenImageView);
        float before = scale(image);
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs at the same point 100 ms apart form a double tap; the zoom is expected
        // to more than double the horizontal scale.
        for (long at : new long[]{t, t + 100}) {
            image.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 50, 50, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        assertTrue(scale(image) > before * 2);
    }

    /**
     * Reads the horizontal scale from the nine values of the view's 3x3 image matrix.
     */
    private static float scale(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    // J17: NEW_MESSAGE brings a received file's name and size; the file then auto-downloads
    @Test
    public void newMessageCompletesAndDownloadsFile() {
        // The stored row has a server id and URL but no file name or size; those arrive only with
        // the NEW_MESSAGE broadcast.
        ChatMessageItem file = new ChatMessageItem(chatId, "", null, null, 0, ChatMessageItem.TYPE_FILE, peer.id, peer.name);
        file.setServerMessageId(900_000 + chatId);
        file.setFileUrl("https://chat.example/files/1/report.pdf");
        db(() -> messages.insertMessage(file));
        open();
        broadcast(new Intent("NEW_MESSAGE").putExtra("chat_id", chatId).putExtra("server_message_id", file.getServerMessageId())
                .putExtra("file_url", file.getFileUrl()).putExtra("file_name", "report.pdf").putExtra("file_size", 4096L));
        // A download id above 0 shows the download was started after the broadcast filled in the
        // row.
        waitFor("download", () -> db(() -> messages.getMessageByServerId(file.getServerMessageId())).getDownloadId() > 0);
        assertEquals("report.pdf", db(() -> messages.getMessageByServerId(file.getServerMessageId())).getFileName());
    }

    // J18
    @Test
    @Config(shadows = device.Device.Mic.class)
    public void recordsVoiceSendsAndPlaysIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every media file reports a 3000 ms duration, which the seek bar's maximum must match
        // after playback starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        open();
        View voice = chat.findViewById(R.id.buttonVoice);
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Sleeping in real time and also advancing the main looper makes the recording last about
        // 1.2 s for both clock readings and scheduled tasks before release.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitUntilSent();
        assertEquals(ChatMessageItem.TYPE_VOICE, lastOnServer().getInt("message_type"));

        row(list, 0).findViewById(R.id.buttonFileAction).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(3000, ((SeekBar) row(list, 0).findViewById(R.id.seekBar)).getMax());
    }

    /** A microphone that another app holds: start fails. */
    @Implements(MediaRecorder.class)
    public static class BusyMic extends ShadowMediaRecorder {
        /**
         * Static so the test can read the shadow's recorder state after the screen's start call
         * has thrown.
         */
        static BusyMic last;

        @Implementation @Override protected void start() {
            last = this;
            throw new IllegalStateException("microphone busy");
        }
    }

    // J18: a recorder that fails to start is released, and the screen says so
    @Test
    @Config(shadows = BusyMic.class)
    public void busyMicrophoneIsReleased() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open();
        chat.findViewById(R.id.buttonVoice).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitForToast(chat.getString(R.string.record_failed));
        // The failed recorder must end released, not left holding the microphone.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, BusyMic.last.getState());
    }

    // J19
    @Test
    public void repliesWithQuote() throws Exception {
        // The peer's question is row 0, so the reply becomes row 1, and the server must store the
        // question's id as reply_to_id.
        long question = fromPeer("where are you?");
        open();
        longPressFirst(R.string.action_reply);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.replyPreviewContainer).getVisibility());
        send("at home");
        waitUntilSent();
        View quote = row(list, 1).findViewById(R.id.replyQuoteLayout);
        assertEquals(View.VISIBLE, quote.getVisibility());
        assertEquals("where are you?", text(quote, R.id.textReplyMessage));
        assertEquals(question, lastOnServer().getLong("reply_to_id"));
    }

    // J20
    @Test
    public void menuCopiesTranslatesAndReports() throws Exception {
        fromPeer("guten tag");
        open();
        longPressFirst(R.string.copy);
        assertEquals("guten tag", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

        // With no translation language set, translating asks for confirmation and then opens
        // MainActivity with open_settings; after "en" is saved in chat_settings, the same action
        // shows the translated text in a dialog.
        longPressFirst(R.string.action_translate);
        confirm();
        Intent settings = shadowOf(chat).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("open_settings", false));
        app.getSharedPreferences("chat_settings", Context.MODE_PRIVATE).edit().putString("translate_language", "en").commit();
        longPressFirst(R.string.action_translate);
        waitForDialogMessage("[en] guten tag");

        // A report needs text in report_text before confirming, and success shows a toast.
        longPressFirst(R.string.action_report);
        ((EditText) latestDialog().findViewById(R.id.report_text)).setText("rude");
        confirm();
        waitForToast(chat.getString(R.string.report_sent));
    }

    // J20: save to Downloads, also for a file whose URL came relative
    @Test
    public void savesFileWithRelativeUrlToDownloads() {
        // External storage must report as mounted before saving to Downloads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChatMessageItem file = new ChatMessageItem(chatId, "", null, "report.pdf", 0, ChatMessageItem.TYPE_FILE, peer.id, peer.name);
        // The URL starts with a slash and has no host, the relative case this test covers.
        file.setFileUrl("/files/1/report.pdf");
        db(() -> messages.insertMessage(file));
        open();
        waitFor("file row", () -> list.getAdapter().getItemCount() == 1);
        row(list, 0).findViewById(R.id.fileContainer).performLongClick();
        chooseInDialog(chat.getString(R.string.chat_download_file));
        confirm();
        waitForToast(chat.getString(R.string.download_started));
    }

    // J21
    @Test
    public void titleShowsTypingPresenceAndActions() {
        open();
        Toolbar bar = chat.findViewById(R.id.topAppBar_one_chat);
        // Each broadcast names this chat and the peer, and the subtitle shows the newest state:
        // typing, then online, then last seen, then recording.
        broadcast(new Intent("TYPING_STATUS").putExtra("chatId", chatId).putExtra("peerId", peer.id).putExtra("isTyping", true));
        assertEquals(chat.getString(R.string.chat_user_typing), bar.getSubtitle().toString());
        // CHAT_STATUS carries the members' states as a JSON array
        broadcast(new Intent("CHAT_STATUS").putExtra("chatId", chatId)
                .putExtra("participants", "[{\"user_id\":" + me.id + ",\"online\":false},{\"user_id\":" + peer.id + ",\"online\":true}]"));
        assertEquals(chat.getString(R.string.online), bar.getSubtitle().toString());
        broadcast(new Intent("CHAT_STATUS").putExtra("chatId", chatId).putExtra("participants",
                "[{\"user_id\":" + peer.id + ",\"online\":false,\"last_seen\":" + (System.currentTimeMillis() - 10_000) + "}]"));
        assertTrue(bar.getSubtitle().toString().startsWith(chat.getString(R.string.last_seen)));
        broadcast(new Intent("USER_ACTION").putExtra("chatId", chatId).putExtra("userId", peer.id)
                .putExtra("action", "recording_voice").putExtra("isActive", true));
        assertEquals(chat.getString(R.string.recording_voice), bar.getSubtitle().toString());

        ((EditText) chat.findViewById(R.id.editTextMessage)).setText("h");
        // Typing one character must start a SEND_TYPING service call with isTyping true for this
        // peer.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> "SEND_TYPING".equals(i.getAction())
                && i.getBooleanExtra("isTyping", false) && i.getIntExtra("peerId", 0) == peer.id));
    }
}
