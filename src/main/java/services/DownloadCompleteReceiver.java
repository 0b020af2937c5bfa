/*
 * Handles the system's download-complete broadcast by finding the chat message tied to the
 * download id and saving the outcome in the local database. onReceive passes the work to the
 * database write executor. processFinishedDownload reads the download's status and resolves a file
 * path, first from the local URI, then through a content-resolver lookup, then through
 * extractPathSafely. It then updates the message and the chat preview and tells in-process
 * listeners through local broadcasts. A failed download or a path that cannot be resolved resets
 * the message's download id to -1, so the message can be downloaded again.
 */
package services;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import classes.AppDatabase;
import classes.ChatAPI;

import com.mitetro.connect.R;

import java.io.File;

import models.ChatMessageItem;

/**
 * Holds no fields, so each broadcast is handled on its own and all lasting state lives in the
 * database rows.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                // -1 is the fallback when the extra is missing, and that value is skipped below.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                if (id != -1) {
                    ChatAPI.loga("📥 DownloadManager: Загрузка завершена, ID=" + id);

                    // Room rejects database access on the main thread, and onReceive runs there,
                    // so the lookup and all later updates go through the write executor; goAsync keeps
                    // the process alive until that work is done.
                    final PendingResult pendingResult = goAsync();
                    AppDatabase.databaseWriteExecutor.execute(() -> {
                        try {
                            AppDatabase db = AppDatabase.getDatabase(context);
                            ChatMessageItem message = db.chatMessageDao().getMessageByDownloadId(id);

                            if (message != null) {
                                processFinishedDownload(context, id, message, db);
                            } else {
                                ChatAPI.loga("⚠️ DownloadManager: Сообщение для ID=" + id + " не найдено в БД");
                            }
                        } catch (Exception e) {
                            ChatAPI.loga("❌ DownloadManager Executor error: " + e.getMessage());
                        } finally {
                            // finish runs in finally so the async broadcast is released even when
                            // the lookup or the processing throws; without it the broadcast would
                            // stay pending.
                            if (pendingResult != null) pendingResult.finish();
                        }
                    });
                }
            }
        } catch (Exception e) {
            ChatAPI.loga("❌ DownloadCompleteReceiver.onReceive error: " + e.getMessage());
        }
    }

    /**
     * Runs on the executor thread and reads the single DownloadManager row for this id. A
     * successful status stores the file path on the message, and every other status marks the
     * message as an error.
     */
    private void processFinishedDownload(Context context, long downloadId, ChatMessageItem message, AppDatabase db) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return;

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        // The cursor is closed on every exit. Any exception is only logged, and whatever database
        // updates were not yet done are skipped.
        try (Cursor cursor = dm.query(query)) {
            if (cursor != null && cursor.moveToFirst()) {
                int statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (statusIdx == -1) return; // Защита от отсутствия колонки

                int status = cursor.getInt(statusIdx);

                // Every status other than STATUS_SUCCESSFUL takes the error branch below.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // This URI is used only in the log line when no path can be resolved.
                    final Uri downloadedUri = dm.getUriForDownloadedFile(downloadId);

                    String finalPath = null;

                    // 1. Попробуем получить путь из COLUMN_LOCAL_URI
                    int localUriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    String localUriStr = (localUriIdx != -1) ? cursor.getString(localUriIdx) : null;

                    if (localUriStr != null) {
                        Uri u = Uri.parse(localUriStr);
                        String pathCandidate = u.getPath();
                        // content:// разрешаем через ContentResolver
                        if (localUriStr.startsWith("content://")) {
                            // For a content URI, getPath gives a provider path rather than a file
                            // path, so the MediaStore DATA column is read instead; this may leave
                            // the candidate null.
                            pathCandidate = getPathFromContentUri(context, u);
                        }
                        finalPath = pathCandidate;
                    }

                    // 2. Если не вышло, пробуем через запрос к DownloadManager
                    if ((finalPath == null || !new File(finalPath).exists())) {
                        finalPath = extractPathSafely(dm, downloadId);
                    }

                    ChatAPI.loga("✅ DownloadManager: Download finished. Path: " + finalPath);

                    // extractPathSafely returns either an existing path or null, so this branch is
                    // reached only when that call gave null, and the retry's result needs only a
                    // null check.
                    if (finalPath == null || !new File(finalPath).exists()) {
                        finalPath = extractPathSafely(dm, downloadId); // Еще одна попытка

                        if (finalPath == null) {
                            ChatAPI.loga("❌ DownloadManager: Could not resolve absolute path for " + downloadedUri);

                            // Сбрасываем ID, чтобы можно было скачать заново
                            message.setDownloadId(-1);
                            db.chatMessageDao().updateMessage(message);

                            // Сообщим об ошибке
                            notifyUI(context, message.getChatId());
                            // Returns before the scan and the toast, and leaves the message status
                            // unchanged, unlike the failure branch.
                            return;
                        }
                    }

                    // 3. Сохраняем результат
                    message.setFilePath(finalPath);
                    message.setFileDownloaded(true);
                    db.chatMessageDao().updateMessage(message);

                    // The preview and the message are written before notifyUI, so listeners that
                    // reload after the broadcast see both changes.
                    updateChatPreview(context, db, message);
                    notifyUI(context, message.getChatId());

                    // Scan file to update Gallery
                    MediaScannerConnection.scanFile(context, new String[]{finalPath}, null, null);

                    String fileName = message.getFileName();
                    if (TextUtils.isEmpty(fileName)) {
                        // With no stored name, the name comes from the path, e.g.
                        // /storage/emulated/0/Download/a.jpg gives a.jpg.
                        fileName = new File(finalPath).getName();
                    }
                    final String finalFileName = fileName;


                    // Показываем Toast в UI потоке
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, context.getString(R.string.file_saved_to_downloads, finalFileName), Toast.LENGTH_LONG).show());

                } else {
                    int reasonIdx = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                    // A missing reason column gives -1. The reason is only logged and is not
                    // stored on the message.
                    int reason = (reasonIdx != -1) ? cursor.getInt(reasonIdx) : -1;
                    ChatAPI.loga("❌ DownloadManager: Failed, code: " + reason);

                    // The error status and the reset id are saved together in one update.
                    message.setStatus(ChatMessageItem.STATUS_ERROR);
                    message.setDownloadId(-1);
                    db.chatMessageDao().updateMessage(message);
                    notifyUI(context, message.getChatId());
                }
            }
        } catch (Exception e) {
            ChatAPI.loga("❌ DownloadManager: Ошибка обработки завершения: " + e.getMessage());
        }
    }

    private void updateChatPreview(Context context, AppDatabase db, ChatMessageItem message) {
        // Only the chat's newest message sets the preview, at that message's own time
        ChatMessageItem last = db.chatMessageDao().getLastMessage(message.getChatId());
        // Message identity is compared by local id, so a newer message in the chat leaves the
        // preview untouched.
        if (last == null || last.getLocalId() != message.getLocalId()) return;
        String preview;
        switch (message.getMessageType()) {
            case ChatMessageItem.TYPE_IMAGE: preview = "📷"; break;
            case ChatMessageItem.TYPE_VOICE: preview = "🎤 " + context.getString(R.string.voice_message); break;
            // Covers every type except image and voice. For a file named report.pdf this gives "📎
            // report.pdf", and an empty name uses the generic file string.
            default: preview = "📎 " + (TextUtils.isEmpty(message.getFileName()) ? context.getString(R.string.file) : message.getFileName());
        }
        db.chatDao().updateLastMessage(message.getChatId(), preview, message.getTimestamp());
    }

    /**
     * Sends two in-process broadcasts. The history one carries the chat id, and the list one
     * carries no extras.
     */
    private void notifyUI(Context context, int chatId) {
        Intent i = new Intent("CHAT_HISTORY_UPDATED");
        i.putExtra("chatId", chatId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);

        Intent i2 = new Intent("CHAT_LIST_UPDATED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i2);
    }

    // Вспомогательный метод, если ContentResolver дает путь
    private String getPathFromContentUri(Context context, Uri contentUri) {
        String[] projection = { MediaStore.Downloads.DATA };
        try (Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(MediaStore.Downloads.DATA);
                if (idx != -1) {
                    return cursor.getString(idx);
                }
            }
        } catch (Exception e) {
            ChatAPI.loga("❌ Error getting path from URI: " + e.getMessage());
        }
        // Null covers three cases: no row, no DATA column, or a query that throws.
        return null;
    }

    /**
     * Returns only a path whose file exists, trying the local URI before the local filename.
     * Exceptions are swallowed, and null means neither source gave an existing file.
     */
    private String extractPathSafely(DownloadManager dm, long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        try (Cursor cursor = dm.query(query)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Способ 1: Через local_uri
                int uriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                if (uriIdx != -1) {
                    String localUriStr = cursor.getString(uriIdx);
                    if (localUriStr != null) {
                        // A content URI parses to a path that is not a real file, so it fails the
                        // exists check and the local filename is tried next.
                        String path = Uri.parse(localUriStr).getPath();
                        if (path != null && new File(path).exists()) return path;
                    }
                }

                // Способ 2: Через local_filename
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                if (columnIndex != -1) {
                    String path = cursor.getString(columnIndex);
                    if (path != null && new File(path).exists()) {
                        return path;
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }
}
