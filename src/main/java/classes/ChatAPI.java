/*
 * Wraps a chat backend reached through a single HTTP gateway: nearly every call builds a multipart
 * form carrying the user id and token from PreferencesManager, an auth flag, an action name and
 * the app_ver string from getver. Callback-style calls queue their work on the single-thread
 * networkExecutor, so they run one at a time in submission order, and their callbacks fire on that
 * worker thread; sendReport alone posts its callbacks to the main thread. sendmsg, uploadchatfile
 * and leaveChatAPI block their caller and return a JSONObject instead. Avatar-style images go
 * through a four-thread pool that caches files under MySet.tmpimg, re-downloads stale or
 * unreadable ones with retries, and hands bitmaps back on the main thread. syncAllChats and
 * retryPendingMessages tie server replies to the local database through ChatDao and
 * ChatMessageDao, and announce upload progress and status changes to the rest of the app with
 * LocalBroadcastManager.
 */
package classes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.webkit.MimeTypeMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mitetro.connect.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import models.ChatDao;
import models.ChatItem;
import models.ChatMemberItem;
import models.ChatMessageDao;
import models.ChatMessageItem;
import models.ContactItem;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONObject;

import settings.MySet;

public class ChatAPI {
    private static String json = "";

    /**
     * Shared by every gateway request in this class; the image download path does not use it,
     * because it reads through URL.openStream. Connect and write give up after 30 s and reads
     * after 60 s, and a timeout surfaces as a SocketTimeoutException that several callers catch
     * separately, though only to change the log text.
     */
    public static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
    /**
     * A single worker thread, so queued tasks run strictly one after another in FIFO order. A slow
     * task holds up everything queued behind it: retryPendingMessages, for example, sleeps 5 s
     * after each failed send and 500 ms between sends. Tasks that enqueue follow-up work here, as
     * syncAllChats and createPrivateChat do, only get that work run after the current task
     * returns.
     */
    public static final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    private static final ExecutorService retryExecutor = Executors.newCachedThreadPool();

    /**
     * Used for two separate limits: the number of download attempts in downloadFileWithRetry, and
     * the retryCount at which retryPendingMessages stops sending a message and marks it
     * STATUS_ERROR.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Base for the exponential back-off in calculateRetryDelay. With three attempts the sleeps are
     * 1000 ms after the first failure and 2000 ms after the second, so the 10 s cap is only
     * reached if MAX_RETRY_COUNT is raised to five or more.
     */
    private static final long BASE_RETRY_DELAY_MS = 1000; // 1 сек
    private static final long MAX_RETRY_DELAY_MS = 10000; // 10 сек

    /**
     * Holds the local ids of messages that retryPendingMessages is currently resending. It is a
     * synchronized wrapper so that membership checks and the removal in the finally block see a
     * consistent set from any thread.
     */
    private static final Set<Long> inFlightMessages = Collections.synchronizedSet(new HashSet<>());

    /**
     * Up to four bitmap loads, each possibly several download attempts plus sleeps, run at once;
     * further requests wait in the pool's queue instead of holding up networkExecutor.
     */
    private static final ExecutorService imageLoaderExecutor = Executors.newFixedThreadPool(4);

    /**
     * Bound to the main looper; Runnables posted here run on the UI thread, which is how bitmap
     * callbacks and sendReport results reach views.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Invoked on the main thread. For getBitmapByURLAsync the bitmap is null whenever the cache
     * read and every download attempt fail; the cropped variant passes the placeholder resource
     * bitmap instead.
     */
    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * Fixed client version string, sent as the app_ver form field with every gateway request built
     * in this class.
     */
    public static String getver() {
        return "202606151.01 6";
    }

    /**
     * Null or empty input is rejected before the regex runs; matches() requires the whole sequence
     * to fit Android's EMAIL_ADDRESS pattern, so text with an address embedded among other words
     * returns false.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }



    /**
     * Loads from the disk cache or the network on imageLoaderExecutor, then posts the possibly
     * null result to the main thread. filename names the cache file under MySet.tmpimg, so two
     * different URLs given the same filename share, and overwrite, one cache entry.
     */
    public static void getBitmapByURLAsync(final String urlfile, final String filename, final BitmapCallback callback) {
        imageLoaderExecutor.execute(() -> {
            // With no callback the task ends before touching the cache or the network, so nothing
            // is downloaded or written.
            if (callback == null) return;

            // Blocking call on the pool thread; it may take up to three network attempts and the
            // back-off sleeps between them.
            Bitmap bitmap = loadBitmapFromCacheOrDownload(urlfile, filename);

            // Возвращаем результат в главный поток
            mainHandler.post(() -> callback.onBitmapLoaded(bitmap));
        });
    }

    // Версия с обрезкой по кругу
    public static void getCroppedBitmapByURLAsync(final String urlfile, final String filename, final BitmapCallback callback) {
        // Same load path as getBitmapByURLAsync, followed by a circular crop, both done off the
        // main thread.
        imageLoaderExecutor.execute(() -> {
            if (callback == null) return;

            Bitmap originalBitmap = loadBitmapFromCacheOrDownload(urlfile, filename);
            // getCroppedBitmap turns a null load result into the placeholder resource bitmap, so a
            // failed load shows that placeholder rather than nothing.
            Bitmap croppedBitmap = getCroppedBitmap(originalBitmap);

            // The crop happens before posting, so the main thread only receives the finished
            // bitmap.
            mainHandler.post(() -> callback.onBitmapLoaded(croppedBitmap));
        });
    }

    // Вспомогательный метод для загрузки битмапа с кэшированием
    private static Bitmap loadBitmapFromCacheOrDownload(String urlfile, String filename) {
        // Stays null if anything throws before a successful decode, and that null is what the
        // caller receives.
        Bitmap bitmap = null;
        // Cleared only when a cached file exists, passes the age check where one applies, and
        // decodes to a bitmap; any other outcome falls through to the download.
        boolean needDownload = true;

        try {
            // A null filename throws here and is caught below, so the method returns null without
            // any network access. An empty filename skips the cache check on the next line.
            File outputFile = new File(MySet.tmpimg, filename);

            // Проверяем существование и актуальность файла
            if (!filename.isEmpty() && outputFile.exists()) {
                // The age check needs java.nio file attributes, which are only available from API
                // 26. Older devices skip it and reuse any cached file that decodes, however old.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // Age in milliseconds since the file's recorded creation time; a file created
                    // five minutes ago gives 300000.
                    long fileAgeMillis = java.time.Instant.now().toEpochMilli() -
                            java.nio.file.Files.readAttributes(outputFile.toPath(), java.nio.file.attribute.BasicFileAttributes.class).creationTime().toMillis();

                    // Compared with the int value of MySet.setting_raznica: if that setting were
                    // 3600000, a 300000 ms old file would be reused and a 4000000 ms old file
                    // would be downloaded again.
                    if (fileAgeMillis <= MySet.setting_raznica.intValue()) {
                        // A cache file that fails to decode leaves needDownload true, so it is
                        // overwritten by a fresh download instead of being served.
                        bitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
                        if (bitmap != null) {
                            needDownload = false;
                        }
                    }
                } else {
                    // Pre-API-26 path: no expiry, only the decode check decides reuse.
                    bitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
                    if (bitmap != null) {
                        needDownload = false;
                    }
                }
            }

            // Also reached when the cached file is stale, so a fresh download replaces the old
            // file in place.
            if (needDownload) {
                // Creates the cache directory on first use; the result is ignored because a
                // failure shows up when the output stream is opened.
                outputFile.getParentFile().mkdirs();

                // Используем загрузку с повторными попытками
                downloadFileWithRetry(urlfile, outputFile);

                // Проверяем целостность загруженного файла
                bitmap = android.graphics.BitmapFactory.decodeFile(outputFile.getAbsolutePath());
                // A download that completed but does not decode as an image is deleted here, so
                // the next request downloads again instead of reading a bad cache entry; the
                // caller gets null.
                if (bitmap == null) {
                    // Файл поврежден, удаляем его
                    outputFile.delete();
                    loga("Invalid image file downloaded: " + urlfile);
                    return null;
                }
            }

        } catch (Exception e) {
            // Also catches the exception rethrown after the last failed download attempt and any
            // interruption of its sleeps; bitmap is still null on those paths, so null is
            // returned.
            loga("loadBitmapFromCacheOrDownload error: " + e.getMessage());
        }

        return bitmap;
    }

    // Повторная загрузка с экспоненциальной задержкой
    private static void downloadFileWithRetry(String urlfile, File outputFile) throws Exception {
        // Counts completed attempts, from 0 up to MAX_RETRY_COUNT; it is also the exponent input
        // to calculateRetryDelay.
        int attempt = 0;
        // Remembers the most recent failure so the caller sees the real cause rather than a
        // generic message.
        Exception lastException = null;

        // With MAX_RETRY_COUNT at 3 the body runs at most three times.
        while (attempt < MAX_RETRY_COUNT) {
            try {
                loga("Download attempt " + (attempt + 1) + " for " + urlfile);

                // Использовать базовый метод
                downloadUrlToFileCompatible(urlfile, outputFile);

                // Если успешно - возвращаем
                loga("Download successful on attempt " + (attempt + 1));
                // The first successful attempt ends the method; later attempts and their delays
                // are skipped.
                return;

            } catch (SocketTimeoutException e) {
                // Timeouts are caught separately only to log a different message; they are
                // recorded and retried exactly like other errors.
                lastException = e;
                loga("Timeout on attempt " + (attempt + 1) + ": " + e.getMessage());

            } catch (Exception e) {
                lastException = e;
                loga("Download error on attempt " + (attempt + 1) + ": " + e.getMessage());
            }

            // Incremented before the delay, so the first back-off uses attempt 1: attempt 1 fails,
            // delay 1000 ms; attempt 2 fails, delay 2000 ms; attempt 3 fails, no sleep, and the
            // loop ends.
            attempt++;
            // No sleep after the final attempt, so a run of three failures waits about 3 s in
            // total besides the download time.
            if (attempt < MAX_RETRY_COUNT) {
                long delay = calculateRetryDelay(attempt);
                // An interrupt during this sleep throws InterruptedException out of the method,
                // ending the retries early; loadBitmapFromCacheOrDownload catches it and returns
                // null.
                Thread.sleep(delay);
            }
        }

        // Если все попытки провалились, бросаем исключение
        if (lastException != null) {
            // Every failed iteration sets lastException, so this branch is taken whenever at least
            // one attempt ran.
            throw lastException;
        } else {
            // Only reachable when the loop body never runs, that is when MAX_RETRY_COUNT is zero
            // or less.
            throw new Exception("Download failed after " + MAX_RETRY_COUNT + " attempts");
        }
    }

    /**
     * Plain URL stream rather than httpClient, so the OkHttp timeouts above do not apply here. A
     * malformed URL throws before any file is opened and counts as a failed attempt.
     * FileOutputStream opens without append, so each attempt truncates and rewrites the file.
     */
    private static void downloadUrlToFileCompatible(String urlfile, File outputFile) throws Exception {
        URL url = new URL(urlfile);
        // Both streams are closed even when the read fails midway; a partially written file is
        // left on disk and is dealt with by the decode check in the caller.
        try (InputStream in = url.openStream();
             FileOutputStream fos = new FileOutputStream(outputFile)) {

            // 4 KB read buffer; read may return fewer bytes, and only bytesRead bytes are written
            // each time.
            byte[] buffer = new byte[4096];
            int bytesRead;
            long totalBytesRead = 0;
            long lastProgressTime = System.currentTimeMillis();

            while ((bytesRead = in.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;

                long currentTime = System.currentTimeMillis();
                // Logs progress at most once per 2 s of wall time; for 1048576 bytes read so far,
                // the log shows 1024 KB because of integer division by 1024.
                if (currentTime - lastProgressTime > 2000) {
                    loga("Download progress: " + (totalBytesRead / 1024) + " KB");
                    lastProgressTime = currentTime;
                }
            }

            // Pushes any buffered bytes out before try-with-resources closes the stream, so the
            // decode in the caller sees the whole file.
            fos.flush();
            loga("Download completed: " + (totalBytesRead / 1024) + " KB");
        }
    }

    // Расчет задержки с экспоненциальным ростом
    private static long calculateRetryDelay(int attempt) {
        // Doubles per attempt starting from 1000 ms: attempt 1 gives 1000, 2 gives 2000, 3 gives
        // 4000. Math.pow works in double, so the result is cast back to long before multiplying.
        long delay = BASE_RETRY_DELAY_MS * (long) Math.pow(2, attempt - 1);
        // Caps growth: attempt 5 would compute 16000 ms and be reduced to 10000.
        return Math.min(delay, MAX_RETRY_DELAY_MS);
    }

    // Сохранение токена в фоновом потоке
    public static void saveTokenFCM_HPK(String pushtoken, int tokentype) {
        // Fire-and-forget on networkExecutor; no callback is offered, the reply is only logged,
        // and nothing in this method schedules another attempt after a failure. tokentype is
        // forwarded as given.
        ChatAPI.networkExecutor.execute(() -> {
            try {
                // Two-letter language code of the device's default locale, for example "en" or
                // "ru", sent as the locale field.
                String lang = Locale.getDefault().getLanguage();
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("pushtoken", pushtoken)
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("tokentype", String.valueOf(tokentype))
                        .addFormDataPart("locale", lang)
                        .addFormDataPart("action", "savepushtoken")
                        .addFormDataPart("app_ver", ChatAPI.getver())
                        .build();

                Request request = new Request.Builder()
                        .url("https://api.chat-backend.example/gateway/")
                        .post(requestBody)
                        .build();

                // execute() blocks the worker thread until the server answers or a timeout fires.
                Response response = ChatAPI.httpClient.newCall(request).execute();
                String responseBody = response.body().string();
                ChatAPI.loga("Token saved: " + responseBody);

            } catch (SocketTimeoutException e) {
                ChatAPI.loga("Timeout saving token, will retry later: " + e);
            } catch (Exception e) {
                ChatAPI.loga("Error saving token: " + e);
            }
        });
    }

    /**
     * Queues a save_call_offer request on networkExecutor with the caller and callee ids, display
     * name, video flag and the offer string. There is no callback; success and failure both end in
     * a log line.
     */
    public static void saveCallOffer(String callId, String offer, int callerId, String callerName,
                                     int calleeId, boolean isVideo, List<Map<String, String>> candidates) {
        networkExecutor.execute(() -> {
            try {
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("action", "save_call_offer")
                        .addFormDataPart("call_id", callId)
                        .addFormDataPart("offer", offer)
                        .addFormDataPart("caller_id", String.valueOf(callerId))
                        .addFormDataPart("caller_name", callerName)
                        .addFormDataPart("callee_id", String.valueOf(calleeId))
                        .addFormDataPart("is_video", isVideo ? "1" : "0")
                        .addFormDataPart("app_ver", getver());

                // Преобразуем List<Map<String,String>> в JSON, используя JSONArray и JSONObject
                if (candidates != null && !candidates.isEmpty()) {
                    // Each candidate map becomes one JSON object in the array, in list order.
                    JSONArray candidatesArray = new JSONArray();
                    for (Map<String, String> candidate : candidates) {
                        JSONObject candidateObj = new JSONObject();
                        // Values are copied as strings, so sdpMLineIndex is sent as text such as
                        // "0" rather than a JSON number. A key missing from the map yields null,
                        // and a null put leaves that key out of the object.
                        candidateObj.put("candidate", candidate.get("candidate"));
                        candidateObj.put("sdpMid", candidate.get("sdpMid"));
                        candidateObj.put("sdpMLineIndex", candidate.get("sdpMLineIndex"));
                        candidatesArray.put(candidateObj);
                    }
                    // Sent as a JSON text field; a null or empty list adds no candidates part at
                    // all.
                    builder.addFormDataPart("candidates", candidatesArray.toString());
                }

                RequestBody requestBody = builder.build();
                Request request = new Request.Builder()
                        .url("https://api.chat-backend.example/gateway/")
                        .post(requestBody)
                        .build();
                Response response = httpClient.newCall(request).execute();
                String responseBody = response.body().string();
                // The body is logged whatever the HTTP status; no status check is made for this
                // action.
                loga("Call offer saved: " + responseBody);
            } catch (Exception e) {
                loga("Error saving call offer: " + e);
            }
        });
    }

    /**
     * Debug-level log under the tag "myLogs"; every log line in this class goes through here,
     * including raw server replies and message text.
     */
    public static void loga(String stroka) {
        Log.d("myLogs", stroka);
    }



    /**
     * Returns a new bitmap of the same size where only a centred circle of the source is opaque.
     * For a null input it decodes a placeholder mipmap through the PreferencesManager context,
     * which must therefore be set. For a 200x100 source the circle is centred at (100, 50) with
     * radius 50, i.e. half the height.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return BitmapFactory.decodeResource(PreferencesManager.getInstance().getContext().getResources(), R.mipmap.one_pixel_foreground);
        }

        // ARGB_8888 keeps an alpha channel, which the transparent area outside the circle depends
        // on.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only the paint's full opacity matters: under SRC_IN the circle acts as a mask and its
        // colour never appears in the output.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        // Starts from fully transparent pixels so everything outside the circle stays see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // Coordinates come from integer division, so odd sizes round down: a 101-pixel width gives
        // a centre x of 50.
        canvas.drawCircle(Math.round(bitmap.getWidth() / 2), Math.round(bitmap.getHeight() / 2),
                Math.round(bitmap.getHeight() / 2), paint);
        // SRC_IN keeps the source bitmap's pixels only where the destination, the circle just
        // drawn, is opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Identical source and destination rectangles, so the bitmap is copied without scaling.
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Returns at once; the deletion runs on a new plain Thread, not on networkExecutor, and
     * nothing reports when it has finished.
     */
    public static void clearChatTables() {
        try {
            // Checked on the calling thread so no thread is started without a context; the context
            // is fetched again inside the thread for the database.
            if (PreferencesManager.getInstance().getContext() == null) {
                loga("⚠️ Cannot clear chat tables: context is null");
                return;
            }
            new Thread(() -> {
                try {
                    AppDatabase db = AppDatabase.getDatabase(
                            PreferencesManager.getInstance().getContext().getApplicationContext());

                    // Очищаем таблицы сообщений и чатов
                    db.chatMessageDao().clearAllMessages();
                    loga("🗑️ Таблица chat_messages очищена");

                    // Runs only if clearing messages succeeded: an exception there skips straight
                    // to the catch, leaving the chats table untouched.
                    db.chatDao().clearAllChats();
                    loga("🗑️ Таблица chats очищена");

                } catch (Exception e) {
                    loga("❌ Ошибка очистки таблиц чатов: " + e.getMessage());
                }
            }).start();

        } catch (Exception e) {
            loga("❌ Error clearing chat tables: " + e.getMessage());
        }
    }

    /**
     * Both methods are called on the networkExecutor thread, not the main thread.
     */
    public interface GetChatListCallback {
        void onSuccess(JSONArray chatsArray);
        void onError();
    }

    /**
     * Fetches the chat list. The callback runs on the network thread. A non-2xx status, an empty
     * body, a reply with no "chats" key or any exception calls onError. A non-array "chats" calls
     * onSuccess with an empty array.
     */
    public static void getChatList(final GetChatListCallback callback) {
        networkExecutor.execute(() -> {
            // Declared outside the try so the finally block can close it on every path, including
            // the early returns and exceptions.
            Response response = null;
            try {
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("action", "getchatlist")
                        .addFormDataPart("app_ver", getver())
                        .build();

                Request request = new Request.Builder()
                        .url("https://api.chat-backend.example/gateway/")
                        .post(requestBody)
                        .build();

                response = httpClient.newCall(request).execute();

                if (!response.isSuccessful()) {
                    if (callback != null) {
                        callback.onError();
                    }
                    return;
                }

                // A missing body is treated as an empty one and ends in onError below.
                String responseBody = response.body() != null ? response.body().string() : "";

                if (responseBody.isEmpty()) {
                    if (callback != null) {
                        callback.onError();
                    }
                    return;
                }

                // A body that is not a JSON object throws JSONException, which the generic catch
                // turns into onError.
                JSONObject json = new JSONObject(responseBody);

                if (json.has("chats")) {
                    JSONArray chatsArray = json.optJSONArray("chats");
                    if (chatsArray == null) {
                        chatsArray = new JSONArray();
                    }
                    if (callback != null) {
                        callback.onSuccess(chatsArray);
                    }
                } else {
                    // No "chats" key is an error reply (e.g. an expired token), not an empty list
                    if (callback != null) {
                        callback.onError();
                    }
                }

            } catch (SocketTimeoutException e) {
                // Timeouts are logged separately but end in the same onError as any other failure.
                loga("getChatList timeout: " + e.getMessage());
                if (callback != null) {
                    callback.onError();
                }
            } catch (Exception e) {
                loga("getChatList error: " + e.getMessage());
                if (callback != null) {
                    callback.onError();
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        });
    }

    // Загружает список чатов с сервера и синхронизирует его с локальной базой
    public static void syncAllChats(final Context context, final SyncCallback callback) {
        // getChatList delivers onSuccess on the networkExecutor thread; the database work is
        // queued again on that executor, so it runs after the current task and after anything
        // already waiting in the queue.
        getChatList(new GetChatListCallback() {
            @Override
            public void onSuccess(JSONArray serverChats) {
                networkExecutor.execute(() -> {
                    try {
                        // The database is opened on the worker thread, so none of the DAO calls
                        // below run on the main thread.
                        ChatDao chatDao = AppDatabase.getDatabase(context).chatDao();

                        // An empty server list, including a non-array "chats" that getChatList
                        // turned into an empty array, wipes every local chat and still reports
                        // success.
                        if (serverChats == null || serverChats.length() == 0) {
                            chatDao.clearAllChats();
                            if (callback != null) {
                                callback.onComplete(true);
                            }
                            return;
                        }

                        // Collects every id seen from the server for the deletion pass after the
                        // insert loop.
                        List<Integer> serverChatIds = new ArrayList<>();

                        for (int i = 0; i < serverChats.length(); i++) {
                            JSONObject chatJson = serverChats.getJSONObject(i);
                            // chat_id and chat_type are required: a missing or non-numeric value
                            // throws, which aborts the sync with onError, keeps the chats inserted
                            // so far and skips the deletion pass.
                            int chatId = chatJson.getInt("chat_id");
                            serverChatIds.add(chatId);

                            ChatItem chatItem = new ChatItem();
                            chatItem.setChatId(chatId);
                            chatItem.setChatType(chatJson.getInt("chat_type"));
                            chatItem.setChatName(chatJson.optString("chat_name", ""));
                            // Absent fields fall back to chat_peer -1 and chat_owner 0; the other
                            // optional fields default to empty text or 0.
                            chatItem.setChatPeer(chatJson.optInt("chat_peer", -1));
                            chatItem.setChatOwner(chatJson.optInt("chat_owner", 0));
                            // Turns the last message into the preview line stored on the chat,
                            // based on its message type.
                            String lastMsgText = formatLastMessageText(
                                    chatJson.optInt("last_message_type", 0),
                                    chatJson.optString("last_message", ""),
                                    chatJson.optString("last_message_filename", "")
                            );
                            chatItem.setLastMessage(lastMsgText);
                            chatItem.setLastTimestamp(chatJson.optLong("last_timestamp", 0));

                            // Читаем только avatar_url и avatar_updated_at
                            String avatarUrl = chatJson.optString("avatar_url", "");
                            long avatarUpdatedAt = chatJson.optLong("avatar_updated_at", 0);
                            chatItem.setAvatarUrl(avatarUrl);
                            chatItem.setAvatarUpdatedAt(avatarUpdatedAt);

                            // Stored as a string; when the server sends an array here, getString
                            // returns its JSON text. Without the key the item keeps its default
                            // participants value.
                            if (chatJson.has("participants")) {
                                chatItem.setParticipants(chatJson.getString("participants"));
                            }

                            // Pinned state and unread count are not taken from the server, so they
                            // are copied from the existing row; without this the row written by
                            // insertChat would lose them. New chats start unpinned with zero
                            // unread.
                            ChatItem existing = chatDao.getChatById(chatId);
                            if (existing != null) {
                                chatItem.setPinned(existing.isPinned());
                                chatItem.setUnreadCount(existing.getUnreadCount());
                            } else {
                                chatItem.setPinned(false);
                                chatItem.setUnreadCount(0);
                            }

                            chatDao.insertChat(chatItem);
                        }

                        // Removes local chats the server no longer lists: local ids {1, 2, 3}
                        // against server ids {2, 3, 4} insert or refresh 2, 3 and 4 and delete 1.
                        List<Integer> dbChatIds = chatDao.getAllChatIds();
                        for (int dbChatId : dbChatIds) {
                            if (!serverChatIds.contains(dbChatId)) {
                                chatDao.deleteChat(dbChatId);
                            }
                        }

                        loga("✅ Синхронизация чатов завершена, всего: " + serverChatIds.size());
                        if (callback != null) {
                            // onComplete is called with true here and in the empty-list branch;
                            // failures go to onError instead.
                            callback.onComplete(true);
                        }

                    } catch (Exception e) {
                        loga("❌ Ошибка синхронизации: " + e.getMessage());
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                });
            }

            @Override
            public void onError() {
                // Runs on the networkExecutor thread, like the success path.
                if (callback != null) {
                    callback.onError();
                }
            }
        });
    }

    /**
     * Same sync with no callback, so the outcome is only visible in the log.
     */
    public static void syncAllChats(final Context context) {
        syncAllChats(context, null);
    }

    // Вспомогательный метод форматирования

    private static String formatLastMessageText(int messageType, String content, String filename) {
        // Context is read once for localised labels; when it is null, fixed fallback texts are
        // used.
        Context ctx = PreferencesManager.getInstance().getContext();
        switch (messageType) {
            case ChatMessageItem.TYPE_IMAGE: return "📷";
            // syncAllChats passes optString results, which are "" rather than null when absent, so
            // from there a missing filename yields "📎 " followed by nothing; the label and
            // fallback appear only for callers passing null.
            case ChatMessageItem.TYPE_FILE: return "📎 " + (filename != null ? filename : (ctx != null ? ctx.getString(R.string.file) : "Файл"));
            case ChatMessageItem.TYPE_VOICE: return "🎤 " + (ctx != null ? ctx.getString(R.string.voice_message) : "Голосовое");
            case ChatMessageItem.TYPE_SYSTEM_VISIBLE:
            // Both visible system types share the ℹ️ prefix; a null content leaves just the prefix
            // and a space.
            case ChatMessageItem.TYPE_SYSTEM_VISIBLE_NOTIFICATION: return "ℹ️ " + (content != null ? content : "");
            // Plain and unknown types return the text itself, or null when it is null, empty, or
            // the literal "null" that optString produces for a JSON null.
            default: return (content == null || content.equals("null") || content.isEmpty()) ? null : content;
        }
    }

    /**
     * onComplete and onError are called on the networkExecutor thread.
     */
    public interface SyncCallback {
        void onComplete(boolean success);
        void onError();
    }

    /**
     * Called on the thread that writes the request body, which for uploadchatfile is its caller's
     * thread, not the main thread.
     */
    public interface UploadProgressListener {
        void onProgress(long bytesWritten, long totalBytes);
    }

    // Кастомный RequestBody для отслеживания прогресса
    public static class ProgressRequestBody extends RequestBody {
        /**
         * Supplies the content type, the length and the bytes; this class only counts the bytes as
         * they pass through.
         */
        private final RequestBody delegate;
        private final UploadProgressListener listener;

        public ProgressRequestBody(RequestBody delegate, UploadProgressListener listener) {
            this.delegate = delegate;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            // Delegated unchanged; for a file body this is the file length, which is the total
            // reported to the listener.
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // Оборачиваем sink для отслеживания прогресса
            ForwardingSink forwardingSink = new ForwardingSink(sink) {
                // Fresh counters for each writeTo call, so a second write of the same body counts
                // again from zero.
                private long bytesWritten = 0;
                private long totalBytes = -1;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);

                    // The total is fetched once, on the first chunk; contentLength here resolves
                    // to the enclosing ProgressRequestBody's method, so it is the delegate's
                    // length.
                    if (totalBytes == -1) {
                        totalBytes = contentLength();
                    }

                    // Counted after super.write returns, so progress reflects bytes already handed
                    // on to the real sink.
                    bytesWritten += byteCount;

                    if (listener != null) {
                        // Reported after every chunk: for a 1000000-byte file whose first chunk is
                        // 8192 bytes, the first call is onProgress(8192, 1000000). Throttling is
                        // up to the listener.
                        listener.onProgress(bytesWritten, totalBytes);
                    }
                }
            };

            // Записываем через обёрнутый sink
            BufferedSink bufferedSink = Okio.buffer(forwardingSink);
            // The delegate writes into an Okio buffer in front of the counting sink, so bytes
            // reach write() in buffered chunks rather than one call per small write.
            delegate.writeTo(bufferedSink);
            // Pushes the last buffered bytes through the counting sink; without it the tail of the
            // body would not be counted and could stay unwritten.
            bufferedSink.flush();
        }
    }

    /**
     * Same upload without progress reporting.
     */
    public static JSONObject uploadchatfile(int chat_id, File file, int message_type,
                                            String message_uuid, long replyToId) {
        return uploadchatfile(chat_id, file, message_type, message_uuid, replyToId, null);
    }

    /**
     * Blocking; call it off the main thread. file must not be null, because the log line before
     * the try dereferences it and that exception reaches the caller. Otherwise it returns the
     * parsed reply for a 2xx status, or a synthetic object with error 100 for non-2xx replies,
     * unparseable bodies and exceptions, so callers test error == 200.
     */
    public static JSONObject uploadchatfile(int chat_id, File file, int message_type,
                                            String message_uuid, long replyToId,
                                            UploadProgressListener progressListener) {
        loga("uploadchatfile: chat=" + chat_id + ", file=" + file.getName() + ", replyTo=" + replyToId);
        try {
            // Определяем MIME-тип по расширению
            String mimeType = "application/octet-stream";
            String fileName = file.getName();
            // lastIndexOf > 0 means a leading-dot name such as ".nomedia" counts as having no
            // extension; "photo.JPG" yields "jpg" after lower-casing and maps to image/jpeg.
            int lastDot = fileName.lastIndexOf('.');
            if (lastDot > 0) {
                String extension = fileName.substring(lastDot + 1).toLowerCase();
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String detectedMime = mime.getMimeTypeFromExtension(extension);
                // An extension MimeTypeMap does not know keeps the application/octet-stream
                // default.
                if (detectedMime != null) {
                    mimeType = detectedMime;
                }
            }
            loga("📡 Detected MIME type: " + mimeType);

            // The body is read from the file as it is sent rather than loaded into memory first.
            RequestBody fileBody = RequestBody.create(file, MediaType.parse(mimeType));

            // Если есть listener прогресса, оборачиваем
            RequestBody progressBody = fileBody;
            // Only wrapped when someone listens, so plain uploads skip the counting sink.
            if (progressListener != null) {
                progressBody = new ProgressRequestBody(fileBody, progressListener);
            }

            MultipartBody.Builder requestBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                    .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                    .addFormDataPart("chat_id", String.valueOf(chat_id))
                    .addFormDataPart("message_type", String.valueOf(message_type))
                    .addFormDataPart("message_uuid", message_uuid)
                    .addFormDataPart("auth", String.valueOf(1))
                    .addFormDataPart("action", "uploadchatfile")
                    .addFormDataPart("app_ver", getver())
                    .addFormDataPart("file", file.getName(), progressBody);

            // Zero or negative ids mean no reply, so the field is left out entirely.
            if (replyToId > 0) {
                requestBuilder.addFormDataPart("reply_to", String.valueOf(replyToId));
            }

            RequestBody requestBody = requestBuilder.build();

            Request request = new Request.Builder()
                    .url("https://api.chat-backend.example/gateway/")
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            // Read before the status check so that error bodies are logged too.
            String responseBody = response.body() != null ? response.body().string() : "";
            loga("uploadchatfile RAW RESPONSE: " + responseBody);

            if (response.isSuccessful()) {
                return new JSONObject(responseBody);
            }

        } catch (Exception e) {
            loga("uploadchatfile error: " + e.getMessage());
        }
        // Also reached after a non-2xx reply, since only the 2xx branch returns early.
        return createErrorResponse(100, "Exception");
    }

    public interface GetChatHistoryCallback {
        void onSuccess(JSONArray messages);
        void onError(String error);
    }

    public interface MarkReadCallback {
        void onSuccess();
        void onError();
    }

    public interface ReportCallback {
        void onSuccess();
        void onError(String errorMessage);
    }

    /**
     * Resends stored messages one by one on networkExecutor: text through sendmsg and image, file
     * or voice through uploadchatfile, each counted as sent only when the reply's error is 200.
     * Each pass raises a message's retryCount before sending, and a message that reaches
     * MAX_RETRY_COUNT is marked STATUS_ERROR without another send. Successes reset the count,
     * broadcast MESSAGE_STATUS_UPDATED and refresh the chat preview. A failed send sleeps 5 s and
     * skips the 500 ms pause; an interrupt ends the whole pass.
     */
    public static void retryPendingMessages(final Context context) {
        networkExecutor.execute(() -> {
            try {
                AppDatabase db = AppDatabase.getDatabase(context);
                ChatMessageDao messageDao = db.chatMessageDao();

                List<ChatMessageItem> pendingMessages = messageDao.getPendingMessages();
                // Nothing pending ends the pass without touching inFlightMessages.
                if (pendingMessages.isEmpty()) {
                    loga("📭 Нет сообщений для повторной отправки");
                    return;
                }

                loga("🔄 Начинаем повторную отправку " + pendingMessages.size() + " сообщений");

                for (ChatMessageItem msg : pendingMessages) {
                    // Проверяем, не отправляется ли уже это сообщение
                    if (inFlightMessages.contains(msg.getLocalId())) {
                        loga("⏭️ Сообщение localId=" + msg.getLocalId() + " уже отправляется, пропускаем");
                        continue;
                    }
                    // Добавляем в множество
                    inFlightMessages.add(msg.getLocalId());

                    try {
                        // Written before the limit check; a message over the limit has this
                        // overwritten with STATUS_ERROR a few lines later.
                        msg.setStatus(ChatMessageItem.STATUS_PENDING);
                        messageDao.updateMessage(msg);

                        // Counts 0, 1 and 2 each get one send per pass, so a message fails at most
                        // three times; on the pass where its count is already 3 it is marked
                        // STATUS_ERROR and skipped.
                        if (msg.getRetryCount() >= ChatAPI.MAX_RETRY_COUNT) {
                            loga("❌ Сообщение localId=" + msg.getLocalId() + " превысило лимит попыток (" + ChatAPI.MAX_RETRY_COUNT + "), помечаем как ERROR");
                            msg.setStatus(ChatMessageItem.STATUS_ERROR);
                            messageDao.updateMessage(msg);
                            continue;
                        }

                        // Raised and stored before sending, so an attempt cut off mid-send still
                        // counts toward the limit.
                        msg.setRetryCount(msg.getRetryCount() + 1);
                        messageDao.updateMessage(msg);

                        boolean success = false;
                        JSONObject result = null;

                        if (msg.getMessageType() == ChatMessageItem.TYPE_TEXT) {
                            result = ChatAPI.sendmsg(
                                    msg.getChatId(),
                                    msg.getContent(),
                                    msg.getMessageUuid(),
                                    msg.getReplyToId()
                            );
                            // sendmsg returns its own object with error 100 on failure, so this
                            // test covers HTTP errors, bad JSON and exceptions as well as
                            // server-side rejections.
                            if (result != null && result.optInt("error") == 200) {
                                msg.setStatus(ChatMessageItem.STATUS_SENT);
                                // message_id defaults to 0 when the reply omits it; the local
                                // timestamp is replaced only when the reply carries one.
                                msg.setServerMessageId(result.optLong("message_id", 0));
                                if (result.has("timestamp")) {
                                    msg.setTimestamp(result.optLong("timestamp", msg.getTimestamp()));
                                }
                                success = true;
                                loga("✅ Retry успешен для текста localId=" + msg.getLocalId());
                            } else {
                                loga("❌ Retry failed для текста localId=" + msg.getLocalId() + ": " +
                                        (result != null ? result.optString("error_message") : "unknown"));
                                try {
                                    // Back-off after a failed send; continue then skips the 500 ms
                                    // pause at the bottom. An interrupt restores the flag and
                                    // breaks out of the loop, and the finally still removes the
                                    // id.
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                                continue;
                            }
                        } else if (msg.getMessageType() == ChatMessageItem.TYPE_IMAGE ||
                                msg.getMessageType() == ChatMessageItem.TYPE_FILE ||
                                msg.getMessageType() == ChatMessageItem.TYPE_VOICE) {
                            // A missing path or deleted file cannot be uploaded on any later pass,
                            // so the message is marked STATUS_ERROR at once instead of waiting for
                            // the retry limit.
                            if (msg.getFilePath() == null || msg.getFilePath().isEmpty() || !new File(msg.getFilePath()).exists()) {
                                loga("⚠️ Файл не найден для localId=" + msg.getLocalId() + ", помечаем как ERROR");
                                msg.setStatus(ChatMessageItem.STATUS_ERROR);
                                messageDao.updateMessage(msg);
                                continue;
                            } else {
                                File fileToUpload = new File(msg.getFilePath());

                                // Создаём listener для отслеживания прогресса при повторной отправке
                                UploadProgressListener progressListener = new UploadProgressListener() {
                                    // Starts at -1 so the first qualifying percentage, which may
                                    // be 0, is always broadcast.
                                    private int lastProgress = -1;

                                    @Override
                                    public void onProgress(long bytesWritten, long totalBytes) {
                                        if (totalBytes > 0) {
                                            // Whole percent via integer division: 512000 of
                                            // 1024000 bytes gives 50. Unknown or zero totals are
                                            // skipped, avoiding division by zero.
                                            int progress = (int) (bytesWritten * 100 / totalBytes);

                                            // Each multiple of 5 is sent once, and 100 always is;
                                            // a multiple of 5 that falls inside a single chunk,
                                            // say from 43 straight to 47, is not reported.
                                            if (progress != lastProgress && (progress % 5 == 0 || progress == 100)) {
                                                lastProgress = progress;

                                                // Отправляем прогресс в UI
                                                Intent progressIntent = new Intent("UPLOAD_PROGRESS");
                                                progressIntent.putExtra("localId", msg.getLocalId());
                                                progressIntent.putExtra("progress", progress);
                                                LocalBroadcastManager.getInstance(context).sendBroadcast(progressIntent);
                                            }
                                        }
                                    }
                                };

                                // Blocks the networkExecutor thread for the whole upload, so every
                                // other queued network task waits until it finishes.
                                result = ChatAPI.uploadchatfile(
                                        msg.getChatId(),
                                        fileToUpload,
                                        msg.getMessageType(),
                                        msg.getMessageUuid(),
                                        msg.getReplyToId(),
                                        progressListener  // Передаём listener для прогресса
                                );

                                if (result != null && result.optInt("error") == 200) {
                                    msg.setStatus(ChatMessageItem.STATUS_SENT);
                                    msg.setServerMessageId(result.optLong("message_id", 0));
                                    if (result.has("timestamp")) {
                                        msg.setTimestamp(result.optLong("timestamp", msg.getTimestamp()));
                                    }
                                    // The server's file URL is stored when present; otherwise the
                                    // message keeps its previous value.
                                    if (result.has("file_url")) {
                                        msg.setFileUrl(result.optString("file_url"));
                                    }
                                    success = true;
                                    loga("✅ Retry файла успешен localId=" + msg.getLocalId());
                                } else {
                                    loga("❌ Retry файла failed localId=" + msg.getLocalId());
                                    try {
                                        Thread.sleep(5000);
                                    } catch (InterruptedException e) {
                                        Thread.currentThread().interrupt();
                                        break;
                                    }
                                    continue;
                                }
                            }
                        }

                        // Message types other than text, image, file and voice reach here with
                        // success false, so nothing is sent for them and only their retry count
                        // grows on each pass.
                        if (success) {
                            // Reset so a message that fails again later gets a full set of
                            // attempts.
                            msg.setRetryCount(0);
                            messageDao.updateMessage(msg);

                            Intent statusIntent = new Intent("MESSAGE_STATUS_UPDATED");
                            // messageId carries the local id, matching the localId extra of the
                            // progress broadcasts.
                            statusIntent.putExtra("messageId", msg.getLocalId());
                            statusIntent.putExtra("status", ChatMessageItem.STATUS_SENT);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);

                            ChatItem chat = db.chatDao().getChatById(msg.getChatId());
                            if (chat != null) {
                                // Only a newer message replaces the preview: a chat last updated
                                // at 1000 gets this message's text at 1200, but not one stamped
                                // 900.
                                if (chat.getLastTimestamp() < msg.getTimestamp()) {
                                    db.chatDao().updateLastMessage(msg.getChatId(), msg.getContent(), msg.getTimestamp());
                                }
                            } else {
                                loga("⚠️ Chat not found in DB for pending message, triggering sync");
                                // The sync queues its work on this same executor, so it runs only
                                // after this whole pass has finished.
                                ChatAPI.syncAllChats(context);
                            }
                        }

                    } finally {
                        // Runs on every exit from the try, including continue, break and
                        // exceptions, so no id stays marked in flight.
                        inFlightMessages.remove(msg.getLocalId());
                    }

                    try {
                        // Short gap between consecutive successful or unsent messages; an
                        // interrupt here also ends the pass.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

                loga("✅ Повторная отправка завершена");

            } catch (Exception e) {
                // A database failure ends the rest of the pass; messages not yet reached are left
                // as they were.
                loga("❌ retryPendingMessages error: " + e.getMessage());
            }
        });
    }

    /**
     * Blocking; call it off the main thread. The full message text is written to the log, and
     * results follow uploadchatfile: the parsed reply on a 2xx status, otherwise an object with
     * error 100.
     */
    public static JSONObject sendmsg(int chat_id, String text, String message_uuid, long replyToId) {
        loga("sendmsg: chat=" + chat_id + ", text=" + text + ", replyTo=" + replyToId);
        try {
            MultipartBody.Builder requestBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                    .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                    .addFormDataPart("chat_id", String.valueOf(chat_id))
                    .addFormDataPart("text", text)
                    .addFormDataPart("message_uuid", message_uuid)
                    .addFormDataPart("auth", String.valueOf(1))
                    .addFormDataPart("action", "sendmsg")
                    .addFormDataPart("app_ver", getver());

            // Добавляем reply_to только если он есть
            if (replyToId > 0) {
                requestBuilder.addFormDataPart("reply_to", String.valueOf(replyToId));
            }

            RequestBody requestBody = requestBuilder.build();

            Request request = new Request.Builder()
                    .url("https://api.chat-backend.example/gateway/")
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            // Read before the status check so the raw reply is logged even for HTTP errors.
            String responseBody = response.body() != null ? response.body().string() : "";
            loga("sendmsg RAW RESPONSE: " + responseBody);

            if (response.isSuccessful()) {
                return new JSONObject(responseBody);
            }
        } catch (Exception e) {
            loga("sendmsg error: " + e.getMessage());
        }
        return createErrorResponse(100, "Exception");
    }

    /**
     * Queues a request setting the fixed status value "3" on one message, identified by server
     * message id, chat and author. The callback runs on the networkExecutor thread and gets
     * onSuccess only for a 2xx reply whose error is 200.
     */
    public static void markMessageRead(final long messageId, final int chatId, final int messageAuthorId, final MarkReadCallback callback) {
        networkExecutor.execute(() -> {
            try {
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("action", "update_message_status")
                        .addFormDataPart("message_id", String.valueOf(messageId))
                        .addFormDataPart("chat_id", String.valueOf(chatId))
                        .addFormDataPart("sender_id", String.valueOf(messageAuthorId))
                        .addFormDataPart("status", "3")
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("app_ver", getver())
                        .build();

                Request request = new Request.Builder()
                        .url("https://api.chat-backend.example/gateway/")
                        .post(requestBody)
                        .build();

                // try-with-resources closes the response on every path, including JSON errors
                // thrown inside.
                try (Response response = httpClient.newCall(request).execute()) {
                    String responseBody = response.body() != null ? response.body().string() : "";
                    loga("📡 markMessageRead RAW RESPONSE: " + responseBody);

                    if (response.isSuccessful()) {
                        JSONObject json = new JSONObject(responseBody);
                        // A reply with no error key reads as -1 and counts as failure.
                        if (json.optInt("error", -1) == 200) {
                            loga("✅ Message marked as read: messageId=" + messageId);
                            if (callback != null) callback.onSuccess();
                        } else {
                            if (callback != null) callback.onError();
                        }
                    } else {
                        if (callback != null) callback.onError();
                    }
                }

            } catch (Exception e) {
                loga("❌ markMessageRead exception: " + e.getMessage());
                if (callback != null) callback.onError();
            }
        });
    }

    public interface CreateChatCallback {
        void onSuccess(int chatId, JSONObject response);
        void onError();
    }

    /**
     * A private chat with at least one id sends only the first one as partner_id and ignores the
     * rest; a group, or a private chat with an empty array, sends each id as a repeated
     * participant_ids[] field. The name is sent only for a group and only when non-empty. A null
     * participantIds throws inside the task and ends in onError.
     */
    public static void createChat(final int chatType, final String chatName, final int[] participantIds, final CreateChatCallback callback) {
        networkExecutor.execute(() -> {
            try {
                // Credentials are read once and reused for both form fields.
                int userId = PreferencesManager.getInstance().getUserId();
                String userToken = PreferencesManager.getInstance().getUserToken();

                MultipartBody.Builder requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(userId))
                        .addFormDataPart("token", userToken)
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("action", "createchat")
                        .addFormDataPart("app_ver", getver())
                        .addFormDataPart("chat_type", String.valueOf(chatType));

                if (chatType == ChatMessageItem.CHAT_TYPE_GROUP && chatName != null && !chatName.isEmpty()) {
                    requestBody.addFormDataPart("chat_name", chatName);
                }

                if (chatType == ChatMessageItem.CHAT_TYPE_PRIVATE && participantIds.length > 0) {
                    requestBody.addFormDataPart("partner_id", String.valueOf(participantIds[0]));
                } else {
                    for (int participantId : participantIds) {
                        requestBody.addFormDataPart("participant_ids[]", String.valueOf(participantId));
                    }
                }

                Request request = new Request.Builder()
                        .url("https://api.chat-backend.example/gateway/")
                        .post(requestBody.build())
                        .build();

                try (Response response = httpClient.newCall(request).execute()) {
                    String responseBody = response.body() != null ? response.body().string() : "";
                    loga("📡 createChat RAW RESPONSE: " + responseBody);

                    if (response.isSuccessful()) {
                        JSONObject json = new JSONObject(responseBody);
                        if (json.optInt("error", -1) == 200) {
                            // A success reply without chat_id hands 0 to onSuccess; the full reply
                            // is passed along as well.
                            int chatId = json.optInt("chat_id", 0);
                            if (callback != null) {
                                callback.onSuccess(chatId, json);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError();
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                }

            } catch (Exception e) {
                loga("❌ createChat exception: " + e.getMessage());
                if (callback != null) {
                    callback.onError();
                }
            }
        });
    }

    public interface AddToContactsCallback {
        void onSuccess();
        void onError();
    }

    /**
     * Ids of 0 or below return at once without calling the callback at all, so createPrivateChat
     * with such an id never reaches createChat. Otherwise it asks the server whether the contact
     * exists and adds it only when it does not.
     */
    public static void addToContactsIfNeeded(final int userId, final String userName, final AddToContactsCallback callback) {
        // Системный пользователь (ID <= 0) не нужно добавлять в контакты
        if (userId <= 0) {
            loga("ℹ️ Skip adding to contacts: system user (ID=" + userId + ")");
            return;
        }

        networkExecutor.execute(() -> {
            try {
                // Проверяем, есть ли пользователь в контактах
                MultipartBody checkRequest = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("action", "check_contact_exists")
                        .addFormDataPart("contact_id", String.valueOf(userId))
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("app_ver", getver())
                        .build();

                Request request = new Request.Builder()
                        .url("https://api.chat-backend.example/gateway/")
                        .post(checkRequest)
                        .build();

                // An absent body or non-JSON reply throws and ends in onError through the outer
                // catch.
                try (Response response = httpClient.newCall(request).execute()) {
                    String responseBody = response.body().string();
                    JSONObject json = new JSONObject(responseBody);

                    // optInt defaults to 0 when error is missing, which counts as failure.
                    if (json.optInt("error") == 200) {
                        boolean exists = json.optBoolean("exists", false);
                        // addContact runs synchronously inside this same task, so in that case the
                        // callback comes from addContact's result.
                        if (!exists) {
                            // Добавляем в контакты
                            addContact(userId, userName, callback);
                        } else if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) callback.onError();
                    }
                }

            } catch (Exception e) {
                loga("addToContactsIfNeeded error: " + e.getMessage());
                if (callback != null) callback.onError();
            }
        });
    }

    /**
     * Blocking; called only from within the addToContactsIfNeeded task. A null name is replaced
     * with "User " plus the id, so contact 15 is saved as "User 15".
     */
    private static void addContact(int contactId, String contactName, AddToContactsCallback callback) {
        try {
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                    .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                    .addFormDataPart("action", "add_contact_silent")
                    .addFormDataPart("contact_id", String.valueOf(contactId))
                    .addFormDataPart("name", contactName != null ? contactName : "User " + contactId)
                    .addFormDataPart("auth", String.valueOf(1))
                    .addFormDataPart("app_ver", getver())
                    .build();

            Request request = new Request.Builder()
                    .url("https://api.chat-backend.example/gateway/")
                    .post(requestBody)
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                String responseBody = response.body().string();
                JSONObject json = new JSONObject(responseBody);

                if (json.optInt("error") == 200) {
                    if (callback != null) callback.onSuccess();
                } else {
                    if (callback != null) callback.onError();
                }
            }

        } catch (Exception e) {
            loga("addContact error: " + e.getMessage());
            if (callback != null) callback.onError();
        }
    }

    /**
     * Both outcomes of the contact step go on to createChat, so a failure to add the contact does
     * not stop chat creation; createChat is queued from inside the running contact task and runs
     * after it.
     */
    public static void createPrivateChat(final int contactId, final CreateChatCallback callback) {
        addToContactsIfNeeded(contactId, null, new AddToContactsCallback() {
            @Override
            public void onSuccess() {
                createChat(ChatMessageItem.CHAT_TYPE_PRIVATE, null, new int[]{contactId}, callback);
            }

            @Override
            public void onError() {
                createChat(ChatMessageItem.CHAT_TYPE_PRIVATE, null, new int[]{contactId}, callback);
            }
        });
    }

    /**
     * Copies user ids in list order; an empty list sends no participant fields, and a null list
     * throws on the caller's thread before anything is queued.
     */
    public static void createGroupChat(final List<ContactItem> selectedContacts, final String chatName, final CreateChatCallback callback) {
        int[] participantIds = new int[selectedContacts.size()];
        for (int i = 0; i < selectedContacts.size(); i++) {
            participantIds[i] = selectedContacts.get(i).getUserId();
        }
        createChat(ChatMessageItem.CHAT_TYPE_GROUP, chatName, participantIds, callback);
    }

    /**
     * callback must be non-null, because it is invoked without a check. The result is decided
     * after the request: the participant list with the owner id, or onError with a generic
     * localised message; both run on the networkExecutor thread.
     */
    public static void getChatParticipants(final int chatId, final ParticipantsCallback callback) {
        loga("getChatParticipants called: " + chatId);
        networkExecutor.execute(() -> {
            String errorMsg = null;
            List<ChatMemberItem> participantsList = new ArrayList<>();
            // Stays 0 when the reply lacks chat_owner.
            int chatOwnerId = 0;

            try {
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("chat_id", String.valueOf(chatId))
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("action", "getchatparticipants")
                        .addFormDataPart("app_ver", getver())
                        .build();

                Request request = new Request.Builder()
                        .url("https://api.chat-backend.example/gateway/")
                        .post(requestBody)
                        .build();

                try (Response response = httpClient.newCall(request).execute()) {
                    String responseBody = response.body() != null ? response.body().string() : "";
                    loga("📡 getChatParticipants RAW RESPONSE: " + responseBody);

                    if (response.isSuccessful()) {
                        JSONObject json = new JSONObject(responseBody);
                        // Success needs an error key equal to 200 and a participants key; a
                        // non-numeric error or non-array participants throws and goes to the
                        // exception path.
                        if (json.has("error") && json.getInt("error") == 200 && json.has("participants")) {
                            chatOwnerId = json.optInt("chat_owner", 0);
                            JSONArray participants = json.getJSONArray("participants");
                            for (int i = 0; i < participants.length(); i++) {
                                JSONObject participant = participants.getJSONObject(i);
                                // Entries without user_id read as -1 and are dropped. Others
                                // default the name to "ID: " plus the id and the role to "member",
                                // so {"user_id": 7} becomes "ID: 7" with role member.
                                int userId = participant.optInt("user_id", -1);
                                String name = participant.optString("name", "ID: " + userId);
                                String memberRole = participant.optString("member_role", "member");
                                if (userId != -1) {
                                    ChatMemberItem item = new ChatMemberItem(userId, name);
                                    item.setRole(memberRole);
                                    participantsList.add(item);
                                }
                            }
                        } else {
                            errorMsg = "API error: " + json.optString("error_message", "Unknown error");
                        }
                    } else {
                        errorMsg = "HTTP error: " + response.code();
                    }
                }

            } catch (Exception e) {
                loga("getChatParticipants exception: " + e.getMessage());
                errorMsg = "Network/JSON exception: " + e.getMessage();
            }

            if (errorMsg != null) {
                loga(errorMsg);
                // The detailed reason is only logged; the caller always receives the same
                // localised error string.
                callback.onError(PreferencesManager.getInstance().getContext().getString(R.string.lang_error));
            } else {
                callback.onParticipantsReceived(participantsList, chatOwnerId);
            }
        });
    }

    public interface ParticipantsCallback {
        void onParticipantsReceived(List<ChatMemberItem> participants, int chatOwnerId);
        void onError(String error);
    }

    /**
     * Blocking; call it off the main thread. Any parseable body is returned whatever the HTTP
     * status, so callers must check its error field themselves. Any exception yields null rather
     * than the error object sendmsg uses, so a null check is needed too.
     */
    public static JSONObject leaveChatAPI(int chatId) {
        try {
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                    .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                    .addFormDataPart("action", "leavechat")
                    .addFormDataPart("chat_id", String.valueOf(chatId))
                    .addFormDataPart("auth", String.valueOf(1))
                    .addFormDataPart("app_ver", getver())
                    .build();

            Request request = new Request.Builder()
                    .url("https://api.chat-backend.example/gateway/")
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            String responseBody = response.body().string();
            response.close();
            return new JSONObject(responseBody);
        } catch (Exception e) {
            loga("leaveGroupChat error: " + e.getMessage());
            return null;
        }
    }

    public interface AddParticipantCallback {
        void onSuccess(JSONObject response);
        void onError();
    }

    /**
     * Sends every id as a repeated user_ids[] field in list order. A null list or a null element
     * throws inside the task and ends in onError; an empty list sends no user fields.
     */
    public static void addParticipant(final int chatId, final List<Integer> userIds, final AddParticipantCallback callback) {
        networkExecutor.execute(() -> {
            try {
                MultipartBody.Builder requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("chat_id", String.valueOf(chatId))
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("action", "addparticipant")
                        .addFormDataPart("app_ver", getver());

                for (Integer userId : userIds) {
                    requestBody.addFormDataPart("user_ids[]", String.valueOf(userId.intValue()));
                }

                Request request = new Request.Builder()
                        .url("https://api.chat-backend.example/gateway/")
                        .post(requestBody.build())
                        .build();

                try (Response response = httpClient.newCall(request).execute()) {
                    String responseBody = response.body() != null ? response.body().string() : "";
                    loga("📡 addParticipant RAW RESPONSE: " + responseBody);

                    if (response.isSuccessful()) {
                        JSONObject json = new JSONObject(responseBody);
                        if (json.optInt("error", -1) == 200) {
                            if (callback != null) callback.onSuccess(json);
                        } else {
                            if (callback != null) callback.onError();
                        }
                    } else {
                        if (callback != null) callback.onError();
                    }
                }

            } catch (Exception e) {
                loga("addParticipant error: " + e.getMessage());
                if (callback != null) callback.onError();
            }
        });
    }

    /**
     * Delivers the "messages" array, or an empty array when the key is missing, and only when
     * error is 200. Reading the body closes the response; a non-2xx one is closed unread.
     */
    public static void getOneChatHistory(final int chatId, final GetChatHistoryCallback callback) {
        networkExecutor.execute(() -> {
            try {
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("chat_id", String.valueOf(chatId))
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("action", "getonechathistory")
                        .addFormDataPart("app_ver", getver())
                        .build();

                Request request = new Request.Builder()
                        .url("https://api.chat-backend.example/gateway/")
                        .post(requestBody)
                        .build();

                Response response = httpClient.newCall(request).execute();
                if (response.isSuccessful() && response.body() != null) {
                    JSONObject json = new JSONObject(response.body().string());
                    // optInt defaults to 0 when error is absent, so such a reply goes to onError.
                    if (json.optInt("error") == 200) {
                        JSONArray messagesArray = json.optJSONArray("messages");
                        if (messagesArray == null) messagesArray = new JSONArray();
                        if (callback != null) callback.onSuccess(messagesArray);
                    } else {
                        if (callback != null) callback.onError(PreferencesManager.getInstance().getContext().getString(R.string.lang_error));
                    }
                } else {
                    response.close();
                    if (callback != null) callback.onError(PreferencesManager.getInstance().getContext().getString(R.string.lang_error));
                }
            } catch (Exception e) {
                loga("getOneChatHistory error: " + e.getMessage());
                if (callback != null) callback.onError(PreferencesManager.getInstance().getContext().getString(R.string.lang_error));
            }
        });
    }

    public interface GetChatAddableUsersCallback {
        void onSuccess(JSONArray users);
        void onError(String error);
    }

    /**
     * Success needs a 2xx reply with error 200 and a users key; a users value that is not an array
     * is delivered as an empty array. Callbacks run on the networkExecutor thread.
     */
    public static void getChatAddableUsers(final int chatId, final GetChatAddableUsersCallback callback) {
        networkExecutor.execute(() -> {
            try {
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("chat_id", String.valueOf(chatId))
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("action", "getchataddableusers")
                        .addFormDataPart("app_ver", getver())
                        .build();

                Request request = new Request.Builder()
                        .url("https://api.chat-backend.example/gateway/")
                        .post(requestBody)
                        .build();

                try (Response response = httpClient.newCall(request).execute()) {
                    String responseBody = response.body() != null ? response.body().string() : "";
                    loga("📡 getChatAddableUsers RAW RESPONSE: " + responseBody);

                    if (response.isSuccessful()) {
                        JSONObject json = new JSONObject(responseBody);
                        if (json.optInt("error", -1) == 200 && json.has("users")) {
                            JSONArray users = json.optJSONArray("users");
                            if (users == null) users = new JSONArray();
                            if (callback != null) callback.onSuccess(users);
                        } else {
                            callback.onError(PreferencesManager.getInstance().getContext().getString(R.string.lang_error));
                        }
                    } else {
                        if (callback != null) callback.onError(PreferencesManager.getInstance().getContext().getString(R.string.lang_error));
                    }
                }

            } catch (Exception e) {
                loga("getChatAddableUsers error: " + e.getMessage());
                if (callback != null) callback.onError(PreferencesManager.getInstance().getContext().getString(R.string.lang_error));
            }
        });
    }

    public interface TranslateCallback {
        void onSuccess(String translation);
        void onError(String error);
    }

    /**
     * callback must be non-null, since every path calls it without a check. Success depends only
     * on a translation key in a 2xx reply; the error code is not consulted. The reply is parsed
     * before it is logged, so an unparseable body never reaches the log.
     */
    public static void translateText(final String text, final String targetLang, final TranslateCallback callback) {
        networkExecutor.execute(() -> {
            try {
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("user_text", text)
                        .addFormDataPart("target_lang", targetLang)
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("action", "translation_text")
                        .addFormDataPart("app_ver", getver())
                        .build();

                Request request = new Request.Builder()
                        .url("https://api.chat-backend.example/gateway/")
                        .post(requestBody)
                        .build();

                try (Response response = httpClient.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String responseBody = response.body().string();
                        JSONObject json = new JSONObject(responseBody);
                        loga("translateText raw response: " + responseBody);
                        if (json.has("translation")) {
                            // getString returns the value's text form even when the server sends a
                            // non-string value.
                            String translation = json.getString("translation");
                            callback.onSuccess(translation);
                        } else {
                            callback.onError(PreferencesManager.getInstance().getContext().getString(R.string.lang_error));
                        }
                    } else {
                        callback.onError(PreferencesManager.getInstance().getContext().getString(R.string.lang_error));
                    }
                }
            } catch (Exception e) {
                loga("translateText error: " + e.getMessage());
                callback.onError(PreferencesManager.getInstance().getContext().getString(R.string.lang_error));
            }
        });
    }

    public interface GetLanguagesCallback {
        void onSuccess(JSONArray languages);
        void onError(String error);
    }

    /**
     * Sent with auth 0, unlike the other actions. Reading the body closes the response; a non-2xx
     * one is closed unread. The exception path passes e.getMessage(), which may be null, instead of
     * a localized string.
     */
    public static void getTranslateLanguages(final GetLanguagesCallback callback) {
        networkExecutor.execute(() -> {
            try {
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("action", "translate_languages")
                        .addFormDataPart("auth", String.valueOf(0))
                        .addFormDataPart("app_ver", getver())
                        .build();

                Request request = new Request.Builder()
                        .url("https://api.chat-backend.example/gateway/")
                        .post(requestBody)
                        .build();

                loga("📡 Запрос translate_languages: https://api.chat-backend.example/gateway/");

                Response response = httpClient.newCall(request).execute();

                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    loga("✅ Ответ translate_languages: " + responseBody);

                    JSONObject json = new JSONObject(responseBody);
                    // getJSONArray throws when languages is not an array, which lands in the catch
                    // and passes that exception's message to onError.
                    if (json.optInt("error") == 200 && json.has("languages")) {
                        JSONArray languages = json.getJSONArray("languages");
                        callback.onSuccess(languages);
                    } else {
                        loga("❌ Ошибка: error=" + json.optInt("error"));
                        callback.onError("Failed to load languages");
                    }
                } else {
                    loga("❌ Network error: " + response.code());
                    response.close();
                    callback.onError("Network error");
                }
            } catch (Exception e) {
                loga("❌ Exception: " + e.getMessage());
                callback.onError(e.getMessage());
            }
        });
    }

    public interface CheckChatCallback {
        void onSuccess(String status, int chatId, String chatName);
        void onError();
    }

    /**
     * callback must be non-null. A reply with error 200 must also carry status, or getString
     * throws and the catch calls onError; chat_id defaults to 0 and chat_name to an empty string.
     * Callbacks run on the networkExecutor thread.
     */
    public static void checkChat(final int contactId, final CheckChatCallback callback) {
        networkExecutor.execute(() -> {
            try {
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("action", "checkchat")
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("contact_id", String.valueOf(contactId))
                        .addFormDataPart("app_ver", getver())
                        .build();

                Request request = new Request.Builder()
                        .url("https://api.chat-backend.example/gateway/")
                        .post(requestBody)
                        .build();

                try (Response response = httpClient.newCall(request).execute()) {
                    String responseBody = response.body().string();
                    loga(responseBody);
                    JSONObject json = new JSONObject(responseBody);
                    int errorCode = json.optInt("error", -1);
                    if (errorCode == 200) {
                        String status = json.getString("status");
                        int chatId = json.optInt("chat_id", 0);
                        String chatName = json.optString("chat_name", "");
                        callback.onSuccess(status, chatId, chatName);
                    } else {
                        callback.onError();
                    }
                }
            } catch (Exception e) {
                callback.onError();
            }
        });
    }

    /**
     * The only request here whose callbacks are posted to the main thread. message_content is
     * added only when non-empty, and the failure text comes from the reply's message key, not
     * error_message.
     */
    public static void sendReport(int reportedUserId, String reportText, long messageTime,
                                  int originalChatId, String messageContent, ReportCallback callback) {
        networkExecutor.execute(() -> {
            try {
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("peer_id", String.valueOf(reportedUserId))
                        .addFormDataPart("report_text", reportText)
                        .addFormDataPart("report_time", String.valueOf(messageTime))
                        .addFormDataPart("chat_id", String.valueOf(originalChatId))
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("action", "report_user")
                        .addFormDataPart("app_ver", getver());

                if (messageContent != null && !messageContent.isEmpty()) {
                    builder.addFormDataPart("message_content", messageContent);
                }

                RequestBody requestBody = builder.build();
                Request request = new Request.Builder()
                        .url("https://api.chat-backend.example/gateway/")
                        .post(requestBody)
                        .build();

                try (Response response = httpClient.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String responseBody = response.body().string();
                        loga("📡 sendReport RAW RESPONSE: " + responseBody);
                        JSONObject json = new JSONObject(responseBody);
                        int errorCode = json.optInt("error");
                        if (errorCode == 200) {
                            // A method reference posts onSuccess as a Runnable; it runs later on
                            // the main thread.
                            if (callback != null) mainHandler.post(callback::onSuccess);
                        } else {
                            // The reply's message text, or "Unknown error" when absent, is what
                            // the main-thread callback receives.
                            String errorMessage = json.optString("message", "Unknown error");
                            if (callback != null) mainHandler.post(() -> callback.onError(errorMessage));
                        }
                    } else {
                        if (callback != null) mainHandler.post(() -> callback.onError("Network error: " + response.code()));
                    }
                }
            } catch (Exception e) {
                loga("❌ sendReport exception: " + e.getMessage());
                if (callback != null) mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public interface GroupUpdateCallback {
        void onSuccess();
        void onError(String error);
    }

    /**
     * Callbacks run on the networkExecutor thread. A server rejection passes the reply's message
     * field, and a non-2xx status passes text such as "HTTP error: 500".
     */
    public static void updateGroupName(final int chatId, final String newName, final GroupUpdateCallback callback) {
        networkExecutor.execute(() -> {
            try {
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("chat_id", String.valueOf(chatId))
                        .addFormDataPart("new_name", newName)
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("action", "update_group_name")
                        .addFormDataPart("app_ver", getver())
                        .build();

                Request request = new Request.Builder()
                        .url("https://api.chat-backend.example/gateway/")
                        .post(requestBody)
                        .build();

                try (Response response = httpClient.newCall(request).execute()) {
                    String responseBody = response.body() != null ? response.body().string() : "";
                    loga("📡 updateGroupName RAW RESPONSE: " + responseBody);
                    if (response.isSuccessful()) {
                        JSONObject json = new JSONObject(responseBody);
                        if (json.optInt("error") == 200) {
                            if (callback != null) callback.onSuccess();
                        } else {
                            String error = json.optString("message", "Unknown error");
                            if (callback != null) callback.onError(error);
                        }
                    } else {
                        if (callback != null) callback.onError("HTTP error: " + response.code());
                    }
                }
            } catch (Exception e) {
                loga("updateGroupName error: " + e.getMessage());
                if (callback != null) callback.onError(e.getMessage());
            }
        });
    }

    /**
     * Same reply handling as updateGroupName, for removing one user from the chat.
     */
    public static void removeParticipant(final int chatId, final int userId, final GroupUpdateCallback callback) {
        networkExecutor.execute(() -> {
            try {
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("chat_id", String.valueOf(chatId))
                        .addFormDataPart("user_id", String.valueOf(userId))
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("action", "remove_participant")
                        .addFormDataPart("app_ver", getver())
                        .build();

                Request request = new Request.Builder()
                        .url("https://api.chat-backend.example/gateway/")
                        .post(requestBody)
                        .build();

                try (Response response = httpClient.newCall(request).execute()) {
                    String responseBody = response.body() != null ? response.body().string() : "";
                    loga("📡 removeParticipant RAW RESPONSE: " + responseBody);
                    if (response.isSuccessful()) {
                        JSONObject json = new JSONObject(responseBody);
                        if (json.optInt("error") == 200) {
                            if (callback != null) callback.onSuccess();
                        } else {
                            String error = json.optString("message", "Unknown error");
                            if (callback != null) callback.onError(error);
                        }
                    } else {
                        if (callback != null) callback.onError("HTTP error: " + response.code());
                    }
                }
            } catch (Exception e) {
                loga("removeParticipant error: " + e.getMessage());
                if (callback != null) callback.onError(e.getMessage());
            }
        });
    }

    /**
     * The flag goes out as "1" to grant and "0" to revoke; reply handling matches updateGroupName.
     */
    public static void setAdminStatus(final int chatId, final int userId, final boolean isAdmin, final GroupUpdateCallback callback) {
        networkExecutor.execute(() -> {
            try {
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("chat_id", String.valueOf(chatId))
                        .addFormDataPart("user_id", String.valueOf(userId))
                        .addFormDataPart("is_admin", isAdmin ? "1" : "0")
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("action", "set_admin_status")
                        .addFormDataPart("app_ver", getver())
                        .build();

                Request request = new Request.Builder()
                        .url("https://api.chat-backend.example/gateway/")
                        .post(requestBody)
                        .build();

                try (Response response = httpClient.newCall(request).execute()) {
                    String responseBody = response.body() != null ? response.body().string() : "";
                    loga("📡 setAdminStatus RAW RESPONSE: " + responseBody);
                    if (response.isSuccessful()) {
                        JSONObject json = new JSONObject(responseBody);
                        if (json.optInt("error") == 200) {
                            if (callback != null) callback.onSuccess();
                        } else {
                            String error = json.optString("message", "Unknown error");
                            if (callback != null) callback.onError(error);
                        }
                    } else {
                        if (callback != null) callback.onError("HTTP error: " + response.code());
                    }
                }
            } catch (Exception e) {
                loga("setAdminStatus error: " + e.getMessage());
                if (callback != null) callback.onError(e.getMessage());
            }
        });
    }

    /**
     * Sends the new owner's id under new_owner_id; reply handling matches updateGroupName.
     */
    public static void transferOwnership(final int chatId, final int newOwnerId, final GroupUpdateCallback callback) {
        networkExecutor.execute(() -> {
            try {
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("chat_id", String.valueOf(chatId))
                        .addFormDataPart("new_owner_id", String.valueOf(newOwnerId))
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("action", "transfer_ownership")
                        .addFormDataPart("app_ver", getver())
                        .build();

                Request request = new Request.Builder()
                        .url("https://api.chat-backend.example/gateway/")
                        .post(requestBody)
                        .build();

                try (Response response = httpClient.newCall(request).execute()) {
                    String responseBody = response.body() != null ? response.body().string() : "";
                    loga("📡 transferOwnership RAW RESPONSE: " + responseBody);
                    if (response.isSuccessful()) {
                        JSONObject json = new JSONObject(responseBody);
                        if (json.optInt("error") == 200) {
                            if (callback != null) callback.onSuccess();
                        } else {
                            String error = json.optString("message", "Unknown error");
                            if (callback != null) callback.onError(error);
                        }
                    } else {
                        if (callback != null) callback.onError("HTTP error: " + response.code());
                    }
                }
            } catch (Exception e) {
                loga("transferOwnership error: " + e.getMessage());
                if (callback != null) callback.onError(e.getMessage());
            }
        });
    }

    /**
     * The MIME type follows only a lower-case ".png" suffix: "a.png" is sent as image/png, while
     * "a.PNG" or "a.webp" are sent as image/jpeg. The file is streamed as the avatar part, and
     * replies are handled as in updateGroupName.
     */
    public static void updateGroupAvatar(final int chatId, final File avatarFile, final GroupUpdateCallback callback) {
        networkExecutor.execute(() -> {
            try {
                RequestBody fileBody = RequestBody.create(avatarFile,
                        MediaType.parse(avatarFile.getName().endsWith(".png") ? "image/png" : "image/jpeg"));

                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                        .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                        .addFormDataPart("chat_id", String.valueOf(chatId))
                        .addFormDataPart("auth", String.valueOf(1))
                        .addFormDataPart("action", "update_group_avatar")
                        .addFormDataPart("app_ver", getver())
                        .addFormDataPart("avatar", avatarFile.getName(), fileBody)
                        .build();

                Request request = new Request.Builder()
                        .url("https://api.chat-backend.example/gateway/")
                        .post(requestBody)
                        .build();

                try (Response response = httpClient.newCall(request).execute()) {
                    String responseBody = response.body() != null ? response.body().string() : "";
                    loga("📡 updateGroupAvatar RAW RESPONSE: " + responseBody);
                    if (response.isSuccessful()) {
                        JSONObject json = new JSONObject(responseBody);
                        if (json.optInt("error") == 200) {
                            if (callback != null) callback.onSuccess();
                        } else {
                            String error = json.optString("message", "Unknown error");
                            if (callback != null) callback.onError(error);
                        }
                    } else {
                        if (callback != null) callback.onError("HTTP error: " + response.code());
                    }
                }
            } catch (Exception e) {
                loga("updateGroupAvatar error: " + e.getMessage());
                if (callback != null) callback.onError(e.getMessage());
            }
        });
    }

    /**
     * Builds {"error": errorCode, "error_message": errorMessage}, the shape callers test with
     * optInt("error"). If building it throws, an empty object is returned, on which
     * optInt("error") reads as 0, still not 200.
     */
    private static JSONObject createErrorResponse(int errorCode, String errorMessage) {
        try {
            JSONObject errorJson = new JSONObject();
            errorJson.put("error", errorCode);
            errorJson.put("error_message", errorMessage);
            return errorJson;
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
