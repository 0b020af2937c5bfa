/*
 * Shows one local image file full screen in a zoomable view and lets the user copy it into a
 * subfolder of the public Pictures directory. The image path comes from the "imagePath" intent
 * extra. For display, the image is decoded at a reduced size that fits the screen. Saving copies
 * the original file byte for byte rather than the decoded bitmap. On API 29 and later the copy
 * goes through MediaStore. On older versions it writes directly and may first request
 * WRITE_EXTERNAL_STORAGE, in which case onRequestPermissionsResult finishes the save.
 */
package ui.chat;

import static classes.ChatAPI.loga;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import classes.ZoomableImageView;

import com.mitetro.connect.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows a local image full screen and copies the untouched original file to the public
 * Pictures/MitetroConnect folder.
 */
public class FullScreenImageActivity extends AppCompatActivity {

    private static final String TAG = "FullScreenImage";
    /**
     * Request code that onRequestPermissionsResult matches to find the result of this activity's
     * storage request.
     */
    private static final int REQUEST_WRITE_PERMISSION = 200;

    /**
     * Set once in onCreate and read by every save path. It stays null if the intent had no
     * "imagePath" extra.
     */
    private String originalImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);

        ZoomableImageView fullScreenImageView = findViewById(R.id.fullScreenImageView);
        ImageButton buttonClose = findViewById(R.id.buttonClose);
        ImageButton buttonDownload = findViewById(R.id.buttonDownload);

        // With a null path, the view stays empty but both buttons still work; saveImage then shows
        // the unavailable toast.
        originalImagePath = getIntent().getStringExtra("imagePath");

        if (originalImagePath != null) {
            // now check existence
            File f = new File(originalImagePath);
            // A missing file closes the activity at once, before any decoding.
            if (!f.exists()) {
                Toast.makeText(this, getString(R.string.image_original_unavailable), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // безопасно сэмплим
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // This first pass fills only outWidth and outHeight and allocates no pixels. For an
            // undecodable file these come back as -1, so inSampleSize stays 1 and the real decode
            // below returns null.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(originalImagePath, opts);

            int imageWidth = opts.outWidth;
            int imageHeight = opts.outHeight;
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;

            int MAX_DISPLAY_DIM = 2048;
            // The target is the screen size capped at 2048 per side. For example, a 1080x2400
            // screen gives 1080x2048.
            int reqWidth = Math.min(screenWidth, MAX_DISPLAY_DIM);
            int reqHeight = Math.min(screenHeight, MAX_DISPLAY_DIM);

            int inSampleSize = 1;
            if (imageHeight > reqHeight || imageWidth > reqWidth) {
                final int halfHeight = imageHeight / 2;
                final int halfWidth = imageWidth / 2;
                // The sample size doubles until either halved dimension would drop below the
                // target, so both decoded sides stay at least the target size. For example, an
                // 8000x6000 image on a 1080x1920 screen: 3000/1 ≥ 1920 gives 2, then 3000/2 = 1500
                // < 1920 stops, so the decode is 4000x3000.
                while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }
            // The cap of 8 bounds the reduction, so a very large image can still decode above
            // 2048; the step after the decode handles that case.
            inSampleSize = Math.min(inSampleSize, 8);

            BitmapFactory.Options finalOpts = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, halving the memory
            // needed for display.
            finalOpts.inPreferredConfig = Bitmap.Config.RGB_565;
            finalOpts.inSampleSize = inSampleSize;
            finalOpts.inMutable = true;

            Bitmap bitmap = BitmapFactory.decodeFile(originalImagePath, finalOpts);
            // One halving only. The 4000x3000 bitmap from the example above becomes 2000x1500, and
            // the sampled original is recycled at once to free its memory.
            if (bitmap != null && (bitmap.getWidth() > MAX_DISPLAY_DIM || bitmap.getHeight() > MAX_DISPLAY_DIM)) {
                Bitmap resized = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
                bitmap.recycle();
                bitmap = resized;
            }

            // A null bitmap means decoding failed; the placeholder and a toast replace it.
            if (bitmap != null) {
                fullScreenImageView.setImageBitmap(bitmap);
            } else {
                fullScreenImageView.setImageResource(R.drawable.ic_image_placeholder);
                Toast.makeText(this, getString(R.string.image_load_failed), Toast.LENGTH_SHORT).show();
            }
        }

        buttonClose.setOnClickListener(v -> finish());
        buttonDownload.setOnClickListener(v -> saveImage());
    }

    private void saveImage() {
        // The path and the file are checked again at save time, so a file removed after the screen
        // opened produces a toast instead of an exception.
        if (originalImagePath == null) {
            Toast.makeText(this, getString(R.string.image_original_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }

        File imageFile = new File(originalImagePath);
        if (!imageFile.exists()) {
            Toast.makeText(this, getString(R.string.image_original_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        // From API 29, inserting the app's own media through MediaStore needs no storage
        // permission, so only older versions check WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Для Android 10+ (API 29) и выше используем MediaStore
            saveImageAndroidQ();
        } else {
            // Для старых версий проверяем разрешение
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                // When permission is missing, the copy is not started here; it runs later from
                // onRequestPermissionsResult if the user grants it.
                saveImageLegacy();
            } else {
                // Запрашиваем разрешение, но НЕ скачиваем сразу
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_PERMISSION);
            }
        }
    }

    /**
     * Метод для Android 10+ (Scoped Storage)
     */
    private void saveImageAndroidQ() {
        try {
            ContentResolver resolver = getContentResolver();

            // Генерируем уникальное имя
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            // The name has one-second precision and always ends in .jpg with MIME type image/jpeg,
            // whatever format the source file has.
            String imageFileName = "mitetro_img_" + timeStamp + ".jpg";

            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            // RELATIVE_PATH places the new entry in a subfolder of Pictures without needing a
            // filesystem path.
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/MitetroConnect");

            // insert creates the gallery entry first and returns its Uri, which the bytes are then
            // written through.
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

            if (uri != null) {
                // Both streams close in try-with-resources, even if the copy fails partway. The
                // exception then reaches the outer catch, which shows an error toast.
                try (OutputStream os = resolver.openOutputStream(uri);
                     FileInputStream is = new FileInputStream(originalImagePath)) {

                    byte[] buffer = new byte[16384];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        os.write(buffer, 0, bytesRead);
                    }
                }

                Toast.makeText(this, getString(R.string.image_saved_to_gallery), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.image_create_file_error), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            loga("Ошибка сохранения (Android Q+): " + e);
            Toast.makeText(this, getString(R.string.lang_error) + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Метод для Android 9 и ниже (требует WRITE_EXTERNAL_STORAGE)
     */
    private void saveImageLegacy() {
        try {
            // The directory is created when absent; the file is then written with plain file
            // streams under the public Pictures folder.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/MitetroConnect/");
            if (!dir.exists()) dir.mkdirs();

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "mitetro_img_" + timeStamp + ".jpg";
            File destFile = new File(dir, imageFileName);

            try (FileOutputStream fos = new FileOutputStream(destFile);
                 FileInputStream fis = new FileInputStream(originalImagePath)) {

                byte[] buffer = new byte[16384];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
            }

            // The media scan makes the new file appear in gallery apps; without it, the file could
            // stay unindexed until a later system scan.
            MediaScannerConnection.scanFile(this, new String[]{destFile.getAbsolutePath()}, null, null);
            Toast.makeText(this, getString(R.string.image_saved, imageFileName), Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            loga("Ошибка сохранения (Legacy): " + e);
            Toast.makeText(this, getString(R.string.lang_error) + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // Обработка результата запроса разрешений
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_WRITE_PERMISSION) {
            // An empty result array, which happens when the request is interrupted, is treated the
            // same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Разрешение получено, используем Legacy метод
                saveImageLegacy();
            } else {
                Toast.makeText(this, getString(R.string.permission_write_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
