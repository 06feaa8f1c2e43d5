// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.Marker): a marker on the stand-in map.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class Marker {
    final MarkerOptions options;
    private Bundle extraInfo;
    boolean visible = true;

    Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
