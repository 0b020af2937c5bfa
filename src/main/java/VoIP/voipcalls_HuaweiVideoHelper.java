/*
 * Keeps the local and remote WebRTC video views of a call stacked correctly on devices whose
 * manufacturer, brand or model names Huawei, or whose manufacturer or brand names Honor; on other
 * devices the video methods return without touching the views. The constructor detects the device,
 * init supplies the views and call flags, and updateCallState starts or stops a repeating check as
 * the call changes. initHuaweiVideo and radicalHuaweiFix schedule delayed visibility and Z-order
 * changes that recheck the shared view fields and isCallActive when they run, and release clears
 * both handlers and the views.
 */
package VoIP;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import classes.ChatAPI;

import org.webrtc.SurfaceViewRenderer;

public class voipcalls_HuaweiVideoHelper {

    private boolean isHuaweiDevice = false;
    private SurfaceViewRenderer localVideoView;
    private SurfaceViewRenderer remoteVideoView;
    private boolean isVideoCall = false;
    private boolean isCallActive = false;

    // Handler’ы для всех задач
    private Handler pingHandler;
    private Runnable pingRunnable;
    /**
     * True from a start until the run that ends the cycle or a stop call, so a second
     * startHuaweiVideoPing during that span does nothing.
     */
    private boolean isPingActive = false;

    /**
     * Only radicalHuaweiFix posts to this handler; release drops whatever it still holds.
     */
    private Handler fixHandler;

    public voipcalls_HuaweiVideoHelper() {
        pingHandler = new Handler(Looper.getMainLooper());
        fixHandler = new Handler(Looper.getMainLooper());
        // Runs once, so isHuaweiDevice is fixed for the helper's lifetime.
        detectHuaweiDevice();
    }

    public void init(SurfaceViewRenderer localView,
                     SurfaceViewRenderer remoteView,
                     boolean isVideo,
                     boolean active) {
        // Only stores the views and flags; nothing is shown or scheduled here, so call this before
        // initHuaweiVideo, startHuaweiVideoPing or radicalHuaweiFix, which read these fields.
        this.localVideoView = localView;
        this.remoteVideoView = remoteView;
        this.isVideoCall = isVideo;
        this.isCallActive = active;

        if (isHuaweiDevice && isVideo) {
            ChatAPI.loga("📱 HuaweiVideoHelper initialized for Huawei device");
        }
    }

    public void updateCallState(boolean active, boolean isVideo) {
        this.isCallActive = active;
        this.isVideoCall = isVideo;

        // An ended call stops the ping on any device; a live video call starts it only on Huawei,
        // and a repeat start while one runs is ignored by startHuaweiVideoPing.
        if (!active) {
            stopHuaweiVideoPing();
        } else if (isHuaweiDevice && isVideo) {
            startHuaweiVideoPing();
        }
    }

    private void detectHuaweiDevice() {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String brand = Build.BRAND.toLowerCase();
        String model = Build.MODEL.toLowerCase();

        // Case-insensitive substring match; a device whose only mention of "honor" is in the model
        // is not counted, because that word is checked only in the manufacturer and brand.
        isHuaweiDevice = manufacturer.contains("huawei") ||
                brand.contains("huawei") ||
                model.contains("huawei") ||
                manufacturer.contains("honor") ||
                brand.contains("honor");

        if (isHuaweiDevice) {
            ChatAPI.loga("📱 HUAWEI DEVICE DETECTED - applying special fixes");
            ChatAPI.loga("   Manufacturer: " + manufacturer);
            ChatAPI.loga("   Brand: " + brand);
            ChatAPI.loga("   Model: " + model);
        } else {
            ChatAPI.loga("📱 Non-Huawei device");
        }
    }

    public boolean isHuaweiDevice() {
        return isHuaweiDevice;
    }

    /**
     * Инициализация видео для Huawei
     */
    public void initHuaweiVideo() {
        if (!isHuaweiDevice || !isVideoCall) return;

        // Both views are needed, since the delayed steps below touch both.
        if (localVideoView == null || remoteVideoView == null) {
            ChatAPI.loga("📱 Huawei: Cannot init video - views are null");
            return;
        }

        try {
            ChatAPI.loga("📱 Huawei: Starting video initialization");

            // 1. Удаленное видео показываем под оверлеем
            remoteVideoView.setVisibility(View.VISIBLE);
            // Without the media-overlay flag the remote surface sits below the local one, which
            // gets the flag at 200 ms.
            remoteVideoView.setZOrderMediaOverlay(false);

            // 2. Задержка для локального видео
            localVideoView.postDelayed(() -> {
                // These delayed steps run from the view's own queue, which release does not clear,
                // so each one rechecks the fields; release nulls the views and sets isCallActive
                // false, turning them into no-ops.
                if (localVideoView != null && isCallActive) {
                    localVideoView.setVisibility(View.VISIBLE);
                    localVideoView.setZOrderMediaOverlay(true);
                    localVideoView.setAlpha(1.0f);
                    localVideoView.bringToFront();
                    ChatAPI.loga("📱 Huawei: Local video shown with overlay=true");

                    // 3. Дополнительная проверка через 300ms
                    localVideoView.postDelayed(() -> {
                        if (localVideoView != null && remoteVideoView != null && isCallActive) {
                            localVideoView.bringToFront();
                            localVideoView.setZOrderMediaOverlay(true);
                            localVideoView.invalidate();
                            ChatAPI.loga("📱 Huawei: Z-order reapplied");
                        }
                    }, 300);
                }
            }, 200);

            // 4. Финальная проверка через 1 секунду
            localVideoView.postDelayed(() -> {
                // Scheduled from the start, not chained, so the sequence is: remote at once, local
                // at 200 ms, reapply at 500 ms, final check at 1000 ms.
                if (localVideoView != null && isVideoCall && isCallActive) {
                    ChatAPI.loga("📱 Huawei: Final Z-order check");
                    localVideoView.bringToFront();
                    localVideoView.setZOrderMediaOverlay(true);
                    if (localVideoView.getVisibility() != View.VISIBLE) {
                        localVideoView.setVisibility(View.VISIBLE);
                    }
                }
            }, 1000);

            ChatAPI.loga("📱 Huawei: Video initialization completed");
        } catch (Exception e) {
            ChatAPI.loga("📱 Huawei init error: " + e.getMessage());
        }
    }

    /**
     * Запуск ping для Huawei видео
     */
    public void startHuaweiVideoPing() {
        if (!isHuaweiDevice || !isVideoCall || !isCallActive) return;
        if (isPingActive) return;

        ChatAPI.loga("📱 Starting Huawei video ping");
        isPingActive = true;

        // The counter lives in this runnable, so each new start counts from zero again.
        pingRunnable = new Runnable() {
            int pingCount = 0;

            @Override
            public void run() {
                // Ends the cycle as soon as the call stops or turns to audio, even without a call
                // to updateCallState.
                if (!isCallActive || !isVideoCall) {
                    stopHuaweiVideoPing();
                    return;
                }

                pingCount++;

                if (localVideoView != null && remoteVideoView != null) {
                    // Защита от исчезновения
                    if (localVideoView.getVisibility() != View.VISIBLE) {
                        localVideoView.setVisibility(View.VISIBLE);
                        ChatAPI.loga("📱 Huawei video ping #" + pingCount + " - restored visibility");
                    }

                    // Каждые 3 пинга обновляем Z-order
                    if (pingCount % 3 == 0) {
                        localVideoView.bringToFront();
                        localVideoView.setZOrderMediaOverlay(true);
                        localVideoView.requestLayout();
                        localVideoView.invalidate();
                        ChatAPI.loga("📱 Huawei video ping #" + pingCount + " - refreshed Z-order");
                    }
                }

                // Продолжаем только 15 раз (30 секунд)
                if (pingCount < 15 && isCallActive) {
                    pingHandler.postDelayed(this, 2000);
                } else {
                    ChatAPI.loga("📱 Huawei video ping completed after " + pingCount + " pings");
                    // pingRunnable stays set here; a later stop clears it and a new start replaces
                    // it.
                    isPingActive = false;
                }
            }
        };
        pingHandler.post(pingRunnable);
    }

    /**
     * Остановка ping
     */
    public void stopHuaweiVideoPing() {
        if (pingRunnable != null) {
            pingHandler.removeCallbacks(pingRunnable);
            pingRunnable = null;
        }
        // Reset even when no runnable exists, so a stop always allows the next start.
        isPingActive = false;
        ChatAPI.loga("📱 Huawei video ping stopped");
    }

    /**
     * Радикальный фикс позиции видео
     */
    public void radicalHuaweiFix() {
        if (!isHuaweiDevice || !isVideoCall || !isCallActive) return;
        if (localVideoView == null || remoteVideoView == null) return;

        ChatAPI.loga("📱 Applying RADICAL Huawei fix");

        // Saved before hiding so each view returns to its own earlier state: a local view that was
        // GONE before the fix stays GONE afterwards.
        int savedLocalVisibility = localVideoView.getVisibility();
        int savedRemoteVisibility = remoteVideoView.getVisibility();

        // 1. Отключаем оба видео
        localVideoView.setVisibility(View.GONE);
        remoteVideoView.setVisibility(View.GONE);

        // 2. Включаем удаленное видео
        fixHandler.postDelayed(() -> {
            // Remote comes back at 200 ms and local 200 ms after that, so the local surface is
            // re-attached last with the overlay flag.
            if (localVideoView != null && remoteVideoView != null && isCallActive) {
                remoteVideoView.setVisibility(savedRemoteVisibility);
                remoteVideoView.setZOrderMediaOverlay(false);

                // 3. Включаем локальное видео
                fixHandler.postDelayed(() -> {
                    if (localVideoView != null && isCallActive) {
                        localVideoView.setVisibility(savedLocalVisibility);
                        localVideoView.setZOrderMediaOverlay(true);
                        localVideoView.bringToFront();
                        localVideoView.invalidate();
                        ChatAPI.loga("📱 Radical Huawei fix applied");
                    }
                }, 200);
            }
        }, 200);
    }

    /**
     * Особые настройки WebRTC для Huawei
     */
    public void applyHuaweiSpecificSettings() {
        if (!isHuaweiDevice) return;

        ChatAPI.loga("📱 Applying Huawei-specific WebRTC settings");
    }

    /**
     * Очистка ресурсов
     */
    public void release() {
        ChatAPI.loga("📱 Releasing HuaweiVideoHelper");

        // Stops the ping first, then empties both handlers, then drops the views and marks the
        // call inactive, which the view-posted steps check.
        stopHuaweiVideoPing();
        fixHandler.removeCallbacksAndMessages(null);
        pingHandler.removeCallbacksAndMessages(null);

        localVideoView = null;
        remoteVideoView = null;
        isCallActive = false;
    }
}
