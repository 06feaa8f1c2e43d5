/*
 * Lets the user pick a community in the current city by searching the server page by page, then
 * opens HouseAddActivity with the chosen Community and finishes. The current city lives in the
 * shared location utility, and the title shows its name. Tapping the title opens
 * SelectCityActivity to change the city, and onResume restarts the search when the name no longer
 * matches. searchVillageList is the single request path: search, pull-down refresh, pull-up
 * loading and onResume each reset or advance key, page and the communties list before calling it.
 * While a request is pending, locked stops the pull gestures from starting another.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.activities.customview.pullreflash.PullToRefreshBase;
import com.welbefen.dy.doorbell.activities.customview.pullreflash.PullToRefreshListView;
import com.welbefen.dy.doorbell.dao.CityDao;
import com.welbefen.dy.doorbell.dao.impl.CityDaoImpl;
import com.welbefen.dy.doorbell.modle.City;
import com.welbefen.dy.doorbell.modle.Community;
import com.welbefen.dy.doorbell.util.DateTimeUtils;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.welbefen.dy.doorbell.util.UpdateLocationUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.baidu.location.BDLocation;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SelectCommunityActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = "SelectCommunityActivity";
    private EditText etContent;
    private ImageButton btnDelete;
    private Button btnSearch;
    private LinearLayout layoutSearchTip;
    private ImageButton btnSearchTip;
    /**
     * The search text last sent; the search button queries again only when the trimmed input
     * differs from it, and an empty key also selects the 9-row page size.
     */
    private String key = "";
    private VillageAdapter adapter;
    private PullToRefreshListView mPullListView;
    /**
     * Collects every page loaded so far; the adapter holds this same list object, so clear() and
     * addAll() here change what the list shows once notifyDataSetChanged runs.
     */
    private List<Community> communties = new ArrayList<Community>();
    /**
     * Rows asked for per page when a key is set; a shorter page than this marks the end of the
     * results.
     */
    private int pageSize = 20;
    private ListView listView;
    /**
     * Page number sent to the server, starting at 1; reset to 1 for each new search and stepped
     * back when a load fails.
     */
    private int page = 1;
    private Context context;
    private int launchType;
    UpdateLocationUtil locationUtil;
    /**
     * True from the moment a request is posted until its success or failure is handled; only the
     * pull-down and pull-up handlers check it.
     */
    private boolean locked = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_village_select);
        context = this;
        launchType = getIntent().getIntExtra("launchType", 0);
        locationUtil = sysApplication.getLocationUtil();
        // With launchType 1 the city was already chosen, so the title comes from locationUtil.
        // Otherwise the city is taken from the location fix by name, unless SelectCityActivity (the
        // only caller passing launchType) has just set it. If the name is not in the database, the
        // title and city stay as they were.
        if (launchType == 1) {
            initTopButton(R.string.nullstr, R.drawable.left_back,
                    R.string.select_skip);
            btn_right.setOnClickListener(this);
            tv_title.setText(locationUtil.getCity().getName());
        } else {
            initTopButton(R.string.nullstr, R.drawable.left_back, 0);
            tv_title.setText(locationUtil.getCity().getName());
            BDLocation bdLocation = getIntent().hasExtra("launchType") ? null : locationUtil.getBdLocation();
            if (bdLocation != null) {
                String name = bdLocation.getCity();
                CityDao cityDao = new CityDaoImpl(this);
                City city = cityDao.getCityByName(name);
                if (city != null) {
                    locationUtil.setCity(city);
                    tv_title.setText(city.getName());
                }
            }
        }
        // Both launch types share the same click handler for the back button; the skip button is
        // wired above only for launchType 1.
        btn_left.setOnClickListener(this);
        initView();
        // The first search uses the city set above with an empty key, so it asks for 9 rows of
        // page 1.
        searchVillageList();
    }

    /*
    * 城市改变后重新搜索
    * */
    @Override
    protected void onResume() {
        super.onResume();
        // After onCreate the title already holds the city name, so the first resume sends no
        // second request. The names differ only when the city in locationUtil has changed since,
        // and then the search starts over with an empty key.
        String cityName = tv_title.getText().toString();
        if (!cityName.equals(locationUtil.getCity().getName())) {
            key = "";
            page = 1;
            communties.clear();
            searchVillageList();
            etContent.setText("");
            tv_title.setText(locationUtil.getCity().getName());
        }
    }

    private void initView() {
        etContent = (EditText) findViewById(R.id.et_content);
        btnDelete = (ImageButton) findViewById(R.id.btn_delete_edit);
        btnSearch = (Button) findViewById(R.id.btn_search);
        mPullListView = (PullToRefreshListView) findViewById(R.id.lv_village);
        // More rows load by scrolling to the end of the list rather than by pulling up.
        mPullListView.setPullLoadEnabled(false);
        mPullListView.setScrollLoadEnabled(true);//foot

        listView = mPullListView.getRefreshableView();
        listView.setDividerHeight(0);// 去分割线

        layoutSearchTip = (LinearLayout) findViewById(R.id.layout_search_tip);
        btnSearchTip = (ImageButton) findViewById(R.id.btn_delete);
        // setCompoundDrawables uses the bounds as given, so they must be set before the arrow is
        // attached to the title.
        Drawable drawable = getResources().getDrawable(R.drawable.down_contact_icon);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_title.setCompoundDrawables(null, null, drawable, null);
        tv_title.setBackgroundResource(R.drawable.layout_tran_bg);

        tv_title.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        btnSearchTip.setOnClickListener(this);
        // 下拉刷新 上滑加载更多
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Connection type 0 is taken as offline: the user is told and nothing is
                // requested.
                if (NetStateUtil.getNetType(context).getConnType() == 0) {
                    CustomToast.showToast(context, "请先开启网络!");
                    return;
                }
                // A gesture made while a request is pending sends nothing; the pending request's
                // handler still calls both complete methods.
                if (!locked) {
                    page = 1;
                    communties.clear();
                    searchVillageList();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (NetStateUtil.getNetType(context).getConnType() == 0) {
                    CustomToast.showToast(context, "请先开启网络!");
                    return;
                }
                if (!locked) {
                    // If this page fails to load, onFailure steps page back so the next pull-up
                    // asks for it again.
                    page++;
                    searchVillageList();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The position indexes communties, the list the adapter shows; the community goes
                // to HouseAddActivity as an extra along with launchType, and this screen finishes.
                Community community = communties.get(position);
                Intent intent = new Intent(SelectCommunityActivity.this,
                        HouseAddActivity.class);
                intent.putExtra("community",community);
                intent.putExtra("launchType", launchType);
                startActivity(intent);
                finish();
            }

        });
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.topbar_title:
            Intent selectCityIntent = new Intent(SelectCommunityActivity.this,
                    SelectCityActivity.class);
            // launchType is forwarded so the city screen keeps the same skip and back behaviour;
            // this screen is not finished here.
            selectCityIntent.putExtra("launchType", launchType);
            startActivity(selectCityIntent);

            break;

        case R.id.btn_delete:// 删除搜索标记
            layoutSearchTip.setVisibility(View.GONE);
            break;
        case R.id.leftBtn:// 返回
            // launchType 1 opens FirstPageActivity before finishing; other launch types only
            // finish with the fade.
            if (launchType == 1) {
                Intent goHomeIntent = new Intent(SelectCommunityActivity.this, FirstPageActivity.class);
                startActivity(goHomeIntent);
            }
            overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
            finish();
            break;

        case R.id.rightBtn:// 跳过
            Intent intent = new Intent(SelectCommunityActivity.this,
                    FirstPageActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
            finish();
            break;
        case R.id.btn_search:// 搜索
            if (NetStateUtil.getNetType(context).getConnType() == 0) {
                CustomToast.showToast(context, "请先开启网络!");
                return;
            }
            // Pressing search again with the same trimmed text does nothing, while new text resets
            // paging and the list. Unlike the pull handlers, this path does not check locked.
            if (!key.equals(etContent.getText().toString().trim())) {
                key = etContent.getText().toString().trim();
                page = 1;
                communties.clear();
                searchVillageList();
            }
            break;
        case R.id.btn_delete_edit:
            etContent.setText("");
            break;
        default:
            break;

        }

    }

    /**
     * 搜索小区列表
     */
    private synchronized void searchVillageList(){
        // The dialog is shown only when it exists and is not already showing; sendFinishMessage
        // below dismisses it.
        if (waitDialog != null && !waitDialog.isShowing()) {
            waitDialog.show("正在搜索...");
        }
        City city = locationUtil.getCity();
        RequestParams params = new RequestParams();
        // locationUtil must already hold a city here; its id is sent as text.
        params.put("cityId", city.getId() + "");
        params.put("key", key);
        // 当完全不添加内容的情况下查询数据库 得到九条数据
        if (key.trim().equalsIgnoreCase(""))
            params.put("pageSize", "9");
        else
            params.put("pageSize", pageSize + "");
        params.put("page", page + "");
        // Set before posting; cleared in the finally of onSuccess and in onFailure.
        locked = true;// 请求未返回之前不再接受请求
        sysApplication.getHttpClient().post(urlCommand.POST_GUARD_COMMUNITY_SEARCH, params,
                new AsyncHttpResponseHandler() {

                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);

                        try {
                            JSONObject object = new JSONObject(content);
                            if (object.getInt("result") == 0) {
                                Gson gson = new Gson();
                                List<Community> list = gson.fromJson(object.getString("data"),new TypeToken<List<Community>>() {}.getType());
                                // The expected size mirrors the request: 9 with an empty key,
                                // pageSize otherwise. With an empty key, 9 rows keep loading
                                // enabled and 5 rows end it; a last page of exactly full size
                                // keeps loading enabled until a shorter page arrives.
                                if( list.size()<(key.trim().equals("") ? 9 : pageSize)){
                                    mPullListView.setHasMoreData(false);
                                }else{
                                    mPullListView.setHasMoreData(true);
                                }
                                mPullListView.setLastUpdatedLabel(DateTimeUtils.getDatetime(System.currentTimeMillis()));
                                // New rows are appended, so a fresh search must first clear
                                // communties and set page to 1.
                                communties.addAll(list);

                                // adapter is assigned before refereshData runs because
                                // refereshData calls notifyDataSetChanged through this outer
                                // field.
                                if (adapter == null) {
                                    adapter = new VillageAdapter();
                                    adapter.refereshData(communties);
                                    listView.setAdapter(adapter);
                                } else {
                                    adapter.refereshData(communties);
                                }

                            }
                        } catch (Exception e) {
                            Logger.E(TAG, "searchVillageList<<onSuccess<<JSONException<<" + e.getMessage());
                            e.printStackTrace();
                        }finally{
                            locked = false;// 开启下一次接受请求
                        }
                        // Both completion calls run, whichever gesture started the request.
                        mPullListView.onPullDownRefreshComplete();
                        mPullListView.onPullUpRefreshComplete();

                    }

                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);

                        Logger.E(TAG, "searchVillageList<<onFailure<<" + error.getMessage());
                        // Undoes the increment made by onPullUpToRefresh. For example, a failed
                        // load of page 3 leaves page at 2, so the next pull-up asks for page 3
                        // again; page 1 is never lowered.
                        if (page > 1) {
                            page--;
                        }
                        locked = false;
                        mPullListView.onPullDownRefreshComplete();
                        mPullListView.onPullUpRefreshComplete();
                    }

                    @Override
                    protected void sendFinishMessage() {
                        if (waitDialog != null && waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }
                        super.sendFinishMessage();
                    }
                });
    }

    /**
     * 按键按下时调用
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With launchType 1 the back key is consumed (true) and FirstPageActivity opens; otherwise
        // default handling applies.
        boolean res = true;
        if (launchType == 1 && keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(SelectCommunityActivity.this,
                    FirstPageActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    /**
     * 小区列表适配器
     */
    class VillageAdapter extends BaseAdapter {
        /**
         * Holds the list object passed to refereshData, here the activity's communties, rather
         * than a copy; null is replaced with an empty list.
         */
        private List<Community> communties;

        public void refereshData(List<Community> list) {
            if (list == null)
                communties = new ArrayList<Community>();
            else
                communties = list;
            // Notifies through the activity's adapter field, so that field must already point at
            // this adapter.
            adapter.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return communties == null ? 0 : communties.size();
        }

        @Override
        public Object getItem(int position) {
            return communties.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call without reusing convertView; each row shows only
            // the community name.
            convertView = LayoutInflater.from(SelectCommunityActivity.this).inflate(R.layout.village_search_item, null);
            TextView tv_village_name = (TextView) convertView.findViewById(R.id.tv_village_name);
            tv_village_name.setText(communties.get(position).getCommunityName());
            return convertView;
        }
    }
}
