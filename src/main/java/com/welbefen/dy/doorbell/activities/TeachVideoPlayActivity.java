/*
 * Plays the video at the "spurl" URI full-screen with a MediaController, hiding playback while it
 * buffers. onStart sets the URI, shows a spinner and starts IsPlayThread, which polls every 200 ms
 * until the player is prepared (code 5) or 20 s pass (code 6, which finishes the screen). Code 5
 * starts LoadingVedioThread, which compares buffered and current positions and sends code 1 to
 * pause or code 2 to resume. It stops once buffering reaches 99 %. The worker threads only read
 * player state and send codes; every dialog and playback change happens in mHandler on the main
 * thread, and both loops end once the activity is finishing.
 */
package com.welbefen.dy.doorbell.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.activities.customview.MyVideoView;

import java.util.Calendar;

public class TeachVideoPlayActivity extends BaseActivity {
	
	private MyVideoView videoView;
	private Uri videoUri;
	/**
	 * Saved in onPause and when buffering runs low. Restored in onResume and when playback
	 * resumes.
	 */
	private int mPositionWhenPaused;
	private MediaController mediaController;
	
	private int mCurrentPosition;//当前播放位置
	private int mCurrentBufferPercentage;//缓冲百分比
	private int mCurrentBufferPosition;//缓冲到的播放位置
	private int mDuration;//视频总时长
	
	private IsPlayThread isPlayThread;//检测视频是否准备好
	
	TextView returnTV; 
	
	private ProgressDialog mProgressDialog = null;
	
	private boolean isProgressDialogShow = false;
	private boolean isPlaying = false;//是否播放
	private boolean isPrepared = false;//是否准备
	
	
	/**
	 * Time of the last back press, used for the two-press exit.
	 */
	private long mExitTime;
	 
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 缓冲不足，显示进度框并暂停
				if(!mProgressDialog.isShowing()) {
					mProgressDialog.show();
					mPositionWhenPaused = videoView.getCurrentPosition();//保存当前播放位置
					videoView.pause();
				}
				break;
				
			case 2:
				// 缓冲足够，关闭进度框并继续播放
				if(mProgressDialog.isShowing()) {
					closeProgressDialog();
					videoView.seekTo(mPositionWhenPaused);
					videoView.start();
				}
				break;
				
			case 3:
				// 加载超时，退出
				videoView.stopPlayback();
				if(mProgressDialog.isShowing()) {
					closeProgressDialog();
					CustomToast.showToast(TeachVideoPlayActivity.this, "加载超时");
					TeachVideoPlayActivity.this.finish();
				}
				break;
			case 4:
				// 显示进度框
				mProgressDialog.show();
				break;
			case 5:
				// 视频已准备好，开始检测缓冲进度
				if (mProgressDialog.isShowing()) {
					closeProgressDialog();
				}
				// Buffer checking starts only after the prepare wait succeeds.
				LoadingVedioThread lvt = new LoadingVedioThread();
				new Thread(lvt).start();
				break;
				
			case 6:
				// 加载超时
				videoView.stopPlayback();
				if(mProgressDialog.isShowing()) {
					closeProgressDialog();
				}
				CustomToast.showToast(TeachVideoPlayActivity.this, "加载超时");
				TeachVideoPlayActivity.this.finish();
				break;
			}

		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.teach_video_play);
		
		videoView = (MyVideoView) findViewById(R.id.teach_video_play);
		videoView.setOnErrorListener(videoErrorListener);
		returnTV = (TextView) findViewById(R.id.play_return);
		videoUri = Uri.parse(getIntent().getStringExtra("spurl"));
		
		mediaController = new MediaController(this);
		videoView.setMediaController(mediaController);
		
		initProgressDialog();
		
		returnTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (videoView != null){
					videoView.stopPlayback();					
				}
				TeachVideoPlayActivity.this.finish();
			}
		});
		
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				closeProgressDialog();
				// Moves to 1 ms without starting playback, both after prepare and after
				// completion. Playing starts from the controller.
				videoView.seekTo(1);
				isPrepared = true;
				mediaController.show();
			}
		});
		
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				videoView.seekTo(1);
			}
		});
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Reset on every start so IsPlayThread waits for a fresh prepare of the newly set URI.
		isPrepared = false;
		videoView.setVideoURI(videoUri);
		
		mProgressDialog.show();
		isPlayThread = new IsPlayThread();
		new Thread(isPlayThread).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mPositionWhenPaused >= 0) {
			videoView.seekTo(mPositionWhenPaused);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPositionWhenPaused = videoView.getCurrentPosition();
		videoView.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		videoView.stopPlayback();
	}
	
	public void initProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage("视频加载中...");
		// The spinner can be dismissed with back but not by touching outside it.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(false);
	}
	
	public void closeProgressDialog() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}
	
	//播放出错时提示并退出
	public MediaPlayer.OnErrorListener videoErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Only MEDIA_ERROR_UNKNOWN closes the screen, after a 2 s delay posted to the handler.
			// Returning false reports the error as not handled here.
			switch (what) {
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			    CustomToast.showToast(TeachVideoPlayActivity.this, "无法播放视频");
			    mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						closeProgressDialog();
						finish();
					}
				}, 2000);
			    break;
			default:break;
			
			}
			return false;
		}
	};
	
	//等待视频准备，超时则退出
	class IsPlayThread implements Runnable {
		/**
		 * Start time is taken when the runnable is built in onStart, so the 20 s limit counts from
		 * then; if isPrepared never becomes true, the first check past 20000 ms sends code 6.
		 */
		Long startMin = Calendar.getInstance().getTimeInMillis();
		Long endMin;
		
		@Override
		public void run() {
			while (!isFinishing()) {
				endMin = Calendar.getInstance().getTimeInMillis();
				if (isPrepared) {
					mHandler.sendEmptyMessage(5);
					break;
				}else{
					if (endMin - startMin > 20*1000) {
						mHandler.sendEmptyMessage(6);
						break;
					}
				}
				pause(200);
			}
		}
		
	}
	
	//根据缓冲进度暂停或继续播放
	class LoadingVedioThread implements Runnable {
		
		@Override
		public void run() {
			while (!isFinishing()) {
				
				// Duration is re-read until the player reports a positive value.
				if (mDuration <= 0) {
					mDuration = videoView.getDuration();
				}
				mCurrentPosition = videoView.getCurrentPosition();
				mCurrentBufferPercentage = videoView.getBufferPercentage();
				if(mCurrentBufferPercentage >= 99) {
					mHandler.sendEmptyMessage(2);
					break;
				}
				// Example: 50 % of a 60000 ms video is 30000 ms buffered. At position 29000 the
				// lead is 1000 ≤ 2000, so code 1 pauses; at position 20000 the lead is 10000, so
				// code 2 resumes.
				mCurrentBufferPosition = (int) (((double)mCurrentBufferPercentage/100)*mDuration);
				if(mCurrentBufferPosition - mCurrentPosition <= 2000) {
					mHandler.sendEmptyMessage(1);
				}else{
					mHandler.sendEmptyMessage(2);
				}
				pause(200);
			}
		}
	}

	// 检测线程每轮间隔，不占满CPU、不淹没消息队列
	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the polling loops check only isFinishing, so they keep
			// running.
			Thread.currentThread().interrupt();
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flage = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first back press within any 2 s window shows a hint and records the time; a
			// second press within 2 s stops playback and closes. Either way the key is consumed.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				CustomToast.showToast(this, "再按一次退出播放");
				mExitTime = System.currentTimeMillis();
			} else {
				closeProgressDialog();
				videoView.stopPlayback();
				finish();
			}
			flage = true;
		}else{
			flage = super.onKeyDown(keyCode, event);
		}
		return flage;
	}

}
