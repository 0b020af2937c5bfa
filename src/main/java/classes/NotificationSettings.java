/*
 * Sets up the notification channels the app posts to and hands out notification IDs and
 * PendingIntent request codes. createAllChannels registers six channels with the system on Android
 * 8.0 and later, each keyed by one of the channel ID constants below. NotificationIdHelper splits
 * IDs into blocks of one million: incoming calls from 1,000,000, missed calls from 2,000,000 and
 * chats from 3,000,000, so IDs of different kinds do not collide. The fixed service and download
 * IDs sit below all of those blocks.
 */
package classes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

public class NotificationSettings {

    /**
     * Each base starts a block of RANGE_SIZE IDs; the blocks must not overlap, so a new kind needs
     * a base at least RANGE_SIZE away from the others.
     */
    private static final int INCOMING_CALL_BASE = 1000000;
    private static final int MISSED_CALL_BASE = 2000000;
    private static final int CHAT_NOTIFICATION_BASE = 3000000;
    private static final int RANGE_SIZE = 1000000;
    // Id for notifications of serviceCall
    public static final int CALL_SERVICE_NTF = 1001;
    // Id for notifications of serviceChat
    public static final int CHAT_SERVICE_NTF = 1002;
    /**
     * The fixed IDs 1001 to 1003 are far below INCOMING_CALL_BASE, so they never clash with
     * generated IDs.
     */
    public static final int FILE_DOWNLOAD_CHAT_NTF = 1003;


    /**
     * Создает все необходимые каналы уведомлений.
     *
     * @param context Контекст приложения
     */
    public static void createAllChannels(Context context) {
        // Каналы уведомлений поддерживаются только на Android 8.0+

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            // Older releases have no NotificationChannel class, so returning here avoids touching
            // it.
            ChatAPI.loga("⚠️ Notification channels not supported on Android < 8.0 (current API: " + Build.VERSION.SDK_INT + ")");

            return;

        }



        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);



        // 1. Основной канал
        NotificationChannel mainChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
        );

        // 2. Канал для сообщений в чатах
        NotificationChannel chatChannel = new NotificationChannel(
                CHAT_CHANNEL_ID,
                CHAT_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
        );

        // 3. Канал для входящих звонков
        NotificationChannel incomingCallsChannel = new NotificationChannel(
                INCOMING_CALLS_CHANNEL_ID,
                INCOMING_CALLS_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
        );
        // Ringtone usage makes the system route the channel's sound through the ringtone stream
        // rather than the notification stream.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Android keeps a channel's sound, vibration and importance once it exists under an ID, so
        // changing them here has no effect on installed apps unless the channel ID changes.
        incomingCallsChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), audioAttributes);
        incomingCallsChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        incomingCallsChannel.enableVibration(true);
        // Starts at once, vibrates 500 ms, pauses 500 ms, then vibrates 500 ms.
        incomingCallsChannel.setVibrationPattern(new long[]{0, 500, 500, 500});

        // 4. Канал для пропущенных звонков
        NotificationChannel missedCallsChannel = new NotificationChannel(
                MISSED_CALLS_CHANNEL_ID,
                MISSED_CALLS_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
        );
        // Silent and without vibration, so a missed call shows without disturbing the user.
        missedCallsChannel.setSound(null, null);
        missedCallsChannel.enableVibration(false);
        missedCallsChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(missedCallsChannel);

        // 5. Канал для активных звонков
        NotificationChannel activeCallsChannel = new NotificationChannel(
                CALLS_CHANNEL_ID,
                CALLS_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
        );
        activeCallsChannel.setSound(null, null);
        activeCallsChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Lets call notifications show while Do Not Disturb is on.
        activeCallsChannel.setBypassDnd(true);

        // 6. Канал для уведомлей от сервиса
        NotificationChannel serviceChannel = new NotificationChannel(
                SERVICE_CHANNEL_ID,
                SERVICE_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
        );

        // Создаем все каналы
        notificationManager.createNotificationChannel(mainChannel);
        notificationManager.createNotificationChannel(chatChannel);
        notificationManager.createNotificationChannel(incomingCallsChannel);
        notificationManager.createNotificationChannel(activeCallsChannel);
        notificationManager.createNotificationChannel(serviceChannel);
        notificationManager.createNotificationChannel(missedCallsChannel);

        // Logged only on the path where channels are created.
        ChatAPI.loga("✅ Notification channels created");
    }

    /**
     * Идентификаторы для основного канала уведомлений
     */
    public static final String NOTIFICATION_CHANNEL_ID = "Mitetro_connect_notification";
    /**
     * The names below are the labels users see in system settings; the IDs are the keys other code
     * passes when posting.
     */
    public static final String NOTIFICATION_CHANNEL_NAME = "Demo Messenger notification";

    /**
     * Идентификаторы для канала сообщений в чатах
     */
    public static final String CHAT_CHANNEL_ID = "Mitetro_connect_chat_messages";
    public static final String CHAT_CHANNEL_NAME = "Demo Messenger chat messages";

    /**
     * Идентификаторы для канала входящих звонков
     */
    public static final String INCOMING_CALLS_CHANNEL_ID = "Mitetro_connect_incoming_calls";
    public static final String INCOMING_CALLS_CHANNEL_NAME = "Demo Messenger incoming calls";

    /**
     * Used by createAllChannels for the silent missed-calls channel.
     */
    public static final String MISSED_CALLS_CHANNEL_ID = "Mitetro_connect_missed_calls";
    public static final String MISSED_CALLS_CHANNEL_NAME = "Demo Messenger missed calls";


    /**
     * Идентификаторы для канала звонков
     */
    public static final String CALLS_CHANNEL_ID = "Mitetro_connect_active_calls";
    /**
     * Low importance, so the ongoing-call notification shows without sound or pop-up.
     */
    public static final String CALLS_CHANNEL_NAME = "Demo Messenger active calls";

    /**
     * Идентификаторы для канала Service SERVICE_CHANNEL_ID
     */
    public static final String SERVICE_CHANNEL_ID = "Mitetro_connect_service_notification";
    /**
     * Low importance, for the ongoing notification of background services.
     */
    public static final String SERVICE_CHANNEL_NAME = "Demo Messenger service notification";


    /**
     * Структурированный генератор ID уведомлений
     */
    public static class NotificationIdHelper {

        /**
         * ID для incoming call
         * Диапазон: 1,000,000 - 1,999,999
         */
        public static int getIncomingCallId(String callId) {
            // Null or empty IDs all share the block's first ID, so such calls replace each other's
            // notification.
            if (callId == null || callId.isEmpty()) {
                return INCOMING_CALL_BASE;
            }
            // Используем hashCode для разброса, но ограничиваем диапазоном
            return INCOMING_CALL_BASE + (Math.abs(callId.hashCode() % RANGE_SIZE));
        }

        /**
         * ID для пропущенного звонка
         * Диапазон: 2,000,000 - 2,999,999
         */
        public static int getMissedCallId(String callerName) {
            // Requires a non-null callerName, since hashCode is called on it directly; equal names
            // give the same ID, so a newer missed call from that caller replaces the older one.
            int notifId = MISSED_CALL_BASE + Math.abs(callerName.hashCode() % RANGE_SIZE);

            ChatAPI.loga("getMissedCallId="+notifId);

            return notifId;

        }

        // ID для уведомлений о чатах
        public static int getChatNotificationId(int chatId) {
            // Chat 42 gives 3,000,042, and chat 1,000,042 wraps to the same ID.
            return CHAT_NOTIFICATION_BASE + (Math.abs(chatId) % RANGE_SIZE);
        }


        /**
         * Генерирует requestCode для PendingIntent
         */
        public static int getRequestCode(String callId) {
            if (callId == null || callId.isEmpty()) {
                // Without an ID the code comes from the clock, so it differs between calls and
                // matches no earlier PendingIntent.
                return (int)(System.currentTimeMillis() % Integer.MAX_VALUE);
            }

            // Используем hashCode, но берем модуль от MAX_VALUE
            return Math.abs(callId.hashCode() % Integer.MAX_VALUE);
        }

        /**
         * Генерирует requestCode для чата
         */
        public static int getRequestCodeChat(long messageId) {
            // The remainder is below Integer.MAX_VALUE, so the cast to int keeps the value;
            // message 5,000,000,000 gives 2,852,516,353, which does not fit, so the remainder
            // gives 852,516,354.
            return (int)(Math.abs(messageId) % Integer.MAX_VALUE);
        }

        /**
         * Gives the same result as getIncomingCallId for every input, including null and empty.
         */
        public static int getNotificationIdFromCallId(String callId) {
            if (callId == null || callId.isEmpty()) {
                return INCOMING_CALL_BASE;
            }
            return getIncomingCallId(callId);
        }
    }


}
