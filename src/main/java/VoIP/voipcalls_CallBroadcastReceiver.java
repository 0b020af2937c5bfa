/*
 * Turns three broadcast actions into call UI or service work. INCOMING_CALL checks the caller and
 * call ids, holds a CPU wake lock for up to 60 s and opens the incoming-call screen without
 * auto-answer; ACCEPT_CALL opens the same screen with auto_accept set; REJECT_CALL forwards the
 * caller and call ids to the call service under the REJECT_CALL action. Extras are copied under
 * the keys they arrive with, so senders and receivers must agree on those keys. Other actions are
 * ignored.
 */
package VoIP;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import classes.ChatAPI;

import services.voipcalls_CallService;

import ui.VoIP.voipcalls_IncomingCallActivity;

public class voipcalls_CallBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or action is dropped silently.
        if (intent == null || intent.getAction() == null) return;

        String action = intent.getAction();
        ChatAPI.loga("📢 voipcalls_CallBroadcastReceiver received: " + action);

        switch (action) {
            case "INCOMING_CALL":
                handleIncomingCall(context, intent);
                break;
            case "ACCEPT_CALL":
                handleAcceptCall(context, intent);
                break;
            case "REJECT_CALL":
                handleRejectCall(context, intent);
                break;
        }
    }

    private void handleIncomingCall(Context context, Intent intent) {
        // 0 marks a missing caller id, which the check below rejects.
        int callerId = intent.getIntExtra("caller_id", 0);
        String callerName = intent.getStringExtra("caller_name");
        String callId = intent.getStringExtra("call_id");
        // An absent call id becomes empty so logging and the emptiness check treat absent and
        // empty alike.
        if (callId == null) callId = "";
        boolean isVideo = intent.getBooleanExtra("is_video", false);
        String offer = intent.getStringExtra("offer");

        ChatAPI.loga("🔥 Incoming call broadcast received: ");
        ChatAPI.loga("   callerId: " + callerId);
        ChatAPI.loga("   callerName: " + callerName);
        ChatAPI.loga("   callId: " + callId);
        ChatAPI.loga("   isVideo: " + isVideo);

        // Проверяем валидность данных
        if (callerId == 0 || TextUtils.isEmpty(callId)) {
            ChatAPI.loga("❌ Invalid call data, ignoring");
            return;
        }

        // Захватываем WakeLock
        acquireWakeLock(context);

        // Открываем IncomingCallActivity
        Intent callIntent = new Intent(context, voipcalls_IncomingCallActivity.class);
        callIntent.putExtra("caller_id", callerId);
        callIntent.putExtra("caller_name", callerName);
        callIntent.putExtra("call_id", callId);
        callIntent.putExtra("is_video", isVideo);
        callIntent.putExtra("offer", offer);
        // The screen waits for the user instead of answering.
        callIntent.putExtra("auto_accept", false);
        // Needed because the activity is started from a receiver, not from an activity.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With SINGLE_TOP, a screen already on top receives the new call intent instead of a
        // second copy being stacked.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.startActivity(callIntent);
        ChatAPI.loga("✅ IncomingCallActivity started from broadcast");
    }

    /**
     * Unlike the incoming path, nothing is validated; absent extras pass on as 0, null or false.
     */
    private void handleAcceptCall(Context context, Intent intent) {
        String callId = intent.getStringExtra("call_id");
        int callerId = intent.getIntExtra("caller_id", 0);
        String callerName = intent.getStringExtra("caller_name");
        String offer = intent.getStringExtra("offer");
        boolean isVideo = intent.getBooleanExtra("is_video", false);

        ChatAPI.loga("✅ Accept call broadcast received, callId: " + callId);

        // Переходим в IncomingCallActivity с автоматическим ответом
        Intent callIntent = new Intent(context, voipcalls_IncomingCallActivity.class);
        callIntent.putExtra("caller_id", callerId);
        callIntent.putExtra("caller_name", callerName);
        callIntent.putExtra("call_id", callId);
        callIntent.putExtra("is_video", isVideo);
        callIntent.putExtra("offer", offer);
        callIntent.putExtra("auto_accept", true);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(callIntent);
    }

    private void handleRejectCall(Context context, Intent intent) {
        int callerId = intent.getIntExtra("caller_id", 0);
        String callId = intent.getStringExtra("call_id");

        ChatAPI.loga("📢 Reject call broadcast received, callId: " + callId);

        // Запускаем сервис для отклонения звонка
        Intent serviceIntent = new Intent(context, voipcalls_CallService.class);
        // The service reads the action to tell a rejection from its other work.
        serviceIntent.setAction("REJECT_CALL");
        serviceIntent.putExtra("caller_id", callerId);
        serviceIntent.putExtra("call_id", callId);

        // On Android 8 and later the service is started as a foreground service, as a background
        // app may not start a plain one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * The lock is not stored; its timed acquire lets it lapse on its own.
     */
    private void acquireWakeLock(Context context) {
        android.os.PowerManager powerManager =
                (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            android.os.PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    android.os.PowerManager.PARTIAL_WAKE_LOCK |
                            android.os.PowerManager.ON_AFTER_RELEASE,
                    "voipcalls:IncomingCallBroadcast"
            );
            // Released automatically after 60 s, so each incoming broadcast takes a new lock with
            // no release call.
            wakeLock.acquire(60000);
            ChatAPI.loga("🔓 WakeLock acquired from broadcast receiver");
        }
    }
}
