package com.welbefen.dy.doorbell.activities.customview.wheelview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * 由 Adapter 提供子项、有一个选中项的 ViewGroup。选中项改变后（在下一次消息循环里）回调
 * OnItemSelectedListener；没有数据时回调 onNothingSelected。
 */
public abstract class TosAdapterView<T extends Adapter> extends ViewGroup {

	protected T mAdapter;
	protected int mSelectedPosition = 0;
	private int mNotifiedPosition = -1;
	private OnItemSelectedListener mOnItemSelectedListener;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// A shorter list keeps the selection inside it.
			if (mSelectedPosition >= getCount()) {
				mSelectedPosition = Math.max(getCount() - 1, 0);
			}
			mNotifiedPosition = -1;
			onDataChanged();
			selectionChanged();
		}
	};

	private final Runnable mFireSelection = new Runnable() {
		@Override
		public void run() {
			if (mOnItemSelectedListener == null || mNotifiedPosition == mSelectedPosition) {
				return;
			}
			mNotifiedPosition = mSelectedPosition;
			if (getCount() > 0) {
				mOnItemSelectedListener.onItemSelected(TosAdapterView.this, getSelectedView(), mSelectedPosition,
						mAdapter.getItemId(mSelectedPosition));
			} else {
				mOnItemSelectedListener.onNothingSelected(TosAdapterView.this);
			}
		}
	};

	public TosAdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAdapter(T adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		mObserver.onChanged();
	}

	public int getCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	public abstract View getSelectedView();

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

	/**
	 * Called when the adapter's data changes, before the selection is reported.
	 */
	protected void onDataChanged() {
	}

	/**
	 * Reports the current selection once the caller's work is done, and only if it changed.
	 */
	protected void selectionChanged() {
		removeCallbacks(mFireSelection);
		post(mFireSelection);
	}

	public interface OnItemSelectedListener {
		void onItemSelected(TosAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(TosAdapterView<?> parent);
	}
}
