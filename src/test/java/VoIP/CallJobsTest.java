/*
 * Drives the app's call stack end to end under Robolectric against an in-process server started
 * once for the class. Each test logs in a fresh user and creates peers: further server users, each
 * holding its own call WebSocket and a loopback UDP socket that answers connectivity checks. A
 * test plays the peer's side by sending signalling frames with Peer.send and waiting for the app's
 * frames with Peer.next. App-side helpers open screens from pushed notifications or intents, start
 * and command the call service by hand, and poll with until, which advances the main looper while
 * real threads run. tearDown destroys the opened screens, the service and each peer's sockets.
 */
package VoIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitetro.connect.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import classes.AppDatabase;
import classes.NotificationSettings;
import classes.PreferencesManager;
import models.ChatItem;
import models.ChatMessageItem;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import server.Main;
import services.PushNotificationHandler;
import services.voipcalls_CallService;
import ui.VoIP.voipcalls_CallActivity;
import ui.VoIP.voipcalls_IncomingCallActivity;

/** Calls (J27-J31) between the app and peers that the test drives over their own call sockets. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    // What a peer's media engine would write: one audio m-line of ICE session "peer".
    private static final String PEER_SDP = "v=0\r\no=- 7 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=ice-ufrag:peer\r\na=mid:0\r\na=sendrecv\r\n";
    /**
     * Shared by server calls, push pulls and every peer's socket; built only after the server
     * starts.
     */
    private static OkHttpClient http;
    private static Main server;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity opened through open, so tearDown can destroy those still alive.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<Peer> peers = new ArrayList<>();
    /**
     * Built at most once per test by service(...); a test that destroys it itself sets it back to
     * null so that the next call builds a new one.
     */
    private ServiceController<voipcalls_CallService> service;
    private User me;

    /**
     * A server account: id and token from authorization, and the display name the server returned.
     */
    record User(int id, String token, String name) {}

    @BeforeClass
    public static void startServer() throws Exception {
        server = Main.start();
        http = new OkHttpClient(); // trusts the server from here on
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void logIn() throws Exception {
        me = user("me");
        // Makes the app act as this test's user, with its id and token; the third value is left
        // empty.
        PreferencesManager.getInstance().saveUserData(me.id, me.token, "");
        // Mic and camera are granted by default; tests that need a missing permission deny it
        // themselves.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        // Screens the test already destroyed are skipped.
        for (ActivityController<?> c : screens) if (!c.get().isDestroyed()) c.pause().stop().destroy();
        if (service != null) service.destroy();
        for (Peer p : peers) {
            // 1000 is the WebSocket normal-closure code. Closing the UDP socket makes the peer's
            // ICE thread fail in receive and return.
            p.ws.close(1000, null);
            p.udp.close();
        }
    }

    @Test
    public void incomingCallRingsIsAnsweredConnectsAndEndsWhenCallerHangsUp() throws Exception {
        Peer caller = peer("caller");
        ActivityController<voipcalls_IncomingCallActivity> ring = ring(caller, "c1");
        assertEquals(caller.u.name, text(ring, R.id.voipcalls_incoming_caller_name));

        ActivityController<voipcalls_CallActivity> call = answer(ring, caller);
        // The timer must read 00:01 to 00:09, so it started after the connect and is ticking.
        until("timer running", () -> text(call, R.id.voipcalls_timer_txt).matches("00:0[1-9]"));

        // The hang-up comes from the peer, so the screen must close without any tap.
        caller.send("end_call", me.id, "c1");
        until("call screen closed", () -> call.get().isFinishing());
    }

    @Test
    public void callAfterAMissedCallStillRingsAndConnects() throws Exception {
        Peer caller = peer("caller");
        ring(caller, "c8");
        // Ending before an answer makes the server queue a missed_call push, which pull takes
        // next.
        caller.send("end_call", me.id, "c8");
        JsonObject missed = pull();
        assertEquals("missed_call", missed.get("type").getAsString());
        PushNotificationHandler.handleEndCall(app, new JSONObject(missed.toString()));
        // The end-call push must have sent STOP_RINGING to the service; delivering it lets the
        // service stop itself.
        service(started("STOP_RINGING"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy(); // as a phone does, and the next call, seconds later, starts it again
        service = null;
        // The server's private calls.sockets map, keyed by user id, is read by reflection to wait
        // until the stopped service's socket is gone.
        Map<Integer, ?> sockets = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "calls"), "sockets");
        until("call socket closed at the server", () -> !sockets.containsKey(me.id));

        // The second call has to ring and connect from scratch with a newly built service.
        answer(ring(caller, "c9"), caller);
    }

    @Test
    public void callAfterAMissedCallThatNeverOpenedTheRingingScreenStillRings() throws Exception {
        Peer caller = peer("caller");
        // Registers a push token so the server delivers the offer as a push that pull can read.
        post("action", "savepushtoken", "id", String.valueOf(me.id), "token", me.token, "pushtoken", "hms-test-" + me.id, "tokentype", "2");
        caller.send("offer", me.id, "c22", "caller_id", caller.u.id, "sdp", PEER_SDP, "is_video", false);
        PushNotificationHandler.handleIncomingCall(app, new JSONObject(pull().toString())); // never opened
        caller.send("end_call", me.id, "c22");
        PushNotificationHandler.handleEndCall(app, new JSONObject(pull().toString()));
        service(started("STOP_RINGING")); // starts the service, which stays up on its call socket

        // Even with the service still up, the next call must post its own notification under the
        // new call id.
        ActivityController<voipcalls_IncomingCallActivity> ring = ring(caller, "c23");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(NotificationSettings.NotificationIdHelper.getIncomingCallId("c23")));
        answer(ring, caller);
    }

    @Test
    public void declinedCallIsRejectedAtTheCaller() throws Exception {
        Peer caller = peer("caller");
        ActivityController<voipcalls_IncomingCallActivity> ring = ring(caller, "c2");
        // The reject button must send REJECT_CALL to the service, which tells the caller, and the
        // screen must close.
        ring.get().findViewById(R.id.voipcalls_btn_reject).performClick();
        service(started("REJECT_CALL"));
        assertEquals("c2", caller.next("reject_call").get("call_id").getAsString());
        assertTrue(ring.get().isFinishing());
    }

    @Test
    public void calleeInAnotherCallAnswersBusy() throws Exception {
        Peer callee = peer("callee");
        Peer other = peer("other");
        other.send("offer", callee.u.id, "c3", "caller_id", other.u.id, "sdp", PEER_SDP, "is_video", false);
        // The callee is already ringing from another user's call when the app dials it.
        callee.next("incoming_call");

        ActivityController<voipcalls_CallActivity> call = dial(callee, "c4", false);
        // The screen must show the busy status and then close.
        until("busy shown", () -> app.getString(R.string.voipcalls_call_busy).equals(text(call, R.id.voipcalls_call_status)));
        until("call screen closed", () -> call.get().isFinishing());
    }

    @Test
    public void muteIsSeenByThePeerAndThePeersMuteIsShown() throws Exception {
        Peer peer = peer("peer");
        ActivityController<voipcalls_CallActivity> call = connectedCall(peer, "c5", false);
        call.get().findViewById(R.id.voipcalls_btn_mute).performClick();
        // Our mute reaches the peer as peer_muted carrying our user id.
        assertEquals(me.id, peer.next("peer_muted").get("from_id").getAsInt());

        // The peer's mute frame with enabled false must show the remote mic icon.
        peer.send("mute", me.id, "c5", "from_id", peer.u.id, "enabled", false);
        until("peer's mic off shown", () -> call.get().findViewById(R.id.voipcalls_remote_mic_status).getVisibility() == View.VISIBLE);
    }

    @Test
    public void videoTurnedOffRenegotiatesAndTellsThePeer() throws Exception {
        for (int i = 0; i < 2; i++) { // the phone's back (0) and front (1) cameras
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, i == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(String.valueOf(i), c);
        }
        Peer peer = peer("peer");
        ActivityController<voipcalls_CallActivity> call = connectedCall(peer, "c6", true);
        // The capturer is read by reflection; a video call is expected to start on device 1, the
        // front camera set up above.
        Object capturer = ReflectionHelpers.getField(service.get().webRTCManager, "videoCapturer");
        assertEquals("1", ReflectionHelpers.getField(capturer, "deviceName"));
        call.get().findViewById(R.id.voipcalls_fab_switch_camera).performClick();
        until("back camera", () -> "0".equals(ReflectionHelpers.getField(capturer, "deviceName")));
        call.get().findViewById(R.id.voipcalls_fab_sd_hd).performClick();
        // The SD/HD button must restart capture at a height of 1080.
        until("HD capture", () -> (int) ReflectionHelpers.getField(capturer, "height") == 1080);

        // Turning video off must renegotiate. The test answers the new offer and then expects a
        // video_status with enabled false and the local preview hidden.
        call.get().findViewById(R.id.voipcalls_fab_toggle_video).performClick();

        JsonObject offer = peer.next("offer");
        assertTrue(offer.get("is_renegotiation").getAsBoolean());
        peer.send("answer", me.id, "c6", "sdp", asAnswer(offer.get("sdp").getAsString()));
        assertFalse(peer.next("video_status").get("enabled").getAsBoolean());
        assertEquals(View.GONE, call.get().findViewById(R.id.voipcalls_local_video_view).getVisibility());
    }

    @Test
    public void endedCallLeavesItsEntryInTheChatHistory() throws Exception {
        Peer peer = peer("peer");
        ChatItem chat = new ChatItem();
        // The history is read back under chat id 77.
        chat.setChatId(77);
        chat.setChatType(1);
        chat.setChatPeer(peer.u.id);
        chat.setChatName(peer.u.name);
        AppDatabase db = AppDatabase.getDatabase(app);
        // Inserted on the database's write executor and waited for with get, so the chat row
        // exists before the call starts.
        AppDatabase.databaseWriteExecutor.submit(() -> db.chatDao().insertChat(chat)).get();

        ActivityController<voipcalls_CallActivity> call = connectedCall(peer, "c7", false);
        // Lets some talk time pass before the hang-up; the expected entry below still needs a
        // duration under ten seconds, 00:0x.
        long end = System.currentTimeMillis() + 1500;
        until("a second of talk", () -> System.currentTimeMillis() > end);
        call.get().findViewById(R.id.voipcalls_btn_end_call).performClick();
        service(started("END_CALL"));
        assertEquals("c7", peer.next("end_call").get("call_id").getAsString());

        String expected = app.getString(R.string.voipcalls_outgoing_call) + ": 00:0";
        until("history entry", () -> {
            try {
                // Read on the same executor; checked exceptions become AssertionError because a
                // BooleanSupplier cannot throw them. The newest row must be the call entry.
                List<ChatMessageItem> h = AppDatabase.databaseWriteExecutor.submit(() -> db.chatMessageDao().getChatHistory(77)).get();
                return !h.isEmpty() && h.get(h.size() - 1).getText().startsWith(expected);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    // ---- call audio and the call screen's permissions ----

    @Test
    public void callAudioTakesTheEarpieceWithTheProximityLockAndTheMicFollowsAudioFocus() {
        // A phone with a proximity sensor and no headset; audio focus is granted at once.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        voipcalls_AudioManager audio = new voipcalls_AudioManager(app);
        // startAudio must succeed and take the proximity wake lock, which the shadow reports as
        // held.
        assertTrue(audio.startAudio());
        assertTrue("screen goes off at the ear", ShadowPowerManager.getLatestWakeLock().isHeld());

        // Built by reflection from its String constructor, and disabled first so the next assert
        // shows that attaching enabled it.
        AudioTrack mic = ReflectionHelpers.callConstructor(AudioTrack.class, ClassParameter.from(String.class, "mic"));
        mic.setEnabled(false);
        audio.setAudioTrack(mic);
        assertTrue("a track attached while the focus is held is on", mic.enabled());

        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A transient focus loss is simulated by calling the listener of the last focus request;
        // the mic must go off, and forceRestoreAudio must turn it on again.
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(mic.enabled());
        audio.forceRestoreAudio();
        assertTrue("focus regained at once turns the mic back on", mic.enabled());
        audio.stopAudio();
    }

    @Test
    public void bluetoothRetryAfterAnScoErrorIsDroppedWhenTheCallAudioStops() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A Bluetooth SCO output and an enabled adapter; after 300 ms of looper time the manager
        // must have turned SCO on.
        shadowOf(am).setOutputDevices(List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()));
        voipcalls_AudioManager audio = new voipcalls_AudioManager(app);
        audio.startAudio();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue("headset takes the call", am.isBluetoothScoOn());

        // A SCO error broadcast makes the manager retry. Stopping audio before that retry runs and
        // then idling two seconds must leave SCO off.
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR));
        shadowOf(Looper.getMainLooper()).idle();
        audio.stopAudio(); // the call ends within the retry's second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(am.isBluetoothScoOn());
    }

    @Test
    public void callWithoutMicrophonePermissionStartsOnlyWhenItIsGranted() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Peer peer = peer("peer");
        // With the mic denied, the screen must ask for it and must not start the call while
        // waiting.
        ActivityController<voipcalls_CallActivity> call = dial(peer, "c18", false);
        until("microphone asked", () -> shadowOf(call.get()).getLastRequestedPermission() != null);
        assertFalse("not started by the overlapping request's cancel", service.get().webRTCManager.isCallActive());

        grantMicrophone(call);
        // Only the grant places the call, which reaches the peer as incoming_call.
        assertEquals("c18", peer.next("incoming_call").get("call_id").getAsString());
    }

    @Test
    public void offerArrivingWhileTheMicrophoneIsAskedIsAnsweredOnlyAfterTheGrant() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Peer caller = peer("caller");
        ActivityController<voipcalls_CallActivity> call = awaitOffer(caller, "c19");
        until("microphone asked", () -> shadowOf(call.get()).getLastRequestedPermission() != null);
        sendOffer(caller, "c19");
        // An offer that arrives while the permission is pending is kept in the screen's offerSdp
        // field and not answered until the grant.
        until("offer at the screen", () -> ReflectionHelpers.getField(call.get(), "offerSdp") != null);
        assertFalse(service.get().webRTCManager.isCallActive());

        grantMicrophone(call);
        assertTrue(caller.next("call_answer").get("answer").getAsString().contains("m=audio"));
    }

    @Test
    public void offerArrivingAfterTheScreenOpenedIsAnsweredAndTimed() throws Exception {
        Peer caller = peer("caller");
        ActivityController<voipcalls_CallActivity> call = awaitOffer(caller, "c20");
        until("screen waits", () -> app.getString(R.string.voipcalls_connecting).equals(text(call, R.id.voipcalls_call_status)));
        sendOffer(caller, "c20");
        caller.next("call_answer");
        until("connected", () -> app.getString(R.string.voipcalls_connected).equals(text(call, R.id.voipcalls_call_status)));
        // A call answered this way must also record its start time in the service.
        assertTrue("call timed for its history entry", (long) ReflectionHelpers.getField(service.get(), "callStartTime") > 0);
    }

    /** The incoming call screen opened before the caller's offer reached the app. */
    private ActivityController<voipcalls_CallActivity> awaitOffer(Peer caller, String callId) {
        // The service is built without a command, only to have its call socket open before the
        // screen starts.
        service(null);
        return open(voipcalls_CallActivity.class, new Intent(app, voipcalls_CallActivity.class).putExtra("peer_id", caller.u.id)
                .putExtra("peer_name", caller.u.name).putExtra("call_id", callId).putExtra("is_incoming", true));
    }

    private void sendOffer(Peer caller, String callId) {
        // With an empty relay list the caller's host candidate follows in a frame of its own.
        caller.send("offer", me.id, callId, "caller_id", caller.u.id, "sdp", PEER_SDP, "is_video", false, "relay_candidates", new JsonArray());
        caller.send("ice_candidate", me.id, callId, "candidate", caller.candidate(), "sdpMid", "0", "sdpMLineIndex", 0);
    }

    /** The permission screen's answer to the call screen's request. */
    private void grantMicrophone(ActivityController<voipcalls_CallActivity> call) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Calls the screen's result handler directly, as the system does after the user allows the
        // request.
        call.get().onRequestPermissionsResult(100, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void answeredCallSendsItsRelayCandidatesToTheCaller() throws Exception {
        Peer caller = peer("caller");
        answer(ring(caller, "c10"), caller);
        String relay = "candidate:2 1 udp 41885439 127.0.0.1 3478 typ relay raddr 0.0.0.0 rport 0";
        PeerConnection pc = ReflectionHelpers.getField(service.get().webRTCManager, "peerConnection");
        // A relay candidate is handed to the peer connection's observer as if gathered locally,
        // and it must reach the caller as an ice_candidate frame.
        ReflectionHelpers.<PeerConnection.Observer>getField(pc, "observer").onIceCandidate(new IceCandidate("0", 0, relay));
        assertEquals(relay, caller.next("ice_candidate").get("candidate").getAsString());
    }

    @Test
    public void relayCandidatesThatCameWithTheOfferConnectTheCall() throws Exception {
        Peer caller = peer("caller");
        service(null);
        // The offer carries relay candidates and no separate candidate frame. The service must
        // record the call id before the screen opens with the offer in its intent.
        caller.send("offer", me.id, "c17", "caller_id", caller.u.id, "sdp", PEER_SDP, "is_video", false, "relay_candidates", relays(caller));
        until("offer received", () -> "c17".equals(ReflectionHelpers.getField(service.get(), "currentCallId")));
        ActivityController<voipcalls_CallActivity> call = open(voipcalls_CallActivity.class, new Intent(app, voipcalls_CallActivity.class)
                .putExtra("peer_id", caller.u.id).putExtra("peer_name", caller.u.name).putExtra("call_id", "c17")
                .putExtra("is_incoming", true).putExtra("offer", PEER_SDP));
        caller.next("call_answer");
        until("connected", () -> app.getString(R.string.voipcalls_connected).equals(text(call, R.id.voipcalls_call_status)));
    }

    @Test
    public void pushedCallWhoseOnlyCandidatesCameWithTheOfferConnects() throws Exception {
        Peer caller = peer("caller");
        // The same case as above, but through the push path and the ringing screen.
        answer(ring(caller, "c21", relays(caller)), caller);
    }

    // ---- the call manager, the signalling client and the WebRTC manager on their own ----

    @Test
    public void callManagerWithAListenerConnectsRenegotiatesAndEndsCalls() throws Exception {
        Peer caller = peer("caller");
        List<String> events = new ArrayList<>();
        voipcalls_WebRTCManager w = new voipcalls_WebRTCManager();
        // WebRTC callbacks and call-state callbacks are recorded into one events list.
        w.init(app, me.id, recorder(voipcalls_WebRTCManager.WebRTCCallback.class, events));
        voipcalls_CallManager cm = voipcalls_CallManager.getInstance();
        cm.init(app, me.id, me.token);
        cm.setWebRTCManager(w);
        cm.connectSignaling();
        cm.setCallStateListener(recorder(voipcalls_CallStateListener.class, events));
        try {
            until("call socket open", () -> cm.getSignalingClient().isConnected());
            caller.send("offer", me.id, "c11", "caller_id", caller.u.id, "sdp", PEER_SDP, "is_video", false);
            until("incoming call", () -> "c11".equals(cm.getCurrentCallId()));
            // Accepted directly on the WebRTC manager, with no call screen involved.
            w.acceptCall(false, PEER_SDP, cm.getSignalingClient(), caller.u.id, "c11");
            caller.next("call_answer");
            caller.send("ice_candidate", me.id, "c11", "candidate", caller.candidate(), "sdpMid", "0", "sdpMLineIndex", 0);
            until("connected", () -> events.contains("onIceConnected[]"));
            // A renegotiation offer within the same call must also be answered.
            caller.send("offer", me.id, "c11", "sdp", PEER_SDP, "is_renegotiation", true);
            caller.next("call_answer");
            cm.endCall();
            assertEquals("c11", caller.next("end_call").get("call_id").getAsString());

            // The manager must ring again for a new call after endCall; the caller's end_call
            // before any answer must clear the call id and the active flag.
            caller.send("offer", me.id, "c12", "caller_id", caller.u.id, "sdp", PEER_SDP, "is_video", false);
            until("next call rings", () -> "c12".equals(cm.getCurrentCallId()));
            caller.send("end_call", me.id, "c12");
            until("call released", () -> cm.getCurrentCallId().isEmpty() && !cm.isCallActive());
        } finally {
            // The manager is a shared instance, so it is logged out even when an assertion fails.
            cm.logout();
        }
    }

    @Test
    public void signallingReportsToTheListenerSetLastAndSurvivesAReplacedSocket() throws Exception {
        Peer peer = peer("peer");
        List<String> first = new ArrayList<>(), second = new ArrayList<>();
        // Events go only to the listener set last; the one passed to connect must record nothing.
        voipcalls_SignalingClient.SignalingListener listener = recorder(voipcalls_SignalingClient.SignalingListener.class, second);
        voipcalls_SignalingClient sc = new voipcalls_SignalingClient(app);
        sc.connect(String.valueOf(me.id), me.token, recorder(voipcalls_SignalingClient.SignalingListener.class, first));
        sc.setListener(listener);
        until("connected reported", () -> second.contains("onConnected[]"));
        assertTrue(first.toString(), first.isEmpty());

        // Connecting again with the same listener replaces the socket; the client must still be
        // connected and able to send afterwards.
        sc.connect(String.valueOf(me.id), me.token, listener);
        Thread.sleep(2000); // the new socket opens and the old one closes, on their own threads
        assertTrue(sc.isConnected());
        sc.sendVideoStatus(peer.u.id, "c13", true);
        assertTrue(peer.next("video_status").get("enabled").getAsBoolean());
        sc.disconnect();
    }

    @Test
    public void refusedSignallingSocketIsRetriedWithoutALaterTimeout() {
        List<String> events = new ArrayList<>();
        voipcalls_SignalingClient sc = new voipcalls_SignalingClient(app);
        // A wrong token makes the server refuse the socket, and a signalling-lost failure must be
        // reported.
        sc.connect(String.valueOf(me.id), "wrong", recorder(voipcalls_SignalingClient.SignalingListener.class, events));
        until("failure reported", () -> events.contains("onCallFailed[Network error: signaling lost]"));
        // Runs the looper clock past the first connect's deadline; no Connection timeout may be
        // reported for the socket that already failed.
        long deadline = SystemClock.uptimeMillis() + 16000;
        until("the first connect's deadline", () -> SystemClock.uptimeMillis() > deadline);
        sc.disconnect();
        assertFalse(events.toString(), events.contains("onCallFailed[Connection timeout]"));
    }

    @Test
    public void malformedSignallingFramesAreReportedNotThrown() throws Exception {
        Peer peer = peer("peer");
        List<String> events = new ArrayList<>();
        voipcalls_SignalingClient sc = new voipcalls_SignalingClient(app);
        sc.connect(String.valueOf(me.id), me.token, recorder(voipcalls_SignalingClient.SignalingListener.class, events));
        until("connected", sc::isConnected);
        // A missing candidate field must reach the listener as onError rather than throw.
        peer.send("ice_candidate", me.id, "c14"); // no candidate
        until("error reported", () -> events.contains("onError[]"));

        // Feeds text that is not JSON straight to the socket's listener; the test passes if
        // nothing throws, including in tasks that idle runs on the main looper.
        WebSocketListener socket = ReflectionHelpers.getField(ReflectionHelpers.getField(sc, "webSocket"), "listener");
        socket.onMessage(null, "not json");
        sc.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void webRTCManagerInitialisedAgainPlacesTheNextCallAndKeepsIt() throws Exception {
        Peer peer = peer("peer");
        List<String> events = new ArrayList<>();
        voipcalls_SignalingClient sc = new voipcalls_SignalingClient(app);
        sc.connect(String.valueOf(me.id), me.token, recorder(voipcalls_SignalingClient.SignalingListener.class, new ArrayList<>()));
        until("connected", sc::isConnected);
        voipcalls_WebRTCManager.WebRTCCallback callback = recorder(voipcalls_WebRTCManager.WebRTCCallback.class, events);
        voipcalls_WebRTCManager w = new voipcalls_WebRTCManager();
        w.init(app, me.id, callback);
        w.startCall(false, sc, peer.u.id, "c15");
        peer.next("incoming_call");
        // Thirty seconds of looper time pass without an answer before the first call ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // rings unanswered
        w.endCall();
        peer.next("end_call");
        long end = System.currentTimeMillis() + 1000;
        until("call cleaned up", () -> System.currentTimeMillis() > end);

        // Initialised again with the same callback. The second call must reach the peer, and
        // thirty-one seconds later it must still be active with no onCallError, so nothing left
        // over from the first call ends it.
        w.init(app, me.id, callback);
        w.startCall(false, sc, peer.u.id, "c16");
        assertEquals("c16", peer.next("incoming_call").get("call_id").getAsString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // past a minute from the first call
        assertTrue(events.toString(), w.isCallActive() && events.stream().noneMatch(e -> e.startsWith("onCallError")));
        sc.disconnect();
    }

    // ---- the app side ----

    /** The caller's offer reaches the app as the server's push; its notification opens the incoming screen. */
    private ActivityController<voipcalls_IncomingCallActivity> ring(Peer caller, String callId) throws Exception {
        return ring(caller, callId, new JsonArray());
    }

    /** As ring; a caller with relay candidates sends them with the offer and no other candidate. */
    private ActivityController<voipcalls_IncomingCallActivity> ring(Peer caller, String callId, JsonArray relays) throws Exception {
        // Records OFFER_RECEIVED broadcasts so the helper can wait until the service holds this
        // offer; unregistered before returning.
        List<String> offers = new ArrayList<>();
        BroadcastReceiver offerAtService = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { offers.add(i.getStringExtra("call_id")); }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(offerAtService, new IntentFilter("OFFER_RECEIVED"));
        // Registers this user's push token so the offer reaches the app as a pushed incoming_call.
        post("action", "savepushtoken", "id", String.valueOf(me.id), "token", me.token, "pushtoken", "hms-test-" + me.id, "tokentype", "2");
        caller.send("offer", me.id, callId, "caller_id", caller.u.id, "sdp", PEER_SDP, "is_video", false, "relay_candidates", relays);
        // Without relays the host candidate goes in its own frame; with relays no other candidate
        // is sent.
        if (relays.size() == 0) caller.send("ice_candidate", me.id, callId, "candidate", caller.candidate(), "sdpMid", "0", "sdpMLineIndex", 0);
        JsonObject push = pull();
        assertEquals("incoming_call", push.get("type").getAsString());
        PushNotificationHandler.handleIncomingCall(app, new JSONObject(push.toString()));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is found by the id the app derives from the call id, and its
        // full-screen intent opens the ringing screen as the system would.
        Notification n = shadowOf(nm).getNotification(NotificationSettings.NotificationIdHelper.getIncomingCallId(callId));
        ActivityController<voipcalls_IncomingCallActivity> ring = open(voipcalls_IncomingCallActivity.class, shadowOf(n.fullScreenIntent).getSavedIntent());
        if (service == null) service(started("PRELOAD_CALL")); // a running service is not preloaded
        // The socket brings the offer to the service long before a user can answer
        until("offer at the call service", () -> offers.contains(callId));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(offerAtService);
        return ring;
    }

    /** The caller's own candidate as the one relay candidate of an offer. */
    private static JsonArray relays(Peer caller) {
        JsonObject relay = new JsonObject();
        // Same address and port as the host candidate, only relabelled typ relay.
        relay.addProperty("candidate", caller.candidate().replace("typ host", "typ relay"));
        relay.addProperty("sdpMid", "0");
        relay.addProperty("sdpMLineIndex", 0);
        JsonArray relays = new JsonArray();
        relays.add(relay);
        return relays;
    }

    /** The next push the server queued for this app. */
    private JsonObject pull() throws Exception {
        try (Response r = http.newCall(new Request.Builder().url("https://push.hms.example/pull?token=hms-test-" + me.id + "&wait=10000").build()).execute()) {
            // Takes the first element of the returned array; the token in the query is the one
            // registered through savepushtoken.
            return JsonParser.parseString(r.body().string()).getAsJsonArray().get(0).getAsJsonObject();
        }
    }

    private ActivityController<voipcalls_CallActivity> answer(ActivityController<voipcalls_IncomingCallActivity> ring, Peer caller) {
        // Taps answer and opens the activity that the tap started.
        ring.get().findViewById(R.id.voipcalls_btn_answer).performClick();
        ActivityController<voipcalls_CallActivity> call = open(voipcalls_CallActivity.class, shadowOf(app).getNextStartedActivity());
        // The caller must get an answer with an audio m-line and our ICE candidate before the
        // screen shows connected.
        assertTrue(caller.next("call_answer").get("answer").getAsString().contains("m=audio"));
        caller.next("ice_candidate");
        until("connected", () -> app.getString(R.string.voipcalls_connected).equals(text(call, R.id.voipcalls_call_status)));
        return call;
    }

    /** An outgoing call as the chat screen starts it. */
    private ActivityController<voipcalls_CallActivity> dial(Peer peer, String callId, boolean video) {
        // The service runs with no command so the screen can bind to it.
        service(null);
        Intent intent = new Intent(app, voipcalls_CallActivity.class).putExtra("peer_id", peer.u.id)
                .putExtra("peer_name", peer.u.name).putExtra("call_id", callId)
                .putExtra("is_incoming", false).putExtra("is_video", video);
        return open(voipcalls_CallActivity.class, intent);
    }

    private ActivityController<voipcalls_CallActivity> connectedCall(Peer peer, String callId, boolean video) throws Exception {
        ActivityController<voipcalls_CallActivity> call = dial(peer, callId, video);
        JsonObject incoming = peer.next("incoming_call");
        assertEquals(video, incoming.get("is_video").getAsBoolean());
        // The answer is the app's own offer under the peer's ufrag, followed by the peer's host
        // candidate.
        peer.send("answer", me.id, callId, "sdp", asAnswer(incoming.get("offer").getAsString()));
        peer.send("ice_candidate", me.id, callId, "candidate", peer.candidate(), "sdpMid", "0", "sdpMLineIndex", 0);
        until("connected", () -> app.getString(R.string.voipcalls_connected).equals(text(call, R.id.voipcalls_call_status)));
        return call;
    }

    /** The peer answers with the offer's own m-lines under its ICE session. */
    private static String asAnswer(String offer) {
        // Example: a=ice-ufrag:Xy12 becomes a=ice-ufrag:peer, and every other line is kept.
        return offer.replaceAll("a=ice-ufrag:\\S+", "a=ice-ufrag:peer");
    }

    /** Starts (once) and commands the call service, and lets activities bind to it. */
    private void service(Intent command) {
        if (service == null) {
            // Built once; its binder is registered so that bindService from the activities gets
            // this same instance.
            service = Robolectric.buildService(voipcalls_CallService.class, command).create();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, voipcalls_CallService.class),
                    service.get().onBind(null));
        }
        // Commands are delivered by calling onStartCommand directly, with startId 1.
        if (command != null) service.get().onStartCommand(command, 0, 1);
        // Each call waits until the service's call socket is open.
        until("call socket open", () -> service.get().signalingClient.isConnected());
    }

    /** The next intent the app sent to the call service with this action. */
    private Intent started(String action) {
        // Takes started-service intents in order, consuming the ones skipped because of another
        // action or component; fails when none match.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (action.equals(i.getAction()) && voipcalls_CallService.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        throw new AssertionError("not started: " + action);
    }

    private <T extends android.app.Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        // A wrong intent fails here instead of opening the wrong screen.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        return c;
    }

    private static String text(ActivityController<?> c, int id) {
        return ((TextView) c.get().findViewById(id)).getText().toString();
    }

    /** A listener of the given type that writes each call as "name[args]" into calls. */
    private static <T> T recorder(Class<T> type, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            // Object methods are answered here: equals by identity, hashCode 0, toString
            // "recorder"; all others are recorded. Example: onCallFailed("x") is recorded as
            // onCallFailed[x], and onConnected() as onConnected[].
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : "recorder";
            calls.add(m.getName() + Arrays.toString(a == null ? new Object[0] : a));
            return null;
        }));
    }

    /** Runs the main looper (its clock too) while the server and the app's threads work. */
    private static void until(String what, BooleanSupplier done) {
        // Thirty seconds of wall clock per wait. Each round advances the main looper by 50 ms and
        // sleeps 20 ms, giving the server and socket threads time to work.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // ---- server users and peers ----

    private static JsonObject post(String... form) throws Exception {
        MultipartBody.Builder b = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Arguments are name/value pairs: names at even indexes, each value at the next index.
        for (int i = 0; i < form.length; i += 2) b.addFormDataPart(form[i], form[i + 1]);
        Request req = new Request.Builder().url("https://api.chat-backend.example/api/").post(b.build()).build();
        try (Response r = http.newCall(req).execute()) {
            return JsonParser.parseString(r.body().string()).getAsJsonObject();
        }
    }

    private static User user(String name) throws Exception {
        // The nanoTime suffix makes each email unique, so every call registers a new user.
        String email = name + System.nanoTime() + "@test.example";
        post("action", "reguser", "email", email, "lang", "en");
        // The password for the new account comes from the server object itself.
        JsonObject o = post("action", "authorization", "login", email, "pass", server.password(email));
        return new User(o.get("id").getAsInt(), o.get("token").getAsString(), o.get("name").getAsString());
    }

    private Peer peer(String name) throws Exception {
        Peer p = new Peer(user(name));
        peers.add(p);
        return p;
    }

    /** A second user on the server, on its own call socket. */
    static class Peer extends WebSocketListener {
        final User u;
        /**
         * Every frame received, in order; next removes only the first frame that matches.
         */
        final BlockingQueue<JsonObject> in = new LinkedBlockingQueue<>();
        final CountDownLatch open = new CountDownLatch(1);
        final WebSocket ws;

        /**
         * Bound to loopback on a port the system picks; candidate() advertises that port.
         */
        final DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());

        Peer(User u) throws Exception {
            this.u = u;
            // The peer's ICE agent: answers the app's connectivity checks on its host candidate.
            Thread ice = new Thread(() -> {
                byte[] buf = new byte[256];
                while (!udp.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        udp.receive(p);
                        // A datagram whose first word is ICE-CHECK gets back ICE-OK followed by
                        // its third and second words. A receive or parse failure, such as the
                        // socket closing in tearDown, ends the thread.
                        String[] m = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split(" ");
                        byte[] ok = ("ICE-OK " + m[2] + " " + m[1]).getBytes(StandardCharsets.UTF_8);
                        if (m[0].equals("ICE-CHECK")) udp.send(new DatagramPacket(ok, ok.length, p.getSocketAddress()));
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            ice.setDaemon(true);
            ice.start();
            ws = http.newWebSocket(new Request.Builder()
                    .url("wss://ws.callhub.example/ws_calls?user_id=" + u.id + "&token=" + u.token).build(), this);
            // The constructor blocks until the socket opens and fails after ten seconds.
            assertTrue(open.await(10, TimeUnit.SECONDS));
        }

        String candidate() {
            // A loopback host candidate on the UDP port, with the ufrag peer that PEER_SDP uses.
            return "candidate:1 1 udp 2122260223 127.0.0.1 " + udp.getLocalPort() + " typ host ufrag peer";
        }

        @Override public void onOpen(WebSocket w, Response r) { open.countDown(); }

        @Override public void onMessage(WebSocket w, String text) { in.add(JsonParser.parseString(text).getAsJsonObject()); }

        /**
         * Fields are name/value pairs. Numbers, booleans and JSON arrays keep their JSON type, and
         * any other value is cast to String. Example: send("mute", 5, "c5", "enabled", false)
         * sends {"type":"mute","target_id":5,"call_id":"c5","enabled":false}.
         */
        void send(String type, int target, String callId, Object... fields) {
            JsonObject o = new JsonObject();
            o.addProperty("type", type);
            o.addProperty("target_id", target);
            o.addProperty("call_id", callId);
            for (int i = 0; i < fields.length; i += 2) {
                Object v = fields[i + 1];
                if (v instanceof Number) o.addProperty((String) fields[i], (Number) v);
                else if (v instanceof Boolean) o.addProperty((String) fields[i], (Boolean) v);
                else if (v instanceof JsonArray) o.add((String) fields[i], (JsonArray) v);
                else o.addProperty((String) fields[i], (String) v);
            }
            ws.send(o.toString());
        }

        /** The first received frame of this type, waited for while the app runs. */
        JsonObject next(String type) {
            // A one-element array lets the lambda hand back the match. Frames of other types stay
            // queued for later calls, and until fails after thirty seconds.
            JsonObject[] found = new JsonObject[1];
            until(type + " at " + u.name, () -> {
                for (Iterator<JsonObject> it = in.iterator(); it.hasNext(); ) {
                    JsonObject f = it.next();
                    if (f.get("type").getAsString().equals(type)) {
                        it.remove();
                        found[0] = f;
                        return true;
                    }
                }
                return false;
            });
            return found[0];
        }
    }
}
