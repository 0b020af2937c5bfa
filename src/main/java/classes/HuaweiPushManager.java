package classes;

import android.content.Context;

import com.huawei.agconnect.AGConnectInstance;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.api.HuaweiMobileServicesUtil;
import com.huawei.hms.common.ApiException;

import services.PushBroadcast;

public class HuaweiPushManager {

    /**
     * Инициализация Huawei Push (HMS Core)
     * Автоматически проверяет доступность HMS и получает токен
     */
    public static void init(Context ctx) {
        // Проверяем доступность HMS Core (0 — сервисы доступны)
        int hmsAvailable = HuaweiMobileServicesUtil.isHuaweiMobileServicesAvailable(ctx);

        // Any nonzero result means HMS Core is missing, outdated or unusable, so no token request
        // is made and nothing is broadcast or saved.
        if (hmsAvailable != 0) {
            ChatAPI.loga("HMS Core недоступен (код: " + hmsAvailable + ") — пропускаем инициализацию");
            return;
        }

        ChatAPI.loga("HMS Core доступен. Получаем токен...");

        // Получаем токен в отдельном потоке
        new Thread(() -> {
            try {
                // Получаем app_id из настроек AGConnect
                String app_id = AGConnectInstance.getInstance()
                        .getOptions()
                        .getString("client/app_id");

                ChatAPI.loga(app_id);

                // Получаем токен для Huawei
                String token = HmsInstanceId.getInstance(ctx).getToken(app_id, "HCM");

                // A null or empty token is only logged: no broadcast and no save happen, and
                // nothing retries here.
                if (token != null && !token.isEmpty()) {
                    ChatAPI.loga("HUAWEI TOKEN получен");

                    // Рассылаем токен через PushBroadcast
                    PushBroadcast.sendHuaweiToken(ctx, token);

                    // Сохраняем токен через ChatAPI
                    ChatAPI.saveTokenFCM_HPK(token, 2);

                } else {
                    ChatAPI.loga("HUAWEI TOKEN пустой");
                }

            } catch (ApiException e) {
                ChatAPI.loga("HuaweiPushManager ApiException: " + e.getStatusCode() + " - " + e.getMessage());
            } catch (Exception e) {
                ChatAPI.loga("HuaweiPushManager Exception: " + e.getMessage());
            }
        }).start();
    }
}
