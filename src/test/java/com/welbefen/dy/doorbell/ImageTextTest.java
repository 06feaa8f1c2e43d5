package com.welbefen.dy.doorbell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import com.welbefen.dy.doorbell.activities.DoorBellService;
import com.welbefen.dy.doorbell.activities.FirstPageActivity;
import com.welbefen.dy.doorbell.activities.ImageInfoDialogActivity;
import com.welbefen.dy.doorbell.activities.ImageTextInfoActivity;
import com.welbefen.dy.doorbell.activities.ImageViewActivity;
import com.welbefen.dy.doorbell.activities.MyCollectionActivity;
import com.welbefen.dy.doorbell.dao.impl.ImageTextDaoImpl;
import com.welbefen.dy.doorbell.modle.Account;
import com.welbefen.dy.doorbell.modle.MyCollectionImage;
import com.welbefen.dy.doorbell.util.DevMountInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;

/** Image-text: the update (check, prompt, download with its notification, store, prune), the collection, one image. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ImageTextTest extends BackendTestCase {

    static String folder() {
        return DevMountInfo.getPath(HomeTest.app()) + HomeTest.app().getString(R.string.collection_img_path);
    }

    /** The service gets the started intent whose action is given (the app's startService is only recorded here). */
    static Intent started(String action) {
        waitFor(() -> {
            Intent i = shadowOf(HomeTest.app()).peekNextStartedService();
            if (i != null && !action.equals(i.getAction())) shadowOf(HomeTest.app()).getNextStartedService();
            return i != null && action.equals(i.getAction());
        });
        return shadowOf(HomeTest.app()).getNextStartedService();
    }

    static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) HomeTest.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** On WiFi the check downloads at once; returns the stored images of the new version. */
    static List<MyCollectionImage> updateOnWifi(String... captions) {
        String version = backend.publishImageText(captions);
        wifi();
        Robolectric.buildService(DoorBellService.class, new Intent("action_check_img_info")).create().startCommand(0, 1);
        waitFor(() -> version.equals(HomeTest.app().getSharedPreferences().getString("imageVersion", "1")));
        return ImageTextDaoImpl.getInstance(HomeTest.app()).selectAllByImagVersion(version);
    }

    /** A device with a mounted card and 40 MB free; a missing or broken file decodes to null, as on a device. */
    @Before
    public void card() {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 20000, 10000, 10000);
    }

    @Test
    public void updateAsksOnMobileDownloadsWithProgressStoresAndPrunes() {
        String version = backend.publishImageText("<p>图一</p>", "<p>图二</p>");
        ServiceController<DoorBellService> service = Robolectric.buildService(DoorBellService.class,
                new Intent("action_check_img_info")).create().startCommand(0, 1);
        // not on WiFi: the prompt with the batch size
        waitFor(() -> shadowOf(HomeTest.app()).peekNextStartedActivity() != null);
        Intent prompt = shadowOf(HomeTest.app()).getNextStartedActivity();
        assertEquals(3, prompt.getIntExtra("img_dialog_show_flag", 0));
        ImageInfoDialogActivity dialog = Robolectric.buildActivity(ImageInfoDialogActivity.class, prompt).setup().get();
        assertTrue(((TextView) dialog.findViewById(R.id.dialog_tv_content)).getText().toString()
                .matches("图文有更新大小约0\\.\\d\\dM，当前为2G网络是否更新？"));
        dialog.findViewById(R.id.dialog_btn_right).performClick();
        service.withIntent(started("action_load_img_info")).startCommand(0, 2);
        // the progress notification ends at 100% and tells the service
        Intent done = started("action_load_img_info_success");
        NotificationManager nm = (NotificationManager) HomeTest.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(0x00011111);
        assertEquals("下载完成", shadowOf(n).getContentText().toString());
        assertEquals(100, shadowOf(n).getProgress());
        service.withIntent(done).startCommand(0, 3);
        assertEquals(version, HomeTest.app().getSharedPreferences().getString("imageVersion", "1"));
        ImageTextDaoImpl dao = ImageTextDaoImpl.getInstance(HomeTest.app());
        List<MyCollectionImage> stored = dao.selectAllByImagVersion(version);
        assertEquals(2, stored.size());
        for (MyCollectionImage img : stored) assertTrue(new File(folder() + img.getSavePath()).length() > 0);
        assertEquals("图文已更新", HomeTest.toast());
        // the next version prunes the old one's images, except a collected one
        stored.get(0).setCollection(1);
        dao.update(stored.get(0));
        updateOnWifi("<p>图三</p>");
        assertTrue(dao.isExistence(stored.get(0).getImageId()));
        assertFalse(dao.isExistence(stored.get(1).getImageId()));
        assertFalse(new File(folder() + stored.get(1).getSavePath()).exists());
    }

    @Test
    public void aBatchBegunOnWifiIsStoredWhenItEndsOnAnotherNetwork() {
        String version = backend.publishImageText("<p>图五</p>");
        ServiceController<DoorBellService> service = Robolectric.buildService(DoorBellService.class,
                new Intent("action_check_img_info")).create().startCommand(0, 1);
        waitFor(() -> shadowOf(HomeTest.app()).peekNextStartedActivity() != null);
        Robolectric.buildActivity(ImageInfoDialogActivity.class, shadowOf(HomeTest.app()).getNextStartedActivity())
                .setup().get().findViewById(R.id.dialog_btn_right).performClick();
        wifi();
        service.withIntent(started("action_load_img_info")).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle(); // the download begins on WiFi and ends on mobile
        ConnectivityManager cm = (ConnectivityManager) HomeTest.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        waitFor(() -> version.equals(HomeTest.app().getSharedPreferences().getString("imageVersion", "1")));
        assertEquals(1, ImageTextDaoImpl.getInstance(HomeTest.app()).selectAllByImagVersion(version).size());
    }

    /** The grid's cell of a stored image (built as the grid builds it). */
    static View cell(GridView grid, int imageId) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((MyCollectionImage) grid.getAdapter().getItem(i)).getImageId() == imageId) return grid.getAdapter().getView(i, null, grid);
        throw new AssertionError("not in the collection: " + imageId);
    }

    @Test
    public void collectBrowseDownloadShareAndViewAPhoto() throws Exception {
        JSONObject acc = HomeTest.newUser("coll");
        int houseId = HomeTest.addHouse(acc);
        HomeTest.app().setAccount(new Gson().fromJson(acc.toString(), Account.class));
        List<MyCollectionImage> imgs = updateOnWifi("收藏一", "<p>收藏二</p>");
        // the home carousel shows the stored images: collect the first, swipe, collect the second
        FirstPageActivity home = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        assertEquals("收藏一", ((TextView) home.findViewById(R.id.tv_imgtext_detail)).getText().toString());
        home.findViewById(R.id.img_icon_sc).performClick();
        home.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 500, 0));
        home.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 500, 0));
        assertEquals("收藏二\n\n", ((TextView) home.findViewById(R.id.tv_imgtext_detail)).getText().toString());
        home.findViewById(R.id.img_icon_sc).performClick();
        // my collection holds both; open the second, its HTML caption shown as on the home screen
        MyCollectionActivity coll = Robolectric.buildActivity(MyCollectionActivity.class).setup().get();
        GridView grid = coll.findViewById(R.id.my_collection_gridView);
        cell(grid, imgs.get(0).getImageId());
        cell(grid, imgs.get(1).getImageId()).performClick();
        ImageTextInfoActivity info = Robolectric.buildActivity(ImageTextInfoActivity.class,
                shadowOf(coll).getNextStartedActivity()).setup().get();
        assertEquals("收藏二\n\n", ((TextView) info.findViewById(R.id.shop_detail)).getText().toString());
        ImageSwitcher shown = info.findViewById(R.id.imgswitcher);
        assertTrue(((ImageView) shown.getCurrentView()).getDrawable() instanceof BitmapDrawable);
        // browse back to the first, whose file is gone: download it again
        File first = new File(folder() + imgs.get(0).getSavePath());
        assertTrue(first.delete());
        info.findViewById(R.id.imageview_left).performClick();
        assertEquals("收藏一", ((TextView) info.findViewById(R.id.shop_detail)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_sure).performClick();
        waitFor(() -> first.length() > 0);
        // share it: points for a signed-in account
        info.findViewById(R.id.rightBtn).performClick();
        waitFor(() -> HomeTest.app().getAccount().getScore() == 2);
        // delete mode: mark one, confirm, it is gone
        coll.findViewById(R.id.rightBtn).performClick();
        int count = grid.getAdapter().getCount();
        cell(grid, imgs.get(0).getImageId()).performClick();
        coll.findViewById(R.id.rightBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_sure).performClick();
        waitFor(() -> grid.getAdapter().getCount() == count - 1);
        // a visitor's photo, full size; a tap closes it
        int visitor = backend.logVisitor(houseId, false);
        ImageViewActivity view = Robolectric.buildActivity(ImageViewActivity.class, new Intent()
                .putExtra("imgUrl", backend.baseUrl() + "/files/visitor/" + visitor + ".png")).setup().get();
        ImageView photo = view.findViewById(R.id.iv_image);
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable && photo.getDrawable().getIntrinsicWidth() == 320);
        view.findViewById(R.id.activity_image_view).performClick();
        assertTrue(view.isFinishing());
    }
}
