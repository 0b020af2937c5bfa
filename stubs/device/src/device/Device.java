// Device stand-in: the phone around the app. Robolectric hosts the app but only records what it
// asks of the system; this class does what Android would: starts the launcher activity, the
// activities, services and bound services the app asks for, runs the main looper in step with
// real time, shows notifications and fires their intents, answers permission requests, pickers
// and the camera with a file a person names, completes DownloadManager requests, and gives
// MediaRecorder a microphone and MediaPlayer a player. A Huawei phone, with a front and a back camera,
// without Google services.
// A person (or a script) drives it with typed commands; see stubs/device/run.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.*;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.service.notification.StatusBarNotification;
import android.text.method.PasswordTransformationMethod;
import android.view.*;
import android.webkit.MimeTypeMap;
import android.widget.*;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h760dp-port-xhdpi",
        shadows = {Device.Os.class, Device.Mic.class, Device.Player.class, Device.Retriever.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Device {

    /** Runs the device outside a test runner: java ... device.Device (see stubs/device/run). */
    public static void main(String[] args) {
        Result r = new JUnitCore().run(Device.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    // ---- what the app asks of the system: recorded by Os, carried out by the device ----
    record Launch(Intent intent, int code, Activity from, String who) {}
    record Bind(Intent intent, ServiceConnection conn, Executor executor) {}
    static final Queue<Launch> launches = new ConcurrentLinkedQueue<>();
    static final Queue<Intent> starts = new ConcurrentLinkedQueue<>();
    static final Queue<Bind> binds = new ConcurrentLinkedQueue<>();
    static final Queue<ServiceConnection> unbinds = new ConcurrentLinkedQueue<>();

    /** The system side of Instrumentation/ContextImpl: activity, service and bind requests go to the device. */
    @Implements(Instrumentation.class)
    public static class Os extends ShadowInstrumentation {
        @Implementation @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token,
                Activity target, Intent intent, int requestCode, Bundle options) {
            launches.add(new Launch(intent, requestCode, who instanceof Activity ? (Activity) who : null, null));
            return super.execStartActivity(who, thread, token, target, intent, requestCode, options);
        }

        @Implementation @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token,
                String target, Intent intent, int requestCode, Bundle options) {
            launches.add(new Launch(intent, requestCode, who instanceof Activity ? (Activity) who : null, target));
            return super.execStartActivity(who, thread, token, target, intent, requestCode, options);
        }

        @Override protected ComponentName startService(Intent intent) {
            starts.add(intent);
            return serviceFor(intent);
        }

        @Override protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
            binds.add(new Bind(intent, conn, null));
            return serviceFor(intent) != null;
        }

        @Override protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection conn) {
            binds.add(new Bind(intent, conn, executor));
            return serviceFor(intent) != null;
        }

        /**
         * This only queues the connection; system() later calls onUnbind when a service's last
         * connection leaves. A connection that was never bound is silently ignored here, whereas
         * Android's unbindService throws IllegalArgumentException for it.
         */
        @Override protected void unbindService(ServiceConnection conn) { unbinds.add(conn); }
    }

    static ComponentName serviceFor(Intent intent) {
        if (intent.getComponent() != null) return intent.getComponent();
        Context app = RuntimeEnvironment.getApplication();
        for (ResolveInfo ri : app.getPackageManager().queryIntentServices(intent, 0))
            if (ri.serviceInfo.packageName.equals(app.getPackageName())) return new ComponentName(app, ri.serviceInfo.name);
        return null;
    }

    /** The microphone: while MediaRecorder runs, its output file fills with AAC (ADTS) frames of silence. */
    @Implements(MediaRecorder.class)
    public static class Mic extends ShadowMediaRecorder {
        private long began;

        @Implementation @Override protected void start() {
            super.start();
            began = SystemClock.uptimeMillis();
            record(4);
        }

        @Implementation @Override protected void stop() {
            // Unlike a real MediaRecorder, the file holds only silent frames, one per 1024 samples
            // at 44,100 Hz of elapsed time. Holding for 2000 ms gives 2000*44100/1024/1000 = 86
            // frames, plus the 4 written at start, for 90.
            record((int) ((SystemClock.uptimeMillis() - began) * 44100 / 1024 / 1000));
            super.stop();
        }

        private void record(int frames) {
            // 7-byte ADTS header (AAC LC, 44.1 kHz, mono, 11-byte frame) and one silent raw block
            byte[] frame = {(byte) 0xFF, (byte) 0xF1, 0x50, 0x40, 0x01, 0x7F, (byte) 0xFC, 0x01, 0x40, 0x20, 0x07};
            try (OutputStream o = new FileOutputStream(getOutputPath(), true)) {
                for (int i = 0; i < frames; i++) o.write(frame);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** The player: Robolectric's, keeping one pending copy of each playback event (looping doubled them each turn). */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        @Override public void postEventDelayed(MediaEvent e, long delay) {
            getHandler().removeCallbacksAndMessages(e);
            super.postEventDelayed(e, delay);
        }
    }

    /** The media scanner: a file's duration as the player finds it. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        @Implementation @Override protected String extractMetadata(int key) {
            String v = super.extractMetadata(key);
            DataSource source = ReflectionHelpers.getField(this, "dataSource");
            if (v != null || source == null || key != MediaMetadataRetriever.METADATA_KEY_DURATION) return v;
            return String.valueOf(mediaInfo(source).duration);
        }
    }

    /** Audio length as a player finds it: WAV by its byte rate, ADTS frames counted, else the size at 128 kbit/s. */
    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String s = ReflectionHelpers.getField(source, "dataSource");
        Context app = RuntimeEnvironment.getApplication();
        byte[] b = new byte[0];
        try (InputStream in = s.startsWith("http") ? new URL(s).openStream()
                : s.startsWith("android.resource:") ? app.getResources().openRawResource(Integer.parseInt(Uri.parse(s).getLastPathSegment()))
                : s.startsWith("content:") ? app.getContentResolver().openInputStream(Uri.parse(s))
                : new FileInputStream(s.startsWith("file:") ? Uri.parse(s).getPath() : s)) {
            b = in.readAllBytes();
        } catch (Exception e) {
            log("player cannot read " + s + ": " + e);
        }
        // A real MediaPlayer decodes the stream and fails on data it cannot read. Here an
        // unreadable source leaves b empty and still gets max(500, 0) = 500 ms. Otherwise the
        // fallback is 16 bytes per millisecond, so a 32,000-byte file lasts 2000 ms.
        int ms = Math.max(500, b.length / 16);
        if (b.length > 44 && new String(b, 0, 4).equals("RIFF") && new String(b, 8, 4).equals("WAVE")) {
            int byteRate = (b[28] & 0xFF) | (b[29] & 0xFF) << 8 | (b[30] & 0xFF) << 16 | (b[31] & 0xFF) << 24;
            ms = (int) ((b.length - 44) * 1000L / Math.max(1, byteRate));
        }
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
        long samples = 0, rate = 44100;
        // Frames are counted only while each one starts with the header pattern checked here, at
        // 1024 samples each. Four frames at 44,100 Hz give 4096*1000/44100 = 92 ms, which replaces
        // the WAV or size estimate. A frame length below 7 stops the count, so a zero length
        // cannot loop forever.
        for (int i = 0, len; i + 7 <= b.length && (b[i] & 0xFF) == 0xFF && (b[i + 1] & 0xF6) == 0xF0; i += len) {
            rate = rates[Math.min(11, (b[i + 2] >> 2) & 0xF)];
            len = ((b[i + 3] & 3) << 11) | ((b[i + 4] & 0xFF) << 3) | ((b[i + 5] & 0xE0) >> 5);
            if (len < 7) break;
            samples += 1024;
        }
        return new ShadowMediaPlayer.MediaInfo(samples > 0 ? (int) (samples * 1000 / rate) : ms, 10);
    }

    /** The phone's media store and document picker: files by id, on authorities "media" and "device.documents". */
    public static class Storage extends ContentProvider {
        static final List<File> files = new ArrayList<>();

        /**
         * Ids are list positions counted from 1: the first file gets id 1, and file() reads index
         * id-1, giving null for an unknown or unparsable id. Entries are never removed, so delete
         * only removes the file on disk and ids stay stable.
         */
        static synchronized Uri add(File f, Uri base) {
            files.add(f);
            return ContentUris.withAppendedId(base, files.size());
        }

        static synchronized File file(Uri uri) {
            try {
                return files.get((int) ContentUris.parseId(uri) - 1);
            } catch (RuntimeException e) {
                return null;
            }
        }

        @Override public boolean onCreate() { return true; }

        /**
         * Unlike a real media store or documents provider, the selection, its arguments and the
         * sort order are ignored. A query returns the single row for the id in the uri, or null
         * for an unknown id.
         */
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
            File f = file(uri);
            if (f == null) return null;
            String[] cols = projection != null ? projection : new String[]{"_id", OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) {
                switch (cols[i]) {
                    case "_id": case "document_id": row[i] = ContentUris.parseId(uri); break;
                    case OpenableColumns.DISPLAY_NAME: row[i] = f.getName(); break;
                    case OpenableColumns.SIZE: row[i] = f.length(); break;
                    case MediaStore.MediaColumns.MIME_TYPE: row[i] = getType(uri); break;
                    case MediaStore.MediaColumns.DATA: row[i] = f.getAbsolutePath(); break;
                    default: row[i] = null;
                }
            }
            MatrixCursor c = new MatrixCursor(cols);
            c.addRow(row);
            return c;
        }

        @Override public String getType(Uri uri) {
            File f = file(uri);
            String t = f == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(f).toString()).toLowerCase());
            return t != null ? t : "application/octet-stream";
        }

        @Override public Uri insert(Uri uri, ContentValues v) {
            String rel = v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            if (rel == null) rel = uri.toString().contains("images") ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS;
            File dir = new File(Environment.getExternalStorageDirectory(), rel);
            dir.mkdirs();
            return add(new File(dir, v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)), uri);
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File f = file(uri);
            if (f == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }

        @Override public int delete(Uri uri, String s, String[] a) { File f = file(uri); return f != null && f.delete() ? 1 : 0; }
        /**
         * Always reports 0 rows and stores nothing, whereas a real media store applies the given
         * values.
         */
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // PackageManager's (hidden) permission request protocol, answered by the permission screen
    static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    // ---- the device's state ----
    /** An activity on the back stack, with whoever started it for a result. */
    static final class Screen {
        ActivityController<? extends Activity> c;
        Activity a, from;
        int code;
        String who;
        boolean resumed, stopped;
    }

    /** A screen of another app on top of the app: permission, camera, picker, browser, viewer. */
    record Outside(String kind, Intent intent, Activity from, int code, String who) {}

    static final class Svc {
        ServiceController<? extends Service> c;
        int startId;
        boolean started;
        IBinder binder;
        final List<ServiceConnection> conns = new ArrayList<>();
    }

    static PrintStream out, logStream;
    Application app;
    String pkg;
    final List<Screen> stack = new ArrayList<>();
    final Map<String, Svc> services = new HashMap<>();
    Outside outside;
    boolean home, busy = true;
    long clock;
    final Set<Long> downloads = new HashSet<>();
    final Map<String, Integer> notes = new LinkedHashMap<>();
    final Set<Notification> seen = new HashSet<>();
    int toasts;
    List<Object> lastTop;

    static void log(String s) {
        if (logStream != null) logStream.println("device: " + s);
    }

    @Test
    public void run() throws Exception {
        String name = System.getProperty("device", "1");
        out = System.out;
        logStream = new PrintStream(new FileOutputStream(System.getProperty("device.log",
                new File(System.getProperty("java.io.tmpdir"), "device-" + name + ".log").getPath()), true), true);
        ShadowLog.stream = logStream;
        System.setOut(logStream);
        System.setErr(logStream);
        // A Huawei phone, set before the application is created (it reads this in onCreate)
        ShadowBuild.setManufacturer("HUAWEI");
        ShadowBuild.setBrand("HUAWEI");
        ShadowBuild.setModel("ELS-NX9");
        // one shared storage, as /storage/emulated/0 is: the public folders live under it
        java.nio.file.Path sdcard = RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a phone's DownloadManager numbers its downloads from 1
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        // the phone's own apps: a camera the app can find, the media store and the document picker
        ComponentName camera = new ComponentName("com.huawei.camera", "com.huawei.camera.Camera");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // its back (id 0) and front (id 1) cameras, as camera2 lists them
        for (int i = 0; i < 2; i++) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, i == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(String.valueOf(i), c);
        }
        Robolectric.setupContentProvider(Storage.class, "media");
        Robolectric.setupContentProvider(Storage.class, "device.documents");
        ShadowMediaPlayer.setMediaInfoProvider(Device::mediaInfo);

        clock = System.nanoTime();
        front();
        settle(500, true);
        out.println("device " + name + " ready: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        printScreen();

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        String path = System.getProperty("device.input");
        boolean echo = path != null || System.console() == null;
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(path != null ? new FileReader(path) : new InputStreamReader(System.in))) {
                for (String l; (l = r.readLine()) != null; ) input.put(l);
            } catch (Exception e) {
                log("input: " + e);
            }
            input.add("quit");
        }, "device-input");
        reader.setDaemon(true);
        reader.start();

        // between commands the phone keeps running: messages, calls and timers arrive as on a real one
        while (true) {
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) { step(); continue; }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (echo) out.println("> " + line);
            if (line.equals("quit")) break;
            busy = true;
            try {
                String err = command(line);
                if (err != null) out.println("error: " + err);
                else {
                    printScreen();
                    out.println("ok");
                }
            } catch (Throwable e) {
                log(android.util.Log.getStackTraceString(e));
                out.println("error: " + e);
            }
            busy = false;
        }
        out.println("bye");
    }

    // ---- commands ----
    String command(String line) throws Exception {
        List<String> t = words(line);
        String cmd = t.get(0), a1 = t.size() > 1 ? t.get(1) : null, a2 = t.size() > 2 ? t.get(2) : null;
        View v = a1 == null || cmd.equals("shot") || cmd.equals("pick") || cmd.equals("wait") ? null : find(a1, 1);
        switch (cmd) {
            case "screen": return null;
            case "wait": // wait MS, or wait ID|"TEXT": until that is on screen (15 s at most)
                if (a1 != null && a1.matches("\\d+")) { settle(Long.parseLong(a1), true); return null; }
                for (long end = System.currentTimeMillis() + 15000; a1 != null && find(a1, 1) == null; ) {
                    if (System.currentTimeMillis() > end) return "no " + a1 + " after 15 s";
                    settle(100, false);
                }
                break;
            case "shot": return shot(a1);
            case "notifications": out.print(notifications()); return null;
            case "home":
                if (!home && top() != null) background(top());
                home = true;
                break;
            case "front":
                home = false;
                if (outside == null) front();
                break;
            case "back": return back();
            case "allow": case "deny": return answer(cmd.equals("allow"));
            case "pick": return pick(a1);
            case "tap": return tap(Integer.parseInt(a1), a2);
            case "click": case "longclick": {
                if (a1 == null) return "usage: " + cmd + " ID|\"TEXT\" [N]";
                String e = click(a1, a2 != null ? Integer.parseInt(a2) : 1, cmd.equals("longclick"));
                if (e != null) return e;
                break;
            }
            case "type":
                if (!(v instanceof EditText) || a2 == null) return "usage: type ID TEXT (a text field on screen)";
                v.requestFocus();
                ((EditText) v).setText(a2);
                ((EditText) v).setSelection(a2.length());
                break;
            case "pull": { // pull to refresh: the SwipeRefreshLayout at or around ID calls its listener
                while (v != null && !(v instanceof SwipeRefreshLayout)) v = v.getParent() instanceof View ? (View) v.getParent() : null;
                if (v == null) return "no pull-to-refresh at " + a1;
                ((SwipeRefreshLayout) v).setRefreshing(true);
                SwipeRefreshLayout.OnRefreshListener l = ReflectionHelpers.getField(v, "mListener");
                if (l != null) l.onRefresh();
                break;
            }
            case "scroll": // a finger's swipe over a list or scroll view: scroll ID [up|down]
                if (v == null) return "no view " + a1;
                v.scrollBy(0, ("up".equals(a2) ? -2 : 2) * v.getHeight() / 3);
                break;
            case "hold": { // press, hold MS, release (the voice button)
                if (v == null || a2 == null) return "usage: hold ID MS (a view on screen)";
                float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
                long down = SystemClock.uptimeMillis();
                v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                settle(Long.parseLong(a2), false);
                v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
                break;
            }
            default:
                return "unknown command " + cmd + " (screen, shot, type, click, longclick, hold, pull, scroll, back, pick, "
                        + "allow, deny, notifications, tap, home, front, wait, quit)";
        }
        settle(300, true);
        return null;
    }

    /** Words of a command line; "quoted text" stays one word with its quotes; type and tap take the rest as text. */
    static List<String> words(String line) {
        List<String> w = new ArrayList<>();
        for (int i = 0, j; i < line.length(); i = j) {
            if (line.charAt(i) == ' ') { j = i + 1; continue; }
            if (w.size() == 2 && (w.get(0).equals("type") || w.get(0).equals("tap"))) {
                String rest = line.substring(i);
                w.add(rest.length() > 1 && rest.startsWith("\"") && rest.endsWith("\"") ? rest.substring(1, rest.length() - 1) : rest);
                break;
            }
            if (line.charAt(i) == '"') {
                j = line.indexOf('"', i + 1) < 0 ? line.length() : line.indexOf('"', i + 1) + 1;
            } else {
                j = line.indexOf(' ', i) < 0 ? line.length() : line.indexOf(' ', i);
            }
            w.add(line.substring(i, j));
        }
        return w;
    }

    /** A tap: popup menu items, views (the nearest clickable one, or a list row), then toolbar menu items. */
    String click(String spec, int n, boolean longPress) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing()) {
            MenuItem item = item(popup.getMenu(), spec);
            if (item == null) return "no menu item " + spec;
            PopupMenu.OnMenuItemClickListener l = shadowOf(popup).getOnMenuItemClickListener();
            popup.dismiss();
            if (l != null) l.onMenuItemClick(item);
            return null;
        }
        View v = find(spec, n);
        List<View> roots = roots();
        if (v == null && !roots.isEmpty()) {
            for (View tb : visible(roots.get(roots.size() - 1), new ArrayList<>())) {
                MenuItem item = tb instanceof Toolbar ? item(((Toolbar) tb).getMenu(), spec) : null;
                if (item != null) {
                    ((Toolbar) tb).getMenu().performIdentifierAction(item.getItemId(), 0);
                    return null;
                }
            }
        }
        if (v == null) return "no view " + spec;
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (longPress ? c.isLongClickable() : c.isClickable()) {
                if (!c.isEnabled()) return spec + " is disabled";
                if (longPress) c.performLongClick();
                else c.performClick();
                return null;
            }
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
                if (!longPress) list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                else if (l != null) l.onItemLongClick(list, c, pos, list.getItemIdAtPosition(pos));
                return null;
            }
        }
        if (longPress) v.performLongClick();
        else v.performClick();
        return null;
    }

    MenuItem item(Menu menu, String spec) {
        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < menu.size(); i++) {
                MenuItem it = menu.getItem(i);
                if (it.isVisible() && (pass == 0 ? spec.equals(idName(it.getItemId())) : matches(it.getTitle(), text(spec)))) return it;
            }
        return null;
    }

    static String text(String spec) {
        return spec.startsWith("\"") ? spec : "\"" + spec + "\"";
    }

    static boolean matches(CharSequence s, String spec) {
        if (s == null || !spec.startsWith("\"")) return false;
        String want = spec.substring(1, spec.length() > 1 && spec.endsWith("\"") ? spec.length() - 1 : spec.length());
        return s.toString().equalsIgnoreCase(want);
    }

    /** The n-th visible view in the top window with the id, else showing the text, hint or description. */
    View find(String spec, int n) {
        List<View> roots = roots();
        if (roots.isEmpty()) return null;
        List<View> all = visible(roots.get(roots.size() - 1), new ArrayList<>()), hits = new ArrayList<>();
        for (View v : all) if (spec.equals(idName(v.getId()))) hits.add(v);
        if (hits.isEmpty()) {
            for (View v : all) {
                boolean hit = matches(v.getContentDescription(), text(spec));
                if (v instanceof TextView) hit |= matches(((TextView) v).getText(), text(spec)) || matches(((TextView) v).getHint(), text(spec));
                if (hit) hits.add(v);
            }
        }
        return hits.size() >= n ? hits.get(n - 1) : null;
    }

    static List<View> visible(View v, List<View> l) {
        if (v.getVisibility() != View.VISIBLE) return l;
        l.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visible(((ViewGroup) v).getChildAt(i), l);
        return l;
    }

    @SuppressWarnings("deprecation")
    String back() {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        List<Dialog> ds = dialogs();
        if (outside != null) closeOutside(Activity.RESULT_CANCELED, null);
        else if (popup != null && shadowOf(popup).isShowing()) popup.dismiss();
        else if (!ds.isEmpty()) ds.get(ds.size() - 1).onBackPressed();
        else if (top() != null && !home) top().a.onBackPressed();
        else return "nothing to go back from";
        settle(300, true);
        return null;
    }

    /** The permission screen's answer, returned as Android's permission controller returns it. */
    String answer(boolean allow) {
        if (outside == null || !outside.kind.equals("permission")) return "no permission request";
        String[] names = outside.intent.getStringArrayExtra(PERMISSION_NAMES);
        if (allow) shadowOf(app).grantPermissions(names);
        else shadowOf(app).denyPermissions(names);
        closeOutside(Activity.RESULT_OK, permissionResult(names));
        settle(300, true);
        return null;
    }

    Intent permissionResult(String[] names) {
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) results[i] = app.checkSelfPermission(names[i]);
        return new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results);
    }

    /** The camera or a picker answers with the named file. */
    String pick(String name) throws Exception {
        if (outside == null || !outside.kind.equals("camera") && !outside.kind.equals("picker")) return "nothing asks for a file";
        File file = new File(String.valueOf(name)).getAbsoluteFile();
        if (!file.isFile()) return "no file " + file;
        Intent in = outside.intent, data = null;
        if (outside.kind.equals("camera")) { // the photo goes where the app said (EXTRA_OUTPUT)
            // With no EXTRA_OUTPUT nothing is written and data stays null, whereas a real camera
            // app returns a small thumbnail Bitmap in the result's "data" extra.
            Uri to = in.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
            if (to != null) try (OutputStream o = app.getContentResolver().openOutputStream(to)) {
                Files.copy(file.toPath(), o);
            }
        } else {
            // Every picker answers with one content uri and ignores EXTRA_ALLOW_MULTIPLE and the
            // requested MIME type. A real picker can return several items in ClipData and filters
            // by type.
            boolean media = Intent.ACTION_PICK.equals(in.getAction()) || String.valueOf(in.getType()).startsWith("image/");
            Uri base = Uri.parse(media ? "content://media/external/images/media" : "content://device.documents/document");
            data = new Intent().setData(Storage.add(file, base)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        closeOutside(Activity.RESULT_OK, data);
        settle(500, true);
        return null;
    }

    /** Taps notification n, or its action (by title or number). */
    String tap(int n, String action) throws Exception {
        for (StatusBarNotification sbn : active()) {
            if (notes.get(key(sbn)) != n) continue;
            Notification no = sbn.getNotification();
            PendingIntent pi = action == null ? no.contentIntent : null;
            for (int i = 0; action != null && no.actions != null && i < no.actions.length; i++)
                if (matches(no.actions[i].title, text(action)) || action.equals(String.valueOf(i + 1))) pi = no.actions[i].actionIntent;
            if (pi == null) return "notification " + n + (action == null ? " does nothing when tapped" : " has no action " + action);
            pi.send();
            if ((no.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                app.getSystemService(NotificationManager.class).cancel(sbn.getTag(), sbn.getId());
            settle(500, true);
            return null;
        }
        return "no notification " + n;
    }

    /** A real screenshot: the activity's window, then its dialogs over a dim. */
    String shot(String file) throws Exception {
        List<View> roots = roots();
        if (file == null || roots.isEmpty()) return "usage: shot FILE.png (with an app screen on top)";
        View root = roots.get(0);
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        for (Dialog d : dialogs()) {
            View v = d.getWindow().getDecorView();
            boolean bottom = (d.getWindow().getAttributes().gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
            canvas.drawColor(0x80000000);
            canvas.save();
            canvas.translate((root.getWidth() - v.getWidth()) / 2f, Math.max(0, (root.getHeight() - v.getHeight()) / (bottom ? 1 : 2)));
            v.draw(canvas);
            canvas.restore();
        }
        try (OutputStream o = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        out.println("saved " + new File(file).getAbsolutePath() + " " + bmp.getWidth() + "x" + bmp.getHeight());
        return null;
    }

    // ---- the running phone ----

    /** Runs the phone for ms of real time; if quiet, then on until the screen has not changed for 800 ms. */
    void settle(long ms, boolean quiet) {
        long start = System.currentTimeMillis(), changed = start;
        for (String last = null; ; ) {
            step();
            long now = System.currentTimeMillis();
            String s = screen();
            if (!s.equals(last)) { last = s; changed = now; }
            if ((now - start >= ms && (!quiet || now - changed >= 800)) || now - start > ms + 8000) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    /** One turn: the main looper catches up with real time, then the system answers what the app asked. */
    void step() {
        try {
            long ms = (System.nanoTime() - clock) / 1_000_000;
            clock += ms * 1_000_000;
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            if (ms > 0) main.idleFor(Duration.ofMillis(ms));
            else main.idle();
            for (int round = 0; round < 20 && system(); round++) main.idle();
            events();
        } catch (Throwable e) {
            log(android.util.Log.getStackTraceString(e));
            out.println("! crash: " + e);
        }
    }

    /** Carries out recorded requests; true if there were any. */
    @SuppressWarnings("deprecation")
    boolean system() {
        boolean any = false;
        for (Intent in; (in = starts.poll()) != null; any = true) {
            ComponentName cn = serviceFor(in);
            if (cn == null) { log("no service for " + in); continue; }
            Svc s = service(cn, in);
            s.started = true;
            s.c.withIntent(in).startCommand(0, ++s.startId);
        }
        for (Intent in; (in = shadowOf(app).getNextStoppedService()) != null; any = true) stopService(serviceFor(in));
        for (Svc s : new ArrayList<>(services.values())) {
            if (s.started && shadowOf(s.c.get()).isStoppedBySelf()) {
                ReflectionHelpers.setField(shadowOf(s.c.get()), "selfStopped", false); // seen
                // the system's stop comes back a moment later, as a phone's round trip does, so
                // work the service handed to its threads just before stopping still runs
                ComponentName cn = new ComponentName(app, s.c.get().getClass());
                new Handler(Looper.getMainLooper()).postDelayed(() -> stopService(cn), 50);
            }
        }
        for (Bind b; (b = binds.poll()) != null; any = true) {
            ComponentName cn = serviceFor(b.intent);
            if (cn == null) continue;
            Svc s = service(cn, b.intent);
            if (s.binder == null) s.binder = s.c.get().onBind(b.intent);
            s.conns.add(b.conn);
            IBinder binder = s.binder;
            ServiceConnection conn = b.conn;
            Runnable r = () -> { if (binder != null) conn.onServiceConnected(cn, binder); else conn.onNullBinding(cn); };
            if (b.executor != null) b.executor.execute(r);
            else r.run();
        }
        for (ServiceConnection c; (c = unbinds.poll()) != null; any = true) {
            for (Map.Entry<String, Svc> e : new ArrayList<>(services.entrySet())) {
                Svc s = e.getValue();
                if (!s.conns.remove(c) || !s.conns.isEmpty()) continue;
                s.c.get().onUnbind(s.c.getIntent());
                s.binder = null;
                if (!s.started) {
                    services.remove(e.getKey());
                    s.c.destroy();
                }
            }
        }
        for (Launch l; (l = launches.poll()) != null; any = true) launch(l);
        any |= reap();
        downloads();
        shadowOf(app).clearNextStartedActivities();
        return any;
    }

    void stopService(ComponentName cn) {
        Svc s = cn == null ? null : services.get(cn.flattenToString());
        if (s == null) return;
        s.started = false;
        if (s.conns.isEmpty()) {
            services.remove(cn.flattenToString());
            s.c.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    Svc service(ComponentName cn, Intent in) {
        return services.computeIfAbsent(cn.flattenToString(), k -> {
            Svc s = new Svc();
            try {
                s.c = Robolectric.buildService((Class<? extends Service>) Class.forName(cn.getClassName(), true, app.getClassLoader()), in).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            return s;
        });
    }

    Screen top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    void background(Screen s) {
        if (s.resumed) s.c.pause();
        if (!s.stopped) s.c.stop();
        s.resumed = false;
        s.stopped = true;
    }

    void foreground(Screen s) {
        if (s.stopped) s.c.restart();
        if (!s.resumed) s.c.resume();
        s.resumed = true;
        s.stopped = false;
    }

    /** The app to the front: its top activity resumes, or the manifest's launcher activity starts. */
    void front() {
        if (top() != null) { foreground(top()); return; }
        Intent main = app.getPackageManager().getLaunchIntentForPackage(pkg);
        if (main == null) {
            main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
            main.setClassName(pkg, app.getPackageManager().resolveActivity(main, 0).activityInfo.name);
        }
        launch(new Launch(main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1, null, null));
    }

    /** Starts an activity as Android would: launch mode and flags, back stack, or another app's screen. */
    @SuppressWarnings("unchecked")
    void launch(Launch l) {
        Intent in = l.intent;
        if (Intent.ACTION_CHOOSER.equals(in.getAction()) && in.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) != null)
            in = in.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        ComponentName cn = in.getComponent();
        ResolveInfo ri = cn == null ? app.getPackageManager().resolveActivity(in, 0) : null;
        if (ri != null && ri.activityInfo != null && pkg.equals(ri.activityInfo.packageName)) cn = new ComponentName(pkg, ri.activityInfo.name);
        if (cn == null || !pkg.equals(cn.getPackageName())) {
            String a = String.valueOf(in.getAction());
            String kind = a.equals(PERMISSIONS) ? "permission" : a.equals(MediaStore.ACTION_IMAGE_CAPTURE) ? "camera"
                    : a.equals(Intent.ACTION_PICK) || a.equals(Intent.ACTION_GET_CONTENT) || a.equals(Intent.ACTION_OPEN_DOCUMENT) ? "picker"
                    : a.equals(Intent.ACTION_VIEW) && in.getData() != null && String.valueOf(in.getData().getScheme()).startsWith("http") ? "browser"
                    : a.equals(Intent.ACTION_VIEW) ? "viewer" : "app";
            if (top() != null && !home) background(top());
            outside = new Outside(kind, in, l.from, l.code, l.who);
            home = false;
            String[] names = in.getStringArrayExtra(PERMISSION_NAMES);
            boolean granted = kind.equals("permission");
            for (int i = 0; granted && names != null && i < names.length; i++)
                granted = app.checkSelfPermission(names[i]) == PackageManager.PERMISSION_GRANTED;
            if (granted) closeOutside(Activity.RESULT_OK, permissionResult(names)); // all granted: nothing to ask
            else if (kind.equals("permission")) out.println("! permission " + String.join(", ", names) + " (allow/deny)");
            return;
        }
        ActivityInfo info;
        Class<? extends Activity> cls;
        try {
            info = app.getPackageManager().getActivityInfo(cn, 0);
            cls = (Class<? extends Activity>) Class.forName(cn.getClassName(), true, app.getClassLoader());
        } catch (Exception e) {
            log("cannot start " + in + ": " + e);
            return;
        }
        int flags = in.getFlags();
        // Any launch mode other than standard only counts as single-top here: the activity already
        // on top gets onNewIntent. Unlike Android's singleTask and singleInstance, an instance
        // lower in the stack is not brought forward unless the intent carries
        // FLAG_ACTIVITY_CLEAR_TOP, and no separate task is made.
        boolean singleTop = info.launchMode != ActivityInfo.LAUNCH_MULTIPLE || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        home = false;
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) end(stack.remove(stack.size() - 1));
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int at = -1;
            for (int i = 0; i < stack.size(); i++) if (stack.get(i).a.getClass() == cls) at = i;
            while (at >= 0 && stack.size() > at + 1) end(stack.remove(stack.size() - 1));
            if (at >= 0 && !singleTop) end(stack.remove(at));
        }
        Screen prev = top();
        if (prev != null && prev.resumed) { prev.c.pause(); prev.resumed = false; }
        if (prev != null && singleTop && prev.a.getClass() == cls) {
            prev.c.newIntent(in);
            foreground(prev);
            return;
        }
        Screen s = new Screen();
        s.from = l.from;
        s.code = l.code;
        s.who = l.who;
        s.c = Robolectric.buildActivity(cls, in);
        s.a = s.c.get();
        stack.add(s);
        s.c.setup();
        s.resumed = true;
        if (prev != null && !prev.stopped) { prev.c.stop(); prev.stopped = true; }
    }

    /** Finished activities leave the stack; the one below gets the result and resumes. */
    boolean reap() {
        boolean any = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            if (!s.a.isFinishing() && !s.a.isDestroyed()) continue;
            any = true;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (s.resumed) { s.c.pause(); s.resumed = false; }
            if (s.code >= 0 && s.from != null && !s.from.isDestroyed())
                shadowOf(s.from).internalCallDispatchActivityResult(s.who, s.code, shadowOf(s.a).getResultCode(), shadowOf(s.a).getResultIntent());
            if (wasTop && top() != null && !home && outside == null) foreground(top());
            end(s);
        }
        return any;
    }

    void end(Screen s) {
        background(s);
        if (!s.a.isDestroyed()) s.c.destroy();
    }

    /** Another app's screen closes with a result for the activity that asked. */
    void closeOutside(int resultCode, Intent data) {
        Outside o = outside;
        outside = null;
        Screen t = top();
        if (t != null && t.stopped) { t.c.restart(); t.stopped = false; }
        if (o.code >= 0 && o.from != null && !o.from.isDestroyed())
            shadowOf(o.from).internalCallDispatchActivityResult(o.who, o.code, resultCode, data);
        if (t != null) foreground(t);
    }

    /** DownloadManager's work: fetch each new request's URL to its destination, then DOWNLOAD_COMPLETE. */
    void downloads() {
        Map<Long, DownloadManager.Request> requests;
        try {
            requests = new HashMap<>(ReflectionHelpers.<Map<Long, DownloadManager.Request>>getField(
                    shadowOf(app.getSystemService(DownloadManager.class)), "requestMap"));
        } catch (ConcurrentModificationException busy) {
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (Map.Entry<Long, DownloadManager.Request> e : requests.entrySet()) {
            long id = e.getKey();
            if (!downloads.add(id)) continue;
            ShadowDownloadManager.ShadowRequest r = Shadow.extract(e.getValue());
            r.setStatus(DownloadManager.STATUS_RUNNING);
            File to = r.getDestination() != null ? new File(r.getDestination().getPath()) : new File(app.getExternalCacheDir(), "download-" + id);
            List<android.util.Pair<String, String>> headers = r.getRequestHeaders();
            new Thread(() -> {
                int status = DownloadManager.STATUS_FAILED;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
                    if (headers != null) for (android.util.Pair<String, String> h : headers) c.addRequestProperty(h.first, h.second);
                    if (c.getResponseCode() / 100 == 2) {
                        to.getParentFile().mkdirs();
                        try (InputStream in = c.getInputStream(); OutputStream o = new FileOutputStream(to)) {
                            in.transferTo(o);
                        }
                        status = DownloadManager.STATUS_SUCCESSFUL;
                    }
                    log("download " + id + " " + r.getUri() + " -> " + to + ": HTTP " + c.getResponseCode());
                } catch (Exception ex) {
                    log("download " + id + " failed: " + ex);
                }
                int done = status;
                main.post(() -> {
                    r.setStatus(done);
                    r.setTotalSize(to.length());
                    r.setBytesSoFar(to.length());
                    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(pkg));
                });
            }, "download-" + id).start();
        }
    }

    // ---- what the person sees without asking ----
    void events() {
        for (StatusBarNotification sbn : active()) {
            Notification n = sbn.getNotification();
            if (!seen.add(n)) continue;
            out.println("! notification " + describe(sbn));
            // a full-screen intent (an incoming call) opens at once when the phone is not in use
            if (n.fullScreenIntent != null && (home || top() == null)) {
                try {
                    n.fullScreenIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    log("full-screen intent canceled");
                }
            }
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++)
            out.println("! toast \"" + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text") + "\"");
        // a new activity, dialog or other app's screen on top while nobody typed: show it
        List<Object> now = new ArrayList<>(dialogs());
        now.add(top() == null || home ? null : top().a);
        now.add(outside);
        if (!now.equals(lastTop) && !busy) {
            out.println("! screen changed");
            printScreen();
        }
        lastTop = now;
    }

    List<StatusBarNotification> active() {
        return Arrays.asList(shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications());
    }

    static String key(StatusBarNotification s) {
        return s.getTag() + "/" + s.getId();
    }

    /** "N "title" "text" actions: A | B [full-screen] [ongoing]", N kept per notification id. */
    String describe(StatusBarNotification sbn) {
        Notification n = sbn.getNotification();
        StringBuilder b = new StringBuilder().append(notes.computeIfAbsent(key(sbn), k -> notes.size() + 1))
                .append(" \"").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                .append("\" \"").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('"');
        for (int i = 0; n.actions != null && i < n.actions.length; i++) b.append(i == 0 ? " actions: " : " | ").append(n.actions[i].title);
        if (n.fullScreenIntent != null) b.append(" [full-screen]");
        if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0) b.append(" [ongoing]");
        return b.toString();
    }

    String notifications() {
        StringBuilder b = new StringBuilder();
        for (StatusBarNotification sbn : active()) b.append("notification ").append(describe(sbn)).append('\n');
        return b.length() == 0 ? "no notifications\n" : b.toString();
    }

    // ---- the screen as text ----
    void printScreen() {
        out.print(screen());
        out.flush();
    }

    /** The windows on top: the top activity's, then its showing dialogs'. */
    List<View> roots() {
        List<View> r = new ArrayList<>();
        if (outside != null || home || top() == null) return r;
        r.add(top().a.getWindow().getDecorView());
        for (Dialog d : dialogs()) r.add(d.getWindow().getDecorView());
        return r;
    }

    List<Dialog> dialogs() {
        List<Dialog> l = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (d.isShowing() && top() != null && c == top().a) l.add(d);
        }
        return l;
    }

    /** "== activity", then each visible view: id (or -), class, "text", hint=, desc=, [state]; dialogs and menus after. */
    String screen() {
        StringBuilder b = new StringBuilder();
        if (outside != null) {
            Intent in = outside.intent;
            String kind = outside.kind;
            b.append("== outside ").append(kind).append(' ')
                    .append(kind.equals("permission") ? String.join(", ", in.getStringArrayExtra(PERMISSION_NAMES)) : in.getAction());
            if (in.getData() != null) b.append(' ').append(in.getData());
            if (in.getType() != null) b.append(' ').append(in.getType());
            b.append(kind.equals("permission") ? " (allow, deny or back)\n"
                    : kind.equals("camera") || kind.equals("picker") ? " (pick FILE or back)\n" : " (back)\n");
        } else if (home || top() == null) {
            b.append("== home").append(top() == null ? " (app closed)\n" : " (app in background)\n");
        } else {
            b.append("== ").append(top().a.getClass().getName()).append('\n');
            dump(top().a.getWindow().getDecorView(), b, 1);
            for (Dialog d : dialogs()) {
                b.append("-- dialog ").append(d.getClass().getSimpleName()).append('\n');
                dump(d.getWindow().getDecorView(), b, 1);
            }
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            if (popup != null && shadowOf(popup).isShowing()) menu(popup.getMenu(), b.append("-- popup menu\n"), "  ");
        }
        return b.toString();
    }

    void dump(View v, StringBuilder b, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v.getId());
        CharSequence text = null, hint = null, desc = v.getContentDescription();
        if (v instanceof TextView) {
            text = ((TextView) v).getText();
            if (text != null && ((TextView) v).getTransformationMethod() instanceof PasswordTransformationMethod) text = "•".repeat(text.length());
            hint = ((TextView) v).getHint();
        }
        boolean show = id != null || !empty(text) || !empty(hint) || !empty(desc);
        if (show) {
            b.append("  ".repeat(depth)).append(id != null ? id : "-").append(' ').append(v.getClass().getSimpleName());
            if (!empty(text)) b.append(" \"").append(q(text)).append('"');
            if (!empty(hint)) b.append(" hint=\"").append(q(hint)).append('"');
            if (!empty(desc)) b.append(" desc=\"").append(q(desc)).append('"');
            if (!v.isEnabled()) b.append(" [disabled]");
            if (v instanceof Checkable && (((Checkable) v).isChecked() || v instanceof CompoundButton))
                b.append(((Checkable) v).isChecked() ? " [checked]" : " [unchecked]");
            if (v.isSelected()) b.append(" [selected]");
            if (v.isFocused()) b.append(" [focused]");
            b.append('\n');
        }
        if (v instanceof Toolbar) menu(((Toolbar) v).getMenu(), b, "  ".repeat(depth + 1));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), b, show ? depth + 1 : depth);
    }

    void menu(Menu m, StringBuilder b, String indent) {
        for (int i = 0; i < m.size(); i++) {
            MenuItem it = m.getItem(i);
            if (it.isVisible()) b.append(indent).append("menu ").append(idName(it.getItemId()) != null ? idName(it.getItemId()) : "-")
                    .append(" \"").append(q(it.getTitle())).append('"').append(it.isEnabled() ? "" : " [disabled]").append('\n');
        }
    }

    String idName(int id) {
        try {
            return id == View.NO_ID || id == 0 ? null : app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static boolean empty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    static String q(CharSequence s) {
        return String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
