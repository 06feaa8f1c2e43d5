package com.welbefen.dy.doorbell;

import static com.welbefen.dy.doorbell.HouseTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welbefen.dy.doorbell.activities.MessageCenterActivity;
import com.welbefen.dy.doorbell.activities.TalkActivity;
import com.welbefen.dy.doorbell.activities.customview.pullreflash.PullToRefreshListView;
import com.welbefen.dy.doorbell.dao.impl.NoticeDaoImpl;
import com.welbefen.dy.doorbell.modle.Account;
import com.welbefen.dy.doorbell.modle.Notice;
import com.welbefen.dy.doorbell.modle.TalkWithProperty;
import com.welbefen.dy.doorbell.modle.Visitor;
import com.welbefen.dy.doorbell.util.MD5Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The message centre (notices, visitors, property offices) and the talk with the property office. */
public class MessageTest extends BackendTestCase {

    /** A resident with approved houses in this room of the first unit of each community. */
    static Account resident(String room, int... communities) throws Exception {
        Account a = login();
        for (int c : communities) {
            int building = backend.state.communities.stream().filter(x -> x.id == c).findAny().get().buildings.get(0).id;
            int h = apply(a, c, building, room).getInt("houseId");
            backend.approveHouse(h);
            a.getHouseList().add(myHouse(a, x -> x.getHouseId() == h));
        }
        return a;
    }

    /** The page of the message centre whose list shows this adapter. */
    static PullToRefreshListView page(MessageCenterActivity m, Adapter adapter) {
        ViewPager vp = m.findViewById(R.id.viewpagerLayout);
        for (int i = 0; i < vp.getChildCount(); i++) {
            PullToRefreshListView p = vp.getChildAt(i).findViewById(R.id.scenery_listview);
            ListAdapter l = p.getRefreshableView().getAdapter();
            if (l instanceof HeaderViewListAdapter && ((HeaderViewListAdapter) l).getWrappedAdapter() == adapter) return p;
        }
        throw new AssertionError("no page");
    }

    static Set<Integer> ids(Adapter adapter) {
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < adapter.getCount(); i++) ids.add(((Notice) adapter.getItem(i)).getId());
        return ids;
    }

    @Test
    public void noticesAreStoredAndPagedFromTheTable() throws Exception {
        Account a = resident("0801", 11);
        for (int i = 0; i < 22; i++) backend.postNotice(11, "通知" + i, "内容" + i);
        ActivityController<MessageCenterActivity> c = Robolectric.buildActivity(MessageCenterActivity.class, new Intent()).setup();
        MessageCenterActivity m = c.get();
        waitFor(() -> m.noticeAdapter != null && m.noticeAdapter.getCount() == 20);
        for (int i = 0; i < 3; i++) backend.postNotice(11, "新通知" + i, "内容");
        pullDown(page(m, m.noticeAdapter));
        waitFor(() -> m.noticeAdapter.getCount() == 23);
        c.pause().stop().destroy();

        backend.postNotice(11, "最新", "内容");
        backend.postNotice(11, "最新2", "内容");
        MessageCenterActivity again = Robolectric.buildActivity(MessageCenterActivity.class, new Intent()).setup().get();
        waitFor(() -> again.noticeAdapter != null && again.noticeAdapter.getCount() == 22);
        scrollToEnd(page(again, again.noticeAdapter));
        assertEquals(25, again.noticeAdapter.getCount());
        assertEquals(25, ids(again.noticeAdapter).size());
        assertEquals(25, NoticeDaoImpl.getInstance(again).getCount(a.getAccount()));
    }

    @Test
    public void aPullDownKeepsTheTablesPagingSoEachStoredNoticeShowsOnce() throws Exception {
        Account a = resident("0802", 8);
        List<Notice> stored = new ArrayList<>();
        for (int i = 0; i < 42; i++)
            stored.add(new Gson().fromJson("{id:" + (1000 + i) + ",title:'旧通知',createDate:'2026-01-01 10:" + (10 + i) + ":00',receiver:'" + a.getAccount() + "'}", Notice.class));
        NoticeDaoImpl.getInstance(app()).inserByList(stored);
        MessageCenterActivity m = Robolectric.buildActivity(MessageCenterActivity.class, new Intent()).setup().get();
        waitFor(() -> m.noticeAdapter != null && m.noticeAdapter.getCount() == 20);
        PullToRefreshListView pull = page(m, m.noticeAdapter);
        scrollToEnd(pull);
        assertEquals(40, m.noticeAdapter.getCount());
        pullDown(pull);
        waitFor(() -> !pull.isPullRefreshing());
        scrollToEnd(pull);
        assertEquals(42, m.noticeAdapter.getCount());
        assertEquals(42, ids(m.noticeAdapter).size());
    }

    @Test
    public void visitorsByMonthAndThePropertyOffices() throws Exception {
        Account a = resident("0802", 1, 5);
        int h = a.getHouseList().get(0).getHouseId();
        int old = backend.logVisitor(h, false);
        synchronized (backend.state) {
            backend.state.visitors.stream().filter(v -> v.id == old).findAny().get().time -= 40L * 86400000;
        }
        backend.logVisitor(h, true);
        backend.logVisitor(h, false);
        ActivityController<MessageCenterActivity> c = Robolectric.buildActivity(MessageCenterActivity.class, push(5, "")).setup();
        MessageCenterActivity m = c.get();
        waitFor(() -> m.visitorAdapter != null && m.visitorAdapter.getCount() == 5);
        assertTrue(m.visitorAdapter.getItem(0) instanceof String);
        assertTrue(m.visitorAdapter.getItem(3) instanceof String);
        assertEquals(old, ((Visitor) m.visitorAdapter.getItem(4)).getId());
        backend.logVisitor(h, true);
        c.newIntent(push(5, ""));
        waitFor(() -> m.visitorAdapter.getCount() == 6);

        m.findViewById(R.id.btn_contact_property).performClick();
        waitFor(() -> m.communityAdapter != null && m.communityAdapter.getCount() == 2);
        ListView offices = page(m, m.communityAdapter).getRefreshableView();
        offices.performItemClick(null, 1, 1);
        Intent talk = shadowOf(m).getNextStartedActivity();
        assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
        assertEquals("5", talk.getStringExtra("communityId"));
        assertEquals("翠湖小区", talk.getStringExtra("communityName"));
    }

    @Test
    public void aPendingApplicationOpensNoNoticesAtLogin() throws Exception {
        String user = GuardTest.fresh();
        Account a = use(new Gson().fromJson(post("/account/guardLogin", "account", user, "pwd", MD5Util.string2MD5("pw1234"))
                .getJSONObject("data").toString(), Account.class));
        apply(a, 11, backend.state.communities.stream().filter(x -> x.id == 11).findAny().get().buildings.get(0).id, "1001");
        Activity home = GuardTest.home(user);
        assertTrue(app().getAccount().getHouseList().isEmpty());
        home.findViewById(R.id.layout_xqxx).performClick();
        MessageCenterActivity m = (MessageCenterActivity) next(home);
        waitFor(() -> GuardTest.texts(m.findViewById(R.id.viewpagerLayout)).contains("开通安居门卫后才能收到您所在的小区通知"));
    }

    static String last(ListView list) {
        return ((TalkWithProperty) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getContext();
    }

    @Test
    public void talkWithThePropertyOffice() throws Exception {
        Account a = resident("0803", 1);
        for (int i = 1; i <= 12; i++) { backend.talkReply(1, a.getAccount(), "物业回复" + i); Thread.sleep(2); }
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class,
                new Intent().putExtra("communityId", "1").putExtra("communityName", "阳光花园")).setup().get();
        Field poll = TalkActivity.class.getDeclaredField("time");
        poll.setAccessible(true);
        poll.setLong(talk, 200); // the poll waits 10 s in the app
        PullToRefreshListView pull = talk.findViewById(R.id.lv_talk_list);
        ListView list = pull.getRefreshableView();
        waitFor(() -> runServices().isEmpty() && list.getAdapter() != null && list.getAdapter().getCount() == 10);
        assertEquals("物业回复12", last(list));
        pullDown(pull);
        waitFor(() -> runServices().isEmpty() && list.getAdapter().getCount() == 12);
        assertEquals("物业回复1", ((TalkWithProperty) list.getAdapter().getItem(0)).getContext());

        ((TextView) talk.findViewById(R.id.et_talk_message)).setText(" 楼道灯坏了 ");
        talk.findViewById(R.id.btn_talk_send).performClick();
        waitFor(() -> runServices().isEmpty() && "楼道灯坏了".equals(last(list)));

        backend.talkReply(1, a.getAccount(), "已派人维修");
        waitFor(() -> runServices().isEmpty() && "已派人维修".equals(last(list)));
    }
}
