/*
 * Runs a sticky foreground Android service that keeps one TCP connection open to a relay server
 * and reacts to call packets pushed over it. A RESTART_TCP message on mHandler checks the network
 * and the disable flag, then startConnect queues a ConnectionThread on a single-thread executor.
 * That thread fetches host and ports over HTTP, connects, sends one registration packet per stored
 * house, arms the heartbeat alarm and loops reading packets. Outgoing commands from intents,
 * broadcasts and pings go through a second single-thread executor to sendCMD, which writes to the
 * shared volatile mSocket. Every failure path closes the socket and calls sendMessageDelay to
 * reconnect, coordinated by the isStarting and isAbort flags.
 */
package com.welbefen.callplug.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.welbefen.callplug.activity.CalledActivity;
import com.welbefen.callplug.activity.utlis.ByteConvertUtils;
import com.welbefen.callplug.activity.utlis.CommonUtils;
import com.welbefen.callplug.activity.utlis.Constants;
import com.welbefen.callplug.activity.utlis.SharedFileUtils;
import com.welbefen.callplug.bd.DbHelper;
import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.Manifest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

@SuppressLint("NewApi")
public class KeepAliveService extends Service {

	private static final String TAG = KeepAliveService.class.getName();
	public static final String PREF_STARTED = "isStarted";
    
    /**
     * Intent actions dispatched by handleCommand; the static action* helpers below build intents
     * that carry them.
     */
    public static final String ACTION_START_REQUEST_SERVER = "com.welbefen.callplug.keepalive.START_REQUEST_SERVER";
    public static final String ACTION_STOP_REQUEST_SERVER = "com.welbefen.callplug.keepalive.STOP_REQUEST_SERVER";
    public static final String ACTION_RECONNECT = "com.welbefen.callplug.keepalive.RECONNECT";
    public static final String ACTION_KEEPALIVE = "com.welbefen.callplug.keepalive.KEEP_ALIVE";
    public static final String ACTION_SENDCMD = "com.welbefen.callplug.keepalive.SENDCMD";
    
    
    /**
     * Message codes for mHandler, whose switch reacts to RESTART_TCP alone.
     */
    private static final int REQUEST_SUCCESS = 80;
    private static final int REQUEST_FALIED = 81;
    private static final int TCP_EXCEPTION = 82;
    private static final int RESTART_TCP = 83;

    /**
     * Broadcast action that SendCMD_BroadcastReceiver listens for; see registerServiceBroadcasts.
     */
    public static final String SENDCMD = "com.welbefen.callplug.SENDCMD";

	SendCMD_BroadcastReceiver sendCMD_BroadcastReceiver;
   
    /**
     * alarm is armed after a successful registration and cancelled whenever the socket closes;
     * staticAlarm's long loop is cancelled on create and set again on destroy or task removal
     * unless the service is disabled.
     */
    Alarm alarm = null;
    StaticAlarm staticAlarm = null;
    
    //debug log 模式
    boolean debugMode = false;
    //debug log 路径
    String debugUrl = "http://keepalive.example:2222";
    
    private static ConnectionLog mLog;

	private ConnectivityManager mConnMan;
	private NotificationManager mNM;

	/**
	 * Parameter types used to look up startForeground(int, Notification) and
	 * stopForeground(boolean) by reflection in onCreate.
	 */
	private static final Class[] mStartForegroundSignature = new Class[] {
		int.class, Notification.class};

	private static final Class[] mStopForegroundSignature = new Class[] {
	boolean.class};

	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Argument arrays reused on each reflective call; they are filled just before invoke.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	/**
	 * Writes at info level to logcat under TAG; callers usually prefix TAG again inside the
	 * message.
	 */
	public static void log(String msg) {
		Log.i(TAG, msg);
    }
    
	
	private SharedFileUtils sfu;
	/**
	 * Static single-thread executor that runs ConnectionThread. It is created in onCreate and shut
	 * down and set to null in onDestroy, and startConnect queues nothing while it is null.
	 */
	private static ExecutorService executorService = null;
	public static boolean isCallIn  = false;
	
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Debug settings are read again on every restart, so a change made in settings
				// takes effect at the next connect. If the service is disabled and no call is
				// flagged in, the service tears itself down instead of connecting.
				case RESTART_TCP:
					mHandler.removeMessages(RESTART_TCP);
					Log.e(TAG, "...重启线程。。。。");
					log(TAG+"---->"+"handleMessage--->RESTART_TCP ...重启线程。。。。");
 					if (isNetworkAvailable()) {
 						//网络可用时读取调试配置
						debugMode =  CommonUtils.getDebugMode(getApplicationContext());
						debugUrl = CommonUtils.getDebugServer(getApplicationContext());

     					 if(!CommonUtils.getDisableService(getApplicationContext())){
     						mHandler.removeMessages(RESTART_TCP);
 							startConnect(debugMode, debugUrl);
     					 }else{
     						 Log.e(TAG, "RESTART_TCP>>>>服务被禁止启动。。。");
     							if(!CommonUtils.getCallIn(getApplicationContext())){
									stopConnect();
	     							stopSelf();
     							}
     					 }

					} else {
						Log.e(TAG, "未开启网络连接！。。。");
						log(TAG+"---->"+"未开启网络连接！。。。");
					}
					// Drops any RESTART_TCP queued while startConnect was sleeping, so one restart
					// request yields one attempt.
					mHandler.removeMessages(RESTART_TCP);
					break;

			}
		}
	};

	@Override
	public void onCreate() {
		// Setup order matters here: the executor, receiver and foreground state exist before the
		// first RESTART_TCP is scheduled at the end. The log file is created only if its logs
		// directory already exists; otherwise the IOException is swallowed.
		log(TAG + "---->"+"Service_onCreate");
		try {
			createDebugDirectory();

			File file = new File(Environment.getExternalStorageDirectory()
					.toString()
					+ "/AjbDoorBell/logs/keepAlived-log");
			if (!file.exists()) {
				// 如果 当前文件不存在，则创建
				file.createNewFile();
			}
		} catch (IOException e) {

		}

		// A fresh executor is made per create; because the field is static, it replaces whatever a
		// previous instance left.
		executorService = Executors.newSingleThreadExecutor();
        registerServiceBroadcasts();        
                
		mConnMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		try {
			// If either lookup fails, both are set to null and the compat wrappers fall back to
			// NotificationManager.
			mStartForeground = KeepAliveService.class.getMethod("startForeground",
					mStartForegroundSignature);
			mStopForeground = KeepAliveService.class.getMethod("stopForeground",
					mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			mStartForeground = mStopForeground = null;
		}
		
		// Notification id 1 pairs with stopForegroundCompat(1) in onDestroy.
		Notification notification = new Notification(R.drawable.connected_notify, "Foreground Service Started.",
				System.currentTimeMillis());
		Intent intent = new Intent(this, CalledActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		notification.setLatestEventInfo(this,
				"Foreground Service", "Foreground Service Started.", contentIntent);
		startForegroundCompat(1, notification);

		if (null==sfu ) {
			sfu = new SharedFileUtils(getApplicationContext());
		}
		
		// Clears any alarm left by an earlier instance; startConn arms it again once registration
		// succeeds.
		if (alarm==null) {
			alarm = new Alarm();
			alarm.CancelAlarm(getApplicationContext());
		}
		
		if (staticAlarm==null) {
			staticAlarm = new StaticAlarm();
			staticAlarm.CancelLongLoopAlarm(getApplicationContext());
		}
		
		//开启链接
		sendMessageDelay();
	}

	/**
	 * When the reflective method exists, it is invoked and reflection errors are only printed,
	 * with no fallback. The plain notify path runs only when the lookup in onCreate failed.
	 */
	private void startForegroundCompat(int id, Notification notification) {
		// If we have the new startForeground API, then use it.
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			try {
				mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return;
		}

		// Fall back on the old API.
		mNM.notify(id, notification);
	}

	/**
	 * This is a wrapper around the new stopForeground method, using the older
	 * APIs if it is not available.
	 */
	private void stopForegroundCompat(int id) {
		// If we have the new stopForeground API, then use it.
		if (mStopForeground != null) {
			// TRUE asks stopForeground to remove the notification as well.
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return;
		}

		// Fall back on the old API.
		mNM.cancel(id);
	}

	@SuppressLint("SdCardPath")
	private String getLogDirectory() {
		// Root for the debug files: external storage plus /AjbDoorBell.
		String appLogDirectory = Environment
				.getExternalStorageDirectory().toString() + "/AjbDoorBell";
		return appLogDirectory;
	}


	/**
	 * Creates at most one directory level per call. If the root is missing, it makes the root and
	 * returns that result without touching logs; otherwise it creates logs or checks that it is a
	 * directory. On fresh storage, logs appears only at the second onCreate, so the log file
	 * follows one start later. onCreate ignores the result.
	 */
	private boolean createDebugDirectory() {
		boolean bresult = false;
		File webrtc_dir = new File(getLogDirectory());
		if (!webrtc_dir.exists()) {
			if (webrtc_dir.mkdir()) {
				bresult = true;
			} else {
				bresult = false;
			}
		} else {
			File file = new File(webrtc_dir.getPath() + "/logs");
			if (!file.exists()) {
				if (file.mkdir()) {
					bresult = true;
				} else {
					bresult = false;
				}
			} else {
				if (file.isDirectory()) {
					bresult = true;
				} else {
					bresult = false;
				}
			}
		}
		return bresult;
	}


    /**
     * The receiver is kept in a field so onDestroy can unregister the same instance.
     */
    private void registerServiceBroadcasts() {
    	sendCMD_BroadcastReceiver = new SendCMD_BroadcastReceiver();
    	IntentFilter intentFilter = new IntentFilter(SENDCMD);
    	// Only senders holding the plug-in's signature permission (this app) reach the call connection.
    	registerReceiver(sendCMD_BroadcastReceiver, intentFilter, Manifest.permission.CALL_KEEPALIVE, null);
    }

    private void unregisterServiceBroadcasts() {
    	unregisterReceiver(sendCMD_BroadcastReceiver);
    }
    
	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system recreate the service after it is killed, redelivering a
		// null intent, which handleCommand logs and ignores.
		log(TAG + "---->"+"Service_onStartCommand");
		this.handleCommand(intent);
		return START_STICKY;
	}

	//服务被销毁时，若未禁止服务则重启服务
	public void onDestroy() {
		// Teardown order: remove the foreground notification, cancel both alarms, unregister the
		// receiver, and clear pending handler messages so no RESTART_TCP fires later. Then set
		// isAbort so the receive loop stops between packets, and interrupt the connection worker
		// via shutdownNow.
		log(TAG + "---->"+"Service_Destroying");

		stopForegroundCompat(1);
		if (alarm!=null) {
			alarm.CancelAlarm(getApplicationContext());
		}
		
		if (staticAlarm!=null) {
			staticAlarm.CancelLongLoopAlarm(getApplicationContext());
		}
		
		unregisterServiceBroadcasts();
		mHandler.removeCallbacksAndMessages(null);
		
		if (executorService != null) {
			isAbort = true;
			if (!executorService.isShutdown()) {
				executorService.shutdownNow();
			}
			executorService = null;
		}
		// shutdown still runs commands already queued but makes later execute calls throw
		// RejectedExecutionException.
		cmdSender.shutdown();
		
		super.onDestroy();
		//如果不是禁止服务
		if (!CommonUtils.getDisableService(getApplicationContext())) {
			//服务被销毁了就要尽快重启服务
			Intent localIntent = new Intent(this, KeepAliveService.class);
			// Restarts itself from onDestroy; the new instance receives
			// ACTION_START_REQUEST_SERVER, which schedules a connect through sendMessageDelay.
			localIntent.setAction(ACTION_START_REQUEST_SERVER);// 设置启动服务的动作
			startService(localIntent);// 启动服务
	
			if (staticAlarm!=null) {
	            //按指定的间隔值时间对服务进行定时检查
				staticAlarm.SetLongLoopAlarm(getApplicationContext(),2L);
			}	
		} else {
			//停止心跳
			if(alarm!=null){
	            alarm.CancelAlarm(getApplicationContext());
			}

			//停止检查
			if(staticAlarm!=null){
				staticAlarm.CancelLongLoopAlarm(getApplicationContext());
			}
		}
		

	}

	public void handleCommand(Intent intent) {
		
		// sfu is created lazily because the system can deliver a command before onCreate's
		// assignment is relied on elsewhere.
		if (null==sfu ) {
			sfu = new SharedFileUtils(getApplicationContext());
		}
		
		// An empty action is rejected here. A null action passes this test but matches no branch,
		// because each branch checks for null again.
		if(null!=intent && !"".equals(intent.getAction())) {
			
			if ((null!=intent.getAction()) && intent.getAction().equals(ACTION_SENDCMD)) {
				log(TAG + "---->"+"ACTION_SENDCMD>>>>>>>>>>>");
				byte[] cmdData = intent.getByteArrayExtra("cmd");
				// Queued rather than written inline, so the main thread doesn't block on socket
				// I/O; isPing is false, so a failed send does not trigger a reconnect.
				sendCMDAsync(cmdData, false);
			}else if ((null!=intent.getAction()) && intent.getAction().equals(ACTION_START_REQUEST_SERVER)) {
				log(TAG + "---->"+"ACTION_START_REQUEST_SERVER");
				sendMessageDelay();
			}else if (null!=intent.getAction() && intent.getAction().equals(ACTION_KEEPALIVE)) {
				//服务不是主动禁止的
				if(!CommonUtils.getDisableService(getApplicationContext())){
					// Heartbeat ping; isPing true makes a failed write schedule a reconnect.
					sendCMDAsync(Constants.OUTGO_PING, true);
				}
			}else if (null!=intent.getAction() && intent.getAction().equals(ACTION_STOP_REQUEST_SERVER)) {

				// A stop request is ignored while a call is flagged in.
				if(!CommonUtils.getCallIn(getApplicationContext())){

					stopConnect();
					stopSelf();
					
				}
				
				
				
			}
			
		} else {
			log(TAG + "---->"+"handleCommand() intent.getAction()==null");
		}

	}
	
	/**
	 * Coalesces reconnect requests: any pending RESTART_TCP is removed before a new one is posted
	 * 300 ms out. Several failures inside that window produce a single attempt.
	 */
	private void sendMessageDelay() {
		mHandler.removeMessages(RESTART_TCP);
		//延时300毫秒后重新建立连接
		mHandler.sendEmptyMessageDelayed(RESTART_TCP,300);
	}




	/**
	 * Static entry points for other components; each starts the service, creating it if needed,
	 * with one action.
	 */
	public static void actionPing(Context ctx) {
    	Intent i = new Intent(ctx, KeepAliveService.class);
    	i.setAction(KeepAliveService.ACTION_KEEPALIVE);
        ctx.startService(i);
    }
    
  public static void actionSendCMD(Context ctx, byte[] cmdData) {
      Intent i = new Intent(ctx, KeepAliveService.class);
      i.setAction(KeepAliveService.ACTION_SENDCMD);
      i.putExtra("cmd", cmdData);
      ctx.startService(i);
  }
	/**
	 * The house number for the server request is read later by ConnectionThread from CommonUtils,
	 * not from this intent.
	 */
	public static void actionStartRequestServer(Context ctx,String houseNo, int seqNo) {
		Intent i = new Intent(ctx, KeepAliveService.class);
		i.setAction(KeepAliveService.ACTION_START_REQUEST_SERVER);
		ctx.startService(i);
	}

	public static void actionStopRequestServer(Context ctx) {
		Intent i = new Intent(ctx, KeepAliveService.class);
		i.setAction(KeepAliveService.ACTION_STOP_REQUEST_SERVER);
		ctx.startService(i);
	}
    
    /**
     * shutdownNow interrupts running work; it then waits up to 100 ms, retries shutdownNow and
     * waits another 100 ms. If interrupted, it cancels again and restores the interrupt flag.
     */
    private void shutdownAndAwaitTermination(ExecutorService pool) {
 	   pool.shutdownNow(); // Disable new tasks from being submitted
       try {
		    // Wait a while for existing tasks to terminate
      	   if (!pool.awaitTermination(100, TimeUnit.MILLISECONDS)) {
		       pool.shutdownNow(); // Cancel currently executing tasks
               // Wait a while for tasks to respond to being cancelled
     	       if (!pool.awaitTermination(100, TimeUnit.MILLISECONDS))
     	           System.err.println("Pool did not terminate");
     	    }
         } catch (InterruptedException ie) {
              // (Re-)Cancel if current thread also interrupted
              pool.shutdownNow();
              // Preserve interrupt status
              Thread.currentThread().interrupt();
          }
   }
    

    
    /**
     * Called when the user removes the app's task; it applies the same restart-or-stop rule as
     * onDestroy.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
    	
    	//如果不是禁止服务
    	if(!CommonUtils.getDisableService(getApplicationContext())){
    		
    		//服务被移除了就要尽快重启服务
    		Intent localIntent = new Intent(this, KeepAliveService.class);
    		localIntent.setAction(ACTION_START_REQUEST_SERVER);// 设置启动服务的动作
    		startService(localIntent);// 启动服务
    		
    		if (staticAlarm!=null) {
    			//按指定的间隔值时间对服务进行定时检查
    			staticAlarm.SetLongLoopAlarm(getApplicationContext(),2L);
    		}
    	} else {
    		
    		//停止心跳
    		if(alarm!=null){
    			alarm.CancelAlarm(getApplicationContext());
    		}
    		
    		//停止检查
    		if(staticAlarm!=null){
    			staticAlarm.CancelLongLoopAlarm(getApplicationContext());
    		}
    	}
    	
    }

	// 建立链接
	public synchronized void startConnect(Boolean debugMode,String debugUrl) {
		// Synchronized with stopConnect and closeSocket. isStarting is checked, then checked again
		// after a 500 ms pause, so a ConnectionThread that set it during the pause prevents a
		// second one being queued.
		mHandler.removeMessages(RESTART_TCP);
		if (!isStarting) {
			try {
				
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// 再次确认没有正在启动的连接
			if (!isStarting ) {
				if (executorService != null) {
					executorService.execute(new ConnectionThread(debugMode,debugUrl));
				}
			}
		} else {
			log(TAG + "---->"+"startConnect()>>>>>>>isStarting...........");
		}
	}
	// 停止连接
	public synchronized void stopConnect() {
		log(TAG + "---->" + "stopConnect()>>>>>>>");
		closeSocket();
	}
	
	/**
	 * Shared by the connection thread, which assigns it, sendCMD, which writes to it, and
	 * closeSocket, which nulls it; volatile makes each thread see the latest reference.
	 */
	private volatile Socket mSocket = null;

	/**
	 * One connection attempt plus its receive loop, run on executorService; it reads and writes
	 * the outer service's fields.
	 */
	private class ConnectionThread implements Runnable {
		/**
		 * Packet header layout: a 2-byte sign, a 4-byte type and a 4-byte data length, 2 + 4 + 4 =
		 * 10 bytes.
		 */
		private static final int PACKATHEADER_LENGTH = 10;
		private static final int PACKATHEADER_TYPE_LENGTH = 4;
		private static final int PACKATHEADER_DATALEN_LENGTH = 4;
		private static final int PACKATHEADER_SIGN_LENGTH = 2;
		private DataInputStream dis;
		private DataOutputStream dos;

		/**
		 * Defaults that run() replaces with values parsed from the HTTP response before startConn
		 * is called.
		 */
		private String mHost = "203.0.113.10";
		private int mPort = 6080;
		private int udp_port = 9090;


		private Cursor cursor = null;
		private DbHelper dbHelper = null;

		private boolean debugMode = false;
		private String url = "http://keepalive.example:2222/proxyserver/ProxyServlet";
		private String debugURL = "";
		
		private ConnectionThread() {
		}
		
		public  ConnectionThread(boolean debugMode,String debugURL) {
			this.debugMode = debugMode;
			if(debugURL != ""){
				this.debugURL = debugURL;
			}

		}

		@Override
		public void run() {
			// Checked again because startConnect may have queued this runnable while another run
			// was still registering.
			if (!isStarting) {
				// 开始链接
				isStarting = true;
				isAbort = false;

				if(this.debugMode){
					//调试模式使用接口地址；false:正式环境用户使用接口地址
					url = this.debugURL+"/proxyserver/ProxyServlet";
				}else{
					url = "http://keepalive.example:2222/proxyserver/ProxyServlet";
				}

				// Builds a GET of url + "?houseCode=" + the stored house number; the body is
				// expected as "host,port,udpPort".
				String ret = sendHttpRequest(url+"?houseCode="+CommonUtils.getHouseNo(getApplicationContext()));
				// A null result means a non-200 status or an exception. isStarting is cleared
				// first so the scheduled retry is not blocked.
				if(null==ret) {
					
					mHandler.sendEmptyMessage(REQUEST_FALIED);
					
					//停止本次连接通道
					isStarting = false;
					 
					if (!isStarting && !CommonUtils.getDisableService(getApplicationContext())) {
						sendMessageDelay();
					}
					
					closeSocket();
				} else {
					String[] strs = ret.trim().split(",");
			
					try {
						sfu.putString("HOST_IP", strs[0].trim());
						sfu.putInt("PORT", Integer.parseInt(strs[1].trim()));
						sfu.putInt("UDP_PORT",Integer.parseInt(strs[2].trim()));

						mHost = strs[0].trim();
						mPort = Integer.parseInt(strs[1].trim());
						udp_port = Integer.parseInt(strs[2].trim());
					} catch (RuntimeException e) {
						log(TAG + "---->" + "Invalid server response: " + ret);
						isStarting = false;
						if (!CommonUtils.getDisableService(getApplicationContext())) {
							sendMessageDelay();
						}
						return;
					}

					
					//服务不是主动禁止的
					if (!CommonUtils.getDisableService(getApplicationContext())) {
						startConn();
					} else {
						log(KeepAliveService.TAG + "---->"+"服务已被禁止启动...");
					}
				}
			}
		}
		
		/**
		 * Connect times out after 10 * 1000 ms; any exception in this method leads to the catch
		 * block, which cleans up and reconnects.
		 */
		private void startConn() {
			log(TAG + "---->"+"开始尝试建立连接！。。。");

			try {
				mSocket = new Socket();				
				mSocket.connect(new InetSocketAddress(mHost, mPort), 10 * 1000);

				log(TAG + "---->"+"Connection established to "  + mSocket.getInetAddress() + ":" + mPort);

				Log.e(TAG, "keepaliveserver Connection established to-- " + mHost + ":" + mPort);

				dis = new DataInputStream(new BufferedInputStream(	mSocket.getInputStream()));
				dos = new DataOutputStream(mSocket.getOutputStream());

				dbHelper = new DbHelper(getApplicationContext());
				// Sends one registration packet for each row of tb_house, in House_Id order.
				String sql = "select * from tb_house order by House_Id";

				cursor = dbHelper.queryRaw(sql);

				// With no rows, nothing is registered, is_connected is not set and no heartbeat is
				// armed, yet the receive loop below still runs.
				if (null ==cursor ||  cursor.getCount() <= 0) {//什么客户都没有走到这里

					log(TAG + "---->"+"null == cursor || cursor.getCount() <= 0");

					if (null != cursor) {
						cursor.close();
						cursor = null;
					}
				} else {//至少有一个客户命中到这里

					Log.i(TAG, "cursor count:" + cursor.getCount());

					while (cursor.moveToNext()) {
						String houseNo1 = cursor.getString(cursor.getColumnIndex("House_No"));
						int seq_no = cursor.getInt(cursor.getColumnIndex("House_Seq"));
						if (null != houseNo1 && houseNo1.length() > 0) {
							// A 26-byte packet whose first 10 bytes are OUTGO_CALL_HEADER. A
							// 12-byte house number fills bytes 10 to 21 and zeros fill 22 to 25.
							// Any other length copies 14 bytes to 10 to 23, the first byte of
							// House_Seq's converted text to 24, and zero to 25. A house number
							// shorter than 14 bytes makes arraycopy throw, which the outer catch
							// turns into a reconnect.
							byte[] data = new byte[26];
							byte[] dataZero = { 0, 0, 0, 0 };
							byte[] houseNo= ByteConvertUtils.StringToByteArray(houseNo1);
							byte[] seqNo = ByteConvertUtils.StringToByteArray(seq_no+"");
							System.arraycopy(Constants.OUTGO_CALL_HEADER, 0,data, 0, PACKATHEADER_LENGTH);
							if (houseNo.length==12) {
								System.arraycopy(houseNo, 0, data, PACKATHEADER_LENGTH,12);
								System.arraycopy(dataZero, 0, data, 22, 4);
							} else {
								System.arraycopy(houseNo, 0, data, PACKATHEADER_LENGTH,14);
								System.arraycopy(seqNo, 0, data, 24, 1);
								System.arraycopy(dataZero, 0, data, 25, 1);
							}
							dos.write(data, 0, 26);
							dos.flush();
						}
					}
					log(TAG + "---->"+"TCP连接成功！");
					sfu.putBoolean("is_connected", true);
					
					if (alarm==null) {
						alarm = new Alarm();
					}
					//如果建立连接了在开启心跳机制
					alarm.SetAlarm(getApplicationContext());
				}
				
				// Cleared once registration ends, so a later startConnect can queue a new run; the
				// single-thread executor holds it until this loop exits.
				isStarting = false;
				//关闭数据库连接
				if(null != cursor ){
					cursor.close();
					cursor = null;
				}
				if (dbHelper != null) {
					dbHelper.close();
					dbHelper = null;
				}

				// isAbort is tested only between packets, because recv blocks in readFully.
				// closeSocket from another thread ends a blocked read with an exception, which
				// takes the catch path and its reconnect.
				while (!CommonUtils.getDisableService(getApplicationContext())) {
					//手动结束程序
					if(isAbort){
						log(TAG + "---->"+"连接已被置为Abort了");
						closeSocket();
						return;
					}
					log(TAG + "---->"+"正在收取数据。。。");
					recv();

					try {
						Thread.sleep(10);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						isAbort = true;
						closeSocket();
					}
				}
				// The loop ends only when the service is disabled, so the connection closes and
				// the service stops itself.
				log(TAG + "---->"+"recv()>>>>DisableService");
				stopConnect();
				stopSelf();
				return;
				
			} catch (Exception e) {
				// Any failure, including EOFException when the server closes, lands here. It
				// closes the socket, releases the database, cancels any call, clears the call-in
				// flag, marks the connection down, stops the heartbeat and schedules a reconnect.
				e.printStackTrace();
				log(TAG + "---->"+"Unexpected I/O error: " + e.toString());
				closeSocket();
				
				isStarting = false;
				//关闭数据库连接
				if(null != cursor ){
					cursor.close();
					cursor = null;
				}
				if (null != dbHelper) {
					dbHelper.close();
				}

				
				CommonUtils.CALLCANCLE(getApplicationContext());
				CommonUtils.setCallIn(getApplicationContext(),false);
				sfu.putBoolean("is_connected", false);
				//停止心跳事件
				if(alarm!=null){
					alarm.CancelAlarm(getApplicationContext());
				}
				sendMessageDelay();

				log(TAG + "---->"+"异常重连。。。");
			}

		}
		
		/**
		 * 接收并处理服务器下发的命令
		 */
		private void recv() throws Exception {

			// Reads exactly one 10-byte header; readFully blocks until all bytes arrive or throws
			// EOFException. Headers whose first two bytes don't convert to 2784 are consumed
			// without reading any payload.
			byte[] head = new byte[10];
			dis.readFully(head, 0, head.length);

			int jsonLen = ByteConvertUtils.byte2Int(Arrays.copyOfRange(head, 0, 2));
			if (jsonLen == 2784) { // 包头标识
                byte[] type = Arrays.copyOfRange(head, PACKATHEADER_SIGN_LENGTH, PACKATHEADER_SIGN_LENGTH+PACKATHEADER_TYPE_LENGTH);
                byte[] datalen = Arrays.copyOfRange(head, PACKATHEADER_SIGN_LENGTH+PACKATHEADER_TYPE_LENGTH, PACKATHEADER_SIGN_LENGTH+PACKATHEADER_TYPE_LENGTH+PACKATHEADER_DATALEN_LENGTH);
				int nType = ByteConvertUtils.byte2Int(type);
				int nDatalen = ByteConvertUtils.byte2Int(datalen);

				int readdata = 0;
				// With a length of zero or less, no payload is read and readdata stays 0.
				if (nDatalen > 0) {
					byte[] data = readPayload(dis, nDatalen);
					readdata = ByteConvertUtils.byte2Int(data);
				}


               // ssrc from an earlier 0x4e2a packet is passed along when a 0x4e21 packet arrives;
               // if none has come yet, it is 0.
               if (nType ==(int)0x4e2a) {
                   Log.i(CalledActivity.TAG, "---->"+TAG+"收到同源标识SSRC："+readdata);
				   ssrc = readdata;
				   sfu.putInt("ssrc",readdata);
               } else if (nType ==0x4e21) {
                    //收到呼叫命令：发送呼叫回复并唤醒来电界面
                    Log.i(CalledActivity.TAG, "---->"+TAG+"收到呼叫命令" + readdata);

                    // Called directly on this receive thread rather than through cmdSender, so the
                    // reply is written before the wake-up call.
                    sendCMD(Constants.OUTGO_CALL_REPLY, false);

                    CommonUtils.wakeUpAndUnlock(getApplicationContext(),mHost,mPort,udp_port,ssrc);
                }else if (nType ==0x4e28) {//确定挂机
                    log(KeepAliveService.TAG+"---->"+TAG + "收到挂机命令！");
                    CommonUtils.CALLCANCLE(getApplicationContext());
                }
			}
		}
		/**
		 * 按块读取指定长度的数据，内存随实际收到的字节增长。
		 */
		private byte[] readPayload(DataInputStream in, int length) throws IOException {
			// Reads in chunks of at most 8192 bytes, so memory grows with bytes actually received
			// rather than the declared length. Example: length 20000 reads 8192, 8192, then 3616.
			// A stream that ends early throws EOFException.
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
			byte[] buf = new byte[8192];
			int remaining = length;
			while (remaining > 0) {
				int n = in.read(buf, 0, Math.min(buf.length, remaining));
				if (n < 0) {
					throw new EOFException();
				}
				out.write(buf, 0, n);
				remaining -= n;
			}
			return out.toByteArray();
		}

		/**
		 * 发送HTTP请求。
		 */
		private String  sendHttpRequest(String url) {
			 // Uses 10-second connect and socket timeouts. It returns the body only on status 200
			 // and null otherwise; abort releases the connection in every case.
			 log(TAG+"---->"+"sendHttpRequest urlString："+url);

			String ret = null;
			HttpGet httpGet = null;
			try {
				HttpParams httpParams = new BasicHttpParams();
				// 设置连接超时和 Socket 超时
				httpParams.setParameter("http.connection.timeout",10000);
				httpParams.setParameter("http.socket.timeout", 10000);

				httpGet = new HttpGet(url);
				DefaultHttpClient client = new DefaultHttpClient();
				httpGet.setParams(httpParams);
				HttpResponse response = client.execute(httpGet);
				if (response.getStatusLine().getStatusCode() == 200) {
					ret = EntityUtils.toString(response.getEntity());
					Log.e(TAG,"ret="+ret);
					log(TAG+"---->ret="+ret);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret = null;
			}
			if (null!=httpGet){
				httpGet.abort();
			}
			return ret;
		}


	}

	/**
	 * Last value received for the 0x4e2a type, shared across ConnectionThread runs because it
	 * lives on the service.
	 */
	int ssrc = 0;

	/** 发送命令
	 */
	private synchronized  void sendCMD(byte[] cmd, boolean isPing) {
		// Writes the raw bytes without adding any framing. It locks the service like closeSocket,
		// so a send and a close do not interleave. Without a socket, it cancels any call and
		// clears the call-in flag; only pings then schedule a reconnect.
		log(TAG + "---->"+"start sendCMD>>> CMD HEX String is:" + ByteConvertUtils.Bytes2HexString(cmd) + "   ThreadID=");
		try {

			if (mSocket!=null && mSocket.getOutputStream()!=null) {
				mSocket.getOutputStream().write(cmd);
				log(TAG + "---->"+"start sendCMD SUCCESS>>>>>>>" + "   ThreadID=");
			} else {
				log(TAG + "---->"+"start sendCMD FAILED>>>>>>>" + "   ThreadID=");
				CommonUtils.CALLCANCLE(getApplicationContext());
				CommonUtils.setCallIn(getApplicationContext(),false);
				if(isPing) {
					//服务不是主动禁止的
			     	if(!CommonUtils.getDisableService(getApplicationContext())){
					      log(TAG + "---->"+"ping命令异常-->重连。。。"+ "   ThreadID="); 
					      sendMessageDelay();
			     	}
				}
	        	
			}
		} catch (IOException e) {
			CommonUtils.CALLCANCLE(getApplicationContext());
			CommonUtils.setCallIn(getApplicationContext(),false);
			e.printStackTrace();
			
			log(TAG + "---->"+"发送命令失败！！！e=" + e.getMessage() + "   ThreadID=");
			if(isPing) {
				//服务不是主动禁止的
		     	if(!CommonUtils.getDisableService(getApplicationContext())){
				      log(TAG + "---->"+"ping命令异常-->重连。。。"+ "   ThreadID="); 
				      sendMessageDelay();
		     	}
			}
		}
	}
	
	/** 命令按收到的次序在一个后台线程上发送 */
	private final ExecutorService cmdSender = Executors.newSingleThreadExecutor();

	/**
	 * Queues the send on cmdSender, so commands go out in arrival order and callers on the main
	 * thread don't wait on the network.
	 */
	private void sendCMDAsync(final byte[] cmd, final boolean isPing) {
		cmdSender.execute(new Runnable() {
			@Override
			public void run() {
				sendCMD(cmd, isPing);
			}
		});
	}

	private class SendCMD_BroadcastReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (SENDCMD.equals(action)) {
	        	Log.e(TAG, "接收到发送命令广播!....");
	        	log(TAG + "---->"+"接收到发送命令广播!....");
                Bundle extras = intent.getExtras();
                // The cmd extra is read as a byte array and sent with isPing true, so a failed
                // write schedules a reconnect.
                byte[] cmd = (byte[])extras.get("cmd");
 	        	sendCMDAsync(cmd, true);
	        }
	    }
	}
	
	/**
	 * isStarting is set when a ConnectionThread begins and cleared when registration ends or
	 * fails. isAbort is set by closeSocket and onDestroy and reset at the start of each run.
	 */
	private volatile boolean isStarting = false;
	private volatile boolean isAbort = false;

	
	/**
	 * Stops the heartbeat, creating an Alarm just to cancel it if none exists, and flags abort. It
	 * shuts down output and input before closing, so a reader blocked in readFully fails promptly.
	 * The field is nulled in finally, so later sendCMD calls see no socket.
	 */
	public synchronized void closeSocket() {
		log("Connection aborting.   ");
		
		if(alarm==null){
			alarm = new Alarm();
		}
		alarm.CancelAlarm(getApplicationContext());
		
		isAbort = true;
		if (mSocket!=null) {

			try {
				mSocket.shutdownOutput();
			} catch (IOException ignore) {
			}

			try {
				mSocket.shutdownInput();
			} catch (IOException ignore) {
			}
			try {
				mSocket.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mSocket = null;
			}
		}
	}
	
	private boolean isNetworkAvailable() {
        // No active network counts as unavailable; otherwise the result is whether that network is
        // connected.
        NetworkInfo info = mConnMan.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        return info.isConnected();
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
