// Stand-in for org.webrtc (the WebRTC Android SDK), whose native engine cannot load on a JVM.
package org.webrtc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Offer/answer and ICE without media. Descriptions are written from the transceivers (one
 * m-line each, bundled, with ICE credentials); a remote description is parsed back to match
 * m-lines to transceivers and to raise onTrack for what the peer sends. After a local
 * description the connection gathers one host candidate, a UDP socket on this machine, and runs
 * connectivity checks with the peer's candidates: ICE goes CHECKING, then CONNECTED once a check
 * went through in either direction. So "connected" needs the offer, the answer and at least one
 * side's candidate to have travelled through the app's signalling. Callbacks run on the
 * factory's signaling thread, never under this object's lock.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum PortPrunePolicy { NO_PRUNE, PRUNE_BASED_ON_PRIORITY, KEEP_FIRST_READY }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public int iceCandidatePoolSize;
        public int iceConnectionReceivingTimeout = -1;
        public boolean disableIPv6OnWifi;
        public boolean enableDscp;
        public boolean enableCpuOveruseDetection = true;
        public boolean presumeWritableWhenFullyRelayed;
        public int iceBackupCandidatePairPingInterval = -1;
        public PortPrunePolicy turnPortPrunePolicy = PortPrunePolicy.NO_PRUNE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Kept but never read: ICE servers, transport type and every gathering or bundling policy
     * change nothing here, whereas the SDK uses the listed servers to gather server-reflexive and
     * relay candidates and honours the policies.
     */
    private final RTCConfiguration config;
    private final Observer observer;
    private final ExecutorService signalingThread;

    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final String sessionId = String.valueOf(Math.abs(RANDOM.nextLong()));
    private int sdpVersion = 1;
    private boolean iceRestartRequested;

    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private String localUfrag;
    private String remoteUfrag;
    private String pwdUfrag, pwd;
    private IceCandidate localCandidate;
    private DatagramSocket socket;
    private boolean checkSucceeded, checkReceived;
    private static final int CHECK_INTERVAL_MS = 100;
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();

    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private volatile boolean closed;

    PeerConnection(RTCConfiguration config, Observer observer, ExecutorService signalingThread) {
        this.config = config;
        this.observer = observer;
        this.signalingThread = signalingThread;
    }

    private void post(Runnable task) {
        try {
            signalingThread.execute(task);
        } catch (RejectedExecutionException e) {
            // factory disposed: nothing is reported any more
        }
    }

    // ---------- offer / answer ----------

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            String sdp;
            synchronized (this) {
                if (closed) sdp = null;
                else {
                    if ("true".equals(constraints.find("OfferToReceiveAudio"))) ensureTransceiver("audio");
                    if ("true".equals(constraints.find("OfferToReceiveVideo"))) ensureTransceiver("video");
                    for (RtpTransceiver t : transceivers) {
                        if (t.mid == null) t.mid = nextMid();
                    }
                    String ufrag = localUfrag;
                    if (ufrag == null || iceRestartRequested) {
                        ufrag = randomToken(4);
                        iceRestartRequested = false;
                    }
                    List<String[]> lines = new ArrayList<>();
                    for (RtpTransceiver t : transceivers) {
                        lines.add(new String[]{t.kind(), t.mid, t.getSender().track() != null ? "sendrecv" : "recvonly"});
                    }
                    sdp = writeSdp(lines, ufrag);
                }
            }
            if (sdp == null) sdpObserver.onCreateFailure("CreateOffer failed because the session was shut down");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            String sdp = null;
            String error = null;
            synchronized (this) {
                if (closed) error = "CreateAnswer failed because the session was shut down";
                else if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                    error = "PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer.";
                } else {
                    ParsedSdp offer = ParsedSdp.parse(remoteDescription.description);
                    List<String[]> lines = new ArrayList<>();
                    for (String[] m : offer.mLines) {
                        RtpTransceiver t = byMid(m[1]);
                        boolean localSends = t != null && t.getSender().track() != null;
                        boolean remoteSends = m[2].equals("sendrecv") || m[2].equals("sendonly");
                        boolean remoteReceives = m[2].equals("sendrecv") || m[2].equals("recvonly");
                        String dir = localSends && remoteReceives ? (remoteSends ? "sendrecv" : "sendonly")
                                : (remoteSends ? "recvonly" : "inactive");
                        lines.add(new String[]{m[0], m[1], dir});
                    }
                    String ufrag = localUfrag != null && !iceRestartRequested ? localUfrag : randomToken(4);
                    iceRestartRequested = false;
                    sdp = writeSdp(lines, ufrag);
                }
            }
            if (error != null) sdpObserver.onCreateFailure(error);
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            String error = null;
            boolean gather = false;
            SignalingState before = signalingState;
            synchronized (this) {
                if (closed) error = "Failed to set local " + sdp.type + " sdp: Called in wrong state: closed";
                else if (sdp.type == SessionDescription.Type.OFFER
                        && signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                    error = "Failed to set local offer sdp: Called in wrong state: " + signalingState;
                } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                    error = "Failed to set local answer sdp: Called in wrong state: " + signalingState;
                } else if (sdp.type != SessionDescription.Type.OFFER && sdp.type != SessionDescription.Type.ANSWER) {
                    error = "Failed to set local " + sdp.type + " sdp: not supported";
                } else {
                    ParsedSdp parsed = ParsedSdp.parse(sdp.description);
                    if (parsed.ufrag == null) error = "Failed to set local " + sdp.type + " sdp: ICE ufrag missing";
                    else {
                        localDescription = sdp;
                        gather = !parsed.ufrag.equals(localUfrag);
                        localUfrag = parsed.ufrag;
                        if (gather) localCandidate = null;
                        signalingState = sdp.type == SessionDescription.Type.OFFER
                                ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE;
                    }
                }
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            if (signalingState != before) observer.onSignalingChange(signalingState);
            sdpObserver.onSetSuccess();
            if (gather) gatherCandidates();
            tryConnect();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            String error = null;
            List<RtpTransceiver> newTracks = new ArrayList<>();
            SignalingState before = signalingState;
            synchronized (this) {
                ParsedSdp parsed = sdp.description == null ? null : ParsedSdp.parse(sdp.description);
                if (closed) error = "Failed to set remote " + sdp.type + " sdp: Called in wrong state: closed";
                else if (parsed == null || parsed.mLines.isEmpty()) {
                    error = "Failed to set remote " + sdp.type + " sdp: Failed to parse SessionDescription.";
                } else if (parsed.ufrag == null) {
                    error = "Failed to set remote " + sdp.type + " sdp: ICE ufrag missing";
                } else if (sdp.type == SessionDescription.Type.OFFER
                        && signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                    error = "Failed to set remote offer sdp: Called in wrong state: " + signalingState;
                } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                    error = "Failed to set remote answer sdp: Called in wrong state: " + signalingState;
                } else if (sdp.type != SessionDescription.Type.OFFER && sdp.type != SessionDescription.Type.ANSWER) {
                    error = "Failed to set remote " + sdp.type + " sdp: not supported";
                } else {
                    for (String[] m : parsed.mLines) {
                        RtpTransceiver t = byMid(m[1]);
                        if (t == null && sdp.type == SessionDescription.Type.OFFER) {
                            for (RtpTransceiver c : transceivers) {
                                if (c.mid == null && c.kind().equals(m[0])) { t = c; break; }
                            }
                            if (t == null) {
                                t = newTransceiver(m[0], null);
                            }
                            t.mid = m[1];
                        }
                        if (t == null) {
                            error = "Failed to set remote answer sdp: The order of m-lines in answer doesn't match order in offer.";
                            break;
                        }
                        boolean remoteSends = m[2].equals("sendrecv") || m[2].equals("sendonly");
                        if (remoteSends && !t.trackFired) {
                            t.trackFired = true;
                            newTracks.add(t);
                        }
                    }
                    if (error == null) {
                        remoteDescription = sdp;
                        if (!parsed.ufrag.equals(remoteUfrag)) remoteCandidates.clear();
                        remoteUfrag = parsed.ufrag;
                        remoteCandidates.addAll(parsed.candidates);
                        signalingState = sdp.type == SessionDescription.Type.OFFER
                                ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE;
                    }
                }
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            if (signalingState != before) observer.onSignalingChange(signalingState);
            for (RtpTransceiver t : newTracks) observer.onTrack(t);
            sdpObserver.onSetSuccess();
            tryConnect();
        });
    }

    // ---------- ICE ----------

    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (closed || remoteDescription == null || candidate == null || candidate.sdp == null
                    || !candidate.sdp.startsWith("candidate:")) {
                return false;
            }
            String ufrag = ParsedSdp.candidateUfrag(candidate.sdp);
            if (ufrag != null && !ufrag.equals(remoteUfrag)) return false;
            remoteCandidates.add(candidate);
        }
        post(this::tryConnect);
        return true;
    }

    public void restartIce() {
        synchronized (this) {
            iceRestartRequested = true;
        }
        post(observer::onRenegotiationNeeded);
    }

    // One host candidate on a UDP socket of this machine; the socket answers the peer's checks.
    private void gatherCandidates() {
        IceCandidate candidate;
        synchronized (this) {
            if (closed || transceivers.isEmpty()) return;
            if (socket == null) {
                try {
                    // The only candidate is bound to the loopback address, so a peer on another
                    // machine can't reach it; the SDK gathers host candidates on the device's
                    // network interfaces, plus server-reflexive and relay ones.
                    socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                    socket.setSoTimeout(CHECK_INTERVAL_MS);
                } catch (IOException e) {
                    return;
                }
                Thread ice = new Thread(this::runIce, "webrtc-ice");
                ice.setDaemon(true);
                ice.start();
            }
            iceGatheringState = IceGatheringState.GATHERING;
            candidate = new IceCandidate(transceivers.get(0).mid, 0, "candidate:" + Math.abs(RANDOM.nextInt())
                    + " 1 udp 2122260223 " + socket.getLocalAddress().getHostAddress() + " " + socket.getLocalPort()
                    + " typ host generation 0 ufrag " + localUfrag + " network-id 1");
            localCandidate = candidate;
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceCandidate(candidate);
        synchronized (this) {
            iceGatheringState = IceGatheringState.COMPLETE;
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /**
     * Connectivity checks, ICE-like: "ICE-CHECK <to ufrag> <from ufrag>" goes to every remote
     * candidate until answered by "ICE-OK <to> <from>". A check from the peer is answered too and
     * counts as reaching it (the peer-reflexive case: the peer knew our candidate even if we never
     * got theirs).
     */
    private void runIce() {
        byte[] buf = new byte[256];
        while (!closed) {
            List<InetSocketAddress> targets = new ArrayList<>();
            String check;
            synchronized (this) {
                // Checks are plain-text datagrams, not the STUN binding requests of real ICE, so
                // only another connection built on this stub can answer them.
                check = "ICE-CHECK " + remoteUfrag + " " + localUfrag;
                if (!checkSucceeded && localDescription != null && remoteDescription != null) {
                    for (IceCandidate c : remoteCandidates) {
                        String[] f = c.sdp.split(" ");
                        if (f.length > 5 && f[2].equalsIgnoreCase("udp")) {
                            targets.add(new InetSocketAddress(f[4], Integer.parseInt(f[5])));
                        }
                    }
                }
            }
            try {
                for (InetSocketAddress t : targets) sendIce(check, t);
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String[] m = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split(" ");
                if (m.length != 3) continue;
                boolean changed = false;
                synchronized (this) {
                    if (!m[1].equals(localUfrag)) continue;
                    if (m[0].equals("ICE-CHECK")) {
                        sendIce("ICE-OK " + m[2] + " " + m[1], p.getSocketAddress());
                        if (m[2].equals(remoteUfrag) && !checkReceived) changed = checkReceived = true;
                    } else if (m[0].equals("ICE-OK") && m[2].equals(remoteUfrag) && !checkSucceeded) {
                        changed = checkSucceeded = true;
                    }
                }
                if (changed) post(this::tryConnect);
            } catch (SocketTimeoutException e) {
                // next round of checks
            } catch (IOException | RuntimeException e) {
                if (closed) return;
            }
        }
    }

    private void sendIce(String text, java.net.SocketAddress to) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(b, b.length, to));
    }

    /**
     * Only NEW to CHECKING and CHECKING to CONNECTED happen here; nothing in this class reports
     * COMPLETED, FAILED or DISCONNECTED, which the SDK reports when checks finish, fail or the
     * path stops receiving.
     */
    private void tryConnect() {
        IceConnectionState next;
        synchronized (this) {
            boolean described = localDescription != null && remoteDescription != null && localCandidate != null;
            if (closed || !described) return;
            if (iceConnectionState == IceConnectionState.NEW && (checkReceived || !remoteCandidates.isEmpty())) {
                next = IceConnectionState.CHECKING;
            } else if (iceConnectionState == IceConnectionState.CHECKING && (checkReceived || checkSucceeded)) {
                next = IceConnectionState.CONNECTED;
            } else {
                return;
            }
            iceConnectionState = next;
        }
        if (next == IceConnectionState.CONNECTED) observer.onIceConnectionReceivingChange(true);
        observer.onIceConnectionChange(next);
        tryConnect();
    }

    // ---------- tracks ----------

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = null;
        synchronized (this) {
            if (closed || track == null) return null;
            for (RtpTransceiver t : transceivers) {
                if (t.getSender().track() == track) return null;
            }
            for (RtpTransceiver t : transceivers) {
                if (t.kind().equals(track.kind()) && t.getSender().track() == null) {
                    t.getSender().setTrack(track, false);
                    sender = t.getSender();
                    break;
                }
            }
            if (sender == null) sender = newTransceiver(track.kind(), track).getSender();
        }
        post(observer::onRenegotiationNeeded);
        return sender;
    }

    public synchronized List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    public synchronized List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver t : transceivers) senders.add(t.getSender());
        return senders;
    }

    // ---------- state ----------

    public SignalingState signalingState() {
        return signalingState;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public IceGatheringState iceGatheringState() {
        return iceGatheringState;
    }

    // The report holds the candidates and, once checking began, the candidate pair; no media
    // flows, so there are no rtp entries.
    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> {
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            double now = System.currentTimeMillis() * 1000.0;
            synchronized (this) {
                if (localCandidate != null) {
                    stats.put("L1", candidateStats(now, "local-candidate", "L1", localCandidate));
                }
                if (!remoteCandidates.isEmpty()) {
                    // Only the first remote candidate is reported, under fixed ids L1, R1 and
                    // CP_L1_R1; the SDK reports every candidate under generated ids.
                    stats.put("R1", candidateStats(now, "remote-candidate", "R1", remoteCandidates.get(0)));
                }
                if (localCandidate != null && !remoteCandidates.isEmpty()
                        && iceConnectionState != IceConnectionState.NEW) {
                    Map<String, Object> pair = new LinkedHashMap<>();
                    boolean up = iceConnectionState == IceConnectionState.CONNECTED
                            || iceConnectionState == IceConnectionState.COMPLETED;
                    pair.put("state", up ? "succeeded" : iceConnectionState == IceConnectionState.CHECKING ? "in-progress" : "failed");
                    pair.put("localCandidateId", "L1");
                    pair.put("remoteCandidateId", "R1");
                    pair.put("nominated", up);
                    // A fixed value; the SDK computes a pair's priority from its two candidates.
                    pair.put("priority", 9115005270407987199L);
                    stats.put("CP_L1_R1", new RTCStats(now, "candidate-pair", "CP_L1_R1", pair));
                }
            }
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }

    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            signalingState = SignalingState.CLOSED;
            iceConnectionState = IceConnectionState.CLOSED;
            if (socket != null) socket.close();
        }
        post(() -> {
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onSignalingChange(SignalingState.CLOSED);
        });
    }

    // Frees the native connection in the SDK; here closing is all there is.
    public void dispose() {
        close();
    }

    // ---------- helpers ----------

    private RtpTransceiver newTransceiver(String kind, MediaStreamTrack track) {
        RtpTransceiver t = new RtpTransceiver("video".equals(kind) ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, track, UUID.randomUUID().toString());
        transceivers.add(t);
        return t;
    }

    private void ensureTransceiver(String kind) {
        for (RtpTransceiver t : transceivers) {
            if (t.kind().equals(kind)) return;
        }
        newTransceiver(kind, null);
    }

    private String nextMid() {
        int mid = 0;
        while (byMid(String.valueOf(mid)) != null) mid++;
        return String.valueOf(mid);
    }

    private RtpTransceiver byMid(String mid) {
        for (RtpTransceiver t : transceivers) {
            if (mid.equals(t.mid)) return t;
        }
        return null;
    }

    private static RTCStats candidateStats(double now, String type, String id, IceCandidate candidate) {
        Map<String, Object> members = new LinkedHashMap<>();
        String[] f = candidate.sdp.split(" ");
        members.put("protocol", f.length > 2 ? f[2] : "udp");
        members.put("address", f.length > 4 ? f[4] : "");
        members.put("port", f.length > 5 ? Integer.parseInt(f[5]) : 0);
        members.put("candidateType", f.length > 7 ? f[7] : "host");
        return new RTCStats(now, type, id, members);
    }

    // One password per ICE session (ufrag), kept while the ufrag stays.
    private String icePwd(String ufrag) {
        if (!ufrag.equals(pwdUfrag)) {
            pwdUfrag = ufrag;
            pwd = randomToken(24);
        }
        return pwd;
    }

    private static String randomToken(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    // m-lines are {kind, mid, direction}
    private String writeSdp(List<String[]> mLines, String ufrag) {
        String pwd = icePwd(ufrag);
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\n");
        sb.append("o=- ").append(sessionId).append(' ').append(sdpVersion++).append(" IN IP4 127.0.0.1\r\n");
        sb.append("s=-\r\nt=0 0\r\n");
        sb.append("a=group:BUNDLE");
        for (String[] m : mLines) sb.append(' ').append(m[1]);
        sb.append("\r\n");
        for (String[] m : mLines) {
            boolean video = m[0].equals("video");
            sb.append("m=").append(m[0]).append(video ? " 9 UDP/TLS/RTP/SAVPF 96\r\n" : " 9 UDP/TLS/RTP/SAVPF 111\r\n");
            sb.append("c=IN IP4 0.0.0.0\r\n");
            sb.append("a=ice-ufrag:").append(ufrag).append("\r\n");
            sb.append("a=ice-pwd:").append(pwd).append("\r\n");
            sb.append("a=mid:").append(m[1]).append("\r\n");
            sb.append('a').append('=').append(m[2]).append("\r\n");
            RtpTransceiver t = byMid(m[1]);
            if (t != null && t.getSender().track() != null && m[2].startsWith("send")) {
                // The stream id is always the kind plus "_stream"; the streamIds given to addTrack
                // are dropped, while the SDK writes them into a=msid.
                sb.append("a=msid:").append(m[0]).append("_stream ").append(t.getSender().track().id()).append("\r\n");
            }
            sb.append("a=rtcp-mux\r\n");
            sb.append(video ? "a=rtpmap:96 VP8/90000\r\n" : "a=rtpmap:111 opus/48000/2\r\n");
        }
        return sb.toString();
    }

    private static class ParsedSdp {
        final List<String[]> mLines = new ArrayList<>();
        final List<IceCandidate> candidates = new ArrayList<>();
        String ufrag;

        static ParsedSdp parse(String sdp) {
            ParsedSdp p = new ParsedSdp();
            String[] current = null;
            int index = -1;
            for (String raw : sdp.split("\r?\n")) {
                String line = raw.trim();
                if (line.startsWith("m=")) {
                    index++;
                    current = new String[]{line.substring(2).split(" ")[0], String.valueOf(index), "sendrecv"};
                    p.mLines.add(current);
                } else if (line.startsWith("a=ice-ufrag:")) {
                    if (p.ufrag == null) p.ufrag = line.substring("a=ice-ufrag:".length());
                } else if (current == null) {
                    continue;
                } else if (line.startsWith("a=mid:")) {
                    current[1] = line.substring("a=mid:".length());
                } else if (line.equals("a=sendrecv") || line.equals("a=sendonly")
                        || line.equals("a=recvonly") || line.equals("a=inactive")) {
                    current[2] = line.substring(2);
                } else if (line.startsWith("a=candidate:")) {
                    p.candidates.add(new IceCandidate(current[1], index, line.substring(2)));
                }
            }
            return p;
        }

        static String candidateUfrag(String candidate) {
            String[] f = candidate.split(" ");
            for (int i = 0; i + 1 < f.length; i++) {
                if (f[i].equals("ufrag")) return f[i + 1];
            }
            return null;
        }
    }
}
