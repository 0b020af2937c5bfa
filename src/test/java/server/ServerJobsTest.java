/*
 * Drives registration and login, contacts, the chat list, message sending and file upload through
 * the app's StartActivity, ContactAPI and ChatAPI. They run against the server returned by
 * Main.start, which lasts for the whole class and also gives out the password and contact access
 * code of each account. Callbacks are turned into CompletableFutures with 20 s timeouts, and
 * onError completes them exceptionally so failures surface at once. Helpers post raw form requests
 * through ChatAPI.httpClient to create extra users. appUser saves one user's id and token into
 * PreferencesManager so that the app's API calls act as that user. UI flows wait with await, which
 * idles the main looper until a condition holds.
 */
package server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mitetro.connect.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import classes.ChatAPI;
import classes.ContactAPI;
import classes.PreferencesManager;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import ui.other.StartActivity;

/** The replacement server's jobs, through the app's own StartActivity, ContactAPI and ChatAPI. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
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

    @Test
    public void registersAndLogsInWithTheMailedPassword() throws Exception {
        // nanoTime keeps each email distinct, so a registration never meets an account an earlier
        // test created.
        String email = "start" + System.nanoTime() + "@test.example";
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.reg_email_signup)).setText(email);
        ((CheckBox) a.findViewById(R.id.checkbox_privacy_policy)).setChecked(true);
        // Registration completes asynchronously. The wait ends only when the server holds a
        // password for the email and a dialog is showing.
        a.findViewById(R.id.btn_register).performClick();
        await(() -> server.password(email) != null && ShadowDialog.getLatestDialog() != null);

        // Keeping this dialog lets the next wait recognise the failed-login dialog as a different
        // one.
        Dialog registered = ShadowDialog.getLatestDialog();
        ((TextView) a.findViewById(R.id.login_email_signip)).setText(email);
        ((TextView) a.findViewById(R.id.login_password_signin)).setText("not-" + server.password(email));
        // The password is the real one with "not-" in front, so the login must fail and the user
        // id must stay 0.
        a.findViewById(R.id.btn_login).performClick();
        // A failed login is seen only as a dialog other than the registration one appearing.
        await(() -> ShadowDialog.getLatestDialog() != registered);
        assertEquals(0, PreferencesManager.getInstance().getUserId());

        ((TextView) a.findViewById(R.id.login_password_signin)).setText(server.password(email));
        a.findViewById(R.id.btn_login).performClick();
        // With the correct password, the login stores a positive user id. A fresh account's chat
        // list must then come back with length 0.
        await(() -> PreferencesManager.getInstance().getUserId() > 0);
        CompletableFuture<JSONArray> chats = new CompletableFuture<>();
        ChatAPI.getChatList(callback(chats));
        assertEquals(0, chats.get(20, TimeUnit.SECONDS).length());
    }

    @Test
    public void chatListWithABadSessionFailsInsteadOfComingBackEmpty() throws Exception {
        // Stores a real user id with a token the server never issued. getChatList must then call
        // onError rather than onSuccess with an empty array.
        PreferencesManager.getInstance().saveUserData(newUser("a").getInt("id"), "stale-token", "");
        CompletableFuture<JSONArray> chats = new CompletableFuture<>();
        ChatAPI.getChatList(callback(chats));
        // handle maps an exceptional completion to true and a normal one to false, so the
        // assertion passes only when onError ran.
        assertTrue(chats.handle((r, e) -> e != null).get(20, TimeUnit.SECONDS));
    }

    @Test
    public void contactsAddWithCodeRenameBlockAndDelete() throws Exception {
        // The owner becomes the app's signed-in user, and bob is a second account created through
        // raw posts.
        appUser("owner");
        int bob = newUser("bob").getInt("id");
        CompletableFuture<JSONObject> wrong = new CompletableFuture<>();
        // Putting "x" in front of bob's access code makes it wrong, so addContact must report
        // onError.
        ContactAPI.addContact("", bob, "x" + server.accessCode(bob), added(wrong));
        assertTrue(wrong.handle((r, e) -> e != null).get(20, TimeUnit.SECONDS));
        CompletableFuture<JSONObject> right = new CompletableFuture<>();
        // With the correct code the contact is added under the name "Bob", and get() fails the
        // test if onError runs.
        ContactAPI.addContact("Bob", bob, server.accessCode(bob), added(right));
        right.get(20, TimeUnit.SECONDS);

        CompletableFuture<String> renamed = new CompletableFuture<>();
        ContactAPI.editContactName(bob, "Robert", new ContactAPI.EditContactCallback() {
            public void onSuccess(String newName) { renamed.complete(newName); }
            public void onError() { renamed.completeExceptionally(new AssertionError("rename")); }
        });
        renamed.get(20, TimeUnit.SECONDS);
        CompletableFuture<Boolean> blocked = new CompletableFuture<>();
        ContactAPI.blockContact(bob, new ContactAPI.BlockContactCallback() {
            public void onSuccess() { blocked.complete(true); }
            public void onError() { blocked.completeExceptionally(new AssertionError("block")); }
        });
        blocked.get(20, TimeUnit.SECONDS);
        // Bob is the owner's only contact, so index 0 is his entry. It must show the new name
        // "Robert" and status 1 after blockContact.
        JSONObject contact = contacts().getJSONObject(0);
        assertEquals(bob, contact.getInt("idcontact"));
        assertEquals("Robert", contact.getString("name"));
        assertEquals(1, contact.getInt("status"));

        CompletableFuture<Boolean> deleted = new CompletableFuture<>();
        ContactAPI.deleteContact(bob, new ContactAPI.DeleteContactCallback() {
            public void onSuccess() { deleted.complete(true); }
            public void onError() { deleted.completeExceptionally(new AssertionError("delete")); }
        });
        deleted.get(20, TimeUnit.SECONDS);
        // After deleteContact, the owner's contact list is empty.
        assertEquals(0, contacts().length());
    }

    @Test
    public void messageReachesTheOtherMembersSocketOnceForItsUuid() throws Exception {
        JSONObject bob = newUser("bob");
        appUser("alice");
        BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<>();
        CompletableFuture<Boolean> open = new CompletableFuture<>();
        // Opens a socket as bob with the app's OkHttp client, with his id and token in the query,
        // to watch what the server pushes to the other member of the chat.
        WebSocket ws = ChatAPI.httpClient.newWebSocket(new Request.Builder().url("wss://ws.chatapp.example/ws_chat?user_id="
                + bob.getInt("id") + "&token=" + bob.getString("token")).build(), new WebSocketListener() {
            public void onOpen(WebSocket s, Response r) { open.complete(true); }
            public void onMessage(WebSocket s, String text) {
                try {
                    JSONObject f = new JSONObject(text);
                    // Only "new_message" frames are queued. Text that isn't a JSON object with a
                    // type throws an AssertionError from the listener.
                    if (f.getString("type").equals("new_message")) frames.add(f);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        // Waiting for the socket to open first means the frame for the message cannot be sent
        // before bob is listening.
        open.get(20, TimeUnit.SECONDS);
        // The chat is created by the app user (alice) with bob.
        int chatId = privateChatWith(bob.getInt("id"));

        String uuid = UUID.randomUUID().toString();
        // sendmsg returns the server's JSON reply directly, without a callback.
        JSONObject sent = ChatAPI.sendmsg(chatId, "hello", uuid, 0);
        assertEquals(200, sent.getInt("error"));
        JSONObject got = frames.poll(20, TimeUnit.SECONDS);
        assertNotNull(got);
        // The frame's id is the message_id from the send reply, and its sender is the app user's
        // id.
        assertEquals(sent.getLong("message_id"), got.getLong("id"));
        assertEquals(PreferencesManager.getInstance().getUserId(), got.getInt("sender_id"));
        assertEquals("hello", got.getString("content"));
        assertEquals(uuid, got.getString("message_uuid"));

        // Sending again with the same uuid must return the same message_id, and no second frame
        // may arrive within 500 ms.
        assertEquals(sent.getLong("message_id"), ChatAPI.sendmsg(chatId, "hello", uuid, 0).getLong("message_id"));
        assertEquals(null, frames.poll(500, TimeUnit.MILLISECONDS));
        // 1000 is the WebSocket protocol's normal-closure code.
        ws.close(1000, "done");
    }

    @Test
    public void uploadedFileDownloadsWithItsLength() throws Exception {
        int bob = newUser("bob").getInt("id");
        appUser("alice");
        int chatId = privateChatWith(bob);
        File file = File.createTempFile("report", ".pdf");
        // 70,000 random bytes from a fixed seed of 1, so the content is the same on every run.
        byte[] bytes = new byte[70_000];
        new java.util.Random(1).nextBytes(bytes);
        Files.write(file.toPath(), bytes);

        JSONObject r = ChatAPI.uploadchatfile(chatId, file, 2, UUID.randomUUID().toString(), 0);
        assertEquals(200, r.getInt("error"));
        HttpURLConnection c = (HttpURLConnection) new URL(r.getString("file_url")).openConnection();
        assertEquals(200, c.getResponseCode());
        // The download must report a length of exactly 70,000 and return the same bytes in order.
        assertEquals(bytes.length, c.getContentLength());
        try (java.io.InputStream in = c.getInputStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // The file URL must contain the temp file's name, which createTempFile built from
        // "report", a random middle and ".pdf".
        assertNotEquals(-1, r.getString("file_url").indexOf(file.getName()));
    }

    // ---- helpers ----

    private static JSONObject newUser(String name) throws Exception {
        // Registers with a unique email through a raw reguser post, then logs in with the password
        // the server issued. It returns the authorization reply, whose id and token callers read.
        String email = name + System.nanoTime() + "@test.example";
        assertEquals(200, post("action", "reguser", "email", email, "auth", "0", "lang", "en").getInt("error"));
        return post("action", "authorization", "login", email, "pass", server.password(email), "auth", "0");
    }

    private static void appUser(String name) throws Exception {
        JSONObject u = newUser(name);
        // Saving this id and token makes later ChatAPI and ContactAPI calls in the test act as
        // this user. The third argument is left empty.
        PreferencesManager.getInstance().saveUserData(u.getInt("id"), u.getString("token"), "");
    }

    private static JSONObject post(String... kv) throws Exception {
        FormBody.Builder b = new FormBody.Builder();
        // Arguments alternate key and value. An odd count makes kv[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) b.add(kv[i], kv[i + 1]);
        Request req = new Request.Builder().url("https://api.chatservice.example/connect/").post(b.build()).build();
        // try-with-resources closes the response. The body must be a JSON object, otherwise a
        // JSONException fails the caller.
        try (Response r = ChatAPI.httpClient.newCall(req).execute()) {
            return new JSONObject(r.body().string());
        }
    }

    /**
     * Creates a private chat from the app user to userId through ChatAPI and blocks up to 20 s for
     * its id.
     */
    private static int privateChatWith(int userId) throws Exception {
        CompletableFuture<Integer> chat = new CompletableFuture<>();
        ChatAPI.createPrivateChat(userId, new ChatAPI.CreateChatCallback() {
            public void onSuccess(int chatId, JSONObject response) { chat.complete(chatId); }
            public void onError() { chat.completeExceptionally(new AssertionError("createchat")); }
        });
        return chat.get(20, TimeUnit.SECONDS);
    }

    /**
     * Fetches the signed-in user's contacts and blocks up to 20 s for them.
     */
    private static JSONArray contacts() throws Exception {
        CompletableFuture<JSONArray> list = new CompletableFuture<>();
        ContactAPI.getContacts(new ContactAPI.GetContactsCallback() {
            public void onSuccess(JSONArray contacts) { list.complete(contacts); }
            public void onError() { list.completeExceptionally(new AssertionError("getcontacts")); }
        });
        return list.get(20, TimeUnit.SECONDS);
    }

    private static ContactAPI.AddContactCallback added(CompletableFuture<JSONObject> f) {
        return new ContactAPI.AddContactCallback() {
            public void onSuccess(JSONObject data) { f.complete(data); }
            public void onError() { f.completeExceptionally(new AssertionError("addcontact")); }
        };
    }

    private static ChatAPI.GetChatListCallback callback(CompletableFuture<JSONArray> f) {
        return new ChatAPI.GetChatListCallback() {
            public void onSuccess(JSONArray chatsArray) { f.complete(chatsArray); }
            public void onError() { f.completeExceptionally(new AssertionError("getchatlist")); }
        };
    }

    /** Runs the main looper until the condition holds (network replies land on other threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Idling before each check runs any callback a network thread has already posted, so the
        // condition sees its effect. The deadline is checked only after a failed check, so a
        // condition that comes true just before 20 s still passes. The 50 ms sleep gives
        // background threads time to progress.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
