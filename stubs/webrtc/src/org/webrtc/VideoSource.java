// Stand-in for org.webrtc (the WebRTC Android SDK), whose native engine cannot load on a JVM.
package org.webrtc;

// The capturer feeding it produces no frames, so there is nothing to adapt.
public class VideoSource extends MediaSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() { };

    VideoSource() {
    }

    public void adaptOutputFormat(int width, int height, int fps) {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
