/*
 * Keeps a status-bar progress notification for downloading a known number of images. The
 * constructor posts it at 0% and non-clearable. Each updateSuccess call counts one finished image
 * and reposts the percentage, and the call that reaches the total switches it to a tappable,
 * auto-cancelling done state and starts DoorBellService with a success action. updateFailed does
 * the same with a failure action. All posts reuse one builder and one id, so each replaces the
 * last, until cancelNotification removes it.
 */
package com.welbefen.dy.doorbell.activities.customview;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.DoorBellService;
import com.welbefen.dy.doorbell.util.Logger;

public class UpdateImgNotifyView {

	private Context context;
	private NotificationManager mNotificationManager;
	private int notifyId =0x00000fff;
	private Notification notification = new Notification ();
	private NotificationCompat.Builder builder;
	
	private int imgAmount;//总数
	private int count;//当前成功数
	private int mProgress;//百分比
	
	private static final String TAG = "UpdateImgNotifyView";
	
	public UpdateImgNotifyView(Context context,int imgAmount)
	{
		this.context = context;
		// Replaces the field's initial value, so every instance posts under the same id and a
		// second instance replaces the first one's notification.
		this.notifyId = 0x00011111;
		this.imgAmount = imgAmount;
		count = 0;
		mProgress = 0;
		initView();
	}
	
	private void initView() {
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		builder = new NotificationCompat.Builder(context);
		builder.setContentTitle("图文下载")
				.setContentText("0%")
				.setSmallIcon(R.drawable.notice_icon);
		builder.setProgress(100, mProgress, false);
		notification = builder.build();
		// Set after build(), so it marks this notification only; later builds carry it only where
		// it is set again.
		notification.flags = Notification.FLAG_NO_CLEAR;
		mNotificationManager.notify(notifyId, notification);
	}
	
	/**
	 *	下载成功
	 */
	public void updateSuccess()
	{
		// imgAmount must be positive, because zero makes this integer division throw. The division
		// rounds down: with 8 images, the third success gives 300/8 = 37%.
		mProgress = (++count)*100/imgAmount;
		Logger.I(TAG,"UpdateImgNotifyView<<UpdateImgNotifyView<<count<<"+count+"<<mProgress<<"+mProgress);
		// Checked with >=, so calls past the total also repost the done state and start the
		// service again.
		if(count>=imgAmount)
		{
			builder.setContentText("下载完成");
			builder.setProgress(100, 100, false);
			// Auto-cancel, together with the missing FLAG_NO_CLEAR on this build, lets the user
			// dismiss the finished notification.
			builder.setAutoCancel(true);
			//点击后启动DoorBellService
			Intent intent = new Intent(context,DoorBellService.class);
			intent.setAction("action_load_img_info_success");
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
			builder.setContentIntent(pendingIntent);
			notification = builder.build();
			
			//通知DoorBellService下载成功
			Intent intent2 = new Intent(context,DoorBellService.class);
			intent2.setAction("action_load_img_info_success");
			// The service is started directly as well as through the tap intent, so it learns of
			// completion even if the user never taps.
			context.startService(intent2);
		}else {
			builder.setContentText("已下载:"+mProgress+"%");
			builder.setProgress(100, mProgress, false);
			notification = builder.build();
			notification.flags = Notification.FLAG_NO_CLEAR;
		}
		mNotificationManager.notify(notifyId, notification);
	}
	
	/**
	 *	下载失败
	 */
	public void updateFailed()
	{
		// The builder keeps its earlier settings, so the bar stays at the last mProgress reached
		// before the failure.
		builder.setContentTitle("图文下载");
		builder.setProgress(100, mProgress, false);
		builder.setContentText("下载失败");
		builder.setAutoCancel(true);
		//点击后启动DoorBellService
		Intent intent = new Intent(context,DoorBellService.class);
		intent.setAction("action_load_img_info_failed");
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		builder.setContentIntent(pendingIntent);
		notification = builder.build();
		mNotificationManager.notify(notifyId, notification);
		
		//通知DoorBellService下载失败
		Intent intent2 = new Intent(context,DoorBellService.class);
		intent2.setAction("action_load_img_info_failed");
		context.startService(intent2);
	}
	
	/**
	 *	取消通知栏
	 */
	public void cancelNotification()
	{
		mNotificationManager.cancel(notifyId);
	}
	
}
