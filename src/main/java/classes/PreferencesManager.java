package classes;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The logged-in user's id and token, kept in the "user_data" preferences. MyApplication calls
 * init before any getInstance.
 */
public class PreferencesManager {

    private static final String PREFS_NAME = "user_data";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_USER_NAME = "user_name";

    /**
     * This is null until init runs, and getInstance returns null before that.
     */
    private static volatile PreferencesManager instance;

    private final Context context;
    private final SharedPreferences prefs;

    private PreferencesManager(Context context) {
        // The application context keeps the singleton from holding an activity.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        // Each call replaces the instance, so one call per process is expected.
        instance = new PreferencesManager(context);
    }

    public static PreferencesManager getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    // 0 means no user is logged in
    public int getUserId() {
        return prefs.getInt(KEY_USER_ID, 0);
    }

    // Never null; empty when no user is logged in
    public String getUserToken() {
        return prefs.getString(KEY_USER_TOKEN, "");
    }

    public void saveUserData(int userId, String token, String userName) {
        // apply writes to disk in the background, but the getters see the new values at once.
        prefs.edit()
                .putInt(KEY_USER_ID, userId)
                .putString(KEY_USER_TOKEN, token)
                .putString(KEY_USER_NAME, userName)
                .apply();
    }
}
