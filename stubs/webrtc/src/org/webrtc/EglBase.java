// Stand-in for org.webrtc (the WebRTC Android SDK), whose native engine cannot load on a JVM.
package org.webrtc;

// No GL here: the context is a plain token shared by renderers and the capture helper.
public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        Context context = new Context() { };
        return new EglBase() {
            @Override public Context getEglBaseContext() { return context; }
            @Override public void release() { }
        };
    }

    Context getEglBaseContext();

    void release();
}
