package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import classes.AppDatabase;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mitetro.connect.R;

import models.ChatDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends UiTest {

    // J6
    @Test
    public void tabsUnreadBadgeAndOpenSettings() throws Exception {
        User me = appUser("main");
        int chatId = newUser("peer").api("action", "createchat", "chat_type", "1", "partner_id", "" + me.id).getInt("chat_id");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // PushNotificationHandler needs POST_NOTIFICATIONS for chat notifications: the main screen asks for it
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        ChatDao chats = AppDatabase.getDatabase(activity).chatDao();
        waitFor("chat synced", () -> db(() -> chats.chatExists(chatId)) > 0);
        settle();

        db(() -> { chats.incrementUnreadCount(chatId); chats.incrementUnreadCount(chatId); return null; });
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("UNREAD_COUNT_UPDATED"));
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        waitFor("badge 2", () -> nav.getBadge(R.id.nav_chats) != null && nav.getBadge(R.id.nav_chats).getNumber() == 2);

        FragmentManager fm = activity.getSupportFragmentManager();
        nav.setSelectedItemId(R.id.nav_contacts);
        idle();
        assertTrue(fm.findFragmentByTag("chats").isHidden());
        assertFalse(fm.findFragmentByTag("contacts").isHidden());
        // OnOneChat's "choose a language first" comes back through onNewIntent
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("open_settings", true));
        idle();
        assertFalse(fm.findFragmentByTag("settings").isHidden());
        assertTrue(fm.findFragmentByTag("chats").isAdded());

        db(() -> { chats.resetUnread(chatId); return null; });
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("UNREAD_COUNT_UPDATED"));
        waitFor("badge gone", () -> nav.getBadge(R.id.nav_chats) == null);
    }

    // J7
    @Test
    public void settingsKeepLanguageAndDownloadLimit() {
        appUser("settings");
        Context app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("open_settings", true)).setup().get();
        View view = activity.getSupportFragmentManager().findFragmentByTag("settings").requireView();
        assertTrue(view.isShown());

        view.findViewById(R.id.cardTranslation).performClick();
        waitFor("language list", () -> latestDialog() != null && latestDialog().isShowing());
        chooseInDialog("German");
        assertEquals("de", app.getSharedPreferences("chat_settings", Context.MODE_PRIVATE).getString("translate_language", null));
        assertEquals("de", text(view, R.id.tv_translate_language));

        SharedPreferences downloads = app.getSharedPreferences("download_settings", Context.MODE_PRIVATE);
        CompoundButton autoDownload = view.findViewById(R.id.switch_auto_download);
        assertTrue(autoDownload.isChecked());
        autoDownload.performClick();
        assertEquals(0, downloads.getInt("auto_download_max_size_mb", -1));
        view.findViewById(R.id.tv_auto_download_size).performClick();
        chooseInDialog("10 MB");
        assertEquals(10, downloads.getInt("auto_download_max_size_mb", -1));
        assertTrue(autoDownload.isChecked());
    }
}
