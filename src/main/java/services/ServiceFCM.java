/*
 * Receives Firebase Cloud Messaging callbacks. New registration tokens go to ChatAPI, and each
 * data message keeps the CPU awake, is turned into a JSONObject and is dispatched by its "type"
 * field to a PushNotificationHandler method. The service keeps no state of its own.
 */
package services;

import static classes.ChatAPI.loga;

import android.content.Context;
import android.os.PowerManager;

import androidx.annotation.NonNull;

import classes.ChatAPI;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class ServiceFCM extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        loga("🔥 FCM: Получен новый токен: " + token);
        // The token is passed on with the fixed second argument 1; the messaging library calls
        // this on first registration and again whenever the token changes.
        ChatAPI.saveTokenFCM_HPK(token, 1);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        loga("📩 FCM: onMessageReceived() вызван");

        // The wake lock is taken before the payload check, so even an empty message keeps the CPU
        // awake for up to 60 seconds.
        acquireWakeLock(this);

        if (remoteMessage.getData() == null || remoteMessage.getData().isEmpty()) {
            loga("⚠️ FCM: Получено пустое сообщение (Data payload is empty)");
            return;
        }

        loga("✅ FCM: Данные сообщения: " + remoteMessage.getData().toString());

        try {
            // A missing "type" gives "" and falls to the default branch. The catch below also
            // receives exceptions thrown inside the handlers, and logs them with the same
            // parse-error text.
            JSONObject data = new JSONObject(remoteMessage.getData());
            String type = data.optString("type", "");

            loga("📝 FCM: Тип уведомления: " + type);

            switch (type) {
                case "incoming_call":
                    loga("📞 FCM: Входящий звонок обнаружен");
                    PushNotificationHandler.handleIncomingCall(this, data);
                    break;

                case "end_call":
                    loga("📞 FCM: Сигнал завершения звонка");
                    PushNotificationHandler.handleEndCall(this, data);
                    break;

                case "new_message":
                    PushNotificationHandler.handleNewMessage(this, data, 1);
                    break;
                case "system_message":
                    loga("📢 FCM: Системное сообщение");
                    PushNotificationHandler.handleSystemMessage(this, data);
                    break;

                case "missed_call":
                    loga("📞 HUAWEI/FCM: Missed call / Cancel signal");
                    // A missed call is handled exactly like end_call.
                    PushNotificationHandler.handleEndCall(this, data);
                    break;

                default:
                    loga("⚠️ FCM: Неизвестный тип сообщения: " + type);
            }

        } catch (Exception e) {
            loga("❌ FCM Error: Ошибка парсинга JSON: " + e.getMessage());
        }
    }

    private void acquireWakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // A partial lock keeps the CPU running with the screen off; the 60,000 ms timeout
            // releases it automatically, and each message creates a fresh lock object.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "voipcalls:IncomingCallFCM");
            wl.acquire(60 * 1000L);
            loga("🔓 WakeLock acquired from FCM");
        }
    }
}
