/*
 * Keeps chat bitmaps in two levels: a process-wide LruCache in memory, sized in kilobytes, and
 * JPEG files in a chat_images directory under the app's cache storage. Callers get the one
 * instance through getInstance, look in memory first, fall back to loadBitmapFromDisk, and store
 * results with addBitmapToMemoryCache and saveBitmapToDisk. Disk writes and deletions run in
 * submission order on one background thread, while disk reads run on the caller's thread. Every
 * disk operation finds its file through getDiskCacheFile.
 */
package classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageCache {

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile ImageCache instance;
    private final LruCache<String, Bitmap> memoryCache;
    /**
     * One thread, so a removal queued after a save of the same key runs after that save.
     */
    private final ExecutorService diskExecutor;
    private final Context context;

    private ImageCache(Context context) {
        // The application context is kept so the long-lived singleton does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
        this.diskExecutor = Executors.newSingleThreadExecutor();

        // Размер кэша в памяти (1/8 доступной памяти)
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Both values are in kilobytes; with a 256 MB heap, maxMemory is 262144 and the cache gets
        // 32768 KB.
        final int cacheSize = maxMemory / 8;

        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Reports size in kilobytes to match the unit of cacheSize; returning bytes would
                // make the cache evict far too early.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageCache.class) {
                if (instance == null) {
                    instance = new ImageCache(context);
                }
            }
        }
        return instance;
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null && !bitmap.isRecycled()) {
            // An existing live entry is kept, so replacing a bitmap under the same key needs
            // removeFromCache first.
            if (getBitmapFromMemCache(key) == null) {
                memoryCache.put(key, bitmap);
            }
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        if (key == null) return null;
        Bitmap bitmap = memoryCache.get(key);
        // A recycled bitmap cannot be drawn, so it is dropped and reported as a miss.
        if (bitmap != null && bitmap.isRecycled()) {
            memoryCache.remove(key);
            return null;
        }

        return bitmap;
    }

    public void removeFromCache(String key) {
        if (key == null) return;

        // Удаляем из памяти
        memoryCache.remove(key);

        // Удаляем с диска
        diskExecutor.execute(() -> {
            File file = getDiskCacheFile(key);
            if (file != null && file.exists()) {
                file.delete();
            }
        });
    }

    public void clearMemoryCache() {
        memoryCache.evictAll();
    }

    /**
     * Deletes only the top-level files of chat_images, on the disk thread, after any writes
     * already queued.
     */
    public void clearCache() {
        memoryCache.evictAll();
        diskExecutor.execute(() -> {
            File cacheDir = getDiskCacheDir(context, "chat_images");
            if (cacheDir.exists() && cacheDir.isDirectory()) {
                File[] files = cacheDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        });
    }

    public File getDiskCacheFile(String key) {
        if (key == null || key.isEmpty()) return null;
        File cacheDir = getDiskCacheDir(context, "chat_images");
        // Each character outside letters, digits, dot, underscore and dash becomes an underscore,
        // so "a/b?c" gives "a_b_c.jpg"; keys differing only in those characters, or only beyond
        // the 200th character, share one file.
        String fileName = key.replaceAll("[^a-zA-Z0-9._-]", "_");
        if (fileName.length() > 200) {
            fileName = fileName.substring(0, 200);
        }
        return new File(cacheDir, fileName + ".jpg");
    }

    public void saveBitmapToDisk(String key, Bitmap bitmap) {
        // The bitmap must stay unrecycled until the queued task runs, since compression happens
        // later on the disk thread.
        if (key == null || bitmap == null || bitmap.isRecycled()) return;
        diskExecutor.execute(() -> {
            File file = getDiskCacheFile(key);
            if (file == null) return;

            FileOutputStream fos = null;
            try {
                File parent = file.getParentFile();
                // The directory can be removed between calls, so it is recreated before opening
                // the stream.
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                fos = new FileOutputStream(file);
                // JPEG at quality 80 drops any transparency, and the file keeps the .jpg name from
                // getDiskCacheFile.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();

            } catch (IOException e) {
                ChatAPI.loga("Ошибка сохранения в кеш: " + e.getMessage());
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        ChatAPI.loga("Ошибка закрытия потока: " + e.getMessage());
                    }
                }
            }
        });
    }

    public Bitmap loadBitmapFromDisk(String key) {
        File file = getDiskCacheFile(key);
        if (file == null || !file.exists() || file.length() == 0) return null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4, halving memory at the cost of alpha and
            // colour depth.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        } catch (Exception e) {
            ChatAPI.loga("Ошибка загрузки из кеша: " + e.getMessage());
            // A file that fails to load is deleted so the next lookup misses instead of failing
            // again.
            file.delete();
            return null;
        }
    }

    private File getDiskCacheDir(Context context, String uniqueName) {
        File cacheDir;
        // Uses external cache storage when it is mounted, otherwise internal cache; the choice can
        // change between calls if storage state changes.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = new File(context.getExternalCacheDir(), uniqueName);
        } else {
            cacheDir = new File(context.getCacheDir(), uniqueName);
        }

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    /**
     * After shutdown, further removeFromCache, clearCache and saveBitmapToDisk calls are rejected
     * by the executor.
     */
    public void shutdown() {
        diskExecutor.shutdown();
    }
}
