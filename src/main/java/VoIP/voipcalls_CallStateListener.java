/*
 * Callbacks for a call screen or service; the call manager forwards signaling events to the one
 * registered listener, including signaling connect and disconnect.
 */
package VoIP;

public interface voipcalls_CallStateListener {
    /**
     * Delivers the raw offer SDP, which the call manager does not keep.
     */
    void onIncomingCall(int callerId, String callerName, String callId, String offerSdp, boolean isVideo);
    void onCallAccepted(String callId, String answerSdp);
    void onCallRejected(String callId);
    void onCallBusy(String callId);
    void onCallEnded(String callId, int fromUserId);
    void onRemoteVideoStateChanged(boolean enabled);
    void onPeerConnectionConnected();
    void onPeerConnectionDisconnected();
    void onCallFailed(String reason);
    void onRemoteVideoTrackAdded();

    void onSignalingConnected();
    void onSignalingDisconnected();
}
