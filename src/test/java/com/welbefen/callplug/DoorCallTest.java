package com.welbefen.callplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welbefen.callplug.activity.CalledActivity;
import com.welbefen.callplug.activity.utlis.ByteConvertUtils;
import com.welbefen.callplug.activity.utlis.CommonUtils;
import com.welbefen.callplug.activity.utlis.Constants;
import com.welbefen.callplug.service.KeepAliveService;
import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.modle.House;
import com.welbefen.dy.doorbell.util.DoorBellCallUtil;
import com.welbefen.ffmpeg.FfmpegTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import com.welbefen.dy.doorbell.BackendTestCase;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.callserver.CallServer;

/** Door call: the keep-alive link to the stand-in call server, ringing, answer, hang-up, unlock. */
@RunWith(RobolectricTestRunner.class)
public class DoorCallTest extends BackendTestCase {
    private static final String HOUSE = "010100020301";

    private Application app;
    private CallServer server;
    private ServiceController<KeepAliveService> service;
    private CallServer.Call call;
    private ActivityController<CalledActivity> screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = CallServer.start(0);
        System.setProperty(CommonUtils.CALLSERVER_PROPERTY, server.url());
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        CommonUtils.setDisableService(app, true);
        if (service != null) service.destroy();
        server.stop();
        System.clearProperty(CommonUtils.CALLSERVER_PROPERTY);
    }

    private static House house(String code, int authLevel) {
        return new Gson().fromJson("{status:" + House.STATE_APPROVED + ",houseId:" + authLevel
                + ",communityNum:'0101',buildNum:'0002',houseCode:'" + code + "',authLevel:" + authLevel + "}",
                House.class);
    }

    private boolean await(BooleanSupplier done) throws InterruptedException {
        return CallServer.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        }, 10000);
    }

    /** An approved house with the doorbell on: DoorBellCallUtil starts the service, which registers it. */
    private void connect(House... houses) throws Exception {
        DoorBellCallUtil.startConn(app, Arrays.asList(houses));
        service = Robolectric.buildService(KeepAliveService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        assertTrue(await(() -> server.registered(HOUSE)));
    }

    /** The door unit rings; the plug-in opens the call screen with the server's addresses. */
    private Intent ring() throws Exception {
        connect(house("0301", 1));
        call = server.ring(HOUSE);
        List<Intent> started = new ArrayList<>();
        assertTrue(await(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null) started.add(i);
            return !started.isEmpty() && call.commands.contains(CallServer.CALL_REPLY);
        }));
        Intent intent = started.get(0);
        screen = Robolectric.buildActivity(CalledActivity.class, intent).setup();
        return intent;
    }

    private void click(int id) {
        screen.get().findViewById(id).performClick();
    }

    @Test
    public void registersEveryHouseAfterFindingTheServer() throws Exception {
        connect(house("0301", 1), house("030102", 2));
        assertTrue(await(() -> server.registered("01010002030102")));
        assertEquals(HOUSE, server.lookups.get(0));
    }

    @Test
    public void ringShowsTheVisitorAndTheButtons() throws Exception {
        Intent intent = ring();
        assertEquals(call.ssrc, intent.getIntExtra("ssrc", 0));
        assertEquals(server.tcpPort(), intent.getIntExtra("PORT", 0));
        assertEquals(server.udpPort(), intent.getIntExtra("UDP_PORT", 0));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.btn_hang_on).getVisibility());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.btn_unlock).getVisibility());
        assertTrue(await(() -> call.videoLinks() == 1));
        server.sendVideo(call, new byte[] {0, 0, 0, 1, 0x65});
        assertTrue(await(() -> FfmpegTest.getFramesFed() == 1));
    }

    @Test
    public void answerSendsSetup() throws Exception {
        ring();
        click(R.id.btn_hang_on);
        assertTrue(await(call::answered));
        assertEquals("访客通话", ((TextView) screen.get().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void hangUpOnThePhoneEndsTheCall() throws Exception {
        ring();
        click(R.id.btn_hang_off);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertTrue(await(call::endedByPhone));
        assertFalse(CommonUtils.getCallIn(app));
    }

    /** BACK (down and up) asks first: 取消 keeps the call, 确定 ends it. */
    @Test
    public void backAsksAndOnlyConfirmEndsTheCall() throws Exception {
        ring();
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("退出会挂掉通话，确定退出吗？", shadowOf(ask).getMessage().toString());
            ask.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(button == DialogInterface.BUTTON_POSITIVE, screen.get().isFinishing());
        }
        screen.pause().stop().destroy();
        assertTrue(await(call::endedByPhone));
    }

    @Test
    public void hangUpAtTheDoorClosesTheScreen() throws Exception {
        ring();
        server.hangUp(call);
        assertTrue(await(() -> screen.get().isFinishing()));
    }

    @Test
    public void unlockOpensTheDoor() throws Exception {
        ring();
        click(R.id.btn_unlock);
        Intent cmd;
        while ((cmd = shadowOf(app).getNextStartedService()) != null
                && !KeepAliveService.ACTION_SENDCMD.equals(cmd.getAction())) { }
        service.get().onStartCommand(cmd, 0, 2);
        assertTrue(await(call::unlocked));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void reconnectsWhenTheServerDropsTheLink() throws Exception {
        connect(house("0301", 1));
        server.stop();
        server = CallServer.start(0);
        System.setProperty(CommonUtils.CALLSERVER_PROPERTY, server.url());
        assertTrue(await(() -> server.registered(HOUSE)));
    }

    @Test
    public void frameIntegersAreLittleEndian() {
        assertEquals(Constants.INCOME_TYPE_SIGN, ByteConvertUtils.byte2Int(new byte[] {-32, 10}));
        assertEquals(30011, ByteConvertUtils.byte2Int(Arrays.copyOfRange(Constants.OUTGO_CALL_REPLY, 2, 6)));
        assertEquals(0x80000001, ByteConvertUtils.byte2Int(new byte[] {1, 0, 0, (byte) 0x80}));
        assertEquals("E00A3B75", ByteConvertUtils.Bytes2HexString(Arrays.copyOf(Constants.OUTGO_CALL_REPLY, 4)));
    }
}
