/*
 * Coordinates one call at a time for the signed-in user through a single shared instance. init
 * stores the user id and token and creates the signaling client, and connectSignaling then opens
 * it. Signaling events either update call state (incoming call, end of call, ICE candidates,
 * renegotiation) or are passed on to whichever call-state listener is registered when they arrive.
 * A WebRTC manager is supplied from outside through setWebRTCManager, and each WebRTC step is
 * skipped while it is unset. After a call, insertCallHistoryMessage writes a visible system
 * message into the peer's private chat on the database executor and broadcasts that the chat
 * changed.
 */
package VoIP;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import classes.AppDatabase;
import classes.ChatAPI;
import classes.PreferencesManager;

import com.mitetro.connect.R;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import models.ChatItem;
import models.ChatMessageItem;

public class voipcalls_CallManager {

    /**
     * Shared instance; logout sets it back to null, so the next getInstance builds a fresh manager
     * that needs init again.
     */
    private static voipcalls_CallManager instance;
    /**
     * Holds the application context rather than the caller's, so a short-lived screen passed to
     * init is not kept by the shared instance.
     */
    private Context context;
    private boolean isCallActive = false;
    /**
     * An empty string means no call; stopCallInternal resets it to empty, so late candidates or
     * offers for a finished call no longer match.
     */
    private String currentCallId = "";
    private boolean isVideoCall = false;
    private int currentUserId;
    private String token;
    /**
     * -1 means no peer; endCall sends a network signal only when this is above zero.
     */
    private int currentPeerId = -1;
    private String currentPeerName = "";
    /**
     * Set only by the signaling listener's connect and disconnect callbacks, so it lags the
     * client's own state until one of them fires.
     */
    private boolean isSignalingConnected = false;

    private voipcalls_RingtoneManager ringtoneManager;
    private voipcalls_SignalingClient signalingClient;
    private voipcalls_WebRTCManager webRTCManager;
    /**
     * Read when each event arrives rather than when the listener is built, so a listener
     * registered after connectSignaling still receives events.
     */
    private voipcalls_CallStateListener currentListener;

    public static synchronized voipcalls_CallManager getInstance() {
        if (instance == null) {
            instance = new voipcalls_CallManager();
        }
        return instance;
    }

    /**
     * Must run before connectSignaling, whose client is created here. Each call replaces the
     * ringtone and signaling clients without disconnecting the old signaling client.
     */
    public void init(Context context, int userId, String token) {
        this.context = context.getApplicationContext();
        this.currentUserId = userId;
        this.token = token;
        this.ringtoneManager = new voipcalls_RingtoneManager();
        this.signalingClient = new voipcalls_SignalingClient(this.context);
        ChatAPI.loga("✅ CallManager initialized for user: " + userId);
    }

    /**
     * If init has not run, nothing connects and only a log line shows the failure. The user id is
     * sent as text together with the stored token.
     */
    public void connectSignaling() {
        if (signalingClient == null) {
            ChatAPI.loga("❌ SignalingClient is null, cannot connect");
            return;
        }
        
        signalingClient.connect(String.valueOf(currentUserId), token, new voipcalls_SignalingClient.SignalingListener() {
            @Override
            public void onConnected() {
                ChatAPI.loga("✅ Signaling connected");
                isSignalingConnected = true;
                if (currentListener != null) {
                    currentListener.onSignalingConnected();
                }
            }

            @Override
            public void onDisconnected() {
                ChatAPI.loga("❌ Signaling disconnected");
                isSignalingConnected = false;
                if (currentListener != null) {
                    currentListener.onSignalingDisconnected();
                }
            }

            @Override
            public void onError() {
            }

            @Override
            public void onIncomingCall(int callerId, String callerName, String callId, String offerSdp,
                                       List<Map<String, String>> relayCandidates, boolean isVideo) {
                handleIncomingCall(callerId, callerName, callId, offerSdp, isVideo, relayCandidates);
            }

            @Override
            public void onOfferReceived(int callerId, String callId, String offerSdp, boolean isVideo) {
            }

            @Override
            public void onCallAccepted(String callId, String answerSdp) {
                ChatAPI.loga("📞 Call accepted, callId=" + callId);
                if (currentListener != null) {
                    currentListener.onCallAccepted(callId, answerSdp);
                }
            }

            @Override
            public void onCallRejected(String callId) {
                ChatAPI.loga("📞 Call rejected, callId=" + callId);
                if (currentListener != null) {
                    currentListener.onCallRejected(callId);
                }
            }

            @Override
            public void onCallBusy(String callId) {
                ChatAPI.loga("📞 Call busy, callId=" + callId);
                if (currentListener != null) {
                    currentListener.onCallBusy(callId);
                }
            }

            @Override
            public void onIceCandidate(String callId, String candidate, String sdpMid, int sdpMLineIndex, int fromId) {
                // Candidates are applied only when they belong to the current call; those arriving
                // while no WebRTC manager is set are dropped, not queued.
                if (webRTCManager != null && currentCallId.equals(callId)) {
                    webRTCManager.addIceCandidate(candidate, sdpMid, sdpMLineIndex);
                }
            }

            @Override
            public void onCallEnded(String callId, int fromId) {
                ChatAPI.loga("📞 Call ended, callId=" + callId);
                // Local cleanup runs only for the current call, yet the listener is told about
                // every ended call id, including ones that no longer match.
                if (currentCallId != null && currentCallId.equals(callId)) {
                    stopCallInternal();
                }
                if (currentListener != null) {
                    currentListener.onCallEnded(callId, fromId);
                }
            }

            @Override
            public void onRemoteVideoStateChanged(boolean enabled) {
                if (currentListener != null) {
                    currentListener.onRemoteVideoStateChanged(enabled);
                }
            }

            @Override
            public void onCallFailed(String reason) {
                ChatAPI.loga("📞 Call failed: " + reason);
                if (currentListener != null) {
                    currentListener.onCallFailed(reason);
                }
            }

            @Override
            public void onRemoteMicrophoneStatusChanged(String callId, boolean enabled, int fromUserId) {
                ChatAPI.loga("🎙️ Remote mic status: " + (enabled ? "ON" : "OFF"));
            }

            @Override
            public void onRenegotiationOffer(String callId, int fromUserId, String offerSdp, boolean isVideo, List<Map<String, String>> relayCandidates) {
                ChatAPI.loga("🔄 Renegotiation offer from " + fromUserId);
                // A renegotiation offer is handled only for the current call; the video flag and
                // relay candidates sent with it are not used here.
                if (webRTCManager != null && currentCallId != null && currentCallId.equals(callId)) {
                    webRTCManager.handleRemoteOffer(offerSdp, true);
                }
            }
        });
    }

    /**
     * Replaces the signaling listener built in connectSignaling with one that handles the same
     * events the same way. Passing null clears the listener on the client.
     */
    public void setCallStateListener(voipcalls_CallStateListener listener) {
        // The field is stored even when no signaling client exists yet, so a later
        // connectSignaling still forwards events to it.
        this.currentListener = listener;
        // Redirect signaling client events to global listener
        if (signalingClient != null) {
            // The replacement forwards the same events but logs nothing. Once null is set,
            // incoming calls and call endings no longer reach this manager at all.
            signalingClient.setListener(listener != null ? new voipcalls_SignalingClient.SignalingListener() {
                @Override public void onConnected() { isSignalingConnected = true; if (currentListener != null) currentListener.onSignalingConnected(); }
                @Override public void onDisconnected() { isSignalingConnected = false; if (currentListener != null) currentListener.onSignalingDisconnected(); }
                @Override public void onOfferReceived(int callerId, String callId, String offerSdp, boolean isVideo) {}
                @Override public void onCallAccepted(String callId, String answerSdp) { if (currentListener != null) currentListener.onCallAccepted(callId, answerSdp); }
                @Override public void onCallRejected(String callId) { if (currentListener != null) currentListener.onCallRejected(callId); }
                @Override public void onCallBusy(String callId) { if (currentListener != null) currentListener.onCallBusy(callId); }
                @Override public void onIceCandidate(String callId, String candidate, String sdpMid, int sdpMLineIndex, int fromId) {
                    if (webRTCManager != null && currentCallId.equals(callId)) webRTCManager.addIceCandidate(candidate, sdpMid, sdpMLineIndex);
                }
                @Override public void onCallEnded(String callId, int fromId) {
                    if (currentCallId != null && currentCallId.equals(callId)) stopCallInternal();
                    if (currentListener != null) currentListener.onCallEnded(callId, fromId);
                }
                @Override public void onRemoteVideoStateChanged(boolean enabled) { if (currentListener != null) currentListener.onRemoteVideoStateChanged(enabled); }
                @Override public void onError() {}
                @Override public void onCallFailed(String reason) { if (currentListener != null) currentListener.onCallFailed(reason); }
                @Override public void onIncomingCall(int callerId, String callerName, String callId, String offerSdp,
                                       List<Map<String, String>> relayCandidates, boolean isVideo) { handleIncomingCall(callerId, callerName, callId, offerSdp, isVideo, relayCandidates); }
                @Override public void onRemoteMicrophoneStatusChanged(String callId, boolean enabled, int fromUserId) {}
                @Override public void onRenegotiationOffer(String callId, int fromUserId, String offerSdp, boolean isVideo, List<Map<String, String>> relayCandidates) {
                    if (webRTCManager != null && currentCallId != null && currentCallId.equals(callId)) webRTCManager.handleRemoteOffer(offerSdp, true);
                }
            } : null);
        }
    }

    /**
     * Either rejects the call as busy or records it as the current call. The offer SDP is not
     * stored here; it only reaches the listener.
     */
    private void handleIncomingCall(int callerId, String callerName, String callId, String offerSdp,
                                    boolean isVideo, List<Map<String, String>> relayCandidates) {
        ChatAPI.loga("📞 handleIncomingCall: caller=" + callerId + ", callId=" + callId);
        
        // While a call is active, the new caller is rejected and the current call's id, peer and
        // media flag stay as they are.
        if (isCallActive) {
            ChatAPI.loga("⚠️ Call already active, sending busy reject to " + callerId);
            if (signalingClient != null) {
                signalingClient.rejectCall(callerId, callId);
            }
            return;
        }

        // The call counts as active from here, so endCall signals its end to the caller.
        this.isCallActive = true;
        this.currentCallId = callId;
        this.currentPeerId = callerId;
        this.currentPeerName = callerName;
        this.isVideoCall = isVideo;

        // Relay candidates reach WebRTC only if a manager is already set when the call arrives;
        // otherwise they are dropped.
        if (relayCandidates != null && !relayCandidates.isEmpty() && webRTCManager != null) {
            webRTCManager.addRemoteRelayCandidates(relayCandidates);
            ChatAPI.loga("✅ Passed " + relayCandidates.size() + " relay candidates to WebRTCManager");
        }

        if (currentListener != null) {
            currentListener.onIncomingCall(callerId, callerName, callId, offerSdp, isVideo);
        }
    }

    /**
     * Releases WebRTC resources and resets call state without sending anything over the network;
     * endCall adds the network signal. The peer name is left as it was.
     */
    private void stopCallInternal() {
        // Returns early when there is neither an active flag nor a call id, so a second end event
        // for the same call does nothing.
        if (!isCallActive && (currentCallId == null || currentCallId.isEmpty())) {
            return;
        }
        
        ChatAPI.loga("🧹 stopCallInternal: releasing WebRTC resources");
        isCallActive = false;
        
        if (webRTCManager != null) {
            webRTCManager.endCall();
        }
        
        currentCallId = "";
        currentPeerId = -1;
        isVideoCall = false;
        ChatAPI.loga("✅ stopCallInternal: complete");
    }

    /**
     * Sends end_call only when signaling is connected and a peer id above zero is known. Local
     * cleanup runs in both cases once a call is active.
     */
    public void endCall() {
        if (!isCallActive) {
            ChatAPI.loga("⚠️ endCall: Call not active, ignoring network signal");
            return;
        }
        
        ChatAPI.loga("📞 Local user initiated endCall");
        if (signalingClient != null && signalingClient.isConnected() && currentPeerId > 0) {
            ChatAPI.loga("📤 Sending end_call signal to peer " + currentPeerId);
            signalingClient.endCall(currentPeerId, currentCallId);
        } else {
            ChatAPI.loga("⚠️ Signaling not connected, skipping network signal (local cleanup only)");
        }
        
        stopCallInternal();
    }

    /**
     * Полная очистка при logout: обрывает сокет, уничтожает синглтон,
     * сбрасывает все listeners и состояния.
     */
    public void logout() {
        ChatAPI.loga("🚪 Logout: clearing all sessions and socket");
        // Ending the call before the socket is closed lets the end_call signal still reach the
        // peer.
        if (isCallActive) {
            endCall();
        }
        if (signalingClient != null) {
            signalingClient.disconnect();
            signalingClient = null;
        }
        isSignalingConnected = false;
        currentListener = null;
        instance = null; // уничтожаем синглтон
    }

    public voipcalls_SignalingClient getSignalingClient() { return signalingClient; }
    public voipcalls_WebRTCManager getWebRTCManager() { return webRTCManager; }
    public boolean isCallActive() { return isCallActive; }
    public String getCurrentCallId() { return currentCallId; }
    public int getCurrentPeerId() { return currentPeerId; }
    public String getCurrentPeerName() { return currentPeerName; }
    public boolean isVideoCall() { return isVideoCall; }
    public boolean isSignalingConnected() { return isSignalingConnected; }
    public voipcalls_RingtoneManager getRingtoneManager() { return ringtoneManager; }
    public void setWebRTCManager(voipcalls_WebRTCManager manager) { this.webRTCManager = manager; }

    /**
     * Returns before the write finishes; the caller gets no result, and failures show up only in
     * the log. Without a context or with a peer id of zero or below, nothing is written.
     */
    public void insertCallHistoryMessage(boolean isIncoming, boolean isMissed, long durationSeconds,
                                         String peerName, int peerId, boolean isVideoCall) {
        ChatAPI.loga("📞 insertCallHistoryMessage: isIncoming=" + isIncoming + ", isMissed=" + isMissed + ", peerId=" + peerId + ", peerName=" + peerName);
        
        if (context == null) {
            ChatAPI.loga("❌ Cannot save call history: context is null");
            return;
        }
        
        if (peerId <= 0) {
            ChatAPI.loga("❌ Cannot save call history: invalid peerId=" + peerId);
            return;
        }

        AppDatabase.databaseWriteExecutor.execute(() -> {
            try {
                AppDatabase db = AppDatabase.getDatabase(context);
                ChatAPI.loga("📞 Database instance obtained");
                
                // Looks up only a private chat with this peer; if none exists, the call leaves no
                // history entry.
                ChatItem chat = db.chatDao().getChatByPeerId(peerId, ChatMessageItem.CHAT_TYPE_PRIVATE);
                ChatAPI.loga("📞 Chat lookup result: " + (chat != null ? "found chatId=" + chat.getChatId() : "not found"));
                
                if (chat == null) {
                    ChatAPI.loga("❌ Cannot save call history: chat not found for peer " + peerId);
                    return;
                }

                String messageText;
                // A call lasting under one second counts as missed even when isMissed is false,
                // for example durationSeconds 0 with isMissed false.
                if (isMissed || durationSeconds < 1) {
                    // Texts come from the preferences manager's context, not the context stored by
                    // init.
                    messageText = PreferencesManager.getInstance().getContext().getString(R.string.voipcalls_call_missed);
                } else {
                    String durationStr = formatDuration(durationSeconds);
                    if (isVideoCall) {
                        if (isIncoming) {
                            messageText = PreferencesManager.getInstance().getContext().getString(R.string.voipcalls_incoming_video_call) + ": " + durationStr;
                        } else {
                            messageText = PreferencesManager.getInstance().getContext().getString(R.string.voipcalls_outgoing_video_call) + ": " + durationStr;
                        }
                    } else {
                        if (isIncoming) {
                            messageText = PreferencesManager.getInstance().getContext().getString(R.string.voipcalls_incoming_call) + ": " + durationStr;
                        } else {
                            messageText = PreferencesManager.getInstance().getContext().getString(R.string.voipcalls_outgoing_call) + ": " + durationStr;
                        }
                    }
                }

                ChatAPI.loga("📞 Message text: " + messageText);

                ChatMessageItem message = new ChatMessageItem();
                message.setChatId(chat.getChatId());
                // Sender 0 named System, with the visible system type, marks the entry as
                // generated by the app rather than sent by a user.
                message.setSenderId(0);
                message.setSenderName("System");
                message.setText(messageText);
                message.setMessageType(ChatMessageItem.TYPE_SYSTEM_VISIBLE);
                message.setTimestamp(System.currentTimeMillis());
                message.setStatus(ChatMessageItem.STATUS_SENT);

                long insertedId = db.chatMessageDao().insertMessage(message);
                ChatAPI.loga("📞 Message inserted with ID: " + insertedId);
                
                // The chat list's last message uses a fresh clock reading, which can differ
                // slightly from the message's own timestamp.
                db.chatDao().updateLastMessage(chat.getChatId(), messageText, System.currentTimeMillis());
                ChatAPI.loga("📞 Chat list updated");
                
                // Screens showing this chat can listen for this action and use the chatId extra to
                // reload its history.
                Intent historyIntent = new Intent("CHAT_HISTORY_UPDATED");
                historyIntent.putExtra("chatId", chat.getChatId());
                LocalBroadcastManager.getInstance(context).sendBroadcast(historyIntent);
                ChatAPI.loga("📡 Broadcast CHAT_HISTORY_UPDATED sent");
                
            } catch (Exception e) {
                ChatAPI.loga("❌ Exception in insertCallHistoryMessage: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Produces minutes and seconds with no hour field: 125 gives 02:05, and 3725 gives 62:05.
     */
    private String formatDuration(long seconds) {
        long minutes = seconds / 60;
        long secs = seconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, secs);
    }
}
