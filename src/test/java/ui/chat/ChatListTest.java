package ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import classes.AppDatabase;
import classes.ChatAPI;

import com.mitetro.connect.R;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import models.ChatDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ui.MainActivity;
import ui.UiTest;

@RunWith(RobolectricTestRunner.class)
public class ChatListTest extends UiTest {

    private User peer;
    private int chatId;
    private MainActivity activity;
    private RecyclerView list;

    private void openListWithChat(String lastMessage) {
        User me = appUser("list");
        peer = newUser("peer");
        chatId = peer.api("action", "createchat", "chat_type", "1", "partner_id", "" + me.id).optInt("chat_id");
        peer.api("action", "sendmsg", "chat_id", "" + chatId, "text", lastMessage, "message_uuid", "u" + chatId);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.chatlist);
        waitFor("synced chat", () -> text(row(list, 0), R.id.textLastMessage).equals(lastMessage));
    }

    // J8
    @Test
    public void showsSyncedChatOnlineDotAndOpensIt() {
        openListWithChat("see you at nine");
        assertEquals(peer.name, text(row(list, 0), R.id.textChatName));
        assertFalse(text(row(list, 0), R.id.textLastTimestamp).isEmpty());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("USER_ONLINE").putExtra("user_id", peer.id));
        idle();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imageOnlineStatus).getVisibility());

        row(list, 0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnOneChat.class.getName(), open.getComponent().getClassName());
        assertEquals(chatId, open.getIntExtra("chatId", 0));
        assertEquals(peer.id, open.getIntExtra("peer_id", 0));
    }

    // J8: a row bound after its peer came online shows the dot
    @Test
    public void rowBoundAfterStatusShowsOnlineDot() {
        User me = appUser("list");
        peer = newUser("peer");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.chatlist);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("USER_ONLINE").putExtra("user_id", peer.id));
        idle();
        peer.api("action", "createchat", "chat_type", "1", "partner_id", "" + me.id);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("CHAT_LIST_UPDATED"));
        waitFor("synced chat", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imageOnlineStatus).getVisibility());
    }

    private long listReceivers() throws Exception {
        Field f = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        f.setAccessible(true);
        return ((Map<?, ?>) f.get(LocalBroadcastManager.getInstance(activity))).keySet().stream()
                .filter(r -> r.getClass().getEnclosingClass() == ChatListFragment.class).count();
    }

    // J8: the list removed by a transaction leaves its two receivers behind no more
    @Test
    public void removedListUnregistersReceivers() throws Exception {
        openListWithChat("bye");
        long registered = listReceivers();
        Fragment chats = activity.getSupportFragmentManager().findFragmentByTag("chats");
        activity.getSupportFragmentManager().beginTransaction().remove(chats).commitNow();
        assertEquals(registered - 2, listReceivers());
    }

    // J8, J10: scrolling the chats, or the contacts for a group, while avatars load leaves each row
    // its own avatar
    @Test
    public void scrolledRowsKeepTheirOwnAvatars() throws Exception {
        User me = appUser("list");
        User[] friends = new User[24];
        for (int i = 0; i < friends.length; i++) {
            friends[i] = newUser("friend" + i);
            me.api("action", "addcontact", "contact_id", "" + friends[i].id, "contact_code", accessCode(friends[i].id), "name", friends[i].name);
        }
        for (int i = 0; i < friends.length; i++) {
            me.api("action", "createchat", "chat_type", "2", "chat_name", "Group " + i,
                    "participant_ids[]", "" + friends[i].id, "participant_ids[]", "" + friends[(i + 1) % 24].id);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.chatlist);
        waitFor("synced chats", () -> list.getAdapter().getItemCount() == 24);
        assertLateAvatarsDropped(list, R.id.imageAvatar);

        SelectChatContact select = Robolectric.buildActivity(SelectChatContact.class).setup().get();
        RecyclerView contacts = select.findViewById(R.id.recyclerViewContacts);
        waitFor("contacts", () -> contacts.getAdapter().getItemCount() == 24);
        assertLateAvatarsDropped(contacts, R.id.imageAvatar);
    }

    // J9
    @Test
    public void menuPinsReportsAndLeaves() {
        openListWithChat("buy my stuff");
        ChatDao chats = AppDatabase.getDatabase(activity).chatDao();
        row(list, 0).performLongClick();
        chooseInDialog(activity.getString(R.string.pin_chat));
        waitFor("pinned", () -> db(() -> chats.getChatById(chatId).isPinned()));

        row(list, 0).performLongClick();
        chooseInDialog(activity.getString(R.string.action_report));
        ((EditText) latestDialog().findViewById(R.id.report_text)).setText("spam");
        confirm();
        waitForToast(activity.getString(R.string.report_sent));

        row(list, 0).performLongClick();
        chooseInDialog(activity.getString(R.string.leave_chat));
        confirm();
        waitForToast(activity.getString(R.string.chat_left));
        waitFor("chat removed", () -> db(() -> chats.chatExists(chatId)) == 0);
    }

    // J10
    @Test
    public void createsGroupFromTwoContacts() throws Exception {
        User me = appUser("owner");
        for (User u : new User[]{newUser("ann"), newUser("bob")}) {
            me.api("action", "addcontact", "contact_id", "" + u.id, "contact_code", accessCode(u.id), "name", u.name);
        }
        SelectChatContact select = Robolectric.buildActivity(SelectChatContact.class).setup().get();
        RecyclerView contacts = select.findViewById(R.id.recyclerViewContacts);
        row(contacts, 0).performClick();
        assertEquals(View.GONE, select.findViewById(R.id.buttonCreateGroup).getVisibility());
        row(contacts, 1).performClick();
        ((EditText) select.findViewById(R.id.name_group)).setText("Weekend");
        select.findViewById(R.id.buttonCreateGroup).performClick();

        waitFor("group opened", () -> shadowOf(select).peekNextStartedActivity() != null);
        Intent open = shadowOf(select).getNextStartedActivity();
        assertEquals(2, open.getIntExtra("chat_type", 0));
        assertEquals("Weekend", open.getStringExtra("chat_name"));
        assertEquals(3, me.api("action", "getchatparticipants", "chat_id", "" + open.getIntExtra("chatId", 0))
                .getJSONArray("participants").length());
    }

    // J10: the screen closed before the contacts come back
    @Test
    public void selectionClosedBeforeContactsArrive() throws Exception {
        appUser("owner");
        CountDownLatch hold = new CountDownLatch(1);
        ChatAPI.networkExecutor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        Robolectric.buildActivity(SelectChatContact.class).setup().pause().stop().destroy();
        hold.countDown();
        settle();
    }
}
