/*
 * Runs the call screen: it shows the visitor's H.264 video, plays a ringtone while a call waits,
 * and once the call is answered runs two-way audio. The launching intent supplies a host, port and
 * UDP port. A TCPClient connects to that host and port, FfmpegTest decodes the stream and posts
 * YUV frames to yuvRcvHandlerSet, and that handler feeds the GLFrameRenderer. Answering, through
 * start_btn or start(), broadcasts a setup command and builds a fresh VoiceEngine channel that
 * sends to the same host on the UDP port. The shared "isCallIn" and "isSetup" flags carry call
 * state into later initView runs. onDestroy sends an end-call command unless isSendUnlock marks
 * the call as already closed.
 */
package com.welbefen.callplug.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.callplug.activity.utlis.CommonUtils;
import com.welbefen.callplug.activity.utlis.Constants;
import com.welbefen.callplug.activity.utlis.SharedFileUtils;
import com.welbefen.callplug.service.Compatibility;
import com.welbefen.callplug.service.KeepAliveService;
import com.welbefen.ffmpeg.FfmpegTest;
import com.welbefen.ffmpeg.GLFrameRenderer;
import com.welbefen.ffmpeg.GLFrameSurface;
import com.welbefen.ffmpeg.ISimplePlayer;
import com.welbefen.ffmpeg.net.TCPClient;
import com.welbefen.dy.doorbell.R;

import java.io.File;
import java.net.DatagramSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.webrtcdemo.CodecInst;
import org.webrtc.webrtcdemo.NativeWebRtcContextRegistry;
import org.webrtc.webrtcdemo.VoiceEngine;

@SuppressLint({"SimpleDateFormat", "NewApi"})
public class CalledActivity extends Activity implements SensorEventListener {
    public static final String TAG = CalledActivity.class.getName();
    // Size of the GL video view in pixels, computed in initView from the screen width and a
    // 352:288 frame shape.
    private int glWidth, glHeight;

    public static final String ACTION_STRING = "com.welbefen.callplug.action.CALLLOG";
    /**
     * 通话计时布局
     **/
    LinearLayout call_timer;
    /**
     * 启动通话按钮，挂断按钮，开锁按钮，扬声器按钮
     **/
    TextView start_btn, stop_btn, unlock_btn, speaker_btn;
    ImageButton title_left_btn_back;
    /**
     * 顶部标题
     **/
    TextView titleTextView;
    Button title_right_btn;
    LinearLayout progress_LinearLayout;
    /**
     * 扬声器音量
     **/
    private final static int volumeLevel = 204;
    /**
     * 视频播放区域
     **/
    RelativeLayout rlyt_video_area;
    // Built in initView for the GL surface: full screen width, height glHeight, centred vertically
    // in the video area.
    private RelativeLayout.LayoutParams glRlytParams = null;

    /**
     * 通话计时器
     **/
    TextView timer_txt;


    /**
     * 共享
     **/
    private SharedFileUtils sfu = null;

    Display mDisplay;
    DisplayMetrics metrics;
    // Created on the first initView and reused when onNewIntent runs initView again; it draws the
    // frames delivered through yuvRcvHandlerSet.
    private GLFrameRenderer mGLFRenderer;
    private GLFrameSurface mGLSurface;
    private ISimplePlayer mSPlayer;

    // Registered with this activity in onCreate, registered again in onResume if it has been
    // cleared, and unregistered in onDestroy after the engine is disposed.
    private NativeWebRtcContextRegistry contextRegistry = null;
    // Audio engine for the answered call. Each answer disposes any previous instance before
    // building a new one, and onDestroy tears it down.
    VoiceEngine voe = null;
    // Channel id returned by voe.createChannel. A negative value means creation failed, and the
    // answer path then starts nothing on it.
    private int audioChannel;
    // Replaced on each onResume, with the old receiver unregistered first, so only one headset
    // receiver is registered at a time.
    private BroadcastReceiver headsetListener = null;
    // Combined with speakerEnabled in updateAudioOutput; a plugged headset overrides a speaker
    // request.
    private boolean headsetPluggedIn;
    private boolean speakerEnabled;

    private boolean isSpeakerOn = true; //默认true扬声器,false听筒

    // Call-duration timer started on answer. time counts its one-second ticks and drives
    // timer_txt.
    private TimerTask timerTask = null;
    private Timer timer = null;
    private long time = 0;

    // Ringing timeout timer started in initView for an incoming call. time2 counts its ticks, and
    // every answer or close path cancels it.
    private TimerTask CalledTimerTask = null;
    private Timer CalledTimer = null;
    private long time2 = 0;


    private Context mContext = null;
    // Created by setWakeMode as a non-reference-counted lock; stayAwake acquires and releases it.
    private PowerManager.WakeLock mWakeLock = null;
    // Last value given to stayAwake, copied to the video area's keep-screen-on flag.
    private boolean mStayAwake = false;
    private SensorManager mSensorManager;
    private Sensor mProximitySensor;
    // A proximity reading below this value, and below the sensor's maximum range, counts as near
    // in onSensorChanged.
    float PROXIMITY_THRESHOLD = 5.0f;

    /********************************
     * 音视频
     **************************************/
    private  TCPClient tcpClient = null;

    // Ringtone player. playCallMedia replaces it and stopCallMedia releases it and sets it to
    // null.
    private MediaPlayer mp;


    boolean _doPlayInit = true;
    // Set when a path has already closed the call: unlock, either timeout, or message 300.
    // onDestroy then skips its end-call broadcast.
    private boolean isSendUnlock = false;

    // Defaults for when the launching intent has no extras; otherwise initView overwrites all
    // three from HOST_IP, PORT and UDP_PORT.
    private String mHost = "203.0.113.10";
    private int mPort = 6080;
    private int udp_port = 9090;

    // Local RTP SSRC taken from the intent's "ssrc" extra. When it is 0, setLocalSSRC is not
    // called.
    private  int ssrc = 0;
    private String remoteIp;
    // Read from CommonUtils in initView. It decides ringing, the timeout, the back-key dialog, the
    // end-call broadcast and the server restart in onDestroy.
    boolean isCallIn = false;

    // Points at the activity last set up by onCreate or initView.
    public static CalledActivity instanceFragment;
    public final static int CALL_IN = 0;
    public static final int CALL_OFF = 1;
    public final static String CALLED_HANG_OFF = "called.hang.off";
    public final static String CALLED_IN = "called.in";
    // Folder name under external storage that holds debug recordings.
    public final static String LOG_DIR = "AjbDoorBell";
    // Index of the current send codec, stored by setAudioCodec.
    private int audioCodecIndex;
    // Local UDP port that receives audio, chosen afresh on each answer. audioTxPort is the remote
    // port, copied from udp_port.
    private int audioRxPort;
    private int audioTxPort;

    // Folder used by both RTP dump methods.
    String fileName = "";
    // After onCreate has run, returns the activity stored there.
    public static CalledActivity getInstance() {
        if (instanceFragment == null) {
            instanceFragment = new CalledActivity();
        }
        return instanceFragment;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        instanceFragment = this;

        setContentView(R.layout.activity_called);
        // Dismisses the keyguard and keeps the screen lit, so the call screen can show without the
        // user unlocking the device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Registered before any VoiceEngine is created in the answer path. It is released in
        // onDestroy only after the engine has been disposed.
        contextRegistry = new NativeWebRtcContextRegistry();
        contextRegistry.register(this);

        if (sfu == null) {
            sfu = new SharedFileUtils(getApplicationContext());
        }

        // Reset so that a new instance starts with the end-call broadcast in onDestroy enabled.
        isSendUnlock = false;
        initView(getIntent());

    }

    // Reads the connection details, binds the views and sets up the GL surface, then picks the
    // button layout from isCallIn and the stored flags. Both onCreate and onNewIntent call it. The
    // null checks keep the surface and renderer from being added twice, while the ringtone, video
    // and ringing timeout are started again on each call.
    private void initView(Intent intent) {
        // Without extras the previous field values stay, so host and ports keep their defaults or
        // their last values.
        if (intent.getExtras() != null) {
            mHost = intent.getExtras().getString("HOST_IP");
            mPort = intent.getExtras().getInt("PORT");
            udp_port = intent.getExtras().getInt("UDP_PORT");
            ssrc = intent.getExtras().getInt("ssrc");
        }
        Log.e("TCPClient", mHost + ":" + mPort+" UDP_PORT:"+udp_port+"  SSRC:"+(ssrc));

        mContext = this;
        instanceFragment = this;

        // Says whether this is a ringing incoming call, which decides whether video and the
        // ringing timeout start below.
        isCallIn = CommonUtils.getCallIn(mContext);
        title_left_btn_back = (ImageButton) findViewById(com.welbefen.dy.doorbell.R.id.title_left_btn_back);
        title_right_btn = (Button) findViewById(com.welbefen.dy.doorbell.R.id.title_right_btn);
        progress_LinearLayout = (LinearLayout) findViewById(R.id.progress_LinearLayout);

        titleTextView = (TextView) findViewById(com.welbefen.dy.doorbell.R.id.title);


        start_btn = (TextView) findViewById(R.id.btn_hang_on);
        stop_btn = (TextView) findViewById(R.id.btn_hang_off);
        unlock_btn = (TextView) findViewById(R.id.btn_unlock);
        speaker_btn = (TextView) findViewById(R.id.btn_speaker_on);
        // Hidden until the call is answered; the isSetup branch, start() and the start button show
        // it.
        speaker_btn.setVisibility(View.GONE);

        rlyt_video_area = (RelativeLayout) findViewById(R.id.rlyt_video_area);


        titleTextView.setText("访客视频");
        call_timer = (LinearLayout) findViewById(R.id.call_timer);

        timer_txt = (TextView) findViewById(R.id.timer_txt);

        if (sfu == null) {
            sfu = new SharedFileUtils(getApplicationContext());
        }

        mDisplay = getWindowManager().getDefaultDisplay();
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Added to the layout only once, because onNewIntent runs this method again on the same
        // activity.
        if (mGLSurface == null) {
            mGLSurface = new GLFrameSurface(this);
            // The OpenGL ES 2 context version must be set before setRenderer is called.
            mGLSurface.setEGLContextClientVersion(2);
            rlyt_video_area.addView(mGLSurface);
        }

        glWidth = metrics.widthPixels;
        // Keeps the 352:288 frame shape. For example, a 1080-pixel-wide screen gives 1080*288/352
        // = 883 after integer division.
        glHeight = glWidth*288/352 ;
        glRlytParams = new RelativeLayout.LayoutParams(glWidth, glHeight);
        glRlytParams.addRule(RelativeLayout.CENTER_VERTICAL);


        if (mGLFRenderer == null) {
            mGLFRenderer = new GLFrameRenderer(mSPlayer, mGLSurface, glWidth, glHeight);
            mGLSurface.setRenderer(mGLFRenderer);
            mGLSurface.setLayoutParams(glRlytParams);
        }

        // Creates the wake lock and finds the proximity sensor. stayAwake(true) then acquires the
        // lock and keeps the video area's screen on.
        setWakeMode(getApplicationContext(), 6);
        stayAwake(true);

        // A stored "isCallIn" of false hides every call control. The isSetup and isCallIn branches
        // below can show them again.
        if (!sfu.getBoolean("isCallIn")) {
            Log.i("IS_CALL_IN", "IS_CALL_IN");
            start_btn.setVisibility(View.GONE);
            stop_btn.setVisibility(View.GONE);
            unlock_btn.setVisibility(View.GONE);
            call_timer.setVisibility(View.GONE);
        }

        // When a call is already answered (isSetup true), this restores the in-call title, timer,
        // controls and speaker routing.
        if (sfu.getBoolean("isSetup")) {
            titleTextView.setText("访客通话");
            call_timer.setVisibility(View.VISIBLE);
            start_btn.setVisibility(View.GONE);
            speaker_btn.setVisibility(View.VISIBLE);
            stop_btn.setVisibility(View.VISIBLE);
            unlock_btn.setVisibility(View.VISIBLE);

            // While the speaker is on, the button shows the speaker_off image, and the reverse;
            // every speaker toggle in this class uses the same pairing.
            if (isSpeakerOn) {
                Drawable drawable = getResources().getDrawable(
                        com.welbefen.dy.doorbell.R.drawable.speaker_off);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                speaker_btn.setCompoundDrawables(null, drawable, null, null);

                setSpeaker(true);
                isSpeakerOn = true;
            } else {
                Drawable drawable = getResources().getDrawable(
                        com.welbefen.dy.doorbell.R.drawable.speaker_on);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                speaker_btn.setCompoundDrawables(null, drawable, null, null);

                setSpeaker(false);
                isSpeakerOn = false;
            }
        }

        // For a ringing call, starts the ringtone and video, shows answer, hang-up and unlock, and
        // starts the ringing timeout.
        if (isCallIn) {
            startMedia();
            start_btn.setVisibility(View.VISIBLE);
            speaker_btn.setVisibility(View.GONE);
            stop_btn.setVisibility(View.VISIBLE);
            unlock_btn.setVisibility(View.VISIBLE);


            // Any earlier timeout is cancelled first, so a repeated initView never leaves two
            // timers able to finish the activity.
            if (CalledTimerTask != null) {
                CalledTimerTask.cancel();
                CalledTimerTask = null;
            }
            if (CalledTimer != null) {
                CalledTimer.cancel();
                CalledTimer = null;
            }
            time2 = 0;
            // Ticks every second after a one-second delay. On the UI thread time2 reaches 31 about
            // 31 seconds after scheduling. The activity then finishes with isSendUnlock set, so
            // onDestroy sends no end-call command.
            CalledTimerTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            time2++;
                            if (time2 >= 31) {
                                Log.e(TAG, "呼叫等待超时自挂");
                                isSendUnlock = true;
                                time2 = 0;// 重置时间
                                finish();
                            }

                        }

                    });
                }
            };
            // A daemon timer thread does not keep the process alive on its own.
            CalledTimer = new Timer(true);
            CalledTimer.schedule(CalledTimerTask, 1000, 1000);

        } else {

            // Not a ringing call, so video is not started here and all call buttons are hidden.
            start_btn.setVisibility(View.GONE);
            speaker_btn.setVisibility(View.GONE);
            stop_btn.setVisibility(View.GONE);
            unlock_btn.setVisibility(View.GONE);
        }

        // Runs after both branches, so the current isSpeakerOn value always reaches setSpeaker and
        // the button image.
        if (isSpeakerOn) {
            Drawable drawable = getResources().getDrawable(
                    com.welbefen.dy.doorbell.R.drawable.speaker_off);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            speaker_btn.setCompoundDrawables(null, drawable, null, null);

            setSpeaker(true);
            isSpeakerOn = true;
        } else {
            Drawable drawable = getResources().getDrawable(
                    com.welbefen.dy.doorbell.R.drawable.speaker_on);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            speaker_btn.setCompoundDrawables(null, drawable, null, null);

            setSpeaker(false);
            isSpeakerOn = false;
        }

        // Flips isSpeakerOn, swaps the button image, and routes audio through setSpeaker.
        speaker_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isSpeakerOn) {
                    Drawable drawable = getResources().getDrawable(
                            com.welbefen.dy.doorbell.R.drawable.speaker_off);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight());
                    speaker_btn.setCompoundDrawables(null, drawable, null, null);

                    setSpeaker(true);
                    isSpeakerOn = true;
                } else {
                    Drawable drawable = getResources().getDrawable(
                            com.welbefen.dy.doorbell.R.drawable.speaker_on);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight());
                    speaker_btn.setCompoundDrawables(null, drawable, null, null);

                    setSpeaker(false);
                    isSpeakerOn = false;
                }
            }
        });

        /**************************************************
         * 按钮操作 start
         **************************************************/
        /** 开始通话 **/
        start_btn.setOnClickListener(new View.OnClickListener() {
            // Answers the call. These steps match start(), so a change to one must be made in
            // both.
            @Override
            public void onClick(View v) {
                // The ringing timeout is cancelled first so it cannot finish the activity during
                // the call.
                if (CalledTimerTask != null) {
                    CalledTimerTask.cancel();
                    CalledTimerTask = null;
                }
                if (CalledTimer != null) {
                    CalledTimer.cancel();
                    CalledTimer = null;
                }
                try {
                    // Blocks the UI thread for half a second before the setup broadcast.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // 发送广播启动通话
                Intent recallIntent = new Intent();
                // The setup command goes out before local audio is built, so it is sent even when
                // VoiceEngine init fails below.
                recallIntent.setAction("com.welbefen.callplug.SENDCMD");
                recallIntent.putExtra("cmd", Constants.OUTGO_SETUP);
                sendBroadcast(recallIntent);

                titleTextView.setText("访客通话");
                call_timer.setVisibility(View.VISIBLE);
                // Clearing "isCallIn" and setting "isSetup" makes a later initView show the
                // in-call layout instead of the ringing one.
                sfu.putBoolean("isCallIn", false);

                speaker_btn.setVisibility(View.VISIBLE);
                start_btn.setVisibility(View.GONE);


                // Stops the ringtone and drops any pending auto-hangup message 200.
                stopMedia();

                sfu.putBoolean("isSetup", true);
                // The old call timer is cancelled and time set to 0 so the displayed duration
                // restarts from zero.
                if (timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                }
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                time = 0;
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                time++;
                                // The call ends once time passes 55, on the 56th tick. time is
                                // reset to 0 on each answer, so every call counts from the
                                // start.
                                if (time > 55) {
                                    Log.e(TAG, "通话超时自挂");
                                    isSendUnlock = true;
                                    finish();
                                }
                                // Under a minute, seconds are padded to two digits: time 7 shows
                                // "00:00:07" and time 42 shows "00:00:42".
                                if (time < 60) {
                                    if (time < 10) {
                                        timer_txt.setText("00:00:0" + time);
                                    } else {
                                        timer_txt.setText("00:00:" + time);
                                    }
                                } else if (time >= 60 && time < 3600) {
                                    String min;
                                    if ((time / 60 + "").length() == 2) {
                                        min = time / 60 + "";
                                    } else {
                                        min = "0" + time / 60;
                                    }
                                    long sec = time
                                            - (Integer.parseInt(min) * 60);
                                    if (sec < 10) {
                                        timer_txt.setText("00:" + min + ":0"
                                                + sec);
                                    } else {
                                        timer_txt.setText("00:" + min + ":"
                                                + sec);
                                    }
                                }

                            }

                        });
                    }
                };
                timer = new Timer(true);
                timer.schedule(timerTask, 1000, 1000);

                // An engine from an earlier answer is stopped in the reverse order of starting and
                // then disposed, so only one engine holds an audio channel.
                if (voe != null) {
                    check(voe.stopSend(audioChannel) == 0,
                            "VoE stop send failed");
                    check(voe.stopPlayout(audioChannel) == 0,
                            "VoE stop playout failed");
                    check(voe.stopListen(audioChannel) == 0,
                            "VoE stop listen failed");
                    check(voe.deleteChannel(audioChannel) == 0,
                            "VoE delete channel failed");
                    voe.dispose();
                    voe = null;
                }
                voe = new VoiceEngine();
                // When init fails, a toast asks about the recording permission, no channel is
                // created, and voe stays set to the uninitialised engine.
                if (voe.init() != 0) {
                    Log.e("VoiceEngine", "Failed voe Init");
                    Toast.makeText(mContext, "录音失败，请检查是否允许录音权限！", 2000)
                            .show();
                } else {
                    // A negative channel id means creation failed; the user sees the same toast
                    // and no stream is started.
                    audioChannel = voe.createChannel();
                    if (audioChannel < 0) {
                        Log.i("VoiceEngine", "Failed voe CreateChannel");
                        Toast.makeText(mContext, "录音失败，请检查是否允许录音权限！", 2000)
                                .show();
                    } else {
                        Compatibility.useWitchMode(mContext);
                        setSpeaker(true);
                        if (voe.setSpeakerVolume(volumeLevel) != 0) {
                            Log.i("VoiceEngine", "Failed setSpeakerVolume");
                        }

                        // The send codec is the first mono ILBC entry, or entry 0 if there is
                        // none. The same index sets the receive payload type.
                        setAudioCodec(getIsacIndex());

                        CodecInst codec = voe.getCodec(getIsacIndex());
                        voe.setRecPayloadType(audioChannel, codec);
                        // Each CodecInst taken from getCodec is disposed after use, as everywhere
                        // else in this class.
                        codec.dispose();
                        /**
                         * ＊－－－设置同源标识－－－＊
                         */
                        if(ssrc != 0) {
                            Log.i(TAG, "同源标识SSRC为:" + ssrc);
                            voe.setLocalSSRC(audioChannel, ssrc);
                        }

                        try {
                            // Port 0 lets the system pick a free UDP port. The socket is closed at
                            // once so the engine can bind that port to receive. If this throws,
                            // audioRxPort keeps its previous value.
                            DatagramSocket s = new DatagramSocket(0);
                            audioRxPort = s.getLocalPort();
                            Log.e(TAG, "audioRxPort:" + audioRxPort);
                            s.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Audio goes to the same host as the video connection, on the UDP port
                        // from the intent.
                        audioTxPort = udp_port;
                        remoteIp = mHost;

                        Log.i(TAG, "remote Host_Ip:" + remoteIp);

                        if (voe.setLocalReceiver(audioChannel, audioRxPort) != 0) {
                            Log.i("VoiceEngine", "Failed setLocalReceiver");
                        }
                        if (voe.setSendDestination(audioChannel, audioTxPort,
                                remoteIp) != 0) {
                            Log.i("VoiceEngine",
                                    "VoE set send destination failed");
                        }
                        // Echo control, noise suppression and gain control are configured before
                        // the channel starts; each failure is only logged.
                        if (voe.setAecmMode(
                                VoiceEngine.AecmModes.SPEAKERPHONE, false) != 0) {
                            Log.i("VoiceEngine",
                                    "VoE set Aecm speakerphone mode failed");
                        }

                        if (voe.setEcStatus(true, VoiceEngine.EcModes.AECM) != 0) {
                            Log.i("VoiceEngine", "voe setEcStatus");
                        }
                        voe.setNsStatus(true,
                                VoiceEngine.NsModes.MODERATE_SUPPRESSION);

                        VoiceEngine.AgcConfig agc_config = new VoiceEngine.AgcConfig(
                                3, 9, true);
                        if (voe.setAgcConfig(agc_config) != 0) {
                            Log.i("VoiceEngine", "VoE set AGC Config failed");
                        }

                        if (voe.setAgcStatus(true,
                                VoiceEngine.AgcModes.FIXED_DIGITAL) != 0) {
                            Log.i("VoiceEngine", "VoE set AGC Status failed");
                        }
                        // Starts receiving, then playout, then sending. check only logs, so a
                        // failed step does not stop the next one.
                        check(voe.startListen(audioChannel) == 0,
                                "Failed StartListen");
                        check(voe.startPlayout(audioChannel) == 0,
                                "VoE start playout failed");
                        check(voe.startSend(audioChannel) == 0,
                                "VoE start send failed");
                    }
                }
            }
        });

        /** 结束通话 **/
        stop_btn.setOnClickListener(new View.OnClickListener() {

            // Hangs up: clears both flags, returns audio to normal mode, stops ringtone and video,
            // cancels the call timer and finishes. isSendUnlock is not set here, so onDestroy
            // still sends the end-call command when isCallIn is true.
            @Override
            public void onClick(View v) {
                titleTextView.setText("访客视频");
                call_timer.setVisibility(View.GONE);
                // Drops a pending auto-hangup so it cannot run while the activity is closing.
                myHandler.removeMessages(200);
                sfu.putBoolean("isCallIn", false);
                sfu.putBoolean("isSetup", false);
                AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
                audioManager.setMode(AudioManager.MODE_NORMAL);
                stopCallMedia();
                StopVideo();

                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                if (timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                }

                if (start_btn != null) {
                    start_btn.setVisibility(View.GONE);
                }
                if (stop_btn != null) {
                    stop_btn.setVisibility(View.GONE);
                }
                if (unlock_btn != null) {
                    unlock_btn.setVisibility(View.GONE);
                }
                if (speaker_btn != null) {
                    speaker_btn.setVisibility(View.GONE);
                }
                finish();
            }
        });

        /** 开锁 **/
        unlock_btn.setOnClickListener(new View.OnClickListener() {

            // Sends the unlock command, then ends the call the same way as hang-up but with
            // isSendUnlock set, so onDestroy sends no separate end-call command.
            @Override
            public void onClick(View v) {
                sfu.putBoolean("isCallIn", false);
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // The partial wake lock is held only for the actionSendCMD call, keeping the CPU
                // awake while the command is handed to KeepAliveService.
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
                wl.acquire();

                KeepAliveService.actionSendCMD(getApplicationContext(), Constants.OUTGO_UNLOCK);

                wl.release();

                isSendUnlock = true;
                sfu.putBoolean("isCallIn", false);
                sfu.putBoolean("isSetup", false);
                myHandler.removeMessages(200);

                // 挂断时停止通话音频
                AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
                audioManager.setMode(AudioManager.MODE_NORMAL);
                stopCallMedia();
                StopVideo();
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                if (timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                }

                if (start_btn != null) {
                    start_btn.setVisibility(View.GONE);
                }
                if (stop_btn != null) {
                    stop_btn.setVisibility(View.GONE);
                }
                if (unlock_btn != null) {
                    unlock_btn.setVisibility(View.GONE);
                }
                if (speaker_btn != null) {
                    speaker_btn.setVisibility(View.GONE);
                }
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The call-in flag is cleared before the 100 ms pause on the UI thread.
        CommonUtils.setCallIn(getApplicationContext(), false);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        myHandler.removeMessages(100);
        myHandler.removeMessages(200);
        myHandler.removeMessages(300);

        // The end-call broadcast is sent only for an incoming call that no path closed with
        // isSendUnlock. Hang-up, confirmed back and message 200 take this route.
        if(isSendUnlock){
            Log.e(TAG, "onDestroy() do not sendUnLock!...");
        }else {
            if(isCallIn){
                Log.e(TAG, "onDestroy() sendUnLock!...");
                Intent recallIntent = new Intent();
                recallIntent.setAction("com.welbefen.callplug.SENDCMD");
                recallIntent.putExtra("cmd", Constants.OUTGO_ENDCALL);
                sendBroadcast(recallIntent);
                try {
                    // A further 100 ms pause follows the broadcast, before the engine and
                    // receivers are torn down.
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }

        if (sfu == null) {
            sfu = new SharedFileUtils(getApplicationContext());
        }
        // Both flags are reset so the next launch does not restore the answered or ringing layout.
        sfu.putBoolean("isSetup", false);
        sfu.putBoolean("isCallIn", false);

        // Undoes the registration made in onResume.
        unregisterReceiver(headsetListener);
        // Same stop, delete and dispose order as in the answer path, leaving voe null.
        if (voe != null) {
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

        // Turns off speakerphone and returns audio to normal mode before the activity goes away.
        setSpeaker(false);
        AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        audioManager.setMode(AudioManager.MODE_NORMAL);

        if (CalledTimerTask != null) {
            CalledTimerTask.cancel();
            CalledTimerTask = null;
        }
        if (CalledTimer != null) {
            CalledTimer.cancel();
            CalledTimer = null;
        }

        /**音视频停止**/
        StopVideo();
        stopCallMedia();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        // Releases the wake lock if it is held and clears the video area's keep-screen-on flag.
        stayAwake(false);

        /**
         * 开启TCP服务，让服务开始持续接收新消息
         */
        String homeNo = CommonUtils.getHouseNo(getApplicationContext());
        // Only when a house number is stored and this was an incoming call. The stored sequence
        // number is passed too, under a brief partial wake lock.
        if(homeNo != null){
            if(isCallIn) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
                wl.acquire();

                KeepAliveService.actionStartRequestServer(getApplicationContext(), homeNo, CommonUtils.getSeqNo(getApplicationContext()));

                wl.release();

            }
        }

       // The superclass call comes last, after all call resources are released.
       super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (isCallIn) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog alertDialog = builder.create();
                alertDialog.setTitle("提示！");
                alertDialog.setMessage("退出会挂掉通话，确定退出吗？");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        });
                alertDialog.show();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // Acquires or releases the lock only when its held state differs from the request, then
    // mirrors the request on the video area's keep-screen-on flag. Before setWakeMode has run,
    // only the flag changes.
    private void stayAwake(boolean awake) {
        if (mWakeLock != null) {
            if (awake && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            } else if (!awake && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }

    private void updateSurfaceScreenOn() {
        if (rlyt_video_area != null) {
            rlyt_video_area.setKeepScreenOn(mStayAwake);
        }
    }


    // Wake-lock level passed to PowerManager.newWakeLock in setWakeMode.
    int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 0x20;

    @SuppressWarnings("deprecation")
    public void setWakeMode(Context context, int mode) {
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        }
        if (mProximitySensor == null) {
            mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }

        //　当已经调用过setWakeMode后需要重设
        boolean washeld = false;
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                Log.i(TAG, "mWakeLock.isHeld");
                washeld = true;

                mWakeLock.release();
            }
            mWakeLock = null;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        mWakeLock = pm.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, CalledActivity.class.getName());
        // Without reference counting, one release undoes any number of acquires, which keeps
        // stayAwake's toggling balanced.
        mWakeLock.setReferenceCounted(false);
        if (washeld) {
            Log.i(TAG, "mWakeLock.acquire");
            mWakeLock.acquire();
        }
    }

    // Any earlier player is released first so only one ringtone plays. This method is synchronized
    // with stopCallMedia on this activity, so creating and releasing the player never interleave.
    public synchronized void playCallMedia() {
        if (mp != null) {
            mp.release();
            mp = null;
        }
        mp = MediaPlayer.create(mContext, R.raw.call_in);
        mp.start();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer player) {
                // Restarting on completion loops the ringtone until stopCallMedia releases the
                // player.
                mp.start();
            }
        });

    }

    // Stops and releases the ringtone player; when nothing is playing it does nothing.
    public synchronized void stopCallMedia() {
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }



    // Starts the ringtone, initialises the H.264 decoder, installs yuvRcvHandlerSet as the frame
    // target and enables decoding. It then replaces any TCPClient with a daemon one for
    // mHost:mPort.
    private void startMedia() {
        Log.e(TAG, "startMedia()");
        if (sfu == null) {
            sfu = new SharedFileUtils(getApplicationContext());
        }

		/** 播放通话中音频 **/
        playCallMedia();

        FfmpegTest.h264DecodeInit();
        FfmpegTest.yuvSendHandlerSet(yuvRcvHandlerSet);
        FfmpegTest.setDecodeStart(true);


        if(tcpClient!=null) {
            tcpClient.Abort();
            tcpClient = null;
        }

        Log.e("TCPClient", "IP=" + mHost + "端口=" + mPort);
        // With an empty host no TCP client is started, so no video arrives.
        if (!(mHost.equals(""))) {
            tcpClient = new TCPClient(mHost, mPort, mContext);
            tcpClient.setDaemon(true);
            tcpClient.start();

            /**自动化测试打开音频**/
            if (sfu.isContainsKey("auto_test_mode") && sfu.getBoolean("auto_test_mode")) {
                start();
            }
        }
    }

    // Drops queued frame messages on both handlers, disables decoding and aborts the TCP client.
    // Hang-up, unlock, message 200/300 and onDestroy all call it.
    public void StopVideo() {
        if (yuvRcvHandlerSet != null) {
            yuvRcvHandlerSet.removeMessages(1);
        }
        if (FfmpegTest.tcpRcvHandler != null) {
            FfmpegTest.tcpRcvHandler.removeMessages(1);
        }

        FfmpegTest.setDecodeStart(false);
        if(tcpClient!=null){
            tcpClient.Abort();
            tcpClient = null;
        }
    }

    // Drops a pending auto-hangup and stops the ringtone. Only when sfu is null is it recreated
    // here, with "isCallIn" cleared.
    private void stopMedia() {

        if (sfu == null && mContext != null) {
            sfu = new SharedFileUtils(getApplicationContext());
            sfu.putBoolean("isCallIn", false);
        }

		/**停止声音**/
        if (myHandler != null) {
            myHandler.removeMessages(200);
        }

        stopCallMedia();

        return;
    }
    // Answers from code, as the auto-test path in startMedia does. Its steps mirror the start
    // button listener in initView, so both must change together.
    public void start() {

        // 取消呼叫等待计时
        if (CalledTimerTask != null) {
            CalledTimerTask.cancel();
            CalledTimerTask = null;
        }
        if (CalledTimer != null) {
            CalledTimer.cancel();
            CalledTimer = null;
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // 发送广播启动通话
        Intent recallIntent = new Intent();
        recallIntent.setAction("com.welbefen.callplug.SENDCMD");
        recallIntent.putExtra("cmd", Constants.OUTGO_SETUP);
        sendBroadcast(recallIntent);

        titleTextView.setText("访客通话");
        call_timer.setVisibility(View.VISIBLE);
        sfu.putBoolean("isCallIn", false);

        speaker_btn.setVisibility(View.VISIBLE);
        start_btn.setVisibility(View.GONE);

        stopMedia();

        sfu.putBoolean("isSetup", true);
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        time = 0;
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        time++;
                        if (time > 55) {
                            Log.e(TAG, "通话超时自挂");
                            isSendUnlock = true;
                            finish();
                        }
                        if (time < 60) {
                            if (time < 10) {
                                timer_txt.setText("00:00:0" + time);
                            } else {
                                timer_txt.setText("00:00:" + time);
                            }
                        } else if (time >= 60 && time < 3600) {
                            String min;
                            if ((time / 60 + "").length() == 2) {
                                min = time / 60 + "";
                            } else {
                                min = "0" + time / 60;
                            }
                            long sec = time - (Integer.parseInt(min) * 60);
                            if (sec < 10) {
                                timer_txt.setText("00:" + min + ":0"
                                        + sec);
                            } else {
                                timer_txt.setText("00:" + min + ":"
                                        + sec);
                            }
                        }

                    }

                });
            }
        };
        timer = new Timer(true);
        timer.schedule(timerTask, 1000, 1000);

        if (voe != null) {
            check(voe.stopSend(audioChannel) == 0,
                    "VoE stop send failed");
            check(voe.stopPlayout(audioChannel) == 0,
                    "VoE stop playout failed");
            check(voe.stopListen(audioChannel) == 0,
                    "VoE stop listen failed");
            check(voe.deleteChannel(audioChannel) == 0,
                    "VoE delete channel failed");
            voe.dispose();
            voe = null;
        }
        voe = new VoiceEngine();
        if (voe.init() != 0) {
            Log.e("VoiceEngine", "Failed voe Init");
            Toast.makeText(mContext, "录音失败，请检查是否允许录音权限！", 2000)
                    .show();
        } else {
            audioChannel = voe.createChannel();
            if (audioChannel < 0) {
                Log.i("VoiceEngine", "Failed voe CreateChannel");
                Toast.makeText(mContext, "录音失败，请检查是否允许录音权限！", 2000)
                        .show();
            } else {
                Compatibility.useWitchMode(mContext);
                setSpeaker(true);
                if (voe.setSpeakerVolume(volumeLevel) != 0) {
                    Log.i("VoiceEngine", "Failed setSpeakerVolume");
                }

                setAudioCodec(getIsacIndex());

                CodecInst codec = voe.getCodec(getIsacIndex());
                voe.setRecPayloadType(audioChannel, codec);
                codec.dispose();
                /**
                 * ＊－－－设置同源标识－－－＊
                 */
                if(ssrc != 0) {
                    Log.i(TAG, "同源标识SSRC为:" + ssrc);
                    voe.setLocalSSRC(audioChannel, ssrc);
                }

                try {
                    DatagramSocket s = new DatagramSocket(0);
                    audioRxPort = s.getLocalPort();
                    Log.e(TAG, "audioRxPort:" + audioRxPort);
                    s.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                audioTxPort = udp_port;
                remoteIp = mHost;

                Log.i(TAG, "remote Host_Ip:" + remoteIp);

                if (voe.setLocalReceiver(audioChannel, audioRxPort) != 0) {
                    Log.i("VoiceEngine", "Failed setLocalReceiver");
                }
                if (voe.setSendDestination(audioChannel, audioTxPort,
                        remoteIp) != 0) {
                    Log.i("VoiceEngine",
                            "VoE set send destination failed");
                }
                if (voe.setAecmMode(
                        VoiceEngine.AecmModes.SPEAKERPHONE, false) != 0) {
                    Log.i("VoiceEngine",
                            "VoE set Aecm speakerphone mode failed");
                }

                if (voe.setEcStatus(true, VoiceEngine.EcModes.AECM) != 0) {
                    Log.i("VoiceEngine", "voe setEcStatus");
                }
                voe.setNsStatus(true,
                        VoiceEngine.NsModes.MODERATE_SUPPRESSION);

                VoiceEngine.AgcConfig agc_config = new VoiceEngine.AgcConfig(
                        3, 9, true);
                if (voe.setAgcConfig(agc_config) != 0) {
                    Log.i("VoiceEngine", "VoE set AGC Config failed");
                }

                if (voe.setAgcStatus(true,
                        VoiceEngine.AgcModes.FIXED_DIGITAL) != 0) {
                    Log.i("VoiceEngine", "VoE set AGC Status failed");
                }
                check(voe.startListen(audioChannel) == 0,
                        "Failed StartListen");
                check(voe.startPlayout(audioChannel) == 0,
                        "VoE start playout failed");
                check(voe.startSend(audioChannel) == 0,
                        "VoE start send failed");
            }
        }
    }

    /********************************
     * END　打开音频
     **************************************/

    /********************************
     * Start　录音测试
     **************************************/

    /**
     * 获取录音缓存目录
     **/
    private String getDebugDirectory() {
        // Base folder for debug recordings: LOG_DIR directly under the external storage root.
        return Environment.getExternalStorageDirectory().toString() + "/"
                + LOG_DIR;
    }

    private String getSaveDirectory() {
        return Environment.getExternalStorageDirectory().toString() + "/"
                + LOG_DIR + "/"
                + (new SimpleDateFormat("yyyy-MM-dd hh-mm-ss"))
                .format(new Date());
    }

    // When the base folder is missing, creates only it and returns mkdir's result. Otherwise it
    // creates a folder named by the current time, using the 12-hour "hh" field, and returns
    // whether that path is or becomes a directory.
    private boolean createDebugDirectory() {
        File webrtc_dir = new File(getDebugDirectory());
        if (!webrtc_dir.exists())
            return webrtc_dir.mkdir();
        else {
            File file = new File(webrtc_dir.getPath() + "/"
                    + (new SimpleDateFormat("yyyy-MM-dd hh-mm-ss"))
                    .format(new Date()));
            if (!file.exists()) {
                return file.mkdir();
            } else {
                return file.isDirectory();
            }
        }
    }


    /**
     * 自定义是否允许录音功能
     **/
    public void setDebuging(boolean enable) {
        // Off stops the engine's debug recording. On writes record_ plus a timestamp and .dat into
        // the base folder. Failures are only logged.
        if (!enable) {
            check(voe.stopDebugRecording() == 0, "Failed stopping debug");
            return;
        }

        if (!createDebugDirectory()) {
            check(false, "Unable to create debug directory.");
            return;
        }
        String debugDirectory = getDebugDirectory();
        check(voe.startDebugRecording(debugDirectory
                        + String.format("/record_%s.dat", (new SimpleDateFormat(
                        "yyyy-MM-dd hh-mm-ss")).format(new Date()))) == 0,
                "Failed starting debug");
    }

    /**
     * 自定义是否在存入录制RTP包文件
     **/
    public void setIncomingVoeRtpDump(boolean enable) {
        if (!enable) {
            check(voe.stopRtpDump(audioChannel, VoiceEngine.RtpDirections.INCOMING) == 0,
                    "voe stopping Incoming rtp dump");
        } else {
            // fileName names the dump folder; mkdir creates only its last level.
            String debugDirectory =  fileName;
            java.io.File filedir = new File(debugDirectory);
            if (!filedir.exists()) {
                filedir.mkdir();
            }
            // Incoming RTP packets on audioChannel are dumped to moblie_recive.rtp inside that
            // folder.
            check(voe.startRtpDump(audioChannel, debugDirectory
                            + "/moblie_recive.rtp", VoiceEngine.RtpDirections.INCOMING) == 0,
                    "voe starting Incoming rtp dump wrong！");
        }
    }

    /**
     * 自定义是否在存入发送RTP包文件
     **/
    public void setOutGoingVoeRtpDump(boolean enable) {
        if (!enable) {
            check(voe.stopRtpDump(audioChannel, VoiceEngine.RtpDirections.OUTGOING) == 0,
                    "voe stopping OutGoing rtp dump");
        } else {
            String debugDirectory = fileName;
            java.io.File filedir = new File(debugDirectory);
            if (!filedir.exists()) {
                filedir.mkdir();
            }
            // Outgoing RTP packets on audioChannel are dumped to moblie_send.rtp inside the same
            // folder.
            check(voe.startRtpDump(audioChannel, debugDirectory
                            + "/moblie_send.rtp", VoiceEngine.RtpDirections.OUTGOING) == 0,
                    "voe starting OutGoing rtp dump   wrong！");
        }
    }

    public int audioCodecIndex() {
        return audioCodecIndex;
    }

    // Records the index, then applies that engine codec as the send codec on audioChannel. It
    // needs a created channel, so the answer path calls it after createChannel.
    public void setAudioCodec(int codecNumber) {
        audioCodecIndex = codecNumber;
        CodecInst codec = voe.getCodec(codecNumber);
        check(voe.setSendCodec(audioChannel, codec) == 0, "Failed setSendCodec");
        codec.dispose();
    }

    // Fetches every codec the engine lists. The caller owns the returned CodecInst objects and
    // must dispose them, as getIsacIndex does.
    private CodecInst[] defaultAudioCodecs() {
        CodecInst retVal[] = new CodecInst[voe.numOfCodecs()];
        for (int i = 0; i < voe.numOfCodecs(); ++i) {
            retVal[i] = voe.getCodec(i);
        }
        return retVal;
    }

    /**
     * 查找单声道ILBC编码的序号，找不到时返回0
     **/
    public int getIsacIndex() {
        // Scans the codec list, keeping the loop index outside the loop so the match position
        // survives the break. All fetched codecs are disposed before returning.
        CodecInst codec = null;
        int codecNumber = 0;
        CodecInst codecs[] = defaultAudioCodecs();
        for ( codecNumber = 0; codecNumber < codecs.length;
              ++codecNumber) {
            codec = codecs[codecNumber];
            if (codec.name().contains("ILBC")
                    && codec.channels() == 1) {
                break;
            }
        }
        for (CodecInst c : codecs) {
            c.dispose();
        }
        // If the third entry (index 2) is mono ILBC, the loop breaks there and 2 is returned. With
        // no match, codecNumber ends equal to the length, and 0 is returned.
        return codecNumber < codecs.length ? codecNumber : 0;
    }

    public boolean speakerEnabled() {
        return speakerEnabled;
    }

    // Stores the request only; the actual routing also depends on the headset state in
    // updateAudioOutput.
    public void setSpeaker(boolean enable) {
        speakerEnabled = enable;
        updateAudioOutput();
    }



    private void updateAudioOutput() {
        // For example, with a headset plugged in, speakerphone stays off even when speakerEnabled
        // is true.
        boolean useSpeaker = !headsetPluggedIn && speakerEnabled;
        AudioManager audioManager =
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        audioManager.setSpeakerphoneOn(useSpeaker);
    }

    // Failures are only logged under WEBRTC-CHECK; execution always continues.
    private void check(boolean value, String message) {
        if (!value) {
            Log.e("WEBRTC-CHECK", message);
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Log.i("CalledActivity--OnNewIntent", "CalledActivity--OnNewIntent");

        if (sfu == null) {
            sfu = new SharedFileUtils(getApplicationContext());
        }

        initView(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (contextRegistry == null) {
            contextRegistry = new NativeWebRtcContextRegistry();
            contextRegistry.register(this);
        }

        if (headsetListener != null) {
            unregisterReceiver(headsetListener);
        }
        IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headsetListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().compareTo(Intent.ACTION_HEADSET_PLUG) == 0) {
                    // A "state" extra of 1 means plugged in; a missing extra defaults to 0 and
                    // counts as unplugged. Routing is then updated at once.
                    headsetPluggedIn = intent.getIntExtra("state", 0) == 1;
                    updateAudioOutput();
                }
            }
        };
        registerReceiver(headsetListener, receiverFilter);

        if (sfu == null) {
            sfu = new SharedFileUtils(getApplicationContext());
        }

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                float distance = event.values[0];
                boolean active = (distance >= 0.0 && distance < PROXIMITY_THRESHOLD && distance < mProximitySensor.getMaximumRange());

                if (active) {
                    stayAwake(false);
                } else {
                    stayAwake(true);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    // Created when the activity is constructed, so it runs on the main looper and renderer updates
    // happen on the UI thread. Message 0 passes arg1 and arg2 to the renderer. Message 1 also
    // passes FfmpegTest's Y, U and V planes. A zero arg1 is ignored.
    public Handler yuvRcvHandlerSet = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (msg.arg1 != 0) {
                        mGLFRenderer.update(msg.arg1, msg.arg2);
                    }
                    break;
                case 1:

                    if (msg.arg1 != 0) {
                        mGLFRenderer.update(FfmpegTest.yData, FfmpegTest.uData, FfmpegTest.vData, msg.arg1, msg.arg2);
                    }
                    break;
                default:
                    break;
            }
        }
    };


    // Call-control messages. 0 shows the buttons and schedules an auto-hangup in 50 seconds. 200
    // closes the call and finishes without setting isSendUnlock. 300 closes it with isSendUnlock
    // set.
    public Handler myHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    /** 定时挂断通话 **/
                    removeMessages(200);
                    myHandler.sendEmptyMessageDelayed(200, 50 * 1000);

                    if (start_btn != null) {
                        start_btn.setVisibility(View.VISIBLE);
                    }
                    if (stop_btn != null) {
                        stop_btn.setVisibility(View.VISIBLE);
                    }
                    if (unlock_btn != null) {
                        unlock_btn.setVisibility(View.VISIBLE);
                    }
                    break;
                case 200: {

                    // isSendUnlock is left unset, so onDestroy still sends end-call for an
                    // incoming call.
                    stopMedia();
                    StopVideo();

                    finish();
                    break;
                }
                case 300: {
                    //主动结束
                    isSendUnlock = true;


                    stopMedia();
                    StopVideo();
                    finish();

                    break;
                }
                default:
                    break;
            }
        }
    };
}
