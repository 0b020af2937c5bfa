/*
 * Downloads one chat attachment per start command into the app's image or file folder and writes
 * the local path onto the matching chat message. onStartCommand reads the extras, goes foreground
 * with a low-importance notification, then hands the work to AppDatabase.databaseWriteExecutor. On
 * that thread the free-space check, the HTTP download, the progress updates and the database
 * writes run in that order. Every exception thrown there marks the message, looked up by server
 * id, as STATUS_ERROR. Notification id 1003 is shared by startForeground and updateNotification,
 * so each progress update replaces the foreground notification.
 */
package services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.StatFs;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import classes.AppDatabase;
import classes.ChatAPI;

import com.mitetro.connect.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import models.ChatMessageDao;
import models.ChatMessageItem;

import settings.MySet;

/**
 * Foreground service that downloads one chat attachment per start, stores it under the app's image
 * or file folder and records the local path on the matching chat message. The current* fields are
 * overwritten by every new start command; each task keeps its own start's values.
 */
public class FileDownloadService extends Service {

    /**
     * Threshold in bytes: 50 * 1024 * 1024 = 52,428,800; the product fits in int before it is
     * widened to long.
     */
    private static final long MIN_FREE_SPACE_BYTES = 50 * 1024 * 1024; // 50 MB

    private String currentFileUrl;
    private String currentFileName;
    private int currentChatId;


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there are no extras to read, so this start ends at once and is not
        // rescheduled.
        if (intent == null) {
            ChatAPI.loga("FileDownloadService: получен null intent");
            stopSelf();
            return START_NOT_STICKY;
        }

        // 1. Получаем данные из Intent
        currentFileUrl = intent.getStringExtra("fileUrl");
        currentFileName = intent.getStringExtra("fileName");
        // Missing int and long extras default to 0, and that 0 is passed on unchanged as chat id
        // and server message id.
        int msgType = intent.getIntExtra("messageType", 0);
        currentChatId = intent.getIntExtra("chatId", 0);
        long serverId = intent.getLongExtra("messageId", 0); // Это ServerMessageId

        ChatAPI.loga("FileDownloadService: fileUrl=" + currentFileUrl);
        ChatAPI.loga("FileDownloadService: fileName=" + currentFileName);
        ChatAPI.loga("FileDownloadService: messageType=" + msgType);
        ChatAPI.loga("FileDownloadService: chatId=" + currentChatId);
        ChatAPI.loga("FileDownloadService: serverMessageId=" + serverId);

        // Only the URL is required; an empty file name is replaced later by getSafeFileName.
        if (TextUtils.isEmpty(currentFileUrl)) {
            ChatAPI.loga("FileDownloadService: fileUrl пустой");
            stopSelf();
            return START_NOT_STICKY;
        }

        // 2. Запускаем Foreground (показываем пользователю, что идет скачивание)
        NotificationChannel channel = new NotificationChannel(
                "Mitetro_connect_service_notification",
                "Chat service notification",
                NotificationManager.IMPORTANCE_LOW
        );

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }

        // From UPSIDE_DOWN_CAKE on, startForeground is given a foreground service type (data
        // sync); older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1003, createNotification(getString(R.string.loading), 0), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }else {
            startForeground(1003, createNotification(getString(R.string.loading), 0));
        }

        // 3. Запускаем поток скачивания
        // The task keeps this start's values; a later start overwrites the fields
        final String fileUrl = currentFileUrl, fileName = currentFileName;
        final int chatId = currentChatId;
        // The download runs off the main thread; serverId, msgType and startId are effectively
        // final and captured directly.
        AppDatabase.databaseWriteExecutor.execute(() -> {
            try {
                // Too little space marks the message as an error without throwing and returns; the
                // finally block still runs after this return.
                if (!hasEnoughFreeSpace()) {
                    ChatAPI.loga("FileDownloadService: Недостаточно свободного места на диске");
                    updateDatabaseOnError(serverId, "Недостаточно места");
                    stopForeground(true);
                    stopSelf();
                    return;
                }
                downloadAndSaveFile(fileUrl, fileName, msgType, chatId, serverId);
            } catch (Exception e) {
                ChatAPI.loga("FileDownloadService: ошибка загрузки: " + e.getMessage());
                e.printStackTrace();
                // Non-200 responses, failed directory creation, timeouts and I/O errors all end
                // here; the exception text goes only to the log.
                updateDatabaseOnError(serverId, e.getMessage());
            } finally {
                // Only the latest start stops the service, so a later download keeps running
                if (stopSelfResult(startId)) {
                    stopForeground(true);
                }
            }
        });

        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // resume the download.
        return START_NOT_STICKY;
    }

    private boolean hasEnoughFreeSpace() {
        try {
            // Measures the folder that getDownloadDirectory returns for type 0, whatever type this
            // download has.
            File directory = getDownloadDirectory(0);
            StatFs stats = new StatFs(directory.getAbsolutePath());
            // Available bytes are free blocks times block size, e.g. 100,000 blocks of 4,096 bytes
            // give 409,600,000 bytes, logged as 390 MB.
            long freeSpace = stats.getAvailableBlocksLong() * stats.getBlockSizeLong();
            ChatAPI.loga("FileDownloadService: Свободно " + freeSpace / (1024 * 1024) + " MB, нужно минимум 50 MB");
            return freeSpace >= MIN_FREE_SPACE_BYTES;
        } catch (Exception e) {
            ChatAPI.loga("FileDownloadService: Ошибка проверки свободного места: " + e.getMessage());
            return true; // Если не можем проверить, пытаемся скачать
        }
    }

    private void downloadAndSaveFile(
            String fileUrl,
            String fileName,
            int messageType,
            int chatId,
            long serverMessageId
    ) throws Exception {

        // Проверяем, может файл уже скачан? (Двойная проверка)
        AppDatabase db = AppDatabase.getDatabase(this);

        // A record already flagged as downloaded whose file still exists ends the task without any
        // network access; a flagged record whose file was deleted is downloaded again.
        ChatMessageItem existing = db.chatMessageDao().getMessageByServerId(serverMessageId);
        if (existing != null && existing.isFileDownloaded() &&
                existing.getFilePath() != null && new File(existing.getFilePath()).exists()) {
            ChatAPI.loga("File already downloaded: " + existing.getFilePath());
            return;
        }

        URL url = new URL(fileUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // 30 s to connect and 60 s between reads; exceeding either throws, and the message is
        // marked as an error.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        connection.setRequestMethod("GET");

        connection.connect();
        int responseCode = connection.getResponseCode();
        // Any status other than 200, including 206 or a redirect that is not followed, throws
        // before any file is created.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new Exception("HTTP Response Code: " + responseCode);
        }

        File directory = getDownloadDirectory(messageType);
        if (!directory.exists()) {
            // Another download may have made it meanwhile
            if (!directory.mkdirs() && !directory.isDirectory()) {
                throw new Exception("Не удалось создать директорию: " + directory.getAbsolutePath());
            }
        }

        // A file with the same sanitized name in the same folder is overwritten, because
        // FileOutputStream truncates it.
        String safeFileName = getSafeFileName(fileName);
        File file = new File(directory, safeFileName);

        try (InputStream inputStream = connection.getInputStream();
             FileOutputStream outputStream = new FileOutputStream(file)) {

            byte[] buffer = new byte[8192];
            long totalBytesRead = 0;
            int bytesRead;
            int lastProgress = -1;
            // getContentLength returns -1 when the server sends no length; totalSize is then not
            // positive, so no progress updates are posted.
            long totalSize = connection.getContentLength();

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;

                if (totalSize > 0) {
                    // Multiplying in long before dividing avoids int overflow, e.g. 1,500,000 of
                    // 3,000,000 bytes gives 150,000,000 / 3,000,000 = 50.
                    int progress = (int) (totalBytesRead * 100 / totalSize);
                    // Обновляем уведомление только если процент изменился и это "круглое" число
                    if (progress != lastProgress && (progress % 10 == 0 || progress == 100)) {
                        // Remembering the last posted value means that several chunks landing on
                        // the same multiple of 10 post it only once.
                        lastProgress = progress;
                        updateNotification(getString(R.string.loading) + ": " + fileName, progress);
                    }
                }
            }

            // The database update sits inside the try, so it runs only after the read loop reached
            // end of stream without throwing.
            ChatAPI.loga("Файл загружен: " + file.getAbsolutePath() + ", размер: " + file.length());

            // Сохраняем путь в БД
            saveFilePathToDatabaseSync(serverMessageId, file.getAbsolutePath(), fileName, fileUrl, chatId);

        } finally {
            // disconnect runs after try-with-resources has closed both streams, on success and on
            // failure.
            connection.disconnect();
        }
    }

    // 🔥 ВЫПОЛНЯЕТСЯ В ФОНОВОМ ПОТОКЕ
    private void saveFilePathToDatabaseSync(long serverMessageId, String filePath, String fileName, String fileUrl, int chatId) {
        // Errors here are logged and swallowed, so a failed update neither marks the message as an
        // error nor removes the downloaded file.
        try {
            AppDatabase db = AppDatabase.getDatabase(this);
            ChatMessageDao dao = db.chatMessageDao();

            // 1. Ищем сообщение сразу по ServerMessageId
            ChatMessageItem item = dao.getMessageByServerId(serverMessageId);

            if (item != null) {
                // Сообщение нашли! Обновляем его.
                item.setFilePath(filePath);
                // Setting both the path and the flag is what the already-downloaded check in
                // downloadAndSaveFile reads on a later start.
                item.setFileDownloaded(true);
                dao.updateMessage(item);

                ChatAPI.loga("Файл сохранён в БД для ServerMessageId=" + serverMessageId + ", путь: " + filePath);

                // Обновляем последнее сообщение в списке чатов
                // (only when this is the chat's newest message, at its own time)
                ChatMessageItem last = dao.getLastMessage(item.getChatId());
                int type = item.getMessageType();
                // Images show only the camera sign, voice messages the mic sign plus the voice
                // label, and every other type the clip sign plus fileName, or the generic file
                // label when fileName is empty.
                String prefix = (type == ChatMessageItem.TYPE_IMAGE) ? "📷" : (type == ChatMessageItem.TYPE_VOICE) ? "🎤 " + getString(R.string.voice_message) : "📎 " + (TextUtils.isEmpty(fileName) ? getString(R.string.file) : fileName);
                // Rows are matched by local id, so a different row with the same timestamp does
                // not change the chat list.
                if (last != null && last.getLocalId() == item.getLocalId()) {
                    db.chatDao().updateLastMessage(item.getChatId(), prefix, item.getTimestamp());
                }
            } else {
                ChatAPI.loga("Ошибка: Сообщение с ServerMessageId=" + serverMessageId + " не найдено.");
                // When no row has this server id, the chat's history is scanned for the same
                // fileUrl and only the first match is updated; this path leaves the chat list
                // preview untouched.
                List<ChatMessageItem> history = dao.getChatHistory(chatId);
                for (ChatMessageItem msg : history) {
                    if (fileUrl != null && fileUrl.equals(msg.getFileUrl())) {
                        msg.setFilePath(filePath);
                        msg.setFileDownloaded(true);
                        dao.updateMessage(msg);
                        ChatAPI.loga("Найдено и обновлено сообщение по URL файла: " + fileUrl);
                        return;
                    }
                }
                ChatAPI.loga("Сообщение не найдено для файла: " + fileName);
            }

        } catch (Exception e) {
            ChatAPI.loga("Ошибка обновления пути в БД: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void updateDatabaseOnError(long serverMessageId, String errorMessage) {
        try {
            AppDatabase db = AppDatabase.getDatabase(this);
            ChatMessageDao dao = db.chatMessageDao();
            // Only a message found by server id gets STATUS_ERROR; errorMessage goes to the log,
            // not to the record, and any database failure is only logged.
            ChatMessageItem item = dao.getMessageByServerId(serverMessageId);
            if (item != null) {
                item.setStatus(ChatMessageItem.STATUS_ERROR);
                dao.updateMessage(item);
                ChatAPI.loga("Статус сообщения обновлён на ERROR: " + errorMessage);
            }
        } catch (Exception e) {
            ChatAPI.loga("Ошибка обновления статуса: " + e.getMessage());
        }
    }

    private File getDownloadDirectory(int messageType) {
        // Only TYPE_IMAGE goes to MySet.chatimages; every other type, voice included, goes to
        // MySet.chatfiles.
        String path = (messageType == ChatMessageItem.TYPE_IMAGE) ? MySet.chatimages : MySet.chatfiles;
        return new File(path);
    }

    private String getSafeFileName(String fileName) {
        // An empty or null name becomes file_ plus the current milliseconds plus .dat.
        if (TextUtils.isEmpty(fileName)) return "file_" + System.currentTimeMillis() + ".dat";
        // Each of \ / : * ? " < > | becomes an underscore, e.g. a/b:c.txt becomes a_b_c.txt.
        String safe = fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
        // Names over 100 chars are cut: with a dot after position 0, the stem keeps at most 80
        // chars and the whole extension stays, e.g. 120 chars ending in .pdf become 80 + 4 = 84;
        // without such a dot, the first 80 chars remain.
        if (safe.length() > 100) {
            int dot = safe.lastIndexOf('.');
            if (dot > 0) {
                String name = safe.substring(0, Math.min(80, dot));
                String ext = safe.substring(dot);
                safe = name + ext;
            } else {
                safe = safe.substring(0, 80);
            }
        }
        return safe;
    }



    private Notification createNotification(String title, int progress) {

        // Creating a channel with an id that already exists does not add a second channel, so
        // repeating this on every update is allowed.
        NotificationChannel channel = new NotificationChannel(
                "Mitetro_connect_service_notification",
                "Chat service notification",
                NotificationManager.IMPORTANCE_LOW
        );

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Mitetro_connect_service_notification")
                .setContentTitle(title)
                .setContentText(progress + "%")
                .setSmallIcon(R.drawable.ic_download)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        // Progress 0 shows only "0%" with no bar; 1 to 99 show a determinate bar out of 100; 100
        // replaces the text with the completion string.
        if (progress > 0 && progress < 100) {
            builder.setProgress(100, progress, false);
        } else if (progress == 100) {
            builder.setContentText(getString(R.string.complete_before));
            builder.setProgress(0, 0, false); // убрать прогресс-бар
        }

        return builder.build();
    }

    private void updateNotification(String title, int progress) {
        NotificationManager manager = getSystemService(NotificationManager.class);

        if (manager != null) {
            // Id 1003 replaces the foreground notification instead of adding another, and
            // setOnlyAlertOnce keeps these updates silent.
            manager.notify(1003, createNotification(title, progress));
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        ChatAPI.loga("FileDownloadService остановлен");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }
}
