// Stand-in for the Baidu Frontia SDK (com.baidu.frontia.api.FrontiaSocialShare). There are no
// social media clients here: show() opens no panel and reports the share as done (onSuccess) on
// the main thread.
package com.baidu.frontia.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class FrontiaSocialShare {
    public enum FrontiaTheme {
        DARK, LIGHT
    }

    public void setContext(Context context) {
    }

    public void setClientId(String mediaType, String clientId) {
    }

    public void setClientName(String mediaType, String clientName) {
    }

    public void show(View view, FrontiaSocialShareContent content, FrontiaTheme theme,
                     final FrontiaSocialShareListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
    }
}
