package settings;

import android.content.Context;

import java.io.File;

/**
 * App-wide settings. The directories sit under the app's files dir, which the FileProvider paths
 * cover; MyApplication sets them through init.
 */
public class MySet {

    // Sent and received images
    public static String chatimages;
    // Sent and received files and voice messages
    public static String chatfiles;
    // Avatar and image download cache
    public static String tmpimg;

    // Maximum age of a cached avatar file, in milliseconds (24 h)
    public static Integer setting_raznica = 86_400_000;

    // Avatar size requested from the server and used in cache file names
    public static int setting_icon_user_size = 100;

    public static void init(Context context) {
        File files = context.getFilesDir();
        chatimages = new File(files, "chatimages").getAbsolutePath();
        chatfiles = new File(files, "chatfiles").getAbsolutePath();
        tmpimg = new File(files, "tmpimg").getAbsolutePath();
    }
}
