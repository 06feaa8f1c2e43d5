package com.welbefen.dy.doorbell;

import static com.welbefen.dy.doorbell.GuardTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.welbefen.dy.doorbell.activities.*;
import com.welbefen.dy.doorbell.activities.customview.pullreflash.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendServer;

/** My help records, balance and bills (from PersonGuard), recharge through the Alipay stand-in, the balance gate of a call. */
public class PaymentTest extends BackendTestCase {

    public static PersonGuardActivity personGuard(Activity home) {
        click(home, R.id.layout_grzx);
        Activity me = next(home);
        click(me, R.id.layout_my_security_site);
        return next(me);
    }

    /** Runs the DoorBellService command the screen asked for (Robolectric only records it). */
    static void runService(String action) {
        Intent i;
        while (!action.equals((i = shadowOf(app()).getNextStartedService()).getAction())) { }
        Robolectric.buildService(DoorBellService.class, i).create().startCommand(0, 1);
    }

    /** The recharge screen a FeeCost button opens, once the payment config has arrived. */
    static RechargeActivity recharge(Activity fee, int button, int total) {
        click(fee, button);
        RechargeActivity r = next(fee);
        runService("action_get_payment_config");
        waitFor(() -> text(r, total).length() > 0);
        return r;
    }

    /** Taps a pay button and returns the toast the payment ends with. */
    static String pay(View button) {
        ShadowToast.reset();
        button.performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null && !ShadowDialog.getLatestDialog().isShowing());
        return toast();
    }

    /** The texts of every row the record pages' lists hold (a page off screen is not laid out here). */
    public static String records(Activity a) {
        ViewGroup pager = a.findViewById(R.id.viewpagerLayout);
        StringBuilder b = new StringBuilder();
        for (int p = 0; p < pager.getChildCount(); p++) {
            ListView l = ((PullToRefreshListView) pager.getChildAt(p).findViewById(R.id.scenery_expandlistview)).getRefreshableView();
            for (int i = 0; i < l.getCount(); i++) b.append(texts(l.getAdapter().getView(i, null, l)));
        }
        return b.toString();
    }

    @Test
    public void recordsBalanceAndBillsWithAPendingBillPaid() throws Exception {
        String user = fresh(), dyId = backend.account(user).dyId;
        credit(dyId, 1, 2);
        credit(dyId, 2, 2);
        backend.addHelpRequest(dyId, 1, 39.9, 116.4, null, 3);
        backend.addHelpRequest(dyId, 2, 39.9, 116.4, null, 25);
        post("/guardWs/guard/order/submiPayOrderByConfig", "dyId", dyId, "type", "2", "times", "1", "payType", "1");
        PersonGuardActivity guard = personGuard(home(user));

        click(guard, R.id.ly_help_history);
        SeekHelpRecoderActivity records = next(guard);
        waitFor(() -> records(records).contains("|3分钟|"));
        click(records, R.id.btn_guard);
        waitFor(() -> records(records).contains("|25分钟|"));

        FeeCostActivity fee = fee(guard, R.id.tv_sos_duration, "1次");
        assertEquals("365天|95分钟", text(fee, R.id.tv_valid_time) + "|" + text(fee, R.id.tv_person_duration));

        click(guard, R.id.ly_bill_info);
        BillInfoActivity bills = next(guard);
        ListView list = ((PullToRefreshListView) bills.findViewById(R.id.my_order_list_view)).getRefreshableView();
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getCount() - list.getFooterViewsCount());
        View pending = list.getAdapter().getView(0, null, list);
        assertEquals("1小时|30.0元|待付款", text(pending, R.id.tv_bill_info_total_time) + "|" + text(pending, R.id.tv_bill_info_total_cost)
                + "|" + text(pending, R.id.btn_bill_info_status));
        assertEquals("支付失败", pay(pending.findViewById(R.id.btn_bill_info_goto_pay)));
        assertEquals(95, backend.balance(dyId)[2]);
        PayTask.setPaidForTest(true);
        try {
            assertEquals("支付成功", pay(pending.findViewById(R.id.btn_bill_info_goto_pay)));
        } finally {
            PayTask.setPaidForTest(false);
        }
        waitFor(() -> backend.balance(dyId)[2] == 155 && backend.state.alipayLogs.stream().anyMatch(l -> dyId.equals(l.get("dyId"))));
        waitFor(() -> "已支付".equals(text(list.getAdapter().getView(0, null, list), R.id.btn_bill_info_status)));
    }

    static BackendServer.Order lastOrder(String dyId) {
        BackendServer.Order last = null;
        for (BackendServer.Order o : backend.state.orders) if (o.dyId.equals(dyId)) last = o;
        return last;
    }

    static FeeCostActivity fee(PersonGuardActivity guard, int id, String shown) {
        click(guard, R.id.ly_fee_cost);
        FeeCostActivity fee = next(guard);
        waitFor(() -> shown.equals(text(fee, id)));
        return fee;
    }

    @Test
    public void rechargeFailsWhileUnpaidAndOnlyAPaidOrderCreditsTheBalance() throws Exception {
        String user = fresh(), dyId = backend.account(user).dyId;
        PersonGuardActivity guard = personGuard(home(user));
        RechargeActivity r = recharge(fee(guard, R.id.tv_person_duration, "0分钟"), R.id.btn_person_recharg, R.id.tv_bodyguard_totalcost);
        assertEquals("30.00元|个人保镖：每小时30元，按分钟计", text(r, R.id.tv_bodyguard_totalcost) + "|" + text(r, R.id.tv_protect_product_des));
        click(r, R.id.btn_recharge_person_add);
        assertEquals("60.00元", text(r, R.id.tv_bodyguard_totalcost));
        assertEquals("支付失败", pay(r.findViewById(R.id.btn_person_pay)));
        BackendServer.Order unpaid = lastOrder(dyId);
        assertEquals("60.0|120|false", unpaid.total + "|" + unpaid.timesLength + "|" + unpaid.paid);
        assertFalse(r.isFinishing());
        assertEquals(0, backend.balance(dyId)[2]);
        PayTask.setPaidForTest(true);
        try {
            assertEquals("支付成功", pay(r.findViewById(R.id.btn_person_pay)));
        } finally {
            PayTask.setPaidForTest(false);
        }
        assertTrue(r.isFinishing());
        BackendServer.Order paid = lastOrder(dyId);
        assertNotSame(unpaid, paid);
        assertTrue(paid.paid && !unpaid.paid);
        waitFor(() -> backend.state.alipayLogs.stream().anyMatch(l -> paid.orderId.equals(l.get("outTradeNo")) && dyId.equals(l.get("dyId"))));
        assertEquals(120, backend.balance(dyId)[2]);
        fee(guard, R.id.tv_person_duration, "120分钟");
    }

    @Test
    public void thePriceFollowsTheCountAndACountBelowOneOrAFailedOrderIsRefused() throws Exception {
        String user = fresh(), dyId = backend.account(user).dyId;
        PersonGuardActivity guard = personGuard(home(user));
        RechargeActivity r = recharge(fee(guard, R.id.tv_sos_duration, "0次"), R.id.btn_sos_recharg, R.id.tv_emergency_totalcost);
        assertEquals("10.00元|一呼百应：每次10元，购买后365天内有效", text(r, R.id.tv_emergency_totalcost) + "|" + text(r, R.id.tv_sos_product_des));
        click(r, R.id.btn_recharge_sos_minus);
        assertEquals("1|10.00元", text(r, R.id.et_recharge_sos) + "|" + text(r, R.id.tv_emergency_totalcost));
        EditText count = r.findViewById(R.id.et_recharge_sos);
        count.setText("12");
        assertEquals("120.00元", text(r, R.id.tv_emergency_totalcost));
        count.setText("");
        assertEquals("10.00元", text(r, R.id.tv_emergency_totalcost));
        assertEquals("请输入1以上的数量", pay(r.findViewById(R.id.btn_sos_pay)));
        count.setText("0");
        assertEquals("0.00元", text(r, R.id.tv_emergency_totalcost));
        assertEquals("请输入1以上的数量", pay(r.findViewById(R.id.btn_sos_pay)));
        assertNull(lastOrder(dyId));
        count.setText("2");
        String orderUrl = app().getUrlCommand().POST_MY_ORDER_PAY;
        app().getUrlCommand().POST_MY_ORDER_PAY = orderUrl + "-gone";
        try {
            assertEquals("网络异常", pay(r.findViewById(R.id.btn_sos_pay)));
        } finally {
            app().getUrlCommand().POST_MY_ORDER_PAY = orderUrl;
        }
        assertEquals("支付失败", pay(r.findViewById(R.id.btn_sos_pay)));
        assertEquals(20.0, lastOrder(dyId).total, 0);
    }

    /** Swipes the home screen's SOS (left) or bodyguard (right) control and waits for the balance check to answer. */
    public static void swipe(Activity home, int control) {
        View v = home.findViewById(control);
        waitFor(v::isShown);
        idle(1);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            v.onTouchEvent(MotionEvent.obtain(0, 0, action, control == R.id.left_viewgroup ? 300 : 20, 10, 0));
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return shadowOf(home).peekNextStartedActivity() != null || d != null && d.isShowing() && d.findViewById(R.id.custom_dialog_message) != null;
        });
    }

    @Test
    public void aCallStartsOnlyWithBalanceOtherwiseTheRechargeDialogOpens() throws Exception {
        String user = fresh(), dyId = backend.account(user).dyId;
        post("/guardWs/guard/userbase/activate", "dyId", dyId, "type", "1");
        post("/guardWs/guard/userbase/activate", "dyId", dyId, "type", "2");
        Activity home = home(user);
        swipe(home, R.id.left_viewgroup);
        assertEquals("一呼百应剩余次数为0或者已过有效时间，马上充值？", dialog(R.id.custom_dialog_sure));
        assertEquals(1, next(home).getIntent().getIntExtra("recharge_type", 0));
        swipe(home, R.id.right_viewgroup);
        assertEquals("个人保镖剩余时间为0分钟，马上充值？", dialog(R.id.custom_dialog_sure));
        assertEquals(2, shadowOf(home).getNextStartedActivity().getIntExtra("recharge_type", 0));

        credit(dyId, 1, 1);
        backend.account(user).sosDue = System.currentTimeMillis() - 1;
        swipe(home, R.id.left_viewgroup);
        assertEquals("一呼百应剩余次数为0或者已过有效时间，马上充值？", dialog(R.id.custom_dialog_cancle));
        credit(dyId, 1, 1);
        credit(dyId, 2, 1);
        String username = String.format("%011d", Long.parseLong(dyId));
        swipe(home, R.id.left_viewgroup);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals("com.welbefen.alarm.activity.SeekHelpAct|" + username, call.getComponent().getClassName() + "|" + call.getStringExtra("username"));
        swipe(home, R.id.right_viewgroup);
        call = shadowOf(home).getNextStartedActivity();
        assertEquals("com.welbefen.alarm.activity.PProtectAct|" + username, call.getComponent().getClassName() + "|" + call.getStringExtra("username"));

        // a dragged control springs back on the UI thread, not from its fallback's own thread
        View left = home.findViewById(R.id.left_viewgroup);
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 60}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}})
            left.onTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], 10, 0));
        Thread.sleep(400);
        assertEquals(-40, left.getScrollX());
        idle(1);
        assertEquals(0, left.getScrollX());
    }
}
