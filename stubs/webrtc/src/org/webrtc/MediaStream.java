// Stand-in for org.webrtc (the WebRTC Android SDK), whose native engine cannot load on a JVM.
package org.webrtc;

/**
 * Holds only an id; the SDK's stream also keeps lists of its audio and video tracks.
 */
public class MediaStream {
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() { return id; }
}
