package com.welbefen.ffmpeg.net;

import android.content.Context;
import android.util.Log;

import com.welbefen.callplug.activity.utlis.ByteConvertUtils;
import com.welbefen.callplug.activity.utlis.CommonUtils;
import com.welbefen.callplug.activity.utlis.Constants;
import com.welbefen.ffmpeg.FfmpegTest;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * 视频连接：连到呼叫服务器的信令端口，发送视频请求（OUTGO_VEDIO + 16字节房号），
 * 之后按信令帧格式接收门口机的 H.264 数据（类型 20003），交给 FfmpegTest 解码。
 */
public class TCPClient extends Thread {
	private static final String TAG = "TCPClient";

	private String mHost;
	private int mPort;
	private Context mContext;
	private volatile Socket mSocket;
	private volatile boolean isAbort = false;

	public TCPClient(String host, int port, Context context) {
		mHost = host;
		mPort = port;
		mContext = context;
	}

	@Override
	public void run() {
		try {
			mSocket = new Socket();
			mSocket.connect(new InetSocketAddress(mHost, mPort), 10 * 1000);

			byte[] request = new byte[26];
			System.arraycopy(Constants.OUTGO_VEDIO, 0, request, 0, 10);
			String houseNo = CommonUtils.getHouseNo(mContext);
			if (houseNo != null) {
				byte[] hn = ByteConvertUtils.StringToByteArray(houseNo);
				System.arraycopy(hn, 0, request, 10, Math.min(hn.length, 16));
			}
			mSocket.getOutputStream().write(request);

			DataInputStream dis = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
			byte[] head = new byte[10];
			while (!isAbort) {
				dis.readFully(head);
				if (ByteConvertUtils.byte2Int(Arrays.copyOfRange(head, 0, 2)) != Constants.INCOME_TYPE_SIGN) {
					Log.e(TAG, "bad frame sign");
					break;
				}
				int type = ByteConvertUtils.byte2Int(Arrays.copyOfRange(head, 2, 6));
				byte[] data = new byte[ByteConvertUtils.byte2Int(Arrays.copyOfRange(head, 6, 10))];
				dis.readFully(data);
				if (type == Constants.INCOME_TYPE_VIDEO && FfmpegTest.tcpRcvHandler != null) {
					FfmpegTest.tcpRcvHandler.obtainMessage(1, data.length, 0, data).sendToTarget();
				}
			}
		} catch (IOException e) {
			if (!isAbort) {
				Log.e(TAG, "video link: " + e);
			}
		} finally {
			Abort();
		}
	}

	public void Abort() {
		isAbort = true;
		Socket s = mSocket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException ignore) {
			}
		}
	}
}
