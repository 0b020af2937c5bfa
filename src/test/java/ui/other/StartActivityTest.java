/*
 * Robolectric tests of StartActivity: its choice buttons, login, registration and recovery blocks,
 * and the privacy link. start() builds a fresh activity through setup. type sets a field's text.
 * shown is true only for View.VISIBLE, not for INVISIBLE or GONE. Login refusals are read from
 * ShadowToast. Registration and recovery wait for dialog messages after their requests. The
 * browser and next-screen checks read the intents that Robolectric records in place of starting
 * them.
 */
package ui.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mitetro.connect.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ui.MainActivity;
import ui.UiTest;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest extends UiTest {

    private static StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private static void type(StartActivity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static boolean shown(StartActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // J1
    @Test
    public void choiceCardWithoutUserElseMainScreenAfterSplash() {
        StartActivity a = start();
        // With no saved user the choice buttons show. Each button swaps the visible block, and the
        // back arrow on the recovery block brings the buttons back.
        assertTrue(shown(a, R.id.block_buttons));
        a.findViewById(R.id.buttonpassrec).performClick();
        assertTrue(shown(a, R.id.block_recover) && !shown(a, R.id.block_buttons));
        a.findViewById(R.id.iv_back_recover).performClick();
        a.findViewById(R.id.buttonlogin).performClick();
        assertTrue(shown(a, R.id.block_login) && !shown(a, R.id.block_recover));

        // With a user saved by appUser, a new StartActivity starts nothing at once. The paused
        // main looper must be advanced two seconds before MainActivity is started and the splash
        // finishes.
        appUser("saved");
        StartActivity splash = start();
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    // J2: bad input is refused before any request (the buttons stay enabled)
    @Test
    public void loginRefusesBadEmailAndEmptyPassword() {
        StartActivity a = start();
        type(a, R.id.login_email_signip, "not-an-email");
        type(a, R.id.login_password_signin, "secret");
        a.findViewById(R.id.btn_login).performClick();
        assertEquals(a.getString(R.string.lang_email), ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.btn_login).isEnabled());

        type(a, R.id.login_email_signip, "someone@test.example");
        type(a, R.id.login_password_signin, "");
        a.findViewById(R.id.btn_login).performClick();
        assertEquals(a.getString(R.string.lang_password), ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.btn_login).isEnabled());
    }

    // J3 and J4
    @Test
    public void registerNeedsPrivacyThenPrefillsLoginRepeatsAre101AndRecovers() {
        StartActivity a = start();
        // nanoTime makes the address new on each run, so the first registration succeeds and the
        // repeat gets regemailexist.
        String email = "reg" + System.nanoTime() + "@test.example";
        a.findViewById(R.id.buttonreg).performClick();
        type(a, R.id.reg_email_signup, email);
        a.findViewById(R.id.btn_register).performClick();
        waitForDialogMessage(a.getString(R.string.privacy_policy_required_message));
        assertTrue(a.findViewById(R.id.btn_register).isEnabled());

        ((CheckBox) a.findViewById(R.id.checkbox_privacy_policy)).setChecked(true);
        a.findViewById(R.id.btn_register).performClick();
        waitForDialogMessage(a.getString(R.string.reg_success_info));
        confirm();
        assertTrue(shown(a, R.id.block_login) && !shown(a, R.id.block_reg));
        assertEquals(email, text(a.getWindow().getDecorView(), R.id.login_email_signip));

        // The register button is clicked again even though its block is hidden. performClick
        // ignores visibility, and the checkbox is still checked, so this call reaches the
        // repeated-address answer.
        a.findViewById(R.id.btn_register).performClick();
        waitForDialogMessage(a.getString(R.string.regemailexist));

        // The address just registered gets regcodesend; a second fresh nanoTime address has no
        // account and gets lang_usernotfound.
        type(a, R.id.onrecover_email, email);
        a.findViewById(R.id.btn_recover).performClick();
        waitForDialogMessage(a.getString(R.string.regcodesend));
        type(a, R.id.onrecover_email, "nobody" + System.nanoTime() + "@test.example");
        a.findViewById(R.id.btn_recover).performClick();
        waitForDialogMessage(a.getString(R.string.lang_usernotfound));
    }

    // J5
    @Test
    public void privacyLinkOpensTheBrowser() {
        StartActivity a = start();
        a.findViewById(R.id.link_privacy_policy).performClick();
        // Robolectric records the started intent instead of opening a browser, so the action and
        // URL are read from it.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://chatservice.example/#privacy", view.getDataString());
    }
}
