/*
 * Routes call audio to a Bluetooth headset over SCO and reports the outcome through a callback.
 * startBluetoothSco checks permissions and device availability, registers a receiver for SCO audio
 * state broadcasts, asks AudioManager to start SCO and arms a 10 s watchdog. handleScoStateChange
 * then updates the shared flags isScoConnecting and isBluetoothScoOn from those broadcasts,
 * cancels the watchdog on connect and schedules a retry on error. The watchdog and the error path
 * share scoTimeoutRunnable and reconnectAttempts. stopBluetoothSco resets state without a callback
 * and unregisters the receiver a second later; release drops both the receiver and the callback.
 */
package VoIP;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import classes.ChatAPI;

public class voipcalls_BluetoothManager {

    /**
     * How long startScoTimeout waits for a CONNECTED broadcast before it treats the attempt as
     * stalled.
     */
    private static final int SCO_CONNECTION_TIMEOUT_MS = 10000; // 10 seconds
    /**
     * Retry budget shared by the timeout and error paths: attempts go 0→1→2→3 across retries, so
     * one initial try plus three retries run before onBluetoothConnectionFailed.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 3;

    private final Context context;
    private final AudioManager audioManager;
    /**
     * Main-looper handler, so timeouts, retries and the deferred unregister run on the same thread
     * that delivers the receiver's broadcasts.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set while a start request is pending; cleared by CONNECTED, DISCONNECTED, ERROR, the
     * watchdog and stopBluetoothSco.
     */
    private boolean isScoConnecting = false;
    /**
     * Set only by a CONNECTED broadcast; stopBluetoothSco, DISCONNECTED and ERROR clear it.
     */
    private boolean isBluetoothScoOn = false;
    private boolean isBluetoothAvailable = false;
    private boolean isInternalStop = false;  // ✅ Флаг для отслеживания внутренних остановок
    /**
     * Both flags hold only while the start or stop body runs; handleScoStateChange skips
     * broadcasts while either is set.
     */
    private boolean isInternalStart = false;

    /**
     * Counts retries since the last success; CONNECTED, stopBluetoothSco and an exhausted budget
     * all reset it to 0.
     */
    private int reconnectAttempts = 0;
    /**
     * Holds either the connection watchdog or the pending error retry, whichever was posted last,
     * so cancelScoTimeout removes both kinds.
     */
    private Runnable scoTimeoutRunnable;
    private BluetoothCallback callback;
    private BroadcastReceiver scoReceiver;

    public interface BluetoothCallback {
        void onBluetoothConnected();
        void onBluetoothDisconnected();
        void onBluetoothDeviceSelected();
        void onBluetoothConnectionFailed();
    }

    public voipcalls_BluetoothManager(Context context) {
        // Application context, so the registered receiver is not bound to an activity's lifetime.
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (hasBluetoothPermissions()) {
            checkBluetoothAvailability();
        } else {
            ChatAPI.loga("🔵 Bluetooth permissions not granted, availability check skipped");
            isBluetoothAvailable = false;
        }
    }

    /**
     * Passes if the legacy BLUETOOTH permission is granted or, on Android 12 and later,
     * BLUETOOTH_CONNECT; below 12 only the legacy one counts.
     */
    private boolean hasBluetoothPermissions() {
        boolean hasBluetooth = ContextCompat.checkSelfPermission(context,
                Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            boolean hasBluetoothConnect = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            return hasBluetooth || hasBluetoothConnect;
        }
        return hasBluetooth;
    }

    /**
     * Below API 31 there is no runtime BLUETOOTH_CONNECT permission, so it is treated as granted.
     */
    private boolean hasBluetoothConnectPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context,
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Refreshes the cached flag: true only when an adapter exists and is enabled; no adapter
     * (null) or a SecurityException gives false.
     */
    private void checkBluetoothAvailability() {
        // ✅ Проверяем разрешения перед вызовом
        if (!hasBluetoothPermissions()) {
            ChatAPI.loga("🔵 No Bluetooth permissions, setting available=false");
            isBluetoothAvailable = false;
            return;
        }

        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            isBluetoothAvailable = adapter != null && adapter.isEnabled();
            ChatAPI.loga("🔵 Bluetooth available: " + isBluetoothAvailable);
        } catch (SecurityException e) {
            ChatAPI.loga("🔵 SecurityException checking Bluetooth: " + e.getMessage());
            isBluetoothAvailable = false;
        }
    }

    /**
     * Beyond an enabled adapter, an A2DP or SCO output must be listed, so an enabled adapter with
     * no headset returns false. Without BLUETOOTH_CONNECT the adapter state alone decides, and a
     * SecurityException while listing gives false.
     */
    public boolean isBluetoothAvailable() {
        checkBluetoothAvailability();

        if (!isBluetoothAvailable) {
            return false;
        }

        if (!hasBluetoothConnectPermission()) {
            ChatAPI.loga("🔵 BLUETOOTH_CONNECT permission not granted, returning basic availability");
            return isBluetoothAvailable;
        }

        try {
            android.media.AudioDeviceInfo[] outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (android.media.AudioDeviceInfo device : outputs) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return true;
                }
            }
        } catch (SecurityException e) {
            ChatAPI.loga("🔵 Cannot get audio devices: " + e.getMessage());
        }
        // No A2DP or SCO output was found.
        return false;
    }

    public boolean isBluetoothScoOn() {
        // Also true when the system reports SCO on, even if no CONNECTED broadcast reached this
        // object.
        return isBluetoothScoOn || audioManager.isBluetoothScoOn();
    }

    /**
     * Returns once the request is issued; the result arrives later through the receiver, the
     * watchdog or the callback.
     */
    public void startBluetoothSco() {
        // ✅ Защита от рекурсии
        if (isInternalStart) {
            ChatAPI.loga("🔵 Already starting Bluetooth SCO, skipping");
            return;
        }

        if (!hasBluetoothPermissions()) {
            ChatAPI.loga("🔵 No Bluetooth permissions, cannot start SCO");
            if (callback != null && !isInternalStop) {
                callback.onBluetoothConnectionFailed();
            }
            return;
        }

        if (!isBluetoothAvailable()) {
            ChatAPI.loga("🔵 Bluetooth not available, cannot start SCO");
            if (callback != null && !isInternalStop) {
                callback.onBluetoothConnectionFailed();
            }
            return;
        }

        // Only the own flag is checked, so a route the system turned on elsewhere starts a new
        // request.
        if (isBluetoothScoOn) {
            ChatAPI.loga("🔵 Bluetooth SCO already on");
            if (callback != null && !isInternalStop) {
                callback.onBluetoothConnected();
            }
            return;
        }

        ChatAPI.loga("🔵 Starting Bluetooth SCO connection... (attempt " + (reconnectAttempts + 1) + ")");

        isInternalStart = true;

        // Registered before the request so the state broadcasts it triggers are received.
        registerScoReceiver();
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        isScoConnecting = true;
        // Replaces any pending watchdog or error retry with a fresh 10 s watchdog.
        startScoTimeout();

        isInternalStart = false;
    }

    public void stopBluetoothSco() {
        // ✅ Защита от рекурсии
        if (isInternalStop) {
            ChatAPI.loga("🔵 Already stopping Bluetooth SCO, skipping");
            return;
        }

        ChatAPI.loga("🔴 Stopping Bluetooth SCO");

        isInternalStop = true;

        // Removes a pending watchdog or error retry so neither restarts SCO after the stop.
        cancelScoTimeout();

        // ✅ Проверяем состояние перед остановкой
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }

        isScoConnecting = false;
        isBluetoothScoOn = false;
        // The next start gets the full retry budget.
        reconnectAttempts = 0;

        // ❌ НЕ вызываем callback при остановке
        if (callback != null) {
            ChatAPI.loga("🔵 Skipping onBluetoothDisconnected callback due to internal stop");
        }

        isInternalStop = false;

        // ❌ НЕ отменяем receiver сразу — уведомление может придти позже
        // Отмена произойдёт отложенно, через Handler
        mainHandler.postDelayed(() -> {
            // Skips the unregister if a new start began within the second, so that attempt keeps
            // its receiver.
            if (!isScoConnecting && !isBluetoothScoOn) {
                unregisterScoReceiver();
            }
        }, 1000);
    }

    /**
     * True means a start was requested, not that SCO connected; startBluetoothSco repeats the
     * availability check and may report failure.
     */
    public boolean switchToBluetoothIfAvailable() {
        if (isBluetoothAvailable()) {
            startBluetoothSco();
            return true;
        }
        return false;
    }

    /**
     * Null when Bluetooth is unavailable or no Bluetooth output is listed; the generic "Bluetooth"
     * when the permission is missing or listing throws. The first matching output wins.
     */
    public String getActiveBluetoothDeviceName() {
        if (!isBluetoothAvailable()) return null;

        if (!hasBluetoothConnectPermission()) {
            ChatAPI.loga("🔵 BLUETOOTH_CONNECT permission not granted, returning default name");
            return "Bluetooth";
        }

        try {
            // The connected headset's name, as the audio output lists it.
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    return device.getProductName().toString();
                }
            }
            return null;
        } catch (SecurityException e) {
            ChatAPI.loga("🔵 Cannot get Bluetooth device name: " + e.getMessage());
            return "Bluetooth";
        }
    }

    /**
     * Every invocation checks for null, so passing null silences all reports.
     */
    public void setCallback(BluetoothCallback callback) {
        this.callback = callback;
        ChatAPI.loga("🔵 Bluetooth callback set: " + (callback != null));
    }

    private void registerScoReceiver() {
        // A receiver still registered, for example before the deferred unregister ran, is reused.
        if (scoReceiver != null) return;

        scoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                    // A missing extra yields -1, which matches no case below and is only logged.
                    int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                    handleScoStateChange(state);
                }
            }
        };

        IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        try {
            context.registerReceiver(scoReceiver, filter);
            ChatAPI.loga("🔵 SCO receiver registered");
        } catch (Exception e) {
            ChatAPI.loga("🔵 Error registering SCO receiver: " + e.getMessage());
        }
    }

    private void unregisterScoReceiver() {
        if (scoReceiver != null) {
            try {
                context.unregisterReceiver(scoReceiver);
                ChatAPI.loga("🔵 SCO receiver unregistered");
            } catch (Exception e) {
                ChatAPI.loga("🔵 Error unregistering SCO receiver: " + e.getMessage());
            }
            // Cleared even if unregistering threw, so the next start builds a fresh receiver.
            scoReceiver = null;
        }
    }

    /**
     * CONNECTED finishes an attempt, CONNECTING only marks progress, DISCONNECTED reports a drop,
     * and ERROR spends the retry budget.
     */
    private void handleScoStateChange(int state) {
        ChatAPI.loga("🔵 Bluetooth SCO state changed: " + state);

        // ❌ НЕ обрабатываем callback, если это внутренняя операция
        if (isInternalStop || isInternalStart) {
            ChatAPI.loga("🔵 Skipping callback due to internal operation");
            return;
        }

        switch (state) {
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                ChatAPI.loga("✅ Bluetooth SCO CONNECTED");
                isScoConnecting = false;
                isBluetoothScoOn = true;
                reconnectAttempts = 0;
                cancelScoTimeout();
                audioManager.setBluetoothScoOn(true);
                // Communication mode is the audio mode a VoIP call uses the SCO route in.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

                if (callback != null) {
                    callback.onBluetoothConnected();
                }
                break;

            case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                ChatAPI.loga("⏳ Bluetooth SCO CONNECTING...");
                // The watchdog stays armed until CONNECTED or a terminal state.
                isScoConnecting = true;
                break;

            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                ChatAPI.loga("❌ Bluetooth SCO DISCONNECTED");
                // stopBluetoothSco has already cleared both flags, so its late disconnect is not
                // reported.
                boolean wasActive = isScoConnecting || isBluetoothScoOn;
                isScoConnecting = false;
                isBluetoothScoOn = false;
                if (callback != null && wasActive) {
                    callback.onBluetoothDisconnected();
                }
                break;

            case AudioManager.SCO_AUDIO_STATE_ERROR:
                ChatAPI.loga("⚠️ Bluetooth SCO ERROR");
                isScoConnecting = false;
                isBluetoothScoOn = false;
                cancelScoTimeout();

                // Example: errors seen with attempts 0, 1 and 2 each schedule a retry; the next
                // error finds 3, resets it and reports failure.
                if (reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
                    reconnectAttempts++;
                    ChatAPI.loga("🔵 Reconnecting Bluetooth SCO (attempt " + reconnectAttempts + ")");
                    // Held as the pending watchdog, so a stop or release within the 1000 ms delay
                    // removes the retry; it is also dropped if a connection appeared meanwhile.
                    scoTimeoutRunnable = () -> {
                        if (!isBluetoothScoOn && !isScoConnecting && !isInternalStop) {
                            startBluetoothSco();
                        }
                    };
                    mainHandler.postDelayed(scoTimeoutRunnable, 1000);
                } else {
                    reconnectAttempts = 0;
                    if (callback != null) {
                        callback.onBluetoothConnectionFailed();
                    }
                }
                break;
        }
    }

    private void startScoTimeout() {
        cancelScoTimeout();
        scoTimeoutRunnable = () -> {
            // Acts only if still connecting; a stop clears isScoConnecting, so a watchdog left
            // after a stop does nothing.
            if (isScoConnecting && !isBluetoothScoOn && !isInternalStop) {
                ChatAPI.loga("⏰ Bluetooth SCO timeout after " + SCO_CONNECTION_TIMEOUT_MS + "ms");
                isScoConnecting = false;
                if (audioManager.isBluetoothScoOn()) {
                    audioManager.stopBluetoothSco();
                }
                audioManager.setBluetoothScoOn(false);

                if (reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
                    reconnectAttempts++;
                    ChatAPI.loga("🔵 Retrying Bluetooth SCO (attempt " + reconnectAttempts + ")");
                    // Retries at once; startBluetoothSco re-checks permissions and availability
                    // and arms a fresh watchdog.
                    startBluetoothSco();
                } else {
                    reconnectAttempts = 0;
                    if (callback != null) {
                        callback.onBluetoothConnectionFailed();
                    }
                }
            }
        };
        mainHandler.postDelayed(scoTimeoutRunnable, SCO_CONNECTION_TIMEOUT_MS);
    }

    private void cancelScoTimeout() {
        if (scoTimeoutRunnable != null) {
            mainHandler.removeCallbacks(scoTimeoutRunnable);
            scoTimeoutRunnable = null;
        }
    }

    /**
     * Unregisters immediately rather than waiting for the deferred check; that check later finds
     * scoReceiver null and does nothing.
     */
    public void release() {
        ChatAPI.loga("🔵 Releasing BluetoothManager");
        cancelScoTimeout();
        stopBluetoothSco();
        isInternalStop = true;
        unregisterScoReceiver();
        // Later broadcasts, watchdogs or retries report to no one.
        callback = null;
        isInternalStop = false;
    }
}
