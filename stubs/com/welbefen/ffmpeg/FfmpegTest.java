// Stand-in for the native H.264 decoder (com.welbefen.ffmpeg.FfmpegTest, a JNI library over ffmpeg).
// Nothing is decoded here: tcpRcvHandler takes the video frames that TCPClient feeds it (what 1,
// obj = the H.264 bytes) and counts them while decoding is on; no picture reaches the
// yuvSendHandlerSet handler and yData/uData/vData stay empty.
package com.welbefen.ffmpeg;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class FfmpegTest {
    public static Handler tcpRcvHandler;
    public static byte[] yData;
    public static byte[] uData;
    public static byte[] vData;

    private static volatile boolean decodeStart;
    private static int framesFed;

    public static void h264DecodeInit() {
        framesFed = 0;
        if (tcpRcvHandler == null) {
            tcpRcvHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1 && decodeStart) {
                        framesFed++;
                    }
                }
            };
        }
    }

    /** Where decoded pictures would go; none are made here. */
    public static void yuvSendHandlerSet(Handler handler) {
    }

    public static void setDecodeStart(boolean start) {
        decodeStart = start;
    }

    /** How many frames were fed while decoding was on, since the last h264DecodeInit(). */
    public static int getFramesFed() {
        return framesFed;
    }
}
