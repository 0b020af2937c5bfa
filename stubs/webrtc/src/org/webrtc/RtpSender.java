// Stand-in for org.webrtc (the WebRTC Android SDK), whose native engine cannot load on a JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RtpSender {
    private final String id = UUID.randomUUID().toString();
    private volatile MediaStreamTrack track;
    private Integer maxBitrateBps;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public String id() { return id; }

    public MediaStreamTrack track() { return track; }

    /**
     * Always returns true and ignores takeOwnership, unlike the SDK, whose sender may refuse the
     * track.
     */
    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }

    public RtpParameters getParameters() {
        RtpParameters.Encoding encoding = new RtpParameters.Encoding();
        encoding.maxBitrateBps = maxBitrateBps;
        List<RtpParameters.Encoding> encodings = new ArrayList<>();
        encodings.add(encoding);
        return new RtpParameters(encodings);
    }

    public boolean setParameters(RtpParameters parameters) {
        if (parameters.encodings.isEmpty()) return false;
        maxBitrateBps = parameters.encodings.get(0).maxBitrateBps;
        return true;
    }
}
