/*
 * Keeps one OkHttp WebSocket open to a call-signaling server, sends call actions as JSON maps, and
 * turns incoming JSON frames into SignalingListener callbacks on the main thread. Outgoing actions
 * include offers, answers, ICE candidates, mute and video state, reject and end. Each connect()
 * builds a fresh client and socket, and every socket callback compares its own socket with the
 * webSocket field, so only the latest socket changes shared state. Closes and failures not started
 * by disconnect() go to attemptReconnect(), which schedules connect() again with growing delays,
 * up to five times. disconnect() sets isDisconnecting, cancels timers, closes the socket, drops
 * the listener and shuts down the executor; a later connect() recreates the executor.
 */
package VoIP;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import classes.ChatAPI;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class voipcalls_SignalingClient {
    /**
     * The socket currently in use. Socket callbacks compare themselves against this field to
     * ignore replaced sockets, and it is nulled on close, failure and disconnect().
     */
    private WebSocket webSocket;
    private OkHttpClient client;
    private SignalingListener listener;

    private String userId, token;
    /**
     * Single thread, so outgoing messages leave in the order they were handed in. disconnect()
     * shuts it down and nulls it and connect() recreates it; sends made in between are dropped
     * with a log line.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written from OkHttp callback threads and read from the main thread, the executor and public
     * callers, hence volatile. It becomes true only in onOpen for the current socket.
     */
    private volatile boolean isConnected = false;
    /**
     * Set by disconnect() and cleared only by connect(). While true, opens are ignored, closes do
     * not reconnect, send() returns early and posted listener tasks check it before calling out.
     */
    private volatile boolean isDisconnecting = false;
    private Gson gson = new Gson();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;

    /**
     * Counts reconnects scheduled since the last successful open. onOpen resets it to zero;
     * connect() itself leaves it alone, so a chain of failed reconnects keeps counting toward the
     * limit.
     */
    private int reconnectAttempts = 0;
    private static final int MAX_RECONNECT_ATTEMPTS = 5;
    private Runnable reconnectRunnable;
    /**
     * Reconnect, ping-timeout and listener tasks all run on the main looper, so a connect()
     * triggered by a reconnect also runs on the main thread.
     */
    private Handler reconnectHandler = new Handler(Looper.getMainLooper());

    private Handler pingTimeoutHandler = new Handler(Looper.getMainLooper());
    private Runnable pingTimeoutRunnable;
    /**
     * Id of the most recent outgoing ping. Only a pong carrying exactly this id cancels the
     * pending ping timeout.
     */
    private String lastPingId;

    /**
     * Compared with the character count for text frames and the byte count for binary frames;
     * anything larger is logged and dropped before parsing.
     */
    private static final int MAX_MESSAGE_SIZE = 65536;
    private static final int NORMAL_CLOSURE_STATUS = 1000;



    /**
     * Stores the application context rather than the one passed in, so this long-lived client does
     * not keep an Activity alive.
     */
    public voipcalls_SignalingClient(Context context) {
        this.context = context.getApplicationContext();
    }


    /**
     * Every method here is called through mainHandler, never directly from the OkHttp or executor
     * threads. Ids that are absent from a message are passed as 0.
     */
    public interface SignalingListener {
        void onIncomingCall(int callerId, String callerName, String callId, String sdp, List<Map<String, String>> relays, boolean isVideo);
        void onCallAccepted(String callId, String answerSdp);
        void onCallRejected(String callId);
        void onCallEnded(String callId, int fromId);
        void onCallBusy(String callId);
        void onIceCandidate(String callId, String sdp, String sdpMid, int sdpMLineIndex, int fromId);

        void onOfferReceived(int fromUserId, String callId, String sdp, boolean isVideo);

        void onRemoteVideoStateChanged(boolean enabled);

        void onRenegotiationOffer(String callId, int fromId, String sdp, boolean isVideo, List<Map<String, String>> relayCandidates);
        void onRemoteMicrophoneStatusChanged(String callId, boolean enabled, int fromId);




        void onConnected();
        void onDisconnected();
        void onCallFailed(String reason);
        void onError();
    }

    /**
     * Synchronized, so a user call and a reconnect timer cannot interleave. The previous socket is
     * closed and replaced before the new one exists; when its onClosed arrives later, webSocket
     * already points elsewhere and the callback returns early instead of starting a reconnect.
     */
    public synchronized void connect(String userId, String token, SignalingListener newListener) {
        ChatAPI.loga("🔌 connect() called with listener hash: " + (newListener != null ? newListener.hashCode() : "null"));
        cancelReconnect();
        if (webSocket != null) {
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            webSocket = null;
        }
        // Lets the same instance be reused after disconnect(), which shuts the executor down and
        // sets it to null.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
            ChatAPI.loga("🔄 Executor recreated");
        }
        this.userId  = userId;
        this.token   = token;
        this.listener = newListener;

        // Clearing isDisconnecting here re-enables sends, reconnects and listener posts for the
        // new session. isConnected stays false until this socket's onOpen.
        isDisconnecting = false;
        isConnected = false;

        // A new client on every connect. pingInterval makes OkHttp send WebSocket control pings
        // every 30 s, which is separate from the JSON ping in sendPingWithTimeout().
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .pingInterval(30, TimeUnit.SECONDS)
                .build();

        // The substring in the log line below depends on "&token=" appearing in this string, which
        // this concatenation always guarantees.
        String url = "wss://ws.callhub.example/ws_calls?user_id=" + userId + "&token=" + token;
        // the token is kept out of the log
        ChatAPI.loga("Connecting to: " + url.substring(0, url.indexOf("&token=")));

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Origin", "https://connect.callhub.example")
                .addHeader("User-Agent", "Android-App")
                .build();

        // These callbacks run on OkHttp's threads, so everything that reaches the listener is
        // posted through mainHandler.
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                ChatAPI.loga("✅ Signaling CONNECTED successfully");

                // An open that completes after disconnect() has started must neither mark the
                // client connected nor notify the listener.
                if (isDisconnecting) {
                    ChatAPI.loga("⚠️ Ignoring onOpen - client is disconnecting");
                    return;
                }

                // Without this check, an open from a socket that a later connect() replaced would
                // set isConnected for the wrong socket.
                if (webSocket != ws) {
                    ChatAPI.loga("⚠️ Ignoring onOpen - old WebSocket instance");
                    return;
                }

                isConnected = true;
                // A successful open restores the full budget of five reconnect attempts for the
                // next drop.
                reconnectAttempts = 0;
                cancelReconnect();

                // A ping timeout left over from an earlier session is removed here so it cannot
                // fire onError on the fresh connection.
                if (pingTimeoutRunnable != null) {
                    pingTimeoutHandler.removeCallbacks(pingTimeoutRunnable);
                    pingTimeoutRunnable = null;
                }
                lastPingId = null;

                mainHandler.post(() -> {
                    // The flag is checked again inside the posted task because disconnect() can
                    // run between the post and its execution.
                    if (listener != null && !isDisconnecting) {
                        listener.onConnected();
                    }
                });
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                // The log preview is capped: for an 800-character frame it shows the first 500
                // characters followed by "...".
                if (text.length() > MAX_MESSAGE_SIZE) {
                    ChatAPI.loga("❌ Message too large: " + text.length() + " bytes, ignoring");
                    return;
                }
                String preview = text.length() > 500 ? text.substring(0, 500) + "..." : text;
                ChatAPI.loga("📩 RECEIVED TEXT (" + text.length() + " chars): " + preview);
                handleMessage(text);
            }

            @Override
            public void onMessage(WebSocket ws, ByteString bytes) {
                if (bytes.size() > MAX_MESSAGE_SIZE) {
                    ChatAPI.loga("❌ Binary message too large: " + bytes.size() + " bytes, ignoring");
                    return;
                }
                ChatAPI.loga("📩 RECEIVED BYTES (" + bytes.size() + " bytes), converting to UTF-8...");
                // Binary frames are decoded as UTF-8 and then take the same parsing path as text
                // frames.
                handleMessage(bytes.utf8());
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                // A socket that connect() has already replaced must not clear the current one.
                if (webSocket != ws) return;
                isConnected = false;
                webSocket = null;
                ChatAPI.loga("🔌 Signaling Closed: " + reason + " (Code: " + code + ")");

                // A close that disconnect() did not request schedules a reconnect without any
                // listener callback.
                if (!isDisconnecting) {
                    attemptReconnect();
                } else {
                    mainHandler.post(() -> {
                        if (listener != null && !isDisconnecting) {
                            listener.onDisconnected();
                        }
                    });
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                // Failures from replaced sockets are ignored in the same way as in onClosed.
                if (webSocket != ws) return;
                isConnected = false;
                webSocket = null;
                ChatAPI.loga("❌ Signaling Failure: " + t.getMessage());

                // The listener hears onCallFailed before the reconnect is scheduled. During
                // disconnect() nothing is reported and nothing is retried.
                if (!isDisconnecting) {
                    mainHandler.post(() -> {
                        if (listener != null && !isDisconnecting) {
                            listener.onCallFailed("Network error: signaling lost");
                        }
                    });
                    attemptReconnect();
                }
            }
        });

        // This check runs 15 seconds after every connect() call. If this call's socket is still
        // the current one and has neither opened nor failed (a failure reconnects by itself),
        // and no disconnect is under way, the listener gets onCallFailed and another reconnect
        // attempt is scheduled.
        WebSocket socket = webSocket;
        mainHandler.postDelayed(() -> {
            // This task is never removed by cancelReconnect() or disconnect(); the flag checks and
            // the socket comparison are what keep it from acting.
            if (!isConnected && !isDisconnecting && webSocket == socket) {
                ChatAPI.loga("⏰ Connection timeout");
                if (listener != null) {
                    listener.onCallFailed("Connection timeout");
                }
                attemptReconnect();
            }
        }, 15000);
    }

    /**
     * Replaces the receiver of all later callbacks without touching the connection. A pending
     * reconnect reads this field when it fires, so it picks up the new listener.
     */
    public void setListener(SignalingListener listener) {
        this.listener = listener;
        ChatAPI.loga("🔧 Signaling listener updated: " + (listener != null ? listener.hashCode() : "null"));
    }

    /**
     * Posted dispatches that run after this see a null listener and skip the message with a log
     * line.
     */
    public void clearListener() {
        this.listener = null;
        ChatAPI.loga("🔧 Signaling listener cleared");
    }

    /**
     * Delays grow linearly at 5000 ms times the attempt number. Attempts 1 to 5 wait 5, 10, 15, 20
     * and 25 s, 75 s in all. The call after the fifth attempt posts onError instead of scheduling
     * another.
     */
    private void attemptReconnect() {
        if (reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
            reconnectAttempts++;
            long delay = 5000L * reconnectAttempts;

            ChatAPI.loga("🔄 Reconnect attempt " + reconnectAttempts + " of " + MAX_RECONNECT_ATTEMPTS + " in " + delay + "ms");

            // userId, token and listener are read when the runnable runs, not when it is
            // scheduled.
            reconnectRunnable = () -> {
                if (!isDisconnecting) {
                    ChatAPI.loga("🔄 Executing reconnect attempt " + reconnectAttempts);
                    // connect() calls cancelReconnect(), which clears this runnable's own
                    // reference while it is running; that is harmless because it has already been
                    // dequeued.
                    connect(userId, token, listener);
                }
            };

            reconnectHandler.postDelayed(reconnectRunnable, delay);
        } else {
            ChatAPI.loga("Connection lost after " + MAX_RECONNECT_ATTEMPTS + " attempts");
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onError();
                }
            });
        }
    }


    /**
     * Sends an application-level ping whose id is "ping_" followed by the millisecond clock. If no
     * pong echoing that id arrives within 10 s, onError is posted. The isConnected check happens
     * on the caller's thread; the actual send happens later on the executor.
     */
    public void sendPingWithTimeout() {
        if (!isConnected) {
            ChatAPI.loga("⚠️ Cannot send ping: not connected");
            return;
        }

        lastPingId = "ping_" + System.currentTimeMillis();

        Map<String, Object> pingMsg = new HashMap<>();
        pingMsg.put("type", "ping");
        pingMsg.put("id", lastPingId);
        pingMsg.put("timestamp", System.currentTimeMillis());
        sendMessage(pingMsg);
        ChatAPI.loga("🏓 Ping sent with id: " + lastPingId);

        pingTimeoutRunnable = () -> {
            // lastPingId is read when the timeout fires, so the log shows whatever id was sent
            // most recently.
            ChatAPI.loga("⚠️ Ping timeout - no pong received for id: " + lastPingId);
            if (listener != null) {
                listener.onError();
            }
        };

        pingTimeoutHandler.postDelayed(pingTimeoutRunnable, 10000);
    }

    /**
     * Carries no sender id, unlike sendMicrophoneStatus().
     */
    public void sendVideoStatus(int targetId, String callId, boolean enabled) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", "video_status");
        map.put("target_id", targetId);
        map.put("call_id", callId);
        map.put("enabled", enabled);
        sendMessage(map);
    }


    /**
     * The type is "mute" or "unmute" and "enabled" repeats the same state. from_id requires
     * connect() to have stored a numeric userId; otherwise Integer.parseInt throws
     * NumberFormatException on the caller's thread.
     */
    public void sendMicrophoneStatus(int targetId, String callId, boolean isEnabled) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", isEnabled ? "unmute" : "mute");
        map.put("target_id", targetId);
        map.put("call_id", callId);
        map.put("from_id", Integer.parseInt(userId));
        map.put("enabled", isEnabled);
        map.put("timestamp", System.currentTimeMillis());
        sendMessage(map);
    }

    /**
     * Only the most recently scheduled runnable is referenced, so only that one is removed.
     */
    private void cancelReconnect() {
        if (reconnectRunnable != null) {
            reconnectHandler.removeCallbacks(reconnectRunnable);
            reconnectRunnable = null;
            ChatAPI.loga("🚫 Reconnect cancelled");
        }
    }

    /**
     * Answers a server ping with a pong that echoes the ping's id, or a pong without an id if none
     * came. It runs on the main thread as part of dispatch, while the reply itself is sent through
     * the executor.
     */
    private void handlePing(JsonObject json) {
        String pingId = null;
        if (json.has("id")) {
            pingId = json.get("id").getAsString();
        }
        ChatAPI.loga("🏓 Received ping" + (pingId != null ? " id=" + pingId : ""));

        Map<String, Object> pong = new HashMap<>();
        pong.put("type", "pong");
        if (pingId != null) {
            pong.put("id", pingId);
        }
        pong.put("timestamp", System.currentTimeMillis());
        pong.put("echo", true);
        sendMessage(pong);

        ChatAPI.loga("🏓 Sent pong" + (pingId != null ? " for id=" + pingId : ""));
    }


    /**
     * A pong with no id, or with an id other than lastPingId, is only logged and leaves the
     * timeout pending.
     */
    private void handlePong(JsonObject json) {
        String pongId = null;
        if (json.has("id")) {
            pongId = json.get("id").getAsString();
        }
        ChatAPI.loga("🏓 Pong received" + (pongId != null ? " for id=" + pongId : ""));

        if (pongId != null && pongId.equals(lastPingId)) {
            if (pingTimeoutRunnable != null) {
                pingTimeoutHandler.removeCallbacks(pingTimeoutRunnable);
                pingTimeoutRunnable = null;
            }
            ChatAPI.loga("✅ Connection is alive");
        }
    }

    /**
     * Parsing and reading "type" happen on the OkHttp thread. Reading the other fields happens
     * inside dispatch on the main thread. Non-object JSON or a missing "type" fails here and
     * reaches the outer catch. A known type that lacks a required field fails inside the posted
     * task and reaches the inner catch.
     */
    private void handleMessage(String text) {
        try {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            String type = json.get("type").getAsString();

            Runnable dispatch = () -> {
                // The listener is checked when dispatch runs rather than at parse time, because it
                // can be replaced or cleared in between.
                if (listener == null) {
                    ChatAPI.loga("⚠️ Listener is null, skipping message");
                    return;
                }

                switch (type) {
                    case "incoming_call":
                        ChatAPI.loga("incoming_call json:" + json);
                        int callerId = json.get("caller_id").getAsInt();
                        // Gives a fallback display name: caller_id 42 with no caller_name becomes
                        // "User 42".
                        String callerName = json.has("caller_name") ? json.get("caller_name").getAsString() : "User " + callerId;
                        String callId = json.get("call_id").getAsString();
                        String offerSdp = json.get("offer").getAsString();
                        boolean isVideoCall = json.has("is_video") && json.get("is_video").getAsBoolean();

                        List<Map<String, String>> relays = new ArrayList<>();
                        // Each relay entry must carry candidate, sdpMid and sdpMLineIndex. The
                        // index is stored as a string, so 1 becomes "1". One incomplete entry
                        // throws, and the whole incoming call goes to the inner catch and onError
                        // instead of onIncomingCall.
                        if (json.has("relay_candidates") && !json.get("relay_candidates").isJsonNull()) {
                            JsonArray r = json.getAsJsonArray("relay_candidates");
                            for (int i = 0; i < r.size(); i++) {
                                JsonObject cand = r.get(i).getAsJsonObject();
                                Map<String, String> relayCand = new HashMap<>();
                                relayCand.put("candidate", cand.get("candidate").getAsString());
                                relayCand.put("sdpMid", cand.get("sdpMid").getAsString());
                                relayCand.put("sdpMLineIndex", String.valueOf(cand.get("sdpMLineIndex").getAsInt()));
                                relays.add(relayCand);
                            }
                        }

                        ChatAPI.loga("✅ Received " + relays.size() + " relay candidates with offer");
                        listener.onIncomingCall(callerId, callerName, callId, offerSdp, relays, isVideoCall);
                        break;

                    case "call_answer":
                        listener.onCallAccepted(json.get("call_id").getAsString(), json.get("answer").getAsString());
                        break;

                    // Both wire spellings of a rejection reach the same callback. from_id is only
                    // logged, shown as 0 when it is absent.
                    case "call_rejected":
                    case "reject_call":
                        String callIdRejected = json.get("call_id").getAsString();

                        ChatAPI.loga("\n" +
                                "========================================\n" +
                                "🚫🚫🚫 CALL REJECTED MESSAGE 🚫🚫🚫\n" +
                                "========================================\n" +
                                "Type:" + type +
                                "Call ID:" + callIdRejected +
                                "From ID:" + (json.has("from_id") ? json.get("from_id").getAsInt() : 0) +
                                "Full JSON:" + json.toString() +
                                "========================================\n"
                        );

                        listener.onCallRejected(callIdRejected);
                        break;

                    case "ice_candidate":
                        String iceCallId = json.get("call_id").getAsString();

                        // The candidate may arrive as a plain string or as an object holding a
                        // nested "candidate" string. sdpMid and sdpMLineIndex are always read from
                        // the top level, defaulting to "audio" and 0.
                        JsonElement candidateElement = json.get("candidate");
                        String candidate;
                        if (candidateElement.isJsonObject()) {
                            JsonObject candidateObj = candidateElement.getAsJsonObject();
                            candidate = candidateObj.get("candidate").getAsString();
                        } else {
                            candidate = candidateElement.getAsString();
                        }

                        String sdpMid = json.has("sdpMid") ? json.get("sdpMid").getAsString() : "audio";
                        int sdpMLineIndex = json.has("sdpMLineIndex") ? json.get("sdpMLineIndex").getAsInt() : 0;
                        int iceFromId = json.has("from_id") ? json.get("from_id").getAsInt() : 0;

                        ChatAPI.loga("❄️ ICE candidate received - callId: " + iceCallId + ", fromId: " + iceFromId);
                        listener.onIceCandidate(iceCallId, candidate, sdpMid, sdpMLineIndex, iceFromId);
                        break;

                    case "call_status":
                        String status = json.get("status").getAsString();
                        String statusCallId = json.get("call_id").getAsString();

                        ChatAPI.loga("📊 Call status received: " + status + " for call " + statusCallId);

                        // Only "busy" reaches the listener; "ringing", "connected" and unknown
                        // statuses are only logged.
                        switch (status) {
                            case "ringing":
                                ChatAPI.loga("🔔 Call is RINGING (remote phone is ringing)");
                                break;
                            case "busy":
                                ChatAPI.loga("☎️ Remote user is BUSY");
                                listener.onCallBusy(statusCallId);
                                break;
                            case "connected":
                                ChatAPI.loga("✅ Call CONNECTED - WebRTC connection established");
                                break;
                            default:
                                ChatAPI.loga("⚠️ Unknown call status: " + status);
                                break;
                        }
                        break;

                    case "call_busy":
                        String busyCallId = json.get("call_id").getAsString();
                        ChatAPI.loga("☎️ Remote is busy for call: " + busyCallId);
                        listener.onCallBusy(busyCallId);
                        break;



                    case "end_call":
                    case "call_ended":
                        String endedCallId = json.get("call_id").getAsString();
                        // A missing from_id is passed as 0.
                        int endFromId = json.has("from_id") ? json.get("from_id").getAsInt() : 0;
                        listener.onCallEnded(endedCallId, endFromId);
                        break;

                    case "ping":
                        handlePing(json);
                        break;

                    case "pong":
                        handlePong(json);
                        break;

                    case "video_status":
                        String vidCallId = json.get("call_id").getAsString();
                        boolean videoEnabled = false;

                        // "enabled" takes precedence, and "video_enabled" is read only when
                        // "enabled" is absent. For {"enabled":null,"video_enabled":true} the
                        // result is false because the else branch never runs. With neither key
                        // present the result is also false.
                        if (json.has("enabled")) {
                            JsonElement e = json.get("enabled");
                            if (e != null && !e.isJsonNull()) {
                                videoEnabled = e.getAsBoolean();
                                ChatAPI.loga("📹 Found 'enabled' field: " + videoEnabled);
                            }
                        } else if (json.has("video_enabled")) {
                            JsonElement e = json.get("video_enabled");
                            if (e != null && !e.isJsonNull()) {
                                videoEnabled = e.getAsBoolean();
                                ChatAPI.loga("📹 Found 'video_enabled' field: " + videoEnabled);
                            }
                        }

                        ChatAPI.loga("🎥 Remote video status changed: " + videoEnabled);

                        if (listener != null) {
                            listener.onRemoteVideoStateChanged(videoEnabled);
                        }
                        break;



                    case "offer":
                        // Only offers flagged is_renegotiation=true are delivered. Initial offers
                        // are expected inside incoming_call, and any other offer is logged and
                        // dropped. In a renegotiation offer the SDP is read from "sdp", not from
                        // "offer".
                        if (json.has("is_renegotiation") && json.get("is_renegotiation").getAsBoolean()) {
                            String renegCallId = json.get("call_id").getAsString();
                            int renegFromId = json.has("from_id") ? json.get("from_id").getAsInt() : 0;
                            String renegOfferSdp = json.get("sdp").getAsString();

                            boolean renegIsVideo = json.has("is_video") && json.get("is_video").getAsBoolean();

                            ChatAPI.loga("🔄 Renegotiation offer received from " + renegFromId + " for call " + renegCallId);

                            List<Map<String, String>> renegRelays = new ArrayList<>();
                            if (json.has("relay_candidates") && !json.get("relay_candidates").isJsonNull()) {
                                JsonArray relaysArray = json.getAsJsonArray("relay_candidates");
                                for (int i = 0; i < relaysArray.size(); i++) {
                                    JsonObject relayObj = relaysArray.get(i).getAsJsonObject();
                                    Map<String, String> relayMap = new HashMap<>();
                                    relayMap.put("candidate", relayObj.get("candidate").getAsString());
                                    relayMap.put("sdpMid", relayObj.get("sdpMid").getAsString());
                                    relayMap.put("sdpMLineIndex", String.valueOf(relayObj.get("sdpMLineIndex").getAsInt()));
                                    renegRelays.add(relayMap);
                                }
                            }

                            ChatAPI.loga("📦 Received " + renegRelays.size() + " relay candidates with renegotiation offer");
                            if (listener != null)
                                listener.onRenegotiationOffer(renegCallId, renegFromId, renegOfferSdp, renegIsVideo, renegRelays);

                        } else {
                            ChatAPI.loga("⚠️ Received standalone offer without incoming_call wrapper");
                        }
                        break;

                    case "peer_muted":
                        String mutedCallId = json.get("call_id").getAsString();
                        int mutedByUserId = json.get("from_id").getAsInt();
                        // The value passed to the listener depends only on the message type, false
                        // here and true for peer_unmuted. The "enabled" field changes only the
                        // logged flag.
                        boolean isMuted = true;
                        if (json.has("enabled")) {
                            JsonElement e = json.get("enabled");
                            if (e != null && !e.isJsonNull()) isMuted = !e.getAsBoolean();
                        }
                        ChatAPI.loga("🎙️ Peer muted: " + mutedByUserId + " (muted=" + isMuted + ")");
                        if (listener != null)
                            listener.onRemoteMicrophoneStatusChanged(mutedCallId, false, mutedByUserId);
                        break;

                    case "peer_unmuted":
                        String unmutedCallId = json.get("call_id").getAsString();
                        int unmutedByUserId = json.get("from_id").getAsInt();
                        boolean isUnmuted = true;
                        if (json.has("enabled")) {
                            JsonElement e = json.get("enabled");
                            if (e != null && !e.isJsonNull()) isUnmuted = e.getAsBoolean();
                        }
                        ChatAPI.loga("🎙️ Peer unmuted: " + unmutedByUserId + " (unmuted=" + isUnmuted + ")");
                        if (listener != null)
                            listener.onRemoteMicrophoneStatusChanged(unmutedCallId, true, unmutedByUserId);
                        break;

                    default:
                        ChatAPI.loga("⚠️ Unknown message type: " + type);
                        break;
                }
            };
            // A required field missing from the message fails on the main thread; it is reported
            // there the same way.
            mainHandler.post(() -> {
                try {
                    dispatch.run();
                } catch (RuntimeException e) {
                    ChatAPI.loga("Error parsing message: " + e.getMessage());
                    if (listener != null) listener.onError();
                }
            });

        } catch (Exception e) {
            // Covers malformed JSON, a non-object root and a missing "type". The listener is
            // checked twice because it may be cleared before the post runs.
            ChatAPI.loga("Error parsing message: " + e.getMessage());
            if (listener != null) {
                mainHandler.post(() -> {
                    if (listener != null) listener.onError();
                });
            }
            e.printStackTrace();
        }
    }

    /**
     * relay_candidates is always sent, as an empty list when candidates is null or empty.
     * caller_id needs a numeric userId, as in sendMicrophoneStatus().
     */
    public void sendOffer(int targetId, String callId, String sdp, List<Map<String, String>> candidates, boolean isVideo) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", "offer");
        map.put("target_id", targetId);
        map.put("call_id", callId);
        map.put("caller_id", Integer.parseInt(userId));
        map.put("sdp", sdp);

        if (candidates != null && !candidates.isEmpty()) {
            map.put("relay_candidates", candidates);
            ChatAPI.loga("📤 Sending offer with " + candidates.size() + " relay candidates");
        } else {
            map.put("relay_candidates", new ArrayList<>());
            ChatAPI.loga("📤 Sending offer with 0 relay candidates");
        }

        map.put("is_video", isVideo);
        map.put("is_renegotiation", false); // обычный начальный offer

        ChatAPI.loga("📤 Sending offer to target: " + targetId +
                ", callId: " + callId +
                ", isVideo: " + isVideo +
                ", candidates: " + (candidates != null ? candidates.size() : 0));

        sendMessage(map);
    }

    /**
     * The payload has the same shape as sendOffer() except that is_renegotiation is true. That
     * flag is what makes the receiving handleMessage() route it to onRenegotiationOffer instead of
     * dropping it.
     */
    public void sendRenegotiationOffer(int targetId, String callId, String sdp,
                                       List<Map<String, String>> relayCandidates, boolean isVideo) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", "offer");  // тот же тип, что и обычный offer!
        map.put("target_id", targetId);
        map.put("call_id", callId);
        map.put("caller_id", Integer.parseInt(userId));
        map.put("sdp", sdp);

        if (relayCandidates != null && !relayCandidates.isEmpty()) {
            map.put("relay_candidates", relayCandidates);
        } else {
            map.put("relay_candidates", new ArrayList<>());
        }

        map.put("is_video", isVideo);
        map.put("is_renegotiation", true);  // 🔥 Единственное отличие!

        ChatAPI.loga("📤 Sending RENEGOTIATION offer to target: " + targetId +
                ", callId: " + callId +
                ", isVideo: " + isVideo +
                ", candidates: " + (relayCandidates != null ? relayCandidates.size() : 0));

        sendMessage(map);
    }

    /**
     * Sends only target, call id and SDP, with no sender id.
     */
    public void sendAnswer(int targetId, String callId, String sdp) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", "answer");
        map.put("target_id", targetId);
        map.put("call_id", callId);
        map.put("sdp", sdp);
        sendMessage(map);
    }

    /**
     * isConnected is checked on the caller's thread. The executor task then calls sendMessage(),
     * and send() queues a second task on the same executor, which does the actual write. FIFO
     * order on the single thread keeps candidates in the order they were given.
     */
    public void sendIceCandidate(int targetId, String callId, String candidate, String sdpMid, int sdpMLineIndex) {
        if (!isConnected) {
            ChatAPI.loga("❌ Cannot send ICE candidate - not connected");
            return;
        }

        if (executor != null && !executor.isShutdown()) {
            executor.execute(() -> {
                try {
                    Map<String, Object> map = new HashMap<>();
                    map.put("type", "ice_candidate");
                    map.put("target_id", targetId);
                    map.put("call_id", callId);
                    map.put("candidate", candidate);
                    map.put("sdpMid", sdpMid);
                    map.put("sdpMLineIndex", sdpMLineIndex);
                    sendMessage(map);
                    ChatAPI.loga("📤 ICE candidate sent to " + targetId);
                } catch (Exception e) {
                    ChatAPI.loga("❌ Error sending ICE candidate: " + e.getMessage());
                }
            });
        } else {
            ChatAPI.loga("⚠️ executor is shutdown, cannot send ICE");
        }
    }

    /**
     * Uses the "reject_call" spelling, one of the two names handleMessage() accepts for a
     * rejection.
     */
    public void rejectCall(int targetId, String callId) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", "reject_call");
        map.put("target_id", targetId);
        map.put("call_id", callId);
        sendMessage(map);
    }

    public void endCall(int targetId, String callId) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", "end_call");
        map.put("target_id", targetId);
        map.put("call_id", callId);
        sendMessage(map);
    }

    /**
     * Takes any object that Gson can serialize. webSocket and isConnected are checked inside the
     * task, at send time, so a message queued just before a close is dropped there.
     */
    public void send(Object map) {
        if (isDisconnecting) {
            ChatAPI.loga("⚠️ [LOG] Signaling: Пропуск отправки, клиент отключается");
            return;
        }

        if (executor == null || executor.isShutdown()) {
            ChatAPI.loga("❌ [LOG] Signaling: Executor мертв, сообщение не будет отправлено!");
            return;
        }

        executor.execute(() -> {
            try {
                if (webSocket == null) {
                    ChatAPI.loga("❌ [LOG] Signaling: WebSocket = NULL");
                    return;
                }

                if (!isConnected) {
                    ChatAPI.loga("❌ [LOG] Signaling: isConnected = false");
                    return;
                }

                String json = gson.toJson(map);
                // False means OkHttp did not enqueue the frame, for example because the socket is
                // already closing. It is logged but not retried.
                boolean queued = webSocket.send(json);

                if (queued) {
                    // Only Map payloads show their type in the log; other objects appear as
                    // "unknown".
                    String typeInfo = (map instanceof Map) ? String.valueOf(((Map<?, ?>) map).get("type")) : "unknown";
                    ChatAPI.loga("📤 [LOG] Signaling [ОТПРАВЛЕНО]: type=" + typeInfo);
                } else {
                    ChatAPI.loga("❌ [LOG] Signaling [ОШИБКА]: Сообщение не ушло в буфер!");
                }

            } catch (Exception e) {
                ChatAPI.loga("🔥 [LOG] Signaling [КРИТИЧЕСКИЙ СБОЙ]: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    private void sendMessage(Map<String, Object> map) {
        if (executor == null || executor.isShutdown()) {
            ChatAPI.loga("❌ Executor is dead, message not sent");
            return;
        }
        // send() repeats the executor check and adds the isDisconnecting check, so this wrapper
        // adds nothing beyond the Map parameter type.
        send(map);
    }

    /**
     * The flag is set first so that callbacks and posted tasks running at the same time already
     * see it. The socket closes with status 1000, and its onClosed is ignored because webSocket is
     * nulled right after. shutdownNow() discards sends still queued.
     */
    public void disconnect() {
        ChatAPI.loga("🔌 Signaling disconnect() initiated...");

        isDisconnecting = true;

        cancelReconnect();
        if (pingTimeoutRunnable != null) {
            pingTimeoutHandler.removeCallbacks(pingTimeoutRunnable);
            pingTimeoutRunnable = null;
        }

        if (webSocket != null) {
            webSocket.close(NORMAL_CLOSURE_STATUS, "App termination");
            webSocket = null;
        }

        // Posted listener tasks that have not run yet find null and do nothing.
        listener = null;

        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }

        // isDisconnecting stays true after this returns, so send() refuses messages until
        // connect() is called again.
        isConnected = false;
    }


    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Requires both the socket reference and the open flag; between a close and onOpen of a new
     * socket, isConnected() alone may differ.
     */
    public boolean isAvailable() {
        return webSocket != null && isConnected;
    }


    /**
     * Same effect as clearListener(): only the field is nulled, and the connection stays up.
     */
    public void removeListener() {
        this.listener = null;
        ChatAPI.loga("👤 Signaling listener removed");
    }
}
