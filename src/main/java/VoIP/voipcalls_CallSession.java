/*
 * Plain state holder for one call: peer, direction, media type, start time, state and optional
 * offer SDP. The start time is taken at construction, and the state begins at IDLE until setState
 * changes it.
 */
package VoIP;

public class voipcalls_CallSession {
    
    public enum CallState {
        IDLE,
        RINGING,
        CONNECTING,
        CONNECTED,
        ENDED,
        REJECTED
    }
    
    /**
     * Null until setCallId is called, since the constructor does not take it.
     */
    private String callId;
    private int peerId;
    private String peerName;
    private boolean isIncoming;
    private boolean isVideoCall;
    private long startTime;
    private CallState state;
    /**
     * Null until setSdpOffer stores one.
     */
    private String sdpOffer;
    
    public voipcalls_CallSession(int peerId, String peerName, boolean isIncoming, boolean isVideoCall) {
        this.peerId = peerId;
        this.peerName = peerName;
        this.isIncoming = isIncoming;
        this.isVideoCall = isVideoCall;
        this.startTime = System.currentTimeMillis();
        this.state = CallState.IDLE;
    }
    
    public String getCallId() { return callId; }
    public void setCallId(String callId) { this.callId = callId; }
    public int getPeerId() { return peerId; }
    public String getPeerName() { return peerName; }
    public boolean isIncoming() { return isIncoming; }
    public boolean isVideoCall() { return isVideoCall; }
    public long getStartTime() { return startTime; }
    public CallState getState() { return state; }
    public void setState(CallState state) { this.state = state; }
    public String getSdpOffer() { return sdpOffer; }
    public void setSdpOffer(String sdpOffer) { this.sdpOffer = sdpOffer; }
}
