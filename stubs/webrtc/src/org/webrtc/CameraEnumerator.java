// Stand-in for org.webrtc (the WebRTC Android SDK), whose native engine cannot load on a JVM.
package org.webrtc;

/**
 * Has no isBackFacing or getSupportedFormats, unlike the SDK interface.
 */
public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
