/*
 * Shows nearby emergency help requests as markers on a Baidu map, along with a marker for the
 * user's own position. onCreate and onNewIntent each post a list request, filtered by an optional
 * requestId extra, and add the self marker. List markers are drawn only after both the map-loaded
 * callback and a non-null list response have arrived: each sends message 0 to the handler, which
 * checks the mapLoaded and hasData flags. Help-request markers carry their EmergencyHelp in a
 * Bundle, so tapping one reverse-geocodes its position and opens an info window. Three tappable
 * rows toggle the self marker and the two marker groups kept in marks.
 */
package com.welbefen.dy.doorbell.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.modle.EmergencyHelp;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.UpdateLocationUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 同城互助地图界面
 */
public class MapActivity extends BaseActivity implements View.OnClickListener {


    private static final String TAG = "MapActivity";

    private MapView mMapView;
    private BaiduMap mBaiduMap;
    /**
     * The window most recently built in the reverse-geocode callback; it is rebuilt on each tap
     * rather than reused.
     */
    private InfoWindow mInfoWindow;

    private TextView address;
    private TextView content;
    /**
     * layout is inflated once in init and reused by every info window; address and content are its
     * two text views and are refilled before each window is shown.
     */
    private LinearLayout layout;


    //自己标记类型 选择按钮
    private CheckBox cbMarkTypeMyself;
    //求助标记类型 选择按钮
    private CheckBox cbMarkTypeIsNeed;
    //非求助标记类型 选择按钮
    private CheckBox cbMarkTypeOther;

    /**
     * These rows, not the checkboxes, receive clicks; onClick flips the matching checkbox itself
     * and then applies its state to the markers.
     */
    private LinearLayout layoutMarkTypeMyself;
    private LinearLayout layoutMarkTypeIsNeed;
    private LinearLayout layoutMarkTypeOther;



    //自己标记
    private Marker myselfMarker;

    //请求互助列表
    private String requestId;
    /**
     * Holds the list from the last successful response, or an empty list when the response data
     * was null.
     */
    private List<EmergencyHelp> helpInfos;

    //点击请求互助标记信息窗口
    GeoCoder mSearch;

    //标记图片
    private BitmapDescriptor mark1 = BitmapDescriptorFactory
            .fromResource(R.drawable.map_mark_blue_icon);
    /**
     * mark1 is the blue self marker, mark2 the red marker for entries asking for help (zIndex 11),
     * and mark3 the yellow marker for all other entries (zIndex 9).
     */
    private BitmapDescriptor mark2 = BitmapDescriptorFactory
            .fromResource(R.drawable.map_mark_red_icon);
    private BitmapDescriptor mark3 = BitmapDescriptorFactory
            .fromResource(R.drawable.map_mark_yellow_icon);

    //标记列表map
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, List<Marker>> marks = new HashMap<>();
    //标记类型--求助
    private int MARK_TYPE_ISNEED = 1;
    //标记类型--非求助
    private int MARK_TYPE_OTHER = 2;
    //紧急帮助数据
    private EmergencyHelp emergencyHelp = null;
    /**
     * The position of the last help-requesting entry drawn by addMarks; it is used for centering
     * and for the automatic info window when a requestId was given.
     */
    private LatLng emergencyLatLng = null;

    //地图加载完成
    private boolean mapLoaded = false;
    //是否有数据
    private boolean hasData = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getDataList only starts an asynchronous request, so init still runs first; addMyselfMark
        // must follow init because it draws on the mBaiduMap that init creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        initTopButton(R.string.site_help_list, R.drawable.left_back, 0);
        Intent intent = getIntent();
        if (intent != null) {
            //requestId查找特定紧急帮助
            requestId = intent.getStringExtra("requestId");
        }
        getDataList();
        init();
        addMyselfMark();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The existing map is reused: all overlays are removed, so the cached Marker objects in
        // marks are cleared below as well.
        mBaiduMap.clear();
        emergencyHelp = null;
        emergencyLatLng = null;
        // Resetting hasData lets addMyselfMark center on the user until new list data arrives;
        // mapLoaded stays true, so the next data message can draw right away.
        hasData = false;
        // The checkboxes are re-ticked because all freshly added markers start out visible.
        cbMarkTypeMyself.setChecked(true);
        cbMarkTypeIsNeed.setChecked(true);
        cbMarkTypeOther.setChecked(true);
        if (intent != null) {
            //requestId查找特定紧急帮助
            requestId = intent.getStringExtra("requestId");
        }
        marks.clear();
        getDataList();
        addMyselfMark();
    }

    /**
     * 获取紧急帮助数据列表
     */
    private void getDataList() {
        // The dialog is shown only if the base activity created one and it is not already showing.
        if (waitDialog != null && !waitDialog.isShowing()) {
            waitDialog.show("正在获取数据...");
        }
        BDLocation bdLocation = sysApplication.getLocationUtil().getBdLocation();
        RequestParams params = new RequestParams();
        params.put("access_token", sysApplication.getAccount().getToken());
        params.put("dyId", sysApplication.getAccount().getAccount());
        // Without a location fix, the coordinates are simply left out of the request.
        if (bdLocation != null) {
            params.put("latitude", "" + bdLocation.getLatitude());
            params.put("longitude", "" + bdLocation.getLongitude());
        }
        // requestId is passed so the list can include the specific request this screen was opened
        // for.
        if (requestId != null) {
            params.put("requestId", requestId);
        }
        sysApplication.getHttpClient().post(urlCommand.POST_EMERGENCY_HELP_LIST,
                params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        try {
                            JSONObject jsonObject = new JSONObject(content);
                            int result = jsonObject.getInt("result");
                            // Only a result of 0 is handled; any other value leaves helpInfos and
                            // the map unchanged, with no message to the user.
                            if (result == 0) {
                                Gson gson = new Gson();
                                List<EmergencyHelp> helps = gson.fromJson(
                                        jsonObject.getString("data"),
                                        new TypeToken<List<EmergencyHelp>>() {
                                        }.getType());
                                helpInfos = helps;
                                //紧急帮助信息
                                if (helpInfos == null) {
                                    helpInfos = new ArrayList<>();
                                } else {
                                    // The handler checks hasData only when it processes the
                                    // message, so the flag must already be true by then for the
                                    // markers to be drawn.
                                    handler.sendEmptyMessage(0);
                                    hasData = true;
                                }
                            }
                        } catch (Exception e) {
                            // Parse failures are only logged; the map keeps whatever it showed
                            // before.
                            Logger.E(TAG, "getDataList<<JSONException<<" + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        Logger.D(TAG, "getDataList<<onFailure<<error:" + error.getLocalizedMessage());
                        // Network failures show a toast; the self marker stays the only marker.
                        CustomToast.showToast(MapActivity.this, "网络连接超时...");
                        super.onFailure(error, content);
                    }

                    @Override
                    protected void sendFinishMessage() {
                        // sendFinishMessage runs at the end of both success and failure, so the
                        // wait dialog is dismissed either way.
                        if (waitDialog != null && waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }
                        super.sendFinishMessage();
                    }
                });

    }


    /**
     * 初始化控件
     */
    public void init() {
        //弹出窗口视图
        layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.map_pop_info, null);
        // The info window's views are looked up once here and kept in fields for the geocode
        // callback.
        address = (TextView) layout.findViewById(R.id.title);
        content = (TextView) layout.findViewById(R.id.content);

        //标记类型布局
        layoutMarkTypeMyself = (LinearLayout) findViewById(R.id.layout_mark_type_myself);
        layoutMarkTypeIsNeed = (LinearLayout) findViewById(R.id.layout_mark_type_isneed);
        layoutMarkTypeOther = (LinearLayout) findViewById(R.id.layout_mark_type_other);
        //三个标记类型checkbox
        cbMarkTypeMyself = (CheckBox) findViewById(R.id.checkbox_mark_type_myself);
        cbMarkTypeIsNeed = (CheckBox) findViewById(R.id.checkbox_mark_type_isneed);
        cbMarkTypeOther = (CheckBox) findViewById(R.id.checkbox_mark_type_other);

        //设置默认都选中
        cbMarkTypeMyself.setChecked(true);
        cbMarkTypeIsNeed.setChecked(true);
        cbMarkTypeOther.setChecked(true);

        //设置标记类型选择按钮监听
        layoutMarkTypeMyself.setOnClickListener(this);
        layoutMarkTypeIsNeed.setOnClickListener(this);
        layoutMarkTypeOther.setOnClickListener(this);


        //地图初始化
        mMapView = (MapView) findViewById(R.id.bmapView);
        // Every later method that touches mBaiduMap depends on this assignment, so init must run
        // before them.
        mBaiduMap = mMapView.getMap();
        //设置地图地形
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        //关闭定位图层
        mBaiduMap.setMyLocationEnabled(false);
        //标记点击事件
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            /**
             * 地图 Marker 覆盖物点击事件监听函数
             *
             * @param marker 被点击的 marker
             */
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Only help-request markers carry a Bundle; the self marker and the other-type
                // markers have no extra info and so open nothing when tapped.
                Bundle bundle = marker.getExtraInfo();
                if (bundle != null) {
                    EmergencyHelp helpInfo = (EmergencyHelp) bundle.get("helpInfo");
                    // Only entries with isNeedHelp equal to 1 get an info window.
                    if (helpInfo != null && helpInfo.getIsNeedHelp() == 1) {
                        LatLng ll = marker.getPosition();
                        showInfoWindow(helpInfo, ll);
                    }
                }
                // Returning true marks the click as handled by this listener.
                return true;
            }
        });

        //地图加载完成监听
        mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // If the list has already arrived, this message draws the markers; otherwise the
                // later data callback's message will. Whichever of the two arrives second triggers
                // addMarks.
                mapLoaded = true;
                handler.sendEmptyMessage(0);
            }
        });
        //地图状态更新设置
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.zoomTo(20.0f);//地图缩放级别设置
        // Zoom level 20 is animated in; centering is done separately by setCenterPointOnMap.
        mBaiduMap.animateMapStatus(mapStatusUpdate);

    }

    /**
     * 显示信息窗口
     */
    private void showInfoWindow(EmergencyHelp helpInfo, LatLng latlng) {
        // The window does not appear immediately; it is built in the reverse-geocode callback once
        // the address lookup returns.
        searchLocationAddress(helpInfo, latlng);

    }

    /**
     * 根据经纬度查询位置
     */
    private void searchLocationAddress(final EmergencyHelp helpInfo, final LatLng latlng) {
        // A new GeoCoder is made for each tap; the previous one is destroyed first.
        if (mSearch != null) {
            mSearch.destroy();
        }
        mSearch = GeoCoder.newInstance();
        OnGetGeoCoderResultListener listener;
        // This method issues only a reverse geocode, so onGetReverseGeoCodeResult is the callback
        // that shows the window.
        listener = new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
                if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    //详细地址没有检索到
                    Toast.makeText(MapActivity.this, result.getAddress() + "=======",
                            5000).show();
                }
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                if (result == null
                        || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    // If the lookup fails or returns nothing, a fixed title is used in place of
                    // the address.
                    address.setText("邻居求助");
                } else {
                    address.setText(result.getAddress());
                }
                address.setGravity(Gravity.CENTER);
                content.setText(helpInfo.getContent());
                // The anchor is moved 47 screen pixels up from the marker so the window sits above
                // the icon: a marker drawn at screen point (300, 800) gives an anchor at (300,
                // 753), which is converted back to a LatLng.
                Point p = mBaiduMap.getProjection().toScreenLocation(latlng);
                p.y -= 47;
                LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(p);
                // Tapping the window hides it and releases the geocoder, so the next marker tap
                // starts with mSearch null.
                mInfoWindow = new InfoWindow(layout, llInfo, new InfoWindow.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick() {
                        mBaiduMap.hideInfoWindow();
                        if (mSearch != null) {
                            mSearch.destroy();
                            mSearch = null;
                        }
                    }
                });

                mBaiduMap.showInfoWindow(mInfoWindow);
            }
        };
        // 设置地理编码检索监听者
        mSearch.setOnGetGeoCodeResultListener(listener);
        // 逆地理编码，请求位置检索
        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(latlng));

    }


    /**
     * 加载自己当前位置
     */
    private void addMyselfMark() {
        UpdateLocationUtil locationUtil = sysApplication.getLocationUtil();
        // The cached location from the shared location util is used; no new fix is requested here.
        BDLocation bdLocation = locationUtil.getBdLocation();
        if (bdLocation == null) {
            // With no location fix, no self marker is added and only a toast is shown.
            CustomToast.showToast(this, "未定位到自己的位置!");
        } else {
            LatLng llMark = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
            //构建Maker图标
            OverlayOptions overlayOptions = new MarkerOptions()
                    .position(llMark)//设置marker的位置
                    .icon(mark1)//设置marker
                    .zIndex(10)//设置marker的所在层级
                    .draggable(true);//设置手势拖拽
            //在地图上添加Marker，并显示
            myselfMarker = (Marker) (mBaiduMap.addOverlay(overlayOptions));
            // The map is centered on the user only while no list data has been drawn; once data
            // arrives, addMarks does the centering.
            if (!hasData) {
                setCenterPointOnMap();
            }

        }

    }

    /**
     * Message 0 is sent by both the data callback and the map-loaded callback; markers are drawn
     * only when both flags are true.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null && msg.what == 0 && mapLoaded && hasData) {
                addMarks();
            }
        }
    };


    /**
     * 加载紧急求助标记
     */
    private void addMarks() {
        try {
            //紧急帮助信息
            for (EmergencyHelp helpInfo : helpInfos) {
                //不加载自己的
                if(!sysApplication.getAccount().getAccount().equals(""+helpInfo.getDyId())){
                    int type = helpInfo.getIsNeedHelp();
                    LatLng llMark = new LatLng(helpInfo.getLatitude(), helpInfo.getLongitude());
                    Marker marker;
                    // Markers are grouped by the raw isNeedHelp value. For example, entries with
                    // values 1, 2 and 2 give marks {1: [m1], 2: [m2, m3]}; onClick toggles only
                    // keys 1 and 2.
                    if (helpInfo.getIsNeedHelp() == MARK_TYPE_ISNEED) {
                        //构建Maker图标
                        OverlayOptions overlayOptions = new MarkerOptions()
                                .position(llMark)//设置marker的位置
                                .icon(mark2)//设置marker
                                .zIndex(11)//设置marker的所在层级
                                .draggable(true);//设置手势拖拽
                        //在地图上添加Marker，并显示
                        marker = (Marker) (mBaiduMap.addOverlay(overlayOptions));
                        // The Bundle is what onMarkerClick reads to open the info window.
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("helpInfo", helpInfo);
                        marker.setExtraInfo(bundle);
                        //记录请求者标记 如果有请求id 弹出信息窗口
                        emergencyHelp = helpInfo;
                        emergencyLatLng = llMark;
                    } else {
                        //构建Maker图标
                        OverlayOptions overlayOptions = new MarkerOptions()
                                .position(llMark)//设置marker的位置
                                .icon(mark3)//设置marker
                                .zIndex(9)//设置marker的所在层级
                                .draggable(true);//设置手势拖拽
                        //在地图上添加Marker，并显示
                        marker = (Marker) (mBaiduMap.addOverlay(overlayOptions));
                    }
                    List<Marker> list = marks.get(type);
                    if (list != null) {
                        list.add(marker);
                    } else {
                        List<Marker> list1 = new ArrayList<>();
                        list1.add(marker);
                        marks.put(type, list1);
                    }
                }

            }
            //设置中心点到地图上
            setCenterPointOnMap();
            //根据请求互助查询 加载到资源类型下并满足已够条件弹出信息窗口
            if (requestId != null && emergencyHelp != null && emergencyLatLng != null) {
                showInfoWindow(emergencyHelp, emergencyLatLng);
            }

        } catch (Exception e) {
            // Any exception stops the loop; markers already added stay on the map and the failure
            // is only logged.
            Logger.E(TAG, "addMark<<<Exception<<<" + e.getMessage());
        }
    }

    /**
     * 设置中心点到地图上
     */
    private void setCenterPointOnMap() {
        // The center is chosen in this order: the requested help position, then the user's own
        // location, then the first other-type marker. If none exists, the map is left unchanged.
        BDLocation bdLocation = sysApplication.getLocationUtil().getBdLocation();
        LatLng latLng;
        if (this.requestId != null && emergencyLatLng != null) {
            latLng = emergencyLatLng;
        } else if (bdLocation != null) {
            latLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
        } else {
            List<Marker> others = marks.get(MARK_TYPE_OTHER);
            if (others == null || others.isEmpty()) {
                return;
            }
            latLng = others.get(0).getPosition();
        }
        //更新地图位置
        MapStatusUpdate ms = MapStatusUpdateFactory.newLatLng(latLng);
        // setMapStatus moves the map at once, unlike the animated zoom in init.
        mBaiduMap.setMapStatus(ms);
    }

    @Override
    protected void onPause() {
        // The MapView is told about each lifecycle change, as the map SDK requires.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onDestroy() {
        requestId = null;
        if (helpInfos != null) {
            helpInfos.clear();
            helpInfos = null;
        }
        marks.clear();
        marks = null;

        mInfoWindow = null;
        // The geocoder is released before the MapView is destroyed.
        if (mSearch != null) {
            mSearch.destroy();
            mSearch = null;
        }
        //退出时销毁定位
        mBaiduMap.setMyLocationEnabled(false);
        //在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mMapView.onDestroy();
        mMapView = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_mark_type_myself:
                // Each tap flips the checkbox; the new state is then applied to the markers below.
                if (cbMarkTypeMyself.isChecked()) {
                    cbMarkTypeMyself.setChecked(false);
                } else {
                    // The info window is hidden when the self marker is turned back on.
                    mBaiduMap.hideInfoWindow();
                    cbMarkTypeMyself.setChecked(true);
                }
                if (myselfMarker != null) {
                    myselfMarker.setVisible(cbMarkTypeMyself.isChecked());
                }
                break;
            case R.id.layout_mark_type_isneed:
                if (cbMarkTypeIsNeed.isChecked()) {
                    cbMarkTypeIsNeed.setChecked(false);
                    // Turning help-request markers off also hides their info window, which belongs
                    // to one of those markers.
                    mBaiduMap.hideInfoWindow();
                } else {
                    cbMarkTypeIsNeed.setChecked(true);
                }
                // Every marker in the group is set to the new checkbox state; a missing or empty
                // group does nothing.
                List<Marker> list = marks.get(MARK_TYPE_ISNEED);
                if (list != null && list.size() > 0) {
                    for (Marker m : list) {
                        m.setVisible(cbMarkTypeIsNeed.isChecked());
                    }
                }
                break;

            case R.id.layout_mark_type_other:
                if (cbMarkTypeOther.isChecked()) {
                    cbMarkTypeOther.setChecked(false);
                } else {
                    cbMarkTypeOther.setChecked(true);
                }

                // Markers stored under keys other than 1 and 2 are not reached by any of these
                // toggles.
                list = marks.get(MARK_TYPE_OTHER);
                if (list != null && list.size() > 0) {
                    for (Marker m : list) {
                        m.setVisible(cbMarkTypeOther.isChecked());
                    }
                }
                break;


            default:
                break;
        }
    }
}
