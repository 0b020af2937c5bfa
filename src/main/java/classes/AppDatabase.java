package classes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import models.ChatDao;
import models.ChatItem;
import models.ChatMessageDao;
import models.ChatMessageItem;
import models.Contact;
import models.ContactDao;

/**
 * The app's Room database: messages, chats and contacts. One instance per process, built on the
 * application context. DAO calls block, so they run on databaseWriteExecutor or another worker.
 */
@Database(entities = {ChatMessageItem.class, ChatItem.class, Contact.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "connect_database";

    // Volatile so a thread that sees a non-null value under the double-checked lock also sees the
    // fully built database.
    private static volatile AppDatabase INSTANCE;

    public static final ExecutorService databaseWriteExecutor = Executors.newFixedThreadPool(4);

    public abstract ChatMessageDao chatMessageDao();

    public abstract ChatDao chatDao();

    public abstract ContactDao contactDao();

    public static AppDatabase getDatabase(Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    // The application context keeps the process-wide instance from holding an
                    // activity. If the version changes and there is no migration, Room drops and
                    // recreates the tables, and their rows are lost.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DATABASE_NAME)
                            .fallbackToDestructiveMigration()
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return INSTANCE;
    }

    // Empties every table on the executor
    public static void clearDatabase(Context context) {
        clearDatabase(context, null);
    }

    // Empties every table on the executor, then runs onDone on the main thread
    public static void clearDatabase(Context context, Runnable onDone) {
        // Taken before queuing so the background task holds no activity.
        final Context appContext = context.getApplicationContext();
        databaseWriteExecutor.execute(() -> {
            try {
                getDatabase(appContext).clearAllTables();
                ChatAPI.loga("🗑️ Database cleared");
            } catch (Exception e) {
                ChatAPI.loga("❌ Database clear error: " + e.getMessage());
            }
            // This runs after both success and failure, so onDone cannot tell whether the clear
            // worked.
            if (onDone != null) {
                new Handler(Looper.getMainLooper()).post(onDone);
            }
        });
    }
}
