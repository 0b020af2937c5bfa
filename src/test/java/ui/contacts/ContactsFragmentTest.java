/*
 * Robolectric tests of MainActivity's contacts tab. Most tests begin with openContacts. It gives
 * the app user "me" one contact, Anna, through User.api before the activity exists, grants the
 * notification permission, switches the bottom navigation to contacts and waits for a one-row
 * list. It also sets the activity, view and list fields that addThroughDialog and menu read, so
 * those helpers need it called first. The tests then use the add dialog, the search field, row
 * taps and the long-press menu, and check toasts, dialog messages, list counts and started
 * intents. leavingWhileContactsLoadIsQuiet skips openContacts and only watches for uncaught
 * exceptions while MainActivity is created and destroyed.
 */
package ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import classes.ChatAPI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mitetro.connect.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ui.MainActivity;
import ui.UiTest;
import ui.chat.OnOneChat;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest extends UiTest {

    private User me;
    private User anna;
    private MainActivity activity;
    private View view;
    private RecyclerView list;

    /**
     * Anna is added before MainActivity is built, so the list's first load already holds her, and
     * the one-row wait at the end shows that loading finished.
     */
    private void openContacts() throws Exception {
        me = appUser("me");
        anna = newUser("anna");
        me.api("action", "addcontact", "contact_id", "" + anna.id, "contact_code", accessCode(anna.id), "name", "Anna");
        // Granted, so the main screen asks for nothing and only the chats started here are recorded
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_contacts);
        idle();
        // The fragment is looked up by its tag "contacts"; requireView throws if the fragment has
        // no view yet, which is why idle() runs after the tab switch.
        view = activity.getSupportFragmentManager().findFragmentByTag("contacts").requireView();
        list = view.findViewById(R.id.recyclerViewContacts);
        waitFor("contact list", () -> list.getAdapter().getItemCount() == 1);
    }

    /**
     * Used for refusals and successes alike: each call fills the newest dialog's id, code and name
     * fields, confirms, then waits for the toast whose text comes from the given string resource.
     */
    private void addThroughDialog(String id, String code, String name, int toast) {
        view.findViewById(R.id.fabAddContact).performClick();
        ((EditText) latestDialog().findViewById(R.id.adduserid)).setText(id);
        ((EditText) latestDialog().findViewById(R.id.addusercode)).setText(code);
        ((EditText) latestDialog().findViewById(R.id.addusername)).setText(name);
        confirm();
        waitForToast(activity.getString(toast));
    }

    /**
     * Always long-presses row 0, so the contact it should act on must be first in the list; the
     * menu item is chosen by its label text, not by its id.
     */
    private void menu(int item) {
        row(list, 0).performLongClick();
        chooseInDialog(activity.getString(item));
    }

    // J11, J12
    @Test
    public void addsAndFiltersContacts() throws Exception {
        openContacts();
        User boris = newUser("boris");
        addThroughDialog("", "1", "", R.string.enteruserid);
        // 99999999999 is larger than Integer.MAX_VALUE (2147483647), and the test expects the same
        // toast as for an empty id.
        addThroughDialog("99999999999", "1", "", R.string.enteruserid);
        // The app user's own id must be refused with cannot_add_yourself.
        addThroughDialog("" + me.id, "1", "", R.string.cannot_add_yourself);
        addThroughDialog("" + boris.id, accessCode(boris.id), "Boris", R.string.contact_added);
        waitFor("two contacts", () -> list.getAdapter().getItemCount() == 2);

        ((SearchView) view.findViewById(R.id.searchView)).setQuery("bor", false);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Boris", text(row(list, 0), R.id.textContactName));
    }

    // J11: leaving the app while the contacts request is out crashes no thread
    @Test
    public void leavingWhileContactsLoadIsQuiet() throws Exception {
        appUser("me");
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The previous default handler is kept so that the finally block can restore it even when
        // setup or destroy throws.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // A task parked on this latch keeps the network executor busy while the activity goes from
        // setup to destroy. countDown lets it end, and settle gives any queued work time to run
        // and possibly crash.
        CountDownLatch hold = new CountDownLatch(1);
        ChatAPI.networkExecutor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        try {
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            hold.countDown();
            settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing against the string "[]" makes a failure print every exception that was caught.
        assertEquals("[]", crashes.toString());
    }

    // J11: an avatar that comes after its row was rebound to another contact is dropped
    @Test
    public void lateAvatarSkipsRowNowShowingAnotherContact() throws Exception {
        openContacts();
        User boris = newUser("boris");
        addThroughDialog("" + boris.id, accessCode(boris.id), "Boris", R.string.contact_added);
        waitFor("two contacts", () -> list.getAdapter().getItemCount() == 2);
        SearchView search = view.findViewById(R.id.searchView);
        // Filtering to "ann" and laying out binds row 0 to Anna, so the next filter rebinds that
        // same row to Boris while avatar loads are stalled.
        search.setQuery("ann", false);
        layoutNow(list);
        try (AutoCloseable slow = stallAvatarLoads()) {
            search.setQuery("bor", false);
            layoutNow(list);
            ImageView avatar = row(list, 0).findViewById(R.id.imageAvatar);
            // This is the drawable shown right after the rebind. assertSame then checks that
            // idle() put no late avatar into the view, because any new drawable would be a
            // different object.
            Drawable placeholder = avatar.getDrawable();
            idle();
            assertSame(placeholder, avatar.getDrawable());
        }
    }

    // J13
    @Test
    public void tapCreatesOrOpensChatUnlessBlocked() throws Exception {
        openContacts();
        // The first tap asks for confirmation in a dialog naming Anna; only after confirm does an
        // OnOneChat intent carrying her peer_id appear.
        row(list, 0).performClick();
        waitForDialogMessage("Anna");
        confirm();
        waitFor("chat created", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent created = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnOneChat.class.getName(), created.getComponent().getClassName());
        assertEquals(anna.id, created.getIntExtra("peer_id", 0));

        // A second tap opens the existing chat without a dialog. The defaults -1 and 0 differ, so
        // a missing chatId extra on either intent fails the comparison.
        row(list, 0).performClick();
        waitFor("chat opened", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(created.getIntExtra("chatId", -1), shadowOf(activity).getNextStartedActivity().getIntExtra("chatId", 0));

        // Anna blocks me from her side, so the next tap must show you_are_blocked instead of
        // starting a chat.
        anna.api("action", "blockcontact", "contact_id", "" + me.id);
        row(list, 0).performClick();
        waitForDialogMessage(activity.getString(R.string.you_are_blocked));
    }

    // J14
    @Test
    public void menuRenamesBlocksAndDeletes() throws Exception {
        openContacts();
        menu(R.string.edit_name);
        ((EditText) latestDialog().findViewById(R.id.editName)).setText("Annie");
        confirm();
        waitFor("renamed", () -> text(row(list, 0), R.id.textContactName).equals("Annie"));
        menu(R.string.block_contact);
        confirm();
        waitForToast(activity.getString(R.string.contact_blocked));
        settle(); // the list re-syncs after blocking

        // the server no longer has the contact: the error toast comes on the main thread
        me.api("action", "deletecontact", "contact_id", "" + anna.id);
        menu(R.string.delete_contact);
        confirm();
        waitForToast(activity.getString(R.string.lang_error));
        // With Anna re-added on the server, the second delete succeeds and the list has to become
        // empty.
        me.api("action", "addcontact", "contact_id", "" + anna.id, "contact_code", accessCode(anna.id), "name", "Anna");
        menu(R.string.delete_contact);
        confirm();
        waitForToast(activity.getString(R.string.contact_deleted));
        waitFor("list empty", () -> list.getAdapter().getItemCount() == 0);
    }
}
