/*
 * Runs the calling service: it holds the state of one call, owns the signaling client, the WebRTC
 * manager and the ringtone manager, and keeps a foreground notification up while a call is in
 * progress. onCreate builds these objects and connects signaling with the stored token. After
 * that, signaling callbacks and onStartCommand actions update the shared fields (currentCallId,
 * remotePeerId, remotePeerName, isCallActive, isCallEnded, callDirection) and pass events to the
 * UI as local broadcasts. Every way a call can end goes through handleCallEnded, which records
 * call history, cancels notifications, broadcasts the outcome, resets state and stops the service.
 * On Android 10 and above, the foreground service types are chosen from the call kind and the
 * granted permissions.
 */
package services;

import VoIP.voipcalls_CallManager;
import VoIP.voipcalls_RingtoneManager;
import VoIP.voipcalls_SignalingClient;
import VoIP.voipcalls_WebRTCManager;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import classes.NotificationSettings;
import classes.PreferencesManager;

import com.mitetro.connect.R;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import ui.VoIP.voipcalls_CallActivity;

import static classes.ChatAPI.loga;

/**
 * Reached two ways: bound clients get the instance through CallBinder and call its public methods
 * and fields, and started commands arrive in onStartCommand with an action string.
 */
public class voipcalls_CallService extends Service {
    /**
     * One id serves for startForeground, for finding the shown notification in
     * updateForegroundServiceTypes, and for the cancels in handleCallEnded and onDestroy, so all
     * of these act on the same notification.
     */
    private static final int FOREGROUND_SERVICE_ID = 1001;
    /**
     * Ongoing and connecting notifications are posted on this channel; the notice shown when a
     * call is rejected as busy goes on the missed-calls channel.
     */
    private static final String ACTIVE_CALLS_CHANNEL_ID = "Mitetro_connect_active_calls";
    private static final String MISSED_CALLS_CHANNEL_ID = "Mitetro_connect_missed_calls";
    /**
     * Matches the "END_CALL" case in onStartCommand, so the hang-up button on the active-call
     * notification leads to handleCallEnded with reason local_end.
     */
    private static final String ACTION_END_CALL = "END_CALL";

    private NotificationManager notificationManager;
    public voipcalls_SignalingClient signalingClient;
    public voipcalls_WebRTCManager webRTCManager;
    /**
     * onIncomingCall sets the direction to INCOMING, setCallActive sets it to OUTGOING, and
     * resetCallState puts it back to UNKNOWN; handleCallEnded reads it to label the history entry.
     */
    private static final int CALL_DIRECTION_UNKNOWN = 0;
    private static final int CALL_DIRECTION_INCOMING = 1;
    private static final int CALL_DIRECTION_OUTGOING = 2;
    private int callDirection = CALL_DIRECTION_UNKNOWN;
    /**
     * Static, so other code can check it through isRunning() without binding; it is true from
     * onCreate until onDestroy.
     */
    private static boolean isRunning = false;

    private final IBinder binder = new CallBinder();

    /**
     * Holds an empty string rather than null when there is no call, because the callbacks compare
     * it with currentCallId.equals(...).
     */
    private String currentCallId = "";
    public voipcalls_RingtoneManager ringtoneManager;
    /**
     * Stays -1 while idle; handleCallEnded writes history only when this is above zero.
     */
    private int remotePeerId = -1;
    private String remotePeerName = "";
    /**
     * isCallActive marks a call in progress and drives the busy check. isCallEnded stops
     * handleCallEnded from running twice for the same call.
     */
    private boolean isCallActive = false;
    /**
     * Zero means the timer never started, and handleCallEnded then records the call as missed with
     * a duration of 0.
     */
    private long callStartTime = 0;
    private boolean isCallEnded = false;
    /**
     * Records which FOREGROUND_TYPE_* was last applied successfully, so
     * updateForegroundServiceTypes can skip a call that would change nothing.
     */
    private int currentForegroundType = FOREGROUND_TYPE_NONE;

    /**
     * PHONE_ONLY is used while waiting or connecting, AUDIO_CALL can add the microphone type, and
     * VIDEO_CALL can add both microphone and camera.
     */
    private static final int FOREGROUND_TYPE_NONE = 0;
    private static final int FOREGROUND_TYPE_PHONE_ONLY = 1;
    private static final int FOREGROUND_TYPE_AUDIO_CALL = 2;
    private static final int FOREGROUND_TYPE_VIDEO_CALL = 3;

    public static boolean isRunning() {
        return isRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        loga("🔧 CallService onCreate");
        // Runs before notificationManager and webRTCManager are assigned, so here it skips the
        // notification cancel and the endCall step and only sets the fields to their idle values.
        resetCallState();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channels are created before any NotificationCompat builder in this class posts on
        // them.
        NotificationSettings.createAllChannels(this);
        ringtoneManager = new voipcalls_RingtoneManager();
        loga("🔊 RingtoneManager initialized");
        signalingClient = new voipcalls_SignalingClient(this);
        webRTCManager = new voipcalls_WebRTCManager();
        // webRTCManager is initialised before connectSignaling because the listener's callbacks
        // use it as soon as events arrive.
        webRTCManager.init(getApplicationContext(), PreferencesManager.getInstance().getUserId(), null);
        // If the stored token is null or empty, connectSignaling only logs and returns, so the
        // service stays up but receives no signaling events.
        connectSignaling(PreferencesManager.getInstance().getUserToken());
        isCallEnded = false;
        currentForegroundType = FOREGROUND_TYPE_NONE;
    }


    // Maps a FOREGROUND_TYPE_* value to service type flags; microphone and camera are added only when permitted.
    private int getForegroundServiceTypes(int foregroundType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return 0;
        }

        int types = 0;

        // Example: VIDEO_CALL with microphone granted and camera denied gives PHONE_CALL |
        // MICROPHONE. PHONE_ONLY, NONE and any unlisted value fall to the default branch and give
        // PHONE_CALL alone.
        switch (foregroundType) {
            case FOREGROUND_TYPE_AUDIO_CALL:
                types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                }
                break;

            case FOREGROUND_TYPE_VIDEO_CALL:
                types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                }

                if (checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
                }
                break;

            case FOREGROUND_TYPE_PHONE_ONLY:
            default:
                types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
                break;
        }

        return types;
    }

    /**
     * Starts or refreshes the foreground state under FOREGROUND_SERVICE_ID with the given
     * notification. Calling it again with the same id replaces the notification that is shown.
     */
    private void startForegroundWithTypes(int foregroundType, Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int types = getForegroundServiceTypes(foregroundType);

            if (types != 0) {
                try {
                    startForeground(FOREGROUND_SERVICE_ID, notification, types);
                    // currentForegroundType takes the requested type only when the typed call
                    // succeeds; every other path records NONE.
                    currentForegroundType = foregroundType;
                    loga("✅ Foreground started with types: " + types);
                } catch (Exception e) {
                    // If the system refuses the typed start, for example because a type's
                    // permission is missing, the plain two-argument form is used so the service
                    // still becomes foreground.
                    loga("❌ Failed to start foreground with types, falling back: " + e.getMessage());
                    startForeground(FOREGROUND_SERVICE_ID, notification);
                    currentForegroundType = FOREGROUND_TYPE_NONE;
                }
            } else {
                startForeground(FOREGROUND_SERVICE_ID, notification);
                currentForegroundType = FOREGROUND_TYPE_NONE;
            }
        } else {
            startForeground(FOREGROUND_SERVICE_ID, notification);
            currentForegroundType = FOREGROUND_TYPE_NONE;
        }
    }

    /**
     * Changes only the service types and keeps the notification that is already visible, by
     * calling startForeground again with the same id and a new type mask.
     */
    private void updateForegroundServiceTypes(int newType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            loga("ℹ️ Skipping service type update - below Android 10");
            return;
        }
        if (currentForegroundType == newType) {
            loga("ℹ️ Service type already " + newType + ", skipping update");
            return;
        }
        loga("🔄 Updating foreground service types from " + currentForegroundType + " to " + newType);
        Notification currentNotification = null;
        try {
            // The notification is searched for by FOREGROUND_SERVICE_ID among this app's active
            // notifications, so the content the user sees stays the same when the types change.
            StatusBarNotification[] activeNotifications = notificationManager != null ?
                    notificationManager.getActiveNotifications() : null;
            if (activeNotifications != null) {
                for (StatusBarNotification sbn : activeNotifications) {
                    if (sbn.getId() == FOREGROUND_SERVICE_ID) {
                        currentNotification = sbn.getNotification();
                        break;
                    }
                }
            }
            // If nothing is shown under that id, a minimal ongoing call notification is built that
            // opens the call screen and shows the peer name, or an empty text if there is none.
            if (currentNotification == null) {
                Intent intent = new Intent(this, voipcalls_CallActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                currentNotification = new NotificationCompat.Builder(this,ACTIVE_CALLS_CHANNEL_ID)
                        .setContentTitle(getString(R.string.voipcalls_call))
                        .setContentText(remotePeerName != null ? remotePeerName : "")
                        .setSmallIcon(R.drawable.incoming_call)
                        .setOngoing(true)
                        .setContentIntent(pendingIntent)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .build();
            }
            startForegroundWithTypes(newType, currentNotification);
        } catch (Exception e) {
            loga("❌ Failed to update foreground types: " + e.getMessage());
            if (currentNotification != null) {
                try {
                    startForeground(FOREGROUND_SERVICE_ID, currentNotification);
                } catch (Exception ex) {
                    loga("❌ Fallback also failed: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Switches the ringing state to an ongoing, silent call notification under
     * FOREGROUND_SERVICE_ID. onCallAccepted calls it, and bound clients can call it too.
     */
    public void updateToActiveCall(String peerName) {
        loga("🔔 Updating to active call notification");

        // The incoming-call notification uses its own id, which the helper derives from the call
        // id, so it has to be cancelled on its own; this does not happen when currentCallId is
        // empty.
        if (!TextUtils.isEmpty(currentCallId) && notificationManager != null) {
            int incomingCallNotificationId = NotificationSettings.NotificationIdHelper.getIncomingCallId(currentCallId);
            notificationManager.cancel(incomingCallNotificationId);
            loga("🔕 Cancelled incoming call notification for callId=" + currentCallId);
        }

        Intent intent = new Intent(this, voipcalls_CallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("call_id", currentCallId);
        intent.putExtra("peer_id", remotePeerId);
        intent.putExtra("peer_name", peerName);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the notification always opens the call screen with the latest call and peer.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The hang-up intent targets this service, not an activity, so tapping it reaches
        // onStartCommand even when no call screen is open.
        Intent hangupIntent = new Intent(this, voipcalls_CallService.class);
        hangupIntent.setAction(ACTION_END_CALL);
        hangupIntent.putExtra("call_id", currentCallId);
        PendingIntent hangupPendingIntent = PendingIntent.getService(this, 0, hangupIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ACTIVE_CALLS_CHANNEL_ID)
                .setSmallIcon(R.drawable.incoming_call)
                .setContentTitle(getString(R.string.voipcalls_call))
                .setContentText(peerName)
                .setOngoing(true)
                .setSilent(true)
                .setContentIntent(pendingIntent)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // On Android 12 and above the notification uses the call style with the hang-up intent;
        // older versions get a plain hang-up action button instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setStyle(NotificationCompat.CallStyle.forOngoingCall(
                    new Person.Builder().setName(peerName).build(),
                    hangupPendingIntent));
        } else {
            builder.addAction(R.drawable.reject_call, getString(R.string.voipcalls_hang_up), hangupPendingIntent);
        }

        Notification notification = builder.build();

        // The video flag is read from webRTCManager at this moment, so the foreground type matches
        // the media the manager reports when the call is accepted.
        boolean isVideo = isVideoCall();
        int foregroundType = isVideo ? FOREGROUND_TYPE_VIDEO_CALL : FOREGROUND_TYPE_AUDIO_CALL;
        startForegroundWithTypes(foregroundType, notification);
        loga("🔔 Updated to active call notification (video=" + isVideo + ", type=" + foregroundType + ")");
    }

    /**
     * Moves the foreground type to VIDEO_CALL when webRTCManager reports a video call. It falls
     * back to AUDIO_CALL if the camera permission is missing, and does nothing below Android 10 or
     * for audio calls.
     */
    public void updateServiceTypeForVideo() {
        loga("📹 updateServiceTypeForVideo called");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            loga("ℹ️ Skipping service type update - below Android 10");
            return;
        }
        if (webRTCManager != null && webRTCManager.isVideoCall()) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                loga("⚠️ CAMERA permission not granted, cannot add CAMERA type");
                updateForegroundServiceTypes(FOREGROUND_TYPE_AUDIO_CALL);
                return;
            }
            updateForegroundServiceTypes(FOREGROUND_TYPE_VIDEO_CALL);

            // SERVICE_TYPE_UPDATED is sent even when updateForegroundServiceTypes skipped the
            // change because the type was already VIDEO_CALL.
            Intent intent = new Intent("SERVICE_TYPE_UPDATED");
            intent.putExtra("has_camera", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            loga("✅ Service type updated to VIDEO_CALL");
        } else {
            loga("ℹ️ Not a video call, skipping update");
        }
    }

    private boolean isVideoCall() {
        return webRTCManager != null && webRTCManager.isVideoCall();
    }

    /**
     * Posts a low-priority notification with secret lock-screen visibility, typed PHONE_ONLY. In
     * ACCEPT_CALL it runs right after the typed start, so the recorded type becomes PHONE_ONLY
     * until updateServiceTypeForVideo or updateToActiveCall sets it again.
     */
    private void startServiceForeground(String content) {
        loga("🔔 Starting foreground service with text: " + content);
        Notification notification =  new NotificationCompat.Builder(this, ACTIVE_CALLS_CHANNEL_ID)
                .setContentTitle("Mitetro Connect")
                .setContentText(content)
                .setSmallIcon(R.drawable.incoming_call)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .build();
        startForegroundWithTypes(FOREGROUND_TYPE_PHONE_ONLY, notification);
    }

    /**
     * Connects with the user id as text and the token. One anonymous listener handles every
     * signaling event; it reads and writes this service's fields directly and reaches the UI
     * through local broadcasts.
     */
    private void connectSignaling(String token) {
        if (token == null || token.isEmpty()) {
            loga("❌ Cannot connect: token is empty");
            return;
        }
        signalingClient.connect(String.valueOf(PreferencesManager.getInstance().getUserId()), token,
                new voipcalls_SignalingClient.SignalingListener() {

                    @Override
                    public void onConnected() {
                        loga("✅ Signaling connected");
                        // Passing null and -1 makes sendLocalBroadcast add no call_id or from_id
                        // extras.
                        sendLocalBroadcast("SIGNALING_CONNECTED", null, -1);
                    }

                    @Override
                    public void onDisconnected() {
                        loga("❌ Signaling disconnected");
                        sendLocalBroadcast("SIGNALING_DISCONNECTED", null, -1);
                        // Losing signaling ends an active call with reason signaling_disconnected,
                        // which handleCallEnded broadcasts as CALL_ENDED.
                        if (isCallActive) {
                            loga("📞 Call was active during disconnect, ending call");
                            handleCallEnded(currentCallId, -1, "signaling_disconnected");
                        }
                    }

                    @Override
                    public void onIncomingCall(int fromId, String callerName, String callId,
                                               String sdp, List<Map<String, String>> candidates, boolean isVideo) {
                        loga("📞 onIncomingCall: callerId=" + fromId + ", callId=" + callId + ", isVideo=" + isVideo);
                        // A repeated offer for the current active call is only broadcast again
                        // with offer and call_id. State is left alone and the call is not
                        // rejected.
                        if (isCallActive && Objects.equals(currentCallId, callId)) {
                            loga("ℹ️ Duplicate incoming call - sending broadcast anyway");
                            Intent intent = new Intent("OFFER_RECEIVED");
                            intent.putExtra("offer", sdp);
                            intent.putExtra("call_id", callId);
                            LocalBroadcastManager.getInstance(voipcalls_CallService.this).sendBroadcast(intent);
                            return;
                        }
                        loga("🔍 Busy check BEFORE:");
                        loga("   isCallActive = " + isCallActive);
                        loga("   webRTCManager = " + (webRTCManager != null));
                        if (webRTCManager != null) {
                            loga("   webRTCManager.isCallActive() = " + webRTCManager.isCallActive());
                        }
                        loga("   currentCallId = " + currentCallId);
                        // The line counts as busy if either this service or the WebRTC manager
                        // reports a call. The new caller is rejected over signaling and gets a
                        // busy notice. The stop after 2 s only happens if no call is active by
                        // then.
                        if (isCallActive || (webRTCManager != null && webRTCManager.isCallActive())) {
                            loga("☎️ Busy in another call, rejecting call from " + fromId);
                            if (signalingClient != null) {
                                signalingClient.rejectCall(fromId, callId);
                            }
                            showMissedCallNotification(callerName, isVideo);
                            scheduleServiceStopIfInactive();
                            return;
                        }
                        // currentCallId still holds the id from before this offer (an earlier call's,
                        // or this one's when PRELOAD_CALL set it), so a service with no call cancels
                        // nothing and a push's notification for the new call stays.
                        if (notificationManager != null && !TextUtils.isEmpty(currentCallId)) {
                            int previousCallNotificationId = NotificationSettings.NotificationIdHelper.getIncomingCallId(currentCallId);
                            notificationManager.cancel(previousCallNotificationId);
                            loga("🔕 Cancelled previous incoming call notification for callId=" + currentCallId);
                        }
                        // The offer becomes the current call. Setting the direction to INCOMING
                        // makes later setCallActive calls return early.
                        currentCallId = callId;
                        remotePeerId = fromId;
                        remotePeerName = callerName;
                        isCallActive = true;
                        isCallEnded = false;
                        callDirection = CALL_DIRECTION_INCOMING;
                        loga("📞 Call direction set to: INCOMING");
                        if (webRTCManager == null) {
                            loga("⚠️ CRITICAL: webRTCManager is null when incoming call received!");
                        } else {
                            // Relay candidates that arrive with the offer are given to the manager
                            // before the UI receives the offer.
                            if (candidates != null && !candidates.isEmpty()) {
                                webRTCManager.addRemoteRelayCandidates(candidates);
                                loga("✅ Saved " + candidates.size() + " relay candidates");
                            }
                        }
                        // The SDP is not applied to webRTCManager here; receivers get it in the
                        // broadcast, and ACCEPT_CALL later passes an offer to acceptCall.
                        Intent intent = new Intent("OFFER_RECEIVED");
                        intent.putExtra("offer", sdp);
                        intent.putExtra("call_id", callId);
                        intent.putExtra("caller_id", fromId);
                        intent.putExtra("caller_name", callerName);
                        intent.putExtra("is_video", isVideo);
                        LocalBroadcastManager.getInstance(voipcalls_CallService.this).sendBroadcast(intent);
                        loga("📡 Broadcast OFFER_RECEIVED sent");
                    }

                    @Override
                    public void onRenegotiationOffer(String callId, int fromId, String offer,
                                                     boolean isVideo, List<Map<String, String>> candidates) {
                        loga("🔄 RENEGOTIATION OFFER received");
                        // Renegotiation first adds any relay candidates, then applies the new
                        // offer with the same true flag as onOfferReceived, then tells the UI.
                        if (!currentCallId.equals(callId)) {
                            loga("⚠️ Renegotiation for wrong call: " + callId);
                            return;
                        }
                        if (candidates != null && !candidates.isEmpty() && webRTCManager != null) {
                            webRTCManager.addRemoteRelayCandidates(candidates);
                        }
                        if (webRTCManager != null) {
                            webRTCManager.handleRemoteOffer(offer, true);
                        }
                        Intent intent = new Intent("RENEGOTIATION_OFFER");
                        intent.putExtra("call_id", callId);
                        intent.putExtra("from_id", fromId);
                        intent.putExtra("offer", offer);
                        intent.putExtra("is_video", isVideo);
                        LocalBroadcastManager.getInstance(voipcalls_CallService.this).sendBroadcast(intent);
                    }

                    @Override
                    public void onCallAccepted(String callId, String answer) {
                        loga("📞 Call ACCEPTED by peer, callId=" + callId);
                        // The ringtone stops before the call id is checked, so an accept for any
                        // call id silences it.
                        if (ringtoneManager != null && ringtoneManager.isPlaying()) {
                            ringtoneManager.stopRingtone();
                        }
                        if (!currentCallId.equals(callId)) {
                            loga("⚠️ Ignoring accept for different call");
                            return;
                        }
                        if (notificationManager != null) {
                            int notificationId = NotificationSettings.NotificationIdHelper.getIncomingCallId(callId);
                            notificationManager.cancel(notificationId);
                        }
                        // For calls accepted by the peer, duration is measured from this moment.
                        // The order is timer, active notification, remote answer into WebRTC, then
                        // the CALL_ACCEPTED broadcast.
                        startCallTimer();
                        // Example: an empty peer name with peer id 42 shows "42" in the
                        // notification.
                        String displayName = remotePeerName != null && !remotePeerName.isEmpty() ?
                                remotePeerName : String.valueOf(remotePeerId);
                        updateToActiveCall(displayName);
                        if (webRTCManager != null) {
                            webRTCManager.onRemoteAnswerReceived(answer);
                        }
                        sendLocalBroadcast("CALL_ACCEPTED", callId, remotePeerId);
                    }

                    @Override
                    public void onCallRejected(String callId) {
                        loga("🚫 Call REJECTED by peer, callId=" + callId);
                        // Returns early for a call that is already ended, before the id check;
                        // handleCallEnded would ignore it anyway.
                        if (isCallEnded) {
                            loga("ℹ️ Already ended, ignoring duplicate");
                            return;
                        }
                        if (!currentCallId.equals(callId)) {
                            loga("⚠️ Ignoring reject for different call");
                            return;
                        }
                        handleCallEnded(callId, -1, "rejected_by_peer");
                    }

                    @Override
                    public void onCallBusy(String callId) {
                        loga("☎️ Peer BUSY, callId=" + callId);
                        // No isCallEnded check here; handleCallEnded's guard is the only
                        // protection against a repeat.
                        if (!currentCallId.equals(callId)) {
                            loga("⚠️ Ignoring busy for different call");
                            return;
                        }
                        handleCallEnded(callId, -1, "peer_busy");
                    }

                    @Override
                    public void onIceCandidate(String callId, String candidate, String sdpMid,
                                               int sdpMLineIndex, int fromId) {
                        // ICE candidates for any other call id are dropped here, not buffered.
                        if (webRTCManager != null && currentCallId.equals(callId)) {
                            webRTCManager.addIceCandidate(candidate, sdpMid, sdpMLineIndex);
                        }
                    }

                    @Override
                    public void onOfferReceived(int fromId, String callId, String sdp, boolean isVideo) {
                        // A mid-call offer is applied only while a call is active and the id
                        // matches, and no broadcast is sent for it.
                        if (webRTCManager != null && isCallActive && currentCallId.equals(callId)) {
                            webRTCManager.handleRemoteOffer(sdp, true);
                        }
                    }

                    @Override
                    public void onRemoteVideoStateChanged(boolean isEnabled) {
                        // The state is forwarded under the key video_enabled. When the remote side
                        // turns video on in a video call, the foreground type is also upgraded to
                        // include the camera.
                        sendLocalBroadcast("REMOTE_VIDEO_STATE", currentCallId, remotePeerId,
                                "video_enabled", isEnabled);
                        if (isEnabled && webRTCManager != null && webRTCManager.isVideoCall()) {
                            updateServiceTypeForVideo();
                        }
                    }

                    @Override
                    public void onRemoteMicrophoneStatusChanged(String callId, boolean isEnabled, int fromId) {
                        // Forwarded under the key is_enabled; from_id is added only when the
                        // sender id is above zero.
                        sendLocalBroadcast("REMOTE_MIC_STATUS", callId, fromId, "is_enabled", isEnabled);
                    }

                    @Override
                    public void onCallEnded(String callId, int fromId) {
                        loga("📞 Call ENDED by peer - callId=" + callId);
                        if (isCallEnded) {
                            loga("ℹ️ Already ended, ignoring duplicate");
                            return;
                        }
                        if (!currentCallId.equals(callId)) {
                            loga("⚠️ Ignoring end for different call");
                            return;
                        }
                        handleCallEnded(callId, fromId, "ended_by_peer");
                    }

                    @Override
                    public void onError() {
                        // Signaling errors end the call only if one is active; when idle they are
                        // ignored.
                        if (isCallActive) {
                            handleCallEnded(currentCallId, -1, "signaling_error");
                        }
                    }

                    @Override
                    public void onCallFailed(String reason) {
                        loga("❌ Call Failed: " + reason);
                        if (!TextUtils.isEmpty(currentCallId) && isCallActive) {
                            handleCallEnded(currentCallId, -1, "call_failed");
                        }
                    }
                });
    }

    /**
     * Ends the current call once. It stops the ringtone and the foreground state, works out
     * duration and missed status, writes a history entry, cancels notifications, broadcasts the
     * outcome, resets state and stops the service.
     */
    private void handleCallEnded(String callId, int fromId, String reason) {
        if (isCallEnded) {
            loga("ℹ️ handleCallEnded: already ended, ignoring");
            return;
        }
        loga("📞 handleCallEnded: callId=" + callId + ", reason=" + reason);

        if (ringtoneManager != null && ringtoneManager.isPlaying()) {
            ringtoneManager.stopRingtone();
        }

        // stopForeground(true) also removes the notification; an error here is only logged, so the
        // rest of the cleanup still runs.
        try {
            stopForeground(true);
            loga("🔕 stopForeground(true) called");
        } catch (Exception e) {
            loga("⚠️ Error stopping foreground: " + e.getMessage());
        }

        long duration = 0;
        boolean isMissed = true;

        // Example: start 10,000 ms and end 12,500 ms gives 2500/1000 = 2 s and not missed; end
        // 10,800 ms gives 0 s and missed. A negative result, if the clock moved back, is clamped
        // to 0.
        if (callStartTime > 0) {
            duration = (System.currentTimeMillis() - callStartTime) / 1000;
            if (duration < 0) duration = 0;
            isMissed = duration < 1;
            loga("📞 Call duration: " + duration + " seconds, isMissed=" + isMissed);
        }
        // Without a known direction, the call counts as incoming unless the peer is the current user
        boolean isIncoming = callDirection == CALL_DIRECTION_INCOMING ||
                            (callDirection != CALL_DIRECTION_OUTGOING &&
                            remotePeerId != PreferencesManager.getInstance().getUserId());
        // History is written only when both peer id and peer name are known. The call manager is
        // initialised each time with the current user id and token, and a failure is only logged.
        if (remotePeerId > 0 && !TextUtils.isEmpty(remotePeerName)) {
            try {
                voipcalls_CallManager callManager = voipcalls_CallManager.getInstance();
                callManager.init(getApplicationContext(),
                        PreferencesManager.getInstance().getUserId(),
                        PreferencesManager.getInstance().getUserToken());
                callManager.insertCallHistoryMessage(
                        isIncoming,
                        isMissed,
                        duration,
                        remotePeerName,
                        remotePeerId,
                        isVideoCall()
                );
                loga("✅ Call history message inserted");
            } catch (Exception e) {
                loga("❌ Failed to insert call history: " + e.getMessage());
            }
        }

        // This flag blocks repeats until resetCallState below clears it. After that, repeats are
        // dropped because currentCallId is empty and isCallActive is false, so the callbacks' id
        // and activity checks fail.
        isCallEnded = true;

        if (notificationManager != null) {
            // The incoming-call notification id comes from the callId argument, which can come
            // from an intent rather than from currentCallId.
            notificationManager.cancel(FOREGROUND_SERVICE_ID);
            int notificationId = NotificationSettings.NotificationIdHelper.getIncomingCallId(callId);
            notificationManager.cancel(notificationId);
        }

        String action;
        // rejected_by_peer maps to CALL_REJECTED and peer_busy to CALL_BUSY. Every other reason
        // (ended_by_peer, local_end, remote_cancel, signaling_disconnected, signaling_error,
        // call_failed) maps to CALL_ENDED.
        switch (reason) {
            case "rejected_by_peer":
                action = "CALL_REJECTED";
                break;
            case "peer_busy":
                action = "CALL_BUSY";
                break;
            default:
                action = "CALL_ENDED";
                break;
        }

        Intent intent = new Intent(action);
        intent.putExtra("call_id", callId);
        intent.putExtra("from_id", fromId);
        intent.putExtra("reason", reason);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        loga("📡 Sent " + action + " broadcast");
        // resetCallState also calls webRTCManager.endCall before stopSelf, so the media session
        // ends even if onDestroy runs later.
        resetCallState();
        stopSelf();
    }

    /**
     * Shown when an incoming call is rejected as busy. The title combines the missed-call string
     * with the call type, and the text is the caller name followed by the type in parentheses.
     */
    private void showMissedCallNotification(String callerName, boolean isVideo) {
        String callType = getString(isVideo ? R.string.voipcalls_video_call : R.string.voipcalls_call);
        String text = callerName + " (" + callType + ")";
        Notification notification = new NotificationCompat.Builder(this, MISSED_CALLS_CHANNEL_ID)
                .setSmallIcon(R.drawable.incoming_call)
                .setContentTitle(getString(R.string.voipcalls_call_missed) + " " + callType)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .build();
        // The id comes from the caller name, not from the call id.
        int notificationId = NotificationSettings.NotificationIdHelper.getMissedCallId(callerName);
        notificationManager.notify( notificationId, notification);
        loga("🔔 Missed call notification shown");
    }

    /**
     * Waits 2000 ms on the main looper and stops the service only if no call became active in that
     * time, so an offer that arrives in the gap keeps the service alive.
     */
    private void scheduleServiceStopIfInactive() {
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            if (!isCallActive) {
                loga("🛑 No active calls, stopping service");
                stopForeground(true);
                stopSelf();
            }
        }, 2000);
    }

    /**
     * A null or empty call id and a from id of zero or below are left out, so receivers must allow
     * for missing extras.
     */
    private void sendLocalBroadcast(String action, String callId, int fromId) {
        Intent intent = new Intent(action);
        if (callId != null && !callId.isEmpty()) intent.putExtra("call_id", callId);
        if (fromId > 0) intent.putExtra("from_id", fromId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Only Boolean, String and Integer values are added under the key; a value of any other type
     * adds nothing.
     */
    private void sendLocalBroadcast(String action, String callId, int fromId, String key, Object value) {
        Intent intent = new Intent(action);
        if (callId != null && !callId.isEmpty()) intent.putExtra("call_id", callId);
        if (fromId > 0) intent.putExtra("from_id", fromId);
        if (key != null) {
            if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
            else if (value instanceof String) intent.putExtra(key, (String) value);
            else if (value instanceof Integer) intent.putExtra(key, (Integer) value);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Each call overwrites the start time. ACCEPT_CALL and onCallAccepted both call it, and the
     * later call sets the start handleCallEnded uses.
     */
    public void startCallTimer() {
        callStartTime = System.currentTimeMillis();
        loga("⏱️ Call timer started at: " + callStartTime);
    }

    /**
     * Bound clients call this when placing an outgoing call. It does nothing once an incoming
     * offer has set the direction, and otherwise marks the call active and starts the outgoing
     * ringtone, which onCallAccepted or handleCallEnded stops.
     */
    public void setCallActive(String callId, int peerId, String peerName, boolean isVideo) {
        if (callDirection == CALL_DIRECTION_INCOMING) {
            loga("⚠️ Ignoring setCallActive for incoming call");
            return;
        }
        this.currentCallId = callId;
        this.remotePeerId = peerId;
        this.remotePeerName = peerName;
        loga("   isCallActive = " + isCallActive);
        this.isCallActive = true;
        this.isCallEnded = false;
        if (callDirection != CALL_DIRECTION_INCOMING) {
            callDirection = CALL_DIRECTION_OUTGOING;
        }
        if (ringtoneManager != null && callDirection == CALL_DIRECTION_OUTGOING) {
            ringtoneManager.startOutgoingRingtone();
            loga("🔊 Outgoing ringtone started for callId=" + callId);
        }
        loga("📞 CallService: call set ACTIVE - callId=" + currentCallId +
                ", peerId=" + peerId + ", direction=OUTGOING");
    }

    /**
     * Cancels the incoming-call notification for the current id, ends the WebRTC call and puts
     * every call field back to its idle value. The ringtone and the foreground state are left as
     * they are.
     */
    private void resetCallState() {
        loga("🧹 resetCallState: currentCallId=" + currentCallId);
        if (!TextUtils.isEmpty(currentCallId) && notificationManager != null) {
            int notificationId = NotificationSettings.NotificationIdHelper.getIncomingCallId(currentCallId);
            notificationManager.cancel(notificationId);
        }
        if (webRTCManager != null) {
            webRTCManager.endCall();
        }
        callStartTime = 0;
        currentCallId = "";
        remotePeerId = -1;
        remotePeerName = "";
        isCallActive = false;
        isCallEnded = false;
        callDirection = CALL_DIRECTION_UNKNOWN;
        currentForegroundType = FOREGROUND_TYPE_NONE;
        loga("✅ resetCallState complete");
    }

    /**
     * The connecting notification is built first because most action branches start foreground
     * with it right away; STOP_RINGING does not. A null intent or null action runs no branch, and
     * START_STICKY is still returned.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        loga("📞 onStartCommand: action=" + (intent != null ? intent.getAction() : "null"));
        Notification initialNotification =  new NotificationCompat.Builder(this, ACTIVE_CALLS_CHANNEL_ID)
                .setSmallIcon(R.drawable.incoming_call)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.voipcalls_connecting))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            String callId = intent.getStringExtra("call_id");
            // A missing call_id becomes an empty string, so equals checks and the notification id
            // helper always receive a non-null value.
            if (callId == null) callId = "";
            switch (action) {
                case "ACCEPT_CALL":
                    boolean isVideo = intent.getBooleanExtra("is_video", false);
                    String offer = intent.getStringExtra("offer");
                    int callerId = intent.getIntExtra("caller_id", 0);
                    loga("📞 Service: Accepting call from " + callerId + ", callId=" + callId);
                    int foregroundType = isVideo ? FOREGROUND_TYPE_VIDEO_CALL : FOREGROUND_TYPE_AUDIO_CALL;
                    // The typed start comes before startServiceForeground and acceptCall, so the
                    // service is foreground with microphone or camera types before media starts.
                    startForegroundWithTypes(foregroundType, initialNotification);
                    loga("📞 Foreground started for ACCEPT_CALL with type=" + foregroundType);
                    startServiceForeground(getString(R.string.voipcalls_connecting));
                    if (webRTCManager != null && signalingClient != null) {
                        // The timer starts at local accept only when both managers exist; if
                        // either is null, no call is set up and no timer runs.
                        webRTCManager.acceptCall(isVideo, offer, signalingClient, callerId, callId);
                        startCallTimer();
                        if (isVideo) {
                            updateServiceTypeForVideo();
                        }
                    }
                    break;
                case "REJECT_CALL":
                    // The rejection is sent only for a positive caller id, but the notification
                    // cancel, the state reset and stopSelf run in every case.
                    startForegroundWithTypes(FOREGROUND_TYPE_PHONE_ONLY, initialNotification);
                    int rejectId = intent.getIntExtra("caller_id", 0);
                    loga("🚫 Service: Отклонение звонка от " + rejectId);
                    int rejectCallerId = intent.getIntExtra("caller_id", 0);
                    if (signalingClient != null && rejectCallerId > 0) {
                        signalingClient.rejectCall(rejectCallerId, callId);
                    }
                    int cancelNotifId = NotificationSettings.NotificationIdHelper.getIncomingCallId(callId);
                    notificationManager.cancel(cancelNotifId);
                    resetCallState();
                    stopSelf();
                    break;
                case "END_CALL":
                    startForegroundWithTypes(FOREGROUND_TYPE_PHONE_ONLY, initialNotification);
                    loga("⏹️ Service: Request to end call " + callId);
                    // A repeated END_CALL after the call already ended only refreshes the
                    // foreground notification; otherwise the local user's id is broadcast as
                    // from_id.
                    if (isCallEnded) {
                        loga("ℹ️ END_CALL: already ended, ignoring");
                        break;
                    }
                    handleCallEnded(callId, PreferencesManager.getInstance().getUserId(), "local_end");
                    break;
                // Records the call announced ahead of its offer and leaves isCallActive false, so
                // the later onIncomingCall passes the busy check for the same call.
                case "PRELOAD_CALL":
                    startForegroundWithTypes(FOREGROUND_TYPE_PHONE_ONLY, initialNotification);
                    loga("📞 Foreground started for PRELOAD_CALL (PHONE_ONLY)");
                    int fromId = intent.getIntExtra("caller_id", 0);
                    String callerName = intent.getStringExtra("caller_name");
                    isVideo = intent.getBooleanExtra("is_video", false);
                    loga("📞 Service: PRELOAD_CALL for callId=" + callId + ", callerId=" + fromId);
                    currentCallId = callId;
                    remotePeerId = fromId;
                    remotePeerName = callerName;
                    loga("   isCallActive = " + isCallActive);
                    isCallEnded = false;
                    break;
                case "STOP_RINGING":
                    loga("🔇 Service: Received STOP_RINGING signal for callId=" + callId);
                    // Example: if the intent names call "B" while "A" is current, only the
                    // ringtone stops. If the ids match, or the intent id is empty, the current
                    // call (or the intent's id when none is current) ends with reason
                    // remote_cancel.
                    if (!currentCallId.equals(callId) && !TextUtils.isEmpty(callId)) {
                        if (ringtoneManager != null && ringtoneManager.isPlaying()) {
                            ringtoneManager.stopRingtone();
                        }
                    } else {
                        String effectiveCallId = !TextUtils.isEmpty(currentCallId) ? currentCallId : callId;
                        handleCallEnded(effectiveCallId, -1, "remote_cancel");
                    }
                    break;
                default:
                    loga("⚠️ Unknown action: " + action);
                    startForegroundWithTypes(FOREGROUND_TYPE_PHONE_ONLY, initialNotification);
                    break;
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; the restart
        // arrives with a null intent, which the null check above handles.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first so isRunning() reports false while cleanup is still in progress.
        isRunning = false;
        loga("🔧 CallService onDestroy: cleaning up resources...");
        if (notificationManager != null) {
            loga("🔕 Canceling service notifications");
            notificationManager.cancel(FOREGROUND_SERVICE_ID);
            if (!TextUtils.isEmpty(currentCallId)) {
                int incomingCallNotificationId = NotificationSettings.NotificationIdHelper.getIncomingCallId(currentCallId);
                notificationManager.cancel(incomingCallNotificationId);
            }
        }
        // The managers are released and set to null, so later calls through the binder find null
        // and the null checks elsewhere skip them.
        if (signalingClient != null) {
            signalingClient.disconnect();
            signalingClient = null;
        }
        if (webRTCManager != null) {
            webRTCManager.releaseManager();
            webRTCManager = null;
        }
        if (ringtoneManager != null) {
            ringtoneManager.stopRingtone();
        }
        currentCallId = "";
        remotePeerId = -1;
        isCallActive = false;
        currentForegroundType = FOREGROUND_TYPE_NONE;
        loga("✅ CallService fully destroyed");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returns the service object itself rather than a remote interface, so only clients in the
     * same process can use it.
     */
    public class CallBinder extends Binder {
        public voipcalls_CallService getService() {
            return voipcalls_CallService.this;
        }
    }
}
