package com.welbefen.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.google.gson.Gson;
import com.welbefen.alarm.activity.PProtectAct;
import com.welbefen.alarm.activity.SeekHelpAct;
import com.welbefen.alarm.model.AlarmMsg;
import com.welbefen.alarm.model.WebPostRequest;
import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.modle.Account;
import com.welbefen.dy.doorbell.util.AlarmUtil;
import com.welbefen.media.H264Encoder;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import com.welbefen.dy.doorbell.BackendTestCase;
import com.welbefen.dy.doorbell.GuardTest;
import com.welbefen.dy.doorbell.PaymentTest;
import com.welbefen.dy.doorbell.activities.SeekHelpRecoderActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.backend.BackendServer;
import standin.dutycentre.DutyCentre;

/** SOS and bodyguard calls to the duty-centre stand-in, opened with the intent AlarmUtil builds once the balance allows. */
@RunWith(RobolectricTestRunner.class)
public class AlarmCallTest extends BackendTestCase {
    private static final int FRAME = 320 * 240 * 3 / 2; // an NV21 preview frame of the QVGA size the code picks
    private static DutyCentre centre;

    @BeforeClass
    public static void startCentre() throws Exception {
        centre = DutyCentre.start(0);
        System.setProperty("welbefen.alarm", centre.url()); // read by SysApplication.onCreate
        System.setProperty(LocationClient.LOCATION_PROPERTY, "22.54,114.06");
    }

    @AfterClass
    public static void stopCentre() {
        centre.stop();
        System.clearProperty("welbefen.alarm");
        System.clearProperty(LocationClient.LOCATION_PROPERTY);
    }

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // the device's H.264 encoder: here it hands the frame on as it is
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> out.put(in)));
    }

    /** As the app does: the account's flags at login, then the intent AlarmUtil starts after the balance check. */
    private static <T extends Activity> T open(Class<T> screen, String account) {
        AlarmUtil.siteSeekHelpOrPersonalProtect(new Gson().fromJson(
                "{account:'" + account + "',isActivityEmergencyHelp:1,isActivityBodyguard:1}", Account.class));
        Intent intent = new Intent();
        intent.setClassName(RuntimeEnvironment.getApplication(), screen.getName());
        intent.putExtra("username", AlarmMsg.username);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static DutyCentre.Alarm alarmOf(String phone) {
        for (DutyCentre.Alarm a : centre.alarms()) {
            if (a.userId.equals(phone)) return a;
        }
        return null;
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void sosCallIsQueuedConnectedSendsVideoAndEndsWhenTheCentreHangsUp() throws Exception {
        SeekHelpAct act = open(SeekHelpAct.class, "13800000001");
        await(() -> "正在排队".equals(text(act, R.id.call_state)));
        DutyCentre.Call call = centre.call("13800000001");
        assertTrue(call.sos);
        assertEquals(call.ssrc, (int) ReflectionHelpers.getField(act, "curr_ssrc"));
        DutyCentre.Alarm alarm = alarmOf("13800000001");
        assertEquals("002", alarm.warmState);
        await(() -> call.pings > 0 && alarm.locations.contains("22.54,114.06"));

        assertTrue(centre.connect("13800000001"));
        await(() -> "已接通".equals(text(act, R.id.call_state)));
        SurfaceView preview = act.findViewById(R.id.camera_preview);
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceChanged(holder, PixelFormat.RGBA_8888, 240, 320);
        }
        Camera camera = ReflectionHelpers.getField(act, "mCamera");
        shadowOf(camera).invokePreviewCallback(new byte[FRAME]);
        await(() -> call.videoPackets == 1 && call.videoBytes == FRAME);

        assertTrue(centre.hangUp("13800000001"));
        await(act::isFinishing);
        assertEquals("收到坐席机挂机指令", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bodyguardCallNotifiesTheCentreOnAShakeSwitchesItsVideoAndEndsOnTheHangUpButton() throws Exception {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        PProtectAct act = open(PProtectAct.class, "13800000002");
        await(() -> centre.call("13800000002") != null);
        DutyCentre.Call call = centre.call("13800000002");
        assertFalse(call.sos);
        assertEquals("001", alarmOf("13800000002").warmState);

        assertTrue(centre.connect("13800000002"));
        await(() -> act.findViewById(R.id.timeRecordLinearLayout).getVisibility() == View.VISIBLE);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 0, 9.8f}).build());
        Thread.sleep(100); // ShakeListener compares samples at least 70 ms apart
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {100, 0, 9.8f}).build());
        await(() -> call.shakes == 1);
        assertEquals("通知客服成功", text(act, R.id.call_state));
        assertEquals(R.drawable.noti_customer,
                shadowOf(act.findViewById(R.id.state_logo).getBackground()).getCreatedFromResId());

        // the video switch: switched off, the video stays off past the sender's 1 s retry; switched on, it is sent again
        SurfaceView preview = act.findViewById(R.id.camera_preview);
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceChanged(preview.getHolder(), PixelFormat.RGBA_8888, 240, 320);
        }
        Camera camera = ReflectionHelpers.getField(act, "mCamera");
        shadowOf(camera).invokePreviewCallback(new byte[FRAME]);
        await(() -> call.videoPackets == 1);
        act.findViewById(R.id.tv_closeCamera).performClick();
        await(() -> call.videoSwitches == 1);
        for (int i = 0; i < 4; i++) {
            shadowOf(camera).invokePreviewCallback(new byte[FRAME]);
            Thread.sleep(700);
        }
        assertEquals(1, call.videoPackets);
        act.findViewById(R.id.tv_closeCamera).performClick();
        await(() -> call.videoSwitches == 2 && call.videoPackets > 1);

        act.findViewById(R.id.btn_record).performClick();
        await(() -> call.state.equals("ended") && act.isFinishing());
    }

    @Test
    public void callsFromTheHomeScreenAreChargedRecordedAndNoticedToANeighbour() throws Exception {
        String user = GuardTest.fresh(), dyId = backend.account(user).dyId, neighbour = GuardTest.register("v" + System.nanoTime() % 100000000);
        for (String[] a : new String[][] {{dyId, "1"}, {dyId, "2"}, {neighbour, "1"}})
            GuardTest.post("/guardWs/guard/userbase/activate", "dyId", a[0], "type", a[1]);
        GuardTest.credit(dyId, 1, 1);
        GuardTest.credit(dyId, 2, 1);
        String phone = String.format("%011d", Long.parseLong(dyId));
        Activity home = GuardTest.home(user);
        PaymentTest.swipe(home, R.id.left_viewgroup);
        SeekHelpAct sos = GuardTest.next(home);
        await(() -> centre.call(phone) != null && backend.balance(dyId)[0] == 0);
        BackendServer.Help help = backend.state.helps.get(backend.state.helps.size() - 1);
        assertEquals(dyId + "|1|22.54", help.dyId + "|" + help.type + "|" + help.lat);
        BackendServer.HelpNotice notice = backend.state.helpNotices.stream().filter(n -> n.dyId.equals(neighbour)).findAny().get();
        assertEquals("{\"type\":3,\"id\":\"" + help.id + "\"}", notice.extras);
        assertTrue(centre.hangUp(phone));
        await(sos::isFinishing);
        PaymentTest.swipe(home, R.id.left_viewgroup);
        assertEquals("一呼百应剩余次数为0或者已过有效时间，马上充值？", GuardTest.dialog(R.id.custom_dialog_cancle));

        PaymentTest.swipe(home, R.id.right_viewgroup);
        PProtectAct guard = GuardTest.next(home);
        await(() -> centre.call(phone) != null && !centre.call(phone).sos);
        assertTrue(centre.connect(phone));
        await(() -> guard.findViewById(R.id.timeRecordLinearLayout).getVisibility() == View.VISIBLE);
        guard.findViewById(R.id.btn_record).performClick();
        await(() -> backend.balance(dyId)[2] == 59);
        Activity personGuard = PaymentTest.personGuard(home);
        GuardTest.click(personGuard, R.id.ly_help_history);
        SeekHelpRecoderActivity records = GuardTest.next(personGuard);
        GuardTest.click(records, R.id.btn_guard);
        await(() -> PaymentTest.records(records).contains("|1分钟|"));
    }

    @Test
    public void aLoginTheCentreRejectsClosesTheScreenWithoutACall() throws Exception {
        SeekHelpAct act = open(SeekHelpAct.class, "138000000039"); // 12 digits: no phone number of the centre's
        await(act::isFinishing);
        assertEquals("登陆失败，即将关闭！", ShadowToast.getTextOfLatestToast());
        assertNull(centre.call("13800000003"));
        assertNull(alarmOf("138000000039"));
    }

    @Test
    public void aLoginTheCentreDoesNotAnswerClosesTheScreen() throws Exception {
        String server = ReflectionHelpers.getStaticField(WebPostRequest.class, "server");
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        WebPostRequest.setServer("http://127.0.0.1:" + closed);
        try {
            SeekHelpAct sos = open(SeekHelpAct.class, "13800000004");
            await(sos::isFinishing);
            assertEquals("登陆失败，即将关闭！", ShadowToast.getTextOfLatestToast());
            PProtectAct guard = open(PProtectAct.class, "13800000004");
            await(guard::isFinishing);
        } finally {
            WebPostRequest.setServer(server);
        }
    }

    @Test
    public void encoderRotatesThePreviewAndFramesEachPacketWithThePhone() {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(12, 12, (in, out) -> out.put(in)));
        byte[] phone = {1, 3, 8, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0};
        H264Encoder encoder = new H264Encoder(4, 2, 2);
        encoder.setParams(true, 20, 1, phone);
        // NV21 4x2: Y rows 1 2 3 4 / 5 6 7 8, then V U pairs (20,10) (21,11)
        byte[] nv21 = {1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11};
        encoder.onPreviewFrame(nv21, null);
        encoder.setRotate(270);
        encoder.onPreviewFrame(nv21, null);
        byte[] head = {-32, 10, '3', 'u', 0, 0, 28, 0, 0, 0};
        assertArrayEquals(packet(head, phone, new byte[] {5, 1, 6, 2, 7, 3, 8, 4, 10, 20, 11, 21}),
                encoder.getNetList().poll()); // back camera, 90 degrees, U before V
        assertArrayEquals(packet(head, phone, new byte[] {4, 8, 3, 7, 2, 6, 1, 5, 11, 21, 10, 20}),
                encoder.getNetList().poll()); // front camera, 270 degrees
    }

    private static byte[] packet(byte[] head, byte[] phone, byte[] yuv) {
        byte[] p = new byte[head.length + phone.length + yuv.length];
        System.arraycopy(head, 0, p, 0, head.length);
        System.arraycopy(phone, 0, p, head.length, phone.length);
        System.arraycopy(yuv, 0, p, head.length + phone.length, yuv.length);
        return p;
    }
}
