/*
 * Base activity that other screens extend: it wires the shared application object, a wait dialog
 * and the keyboard manager. After the system recreates it, it restores the saved account and city,
 * re-registers push alias and tags, refreshes stored user info and restarts the door-bell call
 * connection. It also supplies a common top bar, login checks, back-key and touch handling, and a
 * version-update flow that queries the server, compares version codes, prompts, then downloads or
 * installs. A static isActive flag links the lifecycle: onStop clears it when the app leaves the
 * foreground, and the next onResume calls checkNet, whose worker thread probes the main and
 * standby servers and reports back through netCheckhandler.
 */
package com.welbefen.dy.doorbell.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welbefen.authorization_lib.util.DataSpUtil;
import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomDialog;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.activities.customview.WaitDialog;
import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.modle.Account;
import com.welbefen.dy.doorbell.modle.City;
import com.welbefen.dy.doorbell.modle.House;
import com.welbefen.dy.doorbell.modle.VersionInfo;
import com.welbefen.dy.doorbell.util.AlarmUtil;
import com.welbefen.dy.doorbell.util.DoorBellCallUtil;
import com.welbefen.dy.doorbell.util.DownLoad;
import com.welbefen.dy.doorbell.util.ItemClickUtils;
import com.welbefen.dy.doorbell.util.JPushUtil;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.MD5Util;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.welbefen.dy.doorbell.util.URLAvailability;
import com.welbefen.dy.doorbell.util.UrlCommand;
import com.welbefen.dy.doorbell.util.VersionUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONObject;

public class BaseActivity extends Activity {
    private static final String TAG = "BaseActivity";
    private InputMethodManager manager;
    protected TextView tv_title;
    protected Button btn_right;
    protected ImageButton btn_left;
    protected SysApplication sysApplication;
    protected CustomDialog customDialog;
    protected WaitDialog waitDialog;
    protected UrlCommand urlCommand;
    /**
     * Static, so it is shared by every subclass instance. onStop clears it only when no foreground
     * process remains, and onResume consumes it; because it starts true, the first resume after
     * launch skips the network check.
     */
    private static boolean isActive = true;
    public final int ACTION_SWITCH_SERVER =2;
    
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the activity. checkNet's worker thread sends only message codes here, and this
     * handler does all toasts and UI work.
     */
    public Handler netCheckhandler = new Handler()
    {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0://没有可用的网络
                CustomToast.showToast(BaseActivity.this, "网络不可用，请检查网络设置");
                break;
            case 1://服务器异常
                CustomToast.showToast(BaseActivity.this, "服务器异常，请重新登录");
                break;
            case 2://无法连接到服务器
                CustomToast.showToast(BaseActivity.this, "无法连接到服务器");
                break;
           case 3://重新初始化定位服务
               // checkNet sends code 3 only when checkUserIsLogin is true at that moment.
               sysApplication.getLocationUtil().initLocationService();
               break;
           case 4://检测版本更新
               checkAppUpdate();
               break;
            default:
                break;
            }
            super.handleMessage(msg);
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sysApplication = (SysApplication) getApplication();
		urlCommand = sysApplication.getUrlCommand();
        // The wait dialog is made 180 by 180 and not cancelable, so the back key cannot dismiss
        // it; onDestroy closes it if it is still showing.
        waitDialog = new WaitDialog(this,180,180,R.layout.wait_dialog,R.style.wait_dialog);
		waitDialog.setCancelable(false);
		sysApplication.registerActivity(this);
		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The bundle is non-null only when the system recreates the activity. It carries the
        // account and city written by onSaveInstanceState, which rebuilds the application-wide
        // state.
        if(savedInstanceState!=null)
        {
            // The account may be null if nobody was logged in; the city is restored either way,
            // but push, stored user info and call connections are rebuilt only for a non-null
            // account.
            Account account = (Account)savedInstanceState.getSerializable("account") ;
            sysApplication.setAccount(account);
            sysApplication.getLocationUtil().setCity((City)savedInstanceState.getSerializable("city"));
            if(account!=null){
            	//设置极光别名和标签
                List<House> houses = sysApplication.getAccount().getHouseList();
                // Only houses with status 1 add their community number, joined by commas. Example:
                // statuses 1, 0, 1 with numbers A, B, C give "A," at i=0, nothing at i=1, and "C"
                // at i=2 with no comma because it is the last index, so the result is "A,C".
                String tags = "";
                for (int i = 0; i < houses.size(); i++) {
                    if (houses.get(i).getStatus() == 1) {
                        tags += houses.get(i).getCommunityNum();
                        if (i < houses.size() - 1) {
                            tags += ",";
                        }
                    }
                }
                // Alias and tags reach DoorBellService as extras on an intent whose action string
                // names the push setup.
                Intent intent = new Intent(this, DoorBellService.class);
                intent.setAction("action_set_jpush");
                intent.putExtra("alias", account.getAccount());
                intent.putExtra("tags", tags);
                startService(intent);
                //设置sharepreference信息
                String token = MD5Util.string2MD5(account.getAccount()+ MD5Util.string2MD5(account.getPassword()));
                // The stored token is the MD5 of the account string joined with the MD5 of the
                // password; DataSpUtil keeps it together with the account and phone.
                DataSpUtil.putUserInfo(this,account.getAccount()+"",account.getPhone(),token);
            	//重新建立门铃呼叫连接
            	DoorBellCallUtil.stopConn(this);
            	// The old call connection is stopped before a new one starts for the restored
            	// house list, so two connections are not kept open; the alarm helper is then reset
            	// for the same account.
            	DoorBellCallUtil.startConn(this, houses);
            	AlarmUtil.siteSeekHelpOrPersonalProtect(account);
            }

        }
    }    
    /**
     * 根据传入的参数设置title属性值
     * 
     * @param title_id
     * @param left_img_id
     * @param right_str_id
     */
    public void initTopButton(int title_id, int left_img_id, int right_str_id)
    {

        // The content view must already contain topbar_title, leftBtn and rightBtn, or the lookups
        // return null and the next calls throw. An id of 0 hides that button. The left button
        // closes the screen with a slide-right animation, while the right button only gets its
        // text, so a subclass must attach its own listener.
        tv_title = (TextView) findViewById(R.id.topbar_title);
        tv_title.setText(getString(title_id));
        btn_left = (ImageButton) findViewById(R.id.leftBtn);
        btn_right = (Button) findViewById(R.id.rightBtn);
        if (left_img_id == 0)
        {//无左
            btn_left.setVisibility(View.GONE);
        }
        else
        {//有左
            btn_left.setImageResource(left_img_id);
            btn_left.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Fast repeated taps are ignored so finish and the exit animation run once.
                    if(!ItemClickUtils.isFastDoubleClick())
                    {
                        finish();
                        overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
                    }

                }
            });
        }
        if (right_str_id == 0)
        {//无右
            btn_right.setVisibility(View.GONE);
        }
        else
        {
            btn_right.setText(getResources().getString(right_str_id));
        }
    }

    /**
     * 判断用户是否登录
     */
    public boolean checkUserIsLogin()
    {
        // Logged in means only that the application object holds a non-null account.
        return (sysApplication.getAccount() != null) ? true : false;
    }

    /**
     * 判断用户是否登录。如果没有登录，就显示提示框
     */
    public boolean checkUserIsLoginShowDialog()
    {
        // The result is returned at once: false whenever the login prompt is shown, whatever the
        // user then taps. The dialog is kept in the customDialog field so onDestroy can dismiss
        // it.
        if(sysApplication.getAccount()!=null){
            return true;
        }else{
            customDialog = new CustomDialog(this);
            customDialog.setTitle("温馨提示");
            customDialog.setMessage("您还没有登录,点击登录!");
            customDialog.setPositiveButton("登录", new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // 跳转到登录页面
                    Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
                    startActivity(intent);
                    customDialog.dismiss();
                }
            });
            customDialog.setNegativeButton("暂不登录", new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    customDialog.dismiss();
                }
            });
            customDialog.show();
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first back press triggers the exit animation; a repeat count above zero means
        // the key is held down. The event still goes to super, which does its own back handling.
        if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0)
        {
            finish();
            overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // onTouchEvent receives only touches that no view consumed, so a tap on empty space hides
        // the soft keyboard for the focused view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null
                    && getCurrentFocus().getWindowToken() != null) {
                manager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        return super.onTouchEvent(event);
    }

	@Override
	protected void onResume() {
        super.onResume();
        // Paired with StatService.onPause in onPause, so each foreground span is reported as one
        // visit.
        StatService.onResume(this);
        //从后台回到前台时重新检测网络
        if(!isActive){
        	isActive=true;
        	checkNet(true);
        }
	}
	/**
	 * 版本更新检测
	 */
	public void checkAppUpdate() {
		// A version code of zero or less is treated as a failed lookup, and no server request is
		// made.
		int currentVersionCode = sysApplication.getVersionCode();
        if (currentVersionCode > 0) {
        	getServiceVersion(currentVersionCode);
        } else {
        	Logger.I(TAG, "checkAppUpdate<<<Check the version update failed. Because get the current version code failed<<<get the version code:"
                    + currentVersionCode);
        }
	}
	/**
	 * 获取服务端版本
	 */
	private void getServiceVersion(final int currentVersionCode) {
		// On success the body must be JSON with result 0 and a data object holding VersionInfo.
		// The dialog appears only when the server's versionNum is strictly greater: with a current
		// code of 12, a server value of 13 saves and prompts, while 12 only logs. Any parse
		// exception is logged and no dialog is shown.
		VersionUtil.reqestAppVersion(sysApplication, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                try {
                    JSONObject jo = new JSONObject(content);
                    if (jo.getInt("result") == 0) {
                        Gson mGson = new Gson();
                        VersionInfo versionInfo = mGson.fromJson(jo.getString("data"),new TypeToken<VersionInfo>() {
                        }.getType());
                        if (versionInfo != null && versionInfo.getVersionNum() > currentVersionCode) {
                            //更新APK版本号到SharedPreferences中
                            VersionUtil.saveApkVersionNum2SharedPre(sysApplication, versionInfo.getApkVersionNum());
                            showUpdateAppDialog(versionInfo);
                        } else {
                        	Logger.D(TAG, "checkAppUpdate<<getServiceVersion<<onSuccess<<已经是最新版本");
                        }
                    }
                } catch (Exception e) {
                	Logger.E(TAG, "checkAppUpdate<<getServiceVersion<<onSuccess<<Exception :"
                            + e.getLocalizedMessage());
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
            	Logger.E(TAG, "checkAppUpdate<<getServiceVersion<<onFailure<<error:"
                        + error.getLocalizedMessage());
                super.onFailure(error, content);
            }
        });
	}
	/**
     * 立即下载应用
     * 
     * @param versionInfo
     */
    private void downloadApp(final VersionInfo versionInfo) {
        try {
        	// When VersionUtil marks an APK as already downloaded, it is installed from APK_PATH
        	// and checked against APK_SHA1 instead of being downloaded again.
        	if(VersionUtil.IS_DOWNLOADED){
        		DownLoad.InstallDownloadedApkTask installApkTask = new DownLoad.InstallDownloadedApkTask(BaseActivity.this, VersionUtil.APK_SHA1);
        		installApkTask.execute(VersionUtil.APK_PATH);
        	}else{
        		String url= versionInfo.getFileUrl();
        		// A missing download address shows a toast and stops; no download starts.
        		if(TextUtils.isEmpty(url)){
        			CustomToast.showToast(BaseActivity.this, "获取服务端下载地址出错");
        			Logger.E(TAG, "downloadApp<<The fileUrl is null or empty");
                	return;
        		}
        		DownLoad downLoad = new DownLoad();
        		downLoad.startDownLoad(url, BaseActivity.this);
        	}
        } catch (Exception e) {
        	CustomToast.showToast(BaseActivity.this, "版本更新下载失败,系统异常");
        	Logger.E(TAG, "downloadApp<<Exception:" + e.getLocalizedMessage());
        }
    }
    /**
     * 
     * 显示更新APP的对话框
     */
    private void showUpdateAppDialog(final VersionInfo versionInfo) {
    	// Connection type 0 is the same value checkNet reports as no network, so no prompt appears
    	// while offline.
    	if(NetStateUtil.getNetType(BaseActivity.this).getConnType() == 0){
			return;
		}
		// The field is overwritten, so onDestroy can close only the most recently assigned dialog.
		customDialog = new CustomDialog(BaseActivity.this);
		customDialog.setTitle("检测到新版本");
		customDialog.setMessage("是否从旧版本（"+sysApplication.getVersionName()+"）"+"升级到新版本（"+versionInfo.getApkVersionNum()+"）？");
		customDialog.setPositiveButton("立即更新",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						customDialog.dismiss();
						// The type is read again when the user taps. Type 1 downloads at once; any
						// other non-zero type triggers the non-WIFI confirmation first; type 0
						// does nothing.
						if(NetStateUtil.getNetType(BaseActivity.this).getConnType() == 1){
							downloadApp(versionInfo);
						}else if(NetStateUtil.getNetType(BaseActivity.this).getConnType() != 0){
							// A separate final local is used because the anonymous listeners must
							// capture it, and the field's dialog has already been dismissed.
							final CustomDialog customDialogg = new CustomDialog(BaseActivity.this);
							customDialogg.setCanceledOnTouchOutside(true);
							customDialogg.setTitle("温馨提示");
							customDialogg.setMessage("非WIFI网络连接，是否继续更新？");
							customDialogg.setPositiveButton("确定",new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									customDialogg.dismiss();
									downloadApp(versionInfo);
								}
							});
							customDialogg.setNegativeButton("取消",new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									customDialogg.dismiss();
								}
							});
							customDialogg.show();
						}
					}
				});
		customDialog.setNegativeButton("稍后更新", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
			}
		});
		customDialog.show();
	}
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	public void setIsFirstRuning(boolean bl){
		// commit writes synchronously on the calling thread and returns only after the flag is
		// saved.
		sysApplication.getSharedPreferences().edit().putBoolean("isFirstRunning", bl).commit();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both values are read back in onCreate when the activity is recreated; they must stay
		// serializable for the bundle.
		outState.putSerializable("account",sysApplication.getAccount());
		outState.putSerializable("city",sysApplication.getLocationUtil().getCity());
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onStop() {
		super.onStop();
		//app从前台退到后台 ，将应用状态修改成后台
		if(!isAppOnForeground()){
			// onStop runs for each activity on every transition, but the flag and the stored
			// front-to-back marker change only when no foreground process remains for the package.
			isActive = false;
			sysApplication.getSharedPreferences().edit().putBoolean("app_front_to_back_stack", true).commit();
		}
	}
	@Override
	protected void onDestroy() {
		 // Showing dialogs are dismissed before destruction, since they belong to this activity's
		 // window.
		 if (waitDialog != null && waitDialog.isShowing()){
	        	waitDialog.dismiss();
	     }
	     if (customDialog != null && customDialog.isShowing()){
	        	customDialog.dismiss();
	     }
	    super.onDestroy();
	}
	/**
     * 判断应用是否在前台（不在前台即在后台）。
     */
	public boolean isAppOnForeground() {  
	    // Returns a list of application processes that are running on the device  
	    ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);  
	    // Only a process whose name equals the package name and whose importance is
	    // IMPORTANCE_FOREGROUND counts; a null process list returns false, so the app is then
	    // treated as backgrounded.
	    String packageName = getApplicationContext().getPackageName();  
	    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();  
	    if (appProcesses == null)  
	    {
	    	return false;  
	    }
	    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) { 
	        // The name of the process that this object is associated with.  
	        if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {  
	            return true;  
	        }                 
	    }
	    return false;  
	}
	/**
     * 
     * 检测网络
     */
	public void checkNet(final boolean isGotoLogin) {
		// The server probes run on a new thread; every result reaches the UI only as a message
		// code to netCheckhandler. With no network it sends 0 and stops before any probe.
		new Thread() {
			public void run() {
				if (NetStateUtil.getNetType(BaseActivity.this)
						.getConnType() == 0) {
					netCheckhandler.sendEmptyMessage(0);
					return;
				}
				// The current base URL is probed first; only if it fails is the other server
				// tried.
				boolean bl = URLAvailability.isConnect(BaseActivity.this,
						urlCommand.BASE_URL);
				if(bl)//当前服务器可用
				{ 
					if(checkUserIsLogin()){
						netCheckhandler.sendEmptyMessage(3);
					}
					//主动触发需要检测版本更新
           			if(isGotoLogin) netCheckhandler.sendEmptyMessage(4);
				}else//当前服务器不可用
				{
					// If the current server is the main one, the standby is tried; otherwise the
					// main one is. Example: main is down and standby is up, so the base URL
					// switches to standby, location is reinitialised if logged in, and the update
					// check is sent even when isGotoLogin is false.
					if(urlCommand.BASE_URL.equals(urlCommand.BASE_MAIN_URL))//如果主服务器不可用，则判断备服务器是否可用
					{
						bl = URLAvailability.isConnect(
								BaseActivity.this, urlCommand.BASE_STANDBY_URL);
						if (bl){//备用服务器可用
							urlCommand.switchBaseUrl(urlCommand.BASE_STANDBY_URL);
							if(checkUserIsLogin()){
								netCheckhandler.sendEmptyMessage(3);
							}
							netCheckhandler.sendEmptyMessage(4);
							// This runs only for a user-triggered check, with a logged-in account,
							// outside the login screen. It clears the account, disables
							// auto-login, asks DoorBellService to update push settings and the
							// house list, and opens LoginActivity with launchType 2.
							if(isGotoLogin&&checkUserIsLogin()&&!(BaseActivity.this instanceof LoginActivity)){
								netCheckhandler.sendEmptyMessage(1);
								//更新应用缓存用户信息
								sysApplication.setAccount(null);
								sysApplication.getSharedPreferences().edit().putBoolean("isAutoLogin", false).commit();
								//通知服务更新极光推送设置
								Intent intent = new Intent(BaseActivity.this, DoorBellService.class);
								intent.setAction("action_set_jpush");
								// The tag values here and on the house-list intent pass through
								// unchanged as extras to DoorBellService.
								intent.putExtra("tag", 146);
								startService(intent);
								//通知服务更新房屋列表
								Intent loadDataIntent = new Intent(BaseActivity.this, DoorBellService.class);
								loadDataIntent.setAction("action_update_house_list");
								loadDataIntent.putExtra("tag", 19);
								startService(loadDataIntent);
								Intent intents = new Intent(BaseActivity.this, LoginActivity.class);
							    intents.putExtra("launchType",2);
							    startActivity(intents);
							}
						}else
						{
							// Both servers were unreachable, so only the "cannot connect" toast is
							// shown and the base URL stays as it was.
							netCheckhandler.sendEmptyMessage(2);
						}
					
					}else //如果连接备服务器失败，则再连接主服务器
					{
						bl = URLAvailability.isConnect(
								BaseActivity.this, urlCommand.BASE_MAIN_URL);
						if (bl){//主服务器可用
							// Switching back to the main server does not send the update-check
							// message. Its logout path stops the door-bell connection and push
							// directly, rather than through the service.
							urlCommand.switchBaseUrl(urlCommand.BASE_MAIN_URL);
							if(checkUserIsLogin()){
								netCheckhandler.sendEmptyMessage(3);
							}
							if(isGotoLogin&&checkUserIsLogin()&&!(BaseActivity.this instanceof LoginActivity) ){
								netCheckhandler.sendEmptyMessage(1);
								//更新应用缓存用户信息
								sysApplication.setAccount(null);
								sysApplication.getSharedPreferences().edit().putBoolean("isAutoLogin", false).commit();
								DoorBellCallUtil.stopConn(BaseActivity.this);
								JPushUtil.stopPush(BaseActivity.this);
								Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
								intent.putExtra("launchType",2);
								startActivity(intent);
							}
						}else  
						{
							netCheckhandler.sendEmptyMessage(2);
						}
					}   		  
				}

			};
		}.start();
	}
}
