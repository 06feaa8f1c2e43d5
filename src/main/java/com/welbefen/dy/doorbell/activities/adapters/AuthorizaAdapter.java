/*
 * Feeds a list view with two kinds of rows: first the entries of authList, then the pending
 * applicants in authorizingList, both passed in by the HouseApprovedActivity. Rows for authorized
 * persons show name, phone and a rank label, and send delete, move-down and move-up taps back to
 * the activity. Pending rows show an application message and send approve or refuse back to the
 * activity with a code. The adapter keeps the caller's list objects rather than copies, so the
 * activity changes those lists and then notifies the adapter.
 */
package com.welbefen.dy.doorbell.activities.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.HouseApprovedActivity;
import com.welbefen.dy.doorbell.modle.Authoriza;

import java.util.List;

/**
 * 授权人列表界面
 */
public class AuthorizaAdapter extends BaseAdapter {
	private HouseApprovedActivity context;
	private LayoutInflater inflater;
	private List<Authoriza> authList;// 授权人列表
	private List<Authoriza> authorizingList;// 审核中的授权人列表

	public AuthorizaAdapter(HouseApprovedActivity context,
			List<Authoriza> authList, List<Authoriza> authorizingList) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.authList = authList;
		this.authorizingList = authorizingList;
	}

	@Override
	public int getCount() {
		// Positions run over authList first, then authorizingList; for example, 2 authorized and 1
		// pending give a count of 3, and position 2 is the pending entry.
		return authList.size() + authorizingList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position; getView reads the row data from the two lists itself.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// convertView is not reused: each call inflates a fresh row, taking the layout from which
		// list the position falls in.
		if (position < this.authList.size()) {
			final Authoriza authoriza = authList.get(position);
			view = inflater.inflate(R.layout.auth_item, null);
			final TextView authorizaNum = (TextView) view
					.findViewById(R.id.tv_authoriza_num);
			final ImageButton btnDel = (ImageButton) view
					.findViewById(R.id.btn_del);
			final ImageButton btnDown = (ImageButton) view
					.findViewById(R.id.btn_down);
			final ImageButton btnUp = (ImageButton) view
					.findViewById(R.id.btn_up);
			final TextView authorizaName = (TextView) view
					.findViewById(R.id.et_authoriza_name);
			final TextView authorizaMobile = (TextView) view
					.findViewById(R.id.et_authoriza_mobile);

			authorizaName.setText(authoriza.getName());
			authorizaMobile.setText(authoriza.getPhone());

			// The position doubles as the rank, so the first authorized person is labelled 第一授权人;
			// positions from 4 up get an empty label.
			String numStr = getAuthorizaNum(position);
			authorizaNum.setText(numStr);

			btnDel.setImageResource(R.drawable.red_delete_icon);
			// Each listener captures this row's authoriza, so a tap acts on the entry shown in
			// that row.
			btnDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.showDeleteDialog(authoriza);
				}
			});
			btnDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.downSort(authoriza);
				}
			});
			btnUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.upSort(authoriza);
				}
			});
		} else {
			// Subtracting the authorized count maps the position into the pending list; with 3
			// authorized entries, position 4 reads authorizingList index 1.
			final Authoriza authoriza = authorizingList.get(position
					- authList.size());
			view = inflater.inflate(R.layout.auth_apply_item, null);
			Button btnSure = (Button) view.findViewById(R.id.btn_sure);
			Button btnRefuse = (Button) view.findViewById(R.id.btn_refuse);
			TextView content = (TextView) view
					.findViewById(R.id.tv_authoriza_content);
			content.setText(authoriza.getName() + "(手机号码"
					+ authoriza.getPhone() + ")申请本房子的安居门卫授权，是否通过？");
			btnSure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Code 1 approves the application and code 2 refuses it; houseApplyDo in the
					// activity acts on the code.
					context.houseApplyDo(authoriza, 1);
				}
			});
			btnRefuse.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.houseApplyDo(authoriza, 2);
				}
			});
		}
		return view;
	}

	/**
	 * Maps a zero-based rank 0 to 3 to its label; any other value returns an empty string.
	 */
	private String getAuthorizaNum(int authLevel) {
		String numStr = "";
		switch (authLevel) {
		case 0:
			numStr = "第一授权人";
			break;
		case 1:
			numStr = "第二授权人";
			break;
		case 2:
			numStr = "第三授权人";
			break;
		case 3:
			numStr = "第四授权人";
			break;
		default:
			break;
		}

		return numStr;
	}
}
