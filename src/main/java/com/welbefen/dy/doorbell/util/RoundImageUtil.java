package com.welbefen.dy.doorbell.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 圆形、圆角图片
 */
public class RoundImageUtil {

    private static final float CORNER_RADIUS = 10f;

    // 以最小边为直径，从图片中心截取圆形
    public static Bitmap createCircleImage(Bitmap source, int min) {
        Bitmap target = Bitmap.createBitmap(min, min, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(min / 2f, min / 2f, min / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (source.getWidth() - min) / 2;
        int top = (source.getHeight() - min) / 2;
        canvas.drawBitmap(source, new Rect(left, top, left + min, top + min),
                new Rect(0, 0, min, min), paint);
        return target;
    }

    // 缩放到width x height并画成圆角
    public static Bitmap createRoundConerImage(Bitmap source, int width, int height) {
        Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, null, rect, paint);
        return target;
    }
}
