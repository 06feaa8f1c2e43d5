// Stand-in for the Baidu Frontia SDK (com.baidu.frontia.Frontia): entry point of the social share.
package com.baidu.frontia;

import android.content.Context;

import com.baidu.frontia.api.FrontiaSocialShare;

public class Frontia {
    private static final FrontiaSocialShare socialShare = new FrontiaSocialShare();

    public static boolean init(Context context, String apiKey) {
        return true;
    }

    public static FrontiaSocialShare getSocialShare() {
        return socialShare;
    }
}
