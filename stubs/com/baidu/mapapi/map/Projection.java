// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.Projection): map coordinates to view pixels
// and back, a flat projection around the map centre (256 px per 360 degrees at zoom 0).
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {
    private final BaiduMap map;

    Projection(BaiduMap map) {
        this.map = map;
    }

    private double scale() {
        return 256 * Math.pow(2, map.zoom) / 360;
    }

    public Point toScreenLocation(LatLng latLng) {
        double s = scale();
        return new Point((int) Math.round(map.view.getWidth() / 2.0 + (latLng.longitude - map.center.longitude) * s),
                (int) Math.round(map.view.getHeight() / 2.0 - (latLng.latitude - map.center.latitude) * s));
    }

    public LatLng fromScreenLocation(Point point) {
        double s = scale();
        return new LatLng(map.center.latitude - (point.y - map.view.getHeight() / 2.0) / s,
                map.center.longitude + (point.x - map.view.getWidth() / 2.0) / s);
    }
}
