/*
 * Manages call audio on Android: it picks and applies an output route (earpiece, speaker,
 * Bluetooth, wired), holds voice-communication audio focus, and keeps a proximity screen-off wake
 * lock for earpiece and wired routes. startAudio sets communication mode, requests focus, picks a
 * first route from the devices present and raises a muted call volume. stopAudio undoes those
 * steps, and release frees the Bluetooth helper, focus and lock. Route changes go through
 * setAudioRoute, guarded by isSettingAudioRoute. Bluetooth callbacks feed back into setAudioRoute,
 * and focus changes switch the WebRTC track on or off. Several steps run 200 ms later on the main
 * looper.
 */
package VoIP;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import classes.ChatAPI;

import com.mitetro.connect.R;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.AudioTrack;

public class voipcalls_AudioManager {
    private final Context context;
    private final AudioManager audioManager;
    /**
     * The last speaker choice asked for through setSpeakerphoneOn or setAudioRoute, not the system
     * state that isSpeakerPhoneOn() reads. startAudio and the Bluetooth disconnect fallback use it
     * to choose between speaker and earpiece.
     */
    private boolean isSpeakerPhoneOn = false;
    /**
     * Set when focus is granted in startAudio or forceRestoreAudio, or on a GAIN event. Cleared by
     * abandonAudioFocus and by loss events. setAudioTrack reads it to enable a track that arrives
     * after focus.
     */
    private boolean hasAudioFocus = false;
    /**
     * Built only on API 26+ and kept, so that abandonAudioFocus can hand back the same request
     * object.
     */
    private AudioFocusRequest audioFocusRequest;
    /**
     * Stays null when the device lacks the proximity screen-off level, so acquire and release both
     * check for null first.
     */
    private PowerManager.WakeLock proximityWakeLock;
    private AudioTrack audioTrack;
    private voipcalls_BluetoothManager bluetoothManager;
    /**
     * True once Bluetooth is chosen or reported connected, even before SCO is on. setAudioRoute
     * uses it to stop SCO when leaving Bluetooth, and the delayed connect step checks it so a
     * disconnect in between cancels the switch.
     */
    private boolean isBluetoothSelected = false;
    private boolean isSettingAudioRoute = false; // Evita recursive calls
    private boolean isAudioStarted = false; // Controla se o áudio já foi iniciado

    /**
     * Route codes for setAudioRoute. The switch there has no default case, so any other value
     * still stops Bluetooth, resets the mode and clears the speaker flag, then routes nowhere.
     */
    public static final int ROUTE_EARPIECE = 0;
    public static final int ROUTE_SPEAKER = 1;
    public static final int ROUTE_BLUETOOTH = 2;
    public static final int ROUTE_WIRED = 3;

    /**
     * Keeps the application context so the manager does not hold the caller. The wake lock is
     * prepared and the Bluetooth callbacks are wired here, before startAudio can run.
     */
    public voipcalls_AudioManager(Context context) {
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.bluetoothManager = new voipcalls_BluetoothManager(context);
        initProximitySensor();
        setupBluetoothCallbacks();
    }

    /**
     * Connects the Bluetooth helper's events to route changes. Connect moves to Bluetooth,
     * disconnect falls back to speaker or earpiece, and failure falls back to speaker.
     */
    private void setupBluetoothCallbacks() {
        bluetoothManager.setCallback(new voipcalls_BluetoothManager.BluetoothCallback() {
            @Override
            public void onBluetoothConnected() {
                ChatAPI.loga("🔵 Bluetooth connected callback received");
                // After 200 ms the Bluetooth route is applied only if no disconnect or failure has
                // cleared the flag in the meantime.
                isBluetoothSelected  = true;
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (isBluetoothSelected ) {
                        setAudioRoute(ROUTE_BLUETOOTH);
                    }
                }, 200);
            }

            @Override
            public void onBluetoothDisconnected() {
                ChatAPI.loga("🔵 Bluetooth disconnected callback received");
                isBluetoothSelected = false;
                // A Bluetooth route sets the speaker field to false, so this lands on earpiece
                // unless setSpeakerphoneOn(true) ran since.
                if (isSpeakerPhoneOn) {
                    setAudioRoute(ROUTE_SPEAKER);
                } else {
                    setAudioRoute(ROUTE_EARPIECE);
                }
            }

            @Override
            public void onBluetoothConnectionFailed() {
                ChatAPI.loga("🔵 Bluetooth connection failed, falling back to speaker");
                isBluetoothSelected = false;
                setAudioRoute(ROUTE_SPEAKER);
            }

            @Override
            public void onBluetoothDeviceSelected() {
                ChatAPI.loga("🔵 Bluetooth device selected by user");
            }
        });
    }

    /**
     * GAIN enables the track and LOSS or LOSS_TRANSIENT disables it, each also updating
     * hasAudioFocus. The duck case leaves both unchanged, and unknown codes are ignored.
     */
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener = focusChange -> {
        ChatAPI.loga("🎧 AudioFocus change: " + focusChange);

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                ChatAPI.loga("✅ AudioFocus GAINED");
                hasAudioFocus = true;
                if (audioTrack != null) {
                    audioTrack.setEnabled(true);
                    ChatAPI.loga("🎙️ AudioTrack enabled");
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                ChatAPI.loga("⚠️ AudioFocus LOSS - permanent loss");
                hasAudioFocus = false;
                if (audioTrack != null) {
                    audioTrack.setEnabled(false);
                    ChatAPI.loga("🎙️ AudioTrack disabled (permanent loss)");
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                ChatAPI.loga("⏸️ AudioFocus LOSS_TRANSIENT");
                hasAudioFocus = false;
                if (audioTrack != null) {
                    audioTrack.setEnabled(false);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                ChatAPI.loga("🔉 AudioFocus LOSS_TRANSIENT_CAN_DUCK");
                break;
        }
    };

    /**
     * The track may be set after focus was already granted, and an immediate grant fires no
     * listener. So it is enabled here when hasAudioFocus is already true; otherwise it waits for a
     * GAIN event.
     */
    public void setAudioTrack(AudioTrack audioTrack) {
        this.audioTrack = audioTrack;
        ChatAPI.loga("🎧 AudioTrack set: " + (audioTrack != null));

        if (hasAudioFocus && audioTrack != null) {
            audioTrack.setEnabled(true);
            ChatAPI.loga("🎙️ AudioTrack enabled immediately (already has focus)");
        }
    }

    /**
     * Reads the system speakerphone state, which can differ from the isSpeakerPhoneOn field.
     */
    public boolean isSpeakerPhoneOn() {
        return audioManager.isSpeakerphoneOn();
    }

    public boolean isBluetoothScoOn() {
        return bluetoothManager.isBluetoothScoOn();
    }

    /**
     * True when any listed output is a wired headset or headphones, whether or not audio is routed
     * there now.
     */
    public boolean isWiredHeadsetPlugged() {
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo device : devices) {
            if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                return true;
            }
        }
        return false;
    }

    public boolean isAnyHeadsetPlugged() {
        return isWiredHeadsetPlugged() || isBluetoothAvailable();
    }

    public boolean isBluetoothAvailable() {
        return bluetoothManager.isBluetoothAvailable();
    }

    // 🔥 METODO PARA OBTER LISTA DE DISPOSITIVOS DISPONÍVEIS
    public List<AudioDeviceInfo> getAvailableAudioDevices() {
        List<AudioDeviceInfo> deviceList = new ArrayList<>();
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo device : devices) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE ||
                    type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ||
                    type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                deviceList.add(device);
            }
        }
        return deviceList;
    }

    // 🔥 METODO PARA OBTER O DISPOSITIVO ATIVO ATUAL
    public String getActiveAudioDevice() {
        // Order of precedence is SCO, then speakerphone, then the presence of a wired device, and
        // earpiece only as the fallback. A plugged wired device is reported even when another
        // route is in use.
        if (bluetoothManager.isBluetoothScoOn()) {
            return "bluetooth";
        } else if (audioManager.isSpeakerphoneOn()) {
            return "speaker";
        } else {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                // The first wired device in list order decides which of the two wired keys is
                // returned.
                if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    return "wired_headset";
                } else if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                    return "wired_headphones";
                }
            }
            return "earpiece";
        }
    }

    // 🔥 METODO PARA OBTER NOME AMIGÁVEL DO DISPOSITIVO ATIVO
    public String getActiveDeviceName() {
        // Maps the key from getActiveAudioDevice to a localized label. For Bluetooth it uses the
        // helper's device name when that is not null, and both wired keys share one label.
        String activeDevice = getActiveAudioDevice();
        switch (activeDevice) {
            case "bluetooth":
                String btName = bluetoothManager.getActiveBluetoothDeviceName();
                return btName != null ? btName : context.getString(R.string.voipcalls_bluetooth);
            case "speaker":
                return context.getString(R.string.voipcalls_speaker);
            case "wired_headset":
            case "wired_headphones":
                return context.getString(R.string.voipcalls_wired_headset);
            case "earpiece":
            default:
                return context.getString(R.string.voipcalls_earpiece);
        }
    }

    public void setSpeakerphoneOn(boolean on) {
        // Records the choice for later fallbacks. Turning the speaker off leaves the mode as it
        // is, but the delayed check below puts it back to communication mode 200 ms later in
        // either case. The proximity lock and Bluetooth are not touched.
        isSpeakerPhoneOn = on;
        audioManager.setSpeakerphoneOn(on);
        if (on) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        }, 200);
    }

    // 🎵 Método principal para alterar rota de áudio
    public void setAudioRoute(int route) {
        // Evita recursive calls
        if (isSettingAudioRoute) {
            ChatAPI.loga("🎧 Already setting audio route, skipping recursive call");
            return;
        }

        // The current route is inferred and not queried, so only speaker and Bluetooth can be
        // skipped; earpiece and wired are always reapplied.
        String currentRoute = getActiveAudioDevice();
        ChatAPI.loga("🎧 Setting audio route to: " + route + " (current: " + currentRoute + ")");

        // Verifica se já está na rota desejada
        // Earpiece is only assumed by getActiveAudioDevice, so it is always applied: that sets the
        // communication device and the proximity lock.
        if ((route == ROUTE_SPEAKER && "speaker".equals(currentRoute)) ||
                (route == ROUTE_BLUETOOTH && "bluetooth".equals(currentRoute))) {
            ChatAPI.loga("🎧 Already on target route, skipping");
            return;
        }

        // Set before any system call so that callbacks re-entering during this body return at the
        // top. The finally block clears it even on an exception. The delayed Bluetooth start below
        // runs after it is cleared.
        isSettingAudioRoute = true;

        try {
            // Para Bluetooth anterior se estiver ativo
            if (route != ROUTE_BLUETOOTH && (bluetoothManager.isBluetoothScoOn() || isBluetoothSelected)) {
                // Leaving Bluetooth stops SCO when it is on or only selected, and clears the
                // selection so the disconnect callback path sees it off.
                bluetoothManager.stopBluetoothSco();
                isBluetoothSelected = false;
            }

            // Reset modo
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            ChatAPI.loga("📊 Mode set to: " + audioManager.getMode());
            // Kept in step with the speakerphone state each route sets below.
            isSpeakerPhoneOn = route == ROUTE_SPEAKER;

            switch (route) {
                case ROUTE_EARPIECE:
                    // On API 31+ the earpiece is chosen as communication device after clearing the
                    // old one. Below that, only turning the speakerphone off routes to the
                    // earpiece.
                    clearCommunicationDevice();
                    setCommunicationDevice(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
                    audioManager.setSpeakerphoneOn(false);
                    acquireProximityLock();
                    break;

                case ROUTE_SPEAKER:
                    audioManager.setSpeakerphoneOn(true);
                    releaseProximityLock();
                    break;

                case ROUTE_BLUETOOTH:
                    audioManager.setSpeakerphoneOn(false);
                    // SCO starts 200 ms later, and isBluetoothSelected only becomes true at that
                    // point. No communication device is set for Bluetooth or speaker.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        bluetoothManager.startBluetoothSco();
                        isBluetoothSelected = true;
                    }, 200);
                    releaseProximityLock();
                    ChatAPI.loga("🔵 Route: Bluetooth");
                    break;

                case ROUTE_WIRED:
                    audioManager.setSpeakerphoneOn(false);
                    // On API 31+ the first available communication device of either wired type is
                    // chosen. Below that, only the speakerphone is turned off.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                            if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                                    device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                                audioManager.setCommunicationDevice(device);
                                ChatAPI.loga("🎧 Communication device set: WIRED");
                                break;
                            }
                        }
                    }
                    acquireProximityLock();
                    ChatAPI.loga("🎧 Route: Wired headset");
                    break;
            }
        } finally {
            isSettingAudioRoute = false;
        }
    }

    // 🔥 METODO AUXILIAR: Define o dispositivo de comunicação (API 31+)
    private void setCommunicationDevice(int type) {
        // Picks the first available device of the given type. If none matches, nothing is set or
        // reported; below API 31 it does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                if (device.getType() == type) {
                    boolean success = audioManager.setCommunicationDevice(device);
                    ChatAPI.loga("📱 Setting communication device to " + type + " (Success: " + success + ")");
                    break;
                }
            }
        }
    }

    // 🔥 METODO AUXILIAR: Limpa o dispositivo de comunicação
    private void clearCommunicationDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice();
        }
    }

    // 🎵 Método forçado: reaplica a rota até o viva-voz ficar no estado esperado
    public void forceSetAudioRoute(int route, int maxRetries) {
        // Each attempt applies the route and then checks 200 ms later only whether the
        // speakerphone matches, which means on for speaker and off for all other routes. For
        // example, maxRetries 2 allows up to three attempts spaced 200 ms apart.
        setAudioRoute(route);

        // Verifica se aplicou corretamente
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            boolean shouldBeSpeaker = (route == ROUTE_SPEAKER);
            if (audioManager.isSpeakerphoneOn() != shouldBeSpeaker && maxRetries > 0) {
                ChatAPI.loga("⚠️ Route not applied, retrying...");
                forceSetAudioRoute(route, maxRetries - 1);
            }
        }, 200);
    }

    public boolean startAudio() {
        // Repeat calls return true without redoing any work. After a denial the flag stays false,
        // so a later call tries again.
        if (isAudioStarted) {
            ChatAPI.loga("🎧 Audio already started, skipping");
            return true;
        }

        ChatAPI.loga("🎧 Starting Audio Manager");

        // Configurar modo
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // Solicitar foco de áudio
        int focusResult = requestAudioFocus();
        ChatAPI.loga("📊 AudioFocus result: " + (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "GRANTED" : "DENIED"));

        if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // An immediate grant calls no listener, so it is recorded here.
            hasAudioFocus = true;
            // Detectar dispositivos disponíveis
            boolean hasBluetooth = isBluetoothAvailable();
            boolean hasWired = isWiredHeadsetPlugged();

            ChatAPI.loga("📊 Available devices - Bluetooth: " + hasBluetooth + ", Wired: " + hasWired);

            // Seleção automática de dispositivo
            if (hasBluetooth) {
                ChatAPI.loga("🔵 Bluetooth available, attempting to connect");
                setAudioRoute(ROUTE_BLUETOOTH);
            } else if (hasWired) {
                ChatAPI.loga("🎧 Wired headset detected");
                setAudioRoute(ROUTE_WIRED);
            } else {
                int initialRoute = isSpeakerPhoneOn ? ROUTE_SPEAKER : ROUTE_EARPIECE;
                setAudioRoute(initialRoute);
            }

            verifyAudioRouting();

            // Ajustar volume
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

            ChatAPI.loga("🔊 Current volume: " + currentVolume + "/" + maxVolume);

            // Only a fully muted call stream is raised, to half the maximum by integer division.
            // For example, a maximum of 7 gives 3. Flags of 0 show no volume UI.
            if (currentVolume == 0) {
                audioManager.setStreamVolume(
                        AudioManager.STREAM_VOICE_CALL,
                        maxVolume / 2,
                        0
                );
            }

            isAudioStarted = true;
            return true;
        }

        // The mode stays in communication and no route is applied. requestAudioFocus accepts
        // delayed gain, so a delayed result also ends here, with only the listener later setting
        // hasAudioFocus.
        ChatAPI.loga("❌ Failed to get audio focus");
        return false;
    }

    public void stopAudio() {
        // Runs only after a successful startAudio. The isSpeakerPhoneOn field is kept, so the next
        // startAudio reuses the last speaker choice.
        if (!isAudioStarted) {
            ChatAPI.loga("🎧 Audio not started, skipping");
            return;
        }

        ChatAPI.loga("🎧 Stopping Audio Manager");

        // Undoes startAudio in order: focus, SCO, communication device, mode, speaker and
        // proximity lock. The Bluetooth helper stays alive until release.
        abandonAudioFocus();
        bluetoothManager.stopBluetoothSco();
        clearCommunicationDevice();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        releaseProximityLock();

        isAudioStarted = false;
    }

    public void forceRestoreAudio() {
        ChatAPI.loga("🔊 Force restoring audio...");

        // Captured before setSpeakerphoneOn rewrites the field below.
        boolean wasSpeakerOn = isSpeakerPhoneOn;

        bluetoothManager.stopBluetoothSco();
        abandonAudioFocus();

        audioManager.setMode(AudioManager.MODE_NORMAL);
        // Blocks the calling thread for 200 ms between the two mode changes. An interrupt ends the
        // wait early and the interrupt flag is set again.
        try { Thread.sleep(200); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        hasAudioFocus = requestAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        // Only the speaker choice is reapplied; Bluetooth, wired routes and the proximity lock are
        // not restored here, and isAudioStarted is left unchanged.
        setSpeakerphoneOn(wasSpeakerOn);
        audioManager.setMicrophoneMute(false);

        if (audioTrack != null && hasAudioFocus) {
            audioTrack.setEnabled(true);
        }

        verifyAudioRouting();

        ChatAPI.loga("✅ Force restore complete");
    }

    /**
     * Frees the Bluetooth helper, focus and lock. Unlike stopAudio it leaves the mode,
     * speakerphone and isAudioStarted as they are.
     */
    public void release() {
        ChatAPI.loga("🎧 Releasing Audio Manager");
        bluetoothManager.release();
        abandonAudioFocus();
        releaseProximityLock();
    }

    private void initProximitySensor() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The lock is only created here; acquireProximityLock takes it for earpiece and wired
        // routes.
        if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            proximityWakeLock = powerManager.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    context.getPackageName() + ":proximity_lock"
            );
        }
    }

    private int requestAudioFocus() {
        // On API 26+ each call builds a new request and replaces the stored one, so
        // abandonAudioFocus always hands back the latest request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .build();

            return audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            return audioManager.requestAudioFocus(
                    focusChangeListener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN
            );
        }
    }

    private void abandonAudioFocus() {
        // The flag is cleared before the system call, and the track is not disabled here.
        hasAudioFocus = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ nothing is abandoned if focus was never requested.
            if (audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            }
        } else {
            audioManager.abandonAudioFocus(focusChangeListener);
        }
    }

    private void acquireProximityLock() {
        // The isHeld check keeps the lock from being taken twice, so the single release in
        // releaseProximityLock frees it. The timeout is 2×60×60×1000 = 7,200,000 ms, which is two
        // hours.
        if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
            proximityWakeLock.acquire(2 * 60 * 60 * 1000L);
            ChatAPI.loga("🌙 Proximity sensor active");
        }
    }

    private void releaseProximityLock() {
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
            ChatAPI.loga("☀️ Proximity sensor released");
        }
    }

    /**
     * Reports mode, speakerphone, SCO, microphone mute and call volume without changing anything.
     */
    public void verifyAudioRouting() {
        ChatAPI.loga("📊 Audio routing status:");
        ChatAPI.loga("   - Mode: " + audioManager.getMode());
        ChatAPI.loga("   - Speakerphone: " + audioManager.isSpeakerphoneOn());
        ChatAPI.loga("   - Bluetooth SCO: " + bluetoothManager.isBluetoothScoOn());
        ChatAPI.loga("   - Microphone mute: " + audioManager.isMicrophoneMute());
        ChatAPI.loga("   - Stream volume: " + audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    /**
     * Reports the same read-only snapshot as verifyAudioRouting, prefixed with the caller's tag.
     */
    public void logAudioState(String tag) {
        ChatAPI.loga("🎧 [" + tag + "] Audio State:");
        ChatAPI.loga("   - Speakerphone On: " + audioManager.isSpeakerphoneOn());
        ChatAPI.loga("   - Bluetooth SCO On: " + bluetoothManager.isBluetoothScoOn());
        ChatAPI.loga("   - Mode: " + audioManager.getMode());
        ChatAPI.loga("   - Microphone Mute: " + audioManager.isMicrophoneMute());
        ChatAPI.loga("   - Stream Volume: " + audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }
}
