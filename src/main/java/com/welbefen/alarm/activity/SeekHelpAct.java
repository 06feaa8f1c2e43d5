/*
 * Runs a help call: it logs in over HTTP, files an alarm record, then opens a TCP call channel
 * whose server replies start the video upload, the voice engine and the call timer. Control moves
 * through mHandler messages. START_LOGIN picks or fetches server addresses, HADGETIP starts
 * UserLoginTask, and a successful report schedules conn_phonecall after 500 ms and location
 * reports every 10 s. Flags, streams and sockets are shared between the main thread, AsyncTasks
 * and plain threads. Most loops and reposts check isCloseAct, which control_off sets before it
 * tears everything down and queues FINISH_ACT.
 */
package com.welbefen.alarm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.alarm.model.AlarmMsg;
import com.welbefen.alarm.model.Constant;
import com.welbefen.alarm.model.MResource;
import com.welbefen.alarm.model.NetState;
import com.welbefen.alarm.model.WebPostRequest;
import com.welbefen.alarm.utils.ByteConvertUtils;
import com.welbefen.alarm.utils.ByteUtils;
import com.welbefen.alarm.utils.CommonUtils;
import com.welbefen.alarm.utils.ConnectionLog;
import com.welbefen.alarm.utils.Constants;
import com.welbefen.alarm.utils.LogUtils;
import com.welbefen.callplug.activity.utlis.ToastUtil;
import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.media.H264Encoder;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.webrtcdemo.CodecInst;
import org.webrtc.webrtcdemo.NativeWebRtcContextRegistry;
import org.webrtc.webrtcdemo.VoiceEngine;

/**
 * Also the SurfaceHolder callback for the camera preview: surfaceChanged restarts the preview with
 * the encoder as frame receiver, and surfaceDestroyed stops the preview and releases the camera.
 */
@SuppressLint("NewApi")
public class SeekHelpAct extends Activity implements
		SurfaceHolder.Callback {
		private static final String TAG = "TestActivity";
//语音服务器端口 RTP_PORT
	private static int RTP_PORT = Constants.SERVER_VOEPORT;
	/**
	 * Static handle to the most recently created instance, assigned in onCreate.
	 */
	public static SeekHelpAct instance;
	private SurfaceView sv_preview = null;
	/**
	 * Built once by openCamera from the first preview size it configures, then reused across
	 * camera switches. It is the camera's preview callback and also the source of the queue that
	 * the video thread sends.
	 */
	private H264Encoder encoder;
	private SurfaceHolder mHolder;
	/**
	 * Null whenever no camera is held. openCamera only opens one while this is null, and
	 * closeCamera releases it and sets it back to null.
	 */
	private Camera mCamera = null;
	/**
	 * Tells surfaceChanged whether a running preview must be stopped before the display and
	 * callback are attached again.
	 */
	private boolean isPreviewing;
	/**
	 * Written by the video thread and closed by control_off, FINISH_ACT or the video thread's own
	 * error path.
	 */
	private OutputStream os_video;
	/**
	 * Shared by the call thread (request), the ping runnable on the main thread and conn_endphone.
	 * All of them write frames to the same socket.
	 */
	private OutputStream os_call;
	private String phoneNumber = null;
	/**
	 * The 16-byte body appended to every request header: the user name's first 11 digits as values
	 * 0–9, then five zero bytes, built in onCreate.
	 */
	private byte[] phoneNum = null;
	private Socket socket_video;
	private Socket socket_call;
	private VoiceEngine voe = null;
	/**
	 * Combined with speakerEnabled in updateAudioOutput. A plugged headset always turns the
	 * loudspeaker off.
	 */
	private boolean headsetPluggedIn;
	private boolean speakerEnabled;
	/**
	 * Registered again on every onResume after the previous one is removed, and unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver headsetListener = null;
	/**
	 * Registered in onCreate, and in onResume if stopVoe has cleared it. stopVoe unregisters it
	 * and sets it to null.
	 */
	private NativeWebRtcContextRegistry contextRegistry = null;
	private DataInputStream inputStream_call;
	LinearLayout content;
	LinearLayout tipmsg;
	TextView cur_phone;
	TextView title;
	/**
	 * Static, so the hang-up button view is shared by every instance of this activity.
	 */
	private static TextView btn_record;
	private TextView tv_selector;
	/**
	 * Remote address for outgoing voice packets. It is overwritten along with RTP_PORT whenever
	 * server addresses are chosen.
	 */
	private String ip = Constants.SERVER_IP;
	
	/**
	 * what codes for mHandler. The eight codes used here are all distinct, which is the only rule
	 * they must keep.
	 */
	private static final int CALL_OK = 8;
	private static final int QUEUE_UP = 7;
	private static final int CONTROL_OFF = 16;
	private static final int HADGETIP = 17;
	private static final int START_STAYWARN = 18;
	private static final String LOG_DIR = "PersonalAlarm";
	/* 登陆失败，即将关闭 */
	private static final int LOGIN_ERROR = 19;
	/* 等待0.5s后再发送拿phonecall请求的handler */
	Handler handler_delay_call = new Handler();
	/**
	 * Starts conn_phonecall once. videoAndVoice also uses a non-null value as the sign that the
	 * delayed start was already scheduled.
	 */
	Runnable runnable_delay_call;
	/* 发送ping的handler */
	Handler handler_ping;
	/**
	 * Re-posts itself every 5 s on handler_ping while the session is open.
	 */
	Runnable runnable_ping;
	/* 发送经纬度到服务器的handler */
	Handler handler_latlon = new Handler();
	/**
	 * Re-posts itself every 10 s on handler_latlon and runs conn_staywarn each time.
	 */
	Runnable runnable_latlon;
	/* 经纬度消息结构体 */
	public static LocMsg locmsg;
	/* 是否是点击退出按钮 */
	boolean isExitBtn = false;
	/* 百度定位 */
	private LocationClient mLocationClient;
	/**
	 * Receives every location fix. The first fix also triggers START_STAYWARN.
	 */
	public MyLocationListener mMyLocationListener;
	/**
	 * Mode and coordinate type handed to the location client in InitLocation.
	 */
	private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
	private String tempcoor = "bd09ll";
	/* 是否获取到经纬度 */
	private boolean isloc = false;
	/* 用于返回结果 报警,保持成功-1 */
	String ok = "1";
	/* 用于返回结果 没有ID */
	String hasno = "0";
	/* 用于返回结果 有ID没有登录 */
	String hasnologin = "0";
	/* 用于返回结果 密码错误 */
	String errorpsw = "-1";
	/* 请求返回结果 */
	String result;
	/* 录像 */
	LinearLayout timeRecordLinearLayout;
	/**
	 * A plain TextView; the CALL_OK timer task writes the h:mm:ss text into it each second.
	 */
	TextView chronometer;
	/**
	 * Seconds shown on the call timer. It is incremented on the main thread and reset to 0 only by
	 * control_off and onDestroy.
	 */
	private long time = 0L;
	private TimerTask timerTask = null;
    private Timer timer = null;
    /**
     * Scratch values reused by the timer formatting on each tick.
     */
    long sec = 0L;
    String hour, min, time_str;
	/* 是否隐藏水印的布局 */
	boolean isHide = true;
	/* 是否为前置摄像头 */
	private boolean isFrontCamera = false;
	/**
	 * Facing value (back or front) that openCamera matches against each camera's
	 * CameraInfo.facing. Only setCameraType changes it.
	 */
	private static int cameraType = 0;
	/* 是否要关闭Activity */
	boolean isCloseAct = false;
	/* 是否是第一次获取经纬度 */
	boolean isFirstLoc = true;
	/* 是否"已连通",只作为断线重连时判断之用 */
	boolean has_conn_phonecall = false;
	/* 是否发送视频,只作为断线重连时判断 */
	boolean has_conn_videocall = false;
	/* 是否已经ping完啦,只作为断线重连时判断 */
	boolean has_conn_ping = false;
	/* 是否已拿到warmRecordId */
	boolean hasGetWarmRecordId = false;
	/* 保证"挂机"按钮的事件只响应一次 */
	boolean has_btn_record = false;
	/* 是否已登录成功 */
	boolean hasStart_login = false;
	/* 断线重连的次数 */
	int conn_relogin = 0;
	TextView exit;
	TextView isVisibilityView;
	TextView call_state;
	private static final int FINISH_ACT = 12;
	private static final int START_LOGIN = 11;
	private TextView video_lay;
	TextView ssrc_value;
	/**
	 * SSRC taken from the 40001 reply on the call thread and used by startVoE. It stays 0 if that
	 * reply has not arrived.
	 */
	int curr_ssrc;
	private static final int volumeLevel = 204;// 0~255
	/*** 水印开始1：以下字段必须提供，后台才能拿到数据 ***/
	// 用户手机号
	String userNameStr;
	/**
	 * Record id returned by the alarm report in UserLoginTask, with quotes removed. The stay-warn
	 * and exit requests send it.
	 */
	String warmRecordIdStr;

	/**
	 * Taken from AlarmMsg.password in onCreate and sent in the login JSON.
	 */
	String passwordStr;
	/*** 水印结束1 ***/

	String PWCode;
	String USERCode;
	String USERID;
	/**
	 * Login request body. The login task rebuilds it on each run, and jsonString holds its text
	 * form.
	 */
	JSONObject jsonObject;
	String jsonString;
	JSONObject obj;
	File mediaStorageDir;
	/**
	 * Latest reference to the encoder's outgoing queue, fetched again on each pass of the video
	 * send loop.
	 */
	BlockingQueue<byte[]> nq;

	/**
	 * Parses "m:s" or "h:m:s" into milliseconds and subtracts that from elapsedRealtime, giving a
	 * base time that lies that long in the past. For example, "1:30" gives 60000 + 30000 = 90000
	 * ms, so the result is now minus 90 s. Any other number of parts subtracts 0, and a
	 * non-numeric part throws NumberFormatException.
	 */
	protected long convertStrTimeToLong(String strTime) {
		// 时，分，秒
		String[] timeArry = strTime.split(":");
		long longTime = 0;
		// 将时、分、秒转换成毫秒
		if (timeArry.length == 2) {
			longTime = Integer.parseInt(timeArry[0]) * 1000 * 60
					+ Integer.parseInt(timeArry[1]) * 1000;
		} else if (timeArry.length == 3) {
			longTime = Integer.parseInt(timeArry[0]) * 1000 * 60 * 60
					+ Integer.parseInt(timeArry[1]) * 1000 * 60
					+ Integer.parseInt(timeArry[2]) * 1000;
		}
		// 因为__base是系统开机到现在的毫秒数,所以需要将 __base 减去传过来的毫秒数
		return SystemClock.elapsedRealtime() - longTime;
	}

	/**
	 * Builds the UI, opens the debug log, reads the user name and encodes it into phoneNum, checks
	 * GPS and network, starts location updates, and finally sends START_LOGIN, which begins the
	 * login chain. The camera itself is opened later in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** 设置全屏 */
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Keeps the screen on for the whole call so the preview and the call are not cut off by
		// the screen going dark.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_seekhelp);
		//设置activity实例
		instance = this;
		/* 设置Log日志 */
		try {
			// Any IOException here is swallowed, so mLog stays null when the log file cannot be
			// created. It also stays null when saving logs is disabled.
			CommonUtils.createDebugDirectory();
			File file = new File(Environment.getExternalStorageDirectory()
					.toString() + "/AjbDoorBell/logs/alarm-log");
			if (!file.exists()) {
				file.createNewFile();
			}
			if(Constants.is_Enable_SaveLogFile){
				mLog = new ConnectionLog(file.getPath());
				CommonUtils.log(mLog, "TestActivity---->Opened log at " + mLog.getPath());
			}
		} catch (IOException e1) {

		}
		/** 获取首页传送过来的用户名和密码 */
		if (AlarmMsg.username != null) {
			// A user name already stored in AlarmMsg takes precedence over the one passed in the
			// intent.
			userNameStr =  AlarmMsg.username ;
		} else {
			userNameStr = getIntent().getStringExtra("username");
		}
		passwordStr = AlarmMsg.password;
		// AlarmMsg.userid becomes the userId parameter of every later HTTP report.
		AlarmMsg.userid = userNameStr;
		/** 注册WebRTC上下文，保证VoiceEngine正常加载 */
		contextRegistry = new NativeWebRtcContextRegistry();
		contextRegistry.register(this);
		/** 记录录像时间布局 **/
		timeRecordLinearLayout = (LinearLayout) findViewById(R.id.timeRecordLinearLayout);
		// Hidden until CALL_OK makes the call timer visible.
		timeRecordLinearLayout.setVisibility(View.INVISIBLE);
		title = (TextView) findViewById(R.id.title);
		title.setText("守望值守中心");
		cur_phone = (TextView) findViewById(R.id.cur_phone);
		tipmsg = (LinearLayout) findViewById(R.id.tipmsg);
		content = (LinearLayout) findViewById(R.id.content);
		btn_record = (TextView) findViewById(R.id.btn_record);
		// The hang-up button ends the session through control_off, the same path used for server
		// hang-up and for errors.
		btn_record.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				//挂机,关闭Activity
				control_off();
			}
		});

		// 前后摄像头切换
		tv_selector = (TextView) findViewById(R.id.tv_selector);
		// Switches between front and back camera. The current camera is released first, then the
		// other facing is opened and wired to the same encoder and surface holder.
		tv_selector.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The camera must be released and mCamera set to null first, because openCamera
				// does nothing while a camera is still held.
				if (mCamera != null) {
					mCamera.setPreviewCallback(null);
					mCamera.stopPreview();
					isPreviewing = false;
					closeCamera();
				}
				// encoder is null only if openCamera never got as far as building it, so there is
				// no video stream to move to the other camera and the session is ended.
				if (encoder == null) {
					control_off();
				} else {
					// 判断当前是前置摄像头还是后置摄像头
					if (!isFrontCamera) {
						// 前置摄像头
						setCameraType(Camera.CameraInfo.CAMERA_FACING_FRONT);
						openCamera();
						// openCamera leaves mCamera null when no camera has the requested facing,
						// or when opening failed, in which case it has already called control_off.
						if (mCamera == null) {
							return;
						}
						// Front frames are rotated by 270 and back frames by 90 before encoding.
						encoder.setRotate(270);
						mCamera.setPreviewCallback(encoder);
						try {
							// mHolder is set only in surfaceChanged. Errors from setPreviewDisplay
							// are ignored and the preview is started anyway.
							mCamera.setPreviewDisplay(mHolder);
						} catch (Exception ex) {
						}
						mCamera.startPreview();
						isPreviewing = true;
						isFrontCamera = true;
					} else {
						// 后置摄像头
						setCameraType(Camera.CameraInfo.CAMERA_FACING_BACK);
						openCamera();
						if (mCamera == null) {
							return;
						}
						encoder.setRotate(90);
						mCamera.setPreviewCallback(encoder);
						try {
							mCamera.setPreviewDisplay(mHolder);
						} catch (Exception ex) {
						}
						mCamera.startPreview();
						isPreviewing = true;
						isFrontCamera = false;
					}
				}
			}
		});

		/** 视频 **/
		sv_preview = (SurfaceView) findViewById(R.id.camera_preview);
		// The preview surface reports its lifecycle to this activity's surfaceChanged and
		// surfaceDestroyed.
		SurfaceHolder holder = sv_preview.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// 将手机号作为参数传递下去
		phoneNumber = userNameStr;
		Log.i(TAG, "当前手机号码" + phoneNumber);
		// Each of the first 11 characters must be a digit: Byte.parseByte("7") gives 7, not the
		// character code. A shorter name throws StringIndexOutOfBoundsException and a non-digit
		// throws NumberFormatException; neither is caught here.
		byte[] phoneNumcon = {
				Byte.parseByte("" + phoneNumber.charAt(0)),
				Byte.parseByte("" + phoneNumber.charAt(1)),
				Byte.parseByte("" + phoneNumber.charAt(2)),
				Byte.parseByte("" + phoneNumber.charAt(3)),
				Byte.parseByte("" + phoneNumber.charAt(4)),
				Byte.parseByte("" + phoneNumber.charAt(5)),
				Byte.parseByte("" + phoneNumber.charAt(6)),
				Byte.parseByte("" + phoneNumber.charAt(7)),
				Byte.parseByte("" + phoneNumber.charAt(8)),
				Byte.parseByte("" + phoneNumber.charAt(9)),
				Byte.parseByte("" + phoneNumber.charAt(10)), 0, 0, 0, 0, 0, };
		phoneNum = phoneNumcon;
		call_state = (TextView) findViewById(R.id.call_state);
		ssrc_value = (TextView) findViewById(R.id.ssrc_value);
		call_state.setText("正在呼叫……");

		// The checks below treat Constant.currnet equal to "close" as no network.
		NetState.checknet(this);
		// GPS判断
		if (!isOPen(SeekHelpAct.this)) {
			if (!"close".equals(Constant.currnet)) {
				Log.i(TAG, "提示：请打开GPS");
				Toast toast = Toast.makeText(SeekHelpAct.this, "提示：请打开GPS",
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				Toast toast = Toast.makeText(SeekHelpAct.this, "提示：请打开网络和GPS",
						Toast.LENGTH_LONG);
				toast.show();
				control_off();
			}
		} else {
			if ("close".equals(Constant.currnet)) {
				Toast toast = Toast.makeText(SeekHelpAct.this, "提示：请打开网络",
						Toast.LENGTH_LONG);
				toast.show();
				control_off();
			}
		}
		/* 百度定位 */
		mLocationClient = new LocationClient(this.getApplicationContext()); // 声明LocationClient类
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener); // 注册监听函数

		// Location is configured and started on a worker thread, and fixes arrive in
		// MyLocationListener.
		getLocation();
		/** 时间 **/
		chronometer = (TextView) findViewById(R.id.timeRecord);
		// The view id is looked up by name through MResource instead of through R.
		video_lay = (TextView) findViewById(MResource.getIdByName(getApplication(), "id",
				"video_lay"));
		// START_LOGIN chooses server addresses first; HADGETIP then starts the login.
		mHandler.sendEmptyMessage(START_LOGIN);
	}

	/**
	 * Reopens the camera with the last chosen facing, since surfaceDestroyed releases it whenever
	 * the surface goes away. It also re-registers the headset receiver.
	 */
	@Override
	protected void onResume() {
		if (isFrontCamera){
			setCameraType(Camera.CameraInfo.CAMERA_FACING_FRONT);
		}else{
			setCameraType(Camera.CameraInfo.CAMERA_FACING_BACK);
		}
		openCamera();
		// hasStart_login becomes true only after the alarm report succeeds, so a resume before
		// that starts no call.
		if (hasStart_login) {
			/* onStop()->onResume()不用再发连接请求了 */
			videoAndVoice();
		}
		/** 保证VoiceEngine正常加载 **/
		if (contextRegistry == null) {
			contextRegistry = new NativeWebRtcContextRegistry();
			contextRegistry.register(this);
		}
		/** 拔插耳机 **/
		if (headsetListener != null) {
			unregisterReceiver(headsetListener);
		}
		IntentFilter receiverFilter = new IntentFilter(
				Intent.ACTION_HEADSET_PLUG);
		headsetListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().compareTo(
						Intent.ACTION_HEADSET_PLUG) == 0) {
					// A state extra of 1 means plugged in, and updateAudioOutput turns the speaker
					// off in that case.
					headsetPluggedIn = intent.getIntExtra("state", 0) == 1;
					updateAudioOutput();
				}
			}
		};
		registerReceiver(headsetListener, receiverFilter);
		super.onResume();
	}

	/**
	 * Restarts the preview on the new surface. The callback is cleared before stopPreview so the
	 * encoder gets no frames while the display is being changed.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (!(null == mCamera)) {
			if (isPreviewing) {
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
			}
			mCamera.setPreviewCallback(encoder);
			// Kept so that the camera switch can attach a newly opened camera to the same surface.
			mHolder = holder;
			try {
				// Failures are ignored and the preview is started regardless.
				mCamera.setPreviewDisplay(mHolder);
			} catch (Exception ex) {
			}
			mCamera.startPreview();
			isPreviewing = true;
			LogUtils.d("TestActivity", "surfaceChanged");
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		LogUtils.d("TestActivity", "surfaceCreated");
	}

	/**
	 * Clears the callback, stops the preview and releases the camera, so onResume or the camera
	 * switch must open it again.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (!(null == mCamera)) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			isPreviewing = false;
			closeCamera();
		}
		LogUtils.d("TestActivity", "surfaceDestroyed");
	}

	// ---------------------视频-------START----------------------------------

	/** 检查摄像头 **/
	private boolean checkCameraHardware(Context context) {
		if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			return true;
		} else {
			LogUtils.e("TestActivity", "no Camera");
			Toast.makeText(getApplicationContext(), "该设备没有摄像头",
					Toast.LENGTH_LONG).show();
			return false;
		}
	}

	/** 选择摄像头，backFacing,frontFacing **/
	public void setCameraType(int camera_type) {
		checkCameraHardware(this);
		cameraType = camera_type;
	}

	/** 默认都是竖摄预览 **/
	public void openCamera() {
		if (null == mCamera) {
			LogUtils.d("openCamera", "mCamera == null");
			Camera.CameraInfo info = new Camera.CameraInfo();
			int numCameras = Camera.getNumberOfCameras();
			// When no camera has the wanted facing, mCamera stays null and the method returns
			// before using it.
			for (int i = 0; i < numCameras; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == cameraType) {
					String str = String.valueOf(i);
					LogUtils.d("Camera", str);
					try {
						mCamera = Camera.open(i);
					} catch (Exception e) {
						e.printStackTrace();
						CommonUtils.log(mLog, "摄像头可能被其他应用程序占用，打开摄像头失败！");
						Toast.makeText(getApplicationContext(), "打开摄像头失败",
								Toast.LENGTH_LONG).show();
						/* ** 系统拿不到控制,直接关闭Activity *********** */
						control_off();
						return;
					}
					break;
				}
			}
			// Converts the display rotation constant into degrees for the orientation formula.
			int degrees = 0;
			int result = 0;
			switch (getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				break;
			}
			LogUtils.d("openCamera", "degrees:" + degrees);
			// cameraType 1 is CAMERA_FACING_FRONT. The front image is mirrored, so the angle is
			// negated. For example, orientation 270 with rotation 0 gives 270, then (360 - 270) %
			// 360 = 90. For the back camera, orientation 90 with rotation 90 gives (90 - 90 + 360)
			// % 360 = 0.
			if (cameraType == 1) {
				result = (info.orientation + degrees) % 360;
				result = (360 - result) % 360;
				LogUtils.d("openCamera", "FRONT result:" + result);
			} else {
				result = (info.orientation - degrees + 360) % 360;
				LogUtils.d("openCamera", "back result:" + result);
			}
			if (mCamera == null) {
				return;
			}
			mCamera.setDisplayOrientation(result);
			// 关键代码，配置Camera硬件设备。
			Camera.Parameters p = mCamera.getParameters();
			// Frame rate read from the camera's current parameters, before the size is changed.
			pRate = p.getPreviewFrameRate();
			List<Camera.Size> pSizeList = p.getSupportedPreviewSizes();
			// The first supported size in list order that is 320x240 or 352x288 wins. If neither
			// is listed, previeSize keeps its earlier value, which starts as QVGA.
			for (int i = 0; i < pSizeList.size(); i++) {
				LogUtils.d(TAG, "Width:" + pSizeList.get(i).width + ",Height"
						+ pSizeList.get(i).height);
				int previeWidth, previeHeight;

				previeWidth = pSizeList.get(i).width;
				previeHeight = pSizeList.get(i).height;
				if (previeWidth == 320 && previeHeight == 240) {
					previeSize = QVGA;
					break;
				} else if (previeWidth == 352 && previeHeight == 288) {
					previeSize = CIF;
					break;
				}
			}
			switch (previeSize) {
			case QVGA:
				p.setPreviewSize(320, 240);
				break;
			case CIF:
				p.setPreviewSize(352, 288);
				break;
			}
			// Read back from the parameters object after setPreviewSize, so it is the size
			// requested from the camera.
			Camera.Size currentSize = p.getPreviewSize();
			// 新建一个编码器,这个是固定尺寸的，如果传送的数据跟这个size大小不一致的话，程序处理会有问题。所以先要设定相机预览大小。
			if (encoder == null) {
				encoder = new H264Encoder(currentSize.width, currentSize.height,
						2);
				// 未取到帧率时默认使用20fps
				if (pRate == 0) {
					pRate = 20;
				}
				// The encoder receives the frame rate and phoneNum, so the user's digits go into
				// its output.
				encoder.setParams(true, pRate, 2, phoneNum);
			}
			// 17 is the value of ImageFormat.NV21.
			p.setPreviewFormat(17);
			// 主要的预览尺寸在这里配置。相机的预览输出回调方法其实已经在Encoder里赋值。
			mCamera.setParameters(p);
		} else {
			LogUtils.d("openCamera", "mCamera != null");
		}
	}

	/**
	 * Releases and clears the camera. Calling it with no camera held does nothing.
	 */
	private void closeCamera() {
		if (!(null == mCamera)) {
			mCamera.release();
			mCamera = null;
			LogUtils.d(TAG, "closeCamera succeed!");
		}
		return;
	}

	/**
	 * Directory under external storage that createDirectory makes before voice sending starts.
	 */
	private String getDirectory() {
		return Environment.getExternalStorageDirectory().toString()
				+ "/PersonalAlarm/PersonalAlarm";
	}

	/**
	 * True when the directory was created or already exists as a directory. False when mkdirs
	 * fails or a plain file has that name.
	 */
	private boolean createDirectory() {
		File webrtc_dir = new File(getDirectory());
		return !webrtc_dir.exists() ? webrtc_dir.mkdirs() : webrtc_dir
				.isDirectory();
	}

	// ---------------------视频-------END----------------------------------

	private int previeSize = 1;
	/**
	 * previeSize starts at 1, which equals QVGA.
	 */
	private final int QVGA = 1, CIF = 2;
	private int pRate;
	/**
	 * Bound only briefly in startVoE to learn a free local UDP port.
	 */
	private DatagramSocket ds = null;

	/**
	 * Logs message when value is false and never throws, so a failed engine step does not stop the
	 * steps after it.
	 */
	private void check(boolean value, String message) {
		if (!value) {
			LogUtils.e("WEBRTC-CHECK", message);
		}
	}

	/**
	 * Builds a fresh voice engine: it tears down any previous engine and channel, then sets audio
	 * mode, SSRC, volume, echo, noise and gain control. It then binds the channel to a free local
	 * port and ip:RTP_PORT and starts listen, playout and send. Synchronized with stopVoe.
	 */
	public synchronized void startVoE() {
		CommonUtils.log(mLog, "TestActivity---->开始音频>>>>>startVoE()");
		// CALL_OK can arrive more than once, so any earlier engine and channel are removed first.
		if (voe != null) {
			check(voe.stopSend(audioChannel) == 0, "VoE stop send failed");
			check(voe.stopPlayout(audioChannel) == 0, "VoE stop playout failed");
			check(voe.stopListen(audioChannel) == 0, "VoE stop listen failed");
			check(voe.deleteChannel(audioChannel) == 0,
					"VoE delete channel failed");
			voe.dispose();
			voe = null;
		}
		voe = new VoiceEngine();
		// A non-zero init result shows a toast and creates no channel.
		if (0 != voe.init()) {
			CommonUtils.log(mLog, "TestActivity---->VoiceEngine Failed voe Init");
			Toast.makeText(this, "录音失败，请检查是否允许录音权限！", 2000).show();
		} else {
			audioChannel = voe.createChannel();
			if (audioChannel < 0) {
				CommonUtils.log(mLog, "TestActivity---->Failed voe CreateChannel");
				Toast.makeText(this, "录音失败，请检查是否允许录音权限！", 2000).show();
			} else {
				if (!CommonUtils.createDebugDirectory()) {
					CommonUtils.log(mLog, "TestActivity---->Unable to create debug directory.");
					check(false, "Unable to create debug directory.");
				} else {
					// Timestamped folder that the RTP dump methods write into.
					fileName = getSaveDirectory();
					AudioManager audioManager = ((AudioManager) this
							.getSystemService(Context.AUDIO_SERVICE));
					// Communication mode and loudspeaker are set before the engine starts playout.
					// A plugged headset still keeps the speaker off through updateAudioOutput.
					audioManager
							.setMode(AudioManager.MODE_IN_COMMUNICATION);
					setSpeaker(true);
					// 使用云端下发的ssrc
					voe.setLocalSSRC(audioChannel, curr_ssrc);
					CommonUtils.log(mLog, "TestActivity---->当前的ssrc是:" + curr_ssrc);
					if (0 != voe.setSpeakerVolume(volumeLevel)) {
						CommonUtils.log(mLog, "TestActivity---->Failed setSpeakerVolume");
					}
					if (0 != voe.setAecmMode(
							VoiceEngine.AecmModes.SPEAKERPHONE, true)) {
						CommonUtils.log(mLog, "TestActivity---->VoE set Aecm speakerphone mode failed");
					}
					// Selects the first codec whose name contains "ILBC", or codec 0 when none
					// does.
					setAudioCodec(getCodecIndex("ILBC"));
					try {
						// Binding port 0 lets the system choose a free port. Its number is read
						// and the socket is closed so that the engine can bind that port itself.
						// If binding fails, audioRxPort keeps its previous value, which is 0 at
						// first.
						ds = new DatagramSocket(0);
					} catch (SocketException e) {
						e.printStackTrace();
						if (ds != null) {
							ds.close();
						}
					}
					if (null != ds) {
						audioRxPort = ds.getLocalPort();
						ds.close();
					}
					// Voice goes to the voice port and address chosen in START_LOGIN or
					// RequestHostIPTask.
					audioTxPort = RTP_PORT;
					remoteIp = ip;
					if (0 != voe.setLocalReceiver(audioChannel, audioRxPort)) {
						CommonUtils.log(mLog, "TestActivity---->VoiceEngine>>>>>>Failed setLocalReceiver");
					}
					if (0 != voe.setSendDestination(audioChannel, audioTxPort, remoteIp)) {
						CommonUtils.log(mLog, "TestActivity---->VoiceEngine>>>>>>VoE set send destination failed");
					}

					if (0 != voe.setEcStatus(true, VoiceEngine.EcModes.AECM)) {
						CommonUtils.log(mLog, "TestActivity---->VoiceEngine>>>>>>voe setEcStatus");
					}

					voe.setNsStatus(true, VoiceEngine.NsModes.MODERATE_SUPPRESSION);
					VoiceEngine.AgcConfig agc_config = new VoiceEngine.AgcConfig(
							3, 9, true);
					if (0 != voe.setAgcConfig(agc_config)) {
						CommonUtils.log(mLog, "TestActivity---->VoiceEngine>>>>>>VoE set AGC Config failed");
					}
					if (0 != voe.setAgcStatus(true,
							VoiceEngine.AgcModes.FIXED_DIGITAL)) {
						CommonUtils.log(mLog, "TestActivity---->VoiceEngine>>>>>>VoE set AGC Status failed");
					}
					// Listen, playout and send start only if the directory exists, in that order.
					if (!createDirectory()) {
						check(false, "Unable to create directory.");
					} else {
						check(voe.startListen(audioChannel) == 0,"Failed StartListen");
						check(voe.startPlayout(audioChannel) == 0,"VoE start playout failed");
						check(voe.startSend(audioChannel) == 0,"VoE start send failed");
					}
				}
			}
		}
	}

	/**
	 * Stops recording, send, playout and listen, deletes the channel, disposes the engine and
	 * unregisters the context registry. Once voe and contextRegistry are null, a second call does
	 * nothing to the engine or registry.
	 */
	private synchronized void stopVoe() {
		CommonUtils.log(mLog, "TestActivity---->停止音频>>>>>stopVoe()");
		if (voe != null) {
			check(voe.stopRecordingMicrophone() == 0,
					"Voe stop recording microphone failed");
			check(voe.stopSend(audioChannel) == 0, "VoE stop send failed");
			check(voe.stopPlayout(audioChannel) == 0, "VoE stop playout failed");
			check(voe.stopListen(audioChannel) == 0, "VoE stop listen failed");
			check(voe.deleteChannel(audioChannel) == 0,
					"VoE delete channel failed");
			voe.dispose();
			voe = null;
		}
		if (contextRegistry != null) {
			try {
				contextRegistry.unRegister();
				contextRegistry = null;
			} catch (Exception e) {
				e.printStackTrace();
				contextRegistry = null;
			}
		}
	}

	/**
	 * Needs voe and audioChannel from startVoE. The CodecInst is disposed once it has been set as
	 * the send codec.
	 */
	public void setAudioCodec(int codecNumber) {

		CodecInst codec = voe.getCodec(codecNumber);
		check(voe.setSendCodec(audioChannel, codec) == 0, "Failed setSendCodec");
		codec.dispose();
	}

	/**
	 * Reads every codec the engine offers, in the engine's index order.
	 */
	private CodecInst[] defaultAudioCodecs() {
		CodecInst[] retVal = new CodecInst[voe.numOfCodecs()];
		for (int i = 0; i < voe.numOfCodecs(); i++) {
			retVal[i] = voe.getCodec(i);
		}
		return retVal;
	}

	/**
	 * Returns the index of the first codec whose name contains codec. For example, if entry 3 is
	 * the first that matches "ILBC", the result is 3; with no match the result is 0.
	 */
	public int getCodecIndex(String codec) {
		CodecInst[] codecs = defaultAudioCodecs();
		int ndx = 0;
		for (int i = 0; i < codecs.length; i++) {
			if (codecs[i].name().contains(codec)) {
				ndx = i;
				break;
			}
		}
		return ndx;
	}

	/**
	 * Records the wish for the loudspeaker; the route actually used also depends on the headset.
	 */
	public void setSpeaker(boolean enable) {
		speakerEnabled = enable;
		updateAudioOutput();
	}

	/**
	 * The loudspeaker is on only when it is enabled and no headset is plugged in. A headset turns
	 * it off even after setSpeaker(true).
	 */
	private void updateAudioOutput() {
		boolean useSpeaker = !headsetPluggedIn && speakerEnabled;
		AudioManager audioManager = ((AudioManager) this
				.getSystemService(AUDIO_SERVICE));
		audioManager.setSpeakerphoneOn(useSpeaker);
	}

	// ------------------录音参数END----------------------

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "执行OnDestroy");
		CommonUtils.log(mLog, "TestActivity---->退出onDestroy()");
		isCloseAct = true;
		time = 0L;
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
        }
		if (timer != null) {
			timer.cancel();
			timer = null;
        }

		mHandler.removeMessages(QUEUE_UP);
		mHandler.removeMessages(CALL_OK);
		mHandler.removeMessages(START_LOGIN);
		mHandler.removeMessages(FINISH_ACT);
		mHandler.removeMessages(START_STAYWARN);
		mHandler.removeMessages(CONTROL_OFF);
		/* 防止Activity销毁时任务仍然为Running */
		if (requestHostIPTask != null
				&& requestHostIPTask.getStatus() != Status.FINISHED) {
			requestHostIPTask.cancel(true);
			requestHostIPTask = null;
		}
		if (userLoginTask != null
				&& userLoginTask.getStatus() != Status.FINISHED) {
			userLoginTask.cancel(true);
			userLoginTask = null;
		}
		if (stayWarnTask != null
				&& stayWarnTask.getStatus() != Status.FINISHED) {
			stayWarnTask.cancel(true);
			stayWarnTask = null;
		}
		/* 音频停止播放 */
		AudioManager audioManager = ((AudioManager) SeekHelpAct.this
				.getSystemService(Context.AUDIO_SERVICE));
		// Returns the audio mode set in startVoE to normal and turns the speaker off.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		setSpeaker(false);
		/* 关闭百度定位 */
		if (mMyLocationListener != null) {
			// GPS is switched off in the client options before the listener is removed and the
			// client is stopped.
			LocationClientOption option = new LocationClientOption();
			// 可选，默认false,设置是否使用gps
			option.setOpenGps(false);
			if (mLocationClient != null) {
				mLocationClient.setLocOption(option);
				mLocationClient.unRegisterLocationListener(mMyLocationListener); // 注销监听函数
				mLocationClient.stop();
				mLocationClient = null;
			}
		}
		unregisterReceiver(headsetListener);
		/* 中断通话和视频线程 */
		if (conn_phonecallThread != null) {
			conn_phonecallThread.interrupt();
			conn_phonecallThread = null;
		}
		if (conn_videocallThread != null) {
			conn_videocallThread.interrupt();
			conn_videocallThread = null;
		}
		try {
			if (os_call != null) {
				os_call.close();
			}
			if (socket_call != null) {
				socket_call.close();
			}
			if (os_video != null) {
				os_video.close();
			}
			if (socket_video != null) {
				socket_video.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		stopVoe();
		CommonUtils.log(mLog, "TestActivity---->onDestroy()回收资源完毕！");
		// The log is closed last so every step above can still write to it.
		if (mLog != null) {
			try {
				mLog.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mLog = null;
		}
		super.onDestroy();

	}

	/**
	 * 初始化百度服务
	 */
	private void InitLocation() {
		// Requests high-accuracy fixes in bd09ll coordinates every 1000 ms, with address text
		// included. Runs on getLocation's worker thread before start().
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(tempMode);// 设置定位模式
		option.setCoorType(tempcoor);// 返回的定位结果是百度经纬度，默认值gcj02
		int span = 1000;

		option.setScanSpan(span);// 设置发起定位请求的间隔时间为1000ms
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		mLocationClient.setLocOption(option);
	}

	// ------------------------线程START-------------------------
	private UserLoginTask userLoginTask = null;

	/** 登陆 */
	private void connser_login() {
		// Cancels any earlier login so at most one is pending. Once the session is closing, no new
		// one is started.
		if (userLoginTask != null) {
			userLoginTask.cancel(true);
			userLoginTask = null;
		}
		if (!isCloseAct) {
			userLoginTask = new UserLoginTask();
			userLoginTask.execute("");
		}
	}

	/**
	 * Receives response strings from the report, stay-warn and exit requests on the main thread. A
	 * string longer than 10 characters, such as the record id, counts as success. Shorter ones are
	 * compared with known codes, and "success" without quotes ends the session only after the exit
	 * button.
	 */
	private Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String result = (String) msg.obj;
			// Each sender posts only non-null results, so result is never null here.
			if (result.length() > 10) {
				Log.i(TAG, "报警成功");
			} else {
				if ("400".equals(result)) {
					Log.i(TAG, "用户ID不存在");
				} else if ("401".equals(result)) {
					Log.i(TAG, "报警记录不存在");
				} else if ("300".equals(result)) {
					Log.i(TAG, "sql语句执行异常");
				} else if ("500".equals(result)) {
					Log.i(TAG, "数据插入失败");
				}
				if ("success".equals(result.replace("\"", ""))) {
					Log.i(TAG, "退出报警成功");
					/* Exit警成功退出，该control_off()了 */
					if (isExitBtn) {
						control_off();
					}
				} else if ("failed".equals(result.replace("\"", ""))) {
					Log.i(TAG, "退出报警失败");
				}
			}
		}
	};

	Thread conn_phonecallThread = null;

	/** 电话请求 */

	private void conn_phonecall() {
		// Interrupts and replaces any earlier call thread. The new daemon thread sends the call
		// request, then reads 10-byte reply headers (2-byte symbol, 4-byte type, 4-byte length)
		// plus payload and acts on each type.
		if (conn_phonecallThread != null) {
			conn_phonecallThread.interrupt();
			conn_phonecallThread = null;
		}
		conn_phonecallThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					/* 电话请求 */
					CommonUtils.log(mLog, "TestActivity---->协议CALL开始>>>>>>>");
					// The call uses a new socket to SERVER_IP:SERVER_PORT, the same port as the
					// video socket.
					socket_call = new Socket(Constants.SERVER_IP, Constants.SERVER_PORT);
					if (socket_call != null && !isCloseAct) {
						os_call = socket_call.getOutputStream();
						// A request is SYMBOL, a type, LENGTH_COUNT and the 16-byte phoneNum,
						// concatenated.
						os_call.write(ByteUtils.concat(Constants.SYMBOL,
								Constants.SEEKHELP_PHONE_CALL_TYPE, Constants.LENGTH_COUNT,
								phoneNum));
						// DataInputStream adds no buffer of its own, so wrapping the same socket
						// stream again on each pass loses no bytes.
						while (socket_call.getInputStream() != null) {
							// 读
							inputStream_call = new DataInputStream(socket_call
									.getInputStream());
							byte[] head = new byte[10];
							// readFully blocks until 10 bytes arrive. If the server closes the
							// socket, or control_off does, it throws and the catch below ends the
							// session.
							inputStream_call.readFully(head);
							int symbol = ByteConvertUtils
									.byte2Int(Arrays.copyOfRange(head, 0, 2));
							// A header whose first two bytes do not equal 2784 ends the thread
							// quietly, without calling control_off.
							if (symbol == 2784) {
								byte[] type = Arrays.copyOfRange(head, 2, 6);
								byte[] datalen = Arrays
										.copyOfRange(head, 6, 10);
								int nType = ByteConvertUtils.byte2Int(type);
								int nDatalen = ByteConvertUtils
										.byte2Int(datalen);
								Log.e(TAG, "nType---->" + nType);
								Log.e(TAG, "nDatalen---->" + nDatalen);
								int readdata = 0;
								// A length of 0 leaves readdata at 0. Otherwise the payload is
								// read in full and converted to an int.
								if (nDatalen > 0) {
									byte[] data = readPayload(inputStream_call,
											nDatalen);
									readdata = ByteConvertUtils.byte2Int(data);
								}
								// 40001 carries the SSRC. Pings start on the main thread because
								// conn_ping creates a Handler, which needs the caller's Looper,
								// and this thread has none.
								if (nType == 40001) {
									curr_ssrc = readdata;
									CommonUtils.log(mLog, "TestActivity---->接收到SSRC:" + curr_ssrc);
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											/*执行ping*/
											if (!has_conn_ping && !isCloseAct) {
												conn_ping();
											}
										}
									});
								} else if (nType == 40003) {
									/*提供声音的Mina服务器建立以后建立视频通信*/
									if (!has_conn_videocall && !isCloseAct) {
										conn_videocall();
									}
									CommonUtils.log(mLog, "TestActivity---->接收到已接通信号40003----CALL_OK");
									mHandler.sendEmptyMessage(CALL_OK);
								} else if (nType == 40002) {
									CommonUtils.log(mLog, "TestActivity---->接收到正在排队信号40002----QUEUE_UP");
									mHandler.sendEmptyMessage(QUEUE_UP);
								} else if (nType == 40005) {
									CommonUtils.log(mLog, "TestActivity---->接收到挂机信号40005----CONTROL_OFF");
									mHandler.sendEmptyMessage(CONTROL_OFF);
								}
							} else {
								/* 协议请求断开了 */
								return;
							}
						}
					} else {
						Log.i(TAG, "socket1==null");
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					CommonUtils.log(mLog, "TestActivity---->协议CALL 异常！即将退出>>>>>CONTROL_OFF");
					control_off();
				}
			}
		});
		// A daemon thread does not keep the process alive. The flag is set right after start,
		// before the connection exists, so delayed runnables will not start a second call thread.
		conn_phonecallThread.setDaemon(true);
		conn_phonecallThread.start();
		has_conn_phonecall = true;
	}

	/* 按实际到达的数据逐块读取指定长度的内容 */
	private static byte[] readPayload(DataInputStream in, int length)
			throws IOException {
		// Reads exactly length bytes in pieces of at most 8192, so the buffer grows with the data
		// that actually arrives rather than the declared length. For length 20000 it reads up to
		// 8192 per call until remaining reaches 0. End of stream before that throws EOFException.
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	Thread conn_videocallThread = null;
	/* 发送视频请求 */
	private void conn_videocall() {
		// Interrupts and replaces any earlier video thread. The new thread connects, sends the
		// video request, and then forwards encoded packets from the encoder's queue until encoding
		// stops or the session closes. On any error it cleans up, waits 1 s and runs again.
		if (conn_videocallThread != null) {
			conn_videocallThread.interrupt();
			conn_videocallThread = null;
		}
		conn_videocallThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					/* 睡眠时间根据实际需要设置 */
					Thread.sleep(50);
					CommonUtils.log(mLog, "TestActivity---->开始发送视频>>>>>>>>>");
					// A second socket to the same server port. The VIDEO_CALL_TYPE header marks it
					// as the video stream.
					socket_video = new Socket(Constants.SERVER_IP, Constants.SERVER_PORT);
					if (socket_video != null) {
						os_video = socket_video.getOutputStream();
						os_video.write(ByteUtils.concat(Constants.SYMBOL,
								Constants.VIDEO_CALL_TYPE,
								Constants.LENGTH_COUNT, phoneNum));
					}
					/* 已建立视频请求 */
					has_conn_videocall = true;
					if (encoder != null) {
						// The outer loop fetches the queue again and spins while encoding
						// continues. The inner loop empties what is queued.
						while (encoder.isEncoding && !isCloseAct) {
							nq = encoder.getNetList();
							while (!nq.isEmpty()) {
								// A null from poll means the queue is empty, and the queue is
								// cleared.
								byte[] ndata = nq.poll();
								if (ndata != null) {
									/* 视频流未初始化或正在关闭 */
									if (os_video == null || isCloseAct) {
										break;
									}
									os_video.write(ndata);
									CommonUtils.log(mLog, "TestActivity---->正在发送视频>>>>>>>>>");
								} else {
									encoder.getNetList().clear();
								}
							}
						}
					}
				} catch (Exception e1) {
					/* 视频连接出错 */
					has_conn_videocall = false;
					e1.printStackTrace();
					if (os_video != null) {
						try {
							os_video.close();
							os_video = null;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (socket_video != null) {
						try {
							socket_video.close();
							socket_video = null;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (encoder != null) {
						encoder.getNetList().clear();
					}
					/* 重连前等待1秒 */
					if (!isCloseAct) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					/* 决定重连 */
					if (!isCloseAct) {
						// Reconnects by running the same body again on this thread, as long as the
						// session is open.
						run();
					}
				}
			}
		});
		conn_videocallThread.setDaemon(true);
		conn_videocallThread.start();
	}

	/* 定时ping */
	private void conn_ping() {
		// Creates its Handler on the calling thread, which must have a Looper (the call thread
		// posts this to the main thread). The first ping is sent after 5 s and the rest every 5 s.
		// A write failure ends the session and stops the pings. While os_call is null and the
		// session is open, it keeps re-posting without sending.
		handler_ping = new Handler();
		runnable_ping = new Runnable() {

			@Override
			public void run() {
				try {
					if (os_call != null && !isCloseAct) {
						os_call.write(ByteUtils.concat(Constants.SYMBOL,
								Constants.PING_TYPE, Constants.LENGTH_COUNT,
								phoneNum));
						CommonUtils.log(mLog, "ping--->30004");
					} else {
						if (os_call != null) {
							os_call.close();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					control_off();
					return;
				}
				if (!isCloseAct) {
					handler_ping.postDelayed(this, 5000);
				}
			}
		};
		if (!isCloseAct) {
			handler_ping.postDelayed(runnable_ping, 5000);
			// Marks pinging as started so a later 40001 reply does not start a second loop.
			has_conn_ping = true;
		}
	}

	/* 挂机 */
	private void conn_endphone() {
		// Sends the END_PHONE_TYPE frame on the call stream. A write failure is only printed.
		try {
			if (os_call != null) {
				// 挂机
				os_call.write(ByteUtils.concat(Constants.SYMBOL,
						Constants.END_PHONE_TYPE, Constants.LENGTH_COUNT,
						phoneNum));
				Log.i(TAG, "执行了挂机操作");
			} else {
				Log.i(TAG, "os1==null");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* Exit报告退出警报后传输退出结果的接口 */
	private void conn_exitwarn() {
		if (isExitBtn) {
		}
		// Posts userId and warmRecordId to AlarmExitUrl on a new thread. A non-null reply goes to
		// resultHandler, where "success" ends the session if the exit button was used.
		new Thread(new Runnable() {
			public void run() {

				List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
				httpParams.add(new BasicNameValuePair("userId", AlarmMsg.userid));

				httpParams.add(new BasicNameValuePair("warmRecordId", warmRecordIdStr));

				String exitResult = WebPostRequest.sendPostRequest(Constant.AlarmExitUrl, httpParams);
				result = exitResult;
				Log.i(TAG, Constant.AlarmExitUrl);
				if (exitResult != null) {
					Log.i(TAG, exitResult);
					resultHandler.obtainMessage(0, exitResult).sendToTarget();
				}
			}

		}).start();
	}

	/* 获取服务器地址 */
	private void conn_getip() {
		// Replaces any running address lookup. No new lookup starts once the session is closing.
		if (requestHostIPTask != null) {
			requestHostIPTask.cancel(true);
			requestHostIPTask = null;
		}
		if (!isCloseAct) {
			requestHostIPTask = new RequestHostIPTask();
			requestHostIPTask.execute("");
		}
	}

	private RequestHostIPTask requestHostIPTask = null;

	private StayWarnTask stayWarnTask = null;

	/* 报警保持获取GPS经纬度 */
	private void conn_staywarn() {
		// Cancels an unfinished report so only one is in flight. Unlike connser_login it does not
		// check isCloseAct; both of its callers do that first.
		if (stayWarnTask != null
				&& stayWarnTask.getStatus() != Status.FINISHED) {
			stayWarnTask.cancel(true);
			stayWarnTask = null;
		}
		stayWarnTask = new StayWarnTask();
		stayWarnTask.execute("");
	}

	/* 在子线程中初始化并启动百度定位 */
	private void getLocation() {
		// Configuration and start() happen on a new worker thread; fixes are delivered to
		// MyLocationListener.
		new Thread(new Runnable() {
			@Override
			public void run() {
				InitLocation();
				mLocationClient.start();
			}
		}).start();
	}

	// ------------------------线程END-------------------------

	private ConnectionLog mLog = null;

	PowerManager pm;

	/**
	 * Created in a field initializer during construction on the main thread, so every message is
	 * handled on the main thread whichever thread sends it.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case QUEUE_UP:
				if (!isCloseAct) {
					call_state.setText("正在排队");
				}
				System.out.println("正在排队");
				break;
			// Shows the timer and restarts it from the current value of time, then starts the
			// voice engine if the session is still open.
			case CALL_OK:
				if (!isCloseAct) {
					call_state.setText("已接通");
				}
				System.out.println("已接通");
				timeRecordLinearLayout.setVisibility(View.VISIBLE);
				if (timerTask != null) {
					timerTask.cancel();
					timerTask = null;
				}
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				// The Timer fires on its own thread at once and then every 1000 ms. The count and
				// the text are updated through runOnUiThread, because views may only be changed on
				// the main thread.
				timerTask = new TimerTask() {

	                @Override
	                public void run() {
	                    runOnUiThread(new Runnable() {
	                        @Override
	                        public void run() {
	                            time++;
	                            // For example, time 7 shows "00:00:07" and time 42 shows
	                            // "00:00:42".
	                            if (time < 60L) {
	                                if (time < 10L) {
	                                    chronometer.setText("00:00:0" + time);
	                                } else {
	                                    chronometer.setText("00:00:" + time);
	                                }
	                            } else if ((time >= 60L) && (time < 3600L)) {
	                                // For example, time 75 gives min "01" and sec 75 - 60 = 15,
	                                // shown as "00:01:15".
	                                min = ("" + time / 60L).length() == 2 ? ""
	                                        + time / 60L : "0" + time / 60L;
	                                sec = time - Integer.parseInt(min) * 60;
	                                if (sec < 10L) {
	                                    chronometer.setText("00:" + min + ":0" + sec);
	                                } else {
	                                    chronometer.setText("00:" + min + ":" + sec);
	                                }
	                            } else if ((time >= 3600L) && (time < 86400L)) {
	                                // For example, time 3725 gives hour "01", min (3725 - 3600) /
	                                // 60 = 2 as "02", and sec 3725 - 3600 - 120 = 5, shown as
	                                // "01:02:05". From 86400 on no branch applies and the text
	                                // stops changing.
	                                hour = ("" + time / 3600L).length() == 2 ? ""
	                                        + time / 3600L : "0" + time / 3600L;
	                                min = ("" + (time - Integer.parseInt(hour)
	                                        * 3600) / 60L).length() == 2 ? ""
	                                        + (time - Integer.parseInt(hour) * 3600) / 60L : "0" + (time - Integer.parseInt(hour) * 3600) / 60L;
	                                sec = time - Integer.parseInt(hour) * 3600
	                                        - Integer.parseInt(min) * 60;
	                                if (sec < 10L) {
	                                    chronometer.setText(hour + ":" + min + ":0" + sec);
	                                } else {
	                                    chronometer.setText(hour + ":" + min + ":" + sec);
	                                }
	                            }
	                        }
	                    });
	                }
	            };
	            timer = new Timer();
	            timer.schedule(timerTask, 0, 1000);
				if (!isCloseAct) {
					startVoE();
				}
				break;
			// Chooses server addresses by AlarmMsg.environment. "test" and "experience" set fixed
			// addresses and send HADGETIP at once. "formal" fetches them with RequestHostIPTask.
			// Any other value starts nothing further.
			case START_LOGIN:
				// Updates the shared static addresses in AlarmMsg, Constants and Constant, plus
				// this activity's RTP_PORT and ip, before login uses them.
				if ("test".equals(AlarmMsg.environment)) {
					/* 测试服务器 */
					/** Application全局服务器地址变量 **/
					AlarmMsg.str_net_http =  "203.0.113.10:8080";
					AlarmMsg.str_net_tcp =  "203.0.113.10";
					AlarmMsg.tcp_video_port = 4402;
					AlarmMsg.tcp_voice_port = 4401;
					/** 全局Constants类的服务器地址变量 **/
					Constants.SERVER_IP = AlarmMsg.str_net_tcp;
					Constants.SERVER_PORT = 4402;
					Constants.SERVER_VOEPORT = 4401;
					/** 全局Constant类的访问地址变量 **/
					Constant.baseurl = AlarmMsg.str_net_http;
					Constant.Url = "http://"
							+ Constant.baseurl
							+ "/alarmsvc/jf/app/loadData/loadDictDataSql";
					Constant.AlarmUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/report";
					Constant.AlarmDetailUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/reportDetail";
					Constant.AlarmExitUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/leaveWarm";
					/** TCP语音服务器被访问端口 **/
					RTP_PORT = Constants.SERVER_VOEPORT;
					/** TCP音视频服务器ip地址 **/
					ip = Constants.SERVER_IP;
					mHandler.sendEmptyMessage(HADGETIP);
				} else if ("experience".equals(AlarmMsg.environment)) {
					/* 体验服务器 */
					/** Application全局服务器地址变量 **/
					AlarmMsg.str_net_http =  "203.0.113.20:8086";
					AlarmMsg.str_net_tcp =  "203.0.113.20";
					AlarmMsg.tcp_video_port = 4412;
					AlarmMsg.tcp_voice_port = 4411;
					/** 全局Constants类的服务器地址变量 **/
					Constants.SERVER_IP = AlarmMsg.str_net_tcp;
					Constants.SERVER_PORT = 4412;
					Constants.SERVER_VOEPORT = 4411;
					/** 全局Constant类的访问地址变量 **/
					Constant.baseurl = AlarmMsg.str_net_http;
					Constant.Url = "http://"
							+ Constant.baseurl
							+ "/alarmsvc/jf/app/loadData/loadDictDataSql";
					Constant.AlarmUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/report";
					Constant.AlarmDetailUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/reportDetail";
					Constant.AlarmExitUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/leaveWarm";
					/** TCP语音服务器被访问端口 **/
					RTP_PORT = Constants.SERVER_VOEPORT;
					/** TCP音视频服务器ip地址 **/
					ip = Constants.SERVER_IP;
					mHandler.sendEmptyMessage(HADGETIP);
				} else if ("formal".equals(AlarmMsg.environment)) {
					/* 正式服务器 */
					/** 取出各个服务器地址数据 **/
					conn_getip();
				}
				break;
			// Arrives 2 s after control_off. It closes whatever is still open and clears the
			// stream and socket fields in finally even if a close throws. It then holds the main
			// thread for up to 500 ms before finish().
			case FINISH_ACT:
				try {
					/* 被动关闭 */
					if (os_video != null) {
							os_video.close();
							os_video = null;
					}
					if (socket_video != null) {
							socket_video.close();
							socket_video = null;
					}
					if (os_call != null) {
							os_call.close();
							os_call = null;
					}
					if (socket_call != null) {
							socket_call.close();
							socket_call = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
						os_video = null;
						socket_video = null;
						os_call = null;
						socket_call = null;
				}
				try {
					// 限时到“这里的线程”执行完成，然后才继续执行当前线程（被阻塞的线程）
					getMainLooper().getThread().join(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				finish();
				break;
			// Sent by the first location fix. It sends one immediate location report.
			case START_STAYWARN:
				if (!isCloseAct) {
					conn_staywarn();
				}
				break;
			// The server's hang-up reply (40005) lands here and ends the session after a short
			// toast.
			case CONTROL_OFF:
				Toast.makeText(SeekHelpAct.this, "收到坐席机挂机指令", Toast.LENGTH_SHORT)
						.show();
				control_off();
				break;
			/* 获取最新的ip */
			case HADGETIP:
				// Server addresses are now set, so the login can start.
				if (!isCloseAct) {
					connser_login();
				}
				break;
			// After the toast, control_off runs and the case falls into default, which only
			// breaks.
			case LOGIN_ERROR:
				CommonUtils.log(mLog, "TestActivity---->登陆失败，即将关闭！");
				ToastUtil.show(getApplicationContext(), "登陆失败，即将关闭！");
				control_off();
			default:
				break;
			}
		}
	};

	/**
	 * 百度定位
	 */
	public class MyLocationListener implements BDLocationListener {

		/**
		 * Stores every fix in the static locmsg as address and latitude/longitude strings. The
		 * first fix while the session is open sets isloc and asks mHandler for an immediate
		 * location report.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			locmsg = new LocMsg();
			locmsg.setAddress(location.getAddrStr());
			locmsg.setLatitude(String.valueOf(location.getLatitude()));
			locmsg.setLontitude(String.valueOf(location.getLongitude()));
			/* 首次获取到GPS经纬度，马上发送经纬度 */
			if (isFirstLoc && !isCloseAct) {
				isloc = true;
				mHandler.sendEmptyMessage(START_STAYWARN);
				isFirstLoc = false;
			}
		}
	}

	/* GPS判断 */
	public static final boolean isOPen(final Context context) {
		// The result is the GPS provider's enabled flag alone.
		final LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// 通过GPS卫星定位，定位级别可以精确到街（通过24颗卫星定位，在室外和空旷的地方定位准确、速度快）
		boolean gps = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// 通过WLAN或移动网络(3G/2G)确定的位置（也称作AGPS，辅助GPS定位。主要用于在室内或遮盖物（建筑群或茂密的深林等）密集的地方定位）
		boolean network = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return gps;
	}

	/** user登陆读取请求数据 */
	class UserLoginTask extends AsyncTask<String, String, String> {
		/**
		 * Runs on a background thread. It posts the login JSON as jdata to Constant.Url and reads
		 * RTN from the APIS_F_LOGIN array. If that succeeds, it posts the alarm report with
		 * coordinates and, when the reply is exactly 34 characters long, stores the record id and
		 * schedules location reports and the call. Every failure sends LOGIN_ERROR.
		 */
		@Override
		protected String doInBackground(String... params) {
			CommonUtils.log(mLog, "TestActivity---->登陆！>>>>>>>>>");
			// An empty user name fails the login at once.
			if (userNameStr.length() > 0) {
				// 将用户名密码传到服务器确认，最后返回值
				jsonObject = new JSONObject();
				try {
					// 用户输入手机号
					jsonObject.put("username", userNameStr);
					// 用户输入密码
					jsonObject.put("password", passwordStr);
					// 核心代码，调用dictDataName参数实现方法 APIS_F_LOGIN为方法名称
					// ?UName*:string，APIS_F_LOGIN为方法的key，?、*、:string在此用不到，但是要保持格式
					jsonObject.put("dictDataName", "APIS_F_LOGIN");
					jsonObject.put("APIS_F_LOGIN.parameter", "?username*");
					jsonString = jsonObject.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// 参数就传一个需要的dictDataName的值，这里传一个jdata的jsonObject对象
				List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
				httpParams.add(new BasicNameValuePair("jdata", jsonString));
				// 利用WebPostRequest类里自定义的方法提交请求，传递一个jdata的json值
				result = WebPostRequest.sendPostRequest(Constant.Url,
						httpParams);
				if (result != null) {
					CommonUtils.log(mLog, "TestActivity---->登录结果:>" + result);
					try {
						// 将返回来的json字符串取取出关键值
						obj = new JSONObject(result);
						// 取关键值的过程--开始
						resultmsg = obj.getJSONArray("APIS_F_LOGIN");
						for (int i = 0; i < resultmsg.length(); i++) {
							JSONObject temp = (JSONObject) resultmsg.get(i);
							PWCode = temp.getString("RTN");
						}
						// 取关键值--结束
						if (PWCode != null && PWCode.length() > 1) {
							CommonUtils.log(mLog, "TestActivity---->登录成功!");
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (!isCloseAct) {
									}
								}
							});
							/* 登陆成功->报警开始界面 */
							httpParams.clear();
							httpParams.add(new BasicNameValuePair("userId", AlarmMsg.userid));
							// Coordinates come from this activity's own fix if there is one,
							// otherwise from the application's last location, otherwise empty
							// strings are sent.
							if (isloc) {
								httpParams.add(new BasicNameValuePair("latitude",locmsg.getLatitude()));
								httpParams.add(new BasicNameValuePair("longitude",locmsg.getLontitude()));
							} else {
								SysApplication sysApplication = (SysApplication) SeekHelpAct.this.getApplication();
								BDLocation bdLocation = sysApplication.getLocationUtil()
										.getBdLocation();
								if(bdLocation !=null){
									httpParams.add(new BasicNameValuePair("latitude", String.valueOf(bdLocation.getLatitude())));
									httpParams.add(new BasicNameValuePair("longitude", String.valueOf(bdLocation.getLongitude())));
								}else{
									httpParams.add(new BasicNameValuePair("latitude", ""));
									httpParams.add(new BasicNameValuePair("longitude", ""));
									Log.e(TAG,"登录上传报警信息：>>>>latitude空！");
								}
							}
							httpParams.add(new BasicNameValuePair("nType", "002"));
							httpParams.add(new BasicNameValuePair("warmType","001"));
							httpParams.add(new BasicNameValuePair("warmDescribe", "123"));
							httpParams.add(new BasicNameValuePair("warmState","002"));
							String alarmResult = WebPostRequest.sendPostRequest(
									Constant.AlarmUrl, httpParams);
							result = alarmResult;
							Log.i(TAG, Constant.AlarmUrl);
							// Only a reply of exactly 34 characters is accepted. Its text without
							// quotes becomes warmRecordIdStr, and anything else ends in
							// LOGIN_ERROR.
							if (alarmResult != null
									&& alarmResult.length() == 34) {
								warmRecordIdStr = alarmResult.replace("\"", "");
								Log.i(TAG, warmRecordIdStr);
								resultHandler.obtainMessage(0, alarmResult).sendToTarget();
								hasGetWarmRecordId = true;
								// The first location report follows after 5 s and then one every
								// 10 s, until the session closes.
								runnable_latlon = new Runnable() {

									@Override
									public void run() {
										if (!isCloseAct) {
											conn_staywarn();
											handler_latlon.postDelayed(this, 10000);
										}
									}
								};
								// control_off may set handler_latlon to null on another thread, so
								// the value is read once into a local copy and checked before use.
								Handler latlonHandler = handler_latlon;
								if (latlonHandler != null) {
									latlonHandler.postDelayed(runnable_latlon, 5000);
								}
								// The call starts 500 ms after the report, and only if no call
								// thread has been started yet.
								runnable_delay_call = new Runnable() {
									@Override
									public void run() {
										if (!has_conn_phonecall && !isCloseAct) {
											conn_phonecall();
										}
									}
								};
								Handler delayCallHandler = handler_delay_call;
								if (delayCallHandler != null) {
									delayCallHandler.postDelayed(runnable_delay_call, 500);
								}
								/* 值守模式：与服务器连通成功可以发起通信了 */
								hasStart_login = true;
							} else {
								CommonUtils.log(mLog, "TestActivity---->登录失败!!");
								mHandler.sendEmptyMessage(LOGIN_ERROR);
							}
							conn_relogin = 0;
						} else {
							/* 密码错误 */
							CommonUtils.log(mLog, "TestActivity---->登录失败!!");
							mHandler.sendEmptyMessage(LOGIN_ERROR);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						CommonUtils.log(mLog, "TestActivity---->登录失败!!");
						mHandler.sendEmptyMessage(LOGIN_ERROR);
					}
				} else {
					CommonUtils.log(mLog, "TestActivity---->登录失败!!");
					mHandler.sendEmptyMessage(LOGIN_ERROR);
				}
			} else {
				Log.i(TAG, "用户名密码是空的");
				CommonUtils.log(mLog, "TestActivity---->用户名密码是空的");
				mHandler.sendEmptyMessage(LOGIN_ERROR);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.e(TAG, "UserLoginTask onCancelled");
		}
	}

	/** 读取返回端口数 */
	String loginresult;
	/**
	 * Holds the APIS_F_LOGIN array from the latest login reply.
	 */
	JSONArray resultmsg;
	/**
	 * Host part of the address line fetched by RequestHostIPTask.
	 */
	String str_http;

	/**
	 * Fetches the production server addresses in the background and sends HADGETIP whatever the
	 * outcome.
	 */
	class RequestHostIPTask extends AsyncTask<String, String, String> {
		/**
		 * GETs an address line of the form "host,videoPort,voicePort" from the address returned by
		 * WebPostRequest.at. The line is split at its first and last comma and written into the
		 * shared address statics. A missing result or any exception, including a bad port number,
		 * falls back to fixed default addresses.
		 */
		@Override
		protected String doInBackground(String... params) {
			try {
				String serverURL = WebPostRequest.at("http://alarm-host.example:2222/warm-resource.html");
				HttpGet httpRequest = new HttpGet(serverURL);
				HttpParams httpParams = new BasicHttpParams();
				// Allows 10 s to connect and 15 s between bytes while reading.
				int timeoutConnection = 10*1000;
				int timeoutSocket = 15*1000;
				HttpConnectionParams.setConnectionTimeout(httpParams,timeoutConnection);
				HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
				httpRequest.setParams(httpParams);
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(httpRequest);
				// Any status other than 200 leaves result holding whatever value it had before.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// 获取相应的数据
					result = EntityUtils.toString(httpResponse.getEntity());
				}
				if (result != null) {
					Log.i("conn_getip", "网络正常----获取到的ip那些是" + result);
					int lengthb = result.length();
					// For example, "h,6000,6001" gives host "h", video port 6000 and voice port
					// 6001; the HTTP base becomes "h:8180".
					int i = result.indexOf(",");
					int j = result.lastIndexOf(",");
					// 服务器IP
					str_http = result.substring(0, i);
					// TCP音视频服务器访问端口
					String str_video_port = result.substring(i + 1, j);
					// TCP语音服务器访问端口
					String str_voice_port = result.substring(j + 1, lengthb);
					/** Application全局服务器地址变量 **/
					AlarmMsg.str_net_http =  str_http + ":8180";
					AlarmMsg.str_net_tcp =  str_http;
					// A port that is not a number throws here and is handled by the fallback in
					// catch.
					AlarmMsg.tcp_video_port = Integer.parseInt(str_video_port);
					AlarmMsg.tcp_voice_port = Integer.parseInt(str_voice_port);
					/** 全局Constants类的服务器地址变量 **/
					Constants.SERVER_IP = AlarmMsg.str_net_tcp;
					Constants.SERVER_PORT = Integer.parseInt(str_video_port);
					Constants.SERVER_VOEPORT = Integer.parseInt(str_voice_port);
					/** 全局Constant类的访问地址变量 **/
					Constant.baseurl = str_http + ":8180";
					Constant.Url = "http://"
							+ Constant.baseurl
							+ "/alarmsvc/jf/app/loadData/loadDictDataSql";
					Constant.AlarmUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/report";
					Constant.AlarmDetailUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/reportDetail";
					Constant.AlarmExitUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/leaveWarm";
					/** TCP语音服务器被访问端口 **/
					RTP_PORT = Constants.SERVER_VOEPORT;
					/** TCP音视频服务器ip地址 **/
					ip = Constants.SERVER_IP;
					mHandler.sendEmptyMessage(HADGETIP);
				} else {

					// No result, so the fixed default addresses are used.
					Log.i("conn_getip", "网络正常----没有获取到结果");
					/** Application全局服务器地址变量 **/
					AlarmMsg.str_net_http =  "203.0.113.30:8180";
					AlarmMsg.str_net_tcp =  "203.0.113.30";
					AlarmMsg.tcp_video_port = 4402;
					AlarmMsg.tcp_voice_port = 4401;
					/** 全局Constants类的服务器地址变量 **/
					Constants.SERVER_IP = AlarmMsg.str_net_tcp;
					Constants.SERVER_PORT = 4402;
					Constants.SERVER_VOEPORT = 4401;
					/** 全局Constant类的访问地址变量 **/
					Constant.baseurl = AlarmMsg.str_net_http;
					Constant.Url = "http://"
							+ Constant.baseurl
							+ "/alarmsvc/jf/app/loadData/loadDictDataSql";
					Constant.AlarmUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/report";
					Constant.AlarmDetailUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/reportDetail";
					Constant.AlarmExitUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/leaveWarm";
					/** TCP语音服务器被访问端口 **/
					RTP_PORT = Constants.SERVER_VOEPORT;
					/** TCP音视频服务器ip地址 **/
					ip = Constants.SERVER_IP;
					mHandler.sendEmptyMessage(HADGETIP);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("conn_getip", "网络正常----没有获取到结果");
				/** Application全局服务器地址变量 **/
				AlarmMsg.str_net_http =  "203.0.113.30:8180";
				AlarmMsg.str_net_tcp =  "203.0.113.30";
				AlarmMsg.tcp_video_port = 4402;
				AlarmMsg.tcp_voice_port = 4401;
				/** 全局Constants类的服务器地址变量 **/
				Constants.SERVER_IP = AlarmMsg.str_net_tcp;
				Constants.SERVER_PORT = 4402;
				Constants.SERVER_VOEPORT = 4401;
				/** 全局Constant类的访问地址变量 **/
				Constant.baseurl = AlarmMsg.str_net_http;
				Constant.Url = "http://"
						+ Constant.baseurl
						+ "/alarmsvc/jf/app/loadData/loadDictDataSql";
				Constant.AlarmUrl = "http://" + Constant.baseurl
						+ "/alarmsvc/jf/warmrecord/report";
				Constant.AlarmDetailUrl = "http://" + Constant.baseurl
						+ "/alarmsvc/jf/warmrecord/reportDetail";
				Constant.AlarmExitUrl = "http://" + Constant.baseurl
						+ "/alarmsvc/jf/warmrecord/leaveWarm";
				/** TCP语音服务器被访问端口 **/
				RTP_PORT = Constants.SERVER_VOEPORT;
				/** TCP音视频服务器ip地址 **/
				ip = Constants.SERVER_IP;
				mHandler.sendEmptyMessage(HADGETIP);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.e(TAG, "RequestHostIPTask onCancelled");
		}
	}

	/*定时给服务器发送GPS位置*/
	class StayWarnTask extends AsyncTask<String, String, String> {
		/**
		 * Posts userId, coordinates (chosen in the same order as at login) and warmRecordId to
		 * AlarmDetailUrl. A non-null reply goes to resultHandler.
		 */
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			httpParams.add(new BasicNameValuePair("userId", AlarmMsg.userid));
			if (isloc) {
				httpParams.add(new BasicNameValuePair("latitude",locmsg.getLatitude()));
				httpParams.add(new BasicNameValuePair("longitude",locmsg.getLontitude()));
			} else {
				SysApplication sysApplication = (SysApplication) SeekHelpAct.this.getApplication();
				BDLocation bdLocation = sysApplication.getLocationUtil()
						.getBdLocation();
				if(bdLocation !=null){
					httpParams.add(new BasicNameValuePair("latitude", String.valueOf(bdLocation.getLatitude())));
					httpParams.add(new BasicNameValuePair("longitude", String.valueOf(bdLocation.getLongitude())));
				}else{
					httpParams.add(new BasicNameValuePair("latitude", ""));
					httpParams.add(new BasicNameValuePair("longitude", ""));
					Log.e(TAG,"登录上传报警信息：>>>>latitude空！");
				}
			}
			httpParams.add(new BasicNameValuePair("warmRecordId", warmRecordIdStr));
			String detailResult = WebPostRequest.sendPostRequest(Constant.AlarmDetailUrl, httpParams);
			result = detailResult;
			if (detailResult != null) {
				resultHandler.obtainMessage(0, detailResult).sendToTarget();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.e(TAG, "UserLoginTask onCancelled");
		}
	}

	/**
	 * Posts the delayed call start only while runnable_delay_call is null, so it never schedules a
	 * second one.
	 */
	public void videoAndVoice() {
		CommonUtils.log(mLog, "OnResume>>>>>>>videoAndVoice()");
		/* 在Acitivity上面显示的时候才启动视频通信和语音通信 */
		if (runnable_delay_call == null) {
			runnable_delay_call = new Runnable() {
				@Override
				public void run() {
					if (!has_conn_phonecall && !isCloseAct) {
						conn_phonecall();
					}
				}
			};
			handler_delay_call.postDelayed(runnable_delay_call, 500);
		}
	}

	/**
	 * Ends the session from any thread. It sets the closing flags, stops the timer and tasks,
	 * removes the callbacks of the three posting handlers and sets them to null, and closes the
	 * call and video streams and sockets. UI changes and stopVoe run on the main thread, and
	 * FINISH_ACT follows 2 s later.
	 */
	private void control_off() {

		has_btn_record = true;
		isCloseAct = true;
		time = 0L;
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
        }
		if (timer != null) {
			timer.cancel();
			timer = null;
        }
		if (requestHostIPTask != null
				&& requestHostIPTask.getStatus() != Status.FINISHED) {
			requestHostIPTask.cancel(true);
			// 取消任务
			requestHostIPTask = null;
		}
		if (userLoginTask != null
				&& userLoginTask.getStatus() != Status.FINISHED) {
			userLoginTask.cancel(true);
			// 取消任务
			userLoginTask = null;
		}
		if (stayWarnTask != null
				&& stayWarnTask.getStatus() != Status.FINISHED) {
			stayWarnTask.cancel(true);
			// 取消任务
			stayWarnTask = null;
		}
		// Clearing these handlers lets code that checks them for null, such as the login task,
		// skip any later posts.
		if (handler_delay_call != null) {
			handler_delay_call.removeCallbacks(runnable_delay_call);
			handler_delay_call = null;
		}
		if (handler_ping != null) {
			handler_ping.removeCallbacks(runnable_ping);
			handler_ping = null;
		}
		if (handler_latlon != null) {
			handler_latlon.removeCallbacks(runnable_latlon);
			handler_latlon = null;
		}
		// Closing the sockets makes blocked reads and writes in the call and video threads fail,
		// so those threads stop.
		try {
			if (os_call != null) {
				os_call.close();
			}
			if (socket_call != null) {
				socket_call.close();
			}
			if (os_video != null) {
				os_video.close();
			}
			if (socket_video != null) {
				socket_video.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		mHandler.removeMessages(CALL_OK);
		mHandler.removeMessages(QUEUE_UP);
		mHandler.removeMessages(START_LOGIN);

		// May be called from worker threads, so view updates and stopVoe go through the main
		// thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				/* 挂机 */
				call_state.setText("通话结束");
				btn_record.setEnabled(false);
				stopVoe();
			}
		});
		/* 联动关闭 */
		CommonUtils.log(mLog, "TestActivity---->关闭中>>>>>>>>！");
		mHandler.sendEmptyMessageDelayed(FINISH_ACT, 2000);
	}

	/**
	 * Channel id from createChannel. Most VoiceEngine calls need it, so it is only valid after
	 * startVoE.
	 */
	private int audioChannel;
	private int audioRxPort;
	private int audioTxPort;
	private String remoteIp;
	/**
	 * Returns true for every key, so none of them, back included, reaches the default handling and
	 * none can close the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i(TAG, "执行返回键");
		}
		return true;
	}

	// 录制音频RTP数据
	public void setIncomingVoeRtpDump(boolean record) {
		// Needs a running engine from startVoE. false stops the incoming RTP dump. true creates
		// the last folder level of fileName if missing and writes moblie_recive.rtp into it.
		if (!record) {
			check(voe.stopRtpDump(audioChannel,
					VoiceEngine.RtpDirections.INCOMING) == 0,
					"voe stopping Incoming rtp dump");
			CommonUtils.log(mLog, "TestActivity---->结束录制>>>>>>>接收音频");
		} else {
			String debugDirectory = fileName;
			File file = new File(debugDirectory);
			if (!file.exists()) {
				file.mkdir();
			}
			CommonUtils.log(mLog, "TestActivity---->开始录制>>>>>>>>接收音频");
			check(voe.startRtpDump(audioChannel, debugDirectory
					+ "/moblie_recive.rtp",
					VoiceEngine.RtpDirections.INCOMING) == 0,
					"voe starting Incoming rtp dump wrong！");
		}
	}

	/**
	 * Outgoing counterpart of setIncomingVoeRtpDump. It writes moblie_send.rtp into fileName and
	 * likewise needs a running engine.
	 */
	public void setOutGoingVoeRtpDump(boolean record) {
		if (!record) {
			check(voe.stopRtpDump(audioChannel,
					VoiceEngine.RtpDirections.OUTGOING) == 0,
					"voe stopping OutGoing rtp dump");
			CommonUtils.log(mLog, "TestActivity---->结束录制>>>>>>>发送音频");
		} else {
			String debugDirectory = fileName;
			File file = new File(debugDirectory);
			if (!file.exists()) {
				file.mkdir();
			}
			CommonUtils.log(mLog, "TestActivity---->开始录制>>>>>>>发送音频");
			check(voe.startRtpDump(audioChannel, debugDirectory
					+ "/moblie_send.rtp",
					VoiceEngine.RtpDirections.OUTGOING) == 0,
					"voe starting OutGoing rtp dump   wrong！");
		}
	}

	/**
	 * Empty until startVoE sets it to the timestamped folder.
	 */
	private String fileName = "";

	/**
	 * The "hh" pattern is a 12-hour clock, so a morning time and the matching afternoon time give
	 * the same folder name on one day.
	 */
	private String getSaveDirectory() {
		return Environment.getExternalStorageDirectory().toString()
				+ "/AjbDoorBell/"
				+ new SimpleDateFormat("yyyy-MM-dd hh-mm-ss").format(new Date());
	}
}
