package com.welbefen.dy.doorbell.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * 图片读取与缩放
 */
public class BitmapUtil {

    // 分享缩略图的最大边长
    private static final int ZOOM_MAX_SIDE = 150;

    // 以省内存的方式读取资源图片
    public static Bitmap ReadBitmapById(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        InputStream is = context.getResources().openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(is, null, opt);
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    // 等比缩小到最大边长不超过ZOOM_MAX_SIDE
    public static Bitmap zoomBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int max = Math.max(w, h);
        if (max <= ZOOM_MAX_SIDE) {
            return bitmap;
        }
        float scale = (float) ZOOM_MAX_SIDE / max;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)),
                Math.max(1, Math.round(h * scale)), true);
    }
}
