package com.welbefen.dy.doorbell.activities.customview.pullreflash;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;

/**
 * 下拉刷新的容器：上面是刷新头，下面是可刷新的 View。内容在顶端时向下拖过刷新头的高度再松手，
 * 回调 onPullDownToRefresh，直到 onPullDownRefreshComplete 收起刷新头。
 * setPullLoadEnabled(true) 时，在底端继续上拉会回调 onPullUpToRefresh。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** The pull distance is this many times the finger's travel. */
	private static final float FRICTION = 0.5f;

	protected static final int STATE_RESET = 0;
	protected static final int STATE_PULL_TO_REFRESH = 1;
	protected static final int STATE_RELEASE_TO_REFRESH = 2;
	protected static final int STATE_REFRESHING = 3;
	protected static final int STATE_NO_MORE_DATA = 4;

	protected OnRefreshListener<T> mRefreshListener;
	private final T mRefreshableView;
	private final FrameLayout mHeaderBox;
	private final LoadingLayout mHeader;
	private final TextView mHeaderTime;
	private final int mHeaderHeight;
	private boolean mPullLoadEnabled = false;
	private boolean mScrollLoadEnabled = false;
	private boolean mPullingDown;
	private float mDownY;
	private final int mTouchSlop;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		View header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mHeader = new LoadingLayout(header, R.id.pull_to_refresh_header_hint_textview,
				R.id.pull_to_refresh_header_progressbar, R.string.pull_to_refresh_header_hint_normal, R.string.pull_to_refresh_header_hint_ready);
		mHeaderTime = (TextView) header.findViewById(R.id.pull_to_refresh_header_time);
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = header.getMeasuredHeight();
		// The box grows as the user pulls and shows the bottom of the header.
		mHeaderBox = new FrameLayout(context);
		mHeaderBox.addView(header, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight,
				Gravity.BOTTOM));
		addView(mHeaderBox, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	/** Shows the load-more footer loading and calls onPullUpToRefresh. */
	protected abstract void startLoading();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		mRefreshListener = refreshListener;
	}

	public void setPullLoadEnabled(boolean pullLoadEnabled) {
		mPullLoadEnabled = pullLoadEnabled;
	}

	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		mScrollLoadEnabled = scrollLoadEnabled;
	}

	public boolean isScrollLoadEnabled() {
		return mScrollLoadEnabled;
	}

	public boolean isPullRefreshing() {
		return mHeader.state == STATE_REFRESHING;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mHeaderTime.setText(label);
	}

	public void onPullDownRefreshComplete() {
		mHeader.setState(STATE_RESET);
		setHeaderHeight(0);
	}

	public abstract void onPullUpRefreshComplete();

	public abstract void setHasMoreData(boolean hasMoreData);

	private void setHeaderHeight(int height) {
		mHeaderBox.getLayoutParams().height = height;
		mHeaderBox.requestLayout();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = event.getY();
			mPullingDown = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			float dy = event.getY() - mDownY;
			if (dy > mTouchSlop && !isPullRefreshing() && isReadyForPullDown()) {
				mPullingDown = true;
			} else if (-dy > mTouchSlop && mPullLoadEnabled && isReadyForPullUp()) {
				startLoading();
			}
		}
		return mPullingDown;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mPullingDown) {
			return false;
		}
		int height = Math.max(0, (int) ((event.getY() - mDownY) * FRICTION));
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			setHeaderHeight(height);
			mHeader.setState(height > mHeaderHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPullingDown = false;
			if (mHeader.state == STATE_RELEASE_TO_REFRESH) {
				setHeaderHeight(mHeaderHeight);
				mHeader.setState(STATE_REFRESHING);
				if (mRefreshListener != null) {
					mRefreshListener.onPullDownToRefresh(this);
				}
			} else {
				onPullDownRefreshComplete();
			}
			break;
		}
		return true;
	}

	/**
	 * The header or footer: a hint text and a progress bar shown while loading.
	 */
	protected static class LoadingLayout {
		final View root;
		final TextView hint;
		final View progress;
		final int normalHint, readyHint;
		int state = -1;

		LoadingLayout(View root, int hintId, int progressId, int normalHint, int readyHint) {
			this.root = root;
			hint = (TextView) root.findViewById(hintId);
			progress = root.findViewById(progressId);
			this.normalHint = normalHint;
			this.readyHint = readyHint;
			setState(STATE_RESET);
		}

		void setState(int state) {
			if (this.state == state) {
				return;
			}
			this.state = state;
			progress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
			switch (state) {
			case STATE_RELEASE_TO_REFRESH:
				hint.setText(readyHint);
				break;
			case STATE_REFRESHING:
				hint.setText(R.string.pull_to_refresh_header_hint_loading);
				break;
			case STATE_NO_MORE_DATA:
				hint.setText(R.string.pull_to_refresh_no_more_data);
				break;
			default:
				hint.setText(normalHint);
				break;
			}
		}
	}
}
