/*
 * Runs the in-call screen for one voice or video call. It reads the peer and call details from the
 * launching intent, then binds to voipcalls_CallService; only after the connection arrives does it
 * take the service's WebRTC manager to set up renderers, buttons and a callback before starting or
 * accepting the call. An incoming call whose intent has no offer listens for an OFFER_RECEIVED
 * local broadcast, and the call is accepted by whichever of that receiver and startWebRTCCall runs
 * second. The local preview is kept visible above the remote picture by the attach and layout
 * listeners, a repeating guard and the stream callbacks, all writing the same view flags.
 * isCallAlreadyEnded and isActivityDestroyed are the stop flags the posted runnables and callbacks
 * check, and onDestroy sets both before tearing down handlers, receivers, renderers, the service
 * binding and the view binding.
 */
package ui.VoIP;

import VoIP.voipcalls_AudioManager;
import VoIP.voipcalls_HuaweiVideoHelper;
import VoIP.voipcalls_WebRTCManager;

import android.Manifest;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import classes.ChatAPI;
import classes.PreferencesManager;

import com.mitetro.connect.R;
import com.mitetro.connect.databinding.VoipcallsActivityCallBinding;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.webrtc.RendererCommon;

import services.voipcalls_CallService;

import settings.MySet;

public class voipcalls_CallActivity extends AppCompatActivity {

    /**
     * Request code shared by checkPermissionsAndStart and checkAudioPermission, so
     * onRequestPermissionsResult handles both requests alike: an empty result is ignored, any
     * denial finishes the screen and a full grant calls startWebRTCCall.
     */
    private static final int REQUEST_RECORD_AUDIO_CAMERA = 100;
    private VoipcallsActivityCallBinding binding;

    /**
     * Stays null until onServiceConnected copies the service's instance, so each use here checks
     * it first; initWebRTCAndViews swaps in a fresh instance when the service's one reports
     * isDestroyed, and onServiceDisconnected and onDestroy clear it.
     */
    private voipcalls_WebRTCManager webRTCManager;

    private voipcalls_AudioManager voipAudioManager;
    /**
     * Set in onServiceConnected and supplies the signaling client, ringtone manager and call
     * timer; isBound records whether onDestroy still has to unbind.
     */
    private voipcalls_CallService callService;
    private boolean isBound = false;

    /**
     * Receiver for system audio-route broadcasts, created in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver audioDeviceReceiver;

    /**
     * peerId, callId, peerName, isIncoming, isVideoCall and offerSdp come from the launching
     * intent in onCreate; of these only offerSdp changes afterwards, when the offer receiver
     * stores a late offer.
     */
    private int peerId;
    private String callId;
    private String peerName;
    private boolean isIncoming;
    /**
     * Synced from the audio manager after setup and after startAudio; the speaker button itself is
     * drawn from getActiveAudioDevice, not from this flag.
     */
    private boolean isSpeakerOn = false;
    private boolean isMuted = false;
    private boolean isVideoCall;
    /**
     * Local camera state, starting equal to isVideoCall; toggleVideo flips it, and
     * forceShowLocalVideo does nothing while it is false, so the listeners that call it leave a
     * camera the user turned off hidden.
     */
    private boolean isVideoEnabled = false;
    /**
     * Starts at SD; toggleVideoQuality flips it and passes it to the manager.
     */
    private boolean isHdOn = false;
    private String offerSdp;
    private voipcalls_HuaweiVideoHelper huaweiVideoHelper;

    /**
     * Zero means the duration counter has not started; startDurationCounter returns early once it
     * is set, and cleanupDurationCounter resets it to zero.
     */
    private long callStartTime = 0;
    /**
     * Main-looper handler for the one-second duration ticks; cleanupDurationCounter nulls it and
     * startDurationCounter recreates it when needed.
     */
    private Handler durationHandler = new Handler(Looper.getMainLooper());
    private Runnable durationRunnable;

    /**
     * Set by endCall, the remote-end callback, the CALL_ENDED, CALL_REJECTED and CALL_BUSY
     * broadcasts and onDestroy, so the end steps run once; the guard and duration runnables, the
     * layout and attach listeners and forceShowLocalVideo stop acting once it is true.
     * initWebRTCAndViews sets it back to false.
     */
    private boolean isCallAlreadyEnded = false;

    /**
     * Kept in a field so onDestroy can remove the same instance from the view tree observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    /**
     * Used only by the video guard, which lets stopVideoGuard clear all of its messages without
     * touching other work.
     */
    private Handler videoGuardHandler = new Handler(Looper.getMainLooper());
    private Runnable videoGuardRunnable;
    /**
     * compareAndSet on this flag makes guard start and stop idempotent: a second start while it is
     * true returns, and stopVideoGuard returns when it is already false.
     */
    private final AtomicBoolean isVideoGuardActive = new AtomicBoolean(false);
    /**
     * Set first in onDestroy; the offer receiver, avatar callback, startWebRTCCall, toggleVideo
     * and the posted runnables check it because they can run after teardown has begun.
     */
    private final AtomicBoolean isActivityDestroyed = new AtomicBoolean(false);

    /**
     * Bitmap currently shown as the avatar, held so a replacement can recycle the previous one and
     * cleanupAvatar can recycle the last.
     */
    private final AtomicReference<Bitmap> currentAvatarBitmap = new AtomicReference<>();

    /**
     * Non-null only between registerOfferReceiver and unregisterOfferReceiver; both this field and
     * the flag must agree before either method acts.
     */
    private BroadcastReceiver offerReceiver;
    private boolean isOfferReceiverRegistered = false;
    /** Set when startWebRTCCall ran for an incoming call whose offer has not arrived yet. */
    private boolean isWaitingForOffer = false;

    /**
     * Separate request code so a granted Bluetooth permission switches the audio route instead of
     * starting the call.
     */
    private static final int REQUEST_BLUETOOTH_CONNECT = 102;
    private BroadcastReceiver callEventReceiver;
    /**
     * True between the registration in onResume and the unregistration in onPause, so call events
     * are handled only while the screen is resumed.
     */
    private boolean isReceiverRegistered = false;

    /**
     * toggleVideoMenu flips this flag. The auto-hide runnable and the audio selector close the
     * menu only when it is true, because calling toggleVideoMenu on a closed menu would open it.
     */
    private boolean isVideoMenuVisible = false;
    /**
     * Created with the no-argument Handler constructor on the thread that builds the activity;
     * cleanupMenu sets it to null and toggleVideoMenu creates a new one if it is needed again.
     */
    private Handler menuHandler = new Handler();
    /**
     * Posted five seconds after the menu opens; the visibility check keeps it from reopening a
     * menu the user already closed, since closing does not remove this posting.
     */
    private Runnable hideMenuRunnable = () -> {
        if (isVideoMenuVisible) {
            toggleVideoMenu();
        }
    };

    /**
     * Restores the local preview when its view leaves the window during an unfinished video call;
     * the restore is posted to the view's queue so it runs after the detach has finished rather
     * than inside it.
     */
    private View.OnAttachStateChangeListener videoVisibilityListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            ChatAPI.loga("🎥 Local video ATTACHED to window");
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            ChatAPI.loga("🎥 Local video DETACHED from window - ВОССТАНАВЛИВАЕМ!");
            if (isVideoCall && !isCallAlreadyEnded && binding != null && binding.voipcallsLocalVideoView != null) {
                v.post(() -> forceShowLocalVideo());
            }
        }
    };

    /**
     * Binding callbacks that drive setup: initWebRTCAndViews needs the service's manager and
     * signaling client, so no call work starts before onServiceConnected.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the service returning its CallBinder from onBind.
            voipcalls_CallService.CallBinder binder = (voipcalls_CallService.CallBinder) service;
            callService = binder.getService();
            isBound = true;

            // The screen shares the service's manager instance instead of creating its own.
            webRTCManager = callService.webRTCManager;
            ChatAPI.loga("🔗 Service connected. Initializing WebRTC...");
            initWebRTCAndViews();
        }

        // Android calls this when the service's hosting process is lost, not on unbindService;
        // clearing the manager makes later null checks skip call work, and isBound false makes
        // onDestroy skip unbinding.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBound = false;
            webRTCManager = null;
        }
    };

    /**
     * Reads the call parameters, creates the audio manager and video helper, starts listening for
     * a late offer when needed and binds the service; all call and view setup waits for
     * onServiceConnected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding is set to null in onDestroy; the null checks on it elsewhere cover callbacks
        // and posts that arrive after that.
        binding = VoipcallsActivityCallBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        ChatAPI.loga("📞 CallActivity: OPENED - callId=" + getIntent().getStringExtra("call_id") + ", peerId=" + getIntent().getIntExtra("peer_id", -1) + ", isIncoming=" + getIntent().getBooleanExtra("is_incoming", false));

        // Keeps the display awake while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A missing peer_id extra gives 0, which then also names the fallback peer and the avatar
        // request.
        peerId = getIntent().getIntExtra("peer_id", 0);
        peerName = getIntent().getStringExtra("peer_name");
        callId = getIntent().getStringExtra("call_id");
        // An absent call_id becomes the empty string before it is passed to the manager, the
        // service and the END_CALL intent.
        if (callId == null) callId = "";
        isIncoming = getIntent().getBooleanExtra("is_incoming", false);
        isVideoCall = getIntent().getBooleanExtra("is_video", false);
        offerSdp = getIntent().getStringExtra("offer");

        if (webRTCManager != null && webRTCManager.isDestroyed()) {
            ChatAPI.loga("⚠️ Found destroyed WebRTCManager, creating new one");
            webRTCManager = null;
        }

        // With no name in the intent, for example peerId 42, the label is the localized user
        // string followed by " 42".
        if (peerName == null || peerName.isEmpty()) {
            peerName = getString(R.string.user) + " " + peerId;
        }

        ChatAPI.loga("📞 CallActivity: offer from intent: " + (offerSdp != null ? "length=" + offerSdp.length() : "null"));

        // Both are created before binding, so initWebRTCAndViews can hand the audio manager to the
        // WebRTC manager and initialize the helper with the views.
        voipAudioManager = new voipcalls_AudioManager(this);
        huaweiVideoHelper = new voipcalls_HuaweiVideoHelper();

        // Only incoming calls whose intent carries no offer listen for OFFER_RECEIVED; outgoing
        // calls go through startCall and need no offer.
        if ((offerSdp == null || offerSdp.isEmpty()) && isIncoming) {
            ChatAPI.loga("📞 Waiting for offer from SignalingClient...");
            registerOfferReceiver();
        }

        Intent intent = new Intent(this, voipcalls_CallService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the connection arrives
        // asynchronously, so onCreate returns before any manager is available.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        // Registered for the whole screen lifetime; onDestroy unregisters it.
        registerAudioDeviceReceiver();

        ChatAPI.loga("📱 CallActivity: onCreate finished for callId: " + callId);
    }

    /**
     * Registers at most one receiver for the OFFER_RECEIVED local broadcast, whose offer extra
     * fills offerSdp.
     */
    private void registerOfferReceiver() {
        if (!isOfferReceiverRegistered && offerReceiver == null) {
            ChatAPI.loga("📞 Registering offer receiver");

            offerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts after finish or destroy are dropped; the receiver stays
                    // registered until onDestroy removes it.
                    if (isActivityDestroyed.get() || isFinishing() || isDestroyed()) {
                        ChatAPI.loga("📞 OfferReceiver: Activity destroyed, ignoring");
                        return;
                    }

                    String offer = intent.getStringExtra("offer");
                    // An empty or missing offer changes nothing and leaves the receiver registered
                    // for the next broadcast.
                    if (offer != null && !offer.isEmpty()) {
                        ChatAPI.loga("📞 Offer received via broadcast, length=" + offer.length());
                        offerSdp = offer;

                        // Accepts the call only when startWebRTCCall already ran and waits for the
                        // offer, so permissions and renderers are in place. Otherwise acceptance
                        // is left to startWebRTCCall.
                        if (isWaitingForOffer && webRTCManager != null && callService != null) {
                            ChatAPI.loga("📞 Proceeding with call after offer received");
                            webRTCManager.acceptCall(isVideoCall, offerSdp,
                                    callService.signalingClient,
                                    peerId,
                                    callId);
                            // Same as the existing-offer branch of startWebRTCCall: the service
                            // timer starts right after acceptCall.
                            callService.startCallTimer();
                        }

                        // Unregisters after the first non-empty offer whether or not it was
                        // accepted, so a repeated broadcast cannot call acceptCall a second time;
                        // an offer that arrived early stays in offerSdp for startWebRTCCall.
                        unregisterOfferReceiver();
                    }
                }
            };

            // Local broadcasts stay inside the app process, so the sender has to post
            // OFFER_RECEIVED through LocalBroadcastManager for this receiver to see it.
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(offerReceiver, new IntentFilter("OFFER_RECEIVED"));
            isOfferReceiverRegistered = true;
        } else {
            ChatAPI.loga("⚠️ OfferReceiver already registered, skipping");
        }
    }

    /**
     * Acts only while registered; the flag and field are cleared only after a successful
     * unregister, and a failure is just logged. Called from the receiver itself and from
     * onDestroy.
     */
    private void unregisterOfferReceiver() {
        if (isOfferReceiverRegistered && offerReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this)
                        .unregisterReceiver(offerReceiver);
                isOfferReceiverRegistered = false;
                offerReceiver = null;
                ChatAPI.loga("✅ OfferReceiver unregistered");
            } catch (IllegalArgumentException e) {
                ChatAPI.loga("⚠️ OfferReceiver not registered: " + e.getMessage());
            } catch (Exception e) {
                ChatAPI.loga("❌ Error unregistering offer receiver: " + e.getMessage());
            }
        }
    }

    /**
     * Uses context registration, not LocalBroadcastManager, because SCO, wired-headset and
     * Bluetooth headset state changes are system broadcasts; each one redraws the speaker button
     * from the currently active device.
     */
    private void registerAudioDeviceReceiver() {
        audioDeviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ChatAPI.loga("🎧 Audio device changed: " + intent.getAction());
                runOnUiThread(() -> updateSpeakerUI());
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(android.media.AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(audioDeviceReceiver, filter);
    }

    /**
     * Runs once the service is connected, and its order matters: the helper is set up before the
     * renderers, the renderers are initialized with the manager's EGL context before
     * startWebRTCCall attaches them, and the callback is set before the permission check can start
     * the call, so early events reach this screen.
     */
    private void initWebRTCAndViews() {
        // 1. Проверяем WebRTCManager
        if (webRTCManager == null) {
            // Without a manager there is nothing to drive the call, so the screen closes.
            ChatAPI.loga("❌ WebRTCManager is null, cannot proceed");
            finish();
            return;
        }

        // 🔥 КРИТИЧНО: проверяем, не уничтожен ли WebRTCManager
        if (webRTCManager.isDestroyed()) {
            ChatAPI.loga("⚠️ WebRTCManager is destroyed, reinitializing...");
            // Создаём новый WebRTCManager
            webRTCManager = new voipcalls_WebRTCManager();
            // The replacement gets the application context and current user id and is written back
            // to the service so screen and service share it; it must exist before initRenderers
            // reads its EGL context.
            webRTCManager.init(getApplicationContext(), PreferencesManager.getInstance().getUserId(), null);
            // Обновляем ссылку в сервисе
            callService.webRTCManager = webRTCManager;
        }

        // 2. Инициализируем хелпер для Huawei
        huaweiVideoHelper.init(binding.voipcallsLocalVideoView,
                binding.voipcallsRemoteVideoView,
                isVideoCall, true);

        // 🔥 ВАЖНО: Применяем Huawei-специфичные настройки ДО инициализации рендереров
        huaweiVideoHelper.applyHuaweiSpecificSettings();

        // 3. Устанавливаем AudioManager в WebRTCManager
        webRTCManager.setAudioManager(voipAudioManager);
        ChatAPI.loga("✅ AudioManager passed to WebRTCManager");

        // 4. Инициализация состояний
        isCallAlreadyEnded = false;
        // An audio call starts with the camera off, a video call with it on.
        isVideoEnabled = isVideoCall;

        binding.voipcallsCallerName.setText(peerName);

        // Loads in the background; the avatar view shows a placeholder until it finishes.
        loadAvatarAsync();

        if (voipAudioManager != null) {
            isSpeakerOn = voipAudioManager.isSpeakerPhoneOn();
        }
        // Draws the speaker button for the route active before audio starts; startWebRTCCall draws
        // it again after startAudio.
        updateSpeakerUI();

        // The button starts in the unmuted look, and toggleMute flips from here.
        isMuted = false;
        binding.voipcallsBtnMute.setImageResource(R.drawable.mic_on);
        binding.voipcallsBtnMute.setColorFilter(Color.WHITE);

        // 5. Инициализируем рендереры (ОДИН РАЗ)
        initRenderers();

        // 6. Навешиваем слушатели кнопок
        setupButtons();

        // 7. Устанавливаем callback
        webRTCManager.setCallback(createWebRTCCallback());

        // 8. Проверяем разрешения и запускаем звонок
        checkPermissionsAndStart();
        checkAudioPermission();

        // 9. Дополнительная инициализация для Huawei
        if (huaweiVideoHelper.isHuaweiDevice() && isVideoCall) {
            // On devices the helper's device check accepts, video calls also start the helper's
            // ping and run its further adjustment two seconds later on the main looper.
            huaweiVideoHelper.startHuaweiVideoPing();
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                huaweiVideoHelper.radicalHuaweiFix();
            }, 2000);
        }

        // 10. Защита от исчезновения
        if (binding.voipcallsLocalVideoView != null) {
            // Lets a detached local view be restored; onDestroy removes the listener.
            binding.voipcallsLocalVideoView.addOnAttachStateChangeListener(videoVisibilityListener);
        }

        // Runs on every layout pass of the view tree and restores the local view when it is hidden
        // or its alpha is below 0.9. When the user turned the camera off the view is GONE, so it
        // fires on each pass, but forceShowLocalVideo returns at its isVideoEnabled check.
        globalLayoutListener = () -> {
            if (binding != null && binding.voipcallsLocalVideoView != null && isVideoCall && !isCallAlreadyEnded) {
                if (binding.voipcallsLocalVideoView.getVisibility() != View.VISIBLE ||
                        binding.voipcallsLocalVideoView.getAlpha() < 0.9f) {
                    ChatAPI.loga("🎥 GlobalLayout detected visibility issue - restoring");
                    forceShowLocalVideo();
                }
            }
        };
        if (binding.voipcallsLocalVideoView != null) {
            binding.voipcallsLocalVideoView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }

        // Video calls hide the caller info panel; setupButtons shows it for audio calls.
        if (isVideoCall && binding.voipcallsCallInfoLayout != null) {
            binding.voipcallsCallInfoLayout.setVisibility(View.GONE);
        }

        ChatAPI.loga("✅ initWebRTCAndViews completed. Initial video state: " + isVideoEnabled);
    }

    /**
     * Shows a placeholder, then loads the cropped avatar for peerId at the configured icon size,
     * with a cache key built from the same two values. The callback holds only a weak reference,
     * so a slow download does not keep a finished activity in memory.
     */
    private void loadAvatarAsync() {
        String imageUrl = "http://img.example/get_user_icon/"
                + peerId + "-" + MySet.setting_icon_user_size + ".jpg";
        String cacheKey = "user_icon_" + peerId + "_" + MySet.setting_icon_user_size + ".jpg";

        if (binding != null && binding.voipcallsCallerAvatar != null) {
            binding.voipcallsCallerAvatar.setImageResource(R.mipmap.one_pixel_foreground);
        }

        WeakReference<voipcalls_CallActivity> weakThis = new WeakReference<>(this);

        // The view update inside is posted with runOnUiThread, so the thread the callback arrives
        // on does not matter.
        ChatAPI.getCroppedBitmapByURLAsync(imageUrl, cacheKey, bitmap -> {
            voipcalls_CallActivity activity = weakThis.get();
            // If the screen is gone, the new bitmap has no view to show it in and is recycled at
            // once.
            if (activity == null || activity.isFinishing() || activity.isDestroyed() || activity.isActivityDestroyed.get()) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                return;
            }

            if (bitmap != null && !bitmap.isRecycled()) {
                activity.runOnUiThread(() -> {
                    if (activity.binding != null && activity.binding.voipcallsCallerAvatar != null) {
                        // getAndSet swaps the held bitmap in one step; the identity check keeps
                        // the same instance from being recycled when it is delivered again.
                        Bitmap oldBitmap = activity.currentAvatarBitmap.getAndSet(bitmap);
                        if (oldBitmap != null && oldBitmap != bitmap && !oldBitmap.isRecycled()) {
                            oldBitmap.recycle();
                        }
                        activity.binding.voipcallsCallerAvatar.setImageBitmap(bitmap);
                    } else {
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                });
            }
        });
    }

    /**
     * Both renderers share the manager's EGL context. An IllegalStateException is taken to mean
     * they were already initialized, and the scaling and Z-order steps after init are then skipped
     * as well.
     */
    private void initRenderers() {
        try {
            binding.voipcallsLocalVideoView.init(webRTCManager.getEglContext(), null);
            binding.voipcallsRemoteVideoView.init(webRTCManager.getEglContext(), null);
            ChatAPI.loga("✅ Renderers initialized");

            // Aspect fill covers the whole view and crops the frame edges instead of letterboxing.
            binding.voipcallsLocalVideoView.setScalingType(
                    RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            binding.voipcallsRemoteVideoView.setScalingType(
                    RendererCommon.ScalingType.SCALE_ASPECT_FILL);

            // For video, remote is the bottom surface and local is the media overlay above it, so
            // the preview sits on top of the remote picture; audio calls leave both views as the
            // layout set them.
            if (isVideoCall) {
                // Remote = underlay (false)
                binding.voipcallsRemoteVideoView.setZOrderMediaOverlay(false);
                binding.voipcallsRemoteVideoView.setVisibility(View.VISIBLE);

                // Local = overlay (true)
                binding.voipcallsLocalVideoView.setZOrderMediaOverlay(true);
                binding.voipcallsLocalVideoView.setVisibility(View.VISIBLE);
                binding.voipcallsLocalVideoView.setAlpha(1.0f);
                binding.voipcallsLocalVideoView.bringToFront();

                // Devices the helper's device check accepts get its own local-video setup after
                // the Z-order is set.
                if (huaweiVideoHelper.isHuaweiDevice()) {
                    huaweiVideoHelper.initHuaweiVideo();
                }

                ChatAPI.loga("🎥 Z-order: local overlay=true, remote overlay=false");
            }
        } catch (IllegalStateException e) {
            ChatAPI.loga("⚠️ Renderers already initialized, skipping...");
        } catch (Exception e) {
            ChatAPI.loga("❌ Error initializing renderers: " + e.getMessage());
        }
    }

    /**
     * Wires the buttons; each video sub-button toggles the menu first and then performs its
     * action. Audio calls hide every video button and show the caller info panel.
     */
    private void setupButtons() {
        binding.voipcallsBtnEndCall.setOnClickListener(v -> endCall());
        binding.voipcallsBtnMute.setOnClickListener(v -> toggleMute());
        binding.voipcallsBtnSpeaker.setOnClickListener(v -> showAudioSourceSelector());


        binding.voipcallsFabToggleVideo.setOnClickListener(v -> {
            toggleVideoMenu();
            toggleVideo();
        });

        binding.voipcallsFabSettings.setOnClickListener(v -> {
            toggleVideoMenu(); // Показать/скрыть подкнопки
        });

        binding.voipcallsFabSdHd.setOnClickListener(v -> {
            toggleVideoMenu();
            toggleVideoQuality(); // Переключить качество
        });

        binding.voipcallsFabSwitchCamera.setOnClickListener(v -> {
            toggleVideoMenu();
            switchCamera(); // Переключить камеру
        });

        if (!isVideoCall) {
            binding.voipcallsFabSettings.setVisibility(View.GONE);
            binding.voipcallsFabSdHd.setVisibility(View.GONE);
            binding.voipcallsFabSwitchCamera.setVisibility(View.GONE);
            binding.voipcallsFabToggleVideo.setVisibility(View.GONE);
            if (binding.voipcallsCallInfoLayout != null) {
                binding.voipcallsCallInfoLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Flips isVideoMenuVisible. Opening shows the three sub-buttons and scales and fades them in
     * over 200, 250 and 300 ms so they appear one after another, turns the settings button to 45
     * degrees and restarts the five-second auto-hide; closing runs the reverse and sets each
     * button GONE only when its animation ends.
     */
    private void toggleVideoMenu() {
        if (binding == null) return;

        // Если обработчик был удален, пересоздаем
        if (menuHandler == null) {
            menuHandler = new Handler();
            ChatAPI.loga("🔄 Recreated menuHandler");
        }

        isVideoMenuVisible = !isVideoMenuVisible;

        if (isVideoMenuVisible) {
            // Показываем подкнопки с анимацией

            // Показываем все кнопки
            if (binding.voipcallsFabSdHd != null) binding.voipcallsFabSdHd.setVisibility(View.VISIBLE);
            if (binding.voipcallsFabSwitchCamera != null) binding.voipcallsFabSwitchCamera.setVisibility(View.VISIBLE);
            if (binding.voipcallsFabToggleVideo != null) binding.voipcallsFabToggleVideo.setVisibility(View.VISIBLE);

            // Анимируем появление
            if (binding.voipcallsFabSdHd != null) {
                binding.voipcallsFabSdHd.animate()
                        .scaleX(1.0f).scaleY(1.0f).alpha(1.0f)
                        .setDuration(200)
                        .start();
            }

            if (binding.voipcallsFabSwitchCamera != null) {
                binding.voipcallsFabSwitchCamera.animate()
                        .scaleX(1.0f).scaleY(1.0f).alpha(1.0f)
                        .setDuration(250)
                        .start();
            }

            if (binding.voipcallsFabToggleVideo != null) {
                binding.voipcallsFabToggleVideo.animate()
                        .scaleX(1.0f).scaleY(1.0f).alpha(1.0f)
                        .setDuration(300)
                        .start();
            }

            // Поворачиваем иконку настроек
            if (binding.voipcallsFabSettings != null) {
                binding.voipcallsFabSettings.animate()
                        .rotation(45)
                        .setDuration(200)
                        .start();
            }

            // Автоматически скрыть через 5 секунд
            if (menuHandler != null) {
                // Removing the pending hide first restarts the five-second countdown on each
                // opening.
                menuHandler.removeCallbacks(hideMenuRunnable);
                menuHandler.postDelayed(hideMenuRunnable, 5000);
            }

        } else {
            // Скрываем подкнопки с анимацией

            if (binding.voipcallsFabSdHd != null) {
                binding.voipcallsFabSdHd.animate()
                        .scaleX(0f).scaleY(0f).alpha(0f)
                        .setDuration(200)
                        .withEndAction(() -> {
                            // The end action runs up to 300 ms later, possibly after onDestroy
                            // nulled the binding, so it checks again.
                            if (binding != null && binding.voipcallsFabSdHd != null)
                                binding.voipcallsFabSdHd.setVisibility(View.GONE);
                        })
                        .start();
            }

            if (binding.voipcallsFabSwitchCamera != null) {
                binding.voipcallsFabSwitchCamera.animate()
                        .scaleX(0f).scaleY(0f).alpha(0f)
                        .setDuration(250)
                        .withEndAction(() -> {
                            if (binding != null && binding.voipcallsFabSwitchCamera != null)
                                binding.voipcallsFabSwitchCamera.setVisibility(View.GONE);
                        })
                        .start();
            }

            if (binding.voipcallsFabToggleVideo != null) {
                binding.voipcallsFabToggleVideo.animate()
                        .scaleX(0f).scaleY(0f).alpha(0f)
                        .setDuration(300)
                        .withEndAction(() -> {
                            if (binding != null && binding.voipcallsFabToggleVideo != null) {
                                binding.voipcallsFabToggleVideo.setVisibility(View.GONE);
                            }
                        })
                        .start();
            }

            // Возвращаем иконку настроек
            if (binding.voipcallsFabSettings != null) {
                binding.voipcallsFabSettings.animate()
                        .rotation(0)
                        .setDuration(200)
                        .start();
            }
        }
    }

    /**
     * Flips between HD and SD, passes the choice to the manager and shows it as full opacity for
     * HD and half opacity for SD, with a short toast.
     */
    private void toggleVideoQuality() {
        if (binding == null) {
            ChatAPI.loga("⚠️ toggleVideoQuality: binding is null");
            return;
        }

        isHdOn = !isHdOn;
        if (webRTCManager != null) {
            webRTCManager.setVideoQuality(isHdOn);
        }
        binding.voipcallsFabSdHd.setAlpha(isHdOn ? 1.0f : 0.5f);
        Toast.makeText(this, isHdOn ? "HD" : "SD", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the permission list for the call type; if any one is missing it requests the whole
     * list and returns, and onRequestPermissionsResult starts the call after a full grant.
     * Example: a video call with the microphone granted but not the camera asks for both and
     * waits.
     */
    private void checkPermissionsAndStart() {
        String[] permissions = isVideoCall ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA} : new String[]{Manifest.permission.RECORD_AUDIO};

        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_RECORD_AUDIO_CAMERA);
                return;
            }
        }
        startWebRTCCall();
    }

    /**
     * The runtime Bluetooth connect permission exists from Android 12 (API level S); on older
     * versions nothing is requested.
     */
    private void requestBluetoothConnectPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_CONNECT);
            }
        }
    }

    /**
     * Only warns with a toast and requests the microphone; it does not start the call itself.
     */
    private void checkAudioPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ChatAPI.loga("❌ RECORD_AUDIO permission not granted!");
            Toast.makeText(this, R.string.voipcalls_permission_microphone, Toast.LENGTH_LONG).show();

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_CAMERA);
        } else {
            ChatAPI.loga("✅ RECORD_AUDIO permission granted");
        }
    }

    /**
     * Starts or accepts the call once permissions are in place, either from
     * checkPermissionsAndStart or from the permission result.
     */
    private void startWebRTCCall() {
        // Any of the three destroyed checks ends here, so a permission result arriving during
        // teardown cannot start a call.
        if (isActivityDestroyed.get() || isFinishing() || isDestroyed()) {
            ChatAPI.loga("⚠️ startWebRTCCall called after destroy");
            finish();
            return;
        }

        // Also reached when the service disconnected before the permission result came back.
        if (binding == null || webRTCManager == null) {
            ChatAPI.loga("❌ startWebRTCCall: binding or webRTCManager is null");
            finish();
            return;
        }

        // Renderers are attached before starting or accepting, so the manager has targets for
        // local and remote video.
        webRTCManager.setupVideoRenderers(binding.voipcallsLocalVideoView, binding.voipcallsRemoteVideoView);

        binding.voipcallsCallStatus.setText(R.string.voipcalls_connecting);

        // Outgoing calls start here and are then registered with the service as active; video
        // calls also switch the service's type for video.
        if (!isIncoming) {
            webRTCManager.startCall(isVideoCall, callService.signalingClient, peerId, callId);
            if (callService != null) {
                callService.setCallActive(callId, peerId, peerName, isVideoCall);
                if (isVideoCall) {
                    callService.updateServiceTypeForVideo();
                }
            }
        } else {
            // Incoming calls with an offer are accepted at once; otherwise isWaitingForOffer lets
            // the receiver registered in onCreate accept when the offer arrives.
            if (offerSdp != null && !offerSdp.isEmpty()) {
                ChatAPI.loga("📞 Accepting call with existing offer");
                webRTCManager.acceptCall(isVideoCall, offerSdp, callService.signalingClient, peerId, callId);
                if (callService != null) {
                    callService.startCallTimer();
                }
            } else {
                ChatAPI.loga("📞 Waiting for offer before accepting call");
                isWaitingForOffer = true;
            }
        }

        if (voipAudioManager != null) {
            // A failed start only shows an error toast and the call goes on; after success the
            // speaker state and button are refreshed from the route now in effect.
            boolean audioStarted = voipAudioManager.startAudio();
            if (audioStarted) {
                ChatAPI.loga("✅ Audio started successfully");
                isSpeakerOn = voipAudioManager.isSpeakerPhoneOn();
                updateSpeakerUI();
            } else {
                ChatAPI.loga("❌ Failed to start audio");
                Toast.makeText(this, R.string.lang_error, Toast.LENGTH_SHORT).show();
            }
        }

        if (callService != null) {
            // Runs for outgoing and incoming calls alike, including an incoming call still waiting
            // for its offer.
            callService.updateToActiveCall(peerName);
        }

        // Video calls show the local preview at once and start the guard that re-checks it for
        // about half a minute.
        if (isVideoCall && !isActivityDestroyed.get()) {
            forceShowLocalVideo();
            startVideoGuard();
        }
    }

    /**
     * Posts to the UI thread, so any caller can use it. It returns for audio calls, a disabled
     * camera or an ended call; otherwise it makes the local view visible and opaque, sets it as
     * the overlay above the remote surface, raises it within its parent and cancels any running
     * view animation so a fade cannot hide it again.
     */
    private void forceShowLocalVideo() {
        runOnUiThread(() -> {
            if (binding == null || binding.voipcallsLocalVideoView == null || !isVideoCall || !isVideoEnabled || isCallAlreadyEnded) return;

            ChatAPI.loga("🎥 FORCE SHOWING LOCAL VIDEO");

            binding.voipcallsLocalVideoView.setVisibility(View.VISIBLE);
            binding.voipcallsLocalVideoView.setAlpha(1.0f);
            binding.voipcallsLocalVideoView.setZOrderMediaOverlay(true);
            if (binding.voipcallsRemoteVideoView != null) {
                binding.voipcallsRemoteVideoView.setZOrderMediaOverlay(false);
            }

            // Выносим на передний план
            binding.voipcallsLocalVideoView.bringToFront();

            // Находим родительский контейнер и поднимаем
            ViewParent parent = binding.voipcallsLocalVideoView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).bringChildToFront(binding.voipcallsLocalVideoView);
            }

            binding.voipcallsLocalVideoView.animate().cancel();
            binding.voipcallsLocalVideoView.invalidate();
            binding.voipcallsLocalVideoView.requestLayout();

            ChatAPI.loga("✅ Local video forced to stay visible with Z-order");
        });
    }

    /**
     * Starts a repeating visibility check for the local preview. The first run is posted at once
     * and each run reposts itself two seconds later while guardCount is below 15, so checks fall
     * at 0, 2, 4 and so on up to 28 seconds, and the fifteenth stops the guard.
     */
    private void startVideoGuard() {
        if (isActivityDestroyed.get() || isFinishing() || isDestroyed()) {
            ChatAPI.loga("🛡️ VideoGuard: Activity destroyed, cannot start");
            return;
        }

        if (!isVideoCall) {
            ChatAPI.loga("🛡️ VideoGuard: Not a video call, skipping");
            return;
        }

        if (isCallAlreadyEnded) {
            ChatAPI.loga("🛡️ VideoGuard: Call already ended, skipping");
            return;
        }

        // Only one guard runs at a time; a caller that finds one active returns without resetting
        // its count.
        if (!isVideoGuardActive.compareAndSet(false, true)) {
            ChatAPI.loga("🛡️ VideoGuard: Already active");
            return;
        }

        ChatAPI.loga("🛡️ Starting video guard");

        // Drops any runnable left from an earlier guard before a new one is created.
        if (videoGuardRunnable != null) {
            videoGuardHandler.removeCallbacks(videoGuardRunnable);
        }

        videoGuardRunnable = new Runnable() {
            // The count belongs to each runnable instance, so a restart through toggleVideo begins
            // again at zero.
            private int guardCount = 0;

            @Override
            public void run() {
                // Each run re-checks the stop conditions, since they can change during the two
                // seconds between runs.
                if (isActivityDestroyed.get() || isFinishing() || isDestroyed()) {
                    ChatAPI.loga("🛡️ VideoGuard: Activity destroyed, stopping");
                    stopVideoGuard();
                    return;
                }

                if (isCallAlreadyEnded) {
                    ChatAPI.loga("🛡️ VideoGuard: Call ended, stopping");
                    stopVideoGuard();
                    return;
                }

                if (!isVideoCall) {
                    ChatAPI.loga("🛡️ VideoGuard: Not video call anymore, stopping");
                    stopVideoGuard();
                    return;
                }

                if (binding == null || binding.voipcallsLocalVideoView == null) {
                    ChatAPI.loga("🛡️ VideoGuard: Binding null, stopping");
                    stopVideoGuard();
                    return;
                }

                guardCount++;
                try {
                    // Restores visibility, opacity and overlay order only when the view is hidden
                    // or its alpha is below 0.9.
                    if (binding.voipcallsLocalVideoView.getVisibility() != View.VISIBLE ||
                            binding.voipcallsLocalVideoView.getAlpha() < 0.9f) {

                        ChatAPI.loga("🛡️ Video guard #" + guardCount + " - restoring visibility");

                        // ПРИНУДИТЕЛЬНО восстанавливаем видимость
                        binding.voipcallsLocalVideoView.setVisibility(View.VISIBLE);
                        binding.voipcallsLocalVideoView.setAlpha(1.0f);
                        binding.voipcallsLocalVideoView.bringToFront();
                        binding.voipcallsLocalVideoView.setZOrderMediaOverlay(true);
                        binding.voipcallsLocalVideoView.invalidate();
                    }

                    // Дополнительно поднимаем над remote
                    if (binding.voipcallsRemoteVideoView != null &&
                            binding.voipcallsRemoteVideoView.getVisibility() == View.VISIBLE) {
                        // When the remote view is showing, the local view is raised again even if
                        // it was already visible.
                        binding.voipcallsLocalVideoView.bringToFront();
                    }
                } catch (Exception e) {
                    // Any error while touching the views stops the guard instead of rescheduling
                    // it.
                    ChatAPI.loga("🛡️ VideoGuard error: " + e.getMessage());
                    stopVideoGuard();
                    return;
                }

                if (guardCount < 15) {
                    // A guard stopped from elsewhere is not rescheduled, even below 15 runs.
                    if (isVideoGuardActive.get() && !isCallAlreadyEnded && !isActivityDestroyed.get()) {
                        videoGuardHandler.postDelayed(this, 2000); // Проверка каждые 2 секунды
                    }
                } else {
                    ChatAPI.loga("🛡️ VideoGuard completed after " + guardCount + " checks");
                    stopVideoGuard();
                }
            }

        };

        videoGuardHandler.post(videoGuardRunnable);
    }

    /**
     * Stops only an active guard; resetting the flag lets a following startVideoGuard pass its own
     * check, and clearing all handler messages also drops a run already posted.
     */
    private void stopVideoGuard() {
        if (!isVideoGuardActive.compareAndSet(true, false)) {
            ChatAPI.loga("🛡️ VideoGuard: Not active, nothing to stop");
            return;
        }

        ChatAPI.loga("🛡️ Stopping video guard");

        if (videoGuardHandler != null) {
            if (videoGuardRunnable != null) {
                videoGuardHandler.removeCallbacks(videoGuardRunnable);
            }
            videoGuardHandler.removeCallbacksAndMessages(null);
        }
        videoGuardRunnable = null;
    }

    /**
     * Clears the guard whatever the flag said; endCall and onDestroy use it so no run survives
     * them.
     */
    private void forceStopVideoGuard() {
        if (isVideoGuardActive.compareAndSet(true, false)) {
            ChatAPI.loga("🛡️ Force stopping video guard (was active)");
        } else {
            ChatAPI.loga("🛡️ Force stopping video guard (was not active)");
        }

        if (videoGuardHandler != null) {
            videoGuardHandler.removeCallbacksAndMessages(null);
        }
        videoGuardRunnable = null;
    }

    /**
     * Draws the speaker button from the audio manager's active device string. Bluetooth, speaker
     * and the two wired values each get their own icon, tint and accessibility text, and any other
     * value falls to the default phone icon in white with the earpiece description.
     */
    private void updateSpeakerUI() {
        if (binding == null || binding.voipcallsBtnSpeaker == null) return;
        if (voipAudioManager == null) return;

        String activeDevice = voipAudioManager.getActiveAudioDevice();

        switch (activeDevice) {
            case "bluetooth":
                binding.voipcallsBtnSpeaker.setImageResource(R.drawable.icon_bluetooth_connect);
                binding.voipcallsBtnSpeaker.setColorFilter(Color.CYAN);
                binding.voipcallsBtnSpeaker.setContentDescription(getString(R.string.voipcalls_bluetooth));
                break;
            case "speaker":
                binding.voipcallsBtnSpeaker.setImageResource(R.drawable.speaker_on);
                binding.voipcallsBtnSpeaker.setColorFilter(Color.GREEN);
                binding.voipcallsBtnSpeaker.setContentDescription(getString(R.string.voipcalls_speaker));
                break;
            case "wired_headphones":
            case "wired_headset":
                binding.voipcallsBtnSpeaker.setImageResource(R.drawable.headset);
                binding.voipcallsBtnSpeaker.setColorFilter(Color.YELLOW);
                binding.voipcallsBtnSpeaker.setContentDescription(getString(R.string.voipcalls_wired_headset));
                break;
            default:
                binding.voipcallsBtnSpeaker.setImageResource(R.drawable.baseline_phone_android_24);
                binding.voipcallsBtnSpeaker.setColorFilter(Color.WHITE);
                binding.voipcallsBtnSpeaker.setContentDescription(getString(R.string.voipcalls_earpiece));
                break;
        }
    }

    /**
     * Closes the video menu, then offers the audio routes in a bottom sheet. Choosing Bluetooth on
     * Android 12 or later without the connect permission only requests it, and the permission
     * result applies the route; other choices apply at once and the button is redrawn 200 ms
     * later, with the system speakerphone state logged.
     */
    private void showAudioSourceSelector() {
        if (voipAudioManager == null) return;

        // Если меню видимо, скрываем его
        if (isVideoMenuVisible) {
            toggleVideoMenu();
        }

        voipcalls_AudioBottomSheetDialog dialog = new voipcalls_AudioBottomSheetDialog(this, voipAudioManager, selected -> {
            ChatAPI.loga("🎧 Audio route selected: " + selected);

            // Маршрут 2 — Bluetooth
            if (selected == voipcalls_AudioBottomSheetDialog.ROUTE_BLUETOOTH && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    requestBluetoothConnectPermission();
                    return;
                }
            }

            voipAudioManager.setAudioRoute(selected);

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                updateSpeakerUI();
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                ChatAPI.loga("🔍 VERIFICATION: Speaker state = " + am.isSpeakerphoneOn());
            }, 200);
        });

        dialog.show();
    }

    /**
     * Every callback posts its work with runOnUiThread, so the manager may invoke them from any
     * thread; several return early once the activity is finishing or destroyed.
     */
    private voipcalls_WebRTCManager.WebRTCCallback createWebRTCCallback() {
        return new voipcalls_WebRTCManager.WebRTCCallback() {
            @Override
            public void onLocalStreamAdded() {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    ChatAPI.loga("🎥 onLocalStreamAdded called, isVideoCall=" + isVideoCall);
                    // Only video calls touch the local view here; mirroring is left to the
                    // manager.
                    if (isVideoCall && binding != null && binding.voipcallsLocalVideoView != null) {
                        // 🔥 ПРИНУДИТЕЛЬНО показываем локальное видео
                        binding.voipcallsLocalVideoView.setVisibility(View.VISIBLE);
                        binding.voipcallsLocalVideoView.setAlpha(1f);
                        binding.voipcallsLocalVideoView.bringToFront();
                        binding.voipcallsLocalVideoView.setZOrderMediaOverlay(true);

                        ChatAPI.loga("✅ Local video view forced visible in callback");
                        // Принудительно применяем зеркалирование если нужно
                        if (webRTCManager != null) {
                            webRTCManager.applyMirroringIfNeeded();
                        }
                    }
                });
            }

            @Override
            public void onRemoteStreamAdded() {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    ChatAPI.loga("🎥 onRemoteStreamAdded called, isVideoCall=" + isVideoCall);

                    // Audio calls keep the remote view GONE; video calls keep it as the bottom
                    // surface under the local preview.
                    if (binding != null && binding.voipcallsRemoteVideoView != null) {
                        // Remote всегда под local
                        if (isVideoCall) {
                            binding.voipcallsRemoteVideoView.setVisibility(View.VISIBLE);
                            binding.voipcallsRemoteVideoView.setZOrderMediaOverlay(false); // underlay
                            ChatAPI.loga("✅ Remote video visible (underlay)");
                        } else {
                            binding.voipcallsRemoteVideoView.setVisibility(View.GONE);
                        }
                    }

                    // Devices the helper's device check accepts go through the helper's setup;
                    // others get the visibility, opacity, overlay and layout steps of
                    // forceShowLocalVideo.
                    if (isVideoCall && binding != null && binding.voipcallsLocalVideoView != null) {
                        // Если Huawei - используем его хелпер
                        if (huaweiVideoHelper.isHuaweiDevice()) {
                            huaweiVideoHelper.initHuaweiVideo();
                        } else {
                            // Для обычных устройств
                            binding.voipcallsLocalVideoView.setVisibility(View.VISIBLE);
                            binding.voipcallsLocalVideoView.setAlpha(1f);
                            binding.voipcallsLocalVideoView.setZOrderMediaOverlay(true);
                            binding.voipcallsLocalVideoView.bringToFront();
                            binding.voipcallsLocalVideoView.invalidate();
                            binding.voipcallsLocalVideoView.requestLayout();

                            ChatAPI.loga("✅ Local video brought to front after remote added");
                        }
                    }

                    // The first remote stream starts the on-screen duration counter; later calls
                    // return at its callStartTime check.
                    startDurationCounter();
                });
            }

            @Override
            public void onIceConnected() {
                // On connection it stops the service's ringtone, shows the connected status and
                // fades in the call controls.
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    if (callService != null && callService.ringtoneManager != null) {
                        callService.ringtoneManager.stopRingtone();
                    }
                    if (binding != null) {
                        binding.voipcallsCallStatus.setText(R.string.voipcalls_connected);
                    }
                    showCallControls();
                });
            }

            @Override
            public void onIceDisconnected() {
                // Closes the screen at once without sending END_CALL; isCallAlreadyEnded is then
                // set in onDestroy.
                runOnUiThread(() -> {
                    ChatAPI.loga("📡 ICE disconnected, forcing finish");
                    if (!isDestroyed()) finish();
                });
            }

            @Override
            public void onCallEndedRemote() {
                // The flag check keeps a remote end that races a local one from running the end
                // steps twice; unlike endCall, nothing is sent to the service.
                runOnUiThread(() -> {
                    if (!isCallAlreadyEnded && !isFinishing() && !isDestroyed()) {
                        isCallAlreadyEnded = true;
                        stopVideoGuard();
                        finish();
                    }
                });
            }

            @Override
            public void onCallError(String error) {
                // Shows the manager's error text, then closes the screen.
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    Toast.makeText(voipcalls_CallActivity.this, error, Toast.LENGTH_SHORT).show();
                    finish();
                });
            }

            @Override
            public void onBitrateUpdate(String bitrate) {
                runOnUiThread(() -> {
                    if (binding == null || binding.voipcallsBitrateTxt == null) return;
                    binding.voipcallsBitrateTxt.setText(bitrate);
                    try {
                        // Every digit in the string is kept: "350 kbps" gives 350, which is yellow
                        // for video (200 to 499) and green for audio (30 and up). A string with no
                        // digits fails to parse and turns the text white.
                        String numPart = bitrate.replaceAll("[^0-9]", "");
                        int kbps = Integer.parseInt(numPart);
                        if (isVideoCall) {
                            if (kbps < 200) binding.voipcallsBitrateTxt.setTextColor(Color.RED);
                            else if (kbps < 500) binding.voipcallsBitrateTxt.setTextColor(Color.YELLOW);
                            else binding.voipcallsBitrateTxt.setTextColor(Color.GREEN);
                        } else {
                            if (kbps < 15) binding.voipcallsBitrateTxt.setTextColor(Color.RED);
                            else if (kbps < 30) binding.voipcallsBitrateTxt.setTextColor(Color.YELLOW);
                            else binding.voipcallsBitrateTxt.setTextColor(Color.GREEN);
                        }
                    } catch (Exception e) {
                        binding.voipcallsBitrateTxt.setTextColor(Color.WHITE);
                    }
                });
            }

            @Override
            public void onCallTimerUpdate(String time) {
                // Shows the manager's time string in its own view; the locally computed duration
                // counter writes to a different view.
                runOnUiThread(() -> {
                    if (binding != null && binding.voipcallsTimerTxt != null) {
                        binding.voipcallsTimerTxt.setText(time);
                    }
                });
            }

            @Override
            public void onVideoStateChanged(boolean enabled) {
                // Redraws the camera button from the reported state and disables camera switching
                // while video is off.
                runOnUiThread(() -> {
                    ChatAPI.loga("🎥 Video state changed in UI: " + enabled);
                    if (binding != null) {
                        binding.voipcallsFabToggleVideo.setImageResource(enabled ? R.drawable.camera_on : R.drawable.camera_off);
                        binding.voipcallsFabToggleVideo.setColorFilter(enabled ? Color.WHITE : Color.RED);
                        binding.voipcallsFabSwitchCamera.setEnabled(enabled);
                    }
                });
            }
        };
    }

    /**
     * Once ICE connects, fades in the mute and speaker buttons over 300 ms, and the settings
     * button for video calls.
     */
    private void showCallControls() {
        if (binding == null) return;
        binding.voipcallsBtnMute.setVisibility(View.VISIBLE);
        binding.voipcallsBtnMute.setAlpha(0f);
        binding.voipcallsBtnMute.animate().alpha(1f).setDuration(300).start();

        binding.voipcallsBtnSpeaker.setVisibility(View.VISIBLE);
        binding.voipcallsBtnSpeaker.setAlpha(0f);
        binding.voipcallsBtnSpeaker.animate().alpha(1f).setDuration(300).start();

        if (isVideoCall && binding.voipcallsFabSettings != null) {
            binding.voipcallsFabSettings.setVisibility(View.VISIBLE);
            binding.voipcallsFabSettings.setAlpha(0f);
            binding.voipcallsFabSettings.animate().alpha(1f).setDuration(300).start();
        }
    }

    /**
     * Runs once per screen. It stops the guard and the helper's ping, hands the hang-up to the
     * service through an END_CALL intent carrying call_id, then closes the screen; startService
     * delivers the intent to the service's start command.
     */
    private void endCall() {
        if (isCallAlreadyEnded) {
            ChatAPI.loga("⚠️ endCall: already ended, ignoring");
            return;
        }

        ChatAPI.loga("📞 endCall() — запуск процесса завершения");
        isCallAlreadyEnded = true;

        forceStopVideoGuard();

        if (huaweiVideoHelper != null) {
            huaweiVideoHelper.stopHuaweiVideoPing();
        }

        Intent intent = new Intent(this, voipcalls_CallService.class);
        intent.setAction("END_CALL");
        intent.putExtra("call_id", callId);
        startService(intent);

        finish();
    }


    /**
     * isMuted flips together with the manager's own toggle, and the button image, tint and
     * selected state are drawn from it.
     */
    private void toggleMute() {
        if (binding == null) {
            ChatAPI.loga("⚠️ toggleMute: binding is null");
            return;
        }

        isMuted = !isMuted;
        if (webRTCManager != null) {
            webRTCManager.toggleMute();
        }
        binding.voipcallsBtnMute.setImageResource(isMuted ? R.drawable.mic_off : R.drawable.mic_on);
        binding.voipcallsBtnMute.setColorFilter(isMuted ? Color.RED : Color.WHITE);
        binding.voipcallsBtnMute.setSelected(isMuted);
        ChatAPI.loga("🎙️ Audio muted: " + isMuted);
    }

    /**
     * Flips the local camera and tells the manager. Turning it on also updates the service type,
     * shows the preview and restarts the guard; stopping before starting resets the flag so the
     * new guard passes its check with a fresh count. Turning it off hides the view and stops the
     * guard, which would otherwise make it visible again.
     */
    private void toggleVideo() {
        if (binding == null) {
            ChatAPI.loga("⚠️ toggleVideo: binding is null");
            return;
        }

        if (isActivityDestroyed.get() || isFinishing() || isDestroyed()) {
            ChatAPI.loga("⚠️ toggleVideo called after destroy");
            return;
        }

        isVideoEnabled = !isVideoEnabled;
        if (webRTCManager != null) {
            webRTCManager.toggleVideo(isVideoEnabled);
        }

        if (isVideoEnabled) {
            if (callService != null) callService.updateServiceTypeForVideo();
        }

        if (isVideoEnabled) {
            if (binding.voipcallsLocalVideoView != null) {
                binding.voipcallsLocalVideoView.setVisibility(View.VISIBLE);
                binding.voipcallsLocalVideoView.setAlpha(1.0f);
                binding.voipcallsLocalVideoView.setZOrderMediaOverlay(true);
                binding.voipcallsLocalVideoView.bringToFront();
            }
            stopVideoGuard();
            startVideoGuard();
        } else {
            if (binding.voipcallsLocalVideoView != null) {
                binding.voipcallsLocalVideoView.setVisibility(View.GONE);
                binding.voipcallsLocalVideoView.setAlpha(0f);
            }
            stopVideoGuard();
        }

        ChatAPI.loga("📷 Local video toggled to: " + isVideoEnabled);
    }

    private void switchCamera() {
        if (webRTCManager != null) webRTCManager.switchCamera();
    }

    /**
     * Starts once per call: callStartTime marks the start and each tick writes the elapsed time as
     * minutes and seconds, for example 125 s as 02:05 and 6000 s as 100:00, then reschedules
     * itself after one second.
     */
    private void startDurationCounter() {
        if (callStartTime > 0) return;

        if (isActivityDestroyed.get() || isFinishing() || isDestroyed()) {
            ChatAPI.loga("⚠️ startDurationCounter called after destroy");
            return;
        }

        // Если обработчик был удален, пересоздаем
        if (durationHandler == null) {
            durationHandler = new Handler(Looper.getMainLooper());
            ChatAPI.loga("🔄 Recreated durationHandler");
        }

        callStartTime = System.currentTimeMillis();
        durationRunnable = new Runnable() {
            @Override
            public void run() {
                if (isActivityDestroyed.get() || isFinishing() || isDestroyed()) {
                    return;
                }

                long duration = (System.currentTimeMillis() - callStartTime) / 1000;
                if (binding != null && binding.voipcallsCallDuration != null) {
                    binding.voipcallsCallDuration.setVisibility(View.VISIBLE);
                    binding.voipcallsCallDuration.setText(String.format(Locale.getDefault(), "%02d:%02d", duration / 60, duration % 60));
                }

                // Ticks stop once the call has ended or onDestroy has cleared the handler.
                if (durationHandler != null && !isCallAlreadyEnded) {
                    durationHandler.postDelayed(this, 1000);
                }
            }
        };
        if (durationHandler != null) {
            durationHandler.post(durationRunnable);
        }
    }

    /**
     * Listens for local call events while the screen is resumed. CALL_ENDED closes at once;
     * CALL_REJECTED and CALL_BUSY show their status and close two seconds later so the text stays
     * readable; REMOTE_MIC_STATUS shows the remote-muted indicator when is_enabled is false.
     */
    private void setupCallEventReceiver() {
        if (isReceiverRegistered) {
            return;
        }

        callEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isFinishing() || isDestroyed()) return;

                String action = intent.getAction();
                ChatAPI.loga("📡 CallActivity: received broadcast: " + action);

                switch (action) {
                    case "CALL_ENDED":
                        // The same once-only end steps as the remote-end callback.
                        if (!isCallAlreadyEnded) {
                            isCallAlreadyEnded = true;
                            stopVideoGuard();
                            finish();
                        }
                        break;

                    case "CALL_REJECTED":
                        if (binding != null) {
                            binding.voipcallsCallStatus.setText(R.string.voipcalls_call_rejected);
                        }
                        if (!isCallAlreadyEnded) {
                            isCallAlreadyEnded = true;
                            stopVideoGuard();
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (!isFinishing() && !isDestroyed()) finish();
                            }, 2000);
                        }
                        break;

                    case "CALL_BUSY":
                        if (binding != null) {
                            binding.voipcallsCallStatus.setText(R.string.voipcalls_call_busy);
                        }
                        if (!isCallAlreadyEnded) {
                            isCallAlreadyEnded = true;
                            stopVideoGuard();
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (!isFinishing() && !isDestroyed()) finish();
                            }, 2000);
                        }
                        break;

                    case "REMOTE_MIC_STATUS":
                        // A missing extra counts as enabled, so the indicator stays hidden.
                        boolean isRemoteMicOn = intent.getBooleanExtra("is_enabled", true);
                        if (binding != null && binding.voipcallsRemoteMicStatus != null) {
                            binding.voipcallsRemoteMicStatus.setVisibility(isRemoteMicOn ? View.GONE : View.VISIBLE);
                        }
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("CALL_ENDED");
        filter.addAction("CALL_REJECTED");
        filter.addAction("CALL_BUSY");
        filter.addAction("REMOTE_MIC_STATUS");

        LocalBroadcastManager.getInstance(this).registerReceiver(callEventReceiver, filter);
        isReceiverRegistered = true;
        ChatAPI.loga("✅ CallEventReceiver registered");
    }

    /**
     * Clears the flag and field only after a successful unregister, so the null check in onResume
     * registers a fresh receiver next time.
     */
    private void unregisterCallEventReceiver() {
        if (isReceiverRegistered && callEventReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(callEventReceiver);
                isReceiverRegistered = false;
                callEventReceiver = null;
                ChatAPI.loga("✅ CallEventReceiver unregistered");
            } catch (IllegalArgumentException e) {
                ChatAPI.loga("⚠️ Receiver not registered: " + e.getMessage());
            } catch (Exception e) {
                ChatAPI.loga("❌ Error unregistering receiver: " + e.getMessage());
            }
        }
    }

    /**
     * Called only from onDestroy; the field is cleared only after a successful unregister.
     */
    private void unregisterAudioDeviceReceiver() {
        if (audioDeviceReceiver != null) {
            try {
                unregisterReceiver(audioDeviceReceiver);
                audioDeviceReceiver = null;
                ChatAPI.loga("✅ AudioDeviceReceiver unregistered");
            } catch (IllegalArgumentException e) {
                ChatAPI.loga("⚠️ Audio receiver not registered: " + e.getMessage());
            } catch (Exception e) {
                ChatAPI.loga("❌ Error unregistering audio receiver: " + e.getMessage());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The audio and camera path starts the call only when every result is a grant.
        if (requestCode == REQUEST_RECORD_AUDIO_CAMERA) {
            // An empty result is a request cancelled by one still open; that one's result starts
            // the call.
            if (grantResults.length == 0) return;
            // Any denied permission in the audio/camera set ends the screen.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.voipcalls_error_permission_denied, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }
            startWebRTCCall();
        } else if (requestCode == REQUEST_BLUETOOTH_CONNECT) {
            // A granted Bluetooth permission applies the Bluetooth route the user picked earlier
            // and redraws the button; a denial only shows a toast and keeps the current route.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ChatAPI.loga("✅ BLUETOOTH_CONNECT permission granted");
                if (voipAudioManager != null) {
                    voipAudioManager.setAudioRoute(voipcalls_AudioManager.ROUTE_BLUETOOTH);
                    updateSpeakerUI();
                }
            } else {
                ChatAPI.loga("❌ BLUETOOTH_CONNECT permission denied");
                Toast.makeText(this, "Для использования Bluetooth-гарнитуры необходимо разрешение", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Registers the call-event receiver again after each onPause, restarts the helper's ping for
     * ongoing video calls on devices its check accepts, and re-shows the local preview.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (callEventReceiver == null) {
            setupCallEventReceiver();
        }

        if (huaweiVideoHelper != null && huaweiVideoHelper.isHuaweiDevice() && isVideoCall && !isCallAlreadyEnded) {
            huaweiVideoHelper.startHuaweiVideoPing();
        }

        if (isVideoCall && binding != null && binding.voipcallsLocalVideoView != null) {
            forceShowLocalVideo();
        }
    }

    /**
     * Stops call-event handling while paused; the offer and audio-device receivers stay registered
     * until onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();

        unregisterCallEventReceiver();
    }

    /**
     * Sets both stop flags first so anything still queued quits. It then clears the handlers and
     * guard, unregisters the receivers, releases the helper, audio, listeners and renderers,
     * unbinds the service, recycles the avatar and detaches the callback, and nulls the binding
     * last before super.
     */
    @Override
    protected void onDestroy() {
        ChatAPI.loga("📞 CallActivity: DESTROYED");

        isActivityDestroyed.set(true);
        isCallAlreadyEnded = true;

        cleanupMenu();
        cleanupDurationCounter();
        forceStopVideoGuard();

        unregisterCallEventReceiver();
        unregisterAudioDeviceReceiver();
        unregisterOfferReceiver();

        if (huaweiVideoHelper != null) {
            try {
                huaweiVideoHelper.release();
            } catch (Exception e) {
                ChatAPI.loga("⚠️ Error releasing Huawei helper: " + e.getMessage());
            }
            huaweiVideoHelper = null;
        }

        if (voipAudioManager != null) {
            try {
                voipAudioManager.release();
            } catch (Exception e) {
                ChatAPI.loga("⚠️ Error releasing AudioManager: " + e.getMessage());
            }
            voipAudioManager.stopAudio();
            voipAudioManager = null;
        }

        if (globalLayoutListener != null && binding != null && binding.voipcallsLocalVideoView != null) {
            try {
                binding.voipcallsLocalVideoView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            } catch (Exception e) {
                ChatAPI.loga("⚠️ Error removing layout listener: " + e.getMessage());
            }
            globalLayoutListener = null;
        }

        if (binding != null && binding.voipcallsLocalVideoView != null) {
            try {
                binding.voipcallsLocalVideoView.removeOnAttachStateChangeListener(videoVisibilityListener);
            } catch (Exception e) {
                ChatAPI.loga("⚠️ Error removing attach listener: " + e.getMessage());
            }
        }

        // Renderers are released after the listeners on the local view are removed.
        try {
            if (binding != null && binding.voipcallsLocalVideoView != null) {
                binding.voipcallsLocalVideoView.release();
            }
            if (binding != null && binding.voipcallsRemoteVideoView != null) {
                binding.voipcallsRemoteVideoView.release();
            }
        } catch (Exception e) {
            ChatAPI.loga("⚠️ Error releasing renderers: " + e.getMessage());
        }

        // Drops this screen's binding; an IllegalArgumentException from a second unbind is
        // ignored.
        if (isBound) {
            try {
                unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                // Already unbound
            } catch (Exception e) {
                ChatAPI.loga("⚠️ Error unbinding service: " + e.getMessage());
            }
            isBound = false;
        }

        cleanupAvatar();

        // Detaching the callback keeps the manager the service holds from calling into this
        // finished activity.
        if (webRTCManager != null) {
            try {
                webRTCManager.setCallback(null);
            } catch (Exception e) {
            }
            webRTCManager = null;
        }

        binding = null;

        super.onDestroy();
        ChatAPI.loga("📞 CallActivity: onDestroy COMPLETED");
    }

    /**
     * Removes the auto-hide runnable and every message on the menu handler, then drops both
     * references.
     */
    private void cleanupMenu() {
        ChatAPI.loga("🧹 Cleaning up menu handler");

        if (hideMenuRunnable != null) {
            if (menuHandler != null) {
                menuHandler.removeCallbacks(hideMenuRunnable);
            }
            hideMenuRunnable = null;
        }

        if (menuHandler != null) {
            menuHandler.removeCallbacksAndMessages(null);
            menuHandler = null;
        }
    }

    /**
     * Removes the tick and all handler messages and resets callStartTime, so a later start would
     * begin a new count.
     */
    private void cleanupDurationCounter() {
        ChatAPI.loga("🧹 Cleaning up duration counter");

        if (durationRunnable != null) {
            if (durationHandler != null) {
                durationHandler.removeCallbacks(durationRunnable);
            }
            durationRunnable = null;
        }

        if (durationHandler != null) {
            durationHandler.removeCallbacksAndMessages(null);
            durationHandler = null;
        }

        callStartTime = 0;
    }

    /**
     * getAndSet(null) takes the bitmap out of the holder in one step, so this path recycles it at
     * most once.
     */
    private void cleanupAvatar() {
        Bitmap bitmap = currentAvatarBitmap.getAndSet(null);
        if (bitmap != null && !bitmap.isRecycled()) {
            try {
                bitmap.recycle();
            } catch (Exception e) {
                ChatAPI.loga("⚠️ Error recycling avatar bitmap: " + e.getMessage());
            }
        }
    }
}
