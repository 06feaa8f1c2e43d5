/*
 * Turns a horizontal drag into one of two callbacks. The single child is laid out partly
 * off-screen, touch moves scroll it between 0 and distance pixels, and a background image changes
 * once the drag nears the end. A press computes distance, and a release animates back to 0 through
 * the Scroller and computeScroll, with forceReset as a fallback. It then calls onPersonGuardCall
 * if the end was reached, or onTouchUp otherwise. A static isFocusing flag marks an active drag,
 * and touches are refused while LeftViewGroup reports its own focus.
 */
package com.welbefen.dy.doorbell.activities.customview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Scroller;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.FirstPageActivity;
import com.welbefen.dy.doorbell.util.DensityUtil;

public class RightViewGroup extends ViewGroup {
	private Scroller mScroller;
	private float mLastMotionX;
	public static String TAG = "RightViewGroup";
	private ImageView imgview, img;
	/**
	 * Farthest scrollX a drag may reach; recomputed on every press.
	 */
	private int distance;
	/**
	 * Static, so every instance shares it and other classes read it through isFocusing(); true
	 * from a press until the finger lifts.
	 */
	private static boolean isFocusing = false;
	/**
	 * Written by computeScroll: false while the scroller still yields offsets, true once it has
	 * none left.
	 */
	private boolean hasReset = false;
	/**
	 * True while the drag is within 100 px of distance; chooses which listener method runs on
	 * release.
	 */
	private boolean flag;
	private int between;

	private OnPersonGuardCallListener callListener;

	private FirstPageActivity activity;

	public RightViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Pixel width of the child's strip that sits left of this view's left edge (see onLayout).
		between = DensityUtil.dip2px(context, 192f);
		mScroller = new Scroller(getContext());
	}

	public RightViewGroup(Context context) {
		this(context, null, 0);
	}

	public RightViewGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setListener(OnPersonGuardCallListener callListener) {// 监听
		this.callListener = callListener;
	}

	public interface OnPersonGuardCallListener {// 接口回调 个人防护响应
		void onPersonGuardCall();

		void onTouchUp();
	}

	public static boolean isFocusing() {
		return isFocusing;
	}

	public void setActivity(Activity activity) {
		this.activity = (FirstPageActivity) activity;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		View view = getChildAt(0);
		int width = view.getMeasuredWidth();
		int height = view.getMeasuredHeight();
		view.measure(width, height);
		imgview = (ImageView) getChildAt(0).findViewById(R.id.img_right);
		img = (ImageView) getChildAt(0).findViewById(R.id.img_bg_right);
		View empty = findViewById(R.id.img_empty_right);
		// Touches on the empty view are forwarded to the activity's onTouchEvent and not consumed
		// (false), so setActivity must run before such a touch.
		empty.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				activity.onTouchEvent(event);
				return false;
			}
		});
	}

	/**
	 * If computeScroll has not yet reported the scroller finished when the finger lifts, then after
	 * 200 ms on a new thread the animation is cut short on the UI thread and the child jumps to
	 * scroll 0.
	 */
	public void forceReset() {
		Thread thread = new Thread() {
			public void run() {
				if (!hasReset) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					post(new Runnable() {
						public void run() {
							mScroller.forceFinished(true);
							scrollTo(0, 0);
						}
					});
				}
			};
		};
		thread.start();
	}

	public boolean hasReset() {
		return hasReset;
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View childView = getChildAt(0);
		// The child spans from -between to this view's right edge, so it is between px wider than
		// this view, and its left between px start hidden.
		childView.layout(-between, 0, r - l, b - t);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While LeftViewGroup reports focus, every event is refused (false) and nothing scrolls.
		if (!LeftViewGroup.isFocusing()) {
			int action = ev.getAction();
			float x = ev.getX();
			switch (action) {
			// 滑动新界面
			case MotionEvent.ACTION_MOVE: {
				flag = false;
				hasReset = false;
				// Positive when the finger moves left, e.g. last x 200, now 180 gives 20, which
				// scrolls on by at most distance - scrollX; a rightward step scrolls back only if
				// it is smaller than scrollX, so a move never takes scrollX below zero.
				int delx = (int) (mLastMotionX - x);
				mLastMotionX = x;
				if (delx < 0) {
					if (getScrollX() > 0 && Math.abs(getScrollX()) > Math.abs(delx))
						scrollBy(delx, 0);
				} else if (delx > 0) {
					int temp = distance - getScrollX();
					if (temp > 0)
						scrollBy(Math.min(temp, delx), 0);
				}
				// Example: with distance 300, the selected background and flag apply from scrollX
				// 200 on.
				if (Math.abs(getScrollX()) >= distance - 100) {
					img.setImageResource(R.drawable.bg_right);
					flag = true;
				} else if (Math.abs(getScrollX()) < distance - 100) {
					flag = false;
					img.setImageResource(R.drawable.bg_right_unselect);
				}
				break;
			}
			// 恢复原状
			case MotionEvent.ACTION_UP: {
				if (!mScroller.isFinished())
					mScroller.forceFinished(true);
				img.setImageResource(R.drawable.bg_right_unselect);
				imgview.setImageResource(R.drawable.right_btn);
				// Animates from scrollX back to 0 over twice its pixel count in ms, e.g. 150 px
				// over 300 ms; invalidate makes computeScroll step it.
				mScroller.startScroll(getScrollX(), 0, -Math.abs(getScrollX()), 0, Math.abs(getScrollX()) * 2);
				invalidate();
				forceReset();
				// callListener must have been set through setListener before the first release.
				if (flag)
					callListener.onPersonGuardCall();
				else {
					callListener.onTouchUp();
				}
				isFocusing = false;
				break;
			}
			case MotionEvent.ACTION_DOWN: {
				isFocusing = true;
				flag = false;
				int imgWidth = ((ViewGroup) getChildAt(0)).getChildAt(0).getWidth();
				int imgMoreWidth = ((ViewGroup) getChildAt(0)).getChildAt(1).getWidth();
				// The child must be a ViewGroup with at least two children; e.g. widths 300 and
				// 200 with between 192 give distance 308.
				distance = imgWidth + imgMoreWidth - between;
				mLastMotionX = x;
				imgview.setImageResource(R.drawable.right_btn);
				break;
			}
			}
			return true;
		}
		return false;
	}

	@Override
	public void computeScroll() {
		// Each step moves to the scroller's current position, which keeps hasReset false until the
		// animation ends.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			hasReset = false;
		} else {
			hasReset = true;
		}
	}

}
