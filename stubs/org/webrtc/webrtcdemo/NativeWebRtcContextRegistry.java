// Stand-in for the WebRTC voice demo library (org.webrtc.webrtcdemo.NativeWebRtcContextRegistry):
// would hand the Android context to the native engine, which this machine does not have.
package org.webrtc.webrtcdemo;

import android.content.Context;

public class NativeWebRtcContextRegistry {
    public void register(Context context) {
    }

    public void unRegister() {
    }
}
