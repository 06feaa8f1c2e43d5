package com.welbefen.dy.doorbell.jpushreceiver;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.welbefen.dy.doorbell.activities.DoorBellService;
import com.welbefen.dy.doorbell.activities.FirstPageActivity;
import com.welbefen.dy.doorbell.activities.ForHelpDialogActivity;
import com.welbefen.dy.doorbell.activities.WelcomeActivity;
import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.util.LaunchActByMsgUtil;
import com.welbefen.dy.doorbell.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "JPush";
    private static Map<Integer, ArrayList<Integer>> idMaps = new HashMap<>();
    private static Map<String, Integer> idMap = new HashMap<>();
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Logger.D(TAG, "[MyReceiver] 接收Registration Id : " + regId);

        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            Logger.D(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));

        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
            String content = bundle.getString(JPushInterface.EXTRA_ALERT);
            String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
            Logger.D(TAG, "<<MyReceiver<<接收到推送下来的通知<<" + "notifactionId:" + notifactionId + "\t "+"content：" + content + "  extras : " + extras);

            if(extras!=null&&!extras.equals("")){
                try {
                    JSONObject object=new JSONObject(extras);
                    int type=object.getInt(JpushMsgType.MSG_KEY_TYPE);
                    if(type==JpushMsgType.MSG_TYPE_AUTH_OK || type==JpushMsgType.MSG_TYPE_OWNER_OK){
                        //授权或房屋业主审批通过
                        Intent refreshIntent = new Intent(context, DoorBellService.class);
                        refreshIntent.setAction("action_app_unstart");
                        context.startService(refreshIntent);
                    }
                    if(type==JpushMsgType.MSG_TYPE_AUTH_REJECT || type==JpushMsgType.MSG_TYPE_OWNER_REJECT){
                        //授权被拒绝或房屋业主审批不通过
                        Intent resetTagIntent = new Intent(context, DoorBellService.class);
                        resetTagIntent.setAction("action_app_unstart");
                        context.startService(resetTagIntent);
                    }
                    String id=object.getString(JpushMsgType.MSG_KEY_ID);

                    synchronized (MyReceiver.class) {
                        addNotifToMap(context, type, notifactionId, id);
                        addNewMsg(context, type, id);
                    }

                    sendMsgBroadcast(context);

                    if (type == JpushMsgType.MSG_TYPE_FORHELP) {
                        Logger.D(TAG, "<<MyReceiver<<接收到推送下来的通知<<" + "JpushMsgType.MSG_TYPE_FORHELP");
                        //只有应用程序自身在最顶部时，才取消通知并弹出Dialog
                        if(isTopActivity(context)){
                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancel(notifactionId);
                            showForHelpDialog(context,content,id);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Logger.D(TAG, "[MyReceiver] 用户点击打开了通知");
            final Bundle bd = bundle;
            final Context ctx = context;
            Thread thread = new Thread() {

                @Override
                public void run() {
                    String content = bd.getString(JPushInterface.EXTRA_ALERT);
                    String extras = bd.getString(JPushInterface.EXTRA_EXTRA);
                    int type = 0;
                    String id = "";
                    if (extras != null && !extras.equals("")) {
                        try {
                            JSONObject object = new JSONObject(extras);
                            type = object.getInt(JpushMsgType.MSG_KEY_TYPE);
                            id = object.getString(JpushMsgType.MSG_KEY_ID);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    synchronized (MyReceiver.class) {
                        diaplayNotify(ctx, type);
                        removeNewMsg(ctx, type, id);
                    }

                    if (checkAppIsRunning(ctx)) {//应用程序在运行,将其重新至前台
                        //根据消息类型，进行其它操作，
                        SysApplication sysApplication = (SysApplication) ctx.getApplicationContext();
                        if (sysApplication.isAccountLogin()) {//已经登陆用户，进入服务处相关界面
                            LaunchActByMsgUtil.startActivityForMsg(ctx, type, id, content);

                        } else {//未登陆用户，进入登陆界面
                            Intent i = new Intent(ctx, FirstPageActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                            ctx.startActivity(i);
                        }
                    } else {//应用未运行,启动app
                        Intent i = new Intent(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_LAUNCHER);

                        i.setClass(ctx, WelcomeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra(JpushMsgType.APP_LAUNCH_TYPE, JpushMsgType.APP_LAUNCH_FROM_JPUSH);
                        i.putExtra(JpushMsgType.MSG_KEY_TYPE, type);
                        i.putExtra(JpushMsgType.MSG_KEY_ID, id);
                        i.putExtra(JpushMsgType.MSG_KEY_CONTENT, content);
                        ctx.startActivity(i);
                    }
                }
            };
            thread.start();
        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            Logger.D(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            Logger.D(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
        } else {
            Logger.D(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }
    protected void removeNewMsg(Context ctx, int msgType, String msgId) {
        SysApplication applicationContext = (SysApplication) ctx.getApplicationContext();
        Map<Integer, List<String>> newMsgMap = applicationContext.newMsgMap;
        int key=0;
        switch (msgType) {
            case JpushMsgType.MSG_TYPE_CALLUP:
                key=JpushMsgType.NEW_MSG_TYPE_CALLUP;
                break;

            case JpushMsgType.MSG_TYPE_NOTICE:
            case JpushMsgType.MSG_TYPE_HOUSE_NOTICE:
                key=JpushMsgType.NEW_MSG_TYPE_NOTICE;
                break;
            case JpushMsgType.MSG_TYPE_HOUSE_SMS:
            case JpushMsgType.MSG_TYPE_AUTH_APPLY:
            case JpushMsgType.MSG_TYPE_OWNER_OK:
            case JpushMsgType.MSG_TYPE_OWNER_REJECT:
            case JpushMsgType.MSG_TYPE_AUTH_OK:
            case JpushMsgType.MSG_TYPE_AUTH_REJECT:
                key=JpushMsgType.NEW_MSG_TYPE_HOUSE;
                break;
            case JpushMsgType.MSG_TYPE_CONTACT_PROPERTY:
                key = 5;
                break;
            case JpushMsgType.MSG_TYPE_FORHELP:
                key=JpushMsgType.NEW_MSG_TYPE_FORHELP;
                break;
        }
        List<String> list=newMsgMap.get(key);
        if (list != null) {
            if (list.contains(msgId))
                list.remove(msgId);
            int size=list.size();
            if(size==0){
                newMsgMap.remove(key);
            }
        }
    }

    /**
     * 发送消息广播
     * @param context
     */
    private void sendMsgBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction("receive_new_msg");
        context.sendBroadcast(intent);
    }

    /**
     * @Description: 添加新消息记录
     * @param context
     * @param type
     * @param id
     */
    private void addNewMsg(Context context, int type, String id) {
        int key = 0;
        switch (type) {
            case JpushMsgType.MSG_TYPE_NOTICE:
            case JpushMsgType.MSG_TYPE_HOUSE_NOTICE:
                key = JpushMsgType.NEW_MSG_TYPE_NOTICE;
                break;
            case JpushMsgType.MSG_TYPE_HOUSE_SMS:
            case JpushMsgType.MSG_TYPE_AUTH_APPLY:
            case JpushMsgType.MSG_TYPE_OWNER_OK:
            case JpushMsgType.MSG_TYPE_OWNER_REJECT:
            case JpushMsgType.MSG_TYPE_AUTH_OK:
            case JpushMsgType.MSG_TYPE_AUTH_REJECT:
                key = JpushMsgType.NEW_MSG_TYPE_HOUSE;
                break;
            case JpushMsgType.MSG_TYPE_FORHELP:
                key = JpushMsgType.NEW_MSG_TYPE_FORHELP;
                break;
            case JpushMsgType.MSG_TYPE_CALLUP:
                key = JpushMsgType.NEW_MSG_TYPE_CALLUP;
                break;
            case JpushMsgType.MSG_TYPE_CONTACT_PROPERTY:
                key = 5;
                break;
        }
        SysApplication applicationContext = (SysApplication) context.getApplicationContext();
        Map<Integer, List<String>> newMsgMap = applicationContext.newMsgMap;
        List<String> list = newMsgMap.get(key);
        if (list == null) {
            list=new ArrayList<>();
            if(id!=null)
                list.add(id);
            newMsgMap.put(key, list);
        } else {
            if(id!=null)
                list.add(id);
        }

    }

    /**
     * @Description: 移除相关消息类型的通知栏
     * @param ctx
     * @param type
     */
    private void diaplayNotify(Context ctx, int type) {
        ArrayList<Integer> notificationIdList = idMaps.get(type);
        if(notificationIdList!=null){
            for(Integer i: notificationIdList){
                JPushInterface.clearNotificationById(ctx, i);
            }
        }
    }
    /**
     * @Description: 根据消息id删除相关的通知栏
     * @param ctx
     * @param id
     */
    public static void deleteMsgById(Context ctx, String id) {
        Integer notifiD = idMap.get(id);
        if(notifiD!=null)
            JPushInterface.clearNotificationById(ctx, notifiD);
    }

    /**
     * @Description: 将通知id保存到Map中,供删除使用
     * @param ctx
     * @param type
     * @param notifactionId
     * @param msgId 消息唯一id
     */
    private void addNotifToMap(Context ctx, int type, int notifactionId, String msgId) {
        if(msgId!=null){
            if(idMap.get(msgId)!=null){
                JPushInterface.clearNotificationById(ctx, idMap.get(msgId));
            }
            idMap.put(msgId, notifactionId);
            return;
        }
        if(idMaps.get(type)==null){
            ArrayList<Integer> list=new ArrayList<>();
            list.add(notifactionId);
            idMaps.put(type, list);
        }else{
            idMaps.get(type).add(notifactionId);
        }
    }


    /**
     * 弹出对话框
     * @param context
     * @param content
     * @param id
     */
    private void showForHelpDialog(Context context, String content, String id) {
        Intent dialogIntent=new Intent(context, ForHelpDialogActivity.class);
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.putExtra(JpushMsgType.MSG_KEY_CONTENT, content);
        dialogIntent.putExtra(JpushMsgType.MSG_KEY_ID, id);
        context.startActivity(dialogIntent);
    }


    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            }else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)){
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            }else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    private static final String MY_PKG_NAME = "com.welbefen.dy.doorbell";

    private boolean checkAppIsRunning(Context ctx){
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo info : list) {
            if (info.topActivity.getPackageName().equals(MY_PKG_NAME) && info.baseActivity.getPackageName().equals(MY_PKG_NAME)) {
                return true;
            }
        }
        return false;
    }

    protected static boolean isTopActivity(Context activity) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
        if (tasksInfo.size() > 0) {
            //找的是包名，不能是类名
            if (MY_PKG_NAME.equals(tasksInfo.get(0).topActivity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

}
