// Stand-in for org.webrtc (the WebRTC Android SDK), whose native engine cannot load on a JVM.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /**
     * Has none of the SDK handler's camera event callbacks.
     */
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
