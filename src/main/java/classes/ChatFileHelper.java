/*
 * Copies content the user picked, given as a Uri, into the app's own chat directories, and offers
 * small helpers that read a Uri's display name, size or MIME type or that format a byte count.
 * saveChatImage and saveChatFile both route to copyFileToChatStorage. That method opens the source
 * through openInputStream, picks MySet.chatimages or MySet.chatfiles as the target directory,
 * builds a timestamped name from getFileNameFromUri and generateUniqueFileName, and then streams
 * the bytes across. Every method is static and no state is kept between calls.
 */
package classes;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import settings.MySet;

public class ChatFileHelper {
    private static final String TAG = "ChatFileHelper";

    /**
     * Same copy as saveChatFile except that the target directory is MySet.chatimages; the Uri's
     * content is never checked to be an image.
     */
    public static File saveChatImage(Context context, Uri imageUri) throws Exception {
        return copyFileToChatStorage(context, imageUri, true);
    }

    public static File saveChatFile(Context context, Uri fileUri) throws Exception {
        return copyFileToChatStorage(context, fileUri, false);
    }

    /**
     * Delegates to the ContentResolver, so the answer is whatever type the Uri's provider reports,
     * and it may be null when the provider reports none.
     */
    public static String getMimeType(Context context, Uri uri) {
        ContentResolver cR = context.getContentResolver();
        return cR.getType(uri);
    }

    private static String getFileExtension(String fileName) {
        if (fileName == null) return null;
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot > 0) {
            return fileName.substring(lastDot + 1).toLowerCase();
        }
        return null;
    }

    /**
     * Throws on a null Uri or an unopenable stream, so callers get either a written File or an
     * exception, never null. The stream is opened before the directory is touched, and a failed
     * mkdirs is only passed to ChatAPI.loga while the copy goes ahead.
     */
    private static File copyFileToChatStorage(Context context, Uri uri, boolean isImage) throws Exception {
        if (uri == null) {
            throw new IllegalArgumentException("URI is null");
        }

        InputStream inputStream = openInputStream(context, uri);
        if (inputStream == null) {
            throw new Exception("Failed to open InputStream for URI: " + uri);
        }

        // Определяем директорию
        String subdir = isImage ? MySet.chatimages : MySet.chatfiles;
        File directory = new File(subdir);
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                ChatAPI.loga("Cannot create directory: " + subdir);
            }
        }

        // The name may come back null or empty; generateUniqueFileName then falls back to file_
        // plus the timestamp.
        String fileName = getFileNameFromUri(context, uri);
        String uniqueName = generateUniqueFileName(fileName);
        File destFile = new File(directory, uniqueName);
        // A name already taken (same name within the same second) gets a counter in front
        for (int i = 1; destFile.exists(); i++) destFile = new File(directory, i + "_" + uniqueName);

        try (OutputStream os = new FileOutputStream(destFile)) {
            byte[] buffer = new byte[8192];

            int len;
            // read returns -1 at end of stream, which ends the loop; each chunk of up to 8192
            // bytes is written as soon as it is read.
            while ((len = inputStream.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }

            os.flush();
        } finally {
            // The source stream is closed even when writing fails, and a close error is swallowed
            // so it cannot replace the write exception.
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
        }

        ChatAPI.loga("File saved: " + destFile.getAbsolutePath() +
                ", size: " + destFile.length());
        return destFile;
    }

    private static InputStream openInputStream(Context context, Uri uri) {
        // From API level 29 (Q), a Uri with an authority is first checked through DocumentFile; if
        // it does not exist or has no authority, the plain ContentResolver open below is used. On
        // either path a failure is logged and null is returned, which the caller turns into an
        // exception.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (uri.getAuthority() != null) {
                DocumentFile file = DocumentFile.fromSingleUri(context, uri);
                if (file != null && file.exists()) {
                    try {
                        return context.getContentResolver().openInputStream(uri);
                    } catch (Exception e) {
                        ChatAPI.loga("Failed to open DocumentFile InputStream" + e);
                        return null;
                    }
                }
            }
        }

        try {
            return context.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            ChatAPI.loga("Failed to open InputStream:" + e);
            return null;
        }
    }

    /**
     * Tries three sources in turn: the provider's DISPLAY_NAME for content Uris, then the text
     * after the last slash of the path, then file_ plus the current epoch millis. A path ending in
     * a slash yields an empty string, and a provider row holding a null name yields null.
     */
    public static String getFileNameFromUri(Context context, Uri uri) {
        if (uri == null) return null;

        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver()
                    .query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index != -1) {
                        return cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                ChatAPI.loga("Error getting file name: " + e.getMessage());
            }
        }

        String path = uri.getPath();
        if (path != null) {

            int lastSlash = path.lastIndexOf('/');
            if (lastSlash != -1) {
                return path.substring(lastSlash + 1);
            }
        }

        return "file_" + System.currentTimeMillis();
    }

    /**
     * Uses the provider's SIZE column for content Uris and otherwise the length of the file at the
     * Uri's path; a result of 0 covers a null Uri, a missing file and an empty file alike.
     */
    public static long getFileSizeFromUri(Context context, Uri uri) {
        if (uri == null) return 0;

        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver()
                    .query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (index != -1) {
                        return cursor.getLong(index);
                    }
                }
            } catch (Exception e) {
                ChatAPI.loga("Error getting file size: " + e.getMessage());
            }
        }

        File file = new File(uri.getPath());
        return file.exists() ? file.length() : 0;
    }

    /**
     * Decides by extension alone, case-insensitively; the file's bytes are never read.
     */
    public static boolean isImageFile(String fileName) {
        if (fileName == null) return false;
        String lower = fileName.toLowerCase(Locale.getDefault());
        return lower.endsWith(".jpg") ||
                lower.endsWith(".jpeg") ||
                lower.endsWith(".png") ||
                lower.endsWith(".gif") ||
                lower.endsWith(".bmp") ||
                lower.endsWith(".webp");
    }

    /**
     * Keeps only the part after the last slash or backslash, cuts the base name to 50 characters
     * and puts a yyyyMMdd_HHmmss stamp before the extension, so a/b/photo.JPG becomes
     * photo_<stamp>.JPG. A name with no dot, or whose only dot is its first character as in
     * .hidden, gets the stamp at the end instead. The stamp has one-second resolution, which is
     * why the caller adds a counter on a clash.
     */
    private static String generateUniqueFileName(String originalName) {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());

        if (originalName != null) {
            int lastSeparator = Math.max(originalName.lastIndexOf('/'), originalName.lastIndexOf('\\'));
            originalName = originalName.substring(lastSeparator + 1);
        }

        if (originalName == null || originalName.isEmpty()) {
            return "file_" + timestamp;
        }

        int lastDot = originalName.lastIndexOf('.');
        if (lastDot > 0) {
            String name = originalName.substring(0, lastDot);
            String ext = originalName.substring(lastDot);
            // Ограничиваем длину имени файла
            if (name.length() > 50) {
                name = name.substring(0, 50);
            }
            return name + "_" + timestamp + ext;
        } else {
            if (originalName.length() > 50) {
                originalName = originalName.substring(0, 50);
            }
            return originalName + "_" + timestamp;
        }
    }

    public static String formatFileSize(long size) {
        if (size <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB", "PB", "EB"};
        // digitGroups is the power of 1024 to display: for 1536, log10(1536)/log10(1024) is about
        // 1.06, truncated to 1, giving 1536/1024 shown as 1.5 KB. The default locale decides the
        // decimal separator.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return String.format(Locale.getDefault(),
                "%.1f %s",
                size / Math.pow(1024, digitGroups),
                units[digitGroups]);
    }
}
