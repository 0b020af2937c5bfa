package ui.VoIP;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import classes.ChatAPI;
import classes.NotificationSettings;

import com.mitetro.connect.R;
import com.mitetro.connect.databinding.VoipcallsActivityIncomingBinding;

import java.util.ArrayList;
import java.util.List;

import services.voipcalls_CallService;

import settings.MySet;

/**
 * Incoming-call screen, opened by the call push notification or by voipcalls_CallBroadcastReceiver.
 * It shows the caller, asks for the microphone (and camera for video), preloads the call service so
 * the signalling socket is up, and then opens voipcalls_CallActivity on answer or sends REJECT_CALL
 * to the service on decline. It closes when the call ends before it is answered.
 */
public class voipcalls_IncomingCallActivity extends AppCompatActivity {

    private static final int REQUEST_CALL_PERMISSIONS = 300;

    private VoipcallsActivityIncomingBinding binding;

    private int callerId;
    private String callerName;
    private String callId;
    private boolean isVideo;
    private String offer;
    // Answer was asked for while the permissions were still missing.
    private boolean isAnswerPending = false;

    private BroadcastReceiver callEventReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shown over the lock screen, turning the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        binding = VoipcallsActivityIncomingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.voipcallsBtnAnswer.setOnClickListener(v -> answerCall());
        binding.voipcallsBtnReject.setOnClickListener(v -> declineCall());
        binding.voipcallsBtnGrantPermissions.setOnClickListener(v -> requestCallPermissions());

        registerCallEventReceiver();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        callerId = intent.getIntExtra("caller_id", 0);
        callerName = intent.getStringExtra("caller_name");
        callId = intent.getStringExtra("call_id");
        if (callId == null) callId = "";
        isVideo = intent.getBooleanExtra("is_video", false);
        offer = intent.getStringExtra("offer");
        boolean autoAccept = intent.getBooleanExtra("auto_accept", false);
        boolean fromNotification = intent.getBooleanExtra("from_notification", false);

        ChatAPI.loga("📞 IncomingCallActivity: callId=" + callId + ", callerId=" + callerId + ", isVideo=" + isVideo
                + ", offer=" + (offer != null ? offer.length() : 0) + ", autoAccept=" + autoAccept
                + ", fromNotification=" + fromNotification);

        if (callerName == null || callerName.isEmpty()) {
            callerName = getString(R.string.user) + " " + callerId;
        }
        binding.voipcallsIncomingCallerName.setText(callerName);
        binding.voipcallsIncomingCallType.setText(isVideo ? R.string.voipcalls_incoming_video_call : R.string.voipcalls_incoming_call);
        loadAvatar();
        updatePermissionViews();

        // The service connects the signalling socket, so the offer, the caller's end and a
        // decline can travel while this screen rings. A running service already holds a call.
        if (!voipcalls_CallService.isRunning()) {
            Intent preload = new Intent(this, voipcalls_CallService.class);
            preload.setAction("PRELOAD_CALL");
            preload.putExtra("call_id", callId);
            preload.putExtra("caller_id", callerId);
            preload.putExtra("caller_name", callerName);
            preload.putExtra("is_video", isVideo);
            ContextCompat.startForegroundService(this, preload);
        }

        if (autoAccept) {
            answerCall();
        }
    }

    private void loadAvatar() {
        // Same address and cache key as the call screen.
        String imageUrl = "http://img.example/get_user_icon/" + callerId + "-" + MySet.setting_icon_user_size + ".jpg";
        String cacheKey = "user_icon_" + callerId + "_" + MySet.setting_icon_user_size + ".jpg";
        ChatAPI.getCroppedBitmapByURLAsync(imageUrl, cacheKey, bitmap -> runOnUiThread(() -> {
            if (binding != null && bitmap != null && !isDestroyed()) {
                binding.voipcallsIncomingCallerAvatar.setImageBitmap(bitmap);
            }
        }));
    }

    private String[] missingPermissions() {
        String[] needed = isVideo ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}
                : new String[]{Manifest.permission.RECORD_AUDIO};
        List<String> missing = new ArrayList<>();
        for (String perm : needed) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
            }
        }
        return missing.toArray(new String[0]);
    }

    private void updatePermissionViews() {
        String[] missing = missingPermissions();
        if (missing.length == 0) {
            binding.voipcallsPermissionHint.setVisibility(View.GONE);
            binding.voipcallsBtnGrantPermissions.setVisibility(View.GONE);
            return;
        }
        binding.voipcallsPermissionHint.setText(Manifest.permission.RECORD_AUDIO.equals(missing[0])
                ? R.string.voipcalls_permission_microphone : R.string.voipcalls_permission_camera);
        binding.voipcallsPermissionHint.setVisibility(View.VISIBLE);
        binding.voipcallsBtnGrantPermissions.setVisibility(View.VISIBLE);
    }

    private void requestCallPermissions() {
        String[] missing = missingPermissions();
        if (missing.length > 0) {
            ActivityCompat.requestPermissions(this, missing, REQUEST_CALL_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CALL_PERMISSIONS) return;
        updatePermissionViews();
        if (isAnswerPending && missingPermissions().length == 0) {
            answerCall();
        }
        isAnswerPending = false;
    }

    private void answerCall() {
        if (missingPermissions().length > 0) {
            isAnswerPending = true;
            requestCallPermissions();
            return;
        }
        ChatAPI.loga("✅ IncomingCallActivity: answering callId=" + callId);
        cancelIncomingNotification();

        Intent intent = new Intent(this, voipcalls_CallActivity.class);
        intent.putExtra("peer_id", callerId);
        intent.putExtra("peer_name", callerName);
        intent.putExtra("call_id", callId);
        intent.putExtra("is_incoming", true);
        intent.putExtra("is_video", isVideo);
        intent.putExtra("offer", offer);
        startActivity(intent);
        finish();
    }

    private void declineCall() {
        ChatAPI.loga("🚫 IncomingCallActivity: declining callId=" + callId);
        Intent intent = new Intent(this, voipcalls_CallService.class);
        intent.setAction("REJECT_CALL");
        intent.putExtra("caller_id", callerId);
        intent.putExtra("call_id", callId);
        ContextCompat.startForegroundService(this, intent);
        cancelIncomingNotification();
        finish();
    }

    private void cancelIncomingNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(NotificationSettings.NotificationIdHelper.getIncomingCallId(callId));
        }
    }

    // The offer may come over the socket after the push; the call ending closes the screen.
    private void registerCallEventReceiver() {
        callEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String eventCallId = intent.getStringExtra("call_id");
                if (!callId.equals(eventCallId)) return;
                if ("OFFER_RECEIVED".equals(intent.getAction())) {
                    String sdp = intent.getStringExtra("offer");
                    if (sdp != null && !sdp.isEmpty()) offer = sdp;
                } else if (!isFinishing()) {
                    ChatAPI.loga("📞 IncomingCallActivity: call ended before answer");
                    finish();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("OFFER_RECEIVED");
        filter.addAction("CALL_ENDED");
        LocalBroadcastManager.getInstance(this).registerReceiver(callEventReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        if (callEventReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(callEventReceiver);
            callEventReceiver = null;
        }
        binding = null;
        super.onDestroy();
    }
}
