// Stand-in for the WebRTC voice demo library (org.webrtc.webrtcdemo.VoiceEngine), a device stand-in
// with no audio: it records, plays and sends nothing. It keeps the channels it made and answers 0
// (success) as the engine does, or -1 for a channel it never made.
package org.webrtc.webrtcdemo;

import java.util.HashSet;
import java.util.Set;

public class VoiceEngine {
    public enum AecmModes { SPEAKERPHONE }

    public enum EcModes { AECM }

    public enum NsModes { MODERATE_SUPPRESSION }

    public enum AgcModes { FIXED_DIGITAL }

    public enum RtpDirections { INCOMING, OUTGOING }

    public static class AgcConfig {
        public AgcConfig(int targetLevelDbOv, int digitalCompressionGaindB, boolean limiterEnable) {
        }
    }

    private static final String[] CODECS = {"ISAC", "ILBC", "PCMU", "PCMA"};

    private final Set<Integer> channels = new HashSet<>();
    private int nextChannel;

    private int onChannel(int channel) {
        return channels.contains(channel) ? 0 : -1;
    }

    public int init() {
        return 0;
    }

    public void dispose() {
        channels.clear();
    }

    public int createChannel() {
        channels.add(nextChannel);
        return nextChannel++;
    }

    public int deleteChannel(int channel) {
        return channels.remove(channel) ? 0 : -1;
    }

    public int numOfCodecs() {
        return CODECS.length;
    }

    /** Every codec here is mono. */
    public CodecInst getCodec(int index) {
        return new CodecInst(CODECS[index], 1);
    }

    public int setSendCodec(int channel, CodecInst codec) {
        return onChannel(channel);
    }

    public int setRecPayloadType(int channel, CodecInst codec) {
        return onChannel(channel);
    }

    public int setLocalSSRC(int channel, int ssrc) {
        return onChannel(channel);
    }

    public int setLocalReceiver(int channel, int port) {
        return onChannel(channel);
    }

    public int setSendDestination(int channel, int port, String ipaddr) {
        return onChannel(channel);
    }

    public int startListen(int channel) {
        return onChannel(channel);
    }

    public int startPlayout(int channel) {
        return onChannel(channel);
    }

    public int startSend(int channel) {
        return onChannel(channel);
    }

    public int stopListen(int channel) {
        return onChannel(channel);
    }

    public int stopPlayout(int channel) {
        return onChannel(channel);
    }

    public int stopSend(int channel) {
        return onChannel(channel);
    }

    public int startRtpDump(int channel, String file, RtpDirections direction) {
        return onChannel(channel);
    }

    public int stopRtpDump(int channel, RtpDirections direction) {
        return onChannel(channel);
    }

    public int setSpeakerVolume(int volume) {
        return 0;
    }

    public int setAecmMode(AecmModes mode, boolean cng) {
        return 0;
    }

    public int setEcStatus(boolean enable, EcModes mode) {
        return 0;
    }

    public int setNsStatus(boolean enable, NsModes mode) {
        return 0;
    }

    public int setAgcConfig(AgcConfig config) {
        return 0;
    }

    public int setAgcStatus(boolean enable, AgcModes mode) {
        return 0;
    }

    public int stopRecordingMicrophone() {
        return 0;
    }

    public int startDebugRecording(String file) {
        return 0;
    }

    public int stopDebugRecording() {
        return 0;
    }
}
