/*
 * Runs as a started, unbound service that turns intent actions into background jobs: push alias
 * setup, doorbell connection control, house-list refresh, payment config, talk-list paging and the
 * ad image-text update. An image update runs from startTask to getHttpImageTextInfo, which asks
 * the server for images newer than the stored version and keeps only unknown ones via
 * deleteRepeatImage. It then downloads at once through mHandler on connection type 1, or opens
 * ImageInfoDialogActivity; the action_load_img_info action starts the same download. Per-image
 * results come back to mHandler and end in updateNewImageInfo or deleteFailedImg. The static list,
 * repeatList, alreadyDown and versionOfCurrenUpdate carry one batch across these steps, and
 * results reach the app as broadcasts restricted to its own package.
 */
package com.welbefen.dy.doorbell.activities;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.activities.customview.UpdateImgNotifyView;
import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.dao.impl.ImageTextDaoImpl;
import com.welbefen.dy.doorbell.modle.House;
import com.welbefen.dy.doorbell.modle.MyCollectionImage;
import com.welbefen.dy.doorbell.modle.PaymentConfig;
import com.welbefen.dy.doorbell.modle.TalkWithProperty;
import com.welbefen.dy.doorbell.util.DateTimeUtils;
import com.welbefen.dy.doorbell.util.DevMountInfo;
import com.welbefen.dy.doorbell.util.DoorBellCallUtil;
import com.welbefen.dy.doorbell.util.DownloadMutiImageUtil;
import com.welbefen.dy.doorbell.util.FileUtil;
import com.welbefen.dy.doorbell.util.JPushUtil;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.welbefen.dy.doorbell.util.PaymentConfigUtil;
import com.welbefen.dy.doorbell.util.UrlCommand;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class-wide suppression covers the Display width and height getters and the raw generic casts
 * used with Gson results.
 */
@SuppressWarnings({"deprecation", "unchecked"})
public class DoorBellService extends Service {
    
    private static String TAG = DoorBellService.class.getSimpleName();
    
    // The service is itself a Context, so this field serves resource lookups, preferences,
    // broadcasts and activity starts.
    private Context context = this;
    
    private final static int MSG_SET_ALIAS = 1001;
    
    private static final int MSG_LOAD_IMG = 1003;
    
    // Carries the result of one image download, with a Boolean in obj. Unlike the other codes it
    // is public, so code outside this class can build that message.
    public static final int MSG_UPDATE_DOWNLOAD_IMAG_TAGS = 1004;
    
    private static final int MSG_DOWNLOAD_IMAG_TAGS = 1005;
    
    // Each image file path is this prefix joined directly to the image's savePath, with no
    // separator added.
    private String imgStorePath;
    
    // Images of the current batch that still need saving, as left by deleteRepeatImage. Being
    // static, it is shared by the network thread, the handler and later start commands, and it
    // outlives a recreated service instance.
    private static List<MyCollectionImage> list;
    
    private ImageTextDaoImpl collectionDaoImpl;
    
    // Images the database already holds, reloaded from it and given the new version;
    // updateNewImageInfo writes them back.
    private static List<MyCollectionImage> repeatList;
    
    // Version of the first item in the last server response; updateNewImageInfo stores it when no
    // new image was downloaded.
    private static String versionOfCurrenUpdate;
    
    // The width and height constants form five index-aligned pairs for getClosedSizeType; pair n,
    // counted from 1, is the type sent to the server.
    private static Integer SISETYPE_ONE_WIDTH = 480;
    
    private static Integer SISETYPE_TWO_WIDTH = 720;
    
    private static Integer SISETYPE_THREE_WIDTH = 1080;
    
    private static Integer SISETYPE_FOUR_WIDTH = 640;
    
    private static Integer SISETYPE_FIVE_WIDTH = 640;
    
    private static Integer SISETYPE_ONE_HEIGHT = 800;
    
    private static Integer SISETYPE_TWO_HEIGHT = 1280;
    
    private static Integer SISETYPE_THREE_HEIGHT = 1920;
    
    private static Integer SISETYPE_FOUR_HEIGHT = 1136;
    
    private static Integer SISETYPE_FIVE_HEIGHT = 960;
    
    // Created only when a download starts on a connection type other than 1, so it stays null for
    // batches begun on type 1.
    private UpdateImgNotifyView imgNotifyView;
    
    // Counts finished downloads of the current batch; -1 marks a failed batch, and both commit and
    // cleanup set it back to 0.
    private static int alreadyDown = 0;
    
    private SysApplication sysApplication;
    
    // Named like its type. In expressions such as UrlCommand.POST_IMAGE_TEXT, Java resolves the
    // simple name to this field before the class.
    private UrlCommand UrlCommand;
    
    // The most recently requested community. Both talk requests read it when a response arrives,
    // so the extra they broadcast names the latest request.
    private static String currentCommunityId = "";
    
    @Override
    public void onCreate() {
        super.onCreate();
        sysApplication = (SysApplication)context.getApplicationContext();
        UrlCommand = sysApplication.getUrlCommand();
        collectionDaoImpl = ImageTextDaoImpl.getInstance(context);
        // The directory is made up front so downloads can write into it and deleteFailedImg and
        // deleteOldImg can resolve paths under it.
        imgStorePath =
            DevMountInfo.getPath(context) + context.getResources().getString(R.string.collection_img_path);
        File f = new File(imgStorePath);
        if (!f.exists()) {
            // 如果目录不存在，则创建目录
            f.mkdirs();
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers must drive the service with startService and an
        // action.
        return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android can restart a sticky service with a null intent; such a start does nothing here.
        if (intent != null) {
            final String action = intent.getAction();
            if ("action_set_jpush".equals(action)) {
                // 设置jPush
                int tag = intent.getIntExtra("tag", 145);
                setJpush(tag);
            } else if ("action_check_img_info".equals(action)) {
                // 获取广告图文更新信息
                flags = Service.START_STICKY;
                startTask();
            } else if ("action_load_img_info".equals(action)) {// 下载广告图文
                // Posting through mHandler starts the download on the handler's thread, the same
                // thread that counts the results.
                Message msg = Message.obtain();
                msg.what = MSG_DOWNLOAD_IMAG_TAGS;
                mHandler.sendMessage(msg);
            } else if ("action_load_img_info_success".equals(action)) {// 下载广告图文成功
                // Uses the static list from the last getHttpImageTextInfo. When that list is
                // empty, only repeatList is written and the version comes from
                // versionOfCurrenUpdate.
                updateNewImageInfo(list);
                CustomToast.showToast(context, "图文已更新");
            } else if ("action_load_img_info_failed".equals(action)) {// 下载广告图文失败
                // Cleanup runs only while a batch is still pending; an already cleared list is
                // skipped.
                if (list != null && list.size() > 0) {
                    deleteFailedImg();
                }
            } else if ("action_cancel_img_update_notification".equals(action)) {
                // 取消图文更新通知
                imgNotifyView.cancelNotification();
            } else if ("action_update_house_list".equals(action)) {
                // 更新房屋列表
                int tag = intent.getIntExtra("tag", -1);
                // Without a tag extra, -1 matches no branch in setDoorBell, so nothing happens.
                // The null list makes tags 17 and 18 load the account's houses.
                setDoorBell(tag, null);
            } else if ("action_app_unstart".equals(action)) {
                // 更新房屋列表
                updateHouseList();
            } else if ("action_get_payment_config".equals(action)) {
                getPaymentConfig();
            } else if ("action_get_new_talkinfo_start".equals(action)) {
                String communityId = intent.getStringExtra("communityId");
                // Both talk actions default to 20 items per page, and the more-items action
                // defaults to page 1.
                int pageSize = intent.getIntExtra("pageSize", 20);
                getNewTalkInfo(communityId, pageSize);;
            } else if ("action_get_more_talkinfo_start".equals(action)) {
                String communityId = intent.getStringExtra("communityId");
                int page = intent.getIntExtra("page", 1);
                int pageSize = intent.getIntExtra("pageSize", 20);
                getMoreTalkInfo(communityId, page, pageSize);;
            } 
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    // Posts with no parameters. On result 0 it parses data into PaymentConfig items and copies the
    // SOS and protect entries into the PaymentConfigUtil instance. Other product types are
    // ignored, and if a type repeats, the last entry wins.
    private void getPaymentConfig(){
        String url = UrlCommand.POST_PAYMENT_CONFIG;
        sysApplication.getHttpClient(). post(url, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(final int statusCode,final String content) {
                try{
                    JSONObject jsonObject = new JSONObject(content);
                    int result = jsonObject.getInt("result");
                    
                    if (result == 0) {
                        Gson gson = new Gson();
                        List<PaymentConfig> payConfigs =
                            gson.fromJson(jsonObject.getString("data"),
                                new TypeToken<List<PaymentConfig>>() {}.getType());
                        if(payConfigs!=null)
                        {
                        	PaymentConfigUtil paymentConfigUtil = PaymentConfigUtil.getInstance();
                        	// The instance is registered before its fields are filled. It is the
                        	// same object, so the application sees the values assigned in the
                        	// loop.
                        	sysApplication.setPaymentConfigUtil(paymentConfigUtil);
                        	for(PaymentConfig config : payConfigs)
                        	{
                        		if(config.getProductType()==PaymentConfig.PRODUCT_TYPE_SOS)
                        		{
                        			paymentConfigUtil.sosConfig = config;
                        		}else if(config.getProductType()==PaymentConfig.PRODUCT_TYPE_PROTECT)
                        		{
                        			paymentConfigUtil.protectConfig = config;
                        		}
                        	}
                        }
                        
                    }
                }catch(JSONException e){
                    Logger.E(TAG, "<<getPaymentConfig<<onSuccess<<JSONException<<"+e.getMessage());
                }
                super.onSuccess(statusCode, content);
            }
            
            @Override
            public void onFailure(final Throwable error,final String content) {
            	super.onFailure(error, content);
            }
            
            // Runs once the request has ended, whether it succeeded or failed. Listeners get the
            // broadcast either way and must read the config themselves to learn whether anything
            // changed.
            @Override
            protected void sendFinishMessage() {
                super.sendFinishMessage();
                Intent msgIntent = new Intent("action_get_payment_config");
                // setPackage limits delivery to this app's receivers. The action string matches
                // the start-command action, but this is a broadcast, not a service intent.
                msgIntent.setPackage(context.getPackageName());
                context.sendBroadcast(msgIntent);
            }
            
        });
    }
    
    // The no-argument Handler binds to the looper of the thread that builds the service, so these
    // messages run one at a time on that thread.
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_ALIAS:
                    Log.d(TAG, "Set alias in handler.");
                    // The outcome arrives in mAliasCallback, which may post this message again.
                    JPushInterface.setAlias(getApplicationContext(), (String)msg.obj, mAliasCallback);
                    break;
                case MSG_LOAD_IMG:// 加载图片
                    break;
                // Counts finished downloads in the static alreadyDown. On connection type 1 the
                // batch is saved once the count reaches the list size, as it is when a batch begun
                // there finishes on another type. Otherwise the notification view reports each result.
                case MSG_UPDATE_DOWNLOAD_IMAG_TAGS:// 单张图片下载结果
                    // Example on connection type 1 with three images: two successes leave the
                    // count at 2, and the third makes it 3, equal to list.size(), so the batch is
                    // saved.
                    alreadyDown++;
                    // obj must be a non-null Boolean; unboxing a null would throw.
                    boolean updateState = (Boolean)msg.obj;
                    if (updateState) {
                        if (NetStateUtil.getNetType(context).getConnType() != 1 && imgNotifyView != null) {
                            // On these connection types the batch is not saved here. The
                            // action_load_img_info_success and action_load_img_info_failed start
                            // commands do that.
                            imgNotifyView.updateSuccess();
                        } else {
                            // An emptied list means a failure already dropped the batch.
                            if (list.size() > 0 && alreadyDown >= list.size()) {
                                updateNewImageInfo(list);
                            }
                        }
                    } else {
                        if (NetStateUtil.getNetType(context).getConnType() != 1 && imgNotifyView != null) {
                            imgNotifyView.updateFailed();
                        } else {
                            if (alreadyDown != -1) {
                                // Setting -1 marks the batch as failed. deleteFailedImg sets the
                                // count back to 0 after removing the files.
                                alreadyDown = -1;
                                if (list != null && list.size() > 0) {
                                    deleteFailedImg();
                                }
                            }
                        }
                    }
                    break;
                case MSG_DOWNLOAD_IMAG_TAGS:
                    if (NetStateUtil.getNetType(context).getConnType() != 1) {
                        // Needs a non-null list from an earlier getHttpImageTextInfo. The view is
                        // built with the batch size.
                        imgNotifyView = new UpdateImgNotifyView(context, list.size());
                    }
                    // The helper receives mHandler and the shared list, and it reports each image
                    // back to this handler.
                    DownloadMutiImageUtil.downloadImgList(mHandler, list, context);
                    break;
                default:
                    Log.i(TAG, "Unhandled msg - " + msg.what);
            }
        }
    };
    
    // Logs the outcome of each alias request. Code 6002 re-posts the same alias after 60 000 ms if
    // JPushUtil.isConnected holds, so repeated timeouts keep retrying once a minute. Any other
    // failure is only logged.
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
        
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            Logger.D(TAG, TAG + "<<TagAliasCallback<<code：" + code + "  alias: " + alias);
            String logs;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    Logger.I(TAG, logs);
                    break;
                
                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    Logger.I(TAG, logs);
                    if (JPushUtil.isConnected(sysApplication)) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                    }
                    break;
                
                default:
                    logs = "Failed with errorCode = " + code;
                    Logger.E(TAG, logs);
            }
        }
        
    };
    
    // 根据tag设置Jpush
    private synchronized void setJpush(int tag) {
        
        // Synchronized on the service instance, the same lock as setDoorBell. Any tag other than
        // the three handled ones does nothing.
        switch (tag) {
            case 145: // 启动Jpush
            {
                JPushUtil.initJPush(sysApplication);
                JPushInterface.resumePush(sysApplication);
                // This branch dereferences the account without a check, so it needs a logged-in
                // account.
                setAliasOnJPushTask(sysApplication.getAccount().getAccount());
                
            }
                break;
            case 146: // 停止Jpush
            {
                // Stopping leaves the alias as it is.
                JPushUtil.stopPush(context);
            }
                break;
            case 147: // 恢复Jpush
            {
                JPushInterface.resumePush(sysApplication);
                // Without an account the alias set at login stays.
                if (sysApplication.getAccount() != null) {
                    setAliasOnJPushTask(sysApplication.getAccount().getAccount());
                }
            }
                break;
            default:
                break;
        }
        
    }
    
    // Tag 17 opens connections for the houses, tag 18 closes and reopens them, tag 19 logs out and
    // closes them, and any other tag does nothing. A null list means the account's house list,
    // which needs an account.
    private synchronized void setDoorBell(int tag, List<House> list) {
        if (tag == 17) {
            if (list == null) {
                List<House> myHouseList = sysApplication.getAccount().getHouseList();
                list = myHouseList;
            }
            DoorBellCallUtil.startConn(context, list);
        } else if (tag == 18) {
            if (list == null) {
                List<House> myHouseList = sysApplication.getAccount().getHouseList();
                list = myHouseList;
            }
            DoorBellCallUtil.stopConn(context);
            // Stopping first makes the new connection use the given list and not add to the old
            // one.
            DoorBellCallUtil.startConn(context, list);
            
        } else if (tag == 19) {
            // Logout runs while the connection is still open, before stopConn closes it.
            DoorBellCallUtil.logoutConn(context);
            DoorBellCallUtil.stopConn(context);
        }
        
    }
    
    private void deleteFailedImg() {
        // Runs off the main thread. It removes each pending file, then empties the shared list so
        // that later results for this batch cannot trigger a commit.
        new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < list.size(); i++) {
                        File file = new File(imgStorePath + list.get(i).getSavePath());
                        FileUtil.deleteFile(file);
                    }
                    list.clear();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // In finally, so the counter is reset even if a delete throws.
                    alreadyDown = 0;
                }
            };
        }.start();
    }
    
    private void startTask() {
        // The network check and request setup run on a new thread. Connection type 0 skips the
        // request.
        new Thread() {
            @Override
            public void run() {
                // 判断当前是否有网络链接
                int netType = NetStateUtil.getNetType(context).getConnType();
                if (netType != 0) {
                    getHttpImageTextInfo();
                }
            }
        }.start();
    }
    
    private void setAliasOnJPushTask(String accout) {
        // The alias is the configured prefix followed by the account, and it is posted only if
        // JPushUtil accepts it. The handler then makes the JPushInterface call.
        String dyId = sysApplication.getUrlCommand().JPUSH_ALIAS_PREFIX + accout;
        if (!TextUtils.isEmpty(dyId)) {
            if (JPushUtil.isValidTagAndAlias(dyId)) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, dyId));
            }
        }
    }
    
    // Sends the stored imageVersion (default "1"), page 1 with up to 1000 items, and a screen-size
    // type. It then either commits, downloads or asks the user, as the response handler below
    // decides.
    @SuppressWarnings("unchecked")
    private void getHttpImageTextInfo() {
        final SharedPreferences sp = sysApplication.getSharedPreferences();
        String versionCode = sp.getString("imageVersion", "1");
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Size in pixels in the current orientation. For example, 720 by 1280 matches pair 2
        // exactly, so type 2 is sent.
        int width = display.getWidth();
        int height = display.getHeight();
        int type = getClosedSizeType(width, height);
        RequestParams params = new RequestParams();
        params.put("version", versionCode);
        params.put("pageSize", "1000");
        params.put("type", type + "");
        params.put("page", "1");
        String url = UrlCommand.POST_IMAGE_TEXT;
        sysApplication.getHttpClient().post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, final String content) {
                super.onSuccess(statusCode, content);
                Logger.I(TAG, TAG + "<<getHttpImageTextInfo<<onSuccess<<content<<" + content);
                
                // Parsing and the database lookups in deleteRepeatImage run on a fresh thread, not
                // in the response callback.
                new Thread() {
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(content);
                            // Checked again because the connection may have dropped while the
                            // request was running.
                            if (NetStateUtil.getNetType(context).getConnType() != 0) {
                                int res = jsonObject.getInt("result");
                                if (res == 0) {// 请求成功
                                    Gson gson = new Gson();
                                    list =
                                        gson.fromJson(jsonObject.getString("data"),
                                            new TypeToken<List<MyCollectionImage>>() {}.getType());
                                    if (list != null && list.size() != 0) {
                                        // From here on, the shared list holds only images the
                                        // database lacks.
                                        list = deleteRepeatImage(list);
                                        if (list.size() == 0) {
                                            // Every returned image is already stored. This start
                                            // command commits the repeat updates and the new
                                            // version without downloading anything.
                                            Intent intent = new Intent(context, DoorBellService.class);
                                            intent.setAction("action_load_img_info_success");
                                            startService(intent);
                                        } else {// 有需要更新的图文信息
                                            if (NetStateUtil.getNetType(context).getConnType() == 1) {
                                                Message msg = Message.obtain();
                                                msg.what = MSG_DOWNLOAD_IMAG_TAGS;
                                                mHandler.sendMessage(msg);
                                            } else {
                                                // Example: sizes of 3 145 728 and 2 097 152 add up
                                                // to 5 242 880, which is 5.0 MB after the division
                                                // and shows as "5.00".
                                                float totalSize = 0;
                                                for (MyCollectionImage img : list) {
                                                    totalSize = totalSize + img.getSize();
                                                }
                                                // 换算成MB
                                                totalSize = totalSize / 1048576f;
                                                Intent intent = new Intent(context, ImageInfoDialogActivity.class);
                                                if (!DevMountInfo.isExistExternStorge()) {
                                                    intent.putExtra("img_dialog_show_flag", 1);
                                                } else if (DevMountInfo.getAvailableExternalMemorySize() * 1.0f / 1048576f
                                                    - 3f <= totalSize) {
                                                    intent.putExtra("img_dialog_show_flag", 2);
                                                } else {
                                                    intent.putExtra("img_dialog_show_flag", 3);
                                                    intent.putExtra("img_total_size",
                                                        new DecimalFormat("0.00").format(totalSize));
                                                }
                                                // NEW_TASK is needed to start an activity from a
                                                // Service context.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                                context.startActivity(intent);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Logger.E(TAG, TAG + "<<getHttpImageTextInfo<<onSuccess<<JSONException<<" + e.getMessage());
                        }
                    }
                }.start();
            }
            
            @Override
            public void onFailure(final Throwable error, final String content) {
                super.onFailure(error, content);
                Logger.E(TAG, TAG + "<<getHttpImageTextInfo<<onFailure<<" + content);
            }
            
            @Override
            protected void sendFinishMessage() {
                super.sendFinishMessage();
            }
        });
    }
    
    // Without an account it reads dy_id from app_config (default "-1") and uses a new client with
    // a 15 s timeout. Otherwise it uses the shared client and the account id. The outer catch
    // covers setup failures, and the inner catch covers failures while handling the response.
    private void updateHouseList() {
    	try {
    		String dyId="-1";
    		AsyncHttpClient httpClient;
	        if(sysApplication.getAccount()==null)
	        {
	        	SharedPreferences dyIdPrefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
	        	dyId = dyIdPrefs.getString("dy_id", "-1");
				httpClient = new AsyncHttpClient();
				httpClient.setTimeout(15000);
	        }else
	        {
	        	httpClient = sysApplication.getHttpClient();
	        	dyId = sysApplication.getAccount().getAccount();
	        }
	       
	        RequestParams params = new RequestParams();
	        params.put("dyId", dyId);
	        httpClient. post(UrlCommand.POST_GUARD_HOUSE_LIST, params, new AsyncHttpResponseHandler() {
	            
	            @Override
	            public void onSuccess(final int statusCode, final String content) {
	                super.onSuccess(statusCode, content);
	                Logger.I(TAG, "<<<<getHouseList<<onSuccess<<<<content<<" + content);
	                try {
	                    JSONObject jsonObj = new JSONObject(content);
	                    int result = jsonObj.getInt("result");
	                    if (result == 0) {
	                        Gson gson = new Gson();
	                        List<House> list =
	                            gson.fromJson(jsonObj.getString("data"), new TypeToken<List<House>>() {}.getType());
	                        if (list != null) {
	                        	List<House> houses ;
	                            if (sysApplication!=null && sysApplication.getAccount()!= null) {
	                                Logger.I(TAG, TAG + "<<sysApplication!=null");
	                                houses = sysApplication.getAccount().getHouseList();
	                                // The account's own list is emptied and refilled, so any
	                                // holder of that list object sees only approved houses
	                                // afterwards.
	                                houses.clear();
	                                for (House h : list) {
	                                    if (h.getStatus() == House.STATE_APPROVED) {
	                                        houses.add(h);
	                                    }
	                                }
	                            }else{
	                            	houses = new ArrayList<House>();
	                            	for (House h : list) {
	                                    if (h.getStatus() == House.STATE_APPROVED) {
	                                        houses.add(h);
	                                    }
	                                }
	                            }
	                            // Passing a non-null list keeps setDoorBell from reading the
	                            // account, which may be absent here.
	                            setDoorBell(18,houses);
	                            // Resuming push sets the alias only when an account exists.
	                            setJpush(147);
	                            Intent msgIntent = new Intent("house_list_received_action");
	                            msgIntent.setPackage(context.getPackageName());
	                            context.sendBroadcast(msgIntent);
	                        }
	                    }
	                } catch (Exception e) {
	                    Logger.E(TAG, "<<getHouseList<<onSuccess<<Exception<<", e);
	                }
	            }
	            
	            @Override
	            public void onFailure(Throwable error, String content) {
	                super.onFailure(error, content);
	                Logger.E(TAG, "getHouseList<<onFailure<<" + error.getMessage());
	            }
	            
	            @Override
	            protected void sendFinishMessage() {
	                super.sendFinishMessage();
	            }
	        });
	    } catch (Exception e) {
	        Logger.E(TAG, "<<getHouseList<<Exception<<");
	        e.printStackTrace();
	    }
    }
    
    // Always asks for page 1. communityId must parse as an integer, because it is stamped onto
    // each item. Results go out under an action name that ends with the community id, so each
    // community's receiver gets only its own data.
    private void getNewTalkInfo(final String communityId, int pageSize) {
    	currentCommunityId = communityId;
    	RequestParams params = new RequestParams();
    	String dyId;
    	if(sysApplication!=null && sysApplication.getAccount()!=null)
    	{
    		dyId = sysApplication.getAccount().getAccount();
    	}else{
    		SharedPreferences dyIdPrefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
        	dyId = dyIdPrefs.getString("dy_id", "-1");
    	}
        params.put("dyId", dyId);
        params.put("communityId", currentCommunityId);
        params.put("page", String.valueOf(1));//最新数据取第一页
        params.put("pageSize", String.valueOf(pageSize));
        // The dyId falls back to the app_config value when no account is loaded.
        sysApplication.getHttpClient().post(UrlCommand.POST_TALK_LIST, params, new AsyncHttpResponseHandler() {
            
            @Override
            public void onSuccess(final int statusCode, final String content) {
                super.onSuccess(statusCode, content);
                try {
                    JSONObject object = new JSONObject(content);
                    int result = object.getInt("result");
                    if (result == 0) {
                        Gson gson = new Gson();
                        List<TalkWithProperty> datas = null;
                        datas =
                            gson.fromJson(object.getString("data"), new TypeToken<List<TalkWithProperty>>() {}.getType());
                        if (datas != null) {
                        	for(TalkWithProperty p : datas)
                        	{
                        		p.setCommunityId(Integer.valueOf(communityId));
                        	}
                        	
                            Intent msgIntent = new Intent("action_get_new_talk_success_" + communityId);
                            msgIntent.setPackage(context.getPackageName());
                            Bundle bundle = new Bundle();
                            // Gson builds an ArrayList for a List type, and ArrayList is
                            // Serializable, so the cast holds.
                            bundle.putSerializable("new_data", (Serializable)datas);
                            bundle.putString("currentCommunityId", currentCommunityId);
                            msgIntent.putExtras(bundle);
                            context.sendBroadcast(msgIntent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            protected void sendFinishMessage() {
                super.sendFinishMessage();
                // Sent when the request ends, whatever its outcome, so listeners can stop their
                // loading state even when no data arrives.
                Intent msgIntent = new Intent("action_get_talk_list_completed_" + communityId);
                msgIntent.setPackage(context.getPackageName());
                context.sendBroadcast(msgIntent);
            }
        });
    }
    
    // Same as getNewTalkInfo except that it uses the given page and a "more" success action, and
    // that it needs a logged-in account, with no app_config fallback. It shares the completion
    // action.
    private void getMoreTalkInfo(final String communityId, int page, int pageSize) {
    	currentCommunityId = communityId;
        RequestParams params = new RequestParams();
        params.put("dyId", sysApplication.getAccount().getAccount());
        params.put("communityId", communityId);
        params.put("page", String.valueOf(page));
        params.put("pageSize", String.valueOf(pageSize));
        sysApplication.getHttpClient().post(UrlCommand.POST_TALK_LIST, params, new AsyncHttpResponseHandler() {
            
            @Override
            public void onSuccess(final int statusCode, final String content) {
                super.onSuccess(statusCode, content);
                try {
                    JSONObject object = new JSONObject(content);
                    int result = object.getInt("result");
                    if (result == 0) {
                        Gson gson = new Gson();
                        List<TalkWithProperty> datas = null;
                        datas =
                            gson.fromJson(object.getString("data"), new TypeToken<List<TalkWithProperty>>() {}.getType());
                        if (datas != null) {
                        	for(TalkWithProperty p : datas)
                        	{
                        		p.setCommunityId(Integer.valueOf(communityId));
                        	}
                        	
                            Intent msgIntent = new Intent("action_get_more_talk_success_" + communityId);
                            msgIntent.setPackage(context.getPackageName());
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("new_data", (Serializable)datas);
                            bundle.putString("currentCommunityId", currentCommunityId);
                            msgIntent.putExtras(bundle);
                            context.sendBroadcast(msgIntent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            protected void sendFinishMessage() {
                super.sendFinishMessage();
                Intent msgIntent = new Intent("action_get_talk_list_completed_" + communityId);
                msgIntent.setPackage(context.getPackageName());
                context.sendBroadcast(msgIntent);
            }
        });
    }
    
    // Needs a non-empty list, because it reads the first item's version. Ids are compared as
    // strings, and the first occurrence wins. Unknown images get a fresh savePath and are
    // returned; known ones go to repeatList, which is cleared first.
    protected List<MyCollectionImage> deleteRepeatImage(List<MyCollectionImage> list) {
        List<MyCollectionImage> returnList = new ArrayList<MyCollectionImage>();
        ArrayList<String> imageIdList = new ArrayList<String>();
        versionOfCurrenUpdate = list.get(0).getImageVersion();
        int i = 0;
        if (repeatList == null) {
            repeatList = new ArrayList<MyCollectionImage>();
        } else {
            repeatList.clear();
        }
        for (MyCollectionImage image : list) {
            // The empty branch skips a second entry with the same id.
            if (imageIdList.contains(image.getImageId() + "")) {
            } else {
                imageIdList.add(image.getImageId() + "");
                if (!collectionDaoImpl.isExistence(image.getImageId())) {
                    long currentTime = System.currentTimeMillis();
                    // Incremented before use, so names run <millis>_1.jpg, <millis>_2.jpg, and so
                    // on, and stay unique within one call even in the same millisecond.
                    i++;
                    String savePath = currentTime + "_" + i + ".jpg";
                    image.setSavePath(savePath);
                    returnList.add(image);
                } else {
                    // The stored record, not the server copy, is kept, with only its version
                    // replaced.
                    MyCollectionImage myImg = collectionDaoImpl.selectImgById(image.getImageId());
                    myImg.setImageVersion(image.getImageVersion());
                    repeatList.add(myImg);
                }
            }
        }
        return returnList;
    }
    
    // Commits a batch: it inserts the new images, updates the repeats and saves the version, so
    // the next request starts from it. It then broadcasts image_received_action, prunes old
    // images, writes a log and resets the shared batch state.
    private void updateNewImageInfo(List<MyCollectionImage> list) {
        String last_imgVersion;
        if (list != null && list.size() != 0) {
            last_imgVersion = list.get(0).getImageVersion();
            for (MyCollectionImage myCollectionImage : list) {
                collectionDaoImpl.insertImg(myCollectionImage);
            }
        } else {
            last_imgVersion = versionOfCurrenUpdate;
        }
        if (repeatList != null) {
            for (MyCollectionImage myCollectionImage : repeatList) {
                collectionDaoImpl.update(myCollectionImage);
            }
        }
        // commit writes synchronously, so the version is stored before the broadcast below is
        // sent.
        sysApplication.getSharedPreferences().edit().putString("imageVersion", last_imgVersion).commit();
        Intent msgIntent = new Intent("image_received_action");
        msgIntent.setPackage(context.getPackageName());
        context.sendBroadcast(msgIntent);
        deleteOldImg(last_imgVersion);
        // restoreImageUpdateLog reads the sizes of list and repeatList, so it must run before the
        // clears below.
        restoreImageUpdateLog();
        if (list != null) {
            list.clear();
        }
        if (repeatList != null) {
            repeatList.clear();
        }
        alreadyDown = 0;
    }
    
    private void restoreImageUpdateLog() {
        // Old log folders are pruned first, then a summary is written into today's folder. For
        // example, 4 new and 2 repeated images give total 6, download 4 and repeat 2.
        clearInvalidateLog();
        String path =
        		 DevMountInfo.getPath(context) + context.getResources().getString(R.string.exception_log)
        		+ DateTimeUtils.getDateTimeYYYYMMDD(System.currentTimeMillis()) + "/";
        StringBuffer data = new StringBuffer();
        data.append("imageVersionCode--" + versionOfCurrenUpdate + "\r\n");
        data.append("imageTotalSize--" + (list.size() + (repeatList == null ? 0 : repeatList.size())) + "\r\n");
        data.append("needDownLoadSize--" + list.size() + "\r\n");
        data.append("repeatImageSize--" + (repeatList != null ? repeatList.size() : 0) + "\r\n");
        data.append("updatetime--" + DateTimeUtils.getDatetime(System.currentTimeMillis()));
        FileUtil.createFile(data.toString(), path);
    }
    
    private void clearInvalidateLog() {
        long tempDate;
        long currentDate;
        // Folder names are read as numbers. A folder 3 below today's value is removed, one 2 below
        // is kept, and loose files are always removed.
        int validTime = 3;// 3表示3天之前的记录都删除
        String path = DevMountInfo.getPath(context) + context.getResources().getString(R.string.exception_log);
        File dirFile = new File(path);
        if (dirFile.exists()) {
            File[] files = dirFile.listFiles();
            if (files != null && files.length != 0) {
                currentDate = Long.valueOf(DateTimeUtils.getDateTimeYYYYMMDD(System.currentTimeMillis()));
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        FileUtil.deleteFile(files[i]);
                    } else {
                        tempDate = Long.valueOf(files[i].getName());
                        if (currentDate - tempDate >= validTime) {
                            FileUtil.deleteFile(files[i]);
                        }
                    }
                }
            }
        }
    }
    
    private void deleteOldImg(String last_imgVersion) {
        List<MyCollectionImage> list = collectionDaoImpl.selectListByImagVersion(last_imgVersion);
        for (MyCollectionImage collectionImage : list) {
            // A stored image with the fetched version is removed from the database and from disk
            // if its flag is -1 or it is not collected.
            if (collectionImage.getFlag() == -1 || collectionImage.isCollection() == 0) {
                collectionDaoImpl.deleteImg(collectionImage.getImageId());
                File file = new File(imgStorePath + collectionImage.getSavePath());
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }
    
    // Picks the reference size closest to the screen by straight-line distance and returns its
    // 1-based index. An exact match stops the search, and ties keep the earlier pair because the
    // comparison is strict. Example: 768 by 1280 is 48 from pair 2 and about 193 from pair 4, so
    // it returns 2.
    private int getClosedSizeType(int width, int height) {
        int index = 0;
        int[][] size =
            {
                {SISETYPE_ONE_WIDTH, SISETYPE_TWO_WIDTH, SISETYPE_THREE_WIDTH, SISETYPE_FOUR_WIDTH, SISETYPE_FIVE_WIDTH},
                {SISETYPE_ONE_HEIGHT, SISETYPE_TWO_HEIGHT, SISETYPE_THREE_HEIGHT, SISETYPE_FOUR_HEIGHT,
                    SISETYPE_FIVE_HEIGHT}};
        double minValue = 0;
        for (int i = 0; i < size[0].length; i++) {
            int x = size[0][i];
            int y = size[1][i];
            double result = Math.abs(Math.sqrt((height - y) * (height - y) + (width - x) * (width - x)));
            if (result == 0) {
                index = i;
                break;
            }
            // The first pair seeds the minimum, so later pairs are compared against a real
            // distance and not against 0.
            if (i == 0) {
                minValue = result;
                index = i;
            }
            if (result < minValue) {
                minValue = result;
                index = i;
            }
        }
        return index + 1;
    }
    
}
