// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.BaiduMap). No tiles are drawn: the map keeps
// its markers, centre and zoom, reports itself loaded on the main thread, shows an info window's
// view inside the MapView, and hands a tap near a visible marker to the marker click listener.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** How near (in pixels) a tap must come to a marker to hit it. */
    private static final int TAP_RADIUS = 48;

    final MapView view;
    final List<Marker> markers = new ArrayList<>();
    LatLng center = new LatLng(0, 0);
    float zoom = 12;
    private InfoWindow infoWindow;
    private OnMarkerClickListener markerClickListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setMapType(int type) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update.target != null) {
            center = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
    }

    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public Marker addOverlay(OverlayOptions options) {
        Marker marker = new Marker((MarkerOptions) options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
        hideInfoWindow();
    }

    public void showInfoWindow(final InfoWindow window) {
        hideInfoWindow();
        infoWindow = window;
        if (window.view.getParent() != null) {
            ((FrameLayout) window.view.getParent()).removeView(window.view);
        }
        window.view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Point p = getProjection().toScreenLocation(window.position);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = p.x - window.view.getMeasuredWidth() / 2;
        lp.topMargin = p.y - window.view.getMeasuredHeight();
        view.addView(window.view, lp);
        window.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (window.listener != null) {
                    window.listener.onInfoWindowClick();
                }
            }
        });
    }

    public void hideInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow.view);
            infoWindow = null;
        }
    }

    /** A tap on the map at view pixel (x, y): the nearest visible marker in reach is clicked. */
    boolean tap(float x, float y) {
        Marker hit = null;
        double best = TAP_RADIUS;
        Projection projection = getProjection();
        for (Marker m : markers) {
            if (!m.visible) {
                continue;
            }
            Point p = projection.toScreenLocation(m.getPosition());
            double d = Math.hypot(p.x - x, p.y - y);
            if (d <= best) {
                best = d;
                hit = m;
            }
        }
        return hit != null && markerClickListener != null && markerClickListener.onMarkerClick(hit);
    }
}
