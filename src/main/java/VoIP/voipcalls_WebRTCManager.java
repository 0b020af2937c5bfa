package VoIP;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import classes.ChatAPI;
import classes.PreferencesManager;

import com.mitetro.connect.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Ядро WebRTC. Ручное управление ICE-серверами, строго раздельное
 * создание PeerConnection и треков для избежания гонки состояний.
 */
public class voipcalls_WebRTCManager {

    /**
     * Filled on the signaling thread by initIceServers, and never empty afterwards. It holds
     * either the API list, the cached list, or the two hardcoded STUN entries.
     */
    private List<PeerConnection.IceServer> iceServers;

    /**
     * Every callback made from this class runs on the main thread.
     */
    public interface WebRTCCallback {
        void onLocalStreamAdded();
        void onRemoteStreamAdded();
        void onCallEndedRemote();
        void onCallError(String error);
        void onIceConnected();
        void onIceDisconnected();
        /**
         * Inbound rate as text, for example "1000 kbps".
         */
        void onBitrateUpdate(String bitrate);
        void onVideoStateChanged(boolean enabled);
        /**
         * Text in "mm:ss" form, with minutes that do not wrap, for example "62:05".
         */
        void onCallTimerUpdate(String time);
    }

    // ⭐⭐⭐ Заготовленный резерв (Google STUN) на случай ошибки API ⭐⭐⭐
    private static final List<PeerConnection.IceServer> FALLBACK_ICE_SERVERS = new ArrayList<>();

    static {
        // A last resort when both the API and the cache fail. It holds STUN only and no relay, and
        // it is copied before use so the static list is never changed.
        FALLBACK_ICE_SERVERS.add(
                PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
        );
        FALLBACK_ICE_SERVERS.add(
                PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer()
        );
    }

    // 🔥🔥🔥 КЭШ ДЛЯ ICE СЕРВЕРОВ 🔥🔥🔥
    private static final String PREF_ICE_SERVERS = "ice_servers_cache";
    /**
     * Key in the PREF_ICE_SERVERS file. It holds a JSON array of url, urls, username and
     * credential for each server.
     */
    private static final String PREF_ICE_SERVERS_JSON = "ice_servers_json";

    private WebRTCCallback callback;

    // Состояния (Thread Safe)
    private final AtomicBoolean isIceConnectedAlready = new AtomicBoolean(false);
    private final AtomicBoolean isRemoteStreamAddedAlready = new AtomicBoolean(false);
    private final AtomicBoolean isCallActive = new AtomicBoolean(false);
    private final AtomicBoolean isIceFailed = new AtomicBoolean(false);
    /**
     * Set by internalCleanup and releaseManager, and cleared only by init.
     */
    private final AtomicBoolean isDestroyed = new AtomicBoolean(false);

    // 🔥🔥🔥 ПОЛЯ ДЛЯ СТАБИЛЬНОСТИ 🔥🔥🔥
    private final Object peerConnectionLock = new Object();
    private boolean isUsingFrontCamera = true;
    /**
     * Single-thread executors keep camera work, and signaling and track work, in submission order.
     * releaseManager shuts them down and nulls them; ensureExecutorsAlive recreates them.
     */
    private ExecutorService cameraExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService signalingExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean isVideoEnabled = false;
    /**
     * -1 means no call. endCall sends the hang-up to this id.
     */
    private int remotePeerId = -1;

    // Внутренние поля
    private int currentUserId;
    private AudioManager systemAudioManager;
    private Context context;
    private EglBase eglBase;
    private int targetId;
    private voipcalls_SignalingClient signalingClient;
    private String currentCallId;
    // 🔥 Мониторинг статистики
    private android.os.Handler statsHandler = new android.os.Handler(Looper.getMainLooper());
    private boolean isStatsMonitoringActive = false;
    private long lastBytesReceived = 0;
    private double lastTimestamp = 0;

    /**
     * Every 2 s this sums bytesReceived over all inbound-rtp entries, audio and video together. It
     * turns the change since the last sample into kbps. The first sample only sets the baseline.
     * Once any check at the top fails, the loop is not rescheduled.
     */
    private final Runnable statsRunnable = new Runnable() {
        @Override
        public void run() {
            if (peerConnection != null && isCallActive.get() && isStatsMonitoringActive && !isDestroyed.get()) {
                peerConnection.getStats(report -> {
                    long currentBytes = 0;
                    double timestamp = 0;

                    // Ищем параметры входящего поток
                    for (RTCStats s : report.getStatsMap().values()) {
                        // Данные лежат в map .getMembers()
                        if (s.getType().equals("inbound-rtp")) {
                            Map<String, Object> members = s.getMembers();

                            if (members.containsKey("bytesReceived")) {
                                Object bytesObj = members.get("bytesReceived");
                                currentBytes += (bytesObj instanceof Number) ? ((Number) bytesObj).longValue() : 0;

                                if (timestamp == 0) {
                                    // Важно: getTimestampUs() в микросекундах, переводим в мс
                                    timestamp = s.getTimestampUs() / 1000.0;
                                }
                            }
                        }
                    }

                    // Samples with no bytes, or whose timestamp has not moved forward, are skipped
                    // entirely, and the baseline is left unchanged.
                    if (currentBytes > 0 && timestamp > lastTimestamp) {
                        if (lastTimestamp != 0) {
                            double interval = (timestamp - lastTimestamp) / 1000.0;
                            long bytesDiff = currentBytes - lastBytesReceived;

                            // A negative difference, such as a counter that restarted, produces no
                            // update. The baseline below still moves to the new counter, so the
                            // next interval is measured from there.
                            if (bytesDiff >= 0) {
                                // The rate is bytes times 8, divided by seconds, divided by 1000.
                                // For example, 250,000 bytes over 2.0 s gives 250000 * 8 / 2 /
                                // 1000 = 1000, shown as "1000 kbps".
                                double bitrate = (bytesDiff * 8) / interval / 1000.0; // в кбит/с
                                String bitrateStr = String.format("%.0f kbps", bitrate);

                                // Отправляем в UI
                                mainHandler.post(() -> {
                                    if (callback != null) {
                                        callback.onBitrateUpdate(bitrateStr);
                                    }
                                });
                            }
                        }
                        lastBytesReceived = currentBytes;
                        lastTimestamp = timestamp;
                    }
                });

                // Повторяем через 2 секунды
                statsHandler.postDelayed(this, 2000);
            }
        }
    };
    // === Состояние ===
    private final ConcurrentLinkedQueue<IceCandidate> pendingRemoteCandidates = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean isRemoteDescriptionSet = new AtomicBoolean(false);
    private final AtomicBoolean isPendingCandidatesProcessed = new AtomicBoolean(false);

    // 🔥🔥🔥 ПОЛЯ ДЛЯ ОТСЛЕЖИВАНИЯ СОСТОЯНИЯ 🔥🔥🔥
    private int candidateCount = 0;
    private boolean hasRelayCandidate = false;
    private boolean hasSrflxCandidate = false;
    private boolean hasHostCandidate = false;
    /**
     * Set to dial time by startCall and acceptCall, then reset to connect time when the timer
     * starts.
     */
    private long callStartTime = 0;

    // 🔥🔥🔥 ПОЛЯ ДЛЯ ТАЙМЕРА ЗВОНКА 🔥🔥🔥
    private boolean isTimerRunning = false;
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Chooses 1920x1080 over 960x540 capture and higher bitrate caps. It takes effect on the next
     * track creation or setVideoQuality call.
     */
    private boolean isHighQualitySelected = false;
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (isTimerRunning && !isDestroyed.get()) {
                // For example, 3725 s gives "62:05". Minutes do not wrap into hours.
                long elapsedSeconds = (System.currentTimeMillis() - callStartTime) / 1000;
                long minutes = elapsedSeconds / 60;
                long seconds = elapsedSeconds % 60;
                String timeStr = String.format("%02d:%02d", minutes, seconds);

                if (callback != null) {
                    callback.onCallTimerUpdate(timeStr);
                }

                timerHandler.postDelayed(this, 1000);
            }
        }
    };

    private PeerConnectionFactory peerConnectionFactory;
    private PeerConnection peerConnection;
    private AudioDeviceModule audioDeviceModule;

    private VideoTrack localVideoTrack, remoteVideoTrack;
    private SurfaceViewRenderer localRenderer, remoteRenderer;

    // Shared Tracks
    private AudioSource audioSource;
    private AudioTrack audioTrack;
    private voipcalls_AudioManager voipAudioManager;
    private VideoSource videoSource;
    private VideoCapturer videoCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Readiness requires isInitialized together with a non-null peerConnection. init's task sets
     * the flag and notifies waiting threads.
     */
    private final Object initLock = new Object();
    private boolean isInitialized = false;

    // 🔥 Обработчик для проверки состояния
    private Handler monitorHandler = new Handler(Looper.getMainLooper());


    private Runnable monitorRunnable;
    // ICE timeout of the current call, removed when the next call resets the manager
    private final Runnable iceTimeoutRunnable = this::handleIceTimeout;

    /**
     * The caller's local relay candidates gathered before the offer. They are sent inside the
     * offer and copied into renegotiation offers.
     */
    private final List<Map<String, String>> pendingRelayCandidates = new CopyOnWriteArrayList<>();
    private SessionDescription pendingSessionOffer = null;
    private boolean isOfferSent = false;

    /**
     * Set by toggleVideo. It is cleared when renegotiation completes or fails, or by the 5 s
     * timeout.
     */
    private final AtomicBoolean isRenegotiationInProgress = new AtomicBoolean(false);
    private final Object renegotiationLock = new Object();
    private Handler renegotiationTimeoutHandler = new Handler(Looper.getMainLooper());
    private Runnable renegotiationTimeoutRunnable;
    // ==================== ПУБЛИЧНЫЕ МЕТОДЫ ====================
    public boolean isDestroyed() {
        return isDestroyed.get();
    }

    public boolean isInitialized() {
        synchronized (initLock) {
            return isInitialized && peerConnection != null;
        }
    }

    /**
     * Returns immediately; the setup continues on the signaling thread, where the API request can
     * block it for up to about 20 s. Calling this again first tears down the previous
     * PeerConnection and per-call state.
     */
    public void init(Context context, int userId, WebRTCCallback listener) {
        ChatAPI.loga("🔧 WebRTCManager.init called");

        synchronized (peerConnectionLock) {
            if (this.context != null || peerConnectionFactory != null) {
                ChatAPI.loga("⚠️ Reinitializing WebRTCManager - cleaning up old state");
                internalCleanup();
                resetForNewCall();
            }
        }
        // After the cleanup, which marks the manager destroyed
        isDestroyed.set(false);

        ensureExecutorsAlive();
        this.context = context.getApplicationContext();
        this.currentUserId = userId;
        this.callback = listener;
        this.systemAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        ChatAPI.loga("🔥 currentUserId=" + userId);

        // 🔥🔥🔥 initIceServers() выполняется внутри signalingExecutor 🔥🔥🔥
        signalingExecutor.execute(() -> {
            try {
                // ICE Servers (синхронный запрос к API)
                initIceServers();

                // PeerConnectionFactory
                initPeerConnectionFactory();

                // Создать PeerConnection
                createEmptyPeerConnection();

                // Проверить результат
                synchronized(peerConnectionLock) {
                    // A null PeerConnection still leads to isInitialized being set. Waiters fail
                    // anyway, because they also require a non-null peerConnection.
                    if (peerConnection == null) {
                        ChatAPI.loga("❌ CRITICAL: PeerConnection is still null after creation!");
                    } else {
                        ChatAPI.loga("✅ PeerConnection created successfully with hash: " + peerConnection.hashCode());
                    }
                }

                // Signal ready
                synchronized(initLock) {
                    isInitialized = true;
                    initLock.notifyAll();
                }

                ChatAPI.loga("✅ WebRTCManager полностью инициализирован с " +
                        (iceServers != null ? iceServers.size() : 0) + " ICE серверами");

                mainHandler.post(() -> {
                    ChatAPI.loga("✅ WebRTCManager initialization complete");
                });

            } catch (Exception e) {
                ChatAPI.loga("❌ WebRTCManager init failed: " + e.getMessage());
                // The failure wakes the waiters. They keep waiting until their timeout, since the
                // flag stays false.
                synchronized(initLock) {
                    isInitialized = false;
                    initLock.notifyAll();
                }
            }
        });
    }

    /**
     * Creates the PeerConnection without tracks; startCall and acceptCall add them later. With no
     * ICE servers it returns without creating one.
     */
    private void createEmptyPeerConnection() {
        ChatAPI.loga("🔧 Creating empty PeerConnection (no tracks yet)...");

        // ⭐⭐⭐ ПРОВЕРКА ICE СЕРВЕРОВ ⭐⭐⭐
        if (iceServers == null || iceServers.isEmpty()) {
            ChatAPI.loga("❌ CRITICAL: iceServers is null or empty!");
            return;
        }

        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // UNIFIED_PLAN is what getTransceivers and addTrack with stream ids rely on elsewhere in
        // this class.
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        // Gathering goes on after the first round, so onIceCandidate can fire, and candidates can
        // be sent, during the whole call.
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        // MAXBUNDLE with RTCP mux REQUIRE puts all media and RTCP on one transport.
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        // A pool size of 0 means gathering starts only at setLocalDescription.
        rtcConfig.iceCandidatePoolSize = 0;
        rtcConfig.iceConnectionReceivingTimeout = 30000;
        rtcConfig.disableIPv6OnWifi = true;
        rtcConfig.enableDscp = true;
        rtcConfig.enableCpuOveruseDetection = true;
        rtcConfig.presumeWritableWhenFullyRelayed = true;
        rtcConfig.iceBackupCandidatePairPingInterval = 500;
        // Once one TURN port is ready, the others are pruned.
        rtcConfig.turnPortPrunePolicy = PeerConnection.PortPrunePolicy.KEEP_FIRST_READY;

        synchronized (peerConnectionLock) {
            // Observer methods run on a WebRTC thread, so UI work below is posted to the main
            // thread.
            peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, new PeerConnection.Observer() {

                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                    // Events that arrive after cleanup are ignored.
                    if (isDestroyed.get()) {
                        return;
                    }

                    ChatAPI.loga("🔥🔥🔥 ICE state changed: " + state);

                    if (state == PeerConnection.IceConnectionState.CONNECTED ||
                            state == PeerConnection.IceConnectionState.COMPLETED) {

                        // getAndSet makes stats, the timer, the bitrate cap and onIceConnected
                        // fire once per call, even across CONNECTED→COMPLETED or a reconnect. The
                        // flag is reset only by resetForNewCall.
                        if (!isIceConnectedAlready.getAndSet(true)) {
                            ChatAPI.loga("🎉🎉🎉 ICE CONNECTED SUCCESSFULLY!");
                            startStatsMonitoring();
                            startCallTimer();
                            // This cap replaces the one set when the video track was created,
                            // which for high quality is 5000 kbps.
                            applyBitrateLimits(isHighQualitySelected ? 2500 : 1000);

                            mainHandler.post(() -> {
                                if (callback != null && !isDestroyed.get()) {
                                    callback.onIceConnected();
                                }
                            });

                            logSelectedIceCandidatePair("succeeded");
                        }

                    } else if (state == PeerConnection.IceConnectionState.FAILED) {
                        ChatAPI.loga("💥💥💥 ICE CONNECTION FAILED!");
                        stopCallTimer();
                        isIceFailed.set(true);

                        mainHandler.post(() -> {
                            if (callback != null && !isDestroyed.get()) {
                                callback.onIceDisconnected();
                            }
                        });

                        logSelectedIceCandidatePair("failed");

                    } else if (state == PeerConnection.IceConnectionState.CHECKING) {
                        ChatAPI.loga("🔍 ICE CHECKING - looking for candidates...");
                        checkIceCandidatePairs();

                    } else if (state == PeerConnection.IceConnectionState.CLOSED ||
                            state == PeerConnection.IceConnectionState.DISCONNECTED) {
                        stopCallTimer();
                        ChatAPI.loga("⚠️ ICE Connection closed/disconnected - timer stopped");

                    }

                }

                @Override
                public void onIceCandidate(IceCandidate candidate) {
                    if (isDestroyed.get()) {
                        return;
                    }

                    // The candidate type is found by the "typ relay" substring of the candidate
                    // line.
                    boolean isRelay = candidate.sdp.contains("typ relay");

                    Map<String, String> candidateMap = new HashMap<>();
                    candidateMap.put("candidate", candidate.sdp);
                    candidateMap.put("sdpMid", candidate.sdpMid);
                    candidateMap.put("sdpMLineIndex", String.valueOf(candidate.sdpMLineIndex));

                    // Relay-кандидаты до отправки offer копим, чтобы отправить вместе с ним
                    if (isRelay && !isOfferSent) {
                        pendingRelayCandidates.add(candidateMap);
                        ChatAPI.loga("📦 Relay candidate buffered (total: " + pendingRelayCandidates.size() + ")");
                    } else {
                        // Gathering begins only after setLocalDescription, because the pool size
                        // is 0. That happens after startCall or acceptCall has set
                        // signalingClient.
                        if (signalingClient != null) {
                            signalingClient.sendIceCandidate(targetId, currentCallId, candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex);
                        }
                    }
                }

                @Override
                public void onIceConnectionReceivingChange(boolean receiving) {
                    ChatAPI.loga("📡 ICE receiving change: " + receiving);
                }

                @Override
                public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
                    ChatAPI.loga("📦 ICE Gathering state changed: " + state);
                    if (state == PeerConnection.IceGatheringState.COMPLETE) {
                        ChatAPI.loga("✅✅✅ ICE GATHERING COMPLETE");
                    }
                }

                @Override
                public void onIceCandidatesRemoved(IceCandidate[] candidates) {
                    ChatAPI.loga("🗑️ ICE candidates removed: " + (candidates != null ? candidates.length : 0));
                }

                @Override
                public void onSignalingChange(PeerConnection.SignalingState state) {
                    ChatAPI.loga("📶 Signaling state changed: " + state);
                }

                @Override
                public void onAddStream(MediaStream mediaStream) {
                    ChatAPI.loga("➕ MediaStream added: " + mediaStream.getId());
                }

                @Override
                public void onRemoveStream(MediaStream mediaStream) {
                    ChatAPI.loga("➖ MediaStream removed: " + mediaStream.getId());
                }

                @Override
                public void onDataChannel(DataChannel dataChannel) {
                    ChatAPI.loga("💬 DataChannel created: " + dataChannel.label());
                }

                @Override
                public void onRenegotiationNeeded() {
                    ChatAPI.loga("🔄 Renegotiation needed");
                }

                @Override
                public void onTrack(RtpTransceiver transceiver) {
                    if (isDestroyed.get()) {
                        return;
                    }

                    MediaStreamTrack track = transceiver.getReceiver().track();
                    ChatAPI.loga("🎯🎯🎯 TRACK RECEIVED:");
                    ChatAPI.loga("   • Kind: " + track.kind());
                    ChatAPI.loga("   • ID: " + track.id());

                    if (track instanceof VideoTrack) {
                        ChatAPI.loga("🎬 This is a VIDEO track");
                        // The sink is removed before being added, so a repeated onTrack does not
                        // attach the renderer twice.
                        remoteVideoTrack = (VideoTrack) track;
                        mainHandler.post(() -> {
                            if (!isDestroyed.get() && remoteVideoTrack != null && remoteRenderer != null) {
                                remoteVideoTrack.removeSink(remoteRenderer);
                                remoteVideoTrack.addSink(remoteRenderer);
                                ChatAPI.loga("✅ Remote VideoTrack attached successfully");
                            }
                        });
                    } else if (track instanceof AudioTrack) {
                        ChatAPI.loga("🔊🔊🔊 AUDIO TRACK RECEIVED!");
                        // The manager is handed the local capture track. The received track's
                        // volume is set to 1.0 only when both are present.
                        if (voipAudioManager != null && audioTrack != null) {
                            voipAudioManager.setAudioTrack(audioTrack);
                            ((AudioTrack) track).setVolume(1.0);
                        }
                    }

                    // The first remote track of either kind fires onRemoteStreamAdded once per
                    // call. The ICE timeout and the retry logic also use this flag.
                    if (!isRemoteStreamAddedAlready.getAndSet(true)) {
                        ChatAPI.loga("🎉 First remote stream added!");
                        mainHandler.post(() -> {
                            if (callback != null && !isDestroyed.get()) callback.onRemoteStreamAdded();
                        });
                    }
                }
            });
        }

        if (peerConnection != null) {
            ChatAPI.loga("✅✅✅ Empty PeerConnection created successfully!");
        } else {
            ChatAPI.loga("❌❌❌ Failed to create empty PeerConnection!");
        }
    }

    /**
     * Waits in 500 ms slices while holding initLock; wait releases it. It returns true once both
     * isInitialized and peerConnection are set. It returns false on timeout, or on interrupt with
     * the interrupt flag restored. It blocks the calling thread, for example for up to 10 s in
     * startCall.
     */
    private boolean waitForInitialization(long timeoutMs) {
        synchronized(initLock) {
            // ⭐ Если уже инициализировано - вернуть true сразу
            if (isInitialized && peerConnection != null) {
                ChatAPI.loga("✅ Already initialized with PeerConnection");
                return true;
            }

            long startTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - startTime < timeoutMs) {
                try {
                    initLock.wait(500);

                    if (isInitialized && peerConnection != null) {
                        ChatAPI.loga("✅ Initialization complete after " +
                                (System.currentTimeMillis() - startTime) + "ms");
                        return true;
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }

            ChatAPI.loga("❌ Initialization timeout after " + timeoutMs + "ms");
            return false;
        }
    }

    /**
     * Creates the shared EglBase lazily. The codecs and the capture helper use the same one, so
     * renderers initialized with it can draw texture frames. Only releaseManager releases it.
     */
    public EglBase.Context getEglContext() {
        if (eglBase == null) {
            ChatAPI.loga("🔧 Creating new EglBase");
            eglBase = EglBase.create();
        }
        return eglBase.getEglBaseContext();
    }

    /**
     * A listener attached after ICE connected, for example a recreated screen, still gets
     * onIceConnected.
     */
    public void setCallback(WebRTCCallback newCallback) {
        this.callback = newCallback;
        ChatAPI.loga("🔧 WebRTCManager callback updated");

        // 🔥🔥🔥 ЕСЛИ ICE УЖЕ ПОДКЛЮЧЕН, СРАЗУ ВЫЗЫВАЕМ onIceConnected() 🔥🔥🔥
        if (callback != null && isIceConnectedAlready.get() && !isDestroyed.get()) {
            ChatAPI.loga("⚡ ICE already connected, firing callback immediately");
            mainHandler.post(callback::onIceConnected);
        }
    }

    /**
     * A track created before the manager is set gets linked here.
     */
    public void setAudioManager(voipcalls_AudioManager audioManager) {
        this.voipAudioManager = audioManager;
        ChatAPI.loga("🎧 AudioManager set in WebRTCManager: " + (audioManager != null));

        // If track was already created
        if (audioTrack != null && voipAudioManager != null) {
            voipAudioManager.setAudioTrack(audioTrack);
            ChatAPI.loga("✅ Existing AudioTrack linked to AudioManager (LATE BINDING)");
        }
    }

    /**
     * Each entry goes through addIceCandidate and so is queued or added like any remote candidate.
     * A missing or non-numeric sdpMLineIndex makes parseInt throw, which stops processing the rest
     * of the list.
     */
    public void addRemoteRelayCandidates(List<Map<String, String>> candidates) {
        if (candidates != null && !candidates.isEmpty()) {
            // They came with the peer's offer: remote candidates, queued until its description is set
            for (Map<String, String> c : candidates) {
                addIceCandidate(c.get("candidate"), c.get("sdpMid"), Integer.parseInt(c.get("sdpMLineIndex")));
            }
            ChatAPI.loga("✅ Received " + candidates.size() + " relay candidates from CallManager");
        }
    }

// ==================== КЭШИРОВАНИЕ ICE СЕРВЕРОВ ====================

    /**
     * Сохраняет ICE серверы в SharedPreferences
     */
    private void saveIceServersToCache(List<PeerConnection.IceServer> servers) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_ICE_SERVERS, Context.MODE_PRIVATE);
            JSONArray jsonArray = new JSONArray();

            for (PeerConnection.IceServer server : servers) {
                JSONObject serverObj = new JSONObject();

                List<String> urls = server.urls;
                if (urls != null && !urls.isEmpty()) {
                    serverObj.put("url", urls.get(0));

                    JSONArray urlsArray = new JSONArray();
                    for (String url : urls) {
                        urlsArray.put(url);
                    }
                    serverObj.put("urls", urlsArray);
                }

                if (server.username != null) {
                    serverObj.put("username", server.username);
                }

                if (server.password != null) {
                    serverObj.put("credential", server.password);
                }

                jsonArray.put(serverObj);
            }

            prefs.edit()
                    .putString(PREF_ICE_SERVERS_JSON, jsonArray.toString())
                    .apply();

            ChatAPI.loga("✅ ICE servers cached");

        } catch (Exception e) {
            ChatAPI.loga("⚠️ Failed to cache ICE servers: " + e.getMessage());
        }
    }

    /**
     * Загружает ICE серверы из SharedPreferences
     */
    private List<PeerConnection.IceServer> loadIceServersFromCache() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_ICE_SERVERS, Context.MODE_PRIVATE);
            String json = prefs.getString(PREF_ICE_SERVERS_JSON, null);

            if (json == null || json.isEmpty()) {
                return null;
            }

            JSONArray jsonArray = new JSONArray(json);
            List<PeerConnection.IceServer> servers = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject serverObj = jsonArray.getJSONObject(i);
                String urlString = serverObj.getString("url");
                PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(urlString);

                if (serverObj.has("username")) {
                    builder.setUsername(serverObj.getString("username"));
                }

                if (serverObj.has("credential")) {
                    builder.setPassword(serverObj.getString("credential"));
                }

                servers.add(builder.createIceServer());
            }

            ChatAPI.loga("✅ Loaded " + servers.size() + " ICE servers from cache");
            return servers;

        } catch (Exception e) {
            ChatAPI.loga("⚠️ Failed to load ICE servers from cache: " + e.getMessage());
            return null;
        }
    }

    /**
     * Синхронно запрашивает TURN/STUN серверы у API
     */
    private void fetchTurnServersFromApi() {
        ChatAPI.loga("🚀 fetchTurnServersFromApi STARTED (SYNC)");
        iceServers = new ArrayList<>();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("id", String.valueOf(PreferencesManager.getInstance().getUserId()))
                .addFormDataPart("token", PreferencesManager.getInstance().getUserToken())
                .addFormDataPart("auth", String.valueOf(1))
                .addFormDataPart("action", "turn_servers")
                .addFormDataPart("app_ver", ChatAPI.getver())
                .build();

        Request request = new Request.Builder()
                .url("https://api.voip-service.example/api/")
                .post(formBody)
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                String jsonResponse = response.body().string();
                // Ответ содержит учётные данные TURN, поэтому в лог пишем только размер
                ChatAPI.loga("📦 Response data received: " + jsonResponse.length() + " chars");
                parseTurnServersResponse(jsonResponse);

                if (iceServers.isEmpty()) {
                    ChatAPI.loga("❌ API returned no servers, using fallback");
                    useFallbackIceServers();
                } else {
                    ChatAPI.loga("✅ ICE серверы успешно получены: " + iceServers.size());
                    saveIceServersToCache(iceServers);
                }
            } else {
                ChatAPI.loga("❌ Server error: " + response.code());
                useFallbackIceServers();
            }
        } catch (Exception e) {
            ChatAPI.loga("❌ API Request failed: " + e.getMessage());
            useFallbackIceServers();
        }
        ChatAPI.loga("🚀 fetchTurnServersFromApi FINISHED (SYNC)");
    }

    /**
     * Использовать fallback серверы (из кэша или захардкоженные)
     */
    private void useFallbackIceServers() {
        ChatAPI.loga("🔄 Using fallback ICE servers (Google STUN)");

        // Сначала пытаемся загрузить из кэша
        List<PeerConnection.IceServer> cachedServers = loadIceServersFromCache();
        if (cachedServers != null && !cachedServers.isEmpty()) {
            ChatAPI.loga("✅ Using cached ICE servers as fallback");
            iceServers = cachedServers;
            return;
        }

        // Если кэш пуст - используем захардкоженные Google STUN
        ChatAPI.loga("⚠️ No cached servers, using hardcoded fallback");
        iceServers = new ArrayList<>(FALLBACK_ICE_SERVERS);
    }

    /**
     * Разбирает JSON ответ API со списком ICE серверов
     */
    private void parseTurnServersResponse(String jsonResponse) {
        try {
            JSONObject response = new JSONObject(jsonResponse);
            if (!response.has("iceservers")) {
                ChatAPI.loga("❌ JSON doesn't contain 'iceservers' key");
                return;
            }

            JSONArray serversArray = response.getJSONArray("iceservers");
            List<PeerConnection.IceServer> servers = new ArrayList<>();

            for (int i = 0; i < serversArray.length(); i++) {
                JSONObject serverObj = serversArray.getJSONObject(i);
                String urlString = serverObj.getString("urls");
                if (urlString == null || urlString.isEmpty()) {
                    ChatAPI.loga("⚠️ Skipping invalid ICE server URL");
                    continue;
                }
                PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(urlString);

                // A JSON null username or credential is skipped rather than being set.
                if (serverObj.has("username") && !serverObj.isNull("username")) {
                    builder.setUsername(serverObj.getString("username"));
                }

                if (serverObj.has("credential") && !serverObj.isNull("credential")) {
                    builder.setPassword(serverObj.getString("credential"));
                }

                servers.add(builder.createIceServer());
            }

            this.iceServers = servers;
        } catch (JSONException e) {
            ChatAPI.loga("❌ JSON Parsing error: " + e.getMessage());
            this.iceServers = new ArrayList<>();
        }
    }

    /**
     * Получает серверы из API; при ошибке берёт кэш или резервный список.
     */
    private void initIceServers() {
        ChatAPI.loga("🔥 initIceServers called with userId=" + currentUserId);

        if (currentUserId == 0) {
            ChatAPI.loga("⚠️ currentUserId is 0, using fallback ICE servers");
            useFallbackIceServers();
            return;
        }

        // 🔥🔥🔥 ЖДЕМ ОТВЕТА API СИНХРОННО 🔥🔥🔥
        ChatAPI.loga("📡 Fetching ICE servers SYNCHRONOUSLY from API...");
        fetchTurnServersFromApi();  // WAIT for it to complete

        if (iceServers != null && !iceServers.isEmpty()) {
            ChatAPI.loga("✅ ICE servers ready: " + iceServers.size() + " servers");
            for (PeerConnection.IceServer server : iceServers) {
                // Только адреса: toString() включает учётные данные
                ChatAPI.loga("   • " + server.urls);
            }
        } else {
            ChatAPI.loga("❌ Failed to load ICE servers, using fallback");
            useFallbackIceServers();
        }
    }

    /**
     * The factory is kept across calls; only releaseManager disposes it. A repeated init after
     * cleanup reuses it together with its audio module.
     */
    private void initPeerConnectionFactory() {
        // Если factory уже создан, пропускаем
        if (peerConnectionFactory != null) {
            ChatAPI.loga("⚠️ PeerConnectionFactory already exists, skipping init");
            return;
        }

        ChatAPI.loga("🏗️ Инициализация PeerConnectionFactory...");

        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context)
                        .setEnableInternalTracer(true)
                        .createInitializationOptions()
        );

        if (eglBase == null) {
            eglBase = EglBase.create();
        }

        // Both true flags enable the Intel VP8 encoder and H.264 High profile.
        final DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(
                eglBase.getEglBaseContext(), true, true
        );

        final DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(
                eglBase.getEglBaseContext()
        );

        // Освобождаем старый AudioDeviceModule
        if (audioDeviceModule != null) {
            audioDeviceModule.release();
            audioDeviceModule = null;
        }

        // ✅ Стандартный Java AudioDeviceModule с отключёнными аппаратными AEC и NS
        audioDeviceModule = JavaAudioDeviceModule.builder(context)
                .setUseHardwareAcousticEchoCanceler(false)
                .setUseHardwareNoiseSuppressor(false)
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .createAudioDeviceModule();

        // ✅ СОЗДАЕМ PeerConnectionFactory С ЭТИМ AudioDeviceModule
        peerConnectionFactory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(audioDeviceModule)   // 1. Ядро аудио
                .setVideoEncoderFactory(encoderFactory)    // 2. Кодер видео
                .setVideoDecoderFactory(decoderFactory)    // 3. Декодер видео
                .setOptions(new PeerConnectionFactory.Options())
                .createPeerConnectionFactory();

        ChatAPI.loga("✅ PeerConnectionFactory & AudioDeviceModule готовы");
    }

    /**
     * Runs on the signaling executor, so the swap is ordered after any pending track creation. Old
     * sinks are removed before the new renderers are assigned. A null argument detaches that side.
     */
    public void setupVideoRenderers(SurfaceViewRenderer local, SurfaceViewRenderer remote) {
        signalingExecutor.execute(() -> {
            // Очищаем предыдущие рендереры
            if (localVideoTrack != null && localRenderer != null) {
                localVideoTrack.removeSink(localRenderer);
            }
            if (remoteVideoTrack != null && remoteRenderer != null) {
                remoteVideoTrack.removeSink(remoteRenderer);
            }

            // Присваиваем новые рендереры
            this.localRenderer = local;
            this.remoteRenderer = remote;

            // Присоединяем треки к новым рендерерам
            if (localVideoTrack != null && local != null) {
                localVideoTrack.addSink(local);
            }
            if (remoteVideoTrack != null && remote != null) {
                remoteVideoTrack.addSink(remote);
            }

            ChatAPI.loga("📺 Рендереры обновлены: local=" + (local != null) + ", remote=" + (remote != null));
        });
    }

    /**
     * Does nothing when there is no camera capturer, as in an audio-only call. Mirroring follows
     * the camera's reported facing.
     */
    public void switchCamera() {
        if (videoCapturer instanceof CameraVideoCapturer) {
            cameraExecutor.execute(() -> {
                ((CameraVideoCapturer) videoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                    @Override public void onCameraSwitchDone(boolean isFrontCamera) {
                        isUsingFrontCamera = isFrontCamera;
                        // 🔥 Обновляем зеркало сразу после переключения
                        mainHandler.post(() -> applyMirroringIfNeeded());
                        ChatAPI.loga("🔄 Camera switched to: " + (isFrontCamera ? "FRONT" : "REAR"));
                    }
                    @Override public void onCameraSwitchError(String s) {
                        ChatAPI.loga("❌ Camera switch error: " + s);
                    }
                });
            });
        }
    }

    /**
     * Flips the local track. The peer is told the new state, true meaning the mic is on, only
     * while a call is active.
     */
    public void toggleMute() {
        signalingExecutor.execute(() -> {
            if (audioTrack != null) {
                boolean enabled = audioTrack.enabled();
                audioTrack.setEnabled(!enabled);

                ChatAPI.loga("🎙️ Mic " + (enabled ? "mic_off" : "mic_on"));

                // SEND INFO TO OTHER SIDE
                if (signalingClient != null && isCallActive.get()) {
                    signalingClient.sendMicrophoneStatus(targetId, currentCallId, !enabled);
                }
            }
        });
    }

    public boolean isCallActive() {
        return isCallActive.get();
    }

    // ==================== ЖИЗНЕННЫЙ ЦИКЛ ЗВОНКА ====================

    // 1. Исходящий звонок
    public void startCall(boolean isVideo, voipcalls_SignalingClient sigClient, int target, String callId) {
        ChatAPI.loga("📞 startCall: target=" + target + ", callId=" + callId);
        if (isDestroyed.get()) {
            handleError("WebRTCManager is destroyed");
            return;
        }

        // Ждём инициализацию не дольше 10 секунд
        resetForNewCall();
        if (!waitForInitialization(10000)) {

            ChatAPI.loga("❌ WebRTCManager not initialized after timeout");
            handleError("Initialization timeout");
            return;
        }

        // Проверка peerConnection
        synchronized (peerConnectionLock) {
            if (peerConnection == null) {
                ChatAPI.loga("❌ PeerConnection is null!");
                handleError(PreferencesManager.getInstance().getContext().getString(R.string.voipcalls_connection_error));
                return;
            }
        }

        // Сохраняем параметры звонка
        this.isVideoEnabled = isVideo;
        this.signalingClient = sigClient;
        this.targetId = target;
        this.remotePeerId = target;
        this.currentCallId = callId;
        this.isCallActive.set(true);
        this.callStartTime = System.currentTimeMillis();

        // Запускаем мониторинг
        ensureExecutorsAlive();
        // ICE gets 60 s to connect before handleIceTimeout acts.
        mainHandler.postDelayed(iceTimeoutRunnable, 60000);
        startCandidateMonitoring();
        // Запускаем все в signalingExecutor
        signalingExecutor.execute(() -> {
            synchronized (peerConnectionLock) {
                if (peerConnection == null) {
                    ChatAPI.loga("❌ PeerConnection is null!");
                    handleError(PreferencesManager.getInstance().getContext().getString(R.string.voipcalls_connection_error));
                    return;
                }
            }

            try {
                createAudioTrack();
                createVideoTrackOnly();
                addTracksToPeerConnection();

                MediaConstraints sdpConstraints = new MediaConstraints();
                sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", isVideo ? "true" : "false"));

                synchronized (peerConnectionLock) {
                    if (peerConnection == null) {
                        handleError("PeerConnection became null");
                        return;
                    }

                    peerConnection.createOffer(new SimpleSdpObserver() {
                        @Override
                        public void onCreateSuccess(SessionDescription sdp) {
                            // The offer is held here until the delayed send, which clears it.
                            pendingSessionOffer = sdp;
                            ChatAPI.loga("📦 Offer created, waiting for relay candidates...");

                            peerConnection.setLocalDescription(new SimpleSdpObserver() {
                                @Override
                                public void onSetSuccess() {
                                    ChatAPI.loga("🎯 Local description set, ICE gathering started");
                                    // Через 500ms отправляем offer с relay candidates
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                        sendOfferWithRelayCandidates();
                                    }, 500);
                                }
                            }, sdp);
                        }
                    }, sdpConstraints);
                }
            } catch (Exception e) {
                handleError("startCall error: " + e.getMessage());
            }
        });
    }

    /**
     * This is a no-op when the offer was already sent or there is no signaling client. Setting
     * isOfferSent makes relay candidates gathered afterwards go out one by one instead of being
     * buffered.
     */
    private void sendOfferWithRelayCandidates() {
        if (pendingSessionOffer != null && signalingClient != null) {
            ChatAPI.loga("📤 Sending offer with " + pendingRelayCandidates.size() + " relay candidates");
            signalingClient.sendOffer(targetId, currentCallId, pendingSessionOffer.description,
                    pendingRelayCandidates, isVideoEnabled);
            isOfferSent = true;
            pendingSessionOffer = null;
        }
    }
    // 2. Входящий звонок
    public void acceptCall(boolean isVideo, String offerSdp, voipcalls_SignalingClient sigClient, int target, String callId) {
        ChatAPI.loga("📞 acceptCall: target=" + target + ", callId=" + callId);

        // Candidates still being queued on the signaling thread are waited for, so none lands
        // between the copy and the reset
        try { signalingExecutor.submit(() -> { }).get(1, TimeUnit.SECONDS); } catch (Exception ignored) { }
        // Кандидаты, пришедшие до принятия звонка, переживают сброс
        List<IceCandidate> savedCandidates = new ArrayList<>(pendingRemoteCandidates);
        resetForNewCall();
        if (!savedCandidates.isEmpty()) {
            pendingRemoteCandidates.addAll(savedCandidates);
            ChatAPI.loga("✅ Restored " + savedCandidates.size() + " pending candidates after reset");
        }

        // Для входящих звонков ждём инициализацию не дольше 5 секунд
        if (!waitForInitialization(5000)) {
            ChatAPI.loga("❌ WebRTCManager not initialized after timeout");
            handleError("Initialization timeout");
            return;
        }

        // Сохраняем параметры звонка
        this.isVideoEnabled = isVideo;
        this.signalingClient = sigClient;
        this.targetId = target;
        this.remotePeerId = target;
        this.currentCallId = callId;
        this.isCallActive.set(true);
        this.callStartTime = System.currentTimeMillis();
        // The callee sends no offer: its relay candidates go out as they are gathered
        this.isOfferSent = true;

        // Запускаем мониторинг
        ensureExecutorsAlive();
        mainHandler.postDelayed(iceTimeoutRunnable, 60000);
        startCandidateMonitoring();

        // Запускаем проверку кандидатов через 5 и 15 секунд
        mainHandler.postDelayed(() -> checkReceivedCandidates(), 5000);
        mainHandler.postDelayed(() -> checkReceivedCandidates(), 15000);

        signalingExecutor.execute(() -> {
            synchronized (peerConnectionLock) {
                if (peerConnection == null) {
                    ChatAPI.loga("❌ PeerConnection is null in acceptCall!");
                    handleError(PreferencesManager.getInstance().getContext().getString(R.string.voipcalls_connection_error));
                    return;
                }
            }

            try {
                // An empty offer ends the call through handleError.
                if (offerSdp == null || offerSdp.isEmpty()) {
                    ChatAPI.loga("❌ Offer SDP is null or empty!");
                    handleError("Invalid offer");
                    return;
                }

                PeerConnection.SignalingState state;
                synchronized (peerConnectionLock) {
                    state = peerConnection.signalingState();
                }
                ChatAPI.loga("📶 Current signaling state before setRemoteDescription: " + state);

                // A PeerConnection that is not STABLE cannot take a new offer, so it is disposed
                // and rebuilt. The tracks are created after this so they attach to the new one.
                if (state != PeerConnection.SignalingState.STABLE) {
                    ChatAPI.loga("⚠️ Wrong state for accepting call: " + state + ", attempting recovery...");
                    synchronized (peerConnectionLock) {
                        peerConnection.dispose();
                    }
                    createEmptyPeerConnection();

                    synchronized (peerConnectionLock) {
                        if (peerConnection == null) {
                            ChatAPI.loga("❌ Failed to recreate PeerConnection");
                            handleError("Failed to initialize connection");
                            return;
                        }
                    }
                }

                createAudioTrack();
                createVideoTrackOnly();
                addTracksToPeerConnection();

                SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, offerSdp);
                ChatAPI.loga("🔄 Setting remote description (OFFER)...");

                trySetRemoteDescriptionWithRetry(offer, 1, isVideo, target, callId);

                // Drains the queue 2 s later if setting the remote description has not done so
                // yet.
                mainHandler.postDelayed(() -> {
                    if (!pendingRemoteCandidates.isEmpty() && !isPendingCandidatesProcessed.get()) {
                        ChatAPI.loga("🔄 Retry processing pending candidates after delay");
                        processPendingCandidates();
                    }
                }, 2000);

            } catch (Exception e) {
                ChatAPI.loga("❌ Exception in acceptCall: " + e.getMessage());
                handleError("acceptCall error: " + e.getMessage());
            }
        });
    }

    /**
     * Tries to set the remote offer at most 3 times, 500 ms apart; for example, attempts run at
     * about 0 s, 0.5 s and 1.0 s. Retries are posted to the main thread, not to the signaling
     * executor. After the third failure the call ends only if no remote track has arrived yet.
     */
    private void trySetRemoteDescriptionWithRetry(SessionDescription offer, int attempt, boolean isVideo, int target, String callId) {
        synchronized (peerConnectionLock) {
            if (peerConnection == null) {
                handleError("PeerConnection became null");
                return;
            }

            peerConnection.setRemoteDescription(new SimpleSdpObserver() {
                @Override
                public void onSetSuccess() {
                    ChatAPI.loga("✅ Remote description set successfully on attempt " + attempt);
                    // The flag is set before the queue is drained, so candidates arriving from now
                    // on are added directly instead of being queued.
                    isRemoteDescriptionSet.set(true);
                    processPendingCandidates();

                    MediaConstraints constraints = new MediaConstraints();
                    constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                    constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", isVideo ? "true" : "false"));

                    ChatAPI.loga("🔄 Creating answer...");
                    peerConnection.createAnswer(new SimpleSdpObserver() {
                        @Override
                        public void onCreateSuccess(SessionDescription answer) {
                            ChatAPI.loga("✅ Answer created, setting local description...");
                            peerConnection.setLocalDescription(new SimpleSdpObserver() {
                                @Override
                                public void onSetSuccess() {
                                    ChatAPI.loga("✅ Local description set successfully (ANSWER)");
                                    ChatAPI.loga("📤 Sending answer to peer: " + target);
                                    // The answer is sent only after it is applied locally. It uses
                                    // the target and callId captured when the call was accepted.
                                    signalingClient.sendAnswer(target, callId, answer.description);
                                    ChatAPI.loga("⏳ Waiting for ICE candidates and connection...");
                                }

                                @Override
                                public void onSetFailure(String error) {
                                    ChatAPI.loga("❌ Failed to set local description: " + error);
                                    handleError("Local description set failure: " + error);
                                }
                            }, answer);
                        }

                        @Override
                        public void onCreateFailure(String error) {
                            ChatAPI.loga("❌ Failed to create answer: " + error);
                            handleError("Answer creation failure: " + error);
                        }
                    }, constraints);
                }

                @Override
                public void onSetFailure(String error) {
                    ChatAPI.loga("❌ Attempt " + attempt + " failed to set remote description: " + error);
                    if (attempt < 3) {
                        ChatAPI.loga("🔄 Retrying setRemoteDescription in 500ms... (attempt " + (attempt + 1) + ")");
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            trySetRemoteDescriptionWithRetry(offer, attempt + 1, isVideo, target, callId);
                        }, 500);
                    } else {
                        ChatAPI.loga("❌ All 3 attempts failed to set remote description");
                        if (!isRemoteStreamAddedAlready.get()) {
                            handleError("Remote description set failure after 3 attempts");
                        }
                    }
                }
            }, offer);
        }
    }

    /**
     * Runs once per call. An empty queue still marks the work as done. A candidate that throws is
     * logged and the rest are still added. Later calls return at once, and addIceCandidate then
     * adds new candidates directly.
     */
    private void processPendingCandidates() {
        if (isPendingCandidatesProcessed.get()) return;
        if (pendingRemoteCandidates.isEmpty()) {
            isPendingCandidatesProcessed.set(true);
            return;
        }

        for (IceCandidate c : pendingRemoteCandidates) {
            try {
                peerConnection.addIceCandidate(c);
            } catch (Exception e) {
                // Ошибки только логируем
                ChatAPI.loga("Failed: " + e.getMessage());
            }
        }

        pendingRemoteCandidates.clear();
        isPendingCandidatesProcessed.set(true);
    }

    // До установки remote description кандидаты копятся в очереди
    public void addIceCandidate(String sdp, String sdpMid, int index) {
        ChatAPI.loga("❄️ Adding remote ICE candidate");

        // Runs on the signaling executor, so the queue-or-add decision is ordered with the start
        // and accept tasks queued there. A candidate is queued while there is no PeerConnection or
        // no remote description. A failed add is logged and not retried.
        signalingExecutor.execute(() -> {
            if (peerConnection == null) {
                ChatAPI.loga("PeerConnection null, saving for later");
                pendingRemoteCandidates.add(new IceCandidate(sdpMid, index, sdp));
                return;
            }

            if (!isRemoteDescriptionSet.get()) {
                ChatAPI.loga("Remote description not ready, saving for later");
                pendingRemoteCandidates.add(new IceCandidate(sdpMid, index, sdp));
                return;
            }

            try {
                peerConnection.addIceCandidate(new IceCandidate(sdpMid, index, sdp));
                ChatAPI.loga("✅ ICE candidate added");
            } catch (Exception e) {
                ChatAPI.loga("❌ Failed: " + e.getMessage());
            }
        });
    }

    // ✅ Сохранить кандидата для обработки позже
    private void saveCandidateForLater(String sdp, String sdpMid, int sdpMLineIndex) {
        try {
            IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
            pendingRemoteCandidates.add(candidate);
            ChatAPI.loga("📦 Candidate saved for later. Total pending: " + pendingRemoteCandidates.size());
        } catch (Exception e) {
            ChatAPI.loga("❌ Failed to save candidate: " + e.getMessage());
        }
    }

    // ✅ Логировать добавление кандидата
    private void logCandidateAdded(IceCandidate candidate, boolean fromQueue) {
        String candidateType = "UNKNOWN";

        if (candidate.sdp.contains("typ host")) {
            candidateType = "HOST";
            hasHostCandidate = true;
        } else if (candidate.sdp.contains("typ srflx")) {
            candidateType = "SRFLX";
            hasSrflxCandidate = true;
        } else if (candidate.sdp.contains("typ relay")) {
            candidateType = "RELAY";
            hasRelayCandidate = true;
        }

        candidateCount++;

        ChatAPI.loga("✅✅✅ КАНДИДАТ УСПЕШНО ДОБАВЛЕН" + (fromQueue ? " (from queue)" : "") + "!");
        ChatAPI.loga("   • Тип кандидата: " + candidateType);
        ChatAPI.loga("   • Всего добавлено кандидатов: " + candidateCount);
    }

    // ✅ Проверить полученных кандидатов (для отладки)
    private void checkReceivedCandidates() {
        ChatAPI.loga("📊 СТАТИСТИКА ПОЛУЧЕННЫХ КАНДИДАТОВ:");
        ChatAPI.loga("   • Всего кандидатов: " + candidateCount);
        ChatAPI.loga("   • В очереди ожидания: " + pendingRemoteCandidates.size());
        ChatAPI.loga("   • HOST кандидаты: " + (hasHostCandidate ? "✅" : "❌"));
        ChatAPI.loga("   • SRFLX кандидаты: " + (hasSrflxCandidate ? "✅" : "❌"));
        ChatAPI.loga("   • RELAY кандидаты: " + (hasRelayCandidate ? "✅" : "❌"));
    }

    /**
     * Clears per-call state only. It leaves the PeerConnection, tracks, factory and isDestroyed
     * untouched. The early-candidate queue is emptied too, which is why acceptCall saves and
     * restores it around this call.
     */
    public void resetForNewCall() {
        ChatAPI.loga("🔄 RESETTING WebRTCManager for new call");

        // 1. Сброс аудио (AudioDeviceModule остаётся для переиспользования)
        if (voipAudioManager != null) {
            voipAudioManager.stopAudio();
        }

        // 2. Сброс ВСЕХ статусов
        isIceConnectedAlready.set(false);
        isRemoteStreamAddedAlready.set(false);
        isIceFailed.set(false);
        isRemoteDescriptionSet.set(false);
        isPendingCandidatesProcessed.set(false);

        // 3. Полная очистка трекеров кандидатов
        candidateCount = 0;
        hasRelayCandidate = false;
        hasSrflxCandidate = false;
        hasHostCandidate = false;

        pendingRelayCandidates.clear();
        pendingSessionOffer = null;
        isOfferSent = false;

        pendingRemoteCandidates.clear();
        stopCandidateMonitoring();
        // Removing the shared runnable keeps a timeout left over from the previous call from
        // firing into this one.
        mainHandler.removeCallbacks(iceTimeoutRunnable);

        // 4. Сброс состояния для нового звонка
        stopCallTimer();
        stopStatsMonitoring(); // ⭐ Останавливаем мониторинг статистики

        ChatAPI.loga("✅ WebRTCManager reset complete. Ready for new call.");
    }

    // 3. Треки
    private void createAudioTrack() {
        MediaConstraints constraints = new MediaConstraints();

        // Включаем все доступные фильтры для чистоты звука
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googDAEchoCancellation", "true"));

        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl2", "true"));

        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression2", "true"));

        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googTypingNoiseDetection", "true"));

        // Дополнительный эхоподавитель
        constraints.optional.add(new MediaConstraints.KeyValuePair("internal_echo_canceller", "true"));

        if (audioSource != null) audioSource.dispose();
        audioSource = peerConnectionFactory.createAudioSource(constraints);
        audioTrack = peerConnectionFactory.createAudioTrack("audio_track_id", audioSource);

        if(audioTrack != null) {
            audioTrack.setEnabled(true);
        }

        // Привязка к менеджеру
        if (voipAudioManager != null) {
            voipAudioManager.setAudioTrack(audioTrack);
        }

        ChatAPI.loga("✅ Audio track creation COMPLETE");
    }


    public void restoreAudioIfNeeded() {
        if (voipAudioManager != null) {
            voipAudioManager.forceRestoreAudio();
        }
    }
    /**
     * When isRenegotiation is set, it builds a fresh source, capturer and track at 1280x720 with a
     * 1500 kbps cap. Otherwise it reuses existing objects at 960x540 with 1000 kbps, or 1920x1080
     * with 5000 kbps. It is skipped when video is off and this is not renegotiation. Without a
     * camera it returns before any track exists.
     */
    private void createVideoTrack(boolean isRenegotiation, boolean shouldStartCaptureAndRenegotiate) {
        if (peerConnectionFactory == null) {
            ChatAPI.loga("❌ PeerConnectionFactory is null, cannot create video track");
            return;
        }

        if (!isVideoEnabled && !isRenegotiation) {
            ChatAPI.loga("🎥 Video disabled, skipping video track creation");
            return;
        }

        int width = isRenegotiation ? 1280 : (isHighQualitySelected ? 1920 : 960);
        int height = isRenegotiation ? 720 : (isHighQualitySelected ? 1080 : 540);

        if (isRenegotiation || (videoSource == null)) {
            if (videoSource != null && isRenegotiation) {
                videoSource.dispose();
            }
            videoSource = peerConnectionFactory.createVideoSource(false);
        }
        // Frames are scaled or cropped to width x height at up to 30 fps, whatever the camera
        // delivers.
        videoSource.adaptOutputFormat(width, height, 30);
        ChatAPI.loga("📺 VideoSource adaptation set to: " + width + "x" + height);

        if (isRenegotiation || (videoCapturer == null)) {
            if (videoCapturer != null && isRenegotiation) {
                try {
                    videoCapturer.stopCapture();
                    videoCapturer.dispose();
                } catch (Exception e) { ChatAPI.loga("⚠️ Error stopping old capturer: " + e.getMessage()); }
                videoCapturer = null;
            }

            videoCapturer = createVideoCapturer(context);
            if (videoCapturer == null) {
                ChatAPI.loga("❌ Failed to create video capturer");
                return;
            }

            // Must run before capture starts, so the first preview is mirrored correctly.
            detectCurrentCameraType();
            // Created once and reused. It is disposed in internalCleanup.
            if (surfaceTextureHelper == null) {
                surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", getEglContext());
            }
            videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
            ChatAPI.loga("✅ VideoCapturer initialized");
        }

        if (isRenegotiation || (localVideoTrack == null)) {
            localVideoTrack = peerConnectionFactory.createVideoTrack("video_track_id", videoSource);
        }

        try {
            ChatAPI.loga("🚀 Starting capture: " + width + "x" + height + " @ 30fps");
            videoCapturer.startCapture(width, height, 30);
            localVideoTrack.setEnabled(true);

            addVideoTrackToPeerConnection();

            applyBitrateLimits(isRenegotiation ? 1500 : (isHighQualitySelected ? 5000 : 1000));

            // The sink is removed first, so a repeated activation does not attach it twice.
            mainHandler.post(() -> {
                if (localRenderer != null && localVideoTrack != null) {
                    localVideoTrack.removeSink(localRenderer);
                    localVideoTrack.addSink(localRenderer);
                    applyMirroringIfNeeded();
                }
                if (callback != null) {
                    callback.onLocalStreamAdded();
                }
            });
            // The offer is posted to the main thread, after the track has been attached to the
            // sender.
            if (shouldStartCaptureAndRenegotiate && peerConnection != null && isCallActive.get()) {
                ChatAPI.loga("🔄 Initiating renegotiation after video track creation");
                mainHandler.post(this::createOfferForRenegotiation);
            }

        } catch (Exception e) {
            ChatAPI.loga("❌ Error during video track activation: " + e.getMessage());
        }
    }

    private void createVideoTrackOnly() {
        createVideoTrack(false, false);
    }

    private void createVideoTrackForRenegotiation() {
        // Полное пересоздание при включении видео во время звонка
        createVideoTrack(true, true);
    }

    // Зеркалим локальное превью только для фронтальной камеры
    public void applyMirroringIfNeeded() {
        if (localRenderer != null) {
            localRenderer.setMirror(isUsingFrontCamera);
            ChatAPI.loga("🪞 Mirroring applied: " + (isUsingFrontCamera ? "ON (front camera)" : "OFF (rear camera)"));
        }
    }
    /**
     * Audio is added only when no audio transceiver exists, so a reused PeerConnection does not
     * gain a second audio sender. Video is added only when enabled and a capturer exists.
     */
    private void addTracksToPeerConnection() {
        synchronized (peerConnectionLock) {
            if (peerConnection == null) return;
        }

        // Audio
        if (audioTrack != null) {
            boolean hasAudio = false;
            synchronized (peerConnectionLock) {
                for (RtpTransceiver t : peerConnection.getTransceivers()) {
                    if (t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
                        hasAudio = true;
                        break;
                    }
                }
            }
            if (!hasAudio) {
                RtpSender s;
                synchronized (peerConnectionLock) {
                    s = peerConnection.addTrack(audioTrack, Collections.singletonList("audio_stream"));
                }
                if (s != null) ChatAPI.loga("✅ Audio track added to PeerConnection");
            }
            audioTrack.setEnabled(true);
        }

        // Video
        if (isVideoEnabled && localVideoTrack != null && videoCapturer != null) {
            addVideoTrackToPeerConnection();
        }
    }

    /**
     * Silently returns without a PeerConnection. Failures are only logged by the base observer.
     */
    public void setRemoteDescription(SessionDescription.Type type, String sdp) {
        if (peerConnection == null) return;
        signalingExecutor.execute(() -> {
            SessionDescription sdpDesc = new SessionDescription(type, sdp);
            synchronized (peerConnectionLock) {
                peerConnection.setRemoteDescription(new SimpleSdpObserver() {
                    @Override public void onSetSuccess() {
                        ChatAPI.loga("✅ Remote description set: " + type);
                        isRemoteDescriptionSet.set(true);
                        processPendingCandidates();
                    }
                }, sdpDesc);
            }
        });
    }

    /**
     * Does nothing when the state is unchanged. While a renegotiation is in progress, the call is
     * retried every 500 ms on the main thread. The remote side and the UI are told the new state.
     */
    public void toggleVideo(boolean enabled) {
        ChatAPI.loga("🎥 toggleVideo: " + enabled);

        if (isVideoEnabled == enabled) {
            ChatAPI.loga("ℹ️ Video state already " + enabled + ", skipping");
            return;
        }

        if (isRenegotiationInProgress.getAndSet(true)) {
            ChatAPI.loga("⚠️ Renegotiation already in progress, scheduling after completion");
            new Handler(Looper.getMainLooper()).postDelayed(() -> toggleVideo(enabled), 500);
            return;
        }

        this.isVideoEnabled = enabled;

        if (enabled) {
            if (localVideoTrack == null) {
                ChatAPI.loga("⚠️ localVideoTrack is null, creating from camera...");
                // The first enable during a call builds the whole video pipeline, and
                // createVideoTrack posts the offer. The flag is cleared right away, so that offer
                // runs without holding it.
                createVideoTrackForRenegotiation();
                resetRenegotiationFlag();
                if (signalingClient != null && isCallActive.get()) {
                    signalingExecutor.execute(() -> signalingClient.sendVideoStatus(targetId, currentCallId, true));
                }
                if (callback != null) mainHandler.post(() -> callback.onVideoStateChanged(true));
                return;
            }

            localVideoTrack.setEnabled(true);
            if (videoCapturer != null) videoCapturer.startCapture(1280, 720, 30);
            if (localRenderer != null) {
                localVideoTrack.addSink(localRenderer);
                applyMirroringIfNeeded();
            }
        } else {
            // Disabling keeps the track on its sender. It only disables the track and stops
            // capture.
            if (localVideoTrack != null) {
                localVideoTrack.setEnabled(false);
            }
            if (videoCapturer != null) {
                try { videoCapturer.stopCapture(); } catch (Exception e) { ChatAPI.loga("⚠️ stopCapture error: " + e.getMessage()); }
            }
        }

        if (peerConnection != null && isCallActive.get()) {
            createOfferForRenegotiation();
        } else {
            resetRenegotiationFlag();
        }

        if (signalingClient != null && isCallActive.get()) {
            signalingExecutor.execute(() -> signalingClient.sendVideoStatus(targetId, currentCallId, enabled));
        }

        if (callback != null) mainHandler.post(() -> callback.onVideoStateChanged(enabled));
    }

    /**
     * Applies a remote offer and answers it. For renegotiation, failures are only logged; for a
     * first offer, they end the call. The answer always offers to receive video.
     */
    public void handleRemoteOffer(String sdp, boolean isRenegotiation) {
        if (peerConnection == null) {
            ChatAPI.loga("❌ handleRemoteOffer: PeerConnection is null");
            return;
        }

        signalingExecutor.execute(() -> {
            PeerConnection.SignalingState state;
            synchronized(peerConnectionLock) {
                state = peerConnection.signalingState();
            }
            ChatAPI.loga("📶 Current signaling state: " + state);

            // Both sides are offering at once. The 500 ms sleep blocks the signaling thread, and
            // the remote offer is then applied whatever the state is.
            if (isRenegotiation && state == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                ChatAPI.loga("⚠️ Both sides tried to renegotiate simultaneously - deferring");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }

            SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp);

            synchronized(peerConnectionLock) {
                peerConnection.setRemoteDescription(new SimpleSdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        ChatAPI.loga("✅ Remote description set. Creating answer...");
                        if (isRenegotiation) {
                            resetRenegotiationFlag();
                            stopRenegotiationTimeout();
                        }

                        MediaConstraints mediaConstraints = new MediaConstraints();
                        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

                        peerConnection.createAnswer(new SimpleSdpObserver() {
                            @Override
                            public void onCreateSuccess(SessionDescription answer) {
                                ChatAPI.loga("✅ Answer created");
                                peerConnection.setLocalDescription(new SimpleSdpObserver() {
                                    @Override
                                    public void onSetSuccess() {
                                        ChatAPI.loga("✅ Local description set");
                                        if (signalingClient != null) {
                                            signalingClient.sendAnswer(targetId, currentCallId, answer.description);
                                        }
                                        resetRenegotiationFlag();
                                    }
                                    @Override public void onSetFailure(String error) {
                                        ChatAPI.loga("❌ Failed to set local description: " + error);
                                        resetRenegotiationFlag();
                                        if (!isRenegotiation) {
                                            handleError("Local description set failure: " + error);
                                        }
                                    }
                                }, answer);
                            }
                            @Override public void onCreateFailure(String error) {
                                ChatAPI.loga("❌ Failed to create answer: " + error);
                                resetRenegotiationFlag();
                                if (!isRenegotiation) {
                                    handleError("Answer creation failure: " + error);
                                }
                            }
                        }, mediaConstraints);
                    }
                    @Override
                    public void onSetFailure(String error) {
                        ChatAPI.loga("❌ SetRemoteDescription failed: " + error);
                        resetRenegotiationFlag();
                        stopRenegotiationTimeout();
                        if (!isRenegotiation) {
                            handleError("Remote description set failure: " + error);
                        }
                    }
                }, offer);
            }
        });
    }
    /**
     * Uses Camera2 where supported, otherwise Camera1 with byte-buffer capture. It prefers any
     * front camera, then any other. It returns null when nothing can be opened.
     */
    private VideoCapturer createVideoCapturer(Context context) {
        CameraEnumerator enumerator = Camera2Enumerator.isSupported(context) ? new Camera2Enumerator(context) : new Camera1Enumerator(false);
        // Сначала пробуем фронталку
        for (String name : enumerator.getDeviceNames()) {
            if (enumerator.isFrontFacing(name)) {
                VideoCapturer c = enumerator.createCapturer(name, null);
                if (c != null) return c;
            }
        }
        // Потом заднюю если фронтальной нет
        for (String name : enumerator.getDeviceNames()) {
            if (!enumerator.isFrontFacing(name)) {
                VideoCapturer c = enumerator.createCapturer(name, null);
                if (c != null) return c;
            }
        }
        return null;
    }
    /**
     * Определяем тип текущей камеры (фронтальная/задняя) после создания capturer
     */
    private void detectCurrentCameraType() {
        if (videoCapturer == null || context == null) {
            ChatAPI.loga("📷 Cannot detect camera type");
            return;
        }

        try {
            CameraEnumerator enumerator = Camera2Enumerator.isSupported(context)
                    ? new Camera2Enumerator(context)
                    : new Camera1Enumerator(false);

            // Ищем фронтальную камеру
            for (String name : enumerator.getDeviceNames()) {
                if (enumerator.isFrontFacing(name)) {
                    isUsingFrontCamera = true;
                    ChatAPI.loga("📷 Front camera detected and selected: " + name);
                    return;
                }
            }

            // Если фронтальной нет - задняя
            isUsingFrontCamera = false;
            ChatAPI.loga("📷 No front camera found, using rear camera");

        } catch (Exception e) {
            ChatAPI.loga("⚠️ Error detecting camera type: " + e.getMessage());
        }
    }
    /**
     * Needs an active call, a PeerConnection and a connected signaling client; otherwise the
     * renegotiation flag is cleared. IceRestart false keeps the existing transport. If creating
     * the offer fails, ICE is restarted instead.
     */
    private void createOfferForRenegotiation() {
        ChatAPI.loga("🔄 Creating renegotiation offer...");

        if (!isCallActive.get() || peerConnection == null) {
            ChatAPI.loga("⚠️ Cannot renegotiate: call not active or peerConnection null");
            resetRenegotiationFlag();
            return;
        }

        if (signalingClient == null || !signalingClient.isConnected()) {
            ChatAPI.loga("⚠️ Cannot renegotiate: signaling not connected");
            resetRenegotiationFlag();
            return;
        }

        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        constraints.optional.add(new MediaConstraints.KeyValuePair("IceRestart", "false"));

        synchronized(peerConnectionLock) {
            peerConnection.createOffer(new SimpleSdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription offer) {
                    ChatAPI.loga("✅ Renegotiation offer created successfully");
                    peerConnection.setLocalDescription(new SimpleSdpObserver() {
                        @Override
                        public void onSetSuccess() {
                            ChatAPI.loga("✅ Local description set for renegotiation");
                            if (signalingClient != null && signalingClient.isConnected()) {
                                List<Map<String, String>> candidatesCopy = new ArrayList<>(pendingRelayCandidates);
                                signalingClient.sendRenegotiationOffer(
                                        targetId,
                                        currentCallId,
                                        offer.description,
                                        candidatesCopy,
                                        isVideoEnabled
                                );
                                // After the offer is sent, the renegotiation flag stays set until
                                // this 5 s timeout or a handled remote offer clears it;
                                // onRemoteAnswerReceived does not clear it. Until then,
                                // toggleVideo retries every 500 ms.
                                startRenegotiationTimeout();
                            }
                        }
                        @Override
                        public void onSetFailure(String error) {
                            ChatAPI.loga("❌ Failed to set local description for renegotiation: " + error);
                            resetRenegotiationFlag();
                        }
                    }, offer);
                }
                @Override
                public void onCreateFailure(String error) {
                    ChatAPI.loga("❌ Failed to create renegotiation offer: " + error);
                    resetRenegotiationFlag();
                    if (peerConnection != null && isCallActive.get()) {
                        peerConnection.restartIce();
                    }
                }
            }, constraints);
        }
    }
    private void startRenegotiationTimeout() {
        // A previous timeout is cancelled, so only the latest renegotiation is timed.
        stopRenegotiationTimeout();
        renegotiationTimeoutRunnable = () -> {
            if (isRenegotiationInProgress.getAndSet(false)) {
                ChatAPI.loga("⚠️ Renegotiation timeout - resetting flag");
            }
        };
        renegotiationTimeoutHandler.postDelayed(renegotiationTimeoutRunnable, 5000); // 5 секунд таймаут
    }

    private void stopRenegotiationTimeout() {
        if (renegotiationTimeoutRunnable != null) {
            renegotiationTimeoutHandler.removeCallbacks(renegotiationTimeoutRunnable);
            renegotiationTimeoutRunnable = null;
        }
    }

    private void resetRenegotiationFlag() {
        isRenegotiationInProgress.set(false);
        stopRenegotiationTimeout();
    }

    /**
     * This is a no-op once destroyed. It notifies the peer and stops audio, then after 100 ms runs
     * the cleanup on a new thread and the per-call reset on the main thread. Because the cleanup
     * leaves isDestroyed set, startCall and acceptCall refuse to run until init is called again.
     */
    public void endCall() {
        ChatAPI.loga("📞 endCall() — запуск процесса завершения");
        if (isDestroyed.get()) return;

        stopCandidateMonitoring();

        if (signalingClient != null && signalingClient.isConnected()) {
            signalingClient.endCall(remotePeerId, currentCallId);
        }

        if (voipAudioManager != null) {
            voipAudioManager.stopAudio();
        }

        // ⭐ Очистку запускаем с задержкой 100 мс после остановки аудио
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            // ⭐ Выполняем тяжелую очистку в фоновом потоке
            new Thread(() -> {
                try {
                    internalCleanup();

                    // Возвращаемся в UI поток только для сброса данных звонка
                    mainHandler.post(() -> {
                        resetForNewCall();
                    });
                } catch (Exception e) {
                    ChatAPI.loga("⚠️ Ошибка при internalCleanup: " + e.getMessage());
                }
            }).start();
        }, 100);
    }

    public void internalCleanup() {
        ChatAPI.loga("🧹 Безопасная очистка ресурсов...");
        // The manager is marked destroyed first, so observer events that arrive during teardown
        // are ignored. The flag stays set until the next init, so after endCall a new call needs
        // init again.
        isDestroyed.set(true);

        // ⭐⭐⭐ Отвязываем AudioTrack от AudioManager
        if (voipAudioManager != null && audioTrack != null) {
            // Сначала останавливаем аудио
            voipAudioManager.stopAudio();
            // Отвязываем трек
            voipAudioManager.setAudioTrack(null);
        }

        // ⭐⭐⭐ Сбрасываем состояние звонка
        isCallActive.set(false);
        remotePeerId = -1;
        currentCallId = null;
        pendingRemoteCandidates.clear();

        // ⭐ Останавливаем и освобождаем Камеру (Capturer)
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
                videoCapturer.dispose();
            } catch (Exception e) {
                ChatAPI.loga("⚠️ Ошибка стопа камеры: " + e.getMessage());
            }
            videoCapturer = null;
        }

        // ⭐ Закрываем PeerConnection ПОСЛЕ аудио
        synchronized(peerConnectionLock) {
            if (peerConnection != null) {
                try {
                    // The connection is closed before it is disposed. The factory, audio module,
                    // EglBase and sources are kept for the next init.
                    peerConnection.close();
                    peerConnection.dispose();
                    ChatAPI.loga("✅ PeerConnection closed");
                } catch (Exception e) {
                    ChatAPI.loga("⚠️ Ошибка закрытия PC: " + e.getMessage());
                }
                peerConnection = null;
            }
        }

        // ⭐ Очищаем остальные ресурсы
        localVideoTrack = null;
        remoteVideoTrack = null;
        audioTrack = null;

        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }

        ChatAPI.loga("✅ Очистка ресурсов завершена.");
    }
    /**
     * Reuses the first video transceiver's sender, so re-enabling video adds no second video
     * section. Passing true hands disposal of the track to the sender.
     */
    private void addVideoTrackToPeerConnection() {
        if (peerConnection == null || localVideoTrack == null || videoCapturer == null) {
            ChatAPI.loga("⚠️ addVideoTrack: track/capturer not ready, skipping");
            return;
        }

        // Проверяем, есть ли уже video sender
        RtpSender existingVideoSender = null;
        synchronized(peerConnectionLock) {
            if (peerConnection.getTransceivers() != null) {
                for (RtpTransceiver transceiver : peerConnection.getTransceivers()) {
                    if (transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                        existingVideoSender = transceiver.getSender();
                        break;
                    }
                }
            }
        }

        if (existingVideoSender != null) {
            existingVideoSender.setTrack(localVideoTrack, true);
            ChatAPI.loga("✅ Video track updated in existing transceiver");
            return;
        }

        RtpSender sender;
        synchronized(peerConnectionLock) {
            sender = peerConnection.addTrack(localVideoTrack, Collections.singletonList("video_stream"));
        }

        if (sender != null) {
            ChatAPI.loga("✅ Video track added via addTrack, sender=" + sender.id());
        } else {
            ChatAPI.loga("❌ Failed to add video track to PeerConnection");
        }
    }
    private void ensureExecutorsAlive() {
        if (signalingExecutor == null || signalingExecutor.isShutdown()) signalingExecutor = Executors.newSingleThreadExecutor();
        if (cameraExecutor == null || cameraExecutor.isShutdown()) cameraExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Every error is reported on the main thread and then ends the call. Like endCall, this leaves
     * the manager destroyed until the next init.
     */
    private void handleError(String error) {
        ChatAPI.loga("❌ WebRTC Error: " + error);
        mainHandler.post(() -> {
            if(callback != null) callback.onCallError(error);
            endCall();
        });
    }

    private void checkIceCandidatePairs() {
        if (peerConnection == null) return;

        peerConnection.getStats(this::checkStatsForPairs);
    }

    private void checkStatsForPairs(RTCStatsReport report) {
        int activePairs = 0;
        for (RTCStats stats : report.getStatsMap().values()) {
            if ("candidate-pair".equals(stats.getType())) activePairs++;
        }

        if (activePairs == 0 && isCallActive.get() && !isIceConnectedAlready.get()) {
            ChatAPI.loga("⚠️ No active candidate pairs found yet");
        }
    }

    /**
     * Logs every candidate pair whose state equals the given string, together with its local and
     * remote candidate types.
     */
    private void logSelectedIceCandidatePair(String state) {
        if (peerConnection == null) {
            ChatAPI.loga("❌ Cannot log ICE pair: peerConnection is null");
            return;
        }

        peerConnection.getStats(report -> {
            for (RTCStats stats : report.getStatsMap().values()) {
                if ("candidate-pair".equals(stats.getType())) {
                    String currentState = stats.getMembers().get("state").toString();

                    if (state.equals(currentState)) {
                        String localCandId = stats.getMembers().get("localCandidateId").toString();

                        String remoteCandId = stats.getMembers().get("remoteCandidateId").toString();

                        String localType = "unknown";
                        String remoteType = "unknown";

                        for (RTCStats cand : report.getStatsMap().values()) {
                            if (cand.getId().equals(localCandId) && "local-candidate".equals(cand.getType())) {
                                Object candType = cand.getMembers().get("candidateType");
                                localType = candType != null ? candType.toString() : "unknown";
                            }
                            if (cand.getId().equals(remoteCandId) && "remote-candidate".equals(cand.getType())) {
                                Object candType = cand.getMembers().get("candidateType");
                                remoteType = candType != null ? candType.toString() : "unknown";
                            }
                        }

                        ChatAPI.loga("🎯 SELECTED ICE PAIR (state: " + currentState + "):");
                        ChatAPI.loga("   Local: " + localType);
                        ChatAPI.loga("   Remote: " + remoteType);

                        Object priority = stats.getMembers().get("priority");
                        ChatAPI.loga("   Priority: " + priority);
                    }
                }
            }
        });
    }
    /**
     * At 60 s without ICE, what happens depends on whether a remote track was seen. If it was, ICE
     * is restarted and given 30 s more, so the call ends about 90 s after it started. If not, the
     * call ends at once.
     */
    private void handleIceTimeout() {
        if (isCallActive.get() && !isIceConnectedAlready.get() && !isDestroyed.get()) {
            ChatAPI.loga("⚠️⚠️⚠️ ICE CONNECTION TIMEOUT after " + (System.currentTimeMillis() - callStartTime) + "ms!");

            if (isRemoteStreamAddedAlready.get()) {
                ChatAPI.loga("🎯 Remote stream received but ICE not connected - проблема в ICE");
                if (peerConnection != null) {
                    ChatAPI.loga("🔄 Attempting ICE restart...");
                    peerConnection.restartIce();
                    mainHandler.postDelayed(() -> {
                        if (isCallActive.get() && !isIceConnectedAlready.get()) {
                            ChatAPI.loga("❌ ICE restart failed after timeout, ending call");
                            handleError("Connection failed - no response from peer");
                        }
                    }, 30000);
                }
            } else {
                ChatAPI.loga("❌ No remote stream received - проблема в signaling или сети");
                handleError("Connection timeout - no response from peer");
            }
        }
    }
    // 🔥🔥🔥 ТАЙМЕР ЗВОНКА 🔥🔥🔥
    private void startCallTimer() {
        if (isTimerRunning) return;

        callStartTime = System.currentTimeMillis();
        isTimerRunning = true;

        timerHandler.post(timerRunnable);
    }

    private void stopCallTimer() {
        isTimerRunning = false;
        timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * Caps every encoding of each video sender, leaving audio untouched. For example, 1000 kbps
     * sets 1,000,000 bps. The latest call wins. It does nothing if there is no PeerConnection when
     * called.
     */
    private void applyBitrateLimits(int targetKbps) {
        if (peerConnection == null) return;

        signalingExecutor.execute(() -> {
            for (RtpSender sender : peerConnection.getSenders()) {
                if (sender.track() != null && sender.track().kind().equals("video")) {
                    RtpParameters parameters = sender.getParameters();
                    for (RtpParameters.Encoding encoding : parameters.encodings) {
                        // 1 kbps = 1000 bps
                        encoding.maxBitrateBps = targetKbps * 1000;
                    }
                    sender.setParameters(parameters);
                }
            }
            ChatAPI.loga("📡 Network bitrate limit set to: " + targetKbps + " kbps");
        });
    }
    /**
     * The choice is stored even without a capturer, so the next track creation uses it. A live
     * change runs on the camera executor with a 2500 or 1000 kbps cap.
     */
    public void setVideoQuality(boolean isHighQuality) {
        this.isHighQualitySelected = isHighQuality;
        if (videoCapturer == null || videoSource == null) return;

        int width = isHighQuality ? 1920 : 960;
        int height = isHighQuality ? 1080 : 540;

        cameraExecutor.execute(() -> {
            try {
                videoCapturer.changeCaptureFormat(width, height, 30);
                videoSource.adaptOutputFormat(width, height, 30);
                applyBitrateLimits(isHighQuality ? 2500 : 1000);
                ChatAPI.loga("📺 Quality changed to: " + width + "x" + height);
            } catch (Exception e) {
                ChatAPI.loga("❌ Error changing quality: " + e.getMessage());
            }
        });
    }
    // Геттеры
    public int getRemotePeerId() { return remotePeerId; }
    public long getCallStartTime() { return callStartTime; }
    public boolean isVideoCall() { return isVideoEnabled; }

    /**
     * Caller side. This runs on the caller's thread, not on the signaling executor. A failure ends
     * the call, even during renegotiation. On success, queued candidates are drained.
     */
    public void onRemoteAnswerReceived(String sdp) {
        ChatAPI.loga("🔥🔥🔥 REMOTE ANSWER RECEIVED FROM SERVER 🔥🔥🔥");

        if (sdp == null || sdp.isEmpty()) {
            ChatAPI.loga("❌ CRITICAL: Answer is null or empty!");
            return;
        }

        if (peerConnection == null) {
            ChatAPI.loga("❌ CRITICAL: PeerConnection is NULL!");
            return;
        }

        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
        synchronized(peerConnectionLock) {
            peerConnection.setRemoteDescription(new SimpleSdpObserver() {
                @Override
                public void onSetSuccess() {
                    ChatAPI.loga("✅✅✅ Remote ANSWER set successfully!");
                    isRemoteDescriptionSet.set(true);
                    processPendingCandidates();
                }

                @Override
                public void onSetFailure(String error) {
                    ChatAPI.loga("❌ Failed to set remote ANSWER: " + error);
                    handleError("Remote description set failure: " + error);
                }
            }, answer);
        }
    }
    /**
     * Активация точного сбора данных статистики звонка
     */
    public void startStatsMonitoring() {
        if (isStatsMonitoringActive) return;

        ChatAPI.loga("📊 Starting Stats Monitoring...");
        isStatsMonitoringActive = true;
        lastTimestamp = 0;

        statsHandler.postDelayed(statsRunnable, 2000);
    }

    /**
     * Прекращает сбор статистики
     */
    public void stopStatsMonitoring() {
        ChatAPI.loga("📊 Stopping Stats Monitoring");
        isStatsMonitoringActive = false;
        statsHandler.removeCallbacks(statsRunnable);
    }

    // Периодически (до 10 раз, каждые 2 с) логирует состояние PeerConnection, пока ICE не подключён
    private void startCandidateMonitoring() {
        stopCandidateMonitoring();

        monitorRunnable = new Runnable() {
            // The count belongs to each runnable instance, so a restart begins again at 0. The
            // first check runs immediately, giving 10 checks over about 18 s.
            int checkCount = 0;

            @Override
            public void run() {
                if (!isCallActive.get() || isIceConnectedAlready.get() || isDestroyed.get()) {
                    return;
                }

                checkCount++;
                ChatAPI.loga("🔍 Candidate Monitor #" + checkCount);

                verifyPeerConnectionIntegrity();

                if (checkCount < 10) {
                    monitorHandler.postDelayed(this, 2000);
                }
            }
        };

        monitorHandler.post(monitorRunnable);
    }

    private void stopCandidateMonitoring() {
        if (monitorRunnable != null) {
            monitorHandler.removeCallbacks(monitorRunnable);
            monitorRunnable = null;
        }
    }
    private void verifyPeerConnectionIntegrity() {
        synchronized(peerConnectionLock) {
            if (peerConnection == null) {
                ChatAPI.loga("❌❌❌ PeerConnection is NULL!");
                return;
            }

            ChatAPI.loga("🔍 PeerConnection state:");
            ChatAPI.loga("   • Signaling: " + peerConnection.signalingState());
            ChatAPI.loga("   • ICE Connection: " + peerConnection.iceConnectionState());
            ChatAPI.loga("   • ICE Gathering: " + peerConnection.iceGatheringState());
        }
    }
    // 🔥 Полное освобождение фабрики и связанных ресурсов
    public void releaseManager() {
        ChatAPI.loga("🚩 Full Release of WebRTCManager resources requested...");
        isDestroyed.set(true);

        if (signalingExecutor != null && !signalingExecutor.isShutdown()) {
            signalingExecutor.execute(() -> {
                try {
                    // 1. Очищаем ресурсы звонка
                    internalCleanup();

                    // 2. Освобождаем Фабрику PeerConnection
                    if (peerConnectionFactory != null) {
                        peerConnectionFactory.dispose();
                        peerConnectionFactory = null;
                    }

                    // 3. Освобождаем AudioDeviceModule (Hardware Audio)
                    if (audioDeviceModule != null) {
                        audioDeviceModule.release();
                        audioDeviceModule = null;
                    }

                    // 4. Освобождаем OpenGL контекст
                    if (eglBase != null) {
                        eglBase.release();
                        eglBase = null;
                    }
                    // Pairs with the internal tracer enabled in initialize.
                    PeerConnectionFactory.stopInternalTracingCapture();
                    PeerConnectionFactory.shutdownInternalTracer();
                    ChatAPI.loga("🏁 WebRTCManager is fully destroyed");

                } catch (Exception e) {
                    ChatAPI.loga("❌ Error during full release: " + e.getMessage());
                } finally {
                    shutdownExecutors();
                }
            });
        }
    }

    /**
     * Runs from inside a signaling task. shutdown lets that task finish.
     */
    private void shutdownExecutors() {
        if (signalingExecutor != null) {
            signalingExecutor.shutdown();
            signalingExecutor = null;
        }
        if (cameraExecutor != null) {
            cameraExecutor.shutdown();
            cameraExecutor = null;
        }
        ChatAPI.loga("⚙️ Executors shut down");
    }
    /**
     * By default this is a no-op observer. Failures are only logged unless a subclass overrides
     * them, so such a failure does not end the call.
     */
    private static class SimpleSdpObserver implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription s) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String s) { ChatAPI.loga("SDP Error: " + s); }
        @Override public void onSetFailure(String s) { ChatAPI.loga("SDP Error: " + s); }
    }
}
