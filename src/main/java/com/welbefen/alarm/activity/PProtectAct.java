/*
 * Runs a personal alarm session on one screen, from login to shutdown. On start it picks the
 * server settings, either fixed values for the test and experience environments or a fetched
 * "address,videoPort,voicePort" reply for the formal one. It then logs in, reports an alarm to get
 * a record id, uploads the location every 10 seconds and opens a TCP call socket. Messages on that
 * socket drive the rest: one value becomes the voice SSRC and starts a 5 second ping, another
 * starts the video socket, the call timer and the voice engine, and another ends everything.
 * Background threads and tasks report back through mHandler, and control_off is the single
 * shutdown path. It tears down timers, tasks, sockets and audio, then finishes the activity two
 * seconds later.
 */
package com.welbefen.alarm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.alarm.listener.ShakeListener;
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
import com.baidu.location.LocationClientOption.LocationMode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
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

@SuppressLint("NewApi")
public class PProtectAct extends Activity implements SurfaceHolder.Callback,
		ShakeListener.OnShakeListener {
	private static final String TAG = "TestActivity";
	private static final String LOG_DIR = "PersonalAlarm";
	private SurfaceView sv_preview = null;
	private Camera mCamera = null;
	private String phoneNumber = null;
	private byte[] phoneNum = null;
	/**
	 * Message codes for mHandler. Background threads and tasks send these so that UI and lifecycle
	 * work runs on the main thread.
	 */
	private static final int QUEUE_UP = 7;
	private static final int CALL_OK = 8;
	private static final int START_LOGIN = 11;
	private static final int FINISH_ACT = 12;
	private static final int CONTROL_OFF = 16;
	private static final int HADGETIP = 17;
	private static final int START_STAYWARN = 18;
	private static final int LOGIN_ERROR = 19;
	/**
	 * Static and overwritten each time server settings are applied. startVoE uses it as the remote
	 * RTP port for outgoing voice.
	 */
	private static int RTP_PORT = Constants.SERVER_VOEPORT;
	private H264Encoder encoder;
	private DataInputStream inputStream_call;
	private OutputStream os_call;
	private Socket socket_call;
	private OutputStream os_video;
	private Socket socket_video;
	private int pRate;
	/**
	 * Static, so the last chosen facing carries over to any later instance. openCamera matches it
	 * against CameraInfo.facing.
	 */
	private static int cameraType;
	/**
	 * True while a preview is running, so surfaceChanged knows to stop it before restarting with
	 * the new holder.
	 */
	private boolean isPreviewing;
	private VoiceEngine voe = null;
	private String remoteIp;
	private int audioRxPort;
	private int audioTxPort;
	private int audioChannel;
	private BroadcastReceiver headsetListener = null;
	private boolean headsetPluggedIn = false;
	private boolean speakerEnabled;
	private static final int volumeLevel = 204;
	private static final String LOG_TAG = "WEBRTC-CHECK";
	/**
	 * Set in onCreate so other code can reach the running screen statically.
	 */
	public static PProtectAct instance = null;
	private NativeWebRtcContextRegistry contextRegistry = null;
	TextView cur_phone;
	String str_http;
	LinearLayout tipmsg;
	LinearLayout content;
	LinearLayout title_layout;
	private static TextView btn_record;
	TextView title;
	LinearLayout timeRecordLinearLayout;
	/**
	 * Remote voice address, refreshed together with RTP_PORT whenever server settings are applied.
	 */
	private String ip = Constants.SERVER_IP;
	TextView chronometer;

	TextView exit;
	boolean hasStart_login = false;

	private LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;
	private LocationClientOption.LocationMode tempMode = LocationMode.Hight_Accuracy;
	private String tempcoor = "";
	/**
	 * Static holder of the latest location fix. It is replaced on every callback from
	 * MyLocationListener.
	 */
	public static LocMsg locmsg;
	private boolean isloc = false;

	String ok = "1";
	String hasno = "0";
	String hasnologin = "0";
	String errorpsw = "-1";
	/**
	 * Alarm record id with its quotes stripped, filled after a successful report. Every later
	 * detail and exit upload sends it.
	 */
	String warmRecordIdStr = "";

	String userNameStr;
	String passwordStr;
	String result;
	String loginresult;
	String USERCode;
	String USERID;
	PowerManager pm;
	JSONObject jsonObject;
	String jsonString;
	boolean isExitBtn = false;
	Handler handler_latlon = new Handler();
	Runnable runnable_latlon;

	Handler handler_delay_call = new Handler();
	Runnable runnable_delay_call;

	/**
	 * True while the tip and title bars are shown and the video label is hidden. The two click
	 * handlers in onCreate flip it.
	 */
	boolean isHide = true;
	TextView isVisibilityView;
	private TextView video_lay;
	JSONObject obj;
	JSONArray resultmsg;
	private TextView tv_closeCamera;

	private boolean isFrontCamera = false;
	/**
	 * Shutdown flag set by control_off and onDestroy. Most scheduled work checks it so nothing new
	 * starts after closing begins.
	 */
	boolean isCloseAct = false;
	boolean isFirstLoc = true;
	/**
	 * Guards that keep the call, video and ping loops from starting twice when the server repeats
	 * a message.
	 */
	boolean has_conn_phonecall = false;
	boolean has_conn_videocall = false;
	boolean has_conn_ping = false;
	boolean hasGetWarmRecordId = false;
	boolean has_btn_record = false;
	int conn_relogin = 0;

	String PWCode;
	boolean hasCallOk = false;
	TextView call_state;
	TextView ssrc_value;
	TextView state_logo;
	private TextView tv_selector;
	int curr_ssrc;

	/**
	 * True while video is being sent, so a click on tv_closeCamera alternates between stopping and
	 * restarting it.
	 */
	boolean isClickCloseCamera = true;

	private Vibrator mVibrator;
	private ShakeListener mShakeListener = null;

	private TimerTask timerTask = null;

	private Timer timer = null;
	/**
	 * Seconds elapsed since the call connected, advanced once per tick by the CALL_OK timer task.
	 */
	private long time = 0;
	long sec = 0;
	String min;
	String hour;
	// 将字符串转为时间戳
	protected long convertStrTimeToLong(String strTime) {

		// Parses "mm:ss" or "hh:mm:ss" into milliseconds. For example "01:30" gives 60000 + 30000
		// = 90000. Any other number of fields leaves 0.
		long longTime = 0L;

		String[] timeArry = strTime.split(":");

		if (timeArry.length == 2) {
			longTime = Integer.parseInt(timeArry[0]) * 1000 * 60
					+ Integer.parseInt(timeArry[1]) * 1000;
		} else if (timeArry.length == 3) {
			longTime = Integer.parseInt(timeArry[0]) * 1000 * 60 * 60
					+ Integer.parseInt(timeArry[1]) * 1000 * 60
					+ Integer.parseInt(timeArry[2]) * 1000;

		}

		// Returns the elapsedRealtime moment that lies that far in the past, i.e. a base from
		// which the given duration has already elapsed.
		return SystemClock.elapsedRealtime() - longTime;
	}

	/**
	 * Runs on the main looper and turns the codes sent from worker threads into UI updates and the
	 * next connection step.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Chooses the server settings by environment. The test and experience branches assign
			// fixed ports at once and go straight to login. If the environment is none of the
			// three, no login starts.
			case START_LOGIN:
				if ("test".equals(AlarmMsg.environment)) {
					AlarmMsg.str_net_http = "";
					AlarmMsg.str_net_tcp = "";
					AlarmMsg.tcp_video_port = 4402;
					AlarmMsg.tcp_voice_port = 4401;
					Constants.SERVER_IP = AlarmMsg.str_net_tcp;
					Constants.SERVER_PORT = 4402;
					Constants.SERVER_VOEPORT = 4401;

					Constant.baseurl = AlarmMsg.str_net_http;
					Constant.Url = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/app/loadData/loadDictDataSql";
					Constant.AlarmUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/report";
					Constant.AlarmDetailUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/reportDetail";
					Constant.AlarmExitUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/leaveWarm";

					RTP_PORT = Constants.SERVER_VOEPORT;
					ip = Constants.SERVER_IP;
					mHandler.sendEmptyMessage(HADGETIP);
				} else if ("experience".equals(AlarmMsg.environment)) {
					AlarmMsg.str_net_http = "";
					AlarmMsg.str_net_tcp = "";
					AlarmMsg.tcp_video_port = 4412;
					AlarmMsg.tcp_voice_port = 4411;
					Constants.SERVER_IP = AlarmMsg.str_net_tcp;
					Constants.SERVER_PORT = 4412;
					Constants.SERVER_VOEPORT = 4411;

					Constant.baseurl = AlarmMsg.str_net_http;
					Constant.Url = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/app/loadData/loadDictDataSql";
					Constant.AlarmUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/report";
					Constant.AlarmDetailUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/reportDetail";
					Constant.AlarmExitUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/leaveWarm";

					RTP_PORT = Constants.SERVER_VOEPORT;
					ip = Constants.SERVER_IP;
					mHandler.sendEmptyMessage(HADGETIP);
				} else if ("formal".equals(AlarmMsg.environment)) {
					// The formal environment fetches its settings over HTTP, and RequestHostIPTask
					// later sends HADGETIP itself.
					conn_getip();
				}
				break;
			// The server put the call in a queue, so shaking stays disabled until CALL_OK arrives.
			case QUEUE_UP:
				if (!isCloseAct) {
					call_state.setText("");
					hasCallOk = false;
				}
				System.out.println("");
				break;
			// The call is connected: shaking is allowed, the elapsed-time row appears and the call
			// timer starts counting.
			case CALL_OK:
				if (!isCloseAct) {
					call_state.setText("");
					state_logo.setBackgroundResource(R.drawable.shake);
					hasCallOk = true;
				}
				System.out.println("");
				timeRecordLinearLayout.setVisibility(View.VISIBLE);

				// Cancels any earlier timer first, so a repeated CALL_OK never leaves two tasks
				// advancing time.
				if (timerTask != null) {
					timerTask.cancel();
					timerTask = null;
				}
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				timerTask = new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() { // UI thread
							@Override
							public void run() {
								// The TimerTask runs on the Timer thread, and the counter and text
								// change inside runOnUiThread so views are only touched on the
								// main thread.
								time++;
								if (time < 60) {
									if (time < 10) {
										chronometer.setText("00:00:0" + time);
									} else {
										chronometer.setText("00:00:" + time);
									}

								} else if (time >= 60 && time < 3600) {

									// Minutes are padded to two digits by string length. For time
									// = 75, 75/60 = 1 gives "01" and sec = 75 - 60 = 15, shown as
									// "00:01:15".
									min = (time / 60 + "").length() == 2 ? time
											/ 60 + "" : "0" + time / 60;
									sec = time - Integer.parseInt(min) * 60;
									if (sec < 10) {
										chronometer.setText("00:" + min + ":0"
												+ sec);
									} else {
										chronometer.setText("00:" + min + ":"
												+ sec);
									}
								} else if (time >= 3600 && time < 86400) {
									// For time = 3725, hour = "01", minutes (3725 - 3600) / 60 = 2
									// give "02" and sec = 5, shown as "01:02:05". From 86400
									// seconds on, no branch matches and the text stops changing.
									hour = (time / 3600 + "").length() == 2 ? time
											/ 3600 + ""
											: "0" + time / 3600;
									min = ((time - Integer.parseInt(hour)
											* 3600) / 60 + "").length() == 2 ? (time - Integer
											.parseInt(hour) * 3600) / 60 + ""
											: "0"
													+ (time - Integer
															.parseInt(hour) * 3600)
													/ 60;
									sec = time - Integer.parseInt(hour) * 3600
											- Integer.parseInt(min) * 60;
									if (sec < 10) {
										chronometer.setText(hour + ":" + min
												+ ":0" + sec);
									} else {
										chronometer.setText(hour + ":" + min
												+ ":" + sec);
									}
								}
							}
						});
					}
				};
				timer = new Timer();
				// Schedules the first tick with no delay and then one per second.
				timer.schedule(timerTask, 0, 1000);

				// Voice starts only now, because it needs curr_ssrc, which arrives earlier on the
				// call socket.
				if (!isCloseAct) {
					startVoE();
				}
				break;

			// Final step of shutdown, sent by control_off with a 2 second delay. It closes both
			// sockets and their streams, and the finally block clears the fields even if a close
			// throws.
			case FINISH_ACT:
				try {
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
					// This handler runs on the main thread, so this joins the current thread. That
					// call returns only after the 500 ms timeout, and the effect is a short pause
					// before finish().
					PProtectAct.this.getMainLooper().getThread().join(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				finish();
				break;
			// The server hung up the call.
			case CONTROL_OFF:
				Toast.makeText(PProtectAct.this, "", Toast.LENGTH_SHORT)
						.show();
				control_off();
				break;
			// Server settings are now in place, so login can begin.
			case HADGETIP:
				if (!isCloseAct)
					connser_login();
				break;
			// The first location fix has arrived, so it is uploaded once right away.
			case START_STAYWARN:
				if (!isCloseAct)
					conn_staywarn();
				break;
			// Reached from every failure path in UserLoginTask. It logs, shows a toast and shuts
			// the session down.
			case LOGIN_ERROR:
				CommonUtils.log(mLog, "");
				ToastUtil.show(getApplicationContext(),
						"");
				control_off();
				break;

			}
		}
	};

	private String fileName = "";
	/**
	 * Chosen preview size code. It starts as QVGA and keeps its last value when no listed preview
	 * size matches.
	 */
	private int previeSize = 1;
	private final int QVGA = 1;
	private final int CIF = 2;
	private ConnectionLog mLog = null;

	/**
	 * Only used briefly in startVoE to find a free local UDP port.
	 */
	private DatagramSocket ds = null;
	/**
	 * Receives server replies from the detail, report and exit uploads on the main thread. Quotes
	 * are stripped before comparing against "success" and "failed".
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String result = (String) msg.obj;
			Log.e(TAG, "" + result);
			if (result.length() > 10) {
				Log.e(TAG, "");
			} else if ("400".equals(result)) {
				Log.e(TAG, "");
			} else if ("401".equals(result)) {
				Log.e(TAG, "报警记录不存在");
			} else if ("300".equals(result)) {
				Log.e(TAG, "");
			} else if ("500".equals(result)) {
				Log.e(TAG, "");
			}

			// A "success" reply ends the session only when isExitBtn is set.
			if ("success".equals(result.replace("\"", ""))) {
				Log.e(TAG, "退出报警成功");
				if (isExitBtn) {
					control_off();
				}
			} else if ("failed".equals(result.replace("\"", ""))) {
				Log.e(TAG, "退出报警失败");
			}

		};
	};

	/**
	 * Sets up the full-screen, screen-on layout, the shake listener, the log file and the user
	 * name. It then encodes the phone number, checks GPS and network, starts location updates and
	 * finally sends START_LOGIN, which begins the whole connection chain.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 保持屏幕常亮
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_pprotect);

		instance = this;

		mVibrator = (Vibrator) getApplication().getSystemService(
				VIBRATOR_SERVICE);

		// The shake listener calls onShake, which only acts once the call is connected.
		mShakeListener = new ShakeListener(this);
		mShakeListener.setOnShakeListener(this);

		timeRecordLinearLayout = (LinearLayout) findViewById(R.id.timeRecordLinearLayout);
		// Hidden until CALL_OK starts the elapsed-time counter.
		timeRecordLinearLayout.setVisibility(View.INVISIBLE);

		tv_closeCamera = (TextView) findViewById(R.id.tv_closeCamera);
		// The flag flips only when the stop or start call completes without throwing, so a failed
		// attempt can be retried with the same click.
		tv_closeCamera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isClickCloseCamera) {
					try {
						stopSendVideo();
						isClickCloseCamera = false;
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					try {
						startSendVideo();
						isClickCloseCamera = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		state_logo = (TextView) findViewById(R.id.state_logo);

		// The log file opens only when saving logs is enabled. mLog then stays null, and IO errors
		// here are ignored.
		try {
			CommonUtils.createDebugDirectory();
			final File f = new File(Environment.getExternalStorageDirectory()
					.toString() + "/AjbDoorBell/logs/alarm-log");

			if (!f.exists()) {
				f.createNewFile();
			}
			if (Constants.is_Enable_SaveLogFile) {
				mLog = new ConnectionLog(f.getPath());
				CommonUtils.log(mLog, "TestActivity---->Opened log at "
						+ mLog.getPath());
			}

		} catch (IOException e) {
		}
		// A name already stored in AlarmMsg takes precedence over the launching intent. The result
		// also becomes AlarmMsg.userid for every upload.
		if (AlarmMsg.username != null) {
			userNameStr = AlarmMsg.username;
		} else {
			userNameStr = getIntent().getStringExtra("username");
		}

		passwordStr = AlarmMsg.password;
		AlarmMsg.userid = userNameStr;
		// Registers this context with the native voice layer before any VoiceEngine is created.
		// stopVoe unregisters it.
		contextRegistry = new NativeWebRtcContextRegistry();
		contextRegistry.register(this);

		title = (TextView) findViewById(R.id.title);
		title.setText("社区值守中心");
		cur_phone = (TextView) findViewById(R.id.cur_phone);
		tipmsg = (LinearLayout) findViewById(R.id.tipmsg);
		content = (LinearLayout) findViewById(R.id.content);
		title_layout = (LinearLayout) findViewById(R.id.title_layout);
		btn_record = (TextView) findViewById(R.id.btn_record);
		// The hang-up button ends the whole session.
		btn_record.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				control_off();
			}
		});

		tv_selector = (TextView) findViewById(R.id.tv_selector);
		// Switches between front and back cameras. The old camera is released first, because
		// openCamera only opens one when mCamera is null.
		tv_selector.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (mCamera != null) {
					mCamera.setPreviewCallback(null);
					mCamera.stopPreview();
					isPreviewing = false;
					closeCamera();
				}
				// Without an encoder there is nothing to attach the new camera to, so the session
				// ends instead.
				if (encoder == null) {
					control_off();
				} else {
					if (!isFrontCamera) {
						setCameraType(CameraInfo.CAMERA_FACING_FRONT);// 开启前摄像头
						openCamera();
						if (mCamera == null) {
							return;
						}
						// The shared encoder gets a rotation per facing, 270 for front and 90 for
						// back, because it is built once with the first preview size.
						encoder.setRotate(270);
						mCamera.setPreviewCallback(encoder);
						try {
							mCamera.setPreviewDisplay(mHolder);
						} catch (Exception e) {
						}
						mCamera.startPreview();
						isPreviewing = true;
						isFrontCamera = true;
					} else {
						setCameraType(CameraInfo.CAMERA_FACING_BACK);// 开启后摄像头
						openCamera();
						if (mCamera == null) {
							return;
						}
						encoder.setRotate(90);
						mCamera.setPreviewCallback(encoder);
						try {
							mCamera.setPreviewDisplay(mHolder);
						} catch (Exception e) {
						}
						mCamera.startPreview();
						isPreviewing = true;
						isFrontCamera = false;
					}
				}
			}
		});

		// This activity receives surface callbacks, and surfaceChanged is where the preview first
		// starts.
		sv_preview = (SurfaceView) findViewById(R.id.camera_preview);
		SurfaceHolder holder = sv_preview.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		phoneNumber = userNameStr;
		Log.i(TAG, "当前手机号码" + phoneNumber);

		// Each of the first 11 characters must be a digit, and it becomes its numeric value, so
		// '7' becomes byte 7. Five zero bytes pad the result to 16. A shorter string makes charAt
		// throw, and a non-digit makes parseByte throw, so onCreate fails in either case.
		byte[] b = {
				Byte.parseByte(phoneNumber.charAt(0) + ""),
				Byte.parseByte(phoneNumber.charAt(1) + ""),
				Byte.parseByte(phoneNumber.charAt(2) + ""),
				Byte.parseByte(phoneNumber.charAt(3) + ""),
				Byte.parseByte(phoneNumber.charAt(4) + ""),
				Byte.parseByte(phoneNumber.charAt(5) + ""),
				Byte.parseByte(phoneNumber.charAt(6) + ""),
				Byte.parseByte(phoneNumber.charAt(7) + ""),
				Byte.parseByte(phoneNumber.charAt(8) + ""),
				Byte.parseByte(phoneNumber.charAt(9) + ""),
				Byte.parseByte(phoneNumber.charAt(10) + ""), 0, 0, 0, 0, 0 };
		phoneNum = b;

		call_state = (TextView) findViewById(R.id.call_state);
		ssrc_value = (TextView) findViewById(R.id.ssrc_value);

		call_state.setText("正在呼叫……");

		// With GPS off but network up, only a warning is shown. Any case with no network shuts the
		// session down at once.
		NetState.checknet(this);
		if (isOPen(this) == false) {
			if (!"close".equals(Constant.currnet)) {
				Log.i(TAG, "提示：请打开GPS");
				Toast toast = Toast.makeText(PProtectAct.this,
						"提示：请打开GPS", Toast.LENGTH_LONG);
				toast.show();
			} else {
				Toast toast = Toast.makeText(PProtectAct.this,
						"提示：请打开网络和GPS", Toast.LENGTH_LONG);
				toast.show();
				control_off();
			}
		} else {
			if ("close".equals(Constant.currnet)) {
				Toast toast = Toast.makeText(PProtectAct.this,
						"提示：请打开网络", Toast.LENGTH_LONG);
				toast.show();
				control_off();
			}
		}

		// Locations are delivered to MyLocationListener. getLocation applies the options and
		// starts the client on a separate thread.
		mLocationClient = new LocationClient(getApplicationContext());
		// 声明LocationClient类
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);
		// 注册监听函数
		getLocation();

		chronometer = (TextView) findViewById(R.id.timeRecord);

		video_lay = (TextView) findViewById(MResource.getIdByName(
				getApplication(), "id", "video_lay"));
		isVisibilityView = (TextView) findViewById(MResource.getIdByName(
				getApplication(), "id", "isVisibilityView"));
		// Shows the video label and hides the tip and title bars. The click on content below
		// reverses this.
		isVisibilityView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (isHide) {
					video_lay.setVisibility(View.VISIBLE);
					tipmsg.setVisibility(View.GONE);
					title_layout.setVisibility(View.GONE);
					isHide = false;
				}
			}

		});

		content.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!isHide) {
					video_lay.setVisibility(View.GONE);
					tipmsg.setVisibility(View.VISIBLE);
					title_layout.setVisibility(View.VISIBLE);
					isHide = true;
				}
			}

		});
		// Starts the chain START_LOGIN, then settings, then HADGETIP, then login, then alarm
		// report, then call socket.
		mHandler.sendEmptyMessage(START_LOGIN);

	}

	/**
	 * Reopens the camera with the remembered facing, because surfaceDestroyed released it when the
	 * screen went away.
	 */
	@Override
	protected void onResume() {
		if (isFrontCamera) {
			setCameraType(CameraInfo.CAMERA_FACING_FRONT);
		} else {
			setCameraType(CameraInfo.CAMERA_FACING_BACK);
		}
		openCamera();

		// After a successful login, coming back may schedule the call again through videoAndVoice.
		if (hasStart_login) {
			videoAndVoice();
		}

		if (contextRegistry == null) {
			contextRegistry = new NativeWebRtcContextRegistry();
			contextRegistry.register(this);
		}

		// Drops the receiver from a previous resume so the same activity never has two registered
		// at once.
		if (headsetListener != null) {
			unregisterReceiver(headsetListener);
		}

		IntentFilter receiverFilter = new IntentFilter(
				Intent.ACTION_HEADSET_PLUG);
		headsetListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A state extra of 1 means a headset is plugged in, which turns off the
				// loudspeaker in updateAudioOutput.
				if (intent.getAction().compareTo(Intent.ACTION_HEADSET_PLUG) == 0) {
					headsetPluggedIn = intent.getIntExtra("state", 0) == 1;
					updateAudioOutput();
				}
			}
		};
		registerReceiver(headsetListener, receiverFilter);

		super.onResume();

	}

	/*****************************************************************/
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {
		// Restarts the preview on the new holder with the encoder as the frame callback, so every
		// NV21 preview frame is passed to the encoder. Nothing happens while no camera is open.
		if (null != mCamera) {
			if (isPreviewing) {
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
			}
			mCamera.setPreviewCallback(encoder);
			mHolder = holder;
			try {
				mCamera.setPreviewDisplay(mHolder);
			} catch (Exception e) {
			}
			mCamera.startPreview();
			// 改变isPreviewing的值
			isPreviewing = true;
			LogUtils.d(TAG, "surfaceChanged");
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		LogUtils.d(TAG, "surfaceCreated");
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops the callback before stopping the preview and then releases the camera, so no frame
		// reaches the encoder after release.
		if (null != mCamera) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			isPreviewing = false;
			closeCamera();
		}
		LogUtils.d(TAG, "surfaceDestroyed");
	}

	private SurfaceHolder mHolder;

	/**
	 * Only checks that the device reports a camera feature, and shows a toast when it does not.
	 */
	private boolean checkCameraHardware(Context context) {
		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			// no camera on this device
			LogUtils.e(TAG, "no Camera");
			Toast.makeText(getApplicationContext(), "该设备没有摄像头",
					Toast.LENGTH_LONG).show();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 设置摄像头参数<br>
	 * 
	 * @param type
	 *            0为后置摄像头，1为前置摄像头
	 */
	public void setCameraType(int type) {
		// The type is stored whether or not a camera exists. openCamera then finds no matching
		// index and leaves mCamera null.
		checkCameraHardware(this);
		cameraType = type;
	}

	/**
	 * Opens the first camera whose facing equals cameraType and sets its display rotation and
	 * preview size. It creates the encoder on first use, and it does nothing when a camera is
	 * already open.
	 */
	public void openCamera() {
		if (mCamera == null) {

			LogUtils.d("openCamera", "mCamera == null");

			CameraInfo cameraInfo = new CameraInfo();
			int cameraCount = Camera.getNumberOfCameras();
			for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
				Camera.getCameraInfo(camIdx, cameraInfo);
				if (cameraInfo.facing == cameraType) {
					String strCamIdx = String.valueOf(camIdx);
					LogUtils.d("Camera", strCamIdx);
					try {
						// If another app holds the camera, the open throws and the whole session
						// ends.
						mCamera = Camera.open(camIdx);
					} catch (Exception e) {
						e.printStackTrace();
						CommonUtils
								.log(mLog,
										"摄像头可能被其他应用程序占用，打开摄像头失败！");
						Toast.makeText(getApplicationContext(), "打开摄像头失败",
								Toast.LENGTH_LONG)
								.show();
						control_off();
						return;

					}

					break;
				}
			}

			// 设置手机屏幕的方向（旋转的角度）
			int rotation = this.getWindowManager().getDefaultDisplay()
					.getRotation();
			int degrees = 0;
			switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break; // Natural orientation
			case Surface.ROTATION_90:
				degrees = 90;
				break; // Landscape left
			case Surface.ROTATION_180:
				degrees = 180;
				break;// Upside down
			case Surface.ROTATION_270:
				degrees = 270;
				break;// Landscape right
			}
			LogUtils.d("openCamera", "degrees:" + degrees);

			// 计算画面应有的旋转角度
			int result;
			// A front camera is mirrored, so its angle is negated. For sensor 270 and rotation 0,
			// (270 + 0) % 360 = 270 becomes 90. For a back sensor at 90 and rotation 90, the
			// result is (90 - 90 + 360) % 360 = 0.
			if (cameraType == CameraInfo.CAMERA_FACING_FRONT) {
				result = (cameraInfo.orientation + degrees) % 360;
				result = (360 - result) % 360; // compensate the mirror
				LogUtils.d("openCamera", "FRONT result:" + result);

			} else { // back-facing
				result = (cameraInfo.orientation - degrees + 360) % 360;
				LogUtils.d("openCamera", "back result:" + result);
			}
			// No camera had the requested facing, so setup stops without an encoder change.
			if (null == mCamera) {
				return;
			}
			mCamera.setDisplayOrientation(result);

			Camera.Parameters p = mCamera.getParameters();
			// A reported rate of 0 is replaced by 20 below before it reaches the encoder.
			pRate = p.getPreviewFrameRate();
			// 设置预览画面的大小尺寸
			List<Camera.Size> pSizeList = p.getSupportedPreviewSizes();
			// 遍历
			for (int i = 0; i < pSizeList.size(); i++) {
				LogUtils.d(TAG, "Width:" + pSizeList.get(i).width + ",Height"
						+ pSizeList.get(i).height);
				int previeWidth = pSizeList.get(i).width;
				int previeHeight = pSizeList.get(i).height;
				if (previeWidth == 320 && previeHeight == 240) {
					previeSize = QVGA;
					break;
				} else if (previeWidth == 352 && previeHeight == 288) {
					previeSize = CIF;
					break;
				}
			}
			// The first listed size that is 320x240 or 352x288 wins. If neither is listed, the
			// kept code, QVGA by default, still requests 320x240.
			switch (previeSize) {
			case QVGA:
				p.setPreviewSize(320, 240);// 设置预览时的像素大小
				break;
			case CIF:
				p.setPreviewSize(352, 288);// 设置预览时的像素大小
				break;
			}
			Size currentSize = p.getPreviewSize();

			// The encoder is created only once, using the first preview size. Later camera opens
			// reuse it with whatever size they set.
			if (encoder == null) {
				encoder = new H264Encoder(currentSize.width, currentSize.height,
						2);
				if (pRate == 0) {
					pRate = 20;
				}
				encoder.setParams(true, pRate, 2, phoneNum);
			}

			// NV21 must match what the encoder expects from the preview callback.
			p.setPreviewFormat(ImageFormat.NV21);// 返回格式要配置的和编码class统一，默认是NV21
			mCamera.setParameters(p);

		} else {

			LogUtils.d("openCamera", "mCamera != null");
		}
	}

	/**
	 * Releasing and clearing mCamera is what lets the next openCamera open a camera again.
	 */
	private void closeCamera() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
			LogUtils.d(TAG, "closeCamera succeed!");
		}
	}

	/******************************************************************/

	private String getDirectory() {
		// External storage path used by createDirectory, which startVoE requires before it starts
		// listening.
		return Environment.getExternalStorageDirectory().toString()
				+ "/PersonalAlarm/" + LOG_DIR;
	}

	/**
	 * Succeeds when the directory is created or already exists as a directory. It fails if a file
	 * has that name.
	 */
	private boolean createDirectory() {
		File webrtc_dir = new File(getDirectory());
		if (!webrtc_dir.exists()) {
			return webrtc_dir.mkdirs();
		} else {
			return webrtc_dir.isDirectory();
		}
	}

	/**
	 * Only logs the message. It never throws, so the calling code always continues after a failed
	 * step.
	 */
	private void check(boolean value, String message) {
		if (!value) {
			LogUtils.e(LOG_TAG, message);
		}
	}

	/**
	 * Rebuilds the voice engine from scratch. Any earlier channel is stopped and deleted and the
	 * engine disposed before a new one is made. The channel gets its SSRC from the server, a free
	 * local receive port and a send destination, plus echo, noise and gain control, before listen,
	 * playout and send start in that order.
	 */
	public synchronized void startVoE() {
		CommonUtils.log(mLog, "TestActivity---->开始音频>>>>>startVoE()");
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
		if (voe.init() != 0) {
			CommonUtils.log(mLog,
					"TestActivity---->VoiceEngine Failed voe Init");
			Toast.makeText(this,
					"",
					2000).show();
			return;
		}

		// A negative channel id means creation failed, and setup stops before any network setup.
		audioChannel = voe.createChannel();
		if (audioChannel < 0) {
			CommonUtils.log(mLog,
					"TestActivity---->Failed voe CreateChannel");
			Toast.makeText(this,
					"",
					2000).show();
			return;
		}

		if (!CommonUtils.createDebugDirectory()) {
			CommonUtils.log(mLog,
					"TestActivity---->Unable to create debug directory.");
			check(false, "Unable to create debug directory.");
			return;
		}

		// Timestamped folder that the RTP dump methods write into.
		fileName = getSaveDirectory();

		AudioManager audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
		// Communication mode and loudspeaker are set for a two-way call. onDestroy restores normal
		// mode.
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		setSpeaker(true);

		// curr_ssrc is the value received with message 40001 on the call socket.
		voe.setLocalSSRC(audioChannel, curr_ssrc);
		CommonUtils.log(mLog, "TestActivity---->当前的ssrc是:" + curr_ssrc);
		// 设置扬声器音量
		if (voe.setSpeakerVolume(volumeLevel) != 0) {
			CommonUtils.log(mLog,
					"TestActivity---->Failed setSpeakerVolume");
		}

		// 启动AECM回声消除，AECM可以用较小的计算成本，取得比较好的回声消除效果，目前一般手机上常用
		if (voe.setAecmMode(VoiceEngine.AecmModes.SPEAKERPHONE, true) != 0) {
			CommonUtils
					.log(mLog,
							"TestActivity---->VoE set Aecm speakerphone mode failed");
		}
		setAudioCodec(getCodecIndex(""));
		try {
			// Binding port 0 lets the system pick a free UDP port. The socket is closed straight
			// away so the voice engine can bind that port as its receiver.
			ds = new DatagramSocket(0);
		} catch (SocketException e1) {
			e1.printStackTrace();
			if (ds != null) {
				ds.close();
			}
		}
		if (ds != null) {
			audioRxPort = ds.getLocalPort();
			ds.close();
		}
		// Voice goes to the same server address as the call socket, on the voice port from the
		// server settings.
		audioTxPort = RTP_PORT;
		remoteIp = ip;
		if (voe.setLocalReceiver(audioChannel, audioRxPort) != 0) {
			CommonUtils
					.log(mLog,
							"TestActivity---->VoiceEngine>>>>>>Failed setLocalReceiver");
		}

		if (voe.setSendDestination(audioChannel, audioTxPort, remoteIp) != 0) {
			CommonUtils
					.log(mLog,
							"TestActivity---->VoiceEngine>>>>>>VoE set send destination failed");
		}
		// 打开回声消除
		if (voe.setEcStatus(true, VoiceEngine.EcModes.AECM) != 0) {
			CommonUtils.log(mLog, "TestActivity---->VoiceEngine>>>>>>voe setEcStatus");
		}

		// 降低噪音
		voe.setNsStatus(true, VoiceEngine.NsModes.MODERATE_SUPPRESSION);
		// 以下函数的作用是自动调节麦克风的增益，不至于太大或太小
		VoiceEngine.AgcConfig agc_config = new VoiceEngine.AgcConfig(3, 9, true);
		if (voe.setAgcConfig(agc_config) != 0) {
			CommonUtils
					.log(mLog,
							"TestActivity---->VoiceEngine>>>>>>VoE set AGC Config failed");
		}
		if (voe.setAgcStatus(true, VoiceEngine.AgcModes.FIXED_DIGITAL) != 0) {
			CommonUtils
					.log(mLog,
							"TestActivity---->VoiceEngine>>>>>>VoE set AGC Status failed");
		}

		if (!createDirectory()) {
			check(false, "Unable to create directory.");
			return;
		}

		// Receiving starts before playout and sending, so incoming audio has a channel ready to
		// play.
		check(voe.startListen(audioChannel) == 0, "Failed StartListen");

		check(voe.startPlayout(audioChannel) == 0, "VoE start playout failed");
		check(voe.startSend(audioChannel) == 0, "VoE start send failed");

	}

	/**
	 * Stops the microphone, send, playout and listen, then deletes the channel and disposes the
	 * engine. It also unregisters the native context, which onResume re-creates if it is null.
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
		// The registry is cleared even when unregistering throws, so it is never unregistered
		// twice.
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
	 * Requires voe to exist and audioChannel to be valid. The codec object is disposed after it
	 * has been handed to the engine.
	 */
	public void setAudioCodec(int codecNumber) {
		CodecInst codec = voe.getCodec(codecNumber);// 获取支持的Code
		check(voe.setSendCodec(audioChannel, codec) == 0, "Failed setSendCodec");
		codec.dispose();
	}

	private CodecInst[] defaultAudioCodecs() {
		// Builds one CodecInst for every codec index the engine reports.
		CodecInst[] retVal = new CodecInst[voe.numOfCodecs()];// 获取支持的Code个数
		for (int i = 0; i < voe.numOfCodecs(); ++i) {
			retVal[i] = voe.getCodec(i);
		}
		return retVal;
	}

	/**
	 * Returns the index of the first codec whose name contains the given text, or 0 when none
	 * matches.
	 */
	public int getCodecIndex(String codec) {
		CodecInst[] codecs = defaultAudioCodecs();

		for (int i = 0; i < codecs.length; ++i) {
			if (codecs[i].name().contains(codec)) {
				return i;
			}
		}

		// by default, set the index to 0; should not reach here
		return 0;
	}

	/**
	 * Remembers the wish for the loudspeaker. The actual output also depends on the headset state.
	 */
	public void setSpeaker(boolean enable) {
		speakerEnabled = enable;
		updateAudioOutput();
	}

	private void updateAudioOutput() {
		// Loudspeaker only when requested and no headset is plugged in. A headset plugged in
		// mid-call therefore moves audio off the speaker.
		boolean useSpeaker = !headsetPluggedIn && speakerEnabled;
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(useSpeaker);
	}

	/**
	 * Starts or stops a dump of incoming RTP into fileName. It requires startVoE to have run so
	 * that voe and fileName are set, and mkdir creates only the last folder level.
	 */
	public void setIncomingVoeRtpDump(boolean enable) {
		if (!enable) {
			check(voe.stopRtpDump(audioChannel,
					VoiceEngine.RtpDirections.INCOMING) == 0,
					"voe stopping Incoming rtp dump");
			CommonUtils.log(mLog, "");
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
	 * Same as the incoming dump, but for outgoing RTP, into a separate file in the same folder.
	 */
	public void setOutGoingVoeRtpDump(boolean enable) {
		if (!enable) {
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
					+ "/moblie_send.rtp", VoiceEngine.RtpDirections.OUTGOING) == 0,
					"voe starting OutGoing rtp dump   wrong！");
		}
	}

	private String getSaveDirectory() {

		// Folder name from the current time. The hh pattern is the 12-hour clock hour.
		return Environment.getExternalStorageDirectory().toString()
				+ "/AjbDoorBell/"
				+ new SimpleDateFormat("yyyy-MM-dd hh-mm-ss").format(new Date());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Mirrors control_off without the delayed finish. It stops the timer, pending messages, tasks,
	 * location, headset receiver, threads, sockets, voice, log and shake listener.
	 */
	@Override
	public void onDestroy() {
		Log.i(TAG, "执行OnDestroy");
		time = 0;
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		CommonUtils.log(mLog, "TestActivity---->退出onDestroy()");
		// Set first, so loops still running in worker threads see the shutdown and stop.
		isCloseAct = true;
		mHandler.removeMessages(QUEUE_UP);
		mHandler.removeMessages(CALL_OK);
		mHandler.removeMessages(START_LOGIN);
		mHandler.removeMessages(FINISH_ACT);
		mHandler.removeMessages(START_STAYWARN);
		mHandler.removeMessages(CONTROL_OFF);

		// Only unfinished tasks are cancelled. A finished task needs nothing.
		if (requestHostIPTask != null
				&& requestHostIPTask.getStatus() != AsyncTask.Status.FINISHED) {
			requestHostIPTask.cancel(true);
			requestHostIPTask = null;
		}
		if (userLoginTask != null
				&& userLoginTask.getStatus() != AsyncTask.Status.FINISHED) {
			userLoginTask.cancel(true);
			userLoginTask = null;
		}
		if (stayWarnTask != null
				&& stayWarnTask.getStatus() != AsyncTask.Status.FINISHED) {
			stayWarnTask.cancel(true);
			stayWarnTask = null;
		}
		AudioManager audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
		audioManager.setMode(AudioManager.MODE_NORMAL);
		setSpeaker(false);
		if (mMyLocationListener != null) {
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(false);// 关闭gps
			if (mLocationClient != null) {
				mLocationClient.setLocOption(option);
				mLocationClient.unRegisterLocationListener(mMyLocationListener);
				mLocationClient.stop();
				mLocationClient = null;
			}
		}

		// Unregisters the receiver that onResume registered.
		unregisterReceiver(headsetListener);

		// Interrupting does not unblock a blocking socket read. Closing the sockets below is what
		// makes those reads throw and end the threads.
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
		// Runs after the sockets close, so audio stops last among the network parts.
		stopVoe();

		CommonUtils.log(mLog, "");
		if (mLog != null) {
			try {
				mLog.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mLog = null;
		}
		if (mShakeListener != null)
			mShakeListener.stop();
		if (mVibrator != null)
			mVibrator.cancel();
		super.onDestroy();
	}

	/**
	 * Replaces any unfinished login task, so only one login runs at a time.
	 */
	private void connser_login() {
		if (userLoginTask != null
				&& userLoginTask.getStatus() != AsyncTask.Status.FINISHED) {
			userLoginTask.cancel(true);
			userLoginTask = null;
		}
		if (!isCloseAct) {
			userLoginTask = new UserLoginTask();
			userLoginTask.execute("");
		}
	}

	/**
	 * Current reader thread of the call socket. It is replaced on each conn_phonecall.
	 */
	Thread conn_phonecallThread = null;

	/**
	 * Opens the call socket to the server, sends the call request with phoneNum and then reads
	 * framed messages until the connection fails or a frame has an unknown lead value. Any
	 * exception, including the server closing the socket, ends the whole session.
	 */
	private void conn_phonecall() {
		if (conn_phonecallThread != null) {
			conn_phonecallThread.interrupt();
			conn_phonecallThread = null;
		}
		conn_phonecallThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					CommonUtils.log(mLog, "TestActivity---->协议CALL开始>>>>>>>");
					// The call and video sockets both connect to SERVER_PORT. Voice uses the
					// separate voice port.
					socket_call = new Socket(Constants.SERVER_IP,
							Constants.SERVER_PORT);
					if (socket_call != null) {
						os_call = socket_call.getOutputStream();
						byte[] data = ByteUtils.concat(Constants.SYMBOL,
								Constants.PROTECT_PHONE_CALL_TYPE,
								Constants.LENGTH_COUNT, phoneNum);
						os_call.write(data);
					}
					// getInputStream does not return null on an open socket, so the loop ends only
					// by break or exception.
					while (socket_call.getInputStream() != null) {
						inputStream_call = new DataInputStream(
								socket_call.getInputStream());
						// Each frame has a 10-byte header. Bytes 0 to 1 hold a lead value, bytes 2
						// to 5 the type and bytes 6 to 9 the payload length, all decoded with
						// ByteConvertUtils.byte2Int.
						byte[] head = new byte[10];
						inputStream_call.readFully(head);
						int command = ByteConvertUtils.byte2Int(Arrays
								.copyOfRange(head, 0, 2));
						// A frame whose lead value is not 2784 stops reading. The thread then ends
						// without calling control_off.
						if (command != 2784) {
							break;
						}
						byte[] type = Arrays.copyOfRange(head, 2, 6);
						byte[] datalen = Arrays.copyOfRange(head, 6, 10);
						int nType = ByteConvertUtils.byte2Int(type);
						int nDatalen = ByteConvertUtils.byte2Int(datalen);
						Log.e(TAG, "nType---->" + nType);
						Log.e(TAG, "nDatalen---->" + nDatalen);
						int readdata = 0;
						// The payload is read in full even when its type is ignored, which keeps
						// the stream aligned on the next header.
						if (nDatalen > 0) {
							byte[] ssrc_byte = readPayload(inputStream_call,
									nDatalen);
							readdata = ByteConvertUtils.byte2Int(ssrc_byte);
							ssrc_byte = null;
						}
						// Type 40001 carries the SSRC that startVoE later assigns to the voice
						// channel. Pinging starts on the main thread, so handler_ping uses the
						// main looper.
						if (nType == 40001) {

							curr_ssrc = readdata;
							CommonUtils.log(mLog, "TestActivity---->接收到SSRC:"
									+ curr_ssrc);

							runOnUiThread(new Runnable() {
								public void run() {
									if (!has_conn_ping && !isCloseAct) {
										conn_ping();
									}
								}
							});

						} else if (nType == 40003) {
							// Type 40003 starts video once, then posts CALL_OK for the timer and
							// voice.
							if (!has_conn_videocall && !isCloseAct) {
								conn_videocall();
							}
							CommonUtils.log(mLog,
									"TestActivity---->接收到已接通信号40003----CALL_OK");
							mHandler.sendEmptyMessage(CALL_OK);

						} else if (nType == 40002) {
							CommonUtils.log(mLog,
									"TestActivity---->接收到正在排队信号40002----QUEUE_UP");
							mHandler.sendEmptyMessage(QUEUE_UP);

						} else if (nType == 40005) {
							CommonUtils.log(mLog,
									"TestActivity---->接收到挂机信号40005----CONTROL_OFF");
							mHandler.sendEmptyMessage(CONTROL_OFF);
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					CommonUtils.log(mLog,
							"");
					// A read or connect failure closes everything, same as a hang-up from the
					// server.
					control_off();
				}
			}
		});
		// Daemon threads do not keep the process alive.
		conn_phonecallThread.setDaemon(true);// 让线程开启前就设置，不然报错Exception in thread
												// "Thread-5" java.lang.IllegalThreadStateException
		conn_phonecallThread.start();
		has_conn_phonecall = true;
	}

	/**
	 * Reads exactly length bytes through a buffer of at most 4096 bytes. For 10000 it reads 4096,
	 * 4096 and then 1808. A stream ending early makes readFully throw EOFException, and a length
	 * of 0 or less returns an empty array.
	 */
	private static byte[] readPayload(DataInputStream in, int length)
			throws IOException {
		int chunkSize = Math.min(length, 4096);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Sends one framed command on the call socket and reports the outcome in the status views.
	 * Because it touches views, it must run on the main thread. Without a call socket it only
	 * logs.
	 */
	public synchronized void sendCMD(byte[] cmd_type, byte[] cmd_length, byte[] cmd) {
		try {
			byte[] cmd_data = ByteUtils.concat(Constants.SYMBOL, cmd_type,
					cmd_length, cmd);
			if (os_call != null) {
				os_call.write(cmd_data);
				Log.e(TAG, "发送指令成功！");
				state_logo.setBackgroundResource(R.drawable.noti_customer);
				call_state.setText("通知客服成功");
			} else {
				Log.i(TAG, "os1==null");
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "发送指令失败！");
			state_logo.setBackgroundResource(R.drawable.warn);
			call_state.setText("");
		}
	}

	// 发送视频
	Thread conn_videocallThread = null;

	/**
	 * Opens a second socket to the server, announces a video call with phoneNum and then streams
	 * encoded frames from the encoder queue. On any error it closes the socket, clears the queue,
	 * waits one second and reconnects. It reconnects only while this thread is still the current
	 * video thread and the session is open.
	 */
	private void conn_videocall() {
		if (conn_videocallThread != null) {
			conn_videocallThread.interrupt();
			conn_videocallThread = null;
		}
		conn_videocallThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The short delay lets the call socket handling continue before the video
					// connection opens.
					Thread.sleep(50);
					CommonUtils.log(mLog,
							"TestActivity---->开始发送视频>>>>>>>>>");
					socket_video = new Socket(Constants.SERVER_IP,
							Constants.SERVER_PORT);
					if (socket_video != null) {
						os_video = socket_video.getOutputStream();
						byte[] data = ByteUtils.concat(Constants.SYMBOL,
								Constants.VIDEO_CALL_TYPE,
								Constants.LENGTH_COUNT, phoneNum);
						os_video.write(data);
					}
					has_conn_videocall = true;
					if (encoder != null) {
						// Each pass drains the encoder network queue, writing each frame and
						// sleeping 10 ms between frames. The outer loop repeats while the encoder
						// reports it is encoding.
						while (encoder.isEncoding && !isCloseAct) {
							nq = encoder.getNetList();
							while (!nq.isEmpty()) {
								byte[] ndata = nq.poll();
								if (ndata != null) {
									if (os_video != null) {
										if (os_video != null && !isCloseAct) {
											os_video.write(ndata);
											CommonUtils
													.log(mLog,
															"TestActivity---->正在发送视频>>>>>>>>>");
										} else {
											break;
										}
									}
								} else {
									// A null poll clears the whole queue and drops frames that are
									// still waiting.
									encoder.getNetList().clear();
								}
								ndata = null;
								Thread.sleep(10);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Closing os_video from stopSendVideo, or an interrupt during sleep, also
					// lands here.
					has_conn_videocall = false;
					if (os_video != null) {
						try {
							os_video.close();
							os_video = null;
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					if (socket_video != null) {
						try {
							socket_video.close();
							socket_video = null;
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					if(encoder!=null){
						encoder.getNetList().clear();
					}
					if (!isCloseAct) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
					// stopSendVideo nulls conn_videocallThread before interrupting, so a
					// deliberate stop never reconnects. The retry calls run() again on this same
					// thread.
					if (!isCloseAct && conn_videocallThread == Thread.currentThread()) {
						run();// 视频出错重新发送视频（关闭视频后不再重发）
					}
				}
			}
		});
		conn_videocallThread.setDaemon(true);// 让线程开启前就设置，不然报错Exception in thread
												// "Thread-5" java.lang.IllegalThreadStateException
		conn_videocallThread.start();
	}

	/**
	 * Notifies the server through the call socket, then closes the video stream. The open write in
	 * the video thread then fails and the thread exits without retrying.
	 */
	private void stopSendVideo() throws Exception {
		sendCMD(Constants.VIDEO_OFF_TYPE, new byte[] {}, new byte[] {});
		if (os_video != null) {
			os_video.close();
			os_video = null;
		}
		if (socket_video != null) {
			socket_video.close();
			socket_video = null;
		}
		if (conn_videocallThread != null) {
			// The field is cleared before the interrupt, which is what the retry check in
			// conn_videocall relies on.
			Thread videoThread = conn_videocallThread;
			conn_videocallThread = null;
			videoThread.interrupt();
		}
	}

	/**
	 * Notifies the server through sendCMD, then starts a fresh video thread, which opens a new
	 * socket.
	 */
	private void startSendVideo() throws Exception {
		sendCMD(Constants.VIDEO_OFF_TYPE, new byte[] {}, new byte[] {});
		conn_videocall();
	}

	/**
	 * Ping loop state. control_off removes the callback and nulls the handler.
	 */
	Runnable runnable_ping;
	Handler handler_ping;

	// 使用postDelayed方法每5秒发送一次心跳包
	private void conn_ping() {
		// The Handler binds to the calling thread's looper, which is the main thread when started
		// from the 40001 message. Every 5 seconds it writes a ping frame on the call socket and
		// reschedules itself until shutdown.
		handler_ping = new Handler();
		runnable_ping = new Runnable() {
			@Override
			public void run() {
				try {
					byte[] b = ByteUtils.concat(Constants.SYMBOL,
							Constants.PING_TYPE, Constants.LENGTH_COUNT,
							phoneNum);
					if (os_call != null && !isCloseAct) {
						os_call.write(b);
						CommonUtils.log(mLog, "ping--->30004");
					} else {
						// Once closing has begun, the call stream is closed instead of pinged, and
						// the isCloseAct check below stops the rescheduling.
						if (os_call != null) {
							os_call.close();
						}
					}
					b = null;
				} catch (IOException e) {
					e.printStackTrace();
					control_off();
					return;
				}
				if (!isCloseAct) {
					handler_ping.postDelayed(this, 5 * 1000);
				}
			}
		};
		// has_conn_ping is set only when the first ping is actually scheduled.
		if (!isCloseAct) {
			handler_ping.postDelayed(runnable_ping, 5 * 1000);
			has_conn_ping = true;
		}
	}

	/**
	 * Writes a hang-up frame on the call socket. Without a call socket it only logs, and write
	 * errors are only printed.
	 */
	private void conn_endphone() {
		try {
			byte[] b = ByteUtils.concat(Constants.SYMBOL,
					Constants.END_PHONE_TYPE, Constants.LENGTH_COUNT, phoneNum);
			if (os_call != null) {
				os_call.write(b);
				Log.i(TAG, "执行了挂机操作");
				b = null;
			} else {
				Log.i(TAG, "os1==null");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void conn_exitwarn() {
		if (isExitBtn) {
		}
		// Posts the user id and alarm record id to the exit URL off the main thread. resultHandler
		// handles any reply on the main thread.
		new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
				httpParams.add(new BasicNameValuePair("userId", AlarmMsg.userid));
				httpParams.add(new BasicNameValuePair("warmRecordId",
						warmRecordIdStr));
				String exitResult = WebPostRequest.sendPostRequest(
						Constant.AlarmExitUrl, httpParams);
				result = exitResult;
				Log.i(TAG, Constant.AlarmExitUrl);
				if (exitResult != null) {
					Log.i(TAG, exitResult);
					resultHandler.obtainMessage(0, exitResult).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Single shutdown path. It marks closing, stops the timer, tasks, delayed call, ping and
	 * location loops, closes sockets and pending messages, and stops voice on the main thread. It
	 * finishes the activity 2 seconds later through FINISH_ACT. It may be called from worker
	 * threads, which is why the views and voice work go through runOnUiThread.
	 */
	private void control_off() {

		has_btn_record = true;
		isCloseAct = true;
		time = 0;
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (requestHostIPTask != null
				&& requestHostIPTask.getStatus() != AsyncTask.Status.FINISHED) {
			requestHostIPTask.cancel(true);
			requestHostIPTask = null;
		}
		if (userLoginTask != null
				&& userLoginTask.getStatus() != AsyncTask.Status.FINISHED) {
			userLoginTask.cancel(true);
			userLoginTask = null;
		}
		if (stayWarnTask != null
				&& stayWarnTask.getStatus() != AsyncTask.Status.FINISHED) {
			stayWarnTask.cancel(true);
			stayWarnTask = null;
		}

		// The handlers are nulled after their callbacks are removed. The login task checks local
		// copies for null before posting, so nothing is scheduled after shutdown.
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

		// Closing the sockets makes the blocked reader and writer threads throw and exit.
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

		// Views are touched only on the main thread. Voice stops here because control_off may run
		// on a socket thread.
		runOnUiThread(new Runnable() {
			public void run() {
				call_state.setText("");
				state_logo.setVisibility(View.GONE);
				btn_record.setEnabled(false);
				stopVoe();
			}
		});
		CommonUtils.log(mLog, "TestActivity---->关闭中>>>>>>>>！");
		// The delay gives the threads time to fail on their closed sockets before the last cleanup
		// and finish.
		mHandler.sendEmptyMessageDelayed(FINISH_ACT, 2000);
	}

	/**
	 * Replaces any unfinished settings request. RequestHostIPTask always ends by sending HADGETIP.
	 */
	private void conn_getip() {
		if (requestHostIPTask != null
				&& requestHostIPTask.getStatus() != AsyncTask.Status.FINISHED) {
			requestHostIPTask.cancel(true);
			requestHostIPTask = null;
		}
		if (!isCloseAct) {
			requestHostIPTask = new RequestHostIPTask();
			requestHostIPTask.execute("");
		}
	}

	/**
	 * One location upload per call, replacing an unfinished one. It is driven by the first
	 * location fix and then every 10 seconds by runnable_latlon.
	 */
	private void conn_staywarn() {
		Log.e(TAG, "上传地理信息:conn_staywarn()" + System.currentTimeMillis());
		if (stayWarnTask != null
				&& stayWarnTask.getStatus() != AsyncTask.Status.FINISHED) {
			stayWarnTask.cancel(true);
			stayWarnTask = null;
		}
		if (!isCloseAct) {
			stayWarnTask = new StayWarnTask();
			stayWarnTask.execute("");
		}
	}

	/**
	 * Applies high accuracy mode, a 1000 ms scan interval and address results, then starts the
	 * client. This runs on a separate thread, and fixes then arrive in MyLocationListener.
	 */
	private void getLocation() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				LocationClientOption option = new LocationClientOption();
				option.setLocationMode(tempMode);// 设置定位模式
				option.setCoorType(tempcoor);
				int span = 1000;
				option.setScanSpan(span);// 设置发起定位请求的间隔时间为1000ms
				option.setIsNeedAddress(true);// 返回的定位结果包含地址信息

				mLocationClient.setLocOption(option);
				mLocationClient.start();
			}
		}).start();
	}

	/**
	 * Stores each fix in locmsg. Only the first fix during an open session sets isloc and sends
	 * START_STAYWARN, so later uploads rely on runnable_latlon.
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(final BDLocation location) {
			locmsg = new LocMsg();
			locmsg.setAddress(location.getAddrStr());

			locmsg.setLatitude(String.valueOf(location.getLatitude()));
			locmsg.setLontitude(String.valueOf(location.getLongitude()));
			if (isFirstLoc) {
				if (!isCloseAct) {
					isloc = true;
					mHandler.sendEmptyMessage(START_STAYWARN);
					isFirstLoc = false;
				}
			}
		}
	}

	// 判断GPS是否打开
	public static final boolean isOPen(final Context context) {
		// Only the GPS provider decides the result. The network provider is queried but does not
		// change what is returned.
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// 通过GPS卫星定位
		boolean gps = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// 通过WLAN或移动网络确定的位置
		boolean network = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (gps) {
			return true;
		}
		return false;
	}

	/**
	 * Posts user id, coordinates and alarm record id to the detail URL. It uses this screen's fix
	 * when one exists, then the application's last location, then empty values. Any reply goes to
	 * resultHandler.
	 */
	class StayWarnTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			httpParams.add(new BasicNameValuePair("userId", AlarmMsg.userid));
			// isloc becomes true only after the first fix here, and locmsg is never null once it
			// is set.
			if (isloc) {
				httpParams.add(new BasicNameValuePair("latitude",
						locmsg.getLatitude()));
				httpParams.add(new BasicNameValuePair("longitude",
						locmsg.getLontitude()));
			} else {
				SysApplication application = (SysApplication) getApplication();
				BDLocation mlocation = application.getLocationUtil()
						.getBdLocation();
				if (mlocation != null) {
					httpParams.add(new BasicNameValuePair("latitude", String
							.valueOf(mlocation.getLatitude())));
					httpParams.add(new BasicNameValuePair("longitude", String
							.valueOf(mlocation.getLongitude())));
					Log.e(TAG,
							 String.valueOf(mlocation.getLatitude()));
				} else {
					httpParams.add(new BasicNameValuePair("latitude",
							""));
					httpParams.add(new BasicNameValuePair("longitude",
							""));
					Log.e(TAG,
							"");
				}
			}
			httpParams.add(new BasicNameValuePair("warmRecordId",
					warmRecordIdStr));
			String detailResult = WebPostRequest.sendPostRequest(
					Constant.AlarmDetailUrl, httpParams);
			result = detailResult;
			if (detailResult != null) {
				resultHandler.obtainMessage(0, detailResult).sendToTarget();
			}
			CommonUtils.log(mLog, "TestActivity---->上传一次地理位置信息!!:报警ID："
					+ warmRecordIdStr);
			return null;
		}

		protected void onCancelled() {
			super.onCancelled();
			Log.e(TAG, "UserLoginTask onCancelled");
		}
	}

	/**
	 * Logs in with the stored name and password, then reports an alarm with the location picked
	 * the same way as StayWarnTask. On a valid record id it schedules the location loop and the
	 * call socket. Every failure sends LOGIN_ERROR, which shuts the session down.
	 */
	class UserLoginTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			CommonUtils.log(mLog, "TestActivity---->登陆！>>>>>>>>>");
			// An empty user name skips the network entirely and fails the login.
			if (userNameStr.length() > 0) {
				jsonObject = new JSONObject();
				try {
					jsonObject.put("username", userNameStr);
					jsonObject.put("password", passwordStr);
					jsonObject.put("dictDataName", "APIS_F_LOGIN");

					jsonObject.put("APIS_F_LOGIN.parameter", "?username*");
					jsonString = jsonObject.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
				httpParams.add(new BasicNameValuePair("jdata", jsonString));
				result = WebPostRequest.sendPostRequest(Constant.Url,
						httpParams);
				if (result != null) {
					CommonUtils.log(mLog, "TestActivity---->登录结果:>"
							+ result);

					try {
						obj = new JSONObject(result);
						resultmsg = obj.getJSONArray("APIS_F_LOGIN");
						// When the array has several entries, the RTN of the last one is kept.
						for (int i = 0; i < resultmsg.length(); i++) {
							JSONObject temp = (JSONObject) resultmsg.get(i);
							PWCode = temp.getString("RTN");
						}

						// An RTN of one character, or none at all, counts as a failed login.
						if (PWCode != null && PWCode.length() > 1) {
							CommonUtils.log(mLog, "TestActivity---->登录成功!");
							PProtectAct.this.runOnUiThread(new Runnable() {
								public void run() {
									if (!isCloseAct) {
									}
								}
							});

							httpParams.clear();
							httpParams.add(new BasicNameValuePair("userId",
									AlarmMsg.userid));
							if (isloc) {
								httpParams.add(new BasicNameValuePair(
										"latitude", locmsg.getLatitude()));
								httpParams.add(new BasicNameValuePair(
										"longitude", locmsg.getLontitude()));
							} else {
								SysApplication application = (SysApplication) getApplication();
								BDLocation mlocation = application
										.getLocationUtil().getBdLocation();
								if (mlocation != null) {
									httpParams.add(new BasicNameValuePair(
											"latitude", String
											.valueOf(mlocation
													.getLatitude())));
									httpParams
											.add(new BasicNameValuePair(
													"longitude",
													String.valueOf(mlocation
															.getLongitude())));
									Log.e(TAG,
											 String
													.valueOf(mlocation
															.getLatitude()));
								} else {
									httpParams
											.add(new BasicNameValuePair(
													"latitude",
													""));
									httpParams
											.add(new BasicNameValuePair(
													"longitude",
													""));
									Log.e(TAG,
											"");
								}
							}
							httpParams.add(new BasicNameValuePair("nType", "002"));
							httpParams.add(new BasicNameValuePair("warmType", "001"));
							httpParams.add(new BasicNameValuePair("warmDescribe", "123"));
							httpParams.add(new BasicNameValuePair("warmState", "001"));
							String alarmResult = WebPostRequest.sendPostRequest(
									Constant.AlarmUrl, httpParams);
							result = alarmResult;
							Log.i(TAG, Constant.AlarmUrl);
							// 成功时返回带引号的报警记录ID
							if (alarmResult != null && alarmResult.length() == 34) {
								// A 34-character reply is the quoted id, so stripping both quotes
								// leaves 32 characters. Any other length counts as a failed
								// report.
								warmRecordIdStr = alarmResult.replace("\"", "");
								Log.e(TAG, "warmRecordIdStr:" + warmRecordIdStr);
								resultHandler.obtainMessage(0, alarmResult).sendToTarget();
								hasGetWarmRecordId = true;

								// Uploads the location every 10 seconds, starting 5 seconds after
								// the report, until shutdown.
								runnable_latlon = new Runnable() {

									@Override
									public void run() {
										if (!isCloseAct) {

											conn_staywarn();
											handler_latlon.postDelayed(this, 10000);
										}
									}
								};
								// A local copy is used because control_off may null the field from
								// the main thread while this task runs.
								Handler latlonHandler = handler_latlon;
								if (latlonHandler != null) {
									latlonHandler.postDelayed(runnable_latlon,
											5 * 1000);
								}

								// Opens the call socket 500 ms after the report, once only,
								// because of has_conn_phonecall.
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
									delayCallHandler.postDelayed(runnable_delay_call,
											500);
								}
								hasStart_login = true;

							} else {
								// The login worked but the alarm report did not return a record
								// id, so the session still ends.
								mHandler.sendEmptyMessage(LOGIN_ERROR);
							}
							conn_relogin = 0;

						} else {
							CommonUtils.log(mLog,
									"TestActivity---->登录失败!!");
							mHandler.sendEmptyMessage(LOGIN_ERROR);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						CommonUtils.log(mLog,
								"TestActivity---->登录失败!!");
						mHandler.sendEmptyMessage(LOGIN_ERROR);
					}
				} else {
					CommonUtils.log(mLog, "TestActivity---->登录失败!!");
					mHandler.sendEmptyMessage(LOGIN_ERROR);
				}
			} else {
				CommonUtils
						.log(mLog,
								"TestActivity---->用户名密码是空的");
				mHandler.sendEmptyMessage(LOGIN_ERROR);
			}

			return null;
		}

		protected void onCancelled() {
			super.onCancelled();
			Log.e(TAG, "UserLoginTask onCancelled");
		}
	}

	/**
	 * Fetches the formal server settings over HTTP. It parses the reply and writes the addresses,
	 * ports and service URLs into the shared settings, or falls back to fixed ports 4402 and 4401
	 * on any error. Every path ends with HADGETIP so login proceeds.
	 */
	class RequestHostIPTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				String serverURL = WebPostRequest.at("http://alarm-config.example:2222/warm-resource.html");
				HttpGet httpRequest = new HttpGet(serverURL);
				HttpParams httpParams = new BasicHttpParams();
				// Connect timeout of 10 s and read timeout of 15 s, so a dead server reaches the
				// fallback instead of hanging.
				HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
				HttpConnectionParams.setSoTimeout(httpParams, 15000);

				httpRequest.setParams(httpParams);

				HttpClient httpClient = new DefaultHttpClient();

				HttpResponse httpResponse = httpClient.execute(httpRequest);

				// 请求和响应都成功了
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// 获取返回的数据
					result = EntityUtils.toString(httpResponse.getEntity());
				}

				// 返回格式：地址,视频端口,语音端口
				if (result != null) {
					// The reply is split at the first and last comma. "srv,5000,5001" gives
					// address "srv", video port 5000 and voice port 5001. With a single comma both
					// indexes are equal and substring throws, which lands in the fallback.
					Log.i("conn_getip", "" + result);
					int lengtha = result.length();
					int comma1 = result.indexOf(",");
					int comma2 = result.lastIndexOf(",");
					str_http = result.substring(0, comma1);
					String str_video_port = result.substring(comma1 + 1, comma2);
					String str_voice_port = result.substring(comma2 + 1, lengtha);
					// The HTTP services use the same address on port 8180. The TCP calls use the
					// bare address.
					AlarmMsg.str_net_http = str_http + ":8180";
					AlarmMsg.str_net_tcp = str_http;
					AlarmMsg.tcp_video_port = Integer.parseInt(str_video_port);
					AlarmMsg.tcp_voice_port = Integer.parseInt(str_voice_port);

					Constants.SERVER_IP = AlarmMsg.str_net_tcp;
					Constants.SERVER_PORT = Integer.parseInt(str_video_port);
					Constants.SERVER_VOEPORT = Integer.parseInt(str_voice_port);

					Constant.baseurl = str_http + ":8180";
					Constant.Url = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/app/loadData/loadDictDataSql";
					Constant.AlarmUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/report";
					Constant.AlarmDetailUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/reportDetail";
					Constant.AlarmExitUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/leaveWarm";

					RTP_PORT = Constants.SERVER_VOEPORT;
					ip = Constants.SERVER_IP;

					mHandler.sendEmptyMessage(HADGETIP);
					Log.i("conn_getip", AlarmMsg.str_net_http);
					Log.i("conn_getip", AlarmMsg.str_net_tcp);
					Log.i("conn_getip",
							String.valueOf(AlarmMsg.tcp_video_port));
					Log.i("conn_getip",
							String.valueOf(AlarmMsg.tcp_voice_port));
				} else {
					// No body was read, so the same fixed values as in the test environment apply.
					Log.i("conn_getip", "网络正常----没有获取到结果");
					AlarmMsg.str_net_http = "";
					AlarmMsg.str_net_tcp = "";
					AlarmMsg.tcp_video_port = 4402;
					AlarmMsg.tcp_voice_port = 4401;
					Constants.SERVER_IP = AlarmMsg.str_net_tcp;
					Constants.SERVER_PORT = 4402;
					Constants.SERVER_VOEPORT = 4401;

					Constant.baseurl = AlarmMsg.str_net_http;
					Constant.Url = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/app/loadData/loadDictDataSql";
					Constant.AlarmUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/report";
					Constant.AlarmDetailUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/reportDetail";
					Constant.AlarmExitUrl = "http://" + Constant.baseurl
							+ "/alarmsvc/jf/warmrecord/leaveWarm";

					RTP_PORT = Constants.SERVER_VOEPORT;
					ip = Constants.SERVER_IP;
					mHandler.sendEmptyMessage(HADGETIP);
				}
			} catch (Exception e) {
				// Bad ports, a bad reply format and network errors all fall back to the fixed
				// values and still continue to login.
				e.printStackTrace();
				Log.i("conn_getip", "网络正常----没有获取到结果");
				AlarmMsg.str_net_http = "";
				AlarmMsg.str_net_tcp = "";
				AlarmMsg.tcp_video_port = 4402;
				AlarmMsg.tcp_voice_port = 4401;
				Constants.SERVER_IP = AlarmMsg.str_net_tcp;
				Constants.SERVER_PORT = 4402;
				Constants.SERVER_VOEPORT = 4401;

				Constant.baseurl = AlarmMsg.str_net_http;
				Constant.Url = "http://" + Constant.baseurl
						+ "/alarmsvc/jf/app/loadData/loadDictDataSql";
				Constant.AlarmUrl = "http://" + Constant.baseurl
						+ "/alarmsvc/jf/warmrecord/report";
				Constant.AlarmDetailUrl = "http://" + Constant.baseurl
						+ "/alarmsvc/jf/warmrecord/reportDetail";
				Constant.AlarmExitUrl = "http://" + Constant.baseurl
						+ "/alarmsvc/jf/warmrecord/leaveWarm";

				RTP_PORT = Constants.SERVER_VOEPORT;
				ip = Constants.SERVER_IP;
				mHandler.sendEmptyMessage(HADGETIP);
			}
			return null;
		}

		protected void onCancelled() {
			super.onCancelled();
			Log.e(TAG, "RequestHostIPTask onCancelled");
		}
	}

	/**
	 * Kept so that starting a new task or shutting down can cancel an unfinished one.
	 */
	private RequestHostIPTask requestHostIPTask = null;
	private UserLoginTask userLoginTask = null;
	private StayWarnTask stayWarnTask = null;

	/**
	 * The encoder's network queue, read by the video thread.
	 */
	BlockingQueue<byte[]> nq;

	/**
	 * Schedules the call socket again after 500 ms, but only when no delayed call runnable exists
	 * yet. The flags in the runnable also prevent a second socket.
	 */
	public void videoAndVoice() {
		CommonUtils.log(mLog, "OnResume>>>>>>>videoAndVoice()");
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
	 * Every key is consumed, so the back key does not leave the alarm screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i(TAG, "");
		}
		return true;
	}

	/**
	 * Once the call is connected, a shake sends the shake command on the call socket and vibrates.
	 * Further shakes are ignored until the listener restarts.
	 */
	@Override
	public void onShake() {
		if (hasCallOk) {
			call_state.setText("正在通知客服……");
			sendCMD(Constants.SHAKE_TYPE, new byte[] {}, new byte[] {});
			// After 2 seconds the vibration is cancelled early and the listener restarts, so a
			// 3000 ms vibration actually lasts about 2 seconds.
			mShakeListener.stop();
			// 设置震动时间3000ms
			mVibrator.vibrate(3000);

			// 设置延迟时间
			Handler handler = new Handler();

			// 延迟2000ms=2s执行run方法。
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// 取消震动
					mVibrator.cancel();
					// 重新注册震动监听器
					mShakeListener.start();
				}
			}, 2000);
		}
	}

}
