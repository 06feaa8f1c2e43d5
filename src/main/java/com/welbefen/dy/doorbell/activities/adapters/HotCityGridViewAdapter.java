/*
 * Fills a grid with hot city names, building one TextView per city in code rather than inflating a
 * layout. The city list is supplied through setListCity after construction. Until it is set,
 * getCount reports 0, so no cells are drawn.
 */
package com.welbefen.dy.doorbell.activities.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welbefen.dy.doorbell.modle.City;

import java.util.List;

/**
 * 热门城市适配器
 */
public class HotCityGridViewAdapter extends BaseAdapter{
    private Context context;
    List<City> list_city;

    public HotCityGridViewAdapter(Context context) {
        this.context = context;
    }

    public void setListCity(List<City> list_city) {
        this.list_city = list_city;
    }

    @Override
    public int getCount() {
        // A null list and an empty list both give 0 cells.
        if(list_city != null && list_city.size() > 0)
            return list_city.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Neither item lookup is used for display: getItem returns null and getItemId returns 0
        // for every position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new TextView is made on each call and convertView is ignored.
        TextView tv = new TextView(context);
        // Views inside an AbsListView such as a GridView take AbsListView.LayoutParams, so plain
        // ViewGroup params are not used here.
        tv.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setText(list_city.get(position).getName());
        // The one-argument setTextSize is in scaled pixels, while the padding values are raw
        // pixels.
        tv.setTextSize(16);
        tv.setPadding(6, 6, 6, 6);
        tv.setTextColor(Color.parseColor("#a3a3a3"));
        return tv;
    }
}
