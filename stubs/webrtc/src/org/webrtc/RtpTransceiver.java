// Stand-in for org.webrtc (the WebRTC Android SDK), whose native engine cannot load on a JVM.
package org.webrtc;

// One m-line: a sender (our track, if any) and a receiver with the remote track.
public class RtpTransceiver {
    private final MediaStreamTrack.MediaType mediaType;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    String mid;               // set once the transceiver is in a description
    boolean trackFired;       // onTrack already reported for the receiver

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, MediaStreamTrack senderTrack, String receiverTrackId) {
        this.mediaType = mediaType;
        this.sender = new RtpSender(senderTrack);
        this.receiver = new RtpReceiver(mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                ? new VideoTrack(receiverTrackId) : new AudioTrack(receiverTrackId));
    }

    public MediaStreamTrack.MediaType getMediaType() { return mediaType; }

    public RtpSender getSender() { return sender; }

    public RtpReceiver getReceiver() { return receiver; }

    String kind() {
        return mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio";
    }
}
