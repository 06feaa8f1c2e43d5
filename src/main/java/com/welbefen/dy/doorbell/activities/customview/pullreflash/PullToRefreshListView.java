package com.welbefen.dy.doorbell.activities.customview.pullreflash;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

import com.welbefen.dy.doorbell.R;

/**
 * 下拉刷新的 ListView。setScrollLoadEnabled(true) 时列表底部加一个“加载更多”的脚，
 * 用户滚到底部且还有数据时回调 onPullUpToRefresh，直到 onPullUpRefreshComplete。
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {

	private LoadingLayout mFooter;
	private boolean mHasMoreData = true;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		listView.setOnScrollListener(this);
		View footer = LayoutInflater.from(context).inflate(R.layout.pull_to_load_footer, listView, false);
		mFooter = new LoadingLayout(footer, R.id.pull_to_load_footer_hint_textview,
				R.id.pull_to_load_footer_progressbar, R.string.pull_to_refresh_header_hint_normal2,
				R.string.pull_to_refresh_footer_hint_ready);
		return listView;
	}

	@Override
	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		if (scrollLoadEnabled != isScrollLoadEnabled()) {
			if (scrollLoadEnabled) {
				getRefreshableView().addFooterView(mFooter.root, null, false);
			} else {
				getRefreshableView().removeFooterView(mFooter.root);
			}
		}
		super.setScrollLoadEnabled(scrollLoadEnabled);
	}

	@Override
	public void setHasMoreData(boolean hasMoreData) {
		mHasMoreData = hasMoreData;
		mFooter.setState(hasMoreData ? STATE_RESET : STATE_NO_MORE_DATA);
	}

	@Override
	public void onPullUpRefreshComplete() {
		mFooter.setState(mHasMoreData ? STATE_RESET : STATE_NO_MORE_DATA);
	}

	@Override
	protected void startLoading() {
		if (!mHasMoreData || mFooter.state == STATE_REFRESHING || isPullRefreshing()) {
			return;
		}
		mFooter.setState(STATE_REFRESHING);
		if (mRefreshListener != null) {
			mRefreshListener.onPullUpToRefresh(this);
		}
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView listView = getRefreshableView();
		Adapter adapter = listView.getAdapter();
		if (adapter == null || adapter.isEmpty() || listView.getChildCount() == 0) {
			return true;
		}
		return listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView listView = getRefreshableView();
		Adapter adapter = listView.getAdapter();
		if (adapter == null || adapter.isEmpty() || listView.getChildCount() == 0) {
			return true;
		}
		View last = listView.getChildAt(listView.getChildCount() - 1);
		return listView.getLastVisiblePosition() >= adapter.getCount() - 1 && last.getBottom() <= listView.getHeight();
	}

	/**
	 * Loads more only when the user has scrolled, so a short list does not load on its own.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (isScrollLoadEnabled() && scrollState != SCROLL_STATE_TOUCH_SCROLL
				&& view.getLastVisiblePosition() >= view.getCount() - 1) {
			startLoading();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
