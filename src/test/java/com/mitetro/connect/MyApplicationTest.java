/*
 * Checks two app-wide behaviours under Robolectric. A login saved through
 * PreferencesManager.saveUserData must land in the private "user_data" SharedPreferences file and
 * read back after PreferencesManager.init. Activity start and stop events must make MyApplication
 * report its foreground state and send APP_STATE_CHANGED intents to WebSocketService. Both tests
 * call PreferencesManager.getInstance without calling init first.
 */
package com.mitetro.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import classes.PreferencesManager;
import services.WebSocketService;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void loginIsKeptInUserDataPreferences() {
        PreferencesManager prefs = PreferencesManager.getInstance();
        // Before any save, the getters give user id 0 and an empty token.
        assertEquals(0, prefs.getUserId());
        assertEquals("", prefs.getUserToken());

        prefs.saveUserData(42, "tok", "");
        // WebSocketService opens the same file
        assertEquals(42, RuntimeEnvironment.getApplication()
                .getSharedPreferences("user_data", Context.MODE_PRIVATE).getInt("user_id", 0));
        // Re-initialising against the application makes the instance read the file again, so the
        // 42 and "tok" checked next are what storage holds.
        PreferencesManager.init(RuntimeEnvironment.getApplication());
        assertEquals(42, PreferencesManager.getInstance().getUserId());
        assertEquals("tok", PreferencesManager.getInstance().getUserToken());
    }

    @Test
    public void foregroundChangesReachWebSocketService() {
        PreferencesManager.getInstance().saveUserData(42, "tok", "");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume. This first started activity
        // flips isAppInForeground to true and starts WebSocketService with foreground=true.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(MyApplication.isAppInForeground());
        Intent intent = app.getNextStartedService();
        assertEquals(WebSocketService.class.getName(), intent.getComponent().getClassName());
        assertEquals("APP_STATE_CHANGED", intent.getAction());
        assertTrue(intent.getBooleanExtra("foreground", false));

        // Moving between activities stays in the foreground
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // The second activity is already started, so stopping the first must not count as leaving
        // the foreground, and getNextStartedService has nothing queued.
        first.pause().stop();
        assertNull(app.getNextStartedService());

        // Once no started activity remains, the app is in the background and a second
        // APP_STATE_CHANGED intent carries foreground=false. The default of true makes a missing
        // extra fail the check.
        second.pause().stop();
        assertFalse(MyApplication.isAppInForeground());
        assertFalse(app.getNextStartedService().getBooleanExtra("foreground", true));
    }
}
