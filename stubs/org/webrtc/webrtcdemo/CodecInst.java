// Stand-in for the WebRTC voice demo library (org.webrtc.webrtcdemo.CodecInst): one audio codec.
package org.webrtc.webrtcdemo;

public class CodecInst {
    private final String name;
    private final int channels;

    CodecInst(String name, int channels) {
        this.name = name;
        this.channels = channels;
    }

    public String name() {
        return name;
    }

    public int channels() {
        return channels;
    }

    public void dispose() {
    }
}
