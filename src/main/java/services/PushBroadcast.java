package services;

import android.content.Context;

import classes.ChatAPI;

/**
 * Вспомогательный класс для работы с push-токенами.
 */
public class PushBroadcast {

    /**
     * These action constants are not read by the methods in this class.
     */
    public static final String ACTION_FCM_TOKEN = "PUSH_FCM_TOKEN";
    public static final String ACTION_HUAWEI_TOKEN = "PUSH_HUAWEI_TOKEN";

    /**
     * Обрабатывает новый FCM токен и сохраняет его
     *
     * @param context контекст приложения
     * @param token   FCM токен
     */
    public static void sendFcmToken(Context context, String token) {
        ChatAPI.loga("sendFcmToken: " + token);
        // Provider code 1 marks FCM and 2 marks Huawei; these codes must match the ones used in
        // HuaweiPushService.
        ChatAPI.saveTokenFCM_HPK(token, 1);
    }

    /**
     * Обрабатывает новый Huawei HMS токен и сохраняет его
     *
     * @param context контекст приложения
     * @param token   Huawei HMS токен
     */
    public static void sendHuaweiToken(Context context, String token) {
        // Unlike HuaweiPushService.onNewToken, this method saves null and empty tokens without
        // checking them.
        ChatAPI.loga("sendHuaweiToken: " + token);
        ChatAPI.saveTokenFCM_HPK(token, 2);
    }
}
