package com.welbefen.dy.doorbell.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welbefen.dy.doorbell.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 首次运行的引导页：两张引导图，最后一页可去登录、注册或不登录直接进入首页。
 */
public class GuideActivity extends BaseActivity implements View.OnClickListener {

	private List<View> views = new ArrayList<View>();
	private LinearLayout dotLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		initView();
	}

	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(this);
		int[] imgs = new int[] { R.drawable.guide_icon_01, R.drawable.guide_icon_02 };
		for (int img : imgs) {
			View view = inflater.inflate(R.layout.guide_item, null);
			((ImageView) view.findViewById(R.id.guide_img)).setImageResource(img);
			views.add(view);
		}
		View lastView = inflater.inflate(R.layout.guide_view, null);
		lastView.findViewById(R.id.guide_btn_login).setOnClickListener(this);
		lastView.findViewById(R.id.guide_btn_register).setOnClickListener(this);
		lastView.findViewById(R.id.guide_tv_unlogin).setOnClickListener(this);
		views.add(lastView);

		dotLayout = (LinearLayout) findViewById(R.id.dot_layout);
		for (int i = 0; i < views.size(); i++) {
			ImageView dot = new ImageView(this);
			dot.setPadding(6, 0, 6, 0);
			dotLayout.addView(dot);
		}
		refreshDot(0);

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new GuidePagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				refreshDot(position);
			}
		});
	}

	private void refreshDot(int position) {
		for (int i = 0; i < dotLayout.getChildCount(); i++) {
			((ImageView) dotLayout.getChildAt(i)).setImageResource(i == position
					? R.drawable.gudie_dot_selected : R.drawable.gudie_dot_normal);
		}
	}

	@Override
	public void onClick(View v) {
		// 离开引导页即不再是首次运行
		setIsFirstRuning(false);
		switch (v.getId()) {
		case R.id.guide_btn_login:
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			break;
		case R.id.guide_btn_register:
			// 注册成功后由RegisterActivity关闭引导页
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		case R.id.guide_tv_unlogin:
			startActivity(new Intent(this, FirstPageActivity.class));
			finish();
			break;
		}
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}
	}
}
