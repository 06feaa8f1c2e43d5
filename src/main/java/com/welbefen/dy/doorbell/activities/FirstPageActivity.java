/*
 * Runs the app's home screen: a timed image-and-caption carousel, a community picker, and swipe
 * controls for two alarm features. Carousel entries come from the image database for the stored
 * image version, or from bundled images when that is empty. A daemon Timer thread posts codes to
 * the main-thread handler, which owns every view change, and swipes move the same static position.
 * Each resume refreshes the account flags, then a worker thread checks for banner reminders and
 * the first-use help overlay before the image service starts and the activation icons appear. A
 * broadcast receiver registered on the application reloads images, houses and unread-message dots.
 */
package com.welbefen.dy.doorbell.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomDialog;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.activities.customview.FirstPageView;
import com.welbefen.dy.doorbell.activities.customview.LeftViewGroup;
import com.welbefen.dy.doorbell.activities.customview.RightViewGroup;
import com.welbefen.dy.doorbell.activities.customview.SelectDistrictPopWindow;
import com.welbefen.dy.doorbell.activities.customview.SelectSOSorGuardDialog;
import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.dao.impl.ImageTextDaoImpl;
import com.welbefen.dy.doorbell.modle.Account;
import com.welbefen.dy.doorbell.modle.House;
import com.welbefen.dy.doorbell.modle.Metion;
import com.welbefen.dy.doorbell.modle.MyCollectionImage;
import com.welbefen.dy.doorbell.util.AlarmUtil;
import com.welbefen.dy.doorbell.util.BaiduShareUtil;
import com.welbefen.dy.doorbell.util.BitmapUtil;
import com.welbefen.dy.doorbell.util.CheckMetionUtil;
import com.welbefen.dy.doorbell.util.DensityUtil;
import com.welbefen.dy.doorbell.util.DevMountInfo;
import com.welbefen.dy.doorbell.util.ItemClickUtils;
import com.welbefen.dy.doorbell.util.LaunchActByMsgUtil;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.welbefen.dy.doorbell.util.SignOrShareUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.baidu.frontia.api.FrontiaSocialShareListener;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Also serves as the ImageSwitcher's view factory and as the click listener for most of the
 * screen's widgets; the anonymous listeners below handle dialog and animation taps.
 */
public class FirstPageActivity extends BaseActivity implements View.OnClickListener,
        ViewSwitcher.ViewFactory {
    /**
     * Log tag, taken from the class name so log lines match the class.
     */
    private static String TAG = FirstPageActivity.class.getSimpleName();
    private MessageReceiver mMessageReceiver;
    private String SOS_RECEIVED_ACTION = "sos_received_action";
    private ImageView imgSC;
    private TextView tvImgDetail, tvDistrict;
    private ImageSwitcher showImage;
    private List<MyCollectionImage> imgList;
    private ImageTextDaoImpl collectionDaoImpl;
    /**
     * Preference key prefix, suffixed with "_" and the account, holding the time in milliseconds
     * when the help overlay was last shown for that account.
     */
    private final String COUNT_APP_LOGIN_TIME = "count_app_login_time";
    /**
     * Preference key prefix, suffixed with "_" and the account, counting how many times the help
     * overlay has been shown; once it passes 2 the overlay stops appearing.
     */
    private final String HELP_PAGE_METION_TIME = "help_page_metion_time";
    /**
     * Set once the help-overlay check has run for the current login, so later resumes skip it; it
     * is cleared when no account is present.
     */
    private boolean hasShowHelpPage = false;
    /**
     * Guards CheckMetionUtil so the reminder check runs once per login; checkWhetherMetion clears
     * it when the user is logged out.
     */
    private boolean isAlreadyMetion = false;

    /**
     * Container of the two slide-to-trigger groups, shown only when at least one feature is active
     * and the user is logged in.
     */
    private View lySliding;
    /* touch触摸点 */
    private float x1 = 0;
    /**
     * x1/y1 are stored on ACTION_DOWN and x2/y2 on ACTION_UP; their difference decides between a
     * horizontal image swipe and a vertical panel swipe.
     */
    private float x2 = 0;
    private float y1 = 0;
    private float y2 = 0;
    /**
     * Carousel period in milliseconds, used as both the first delay and the repeat interval of the
     * timer.
     */
    private long time = 10000;
    /**
     * Handler code 0xff (255) asks for the next carousel image; it must differ from every other
     * what value the handler switches on.
     */
    private final int REFRESH_IMAGE_TEXT = 0xff;
    private MyCollectionImage collectionImage;
    /**
     * The single carousel task; its pause flag is flipped from the main thread while the timer
     * thread reads it.
     */
    private MyTask task = new MyTask();
    /**
     * Created as a daemon timer, so its thread does not keep the process alive; it is cancelled in
     * onDestroy.
     */
    private Timer timer = new Timer(true);
    /**
     * Only read by MyTask, where false lets the carousel advance.
     */
    private boolean isFullWindow = false;
    /**
     * Handler codes posted from worker threads; each must be distinct, and none may equal 37,
     * which the handler treats as a reminder carrying a Metion.
     */
    private final int SHOW_HELP_PAGE = 80;
    private final int SHOW_ACTIVE_ICON = 81;
    private final int START_IMAGE_SERVICE = 85;
    private final int GUARD_STARTING = 89;
    private final int SOS_STARTING = 96;
    private House currentHouse;
    private SelectDistrictPopWindow popWindow;
    private String imgVersion_update;
    private String imgStorePath;
    /**
     * Index into the bundled image array used to replace downloaded entries whose files cannot be
     * loaded; it only grows here, so each bundled image replaces at most one entry.
     */
    private int localCount = 0;
    private SharedPreferences preferences;
    /**
     * Same object as this, kept so anonymous classes can pass the activity where a Context is
     * required.
     */
    private FirstPageActivity context;
    private ImageView img_bodyguard, img_emergency;
    private ImageView red1, red2, red3;
    private FirstPageView firstPageView;
    private Account account;
    private View animGroup;
    private View animView;
    private TranslateAnimation animation;
    /**
     * Copied from the account on each resume (1 means active) and used to decide which icons,
     * sliders and help hints are shown.
     */
    private boolean isBodyguardActive;
    private boolean isEmergencyActive;
    private View viewTopMetion;
    private SelectSOSorGuardDialog selectSOSorGuardDialog;
    private View toply;
    /**
     * Static, so decoded carousel bitmaps keyed by save path survive across instances of this
     * activity; soft references let the VM reclaim them under memory pressure.
     */
    private static HashMap<String, SoftReference<Bitmap>> imageCache;

    /**
     * Read by useLocalImageInfo to decide which way to move after dropping an entry that cannot be
     * displayed.
     */
    private int switchFlag;// 0:向前，1:向后
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg == null) {
                return;
            }
            switch (msg.what) {
                // Advance one step with wrap-around; with 3 images, position 2 goes back to 0.
                case REFRESH_IMAGE_TEXT:
                    if (imgList != null) {
                        if (currentPos < imgList.size() - 1) {
                            currentPos++;
                        } else {
                            currentPos = 0;
                        }
                        switchFlag = 0;
                        switchImageInfo();
                    }
                    break;
                // Reminder message whose obj carries a Metion; a null obj is ignored.
                case 37:
                    Metion metion = (Metion) msg.obj;
                    if (metion != null) {
                        showTopMetion(metion);
                    }
                    break;
                // Overlays the help layer and places each hint image next to its icon using the
                // icon's on-screen position, so the icons must already be laid out when this runs.
                case SHOW_HELP_PAGE:
                    AbsoluteLayout abLy = (AbsoluteLayout) findViewById(R.id.ab_ly);
                    abLy.setOnClickListener(FirstPageActivity.this);
                    abLy.setVisibility(View.VISIBLE);
                    int[] location = new int[2];
                    img_emergency.getLocationInWindow(location);
                    int x = location[0];
                    int y = location[1];
                    ImageView helpSosImg = (ImageView) findViewById(R.id.help_page_sos);
                    AbsoluteLayout.LayoutParams lp1 = (AbsoluteLayout.LayoutParams) helpSosImg.getLayoutParams();
                    // The hint's bottom-right corner is pulled to the icon's top-left and then
                    // shifted by fixed dp offsets, so the result stays aligned across screen
                    // densities.
                    lp1.x = x - helpSosImg.getWidth() + DensityUtil.dip2px(context, 80);
                    lp1.y = y - helpSosImg.getHeight() + DensityUtil.dip2px(context, 13);
                    helpSosImg.setLayoutParams(lp1);
                    img_bodyguard.getLocationInWindow(location);
                    x = location[0];
                    y = location[1];
                    ImageView helpGuardImg = (ImageView) findViewById(R.id.help_page_guard);
                    AbsoluteLayout.LayoutParams lp2 = (AbsoluteLayout.LayoutParams) helpGuardImg.getLayoutParams();
                    lp2.x = x - helpGuardImg.getWidth() + DensityUtil.dip2px(context, 60);
                    // The vertical offset uses the bodyguard icon's height, not the hint's height,
                    // placing the hint one icon height above the icon.
                    lp2.y = y - img_bodyguard.getHeight();
                    helpGuardImg.setLayoutParams(lp2);
                    img_bodyguard.setVisibility(View.INVISIBLE);
                    img_emergency.setVisibility(View.INVISIBLE);
                    helpGuardImg.setVisibility(View.VISIBLE);
                    helpSosImg.setVisibility(View.VISIBLE);
                    // arg1 1 keeps both hints; 2 hides the guard hint and 3 hides the SOS hint,
                    // matching which feature is already active in checkHelpPageCondition.
                    if (msg.arg1 == 1) {
                    } else if (msg.arg1 == 2) {
                        helpGuardImg.setVisibility(View.GONE);
                    } else if (msg.arg1 == 3) {
                        helpSosImg.setVisibility(View.GONE);
                    }
                    break;
                // Posted by checkHelpPageCondition after the help overlay has been skipped, so the
                // icons and sliders are set only when no overlay covers them.
                case SHOW_ACTIVE_ICON:
                    showActiveIcon();
                    break;
                case START_IMAGE_SERVICE:
                    startImgUpdateSerivice();
                    break;
                // The two STARTING codes only open the wait dialog; the worker thread that posted
                // them then starts the alarm, and AlarmUtil receives the same dialog.
                case GUARD_STARTING:
                    waitDialog.show("个人保镖启动中");
                    break;
                case SOS_STARTING:
                    waitDialog.show("一呼百应启动中");
                    break;
            }
        }

        ;
    };
    /**
     * Touch handling is skipped while this is true; onTouchEvent then returns false without
     * looking at the event.
     */
    private boolean locked = false;
    /**
     * Shared by both confirm buttons of the SOS-or-guard chooser: it closes the chooser and opens
     * the guide screen with type 1 for the first button and type 2 for the second.
     */
    private View.OnClickListener itemsOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (selectSOSorGuardDialog != null && selectSOSorGuardDialog.isShowing()) {
                selectSOSorGuardDialog.cancel();
            }
            account.getHouseList();
            switch (v.getId()) {
                case R.id.custom_dialog_btn1:
                    Intent intent = new Intent(context, GuardAndSOSGuideActivity.class);
                    intent.putExtra("type", 1);
                    startActivity(intent);
                    break;
                case R.id.custom_dialog_btn2:
                    intent = new Intent(context, GuardAndSOSGuideActivity.class);
                    intent.putExtra("type", 2);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Order matters: preferences and the image path must exist before updateImage reads them, and
     * initView must bind the switcher and text views before switchImageInfo fills them; the timer
     * starts only after the first image is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        context = this;
        /* 注册广播 */
        registerMessageReceiver();
        // Provides the image version, the help counters and the local collection flags used across
        // this class.
        preferences = sysApplication.getSharedPreferences();
        imgStorePath = DevMountInfo.getPath(context)
                + getResources().getString(
                R.string.collection_img_path);
        // 初始化view
        initView();
        // 初始化数据
        updateImage();
        // First tick after 10 seconds, then every 10 seconds; each tick runs on the timer thread
        // and only posts a message.
        timer.schedule(task, time, time);
        // Lets a launch from a notification go straight to the matching screen.
        launchByMsg();
        checkAppUpdate();
    }

    // The one home screen (singleTask) gets later starts here: a message launch is routed as in onCreate.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        launchByMsg();
    }

    /**
     * Acts only for a logged-in user and only when app_launch_type is 1; the type, id and content
     * extras are passed unchanged to LaunchActByMsgUtil.
     */
    private void launchByMsg() {
        if (checkUserIsLogin()) {
            Intent intent = getIntent();
            int flag = intent.getIntExtra("app_launch_type", 0);
            if (flag == 1) {
                int type = intent.getIntExtra("type", 0);
                String id = intent.getStringExtra("id");
                String content = intent.getStringExtra("content");
                LaunchActByMsgUtil.startActivityForMsg(this, type, id, content);
            }
        }
    }

    /**
     * Runs on every return to this screen, so activation changes made in other screens show here;
     * the flags are read before initData and showTask because both use them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        account = sysApplication.getAccount();
        if (account != null) {
            isBodyguardActive = account.getIsActivityBodyguard() == 1 ? true : false;
            isEmergencyActive = account.getIsActivityEmergencyHelp() == 1 ? true : false;
        } else {
            isBodyguardActive = false;
            isEmergencyActive = false;
        }
        initData();
        showTask();
        // The middle dot is shown when any of keys 1, 3 or 5 holds a non-null entry; unlike the
        // check below, an empty list still shows it.
        if (SysApplication.newMsgMap.get(1) == null && SysApplication.newMsgMap.get(3) == null &&
                SysApplication.newMsgMap.get(5) == null) {
            red2.setVisibility(View.GONE);
        } else {
            red2.setVisibility(View.VISIBLE);
        }
        // The right-hand dot needs a non-empty list under key 2 or key 4.
        if ((SysApplication.newMsgMap.get(2) != null
                && SysApplication.newMsgMap.get(2).size() > 0)
                || (SysApplication.newMsgMap.get(4) != null
                && SysApplication.newMsgMap.get(4).size() > 0)) {
            red3.setVisibility(View.VISIBLE);
        } else {
            red3.setVisibility(View.GONE);
        }
    }

    /**
     * 去检查并显示任务
     */
    private void showTask() {
        // The checks run off the main thread and report back only through handler messages, so
        // they never touch views directly.
        new Thread() {
            @Override
            public void run() {
                checkWhetherMetion();
                try {
                    // Short pause between the two checks; any reminder message is then queued
                    // before the help-overlay decision.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                }
                checkHelpPageCondition();
            }
        }.start();
    }

    /**
     * 检查该显示首页引导还是去显示用户激活图标状态
     */
    private void checkHelpPageCondition() {
        // With no account, the flag is reset so the next login runs the help check again.
        if (account == null) {
            hasShowHelpPage = false;
        }
        if (!hasShowHelpPage && account != null) {// 显示首页引导
            hasShowHelpPage = true;
            // The counter and the timestamp are stored per account, so each login on the device
            // has its own limit.
            int metionCount = preferences.getInt(HELP_PAGE_METION_TIME + "_" + account.getAccount(), 0);
            SharedPreferences.Editor editor = preferences.edit();
            // Counts 0, 1 and 2 pass, so the overlay can appear at most three times per account.
            if (metionCount <= 2) {
                long firstTime = preferences.getLong(COUNT_APP_LOGIN_TIME + "_" + account.getAccount(), 0);
                long currentTime = System.currentTimeMillis();
                long differTime = currentTime - firstTime;
                // 1000*60*60*24*3 = 259,200,000 ms, three days, which still fits in an int; the
                // overlay shows on the first check or when three days have passed since it was
                // last shown.
                if (firstTime == 0 || differTime > 1000 * 60 * 60 * 24 * 3) {
                    editor.putLong(COUNT_APP_LOGIN_TIME + "_" + account.getAccount(), System.currentTimeMillis());
                    // This commit saves both the timestamp and the incremented count, and happens
                    // before the activation branches, so a check where both features are active
                    // also uses up a showing.
                    editor.putInt(HELP_PAGE_METION_TIME + "_" + account.getAccount(), metionCount + 1).commit();
                    Message msg = Message.obtain();
                    msg.what = SHOW_HELP_PAGE;
                    // Each branch pauses the carousel and returns early, so the image service and
                    // the icon refresh below wait until the overlay is dismissed in onClick.
                    if (!isEmergencyActive && !isBodyguardActive) {
                        task.setIsPause(true);
                        msg.arg1 = 1;
                        handler.sendMessage(msg);
                        return;
                    } else if (!isEmergencyActive && isBodyguardActive) {
                        task.setIsPause(true);
                        msg.arg1 = 2;
                        handler.sendMessage(msg);
                        return;
                    } else if (isEmergencyActive && !isBodyguardActive) {
                        task.setIsPause(true);
                        msg.arg1 = 3;
                        handler.sendMessage(msg);
                        return;
                    }
                }
            }
        }
        // 需要时开启图片更新服务
        SharedPreferences sharedPreferences = sysApplication.getSharedPreferences();
        // Defaults to true, so the image-update service is requested on the first run;
        // startImgUpdateSerivice clears the flag.
        boolean isAppStart = sharedPreferences.getBoolean("app_front_to_back_stack", true);
        if (isAppStart) {
            Message msg = Message.obtain();
            msg.what = START_IMAGE_SERVICE;
            handler.sendMessage(msg);
        }
        // Always posted when no overlay was shown, so the icons match the current login and
        // activation flags.
        Message msg = Message.obtain();
        msg.what = SHOW_ACTIVE_ICON;
        handler.sendMessage(msg);
    }

    /**
     * 开启图片更新服务
     */
    private void startImgUpdateSerivice() {
        // Connection type 0 is the case checkNetWord treats as offline; the flag is then left set
        // so a later call can still start the service.
        int netType = NetStateUtil.getNetType(context).getConnType();
        if (netType != 0) {
            SharedPreferences sharedPreferences = sysApplication.getSharedPreferences();
            boolean isAppStart = sharedPreferences.getBoolean("app_front_to_back_stack", true);
            if (isAppStart) {
                // The flag is cleared before the service starts, so repeated resumes do not start
                // the image check again until something sets the flag back.
                sysApplication.getSharedPreferences().edit().putBoolean("app_front_to_back_stack", false).commit();
                Intent intent = new Intent(context, DoorBellService.class);
                intent.setAction("action_check_img_info");
                startService(intent);
            }
        }
    }

    /**
     * 检查该账户是否有提醒
     */
    private void checkWhetherMetion() {
        // Hands the handler to CheckMetionUtil, which can answer with a message of code 37.
        if (checkUserIsLogin()) {
            if (!isAlreadyMetion) {
                isAlreadyMetion = true;
                CheckMetionUtil.checkWhetherMetion(handler, account, preferences);
            }
        } else {
            isAlreadyMetion = false;
        }
    }

    /**
     * 显示激活的项
     */
    private void showActiveIcon() {
        // Each activated feature swaps its tap icon for its slider: an active feature hides the
        // icon and shows the slider group, an inactive one does the reverse.
        if (checkUserIsLogin()) {
            if (isBodyguardActive || isEmergencyActive) {
                lySliding.setVisibility(View.VISIBLE);
            } else {
                lySliding.setVisibility(View.GONE);
            }
            if (isBodyguardActive) {
                img_bodyguard.setVisibility(View.INVISIBLE);
                lySliding.findViewById(R.id.right_viewgroup).setVisibility(View.VISIBLE);
            } else {
                img_bodyguard.setVisibility(View.VISIBLE);
                lySliding.findViewById(R.id.right_viewgroup).setVisibility(View.INVISIBLE);
            }
            if (isEmergencyActive) {
                lySliding.findViewById(R.id.left_viewgroup).setVisibility(View.VISIBLE);
                img_emergency.setVisibility(View.INVISIBLE);
            } else {
                lySliding.findViewById(R.id.left_viewgroup).setVisibility(View.INVISIBLE);
                img_emergency.setVisibility(View.VISIBLE);
            }
        } else {
            // A logged-out user sees both tap icons and no sliders.
            lySliding.setVisibility(View.GONE);
            img_bodyguard.setVisibility(View.VISIBLE);
            img_emergency.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The receiver was registered on the application object, so it must be unregistered there as
     * well, or it would outlive this activity.
     */
    @Override
    protected void onDestroy() {
        // 反注册
        sysApplication.unregisterReceiver(mMessageReceiver);
        super.onDestroy();
        // Stops the timer thread so no refresh message reaches a destroyed activity.
        timer.cancel();// 退出计时器
    }

    /**
     * 初始化控建
     */
    private void initView() {
        // The two icons open the activation guide through onClick; the sliders below trigger the
        // alarms themselves.
        img_bodyguard = (ImageView) findViewById(R.id.img_bodyguard);
        img_bodyguard.setOnClickListener(this);
        img_emergency = (ImageView) findViewById(R.id.img_emergency);
        img_emergency.setOnClickListener(this);
        findViewById(R.id.img_icon_fx).setOnClickListener(this);
        //轮播图片
        showImage = (ImageSwitcher) findViewById(R.id.img);
        // The factory must be set before the first setImage call; fade in/out animations are used
        // for every image change.
        showImage.setFactory(this);
        showImage.setInAnimation(AnimationUtils.loadAnimation(this,
                android.R.anim.fade_in));
        showImage.setOutAnimation(AnimationUtils.loadAnimation(this,
                android.R.anim.fade_out));
        imgSC = (ImageView) findViewById(R.id.img_icon_sc);
        imgSC.setOnClickListener(this);
        tvImgDetail = (TextView) findViewById(R.id.tv_imgtext_detail);
        tvDistrict = (TextView) findViewById(R.id.tv_district);
        tvDistrict.setOnClickListener(this);
        firstPageView = (FirstPageView) findViewById(R.id.layout_bottom);
        findViewById(R.id.layout_xqxx).setOnClickListener(this);
        findViewById(R.id.layout_ajmw).setOnClickListener(this);
        findViewById(R.id.layout_grzx).setOnClickListener(this);
        toply = findViewById(R.id.top_ly);
        lySliding = findViewById(R.id.ly_sliding);
        red1 = (ImageView) findViewById(R.id.red1);
        red2 = (ImageView) findViewById(R.id.red2);
        red3 = (ImageView) findViewById(R.id.red3);
        // The right group triggers the personal guard and the left group the SOS; each gets the
        // activity and a callback for a completed swipe and for an early release.
        RightViewGroup rightViewGroup = (RightViewGroup) lySliding.findViewById(R.id.right_viewgroup);
        rightViewGroup.setActivity(context);
        rightViewGroup.setListener(new RightViewGroup.OnPersonGuardCallListener() {
            @Override
            public void onPersonGuardCall() {
                // No thread starts when offline; checkNetWord shows its dialog instead.
                if (checkNetWord()) {
                    new Thread() {
                        public void run() {
                            Message msg = Message.obtain();
                            msg.what = GUARD_STARTING;
                            handler.sendMessage(msg);
                            try {
                                // Gives the main thread time to show the wait dialog before the
                                // alarm request begins on this worker thread.
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Type 2 starts the personal guard; the left group's handler passes 1
                            // for SOS.
                            AlarmUtil.openSeekHelpOrPersonalProtect(FirstPageActivity.this, 2, waitDialog);
                        }
                    }.start();
                }
            }

            @Override
            public void onTouchUp() {
                // Called on release, this plays the sliding hint animation for the guard side.
                startAnim(GUARD_STARTING);
            }
        });
        LeftViewGroup leftViewGroup = (LeftViewGroup) lySliding.findViewById(R.id.left_viewgroup);
        leftViewGroup.setActivity(context);
        leftViewGroup.setListener(new LeftViewGroup.OnSosCallListener() {
            @Override
            public void onSosCall() {
                if (checkNetWord()) {
                    new Thread() {
                        public void run() {
                            Message msg = Message.obtain();
                            msg.what = SOS_STARTING;
                            handler.sendMessage(msg);
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Type 1 starts the SOS; the wait dialog shown for SOS_STARTING is
                            // handed over with it.
                            AlarmUtil.openSeekHelpOrPersonalProtect(FirstPageActivity.this, 1, waitDialog);
                        }
                    }.start();
                }

            }

            @Override
            public void onTouchUp() {
                startAnim(SOS_STARTING);
            }
        });
    }

    /**
     * Shows the hint layer for the SOS side (SOS_STARTING) or the guard side (GUARD_STARTING) and
     * slides its image in from outside; any other flag would leave the animation unset.
     */
    private void startAnim(int flag) {
        animGroup = findViewById(R.id.anmi_layout);
        animGroup.setVisibility(View.VISIBLE);
        Drawable resorse = this.getResources().getDrawable(R.drawable.soshelpremindimag);
        // The drawable's minimum width sets the slide distance, so the image starts exactly one
        // image width off its final position.
        int distance = resorse.getMinimumWidth();
        if (flag == SOS_STARTING) {
            animGroup.findViewById(R.id.ly_anim_guard).setVisibility(View.GONE);
            animGroup.findViewById(R.id.ly_anim_sos).setVisibility(View.VISIBLE);
            animView = animGroup.findViewById(R.id.ly_anim_sos).findViewById(R.id.img_anim_sos);
            // SOS slides in from the left (-distance to 0); the guard branch below slides in from
            // the right (distance to 0).
            animation = new TranslateAnimation(-distance, 0,
                    0, 0);
        } else if (flag == GUARD_STARTING) {
            animGroup.findViewById(R.id.ly_anim_guard).setVisibility(View.VISIBLE);
            animGroup.findViewById(R.id.ly_anim_sos).setVisibility(View.GONE);
            animView = animGroup.findViewById(R.id.img_anim_guard).findViewById(R.id.img_anim_guard);
            animation = new TranslateAnimation(distance,
                    0, 0, 0);
        }
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(1000);
        // One repeat means the slide plays twice, about 2 seconds in total with the 1000 ms
        // duration, before onAnimationEnd hides the layer.
        animation.setRepeatCount(1);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Logger.D(TAG, TAG + "<<onTouchUp<<startAnim<<onAnimationStart<<" + "动画执行了");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Logger.D(TAG, TAG + "<<onTouchUp<<startAnim<<onAnimationRepeat<<" + "动画执行了");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding the layer and dropping the view reference ends the hint; the next release
                // builds a new animation.
                animation.cancel();
                animGroup.setVisibility(View.GONE);
                animView = null;
            }
        });
        // Tapping the layer ends the hint early and clears both fields.
        animGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (animation != null) {
                    animation.cancel();
                }
                animGroup.setVisibility(View.GONE);
                animation = null;
                animView = null;
            }
        });
        animView.startAnimation(animation);
    }

    /**
     * Returns true when a connection exists; otherwise it shows a one-button notice dialog and
     * returns false.
     */
    private boolean checkNetWord() {
        boolean valid = true;
        int getConnType = NetStateUtil.getNetType(context).getConnType();
        // Type 0 is read as no connection.
        if (getConnType == 0) {
            customDialog = new CustomDialog(context);
            customDialog.setTitle("温馨提示");
            customDialog.setMessage("网络未开启，请先开启网络！");
            customDialog.setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                }
            });
            customDialog.show();
            valid = false;
        }
        return valid;
    }

    /**
     * Keeps the selected community in the header if it is still among the account's houses,
     * comparing by house id, and otherwise falls back to the first house.
     */
    private void initData() {
        List<House> myHouseList = sysApplication.getAccount() == null ? null : sysApplication.getAccount().getHouseList();
        // No account or no houses means no selection, and the header shows a prompt text instead.
        if (account == null || myHouseList == null || myHouseList.size() <= 0) {
            tvDistrict.setText("开通安居门卫");
            currentHouse = null;
        } else {
            // First load: the first house becomes the selection.
            if (currentHouse == null) {
                updateTVDistrict(myHouseList.get(0));
            } else {
                // Stays true unless some house in the list has the same id as the current
                // selection.
                boolean houseNotExist = true;
                for (House h : myHouseList) {
                    boolean isCurrentHouse = currentHouse.getHouseId() == h.getHouseId();
                    if (isCurrentHouse) {
                        houseNotExist = false;
                        continue;
                    }
                }
                if (houseNotExist) {
                    updateTVDistrict(myHouseList.get(0));
                }
            }
        }
    }

    /**
     * Priority 1000 and the three actions match the branches in MessageReceiver.onReceive;
     * registration goes through the application object, matching the unregister in onDestroy.
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1000);
        filter.addAction("image_received_action");
        filter.addAction("receive_new_msg");
        filter.addAction("house_list_received_action");
        // Registered from onCreate before the views are bound.
        sysApplication.registerReceiver(mMessageReceiver, filter);
    }

    /**
     * Reloads the carousel from the database for the current image version, falls back to the
     * bundled images when that returns nothing, and restarts at the first entry.
     */
    private void updateImage() {
        // Version "1" is the default when none is stored; MyTask also treats "1" as a special
        // case.
        imgVersion_update = preferences.getString("imageVersion", "1");
        // 从数据库中取数据
        collectionDaoImpl = ImageTextDaoImpl.getInstance(context);// 采用单例模式
        imgList = collectionDaoImpl.selectAllByImagVersion(imgVersion_update);
        Logger.D(TAG, "<<<initData<<" + "数据初始化完毕!"
                + "<<图片数组列表大小" + imgList.size());
        // Bundled images are added only when the database gave no entries.
        if (imgList == null || imgList.size() == 0) {
            downLocalImg();
        }
        // The position is static, so a reload also resets it for any other instance.
        currentPos = 0;
        switchImageInfo();
    }

    /**
     * 加载本地初始化图片
     */
    private void downLocalImg() {
        // Captions come from a string array whose order must match imgIds, since both are indexed
        // by i.
        String[] texts = getResources().getStringArray(R.array.fine_img_text_arr);
        int[] imgIds = new int[]{
                R.drawable.fine_img_01,
        };
        if (imgList == null) {
            imgList = new ArrayList<MyCollectionImage>();
        }
        for (int i = 0; i < imgIds.length; i++) {
            MyCollectionImage collectionImage = new MyCollectionImage();
            collectionImage.setResourseId(imgIds[i]);
            collectionImage.setContent(texts[i]);
            // Collection state for bundled images lives in preferences keyed by resource id; 1
            // marks it as collected, and 2 renders as not collected because only 1 is checked.
            boolean localImgCfg = preferences.getBoolean("localImgCfg_" + imgIds[i], false);
            collectionImage.setCollection(localImgCfg ? 1 : 2);
            imgList.add(collectionImage);
        }
    }

    /**
     * Central click handler for the icons, header, bottom tabs and the help overlay registered in
     * initView and the handler.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.tv_district:
                if (checkUserIsLoginShowDialog()) {
                    if (account.getHouseList() != null && account.getHouseList().size() != 0) {
                        // An existing popup is refreshed with the current houses instead of being
                        // rebuilt; only the first creation attaches the dismiss listener.
                        if (popWindow != null) {
                            popWindow.refereshData(account.getHouseList());
                        } else {
                            popWindow = new SelectDistrictPopWindow(sysApplication
                                    .getAccount().getHouseList(), this, findViewById(R.id.ly_district));
                            // Dismissing the popup resumes the carousel that was paused when it
                            // opened.
                            popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    task.setIsPause(false);
                                }
                            });
                        }
                        popWindow.showAsDropDown(findViewById(R.id.ly_district));
                        // The carousel stays paused while the popup is open, so the image does not
                        // change behind it.
                        task.setIsPause(true);
                    } else {
                        // A logged-in user with no houses is sent to choose a community.
                        intent = new Intent(context, SelectCommunityActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.img_emergency:
                showActivationDialog(1);
                break;
            case R.id.img_bodyguard:
                showActivationDialog(2);
                break;
            case R.id.ab_ly:
                // Dismissing the help overlay resumes the carousel and then runs the icon refresh
                // and image-service start that checkHelpPageCondition skipped when it showed the
                // overlay.
                task.setIsPause(false);
                findViewById(R.id.ab_ly).setVisibility(View.GONE);
                showActiveIcon();
                // Still subject to the network check and the stored start flag inside that method.
                startImgUpdateSerivice();
                break;
            case R.id.layout_ajmw:
                if (!ItemClickUtils.isFastDoubleClick()) {
                    startActivity(new Intent(context, IntruductionActivity.class));
                }
                break;
            case R.id.layout_xqxx:
                if (!ItemClickUtils.isFastDoubleClick()) {
                    if (checkUserIsLogin()) {
                        startActivity(new Intent(this, MessageCenterActivity.class));
                    } else {
                        checkUserIsLoginShowDialog();
                    }
                }
                break;
            case R.id.layout_grzx:
                if (!ItemClickUtils.isFastDoubleClick()) {
                    startActivity(new Intent(this, MyselfActivity.class));
                }
                break;
            case R.id.img_icon_sc:
                if (collectionImage == null) {
                    CustomToast.showToast(context, "暂无图片收藏");
                    return;
                }
                // Toggles the collection flag of the shown image: 1 becomes 0, any other value
                // becomes 1.
                if (collectionImage.isCollection() == 1) {// 已收藏
                    imgSC.setImageResource(R.drawable.firstpage_sc);
                    collectionImage.setCollection(0);
                } else {// 未收藏
                    imgSC.setImageResource(R.drawable.first_sc_selected);
                    collectionImage.setCollection(1);
                }
                // A non-zero resource id marks a bundled image, saved in preferences; downloaded
                // images are saved through the database.
                if (collectionImage.getResourseId() != 0) {
                    updateLocalImgCfg();
                } else {
                    collectionDaoImpl.update(collectionImage);
                }
                break;
            case R.id.img_icon_fx:
                // Shares the entry at the current carousel position.
                if (imgList != null && imgList.size() > 0) {
                    share(imgList.get(currentPos));
                } else {
                    CustomToast.showToast(context, "暂无图文分享");
                }
                break;
        }
    }

    /**
     * Saves the collection flag only when the shown image is one of the bundled resources; other
     * resource ids are left unsaved.
     */
    private void updateLocalImgCfg() {
        int[] imgIds = new int[]{
                R.drawable.fine_img_01,
        };
        for (int i = 0; i < imgIds.length; i++) {
            if (collectionImage.getResourseId() == imgIds[i]) {
                preferences.edit().putBoolean("localImgCfg_" + collectionImage.getResourseId(),
                        collectionImage.isCollection() == 1 ? true : false).commit();
                break;
            }
        }
    }

    /**
     * Flag 1 opens the guide with type 1 (SOS); any other value uses type 2 (guard).
     */
    private void showActivationDialog(int flag) {
        Intent intent = new Intent(context, GuardAndSOSGuideActivity.class);
        if (flag == 1) {
            intent.putExtra("type", 1);
            startActivity(intent);
        } else {
            intent.putExtra("type", 2);
            startActivity(intent);
        }
    }

    /**
     * The parameter shadows the field of the same name, so only the argument decides the mode
     * here.
     */
    private void onImgFullScreen(boolean isFullWindow) {
        // Full-screen mode swaps the top bar for the overlay top layout, hides the icons and
        // sliders, and pauses the carousel.
        if (isFullWindow) {
            toply.setVisibility(View.VISIBLE);
            findViewById(R.id.ly_top).setVisibility(View.INVISIBLE);
            lySliding.setVisibility(View.INVISIBLE);
            img_bodyguard.setVisibility(View.INVISIBLE);
            img_emergency.setVisibility(View.INVISIBLE);
            // The carousel stays paused until the normal layout is restored.
            task.setIsPause(true);
        } else {
            findViewById(R.id.ly_top).setVisibility(View.VISIBLE);
            toply.setVisibility(View.INVISIBLE);
            // Restores icons from the activation flags: an active feature keeps its icon hidden
            // because its slider replaces it.
            if (checkUserIsLogin()) {
                lySliding.setVisibility(View.VISIBLE);
                if (!isBodyguardActive) {
                    img_bodyguard.setVisibility(View.VISIBLE);
                }
                if (!isEmergencyActive) {
                    img_emergency.setVisibility(View.VISIBLE);
                }
            } else {
                lySliding.setVisibility(View.INVISIBLE);
                img_bodyguard.setVisibility(View.VISIBLE);
                img_emergency.setVisibility(View.VISIBLE);
            }
            task.setIsPause(false);
        }
    }

    /***
     * 分享图文
     *
     * @param image
     */
    private void share(final MyCollectionImage image) {
        // Shares the given entry through the social share listener; only a successful share by a
        // logged-in user earns points.
        BaiduShareUtil.showShareImg(this, image, new FrontiaSocialShareListener() {
            @Override
            public void onSuccess() {
                CustomToast.showToast(FirstPageActivity.this, "分享成功!");
                // Points are requested only when an account is logged in.
                if (sysApplication.isAccountLogin()) {
                    integralAdd(SignOrShareUtil.TYPE_SHARE_INTENT);
                }
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                CustomToast.showToast(FirstPageActivity.this, "分享失败!");
                Logger.E(TAG, TAG
                        + "<<onClick<<share<<" + "分享失败：<<" + errMsg);
            }

            @Override
            public void onCancel() {
                CustomToast.showToast(FirstPageActivity.this, "取消分享!");
            }
        });
    }

    /**
     * Reports a share to the server and, on success, shows the score awarded and adds it to the
     * local account.
     */
    protected void integralAdd(int type) {
        SignOrShareUtil.signOrShare(sysApplication, type, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                // Expects JSON with an int result and, when result is 0, a data object holding an
                // int score; any parse error lands in the catch and shows an error toast.
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    int result = jsonObject.getInt("result");
                    // Only result 0 with a positive score changes anything; a score of 0 is
                    // silently ignored.
                    if (0 == result) {
                        JSONObject dataJSONObject = jsonObject.getJSONObject("data");
                        int score = dataJSONObject.getInt("score");
                        if (score > 0) {
                            CustomToast.showPlusBonusToast(FirstPageActivity.this, score);
                            // Updates the cached account locally; for example a score of 5 on 100
                            // stored points gives 105.
                            account.setScore(account.getScore() + score);
                        }
                    }
                } catch (Exception e) {
                    Logger.W(TAG, "integralAdd<<signOrShare<<onSuccess<<<Exception<<" + e.getMessage());
                    CustomToast.showToast(FirstPageActivity.this, "系统出错");
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                CustomToast.showToast(FirstPageActivity.this, "网络异常");
                Logger.E(TAG, "integralAdd<<signOrShare<<onFailure<<error:" + error.getMessage());
            }
        });
    }

    /**
     * Static, so the carousel position is shared by all instances and kept between creations; the
     * handler, swipes and useLocalImageInfo all move it.
     */
    private static int currentPos = 0;

    /**
     * Shows the entry at currentPos: caption as HTML, collection icon, then the image from a
     * bundled resource, the bitmap cache or a file under imgStorePath.
     */
    public void switchImageInfo() {
        if (imgList != null && imgList.size() > 0) {
            // Clamps the position into range first; with 2 entries, a position of 4 becomes 1 and
            // -1 becomes 0.
            if (currentPos >= imgList.size()) {
                currentPos = imgList.size() - 1;
            }
            if (currentPos < 0) {
                currentPos = 0;
            }
            collectionImage = imgList.get(currentPos);
            tvImgDetail.setText(Html.fromHtml(collectionImage.getContent()));
            if (collectionImage.isCollection() == 1) {
                imgSC.setImageResource(R.drawable.first_sc_selected);
            } else {
                imgSC.setImageResource(R.drawable.firstpage_sc);
            }
            // Bundled resources load directly; if that runs out of memory, BitmapUtil loads the
            // same resource again.
            if (collectionImage.getResourseId() != 0) {
                try {
                    showImage.setImageResource(collectionImage.getResourseId());
                } catch (OutOfMemoryError e) {
                    showImage.setImageDrawable(new BitmapDrawable(
                            BitmapUtil.ReadBitmapById(context, collectionImage.getResourseId())));
                }
            } else {
                // The cache is created on first use of a downloaded image.
                if (imageCache == null) {
                    imageCache = new HashMap<String, SoftReference<Bitmap>>();
                }
                // A cached entry is reused only if its bitmap has not been reclaimed; a cleared
                // soft reference is dropped so the file is decoded again below.
                if (imageCache.containsKey(collectionImage.getSavePath())) {
                    SoftReference<Bitmap> softReference = imageCache.get(collectionImage.getSavePath());
                    Bitmap bitmap = softReference.get();
                    if (bitmap != null) {
                        showImage.setImageDrawable(new BitmapDrawable(bitmap));
                        return;
                    } else {
                        // A cleared reference is removed so the fresh decode below can replace it.
                        imageCache.remove(collectionImage.getSavePath());
                    }
                }
                // Save paths are relative to the storage directory built in onCreate.
                String filePath = imgStorePath + collectionImage.getSavePath();
                try {
                    Bitmap bmp = BitmapFactory.decodeFile(filePath);
                    if (bmp != null) {
                        showImage.setImageDrawable(new BitmapDrawable(bmp));
                        imageCache.put(collectionImage.getSavePath(), new SoftReference<Bitmap>(bmp));
                    } else {
                        // A missing or undecodable file and an out-of-memory decode both fall back
                        // to a bundled image.
                        useLocalImageInfo();
                    }
                } catch (OutOfMemoryError e) {
                    useLocalImageInfo();
                }
            }
        }
    }

    /**
     * Replaces a downloaded entry that cannot be shown with the next unused bundled image, or
     * removes it from the carousel once all bundled images are used up.
     */
    private void useLocalImageInfo() {
        String[] texts = getResources().getStringArray(R.array.fine_img_text_arr);
        int[] imgIds = new int[]{
                R.drawable.fine_img_01,
        };
        // Entries that already hold a resource id keep it and are only redrawn below.
        if (collectionImage.getResourseId() == 0) {
            // With one bundled image, the first failed entry takes it and every later failure is
            // removed from the list.
            if (localCount >= imgIds.length) {
                imgList.remove(currentPos);
                // Moving backward (switchFlag 1) steps back from the removed slot and wraps;
                // removing index 0 of 4 entries leaves 3 and moves to index 2.
                if (switchFlag == 1) {
                    currentPos--;
                    if (currentPos < 0) {
                        currentPos = imgList.size() - 1;
                    }
                } else {
                    // Moving forward, the next entry has slid into the removed slot, so the
                    // position stays unless it now lies past the end, where it wraps to 0.
                    if (switchFlag == 0 && currentPos > imgList.size() - 1) {
                        currentPos = 0;
                    }
                }
                // Shows the new current entry; if the list is now empty, switchImageInfo does
                // nothing.
                switchImageInfo();
                return;
            }
            // Turns the entry into a bundled image with its matching caption from the same array
            // index.
            collectionImage.setResourseId(imgIds[localCount]);
            collectionImage.setContent(texts[localCount]);
            localCount++;
            // The stored collection flag is for the resource id just assigned, so the icon
            // reflects the bundled image, not the failed file.
            boolean b = preferences.getBoolean("localImgCfg_" + collectionImage.getResourseId(), false);
            if (b) {
                collectionImage.setCollection(1);
                imgSC.setImageResource(R.drawable.first_sc_selected);
            } else {
                collectionImage.setCollection(0);
                imgSC.setImageResource(R.drawable.firstpage_sc);
            }
        }
        // Caption and image are drawn here for both converted entries and entries that already
        // held a resource.
        tvImgDetail.setText(Html.fromHtml(collectionImage.getContent()));
        try {
            showImage.setImageResource(collectionImage.getResourseId());
        } catch (OutOfMemoryError e) {
            showImage.setImageDrawable(new BitmapDrawable(
                    BitmapUtil.ReadBitmapById(context, collectionImage.getResourseId())));
        }
    }

    /**
     * 返回键将应用移到后台
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press moves the whole task to the background instead of finishing this
        // screen, and returning true consumes the event; a repeated back press and other keys go
        // to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            moveTaskToBack(true);
        } else {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    /**
     * 图片轮播触摸事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the DOWN and UP of a gesture are used; moves in between are ignored.
        if (!locked) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                x1 = event.getX();
                y1 = event.getY();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                x2 = event.getX();
                y2 = event.getY();
                // Positive dx means the finger moved left and positive dy that it moved up.
                int dx = (int) (x1 - x2);
                int dy = (int) (y1 - y2);
                // The larger axis wins; a horizontal swipe needs more than 100 px and at least two
                // images, for example from x 400 to 250 gives 150 and shows the next image.
                if (Math.abs(dx) > Math.abs(dy)) {
                    // 左右滑动
                    if (x1 - x2 < 0 && Math.abs(x1 - x2) > 100 && imgList != null && imgList.size() > 1) {
                        if (currentPos > 0) {
                            currentPos--;
                        } else {
                            currentPos = imgList.size() - 1;
                        }
                        switchFlag = 1;
                        switchImageInfo();
                    } else if (x1 - x2 > 0 && Math.abs(x1 - x2) > 100 && imgList != null && imgList.size() > 1) {
                        if (currentPos < imgList.size() - 1) {
                            currentPos++;
                        } else {
                            currentPos = 0;
                        }
                        switchFlag = 0;
                        switchImageInfo();
                    }
                } else {
                    // Up over 100 px opens the bottom panel and restores the normal layout; down
                    // over 100 px closes it and enters full screen; each only if the panel is in
                    // the other state.
                    if (dy > 100) {
                        // 上滑
                        if (!firstPageView.isShow()) {
                            firstPageView.scrollUp();
                            onImgFullScreen(false);
                        }
                    } else if (dy < -100) {
                        // 下滑
                        if (firstPageView.isShow()) {
                            firstPageView.scrollDown();
                            onImgFullScreen(true);
                        }
                    }
                }
            }
            // The event is still passed to the default handling after the swipe is processed.
            return super.onTouchEvent(event);
        }
        // Returned only while locked.
        return false;
    }

    /**
     * Runs on the timer thread; it never touches views and only posts REFRESH_IMAGE_TEXT, and only
     * when the panel has finished scrolling, the layout is not full screen, the task is not paused
     * and scrolling is allowed.
     */
    class MyTask extends TimerTask {
        /**
         * Set from the main thread by popups, the help overlay and full screen mode, and read on
         * each timer tick.
         */
        private boolean isPause = false;

        public boolean isPause() {
            return isPause;
        }

        public void setIsPause(boolean flag) {
            this.isPause = flag;
        }

        /**
         * Each tick checks the conditions anew, so pausing only skips ticks and the schedule keeps
         * running.
         */
        @Override
        public void run() {
            boolean canScroll = false;
            // Version "1" always allows scrolling; other versions need at least two images, since
            // a single image has nothing to switch to.
            String versionCode = sysApplication.getSharedPreferences().getString("imageVersion", "1");
            if ("1".equals(versionCode)) {
                canScroll = true;
            } else {
                if (imgList.size() > 1) {
                    canScroll = true;
                }
            }
            // Posting a message puts the switch on the main thread, where views may change.
            if (firstPageView.isScrollFinished() && !isFullWindow && !isPause()
                    && canScroll) {
                Message message = Message.obtain();
                message.what = REFRESH_IMAGE_TEXT;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Hides any reminder banner when the screen is left, so it does not remain when the user
     * returns.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (viewTopMetion != null) {
            viewTopMetion.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the top banner from a reminder: parent type 33 shows an activation prompt naming the
     * inactive features, 34 shows a security prompt; other types only make the banner visible.
     */
    private void showTopMetion(final Metion metion) {
        viewTopMetion = findViewById(R.id.view_top_metion);
        viewTopMetion.setVisibility(View.VISIBLE);
        TextView tvMention = (TextView) viewTopMetion.findViewById(R.id.metion_tv);
        ImageView imgLeft = (ImageView) viewTopMetion.findViewById(R.id.metion_image);
        TextView tvJump = (TextView) viewTopMetion.findViewById(R.id.metion_tv_jump);
        // For type 33, child type 1, 2 or 3 picks the feature name put into the activation format
        // string; other child values pass null to it.
        if (metion.getParentType() == 33) {
            Logger.D(TAG, TAG + "<<handler<<" + "显示激活提示");
            String args = null;
            String format = getString(R.string.metion_activation);
            if (metion.getChildType() == 1) {
                args = "一呼百应";
            } else if (metion.getChildType() == 2) {
                args = "个人保镖";
            } else if (metion.getChildType() == 3) {
                args = "一呼百应和个人保镖";
            }
            tvMention.setText(String.format(format, args));
            imgLeft.setImageResource(R.drawable.first_metion_activation_icon);
            viewTopMetion.setBackgroundResource(R.color.metion_bg_color_activation);
            tvJump.setText("去激活");
        } else if (metion.getParentType() == 34) {
            Logger.D(TAG, TAG + "<<handler<<" + "显示个人安全过低提醒");
            tvMention.setText(getString(R.string.metion_person_guard));
            imgLeft.setImageResource(R.drawable.first_metion_person_icon);
            viewTopMetion.setBackgroundResource(R.color.metion_bg_clolor_person);
            tvJump.setText("去完善");
        }
        // The close icon only hides the banner.
        viewTopMetion.findViewById(R.id.metion_image_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewTopMetion.setVisibility(View.GONE);
            }
        });
        // The jump link hides the banner, then opens the screen matching the reminder type.
        tvJump.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewTopMetion.setVisibility(View.GONE);
                int flag = metion.getParentType();
                Intent intent = null;
                switch (flag) {
                    case 33:
                        if (metion.getChildType() == 1) {
                            showActivationDialog(1);
                        } else if (metion.getChildType() == 2) {
                            showActivationDialog(2);
                        } else if (metion.getChildType() == 3) {
                            // Child type 3 lets the user pick which feature to activate; both
                            // choices go to itemsOnClickListener, which opens the guide with the
                            // matching type.
                            selectSOSorGuardDialog = new SelectSOSorGuardDialog(context);
                            selectSOSorGuardDialog.setTitle(getString(R.string.custom_dialog_title));
                            selectSOSorGuardDialog.setMessage(getString(R.string.tv_activate_sos_or_guard_title));
                            selectSOSorGuardDialog.setPositiveBtnFirst(getString(R.string.custom_dialog_btn_sos), itemsOnClickListener);
                            selectSOSorGuardDialog.setPositiveBtnSecond(getString(R.string.custom_dialog_btn_guard), itemsOnClickListener);
                            selectSOSorGuardDialog.setNegativeButton(getString(R.string.custom_dialog_btn_cancel), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    selectSOSorGuardDialog.dismiss();
                                }
                            });
                            selectSOSorGuardDialog.show();
                        }
                        break;
                    case 34:
                        intent = new Intent(context, PersonalSecurityDegreeActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        });
    }

    /**
     * Shows the given house's community name in the header and makes it the current selection.
     */
    public void updateTVDistrict(House h) {
        // A new copy is taken only when the id changes; for the same id, the stored copy stays and
        // its name is shown.
        if (currentHouse == null || currentHouse.getHouseId() != h.getHouseId()) {
            currentHouse = h.deepClone();
        }
        tvDistrict.setText(currentHouse.getCommunityName());
    }

    /**
     * 当应用程序需要创建View的时候，ViewSwitcher会调用此方法
     */
    @Override
    public View makeView() {
        // Called by the switcher to build the views it alternates between; each fills its parent
        // and crops images to fill a black background.
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(0xFF000000);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    /**
     * 广播类
     */
    public class MessageReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread because it was registered without a handler, so it may update
         * views directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("image_received_action".equals(intent.getAction())) {
                /*切换图片和文字*/
                updateImage();
            } else if ("receive_new_msg".equals(intent.getAction())) {
                // This path only turns dots on; they are turned off by onResume when the entries
                // are gone.
                if (SysApplication.newMsgMap.get(1) != null || SysApplication.newMsgMap.get(3) != null
                        || SysApplication.newMsgMap.get(5) != null) {
                    red2.setVisibility(View.VISIBLE);
                }
                if ((SysApplication.newMsgMap.get(2) != null
                        && SysApplication.newMsgMap.get(2).size() > 0)
                        || (SysApplication.newMsgMap.get(4) != null
                        && SysApplication.newMsgMap.get(4).size() > 0)) {
                    red3.setVisibility(View.VISIBLE);
                }
            } else if ("house_list_received_action".equals(intent.getAction())) {
                // Picks the selection again from the updated house list and redraws the top
                // layout.
                initData();
                findViewById(R.id.ly_top).invalidate();
            }
        }
    }
}
