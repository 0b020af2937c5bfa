package ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.function.BooleanSupplier;

import classes.AppDatabase;
import classes.ChatAPI;
import classes.PreferencesManager;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Base of the ui tests: the replacement server for each class, its users, and waiting on the app's threads. */
public abstract class UiTest {

    private static server.Main running;

    @BeforeClass
    public static void startServer() throws Exception {
        running = server.Main.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        running.stop();
    }

    public static final class User {
        public final int id;
        public final String token;
        public final String name;

        User(int id, String token, String name) {
            this.id = id;
            this.token = token;
            this.name = name;
        }

        /** A server action as this user (the other side of a chat). */
        public JSONObject api(String... form) {
            FormBody.Builder body = new FormBody.Builder().add("id", String.valueOf(id)).add("token", token).add("auth", "1");
            for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
            return post(body);
        }
    }

    /** Registers a user (the server "mails" its password) and logs it in. */
    public static User newUser(String name) {
        String email = name + System.nanoTime() + "@test.example";
        post(new FormBody.Builder().add("action", "reguser").add("email", email).add("lang", "en").add("auth", "0"));
        JSONObject r = post(new FormBody.Builder().add("action", "authorization").add("login", email)
                .add("pass", running.password(email)).add("auth", "0"));
        return new User(r.optInt("id"), r.optString("token"), r.optString("name"));
    }

    /** The app runs as this user, as StartActivity leaves it after a login. */
    public static User appUser(String name) {
        User u = newUser(name);
        PreferencesManager.getInstance().saveUserData(u.id, u.token, "");
        return u;
    }

    /** A user's access code (the server mails it to the person). */
    public static String accessCode(int userId) throws Exception {
        Map<?, ?> users = (Map<?, ?>) field(field(running, "db"), "users");
        return (String) field(users.get(userId), "code");
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static JSONObject post(FormBody.Builder body) {
        Request request = new Request.Builder().url("https://api.chat-backend.example/gateway/").post(body.build()).build();
        try (Response response = ChatAPI.httpClient.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs on the database executor, as the app's queries do (Room refuses the main thread). */
    public static <T> T db(Callable<T> work) {
        try {
            return AppDatabase.databaseWriteExecutor.submit(work).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the requests and database writes queued so far are done. */
    public static void settle() throws Exception {
        for (int round = 0; round < 2; round++) {
            ChatAPI.networkExecutor.submit(() -> { }).get();
            // the four database threads meet here only once every earlier write has finished
            CyclicBarrier barrier = new CyclicBarrier(4);
            AppDatabase.databaseWriteExecutor.invokeAll(Collections.nCopies(4, (Callable<Integer>) barrier::await));
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the app's background threads run until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void waitForToast(String text) {
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The row at this position once the list has laid it out. */
    public static View row(RecyclerView list, int position) {
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Lays a list out at once: its rows are bound without running what the main thread has queued. */
    public static void layoutNow(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /**
     * Keeps the app's four avatar loader threads busy, as a slow network does. It returns once they
     * all wait here, so every load queued before has finished and its result waits for the main
     * thread; closing answers the stalled loads (an empty picture) and the loader goes on.
     */
    public static AutoCloseable stallAvatarLoads() throws IOException {
        ServerSocket slow = new ServerSocket(0);
        slow.setSoTimeout(120_000); // loads an earlier test left retrying go first
        for (int i = 0; i < 8; i++) {
            ChatAPI.getCroppedBitmapByURLAsync("http://127.0.0.1:" + slow.getLocalPort() + "/" + i, "slow" + slow.getLocalPort() + "_" + i, b -> { });
        }
        List<Socket> waiting = new ArrayList<>();
        for (int i = 0; i < 4; i++) waiting.add(slow.accept());
        return () -> {
            for (int i = 0; i < 8; i++) {
                try (Socket s = i < 4 ? waiting.get(i) : slow.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    while (!request.readLine().isEmpty()) { }
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                }
            }
            slow.close();
        };
    }

    private static List<Drawable> avatars(RecyclerView list, int avatarId) {
        List<Drawable> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) shown.add(((ImageView) list.getChildAt(i).findViewById(avatarId)).getDrawable());
        return shown;
    }

    /**
     * From the top of a long list, scrolls a screen down, then two more while the avatars load: an
     * avatar that comes after its row was rebound changes no row.
     */
    public static void assertLateAvatarsDropped(RecyclerView list, int avatarId) throws Exception {
        list.scrollToPosition(0);
        waitFor("top row", () -> list.getChildCount() > 0 && list.getChildAdapterPosition(list.getChildAt(0)) == 0);
        stallAvatarLoads().close();
        idle();
        list.scrollBy(0, list.getHeight());
        try (AutoCloseable slow = stallAvatarLoads()) {
            list.scrollBy(0, 2 * list.getHeight());
            List<Drawable> shown = avatars(list, avatarId);
            idle();
            Assert.assertEquals(shown, avatars(list, avatarId));
        }
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static void waitForDialogMessage(String message) {
        waitFor("dialog " + message, () -> latestDialog().findViewById(android.R.id.message) != null
                && text(latestDialog().getWindow().getDecorView(), android.R.id.message).contains(message));
    }

    /** Presses the positive button of the latest dialog. */
    public static void confirm() {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the item with this text in the latest list dialog. */
    public static void chooseInDialog(String item) {
        ListView list = ((AlertDialog) latestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no dialog item " + item);
    }
}
