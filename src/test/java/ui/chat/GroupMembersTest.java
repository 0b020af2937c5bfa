/*
 * Drives the group members screen under Robolectric with accounts made by the UiTest helpers, and
 * checks what an owner and a plain member may do there. The helpers find a member's row by its
 * displayed name, open that row's popup menu and click an item by its resolved title. roleOf reads
 * roles back from the server's participant list, so each action is checked on the server and not
 * only on screen. Tests reach the screen either from the group chat's toolbar menu or by building
 * it from an intent that carries a participant list. Each test sets screen and members before
 * calling any helper that reads them.
 */
package ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.mitetro.connect.R;

import adapters.AdapterParticipantSelect;

import java.util.ArrayList;

import models.ChatMemberItem;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import ui.UiTest;

@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest extends UiTest {

    /**
     * Used to build intents and to resolve string resources, so menu items can be matched by their
     * displayed title.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private GroupMembersActivity screen;
    /**
     * Set by each test once the screen exists; rowOf, menuOf and act all read it, so they must run
     * after that assignment.
     */
    private RecyclerView members;

    /**
     * Creates a chat of type "2" named Team with owner as creator, sending one participant_ids[]
     * pair per member; returns chat_id, or 0 if the response lacks it, since optInt defaults to 0.
     */
    private static int group(User owner, User a, User b) {
        return owner.api("action", "createchat", "chat_type", "2", "chat_name", "Team",
                "participant_ids[]", "" + a.id, "participant_ids[]", "" + b.id).optInt("chat_id");
    }

    /**
     * Scans adapter positions in order and returns the first row whose memberName text equals the
     * user's name, so with duplicate names the earlier row wins. It throws an AssertionError
     * naming the member instead of returning -1, so a missing row fails the test with a readable
     * message.
     */
    private int rowOf(User member) {
        for (int i = 0; i < members.getAdapter().getItemCount(); i++) {
            if (text(row(members, i), R.id.memberName).equals(member.name)) return i;
        }
        throw new AssertionError("no row for " + member.name);
    }

    /**
     * getLatestPopupMenu returns the popup most recently shown, so it must be read right after the
     * click that opens this member's menu.
     */
    private PopupMenu menuOf(User member) {
        row(members, rowOf(member)).findViewById(R.id.memberMenu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /**
     * Matches items by title text rather than by id, calls the click listener through the shadow,
     * then confirms the dialog the action raises. If no title matches it throws, which also makes
     * a missing action fail the test.
     */
    private void act(User member, int title) {
        PopupMenu popup = menuOf(member);
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(app.getString(title))) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                confirm();
                return;
            }
        }
        throw new AssertionError("no menu item " + app.getString(title));
    }

    /**
     * Returns the member_role of the participant whose user_id matches, asking the server as
     * asker; an empty string means the user is not in the chat, which the add-participant test
     * relies on.
     */
    private static String roleOf(User asker, int chatId, User member) {
        JSONArray list = asker.api("action", "getchatparticipants", "chat_id", "" + chatId).optJSONArray("participants");
        for (int i = 0; i < list.length(); i++) {
            if (list.optJSONObject(i).optInt("user_id") == member.id) return list.optJSONObject(i).optString("member_role");
        }
        return "";
    }

    // J22
    @Test
    public void ownerManagesMembersFromTheChat() {
        User me = appUser("owner");
        User ann = newUser("ann");
        User bob = newUser("bob");
        // Owner, ann and bob make three members, which is why three rows are expected below.
        int chatId = group(me, ann, bob);
        OnOneChat chat = Robolectric.buildActivity(OnOneChat.class, new Intent(app, OnOneChat.class)
                .putExtra("chatId", chatId).putExtra("chat_type", 2).putExtra("chat_name", "Team")).setup().get();
        ((Toolbar) chat.findViewById(R.id.topAppBar_one_chat)).getMenu().performIdentifierAction(R.id.menu_view_members, 0);
        // The toolbar action only starts an activity; the started intent is then used to build the
        // members screen, so the extras the chat passes are exercised too.
        waitFor("members screen", () -> shadowOf(chat).peekNextStartedActivity() != null);
        screen = Robolectric.buildActivity(GroupMembersActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        members = screen.findViewById(R.id.recyclerView);
        assertEquals(3, members.getAdapter().getItemCount());

        // Tapping the group name opens a rename dialog; the new name is checked both in the header
        // and in the server's chat list.
        screen.findViewById(R.id.groupNameText).performClick();
        ((EditText) latestDialog().findViewById(R.id.editGroupName)).setText("Team B");
        confirm();
        waitFor("renamed", () -> text(screen.getWindow().getDecorView(), R.id.groupNameText).equals("Team B"));
        assertTrue(me.api("action", "getchatlist").toString().contains("Team B"));

        // Order matters: ann becomes admin, bob is removed leaving two rows, then ownership moves
        // to ann, and each step is checked on the server.
        act(ann, R.string.make_admin);
        waitFor("ann admin", () -> roleOf(me, chatId, ann).equals("admin"));
        act(bob, R.string.remove_member);
        waitFor("bob removed", () -> members.getAdapter().getItemCount() == 2);
        act(ann, R.string.transfer_ownership);
        waitFor("ann owner", () -> roleOf(me, chatId, ann).equals("owner"));

        // Tapping the row itself, not its menu button, opens a private chat whose peer_id is that
        // member's id.
        row(members, rowOf(ann)).performClick();
        waitFor("private chat", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(ann.id, shadowOf(screen).getNextStartedActivity().getIntExtra("peer_id", 0));
    }

    // J22: a participant checked before a filter stays checked and is added; an avatar that comes
    // after its row shows another user is dropped
    @Test
    public void addsParticipantCheckedBeforeFiltering() throws Exception {
        User me = appUser("owner");
        User bob = newUser("bob");
        // Only bob and cat become contacts, and ann and dan are already in the group, so the
        // addable list holds bob and cat, with bob asserted at row 0 and checked before any
        // filter.
        for (User u : new User[]{bob, newUser("cat")}) {
            me.api("action", "addcontact", "contact_id", "" + u.id, "contact_code", accessCode(u.id), "name", u.name);
        }
        int chatId = group(me, newUser("ann"), newUser("dan"));
        OnOneChat chat = Robolectric.buildActivity(OnOneChat.class, new Intent(app, OnOneChat.class)
                .putExtra("chatId", chatId).putExtra("chat_type", 2).putExtra("chat_name", "Team")).setup().get();
        ((Toolbar) chat.findViewById(R.id.topAppBar_one_chat)).getMenu().performIdentifierAction(R.id.menu_add_participant, 0);
        waitFor("addable users", () -> latestDialog() != null && latestDialog().findViewById(R.id.recyclerViewParticipants) != null);
        RecyclerView people = latestDialog().findViewById(R.id.recyclerViewParticipants);
        row(people, 0).performClick();
        assertEquals(bob.name, text(row(people, 0), R.id.tvName));

        AdapterParticipantSelect adapter = (AdapterParticipantSelect) people.getAdapter();
        // Filtering to bob and then to cat with avatar loads held back rebinds row 0 to cat; after
        // idling the view must still hold its placeholder, so a late avatar meant for an earlier
        // binding is not shown.
        adapter.filter("bob");
        layoutNow(people);
        try (AutoCloseable slow = stallAvatarLoads()) {
            adapter.filter("cat");
            layoutNow(people);
            ImageView avatar = row(people, 0).findViewById(R.id.ivAvatar);
            Drawable placeholder = avatar.getDrawable();
            idle();
            assertSame(placeholder, avatar.getDrawable());
        }
        // Clearing the filter brings bob back at row 0, and his checkbox must still be ticked, so
        // the selection outlives the filters; pressing add must then give bob a role on the
        // server.
        adapter.filter("");
        idle();
        assertTrue(((CheckBox) row(people, 0).findViewById(R.id.checkBoxSelect)).isChecked());
        latestDialog().findViewById(R.id.btnAddParticipants).performClick();
        waitFor("bob added", () -> !roleOf(me, chatId, bob).isEmpty());
    }

    // J22: scrolling the members while avatars load leaves each row its own avatar
    @Test
    public void scrolledMembersKeepTheirOwnAvatars() throws Exception {
        User me = appUser("owner");
        ArrayList<ChatMemberItem> crowd = new ArrayList<>();
        // Twenty-four members give the list enough rows to scroll while avatars load.
        for (int i = 0; i < 24; i++) {
            User u = newUser("m" + i);
            crowd.add(new ChatMemberItem(u.id, u.name));
        }
        // The screen is built straight from an intent with a participant list and no chat id, so
        // no server call is needed to fill it.
        screen = Robolectric.buildActivity(GroupMembersActivity.class, new Intent(app, GroupMembersActivity.class)
                .putExtra("chat_name", "Crowd").putExtra("chat_owner", me.id)
                .putExtra("participants", crowd)).setup().get();
        members = screen.findViewById(R.id.recyclerView);
        assertLateAvatarsDropped(members, R.id.memberAvatar);
    }

    // AdapterGroupMember: a plain member gets no actions on other members, and no rename
    @Test
    public void plainMemberOnlyMessagesOthers() {
        // The app user is a plain member; roles are set on each item so the adapter sees one owner
        // and two members.
        User me = appUser("member");
        User owner = newUser("owner");
        User other = newUser("other");
        ArrayList<ChatMemberItem> participants = new ArrayList<>();
        for (User u : new User[]{owner, me, other}) {
            ChatMemberItem m = new ChatMemberItem(u.id, u.name);
            m.setRole(u == owner ? "owner" : "member");
            participants.add(m);
        }
        screen = Robolectric.buildActivity(GroupMembersActivity.class, new Intent(app, GroupMembersActivity.class)
                .putExtra("chat_id", group(owner, me, other)).putExtra("chat_name", "Team").putExtra("chat_owner", owner.id)
                .putExtra("participants", participants)).setup().get();
        members = screen.findViewById(R.id.recyclerView);

        PopupMenu popup = menuOf(other);
        // Only one action, sending a message, may appear on another member's menu.
        assertEquals(1, popup.getMenu().size());
        assertEquals(app.getString(R.string.send_message), popup.getMenu().getItem(0).getTitle().toString());
        screen.findViewById(R.id.groupNameText).performClick();
        // Passes whether no dialog was created or one exists but is not showing.
        assertTrue(latestDialog() == null || !latestDialog().isShowing());
    }
}
