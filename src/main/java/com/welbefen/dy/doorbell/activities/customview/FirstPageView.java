/*
 * LinearLayout that slides its content vertically by the height of the ly_bottom view inside its
 * first child. It animates over 200 ms with an accelerating Scroller driven by computeScroll.
 * scrollDown moves the content down out of place, scrollUp returns it, and isShow records which of
 * the two was last requested.
 */
package com.welbefen.dy.doorbell.activities.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.welbefen.dy.doorbell.R;

public class FirstPageView extends LinearLayout {
	private View ly_bottom;
	/**
	 * Recomputed on every measure pass, so it follows ly_bottom's current height.
	 */
	private int distance;
	private Scroller mScroller;
	private boolean mLocked = false;
	private boolean isShow;// 是否显示，默认显示

	public FirstPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context, new AccelerateInterpolator());
		isShow = true;
	}

	@Override
	public void computeScroll() {
		// 先判断mScroller滚动是否完成
		if (mScroller.computeScrollOffset()) {
			// 这里调用View的scrollTo()完成实际的滚动
			scrollTo(0, mScroller.getCurrY());

			// 必须调用该方法，否则不一定能看到滚动效果
			postInvalidate();
		} else {
			mLocked = false;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The first child must contain a view with id ly_bottom; otherwise the next line throws.
		ly_bottom = getChildAt(0).findViewById(R.id.ly_bottom);
		// Uses getMeasuredHeight, which is set once the children have been measured above.
		distance = ly_bottom.getMeasuredHeight();
	}

	/**
	 * Lets callers wait until the current slide has ended before starting another.
	 */
	public boolean isScrollFinished() {
		return mScroller.isFinished();
	}

	public void scrollDown() {
		if (!mLocked) {
			isShow = false;
			// Starts at scrollY 0 and moves by -distance. With a distance of 120, scrollY ends at
			// -120 and the content is drawn 120 px lower.
			mScroller.startScroll(0, 0, 0, -distance, 200);// 200毫秒向下移动

			postInvalidate();
		}
	}

	public void scrollUp() {
		if (!mLocked) {
			isShow = true;
			// Always starts from -distance, so calling it while already shown first jumps the
			// content down and then animates it back to 0.
			mScroller.startScroll(0, -distance, 0, distance, 200);// 200毫秒向上移动

			postInvalidate();
		}

	}

	public boolean isShow() {
		return isShow;
	}
}
