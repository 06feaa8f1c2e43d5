package com.welbefen.media;

import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.welbefen.alarm.utils.ByteUtils;
import com.welbefen.alarm.utils.Constants;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 摄像头预览(NV21)旋转后用平台的MediaCodec编码成H.264。每个编码输出作为一个视频包放入发送队列:
 * E0 0A | '3' 'u' 0 0 | 长度(小端) | 16字节手机号 | H.264数据(关键帧前带SPS/PPS)。
 */
public class H264Encoder implements Camera.PreviewCallback {
	private static final String TAG = "H264Encoder";
	private static final String MIME = "video/avc";

	public boolean isEncoding = false;

	private final int width;
	private final int height;
	private final int iFrameInterval;
	private int frameRate = 20;
	private int frameSkip = 1;
	private int rotate = 90;
	private byte[] phone = Constants.EMPTY_PHONE;
	private long frameCount = 0;
	private byte[] config = new byte[0];
	private byte[] yuv;
	private MediaCodec codec;
	private final BlockingQueue<byte[]> netList = new LinkedBlockingQueue<byte[]>(100);

	/** width/height为预览尺寸，iFrameInterval为关键帧间隔(秒) */
	public H264Encoder(int width, int height, int iFrameInterval) {
		this.width = width;
		this.height = height;
		this.iFrameInterval = iFrameInterval;
		yuv = new byte[width * height * 3 / 2];
	}

	/** isEncoding: 是否编码; frameRate: 预览帧率; frameSkip: 每frameSkip帧编码一帧; phone: 16字节手机号 */
	public void setParams(boolean isEncoding, int frameRate, int frameSkip, byte[] phone) {
		this.isEncoding = isEncoding;
		this.frameRate = frameRate;
		this.frameSkip = Math.max(1, frameSkip);
		this.phone = phone;
	}

	/** 预览画面顺时针旋转角度：90(后置) 或 270(前置) */
	public void setRotate(int rotate) {
		this.rotate = rotate;
	}

	public BlockingQueue<byte[]> getNetList() {
		return netList;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (!isEncoding) {
			releaseCodec();
		}
		if (!isEncoding || data == null || data.length < yuv.length || frameCount++ % frameSkip != 0) {
			return;
		}
		try {
			if (codec == null) {
				// 竖屏：旋转后宽高互换
				MediaFormat format = MediaFormat.createVideoFormat(MIME, height, width);
				format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
						MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
				format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 2);
				format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.max(1, frameRate / frameSkip));
				format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
				codec = MediaCodec.createEncoderByType(MIME);
				codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				codec.start();
			}
			rotateNV21ToNV12(data);
			int in = codec.dequeueInputBuffer(10000);
			if (in >= 0) {
				ByteBuffer buffer = codec.getInputBuffer(in);
				buffer.clear();
				buffer.put(yuv);
				codec.queueInputBuffer(in, 0, yuv.length, frameCount * 1000000L / frameRate, 0);
			}
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			int out;
			while ((out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (out < 0) {
					continue; // 输出格式/缓冲区变化
				}
				ByteBuffer buffer = codec.getOutputBuffer(out);
				byte[] h264 = new byte[info.size];
				buffer.position(info.offset);
				buffer.get(h264);
				codec.releaseOutputBuffer(out, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					config = h264;
				} else if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
					send(concat(config, h264));
				} else {
					send(h264);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "encode failed", e);
			isEncoding = false;
			releaseCodec();
		}
	}

	private void releaseCodec() {
		if (codec == null) {
			return;
		}
		try {
			codec.stop();
		} catch (Exception ignored) {
		}
		try {
			codec.release();
		} catch (Exception ignored) {
		}
		codec = null;
	}

	private void send(byte[] h264) {
		byte[] len = ByteUtils.intToFourByteL(phone.length + h264.length);
		netList.offer(ByteUtils.concat(Constants.SYMBOL, Constants.VIDEO_PACKAGE_TYPE, len, concat(phone, h264)));
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** NV21(Y + VU交错)旋转rotate度后写成NV12(Y + UV交错)，输出宽为height、高为width */
	private void rotateNV21ToNV12(byte[] src) {
		int frame = width * height;
		boolean cw = rotate != 270;
		int i = 0;
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				int sx = cw ? x : width - 1 - x;
				int sy = cw ? height - 1 - y : y;
				yuv[i++] = src[sy * width + sx];
			}
		}
		for (int x = 0; x < width; x += 2) {
			for (int y = 0; y < height / 2; y++) {
				int sx = cw ? x : width - 2 - x;
				int sy = cw ? height / 2 - 1 - y : y;
				int s = frame + sy * width + sx;
				yuv[i++] = src[s + 1];
				yuv[i++] = src[s];
			}
		}
	}
}
