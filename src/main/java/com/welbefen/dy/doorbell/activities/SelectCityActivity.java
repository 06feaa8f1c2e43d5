/*
 * Shows a city picker made of a grid of hot cities fetched from the server and a full list of
 * cities loaded from the local database on a background task. A letter sidebar jumps the list to
 * the first city of the touched letter. The list adapter builds alphaIndexer, which the sidebar
 * listener reads, and a floating overlay window shows the touched letter until a posted Runnable
 * hides it. Picking a city from either view stores it in the shared location utility, opens
 * SelectCommunityActivity with the same launchType and finishes this screen. launchType 1 adds a
 * skip button and sends back navigation to FirstPageActivity.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.adapters.HotCityGridViewAdapter;
import com.welbefen.dy.doorbell.activities.customview.MyGridView;
import com.welbefen.dy.doorbell.activities.customview.MyLetterListView;
import com.welbefen.dy.doorbell.dao.CityDao;
import com.welbefen.dy.doorbell.dao.impl.CityDaoImpl;
import com.welbefen.dy.doorbell.modle.City;
import com.welbefen.dy.doorbell.util.DensityUtil;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.UpdateLocationUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectCityActivity extends BaseActivity {
    protected static final String TAG = "SelectCityActivity";
    private MyGridView gvHotCitys;
    private ListView mCityLit;
    private CityDao cityDao;
    /**
     * Written by GetCityTask on its worker thread and read back in onPostExecute on the UI thread;
     * if it is null or empty, the full list never gets an adapter.
     */
    private ArrayList<City> mCityNames;
    private BaseAdapter adapter;
    private MyLetterListView letterListView;
    private HashMap<String, Integer> alphaIndexer;// 存放存在的汉语拼音首字母和与之对应的列表位置
    private TextView overlay; // 对话框首字母textview
    private OverlayThread overlayThread; // 显示首字母对话框
    private Handler handler;
    private UpdateLocationUtil locationUtil;
    /**
     * Set only when the hot-city request succeeds with result 0; HotCityOnItemClick indexes it by
     * grid position, so it must be the same list the grid adapter was given.
     */
    private List<City> hotCityList;
    /**
     * Taken from the intent extra, 0 when absent; value 1 adds the skip button and routes back
     * navigation to FirstPageActivity, and the value is forwarded to SelectCommunityActivity.
     */
    private int launchType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_citys);
        launchType = getIntent().getIntExtra("launchType", 0);
        // 如果是第一次需要修改业务需求：跳过
        if (launchType == 1) {
            initTopButton(R.string.title_ctiys_string, R.drawable.left_back,
                    R.string.select_skip);
        } else {
            initTopButton(R.string.title_ctiys_string, R.drawable.left_back, 0);
        }
        locationUtil = sysApplication.getLocationUtil();
        cityDao = new CityDaoImpl(this);
        // Views must be found before setListener attaches listeners to them, and the overlay,
        // handler and overlayThread must exist before the first sidebar touch uses them.
        initView();
        initOverlay();// 弹出正在选择的字母
        alphaIndexer = new HashMap<String, Integer>();
        handler = new Handler();
        overlayThread = new OverlayThread();
        setListener();
        // The database load and the hot-city request run in parallel; either may finish first
        // because they fill separate views.
        new GetCityTask().execute();
        getHotCitys();
    }

    /**初始化
     */
    private void initOverlay() {
        // Inflated with no parent because it is added below as a window of its own, not into the
        // activity layout.
        overlay = (TextView) LayoutInflater.from(this).inflate(R.layout.overlay, null);
        overlay.setVisibility(View.INVISIBLE);
        // An 80 dp square translucent window that can take neither focus nor touches, so input
        // still reaches the list and sidebar beneath it; it starts invisible and shows only while
        // a letter is being touched.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                DensityUtil.dip2px(this, 80), DensityUtil.dip2px(this, 80),
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(overlay, lp);
    }

    @Override
    public void onDestroy() {
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // The overlay was added straight to the WindowManager, so it is removed here before the
        // activity is destroyed.
        windowManager.removeView(overlay);
        super.onDestroy();
    }

    private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {

        /**
         * Removing the pending OverlayThread before posting it again restarts the timer, so the
         * overlay hides 1500 ms after the last letter change rather than after the first.
         */
        @Override
        public void onTouchingLetterChanged(final String s) {
            overlay.setText(s);
            overlay.setVisibility(View.VISIBLE);
            handler.removeCallbacks(overlayThread);
            handler.postDelayed(overlayThread, 1500);
            // A letter with no cities has no entry, so the list does not move; the keys are upper
            // case, so s only matches in that form.
            if (alphaIndexer.get(s) != null) {
                int position = alphaIndexer.get(s);
                mCityLit.setSelection(position);
            }
        }

    }

    // 设置overlay不可见
    private class OverlayThread implements Runnable {

        /**
         * Runs on the main thread through the Handler made in onCreate, not on a thread of its
         * own; it uses GONE, while initOverlay starts the overlay as INVISIBLE.
         */
        public void run() {
            overlay.setVisibility(View.GONE);
        }

    }

    /**
     * 设置监听
     */
    private void setListener() {
        letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
        mCityLit.setOnItemClickListener(new CityListOnItemClick());
        gvHotCitys.setOnItemClickListener(new HotCityOnItemClick());
        //跳过
        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SelectCityActivity.this, FirstPageActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
                finish();
            }
        });
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches finish with the fade transition; launchType 1 also starts
                // FirstPageActivity first.
                if (launchType == 1) {
                    Intent intent = new Intent(SelectCityActivity.this, FirstPageActivity.class);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                    finish();
                } else {
                    overridePendingTransition(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                    finish();
                }
            }
        });


    }

    private void initView() {
        mCityLit = (ListView) findViewById(R.id.lv_citys);
        letterListView = (MyLetterListView) findViewById(R.id.lv_slidebar);
        gvHotCitys = (MyGridView) findViewById(R.id.gv_hot_citys);
    }

    public void getHotCitys() {
        RequestParams params = new RequestParams();
        // The grid is filled only when the response has result 0 and a data array, which Gson maps
        // into City objects.
        params.put("isHost", "1");
        sysApplication.getHttpClient().post(urlCommand.POST_HOT_CITYS, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        Logger.D(TAG, content);
                        try {
                            JSONObject jsonObject = new JSONObject(content);
                            // A non-zero result leaves hotCityList and the grid as they were, and
                            // nothing is logged.
                            if (jsonObject.getInt("result") == 0) {
                                Gson gson = new Gson();
                                hotCityList = gson
                                        .fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<City>>() {
                                        }.getType());
                                fillHotCityList();
                            }
                        } catch (JSONException e) {
                            Logger.E(TAG, "getHotCitys<<onSuccess<<JSONException<<" + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        // On failure the grid stays empty and no retry is made.
                        Logger.E(TAG, "getHotCitys<<onFailure<<" + error.getMessage());
                    }
                });
    }

    /**
     * 填充热点城市
     */
    private void fillHotCityList() {
        HotCityGridViewAdapter gridViewAdapter = new HotCityGridViewAdapter(this);
        gridViewAdapter.setListCity(hotCityList);
        gvHotCitys.setAdapter(gridViewAdapter);
    }

    /**
     * 填充城市列表
     *
     * @param list
     */
    private void fillAllCityList(List<City> list) {
        // A null list leaves the ListView without an adapter, so the sidebar has no positions to
        // jump to.
        if (list != null) {
            adapter = new ListAdapter(this, list);
            mCityLit.setAdapter(adapter);
        }
    }

    private class ListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<City> list;

        public ListAdapter(Context context, List<City> list) {
            this.inflater = LayoutInflater.from(context);
            this.list = list;
            // Replaces the map made in onCreate, so alphaIndexer always describes the list this
            // adapter shows.
            alphaIndexer = new HashMap<String, Integer>();
            // Each letter maps to the first index where city_character differs from the row
            // before, so the list must be grouped by letter. For characters a,a,b,c,c the map
            // becomes A→0, B→2, C→3. If a letter appeared in two separate runs, the later run's
            // index would win.
            for (int i = 0; i < list.size(); i++) {
                String currentStr = list.get(i).getCity_character();
                // Index 0 is compared with a single space, so the first city always starts a group
                // unless its character is a space.
                String previewStr = (i - 1) >= 0 ? list.get(i - 1).getCity_character() : " ";
                if (!previewStr.equals(currentStr)) {
                    String name = list.get(i).getCity_character();
                    alphaIndexer.put(name.toUpperCase(), i);
                }
            }
        }

        public int getCount() {
            return this.list.size();
        }

        public Object getItem(int position) {
            return this.list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView through the ViewHolder tag, so rows are not inflated again while
         * scrolling.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.city_select_item, null);
                holder = new ViewHolder();
                holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name.setText(this.list.get(position).getName());
            String currentStr = this.list.get(position).getCity_character();
            // Uses the same comparison as the constructor, so a letter header appears only on the
            // first row of each group, in step with the alphaIndexer positions.
            String previewStr = (position - 1) >= 0 ? list.get(position - 1).getCity_character() : " ";
            if (!previewStr.equals(currentStr)) {
                holder.alpha.setVisibility(View.VISIBLE);
                holder.alpha.setText(currentStr.toUpperCase());
            } else {
                holder.alpha.setVisibility(View.GONE);
            }
            return convertView;
        }

        private class ViewHolder {
            TextView alpha;
            TextView name;
        }

    }

    /*
    * 热点城市地址选择
    * */
    class HotCityOnItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The grid position indexes hotCityList directly, which holds because fillHotCityList
            // gave the grid adapter that same list.
            locationUtil.setCity(hotCityList.get(position));
            gotoCommunitySelect();
        }

    }

    /*
    * 城市列表地址选择
    * */
    class CityListOnItemClick implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads the city through the ListView's adapter, so the clicked row and the chosen
            // city come from the same list.
            City city = (City) mCityLit.getAdapter().getItem(position);
            locationUtil.setCity(city);
            gotoCommunitySelect();
        }
    }

    /**
     * activity跳转到小区页面
     */
    protected void gotoCommunitySelect() {
       // The chosen city travels through locationUtil, not the intent; only launchType is passed.
       // This screen is finished, so going back from the community screen does not return here.
       Intent intent = new Intent(this, SelectCommunityActivity.class);
        intent.putExtra("launchType", launchType);
        startActivity(intent);
        finish();

    }

    /*
    * 虚拟按键
    * */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;
        // With launchType 1 every key press, not only back, is consumed and leads to
        // FirstPageActivity; other launch types get the default handling.
        if (launchType == 1) {
            Intent intent = new Intent(SelectCityActivity.this, FirstPageActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    /*
    * 获取数据
    * */
    public class GetCityTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // Runs on a worker thread; the field is only read again in onPostExecute on the UI
            // thread.
            mCityNames = cityDao.getAllCities();
            if (mCityNames != null && mCityNames.size() > 0) {
                // Returns 1 for a non-empty list and -1 for null or empty, which onPostExecute
                // uses to skip filling the list.
                return 1;
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result != -1)
                fillAllCityList(mCityNames);
        }
    }

}
