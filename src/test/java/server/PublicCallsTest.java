/*
 * Calls three public ChatAPI and ContactAPI entry points, turning callback results into
 * CompletableFutures, with helpers inherited from UiTest (appUser, newUser, settle and the User
 * type). A peer creates a chat with the app user and sends one message. getOneChatHistory must
 * then return exactly that message, searchUsers must find the peer by name, and saveCallOffer is
 * judged only by what it writes to the log.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import classes.ChatAPI;
import classes.ContactAPI;
import ui.UiTest;

/** J32: the public calls nothing in the app calls yet, each against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest extends UiTest {

    @Test
    public void historySearchAndCallOfferWork() throws Exception {
        User me = appUser("caller");
        User peer = newUser("callee");
        // The chat_id taken from the createchat reply is used for the send and for the history
        // call.
        int chatId = peer.api("action", "createchat", "chat_type", "1", "partner_id", "" + me.id).getInt("chat_id");
        String uuid = UUID.randomUUID().toString();
        // The server reports success as an "error" field of 200 in the reply body.
        assertEquals(200, peer.api("action", "sendmsg", "chat_id", "" + chatId, "text", "hello", "message_uuid", uuid).getInt("error"));

        CompletableFuture<JSONArray> history = new CompletableFuture<>();
        // Each callback completes the future. onError fails it with an AssertionError, so
        // history.get throws at once instead of waiting out 20 s.
        ChatAPI.getOneChatHistory(chatId, new ChatAPI.GetChatHistoryCallback() {
            public void onSuccess(JSONArray messages) { history.complete(messages); }
            public void onError(String error) { history.completeExceptionally(new AssertionError(error)); }
        });
        // get waits at most 20 s, and a TimeoutException fails the test.
        JSONArray messages = history.get(20, TimeUnit.SECONDS);
        assertEquals(1, messages.length());
        assertEquals("hello", messages.getJSONObject(0).getString("content"));
        assertEquals(uuid, messages.getJSONObject(0).getString("message_uuid"));
        assertEquals(peer.id, messages.getJSONObject(0).getInt("sender_id"));

        CompletableFuture<JSONArray> found = new CompletableFuture<>();
        // The search by the peer's name must match only the peer's account.
        ContactAPI.searchUsers(peer.name, new ContactAPI.SearchUsersCallback() {
            public void onSuccess(JSONArray users) { found.complete(users); }
            public void onError() { found.completeExceptionally(new AssertionError("searchusers")); }
        });
        JSONArray users = found.get(20, TimeUnit.SECONDS);
        assertEquals(1, users.length());
        assertEquals(peer.id, users.getJSONObject(0).getInt("user_id"));

        // saveCallOffer has no callback: its only outcome is the server's reply in the app's log
        ChatAPI.saveCallOffer("call-" + uuid, "v=0 offer", me.id, me.name, peer.id, true,
                List.of(Map.of("candidate", "candidate:1 1 udp 1 127.0.0.1 5000 typ host", "sdpMid", "0", "sdpMLineIndex", "0")));
        // The log is read only after settle() returns.
        settle();
        // Passes only if some "myLogs" entry starts with the saved-offer text followed by a JSON
        // body whose error is 200.
        assertTrue(ShadowLog.getLogsForTag("myLogs").stream().anyMatch(l ->
                l.msg.startsWith("Call offer saved: {\"error\":200")));
    }
}
