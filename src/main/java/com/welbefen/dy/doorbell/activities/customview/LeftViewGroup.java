/*
 * ViewGroup that works a horizontal drag-to-trigger control. Its single child is laid out starting
 * 97 dp to the left of the view, and dragging right pulls it into view. Once the drag comes within
 * 100 px of that full distance, the flag is set and the background image changes. On release the
 * view animates back to 0 and then calls onSosCall if the flag is set, or onTouchUp if not. The
 * static isFocusing flag, checked against RightViewGroup's, keeps a drag from being handled while
 * the right-hand group is active, and forceReset snaps the view back if the animation lags.
 */
package com.welbefen.dy.doorbell.activities.customview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.FirstPageActivity;
import com.welbefen.dy.doorbell.util.DensityUtil;

public class LeftViewGroup extends ViewGroup {

	private String TAG = "LeftViewGroup";
	private Scroller mScroller;
	private float mLastMotionX;
	private int distance;
	private ImageView img;
	private boolean flag;
	private FirstPageActivity activity;
	/**
	 * Static, so it is shared by all instances and readable by other classes through isFocusing().
	 */
	private static boolean isFocusing = false;
	private ImageView imgview;
	private OnSosCallListener callListener;

	public LeftViewGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public void setListener(OnSosCallListener callListener){
		this.callListener = callListener;
	}

	public LeftViewGroup(Context context) {
		this(context, null);
	}
	
	public void setActivity(Activity activity) {
		this.activity = (FirstPageActivity) activity;
	}

	public static boolean isFocusing() {
		return isFocusing;
	}

	public LeftViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// 97 dp in pixels; it is both the menu's offset to the left and the full drag range.
		distance = DensityUtil.dip2px(context, 97.0F);
		mScroller = new Scroller(getContext());
	}
	
	/**
	 * computeScroll sets this to true once the scroller is idle; a move or any frame still in
	 * progress sets it back to false.
	 */
	private boolean hasReset = false;
	
	/**
	 * Fallback. If computeScroll has not reported the scroller finished when the finger lifts, the
	 * animation is stopped after 200ms and the view snaps to 0. The wait runs on a background
	 * thread and the snap on the UI thread.
	 */
	private void forceReset() {
		Thread action = new Thread() {
			@Override
			public void run() {
				// hasReset is checked only before the sleep, so the snap still runs if the
				// animation ends during the wait.
				if (!hasReset) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					post(new Runnable() {
						@Override
						public void run() {
							mScroller.forceFinished(true);
							scrollTo(0, 0);
						}
					});
				}
			};
		};
		action.start();
	}
	
	private boolean hasReset() {
		return this.hasReset;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		//view尺寸
		LinearLayout menuView = (LinearLayout) getChildAt(0);
		menuView.measure(menuView.getMeasuredWidth(), menuView.getMeasuredHeight());
		
		imgview = (ImageView) getChildAt(0).findViewById(R.id.img_left);
		img = (ImageView) getChildAt(0).findViewById(R.id.img_bg_left);
		
		// The listener is set again on every measure pass and sends touches to the activity, so
		// setActivity must be called before the first touch. Returning false lets the touch carry
		// on to the rest of the view.
		findViewById(R.id.img_empty_left).setOnTouchListener(
				new OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						activity.onTouchEvent(event);
						return false;
					}
				});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View menuView = getChildAt(0);
		// The child spans from -distance to the view's width, so its left part starts hidden.
		menuView.layout(-distance, 0, r - l, b - t);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		// Ignores every touch while the right-hand group holds focus.
		if (RightViewGroup.isFocusing()) {
			return false;
		}
		

		int action = ev.getAction();
		float x = ev.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:{
			
			isFocusing = true;
			flag = false;
			imgview.setImageResource(R.drawable.left_btn);
			mLastMotionX = x;

		}
			break;
		case MotionEvent.ACTION_UP:{

			if (!mScroller.isFinished()){
				mScroller.forceFinished(true);
			}
			img.setImageResource(R.drawable.bg_left_unselect);
			imgview.setImageResource(R.drawable.left_btn);
			// Scrolls from the current X by its absolute value over twice as many ms. A scrollX of
			// -200 returns to 0 over 400 ms.
			mScroller.startScroll(getScrollX(), 0, Math.abs(getScrollX()), 0,
					Math.abs(getScrollX()) * 2);
			invalidate();
			forceReset();
			if (flag) {
				// The listener must be set before the first release, because it is called here
				// without a check.
				callListener.onSosCall();				
			} else {
				callListener.onTouchUp();				
			}
			
			isFocusing = false;
		}

			break;
		case MotionEvent.ACTION_MOVE:

		{
			int deltaX;
			flag = false;
			hasReset = false;
			// Moving the finger right gives a negative delta, which scrolls the content right.
			deltaX = (int) (mLastMotionX - x);

			mLastMotionX = x;

			if (deltaX < 0) {
				// A step that would pass -distance is skipped whole, not clamped. With a distance
				// of 291, a scrollX of -280 and a delta of -20, the result would be -300, so no
				// scroll happens.
				if (getScrollX() + deltaX >= -distance) {
					scrollBy(deltaX, 0);
				}
			} else if (deltaX > 0) {
				// Leftward moves are limited to how far the last child's right edge extends past
				// the view's width.
				int availableToScroll = this.getChildAt(
						this.getChildCount() - 1).getRight() - getScrollX();
				availableToScroll -= this.getWidth();
				if (availableToScroll > 0) {
					scrollBy(Math.min(availableToScroll, deltaX), 0);
				}
			}

			// With a distance of 291, the flag is set once |scrollX| reaches 191.
			if (Math.abs(getScrollX()) >= distance - 100) {
				flag = true;
				img.setImageResource(R.drawable.bg_left);
			}
			if (Math.abs(getScrollX()) < distance - 100) {
				flag = false;
				img.setImageResource(R.drawable.bg_left_unselect);
			}
		}
		
			break;

		default:
			break;
		}

		return true;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// Each frame copies the scroller's X position while the snap-back animation runs.
			scrollTo(mScroller.getCurrX(), 0);
			hasReset = false;
		} else {
			hasReset = true;
		}
	}
	
	
	public interface OnSosCallListener{
		public void onSosCall();
		public void onTouchUp();
	}

}
