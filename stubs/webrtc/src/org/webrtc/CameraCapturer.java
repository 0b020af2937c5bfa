// Stand-in for org.webrtc (the WebRTC Android SDK), whose native engine cannot load on a JVM.
package org.webrtc;

// A capturer bound to one device camera of its enumerator; it switches between the cameras
// the enumerator lists but delivers no frames; it keeps the format it was asked to capture.
class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private String deviceName;
    private boolean initialized;
    private int width, height, framerate;

    CameraCapturer(CameraEnumerator enumerator, String deviceName) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver observer) {
        initialized = true;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (!initialized) throw new IllegalStateException("CameraCapturer must be initialized before calling startCapture.");
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    @Override
    public void stopCapture() {
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        startCapture(width, height, framerate);
    }

    @Override
    public synchronized void dispose() {
        initialized = false;
    }

    @Override
    public void switchCamera(CameraSwitchHandler handler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            if (handler != null) handler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        String next;
        synchronized (this) {
            // If the current name is not listed, this switches to the second camera; the SDK's
            // indexOf gives -1 and so the first.
            int index = 0;
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(deviceName)) index = i;
            }
            next = names[(index + 1) % names.length];
            deviceName = next;
        }
        if (handler != null) handler.onCameraSwitchDone(enumerator.isFrontFacing(next));
    }
}
