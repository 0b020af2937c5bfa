/*
 * Receives HMS push tokens and data messages. A non-empty new token is passed to
 * ChatAPI.saveTokenFCM_HPK as provider type 2. The message's data string is parsed as JSON, and
 * its type field routes it to PushNotificationHandler: new messages, incoming calls, end or missed
 * calls (both go to handleEndCall) and system messages. Empty payloads, unknown types and JSON
 * that cannot be parsed are only logged.
 */
package services;

import classes.ChatAPI;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import org.json.JSONObject;

public class HuaweiPushService extends HmsMessageService {

    @Override
    public void onNewToken(String token) {
        ChatAPI.loga("🔥 HUAWEI: Получен новый токен: " + token);
        // A null or empty token is only logged and never saved.
        if (token != null && !token.isEmpty()) {
            // Тип 2 - Huawei
            ChatAPI.saveTokenFCM_HPK(token, 2);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        ChatAPI.loga("📩 HUAWEI: onMessageReceived() вызван");

        // Обрабатываем только Data Payload.
        if (message.getData() != null && !message.getData().isEmpty()) {
            String jsonData = message.getData();

            ChatAPI.loga("✅ HUAWEI: Данные сообщения: " + jsonData);

            try {
                // Парсим JSON
                JSONObject json = new JSONObject(jsonData);
                // A missing type yields an empty string, which falls into the default branch and
                // is only logged.
                String type = json.optString("type", "");

                ChatAPI.loga("📝 HUAWEI: Тип уведомления: " + type);

                // Обрабатываем по типу
                switch (type) {
                    case "new_message":
                        // Тип 2 - Huawei
                        PushNotificationHandler.handleNewMessage(this, json, 2);
                        break;

                    case "incoming_call":
                        ChatAPI.loga("📞 HUAWEI: Входящий звонок обнаружен");
                        PushNotificationHandler.handleIncomingCall(this, json);
                        break;

                    case "end_call":
                        ChatAPI.loga("📞 HUAWEI: Сигнал завершения звонка");
                        PushNotificationHandler.handleEndCall(this, json);
                        break;

                    case "missed_call":
                        ChatAPI.loga("📞 HUAWEI/FCM: Missed call / Cancel signal");
                        // 👇 Пересылаем сигнал в обработчик завершения
                        PushNotificationHandler.handleEndCall(this, json);
                        break;

                    case "system_message":
                        ChatAPI.loga("📢 HUAWEI: Системное сообщение");
                        PushNotificationHandler.handleSystemMessage(this, json);
                        break;

                    default:
                        ChatAPI.loga("⚠️ HUAWEI: Неизвестный тип сообщения: " + type);
                        break;
                }

            } catch (Exception e) {
                // Parse errors and any exception thrown by a handler end here; the message is
                // dropped after logging.
                ChatAPI.loga("❌ HUAWEI Error: Ошибка парсинга JSON: " + e.getMessage());
            }

        } else {
            ChatAPI.loga("⚠️ HUAWEI: Получено пустое сообщение (Data payload is empty)");
        }
    }
}
