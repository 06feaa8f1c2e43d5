package com.welbefen.dy.doorbell.activities.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welbefen.dy.doorbell.R;

/**
 * 圆形头像：图片裁成圆形；默认样式时外加一圈边框（border_width / border_color）。
 */
public class CircleImageView extends ImageView {

	private int borderWidth;
	private int borderColor;
	private boolean useDefaultStyle = true;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularImage);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircularImage_border_width, 0);
		borderColor = a.getColor(R.styleable.CircularImage_border_color, Color.WHITE);
		a.recycle();
	}

	/**
	 * false 时只画圆形图片，不画边框。
	 */
	public void setUseDefaultStyle(boolean useDefaultStyle) {
		this.useDefaultStyle = useDefaultStyle;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int w = getWidth(), h = getHeight();
		if (drawable == null || w == 0 || h == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(c);
		float radius = Math.min(w, h) / 2f;
		int border = useDefaultStyle ? borderWidth : 0;
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		canvas.drawCircle(w / 2f, h / 2f, radius - border, paint);
		paint.setShader(null);
		if (border > 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(border);
			paint.setColor(borderColor);
			canvas.drawCircle(w / 2f, h / 2f, radius - border / 2f, paint);
		}
	}
}
