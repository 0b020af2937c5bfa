// Stand-in for the Huawei HMS push SDK: the part HMS Core plays on the phone. It fetches the data
// messages the replacement server queued for this app's token and hands each to the app's
// HmsMessageService subclass (the service with action com.huawei.push.action.MESSAGING_EVENT).
package com.huawei.hms.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HmsPushQueue {

    private static final String TAG = "HmsPushQueue";
    /** The replacement server's push host (stubs/hosts). */
    private static final String PUSH_HOST = "https://push.hms.example";
    private static final String ACTION = "com.huawei.push.action.MESSAGING_EVENT";
    /** How long one pull waits on the server for a first message. */
    private static final long WAIT_MS = 2000;

    private static volatile Context appContext;
    private static volatile String token;
    private static Thread poller;

    /** A new push token from the server. */
    public static String newToken() throws Exception {
        return new JSONObject(get("/token")).getString("token");
    }

    /** Pulls the queue of this token while the process runs (one poller; the latest token wins). */
    public static synchronized void start(Context context, String pushToken) {
        appContext = context.getApplicationContext();
        token = pushToken;
        if (poller != null) return;
        poller = new Thread(HmsPushQueue::poll, "hms-push-queue");
        poller.setDaemon(true);
        poller.start();
    }

    private static void poll() {
        while (true) {
            Context ctx = appContext;
            try {
                // Returns and removes the queued data messages (flat JSON objects).
                JSONArray messages = new JSONArray(get("/pull?token=" + URLEncoder.encode(token, "UTF-8") + "&wait=" + WAIT_MS));
                for (int i = 0; i < messages.length(); i++) {
                    String data = messages.getJSONObject(i).toString();
                    new Handler(Looper.getMainLooper()).post(() -> deliver(ctx, data));
                }
            } catch (Exception e) {
                Log.d(TAG, "pull failed: " + e);
                try {
                    Thread.sleep(WAIT_MS);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    private static String get(String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(PUSH_HOST + path).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout((int) WAIT_MS + 10000);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private static void deliver(Context ctx, String data) {
        Intent intent = new Intent(ACTION).setPackage(ctx.getPackageName());
        for (ResolveInfo info : ctx.getPackageManager().queryIntentServices(intent, 0)) {
            try {
                // Each message gets a fresh instance built by reflection and run by hand. With the
                // real SDK, Android creates and starts the service.
                HmsMessageService service = (HmsMessageService) Class.forName(info.serviceInfo.name, true,
                        ctx.getClassLoader()).getDeclaredConstructor().newInstance();
                service.attach(ctx);
                service.onCreate();
                service.onMessageReceived(new RemoteMessage(data));
                service.onDestroy();
            } catch (Exception e) {
                Log.w(TAG, "delivery to " + info.serviceInfo.name + " failed", e);
            }
        }
    }
}
