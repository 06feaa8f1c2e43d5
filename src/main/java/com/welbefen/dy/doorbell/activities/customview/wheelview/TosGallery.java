package com.welbefen.dy.doorbell.activities.customview.wheelview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

import com.welbefen.dy.doorbell.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚动的画廊：选中项居中，上下各显示若干项；拖动、甩动后停在最近的一项并报告选中。
 * setScrollCycle(true) 时首尾相接循环滚动。
 */
public class TosGallery extends TosAdapterView<SpinnerAdapter> {

	/** Rows shown when the height is not fixed by the layout. */
	private static final int DEFAULT_VISIBLE_ITEMS = 5;

	private int mSpacing;
	private int mAnimationDuration = 400;
	private float mUnselectedAlpha = 1.0f;
	private boolean mScrollCycle;
	private boolean mCallbackDuringFling = true;

	private int mItemHeight;
	/** How far the rows are dragged down from the resting place of the selected row, in pixels. */
	private int mOffset;
	/** What the scroller's y is ahead of mOffset after a selection reported during a fling. */
	private int mScrollShift;
	private int mLastY, mDownY;
	private long mLastMoveTime;
	private boolean mDragging;
	private final int mTouchSlop;
	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private View mSelectedView;
	private final List<View> mRecycled = new ArrayList<View>();

	public TosGallery(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.galleryStyle);
	}

	public TosGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Gallery, defStyle, 0);
		mAnimationDuration = a.getInt(R.styleable.Gallery_animationDuration, mAnimationDuration);
		mSpacing = a.getDimensionPixelOffset(R.styleable.Gallery_spacing, 0);
		mUnselectedAlpha = a.getFloat(R.styleable.Gallery_unselectedAlpha, mUnselectedAlpha);
		a.recycle();
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	public void setScrollCycle(boolean scrollCycle) {
		mScrollCycle = scrollCycle;
		requestLayout();
	}

	public void setCallbackDuringFling(boolean callbackDuringFling) {
		mCallbackDuringFling = callbackDuringFling;
	}

	public void setUnselectedAlpha(float unselectedAlpha) {
		mUnselectedAlpha = unselectedAlpha;
		requestLayout();
	}

	/**
	 * Jumps to a row; like the platform spinners, the rows are not animated there.
	 */
	public void setSelection(int position, boolean animate) {
		if (position < 0 || position >= getCount()) {
			return;
		}
		mScroller.forceFinished(true);
		mSelectedPosition = position;
		mOffset = 0;
		requestLayout();
		selectionChanged();
	}

	@Override
	public View getSelectedView() {
		return mSelectedView;
	}

	@Override
	protected void onDataChanged() {
		mScroller.forceFinished(true);
		mOffset = 0;
		mItemHeight = 0;
		requestLayout();
	}

	/**
	 * Called for every row laid out, after the adapter has bound it.
	 */
	protected void onRowLaidOut(View child, boolean selected) {
		child.setAlpha(selected ? 1.0f : mUnselectedAlpha);
	}

	private int step() {
		return mItemHeight + mSpacing;
	}

	private void measureItemHeight(int widthMeasureSpec) {
		if (mItemHeight > 0 || getCount() == 0) {
			return;
		}
		View child = mAdapter.getView(0, null, this);
		measureRow(child, widthMeasureSpec);
		mItemHeight = child.getMeasuredHeight();
		mRecycled.add(child);
	}

	private void measureRow(View child, int widthMeasureSpec) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		int height = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int width = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
		child.measure(width, height);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureItemHeight(widthMeasureSpec);
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int wanted = DEFAULT_VISIBLE_ITEMS * step() + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutRows();
	}

	/**
	 * Lays out the rows that show at the current offset, the selected one in the middle.
	 */
	private void layoutRows() {
		for (int i = 0; i < getChildCount(); i++) {
			mRecycled.add(getChildAt(i));
		}
		removeAllViewsInLayout();
		mSelectedView = null;
		int count = getCount();
		if (count == 0 || step() <= 0) {
			invalidate();
			return;
		}
		int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
		int centerTop = (getHeight() - mItemHeight) / 2;
		int centerRow = Math.round(mOffset / (float) step());
		int half = getHeight() / step() / 2 + 2;
		for (int k = -half - centerRow; k <= half - centerRow; k++) {
			int position = mSelectedPosition + k;
			if (mScrollCycle) {
				position = ((position % count) + count) % count;
			} else if (position < 0 || position >= count) {
				continue;
			}
			View convert = mRecycled.isEmpty() ? null : mRecycled.remove(mRecycled.size() - 1);
			View child = mAdapter.getView(position, convert, this);
			if (child.getLayoutParams() == null) {
				child.setLayoutParams(generateDefaultLayoutParams());
			}
			addViewInLayout(child, -1, child.getLayoutParams(), true);
			boolean selected = k == -centerRow;
			if (selected) {
				mSelectedView = child;
			}
			// Styled before it is measured, so the row needs no second layout pass.
			onRowLaidOut(child, selected);
			measureRow(child, widthSpec);
			int top = centerTop + k * step() + mOffset;
			child.layout(0, top, getWidth(), top + mItemHeight);
		}
		invalidate();
	}

	/**
	 * Keeps a non-cyclic wheel from being dragged past its first or last row.
	 */
	private int clampOffset(int offset) {
		if (mScrollCycle) {
			return offset;
		}
		int max = mSelectedPosition * step();
		int min = -(getCount() - 1 - mSelectedPosition) * step();
		return Math.max(min, Math.min(max, offset));
	}

	private int rowAtOffset(int offset) {
		int position = mSelectedPosition - Math.round(offset / (float) step());
		int count = getCount();
		return ((position % count) + count) % count;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getCount() == 0 || step() <= 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mDownY = mLastY = y;
			mDragging = false;
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(y - mDownY) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				mOffset = clampOffset(mOffset + y - mLastY);
				mLastY = y;
				mLastMoveTime = event.getEventTime();
				layoutRows();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int target;
			if (mDragging) {
				mVelocityTracker.computeCurrentVelocity(1000);
				// A fling travels on for about a sixth of a second at the release speed; a finger
				// that rested before lifting does not fling.
				boolean rested = event.getEventTime() - mLastMoveTime > 100;
				target = mOffset + (rested ? 0 : (int) (mVelocityTracker.getYVelocity() / 6));
			} else {
				// A tap moves the tapped row to the middle.
				target = mOffset + (getHeight() / 2 - y);
			}
			target = clampOffset(Math.round(target / (float) step()) * step());
			mScrollShift = 0;
			mScroller.startScroll(0, mOffset, 0, target - mOffset, mAnimationDuration);
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			removeCallbacks(mScrollStep);
			postOnAnimation(mScrollStep);
			break;
		}
		return true;
	}

	/**
	 * Moves the rows one animation frame along the scroller until it stops on a row.
	 */
	private final Runnable mScrollStep = new Runnable() {
		@Override
		public void run() {
			if (!mScroller.computeScrollOffset() || getCount() == 0) {
				return;
			}
			int before = rowAtOffset(mOffset);
			mOffset = mScroller.getCurrY() - mScrollShift;
			if (mScroller.isFinished()) {
				mSelectedPosition = rowAtOffset(mOffset);
				mOffset = 0;
				layoutRows();
				selectionChanged();
				return;
			}
			if (mCallbackDuringFling && before != rowAtOffset(mOffset)) {
				// The row now in the middle becomes the selection; the offset is counted from it.
				int shift = (mSelectedPosition - rowAtOffset(mOffset)) * step();
				mSelectedPosition = rowAtOffset(mOffset);
				mOffset -= shift;
				mScrollShift += shift;
				selectionChanged();
			}
			layoutRows();
			postOnAnimation(this);
		}
	};

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Rows give their height with these params.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
