/*
 * Exercises the app's Room DAOs for chat messages, chats and contacts through the shared instance
 * from AppDatabase.getDatabase. Each DAO call runs on AppDatabase.databaseWriteExecutor, and the
 * test blocks for its result. Every test starts from an emptied database: setUp calls
 * clearDatabase and idles the main looper until its callback reports it ran on the main thread.
 * LiveData queries are read by observing forever and idling the main looper until a list of the
 * expected size arrives.
 */
package models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import classes.AppDatabase;

/** The app's Room database as the app reaches it: getDatabase, DAO calls on databaseWriteExecutor. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private Context context;
    private AppDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = AppDatabase.getDatabase(context);
        // Emptying every table first keeps row counts and orderings in each test independent of
        // rows any earlier work left in the shared database.
        clear();
    }

    /**
     * Submits the work to the app's write executor and waits with get(), so DAO calls never run on
     * the test thread. An exception thrown inside the work comes back wrapped in an
     * ExecutionException and fails the test.
     */
    private <T> T onDb(Callable<T> work) throws Exception {
        return AppDatabase.databaseWriteExecutor.submit(work).get();
    }

    /**
     * The flag is set only when the callback runs on the main looper. It can therefore only become
     * true while the loop below idles that looper in 10 ms steps, and the loop gives up after 5000
     * ms of wall time.
     */
    private void clear() {
        AtomicBoolean done = new AtomicBoolean();
        AppDatabase.clearDatabase(context, () -> done.set(Looper.myLooper() == Looper.getMainLooper()));
        long end = System.currentTimeMillis() + 5000;
        while (!done.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
        // If 5 s pass without the callback, or it ran off the main thread, the flag stays false
        // and this assertion fails with its message.
        assertTrue("clearDatabase callback ran on the main thread", done.get());
    }

    /**
     * Builds an unsaved message for chatId and passes "user" plus the sender number as the fourth
     * constructor argument. For example, message(1, "x", 5, 2000, 1) gives sender 5, "user5", time
     * 2000 and status 1.
     */
    private static ChatMessageItem message(int chatId, String text, int sender, long time, int status) {
        ChatMessageItem m = new ChatMessageItem(chatId, text, sender, "user" + sender);
        m.setTimestamp(time);
        m.setStatus(status);
        return m;
    }

    /**
     * Every chat gets type 1, name "chat" plus id and peer 100 plus id. So chat 3 has peer 103,
     * which the getChatByPeerId(103, 1) lookup below depends on.
     */
    private static ChatItem chat(int id, long time, boolean pinned) {
        ChatItem c = new ChatItem();
        c.setChatId(id);
        c.setChatType(1);
        c.setChatName("chat" + id);
        c.setChatPeer(100 + id);
        c.setLastTimestamp(time);
        c.setPinned(pinned);
        return c;
    }

    @Test
    public void messagesComeBackInTimeOrderPerChat() throws Exception {
        ChatMessageDao dao = db.chatMessageDao();
        // All inserts run in one executor task. The value returned is the local id of the reply
        // inserted last, which is used later for getLocalId and the status update.
        long id = onDb(() -> {
            dao.insertMessage(message(1, "second", 5, 2000, 1));
            dao.insertMessage(message(2, "other chat", 5, 1500, 1));
            ChatMessageItem hidden = message(1, "hidden", 5, 2500, 1);
            hidden.setMessageType(ChatMessageItem.TYPE_SYSTEM_HIDDEN);
            dao.insertMessage(hidden);
            ChatMessageItem reply = message(1, "first", 6, 1000, 0);
            reply.setReplyToId(7);
            reply.setReplyToText("quoted");
            return dao.insertMessage(reply);
        });
        // Chat 1 holds three rows, but the TYPE_SYSTEM_HIDDEN one is left out and the chat-2 row
        // is filtered by id. The two that remain come oldest first, so "first" at 1000 precedes
        // "second" at 2000 although it was inserted later.
        List<ChatMessageItem> history = onDb(() -> dao.getChatHistory(1));
        assertEquals(2, history.size());
        assertEquals("first", history.get(0).getContent());
        assertEquals(id, history.get(0).getLocalId());
        assertEquals("quoted", history.get(0).getReplyToText());
        assertEquals("second", history.get(1).getContent());

        // The server's confirmation moves the message to its server time
        onDb(() -> { dao.updateMessageStatusAndTime(id, 77, ChatMessageItem.STATUS_SENT, 3000); return null; });
        assertEquals("first", onDb(() -> dao.getLastMessage(1)).getContent());
        assertEquals(id, onDb(() -> dao.getMessageByServerId(77)).getLocalId());
    }

    @Test
    public void pendingAndUnreadSelections() throws Exception {
        ChatMessageDao dao = db.chatMessageDao();
        onDb(() -> {
            dao.insertMessage(message(1, "queued later", 1, 2000, ChatMessageItem.STATUS_PENDING));
            dao.insertMessage(message(1, "queued", 1, 1000, ChatMessageItem.STATUS_PENDING));
            dao.insertMessage(message(1, "sent", 1, 1500, ChatMessageItem.STATUS_SENT));
            dao.insertMessage(message(1, "peer unread", 9, 1600, ChatMessageItem.STATUS_SENT));
            dao.insertMessage(message(1, "peer read", 9, 1700, ChatMessageItem.STATUS_READ));
            return null;
        });
        // Only the two STATUS_PENDING rows come back, ordered by time: "queued" at 1000 before
        // "queued later" at 2000, the reverse of insertion order.
        List<ChatMessageItem> pending = onDb(dao::getPendingMessages);
        assertEquals(2, pending.size());
        assertEquals("queued", pending.get(0).getContent());
        assertEquals("queued later", pending.get(1).getContent());

        // For chat 1 and sender 9, only the STATUS_SENT row counts as unread. The sender-9
        // STATUS_READ row and the sender-1 rows are excluded.
        List<ChatMessageItem> unread = onDb(() -> dao.getUnreadMessagesFromUser(1, 9));
        assertEquals(1, unread.size());
        assertEquals("peer unread", unread.get(0).getContent());
    }

    @Test
    public void chatListPutsPinnedFirstThenNewest() throws Exception {
        ChatDao dao = db.chatDao();
        onDb(() -> {
            dao.insertChat(chat(1, 1000, false));
            dao.insertChat(chat(2, 3000, false));
            dao.insertChat(chat(3, 2000, false));
            dao.pinChat(1);
            dao.incrementUnreadCount(3);
            // The last message at 4000 moves chat 3 above chat 2 (3000), and the earlier increment
            // gives it one unread message.
            dao.updateLastMessage(3, "hello", 4000);
            return null;
        });
        assertEquals(3, onDb(() -> dao.getAllChatIds()).size());
        // chatExists reports an existing id as the integer 1.
        assertEquals(1, (int) onDb(() -> dao.chatExists(2)));
        assertEquals(3, onDb(() -> dao.getChatByPeerId(103, 1)).getChatId());

        // The expected order is pinned chat 1 first despite its oldest time of 1000, then chat 3
        // at 4000, then chat 2 at 3000.
        List<ChatItem> chats = observe(dao.getAllChatsLive(), 3);
        assertEquals(1, chats.get(0).getChatId());
        assertTrue(chats.get(0).isPinned());
        assertEquals(3, chats.get(1).getChatId());
        assertEquals("hello", chats.get(1).getLastMessage());
        assertEquals(1, chats.get(1).getUnreadCount());
        assertEquals(2, chats.get(2).getChatId());

        // Afterwards chat 3's unread counter is back to 0, and getChatById returns null for the
        // deleted chat 2.
        onDb(() -> { dao.resetUnread(3); dao.deleteChat(2); return null; });
        assertEquals(0, onDb(() -> dao.getChatById(3)).getUnreadCount());
        assertNull(onDb(() -> dao.getChatById(2)));
    }

    // Waits for the LiveData to hold a list of the given size, as ChatListFragment observes it.
    private <T> List<T> observe(LiveData<List<T>> live, int size) {
        // Starts from an empty list so the size check works before the first emission. value::set
        // keeps only the latest list the LiveData delivers.
        AtomicReference<List<T>> value = new AtomicReference<>(new ArrayList<>());
        // observeForever needs no lifecycle owner, so the LiveData is active as soon as the
        // observer is added.
        live.observeForever(value::set);
        long end = System.currentTimeMillis() + 5000;
        while (value.get().size() != size && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
        // After 5000 ms this returns whatever was last delivered, even a list of the wrong size,
        // and the caller's index checks then fail.
        return value.get();
    }

    @Test
    public void contactsInsertReplaceBlockAndNickname() throws Exception {
        ContactDao dao = db.contactDao();
        onDb(() -> {
            Contact c = new Contact();
            c.setUserId(5);
            c.setUserName("Bob");
            dao.insert(c);
            // The custom nickname "Bobby" is what getDisplayName returns, ahead of the user name
            // "Bob".
            dao.updateCustomNickname(5, "Bobby");
            return null;
        });
        assertEquals("Bobby", onDb(() -> dao.getContactById(5)).getDisplayName());

        // A refresh from the server replaces the row, nickname included
        onDb(() -> {
            Contact fresh = new Contact();
            fresh.setUserId(5);
            fresh.setUserName("Robert");
            dao.insert(fresh);
            // Reading the stored row, flipping blocked and updating it keeps the other columns of
            // the replaced row as they are.
            Contact stored = dao.getContactById(5);
            stored.setBlocked(true);
            dao.update(stored);
            return null;
        });
        Contact c = onDb(() -> dao.getContactById(5));
        // With no nickname stored, getDisplayName gives the user name.
        assertEquals("Robert", c.getDisplayName());
        assertTrue(c.isBlocked());
        // There is still a single row, so the second insert for id 5 replaced the first instead of
        // adding to it.
        assertEquals(1, onDb(dao::getAllContactsSync).size());

        onDb(() -> { dao.deleteByUserId(5); return null; });
        // After deleteByUserId(5), the existence check is false.
        assertFalse(onDb(() -> dao.isContactExists(5)));
    }

    @Test
    public void clearDatabaseEmptiesEveryTable() throws Exception {
        onDb(() -> {
            db.chatMessageDao().insertMessage(message(1, "x", 1, 1, 0));
            db.chatDao().insertChat(chat(1, 1, false));
            Contact c = new Contact();
            c.setUserId(1);
            db.contactDao().insert(c);
            return null;
        });
        // Running clear() mid-test waits for clearDatabase's main-thread callback, so the counts
        // read afterwards see the emptied tables.
        clear();
        assertEquals(0, (int) onDb(() -> db.chatMessageDao().getMessageCount(1)));
        assertTrue(onDb(() -> db.chatDao().getAllChats()).isEmpty());
        assertEquals(0, (int) onDb(() -> db.contactDao().getContactsCount()));
    }
}
