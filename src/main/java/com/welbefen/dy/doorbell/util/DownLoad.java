/*
 * Downloads an update through DownloadManager into the public Downloads directory and installs it
 * on completion. startDownLoad registers the completion receiver first, then enqueues the request,
 * then creates a main-looper handler. The receiver reacts only to its own download id. A patch is
 * merged with the installed APK through BSUtil into "<folder>/<package>_new.apk"; a full APK is
 * used as it is. The result is hashed on a background thread, the handler saves that hash and path
 * in shared preferences, and an install intent and a notification follow. InstallDownloadedApkTask
 * later rehashes a saved file and installs it only if the hash matches.
 */
package com.welbefen.dy.doorbell.util;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.application.SysApplication;
import com.geong.mstp.bspatch.util.BSUtil;

import java.io.File;

/**
 * @Description 通用的下载工具，直接指定bsdiff的patch包下载，校验，并下载整包，验证，安装
 * 通过系统的DownloadManager下载至SD卡的Download目录下，并在下载完成后完成auto_install
 */
@SuppressLint("NewApi")
public class DownLoad {
	private static final String TAG = "DownLoad";
	
	private DownloadManager mgr;
	private Context context;
	/**
	 * Holds the id returned by enqueue. The receiver ignores completion broadcasts carrying any
	 * other id.
	 */
	private long downId = 0;
	private String filePath;
	/**
	 * Holds the plain filesystem path of the APK to install. The handler reads it when saving
	 * FILE_PATH.
	 */
	private String new_file_path;

	//notification id
	private static final int notificationId = 14;
	private NotificationManager nm;

	/**
	 * The receiver unregisters itself once it has handled the matching download, so each instance
	 * serves one download.
	 */
	private BroadcastReceiver downBroadCastReceiver;

	/**
	 * These are keys in the application's shared preferences. They let InstallDownloadedApkTask
	 * later check a saved file against its saved hash.
	 */
	public static final String FILE_PATH = "new_apk_path";
	public static final String FILE_SHA1 = "file_sha1";


	private Handler handler;
	

	/**
	 * create an instance, download file and install after download complete.
	 * @param url
	 * @param mContext
	 */
	public void startDownLoad(String url, Context mContext) throws IntentFilter.MalformedMimeTypeException {
		this.context = mContext;

		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		
		//创建该Path
		File filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// mkdir creates only the last directory level. It fails quietly if a parent directory is
		// missing.
		if(!filePath.exists()) {
			filePath.mkdir();
		}
		//setUrl
		initDownBroadCastReceiver();
		// The receiver is registered before enqueueing so a fast completion is not missed.
		// filetoSHA1 dereferences handler, so handler must be assigned before the completion
		// broadcast is handled.
		initDownloadRequest(url);

		final SysApplication application = (SysApplication) context.getApplicationContext();
		final SharedPreferences sharedPreferences = application.getSharedPreferences();
		//handler处理函数
		this.handler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if(msg == null) {
					return;
				}
				// Message code 0 is the only one handled, and it is sent by filetoSHA1. An empty
				// hash leaves the stored values unchanged.
				switch (msg.what) {
					case 0:
						Bundle bundle = msg.getData();
						String apk_sha1 = bundle.getString(FILE_SHA1);
						if(!TextUtils.isEmpty(apk_sha1)) {

							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putString(FILE_SHA1, apk_sha1);
							// new_file_path is read when the message is handled, so it is whatever
							// the receiver last set.
							editor.putString(FILE_PATH, new_file_path);
							editor.commit();
						}
						break;
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * 使用默认的UA，默认通知栏等
	 */
	private void initDownloadRequest(String url) {
		// The file name is everything after the last slash, for example "a/b/app.patch" gives
		// "app.patch". The same name is also used as the download's destination and title.
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		Uri downUri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(downUri);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		request.allowScanningByMediaScanner();
		request.setTitle(fileName);
		request.setDescription("开始下载");
		// The system notification stays visible while downloading and after completion.
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		//开始下载
		downId = mgr.enqueue(request);
		CustomToast.showToast(context, "开始下载更新文件,完成后自动开始安装");
	}

	/**
	 * 初始化广播接收器
	 */
	private void initDownBroadCastReceiver() {
		downBroadCastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// ACTION_NOTIFICATION_CLICKED is also registered, but only completion is acted on.
				if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
					// 下载完成
					long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
					if (reference == downId) {
						
						DownloadManager.Query query = new DownloadManager.Query();
						query.setFilterById(downId);
						Cursor c = mgr.query(query);
						// Only a full APK is kept. A patch download is removed through mgr.remove
						// after merging, which deletes the downloaded patch file.
						boolean keepFile = false;
						if (c.moveToFirst()) {
							String downPath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

							Logger.D(TAG, "onReceive<<ACTION_DOWNLOAD_COMPLETE<<downPath:" + downPath);

							// The branch is chosen by substring of the local URI. "patch" is
							// tested first, so a name containing both "patch" and "apk" is treated
							// as a patch.
							if(downPath != null && downPath.contains("patch")) {
								//判断下载的文件是patch包，需要先与旧apk合并再安装
								filePath = downPath.replace("file://", "");
								//获取文件所在目录
								String file_folder = filePath.substring(0, filePath.lastIndexOf("/"));

								//获取旧的apk文件路径
								String old_file_path = context.getApplicationContext().getPackageCodePath();
								//获取新的apk文件路径
								new_file_path = file_folder + "/" + context.getPackageName() + "_new.apk";
								Log.d(TAG, "old_file_path is :" + old_file_path);
								Log.d(TAG, "patch_file_path is :" + filePath);
								Log.d(TAG, "new_file_path is :" + new_file_path);
								//合成
								BSUtil bsUtil = new BSUtil();
								// The arguments are the old APK, the output path and the patch
								// file, in that order.
								int i = bsUtil.applyPatchToOldApk(old_file_path, new_file_path, filePath);
								Log.d(TAG, "result i is :" + i);

								//合成之后进行文件完整性校验
								filePath = "file://" + new_file_path;
								//保存文件SHA1转码信息
								filetoSHA1(new_file_path);

								startInstallApk(filePath, context);

							} else if(downPath != null && downPath.contains("apk")){
								//直接下载的整包apk
								filePath = downPath;
								// The scheme is stripped so File and the hash check get a plain
								// path.
								new_file_path = downPath.replace("file://", "");

								//文件sha1值校验
								filetoSHA1(new_file_path);
								//安装
								startInstallApk(downPath, context);
								keepFile = true;
							}
						}
						c.close();
						// The notification is posted only when filePath has been set, by this
						// download or by an earlier one.
						if (filePath != null) {
							sentNotification(context);
						}
						if (!keepFile) {
							mgr.remove(downId);
						}
						// Unregistering here makes the receiver one-shot for this instance.
						context.unregisterReceiver(downBroadCastReceiver);
					}

				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		context.registerReceiver(downBroadCastReceiver, filter);
	}

	/**
	 * 启动安装apk程序
	 * @param filePath	安装文件路径
	 * @param context	上下文
	 */
	public static void startInstallApk(String filePath, Context context) {
		Logger.D(TAG, "startInstallApk<<start auto install apk<<The file Path:" + filePath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(filePath), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Uses the filePath field as the tap target. The fixed id 14 makes each new notification
	 * replace the previous one.
	 */
	private void sentNotification(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(filePath), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		String tickerText = context.getText(R.string.app_download_notification_title).toString();

		String exMsgTitle = context.getText(R.string.expanded_msg_title).toString();
		String exMsgTxt = context.getText(R.string.expanded_msg_text).toString();

		Notification dlCompleteNF = null;

		// API 11 and below fill in the legacy Notification fields directly. Newer versions use
		// Notification.Builder.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
			dlCompleteNF = new Notification();
			dlCompleteNF.icon = R.drawable.logo_icon;
			dlCompleteNF.tickerText = tickerText;
			dlCompleteNF.defaults |= Notification.DEFAULT_ALL;
			dlCompleteNF.setLatestEventInfo(context, exMsgTitle, exMsgTxt, pendingIntent);
		} else {
			Notification.Builder builder = new Notification.Builder(context)
					.setContentTitle(exMsgTitle)
					.setContentText(exMsgTxt).setTicker(tickerText)
					.setContentIntent(pendingIntent)
					.setSmallIcon(R.drawable.logo_icon)
					.setWhen(System.currentTimeMillis());

			dlCompleteNF = builder.getNotification();
		}

		if (dlCompleteNF != null) {
			nm.notify(notificationId, dlCompleteNF);
		}
	}

	/**
	 * filetoSHA1:文件转换成sha1
	 * @param downloadFilePath
	 */
	private void filetoSHA1(final String downloadFilePath) {
		// A missing file is skipped silently. The hash is computed off the main thread and passed
		// to the handler, and an empty hash is dropped.
		Logger.D(TAG, "filetoSHA1<<start file to sha1<<the file path:" + downloadFilePath);
		final File file = new File(downloadFilePath);
		if(file.exists()) {
			//创建线程完成转码
			new Thread(new Runnable() {
				@Override
				public void run() {
					//转换
					String fileToSHA1 = FileHashCheckUtils.fileToSHA1(downloadFilePath);
					Logger.D(TAG, "fileToSHA1<<new thread<<run<<FILE_SHA1:" + fileToSHA1);
					if(!TextUtils.isEmpty(fileToSHA1)) {
						Message msg = handler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putString(FILE_SHA1, fileToSHA1);

						msg.what = 0;
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
	}

	/**
	 * Run with the APK path as the only parameter. The hash computed in the background is compared
	 * on the main thread with the sha1 given to the constructor.
	 */
	public static class InstallDownloadedApkTask extends AsyncTask<String, Integer, String> {
		private Context context;
		private String oldSha1;

		private String apkPath;

		public InstallDownloadedApkTask(Context context, String oldSha1) {
			this.context = context;
			this.oldSha1 = oldSha1;
		}

		@Override
		protected String doInBackground(String... params) {
			String fileSHA1 = null;
			// An empty path or a missing file returns null, which onPostExecute reports as "file
			// does not exist".
			if(!TextUtils.isEmpty(params[0])) {
				if(new File(params[0]).exists()) {
					this.apkPath = params[0];
					fileSHA1 = FileHashCheckUtils.fileToSHA1(params[0]);
				}
			}
			return fileSHA1;
		}

		@Override
		protected void onPostExecute(String result) {
			if(result == null) {
				CustomToast.showToast(this.context, "文件不存在，无法安装");
			} else if(result.equals(this.oldSha1)) {
				if(!this.apkPath.contains("file://")) {
					this.apkPath = "file://" + this.apkPath;
				}
				DownLoad.startInstallApk(this.apkPath, this.context);
			} else {
				// On a mismatch the file is deleted on a background thread. apkPath is still a
				// plain path here, because the prefix is added only on a match.
				CustomToast.showToast(this.context, "文件已被篡改，请重新进行更新");
				//文件校验不一致　删除文件
				new Thread(new Runnable() {
					@Override
					public void run() {
						File file = new File(apkPath);
						file.delete();
					}
				}).start();
			}
			super.onPostExecute(result);
		}
	}
}
