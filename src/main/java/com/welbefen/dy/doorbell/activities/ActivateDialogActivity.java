/*
 * Shows a five-page swipeable guide made of image slides, with a row of dot indicators. initView
 * builds every page view up front and hands them to the pager. The page-change listener stores the
 * selected index in currentPosition, and refereshView uses that index to repaint the dots. The
 * close button just performs a back press.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;

import java.util.ArrayList;
import java.util.List;

public class ActivateDialogActivity extends BaseActivity {

	@SuppressWarnings("unused")
	private final String TAG = "ActivateDialogActivity";
	private Context context;
	private List<View> views;
	private ViewPager viewPager;
	/**
	 * This field is shared by initView, which sets the starting page, the page listener, which
	 * updates it, and refereshView, which reads it to highlight the dot.
	 */
	private int currentPosition=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate_dialog);
		// 初始化控件
		try {
			context = this;
			initView();
			refereshView();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void initView() {
		// 初始化ViewPager
		views = new ArrayList<View>();
		int[] imgs = new int[] { R.drawable.activate_page1,
				R.drawable.activate_page2, R.drawable.activate_page3,
				R.drawable.activate_page4, R.drawable.activate_page5 };
		// There are only four step texts for five images. The i != imgs.length-1 check gives the
		// last page an empty caption, which also keeps texts[i] from reading past index 3.
		int[] texts = new int[] { R.string.activate_step1, R.string.activate_step2,
				R.string.activate_step3,R.string.activate_step4 };
		LayoutInflater inflater = LayoutInflater.from(context);
		for (int i = 0; i < imgs.length; i++) {
			View view = inflater.inflate(R.layout.activate_item, null);
			ImageView image = (ImageView) view.findViewById(R.id.activate_page);
			image.setImageResource(imgs[i]);
			TextView textView = (TextView) view.findViewById(R.id.activtae_textView);
			if(i!=imgs.length-1){
				textView.setText(texts[i]);
			}else{
				textView.setText("");
			}
			views.add(view);
		}

		viewPager = (ViewPager) findViewById(R.id.activite_viewpager);
		LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) viewPager.getLayoutParams();
		// The pager height is fixed at one third of the display height, which overrides whatever
		// height the layout gives it.
		lp.height=getWindowManager().getDefaultDisplay().getHeight()/3;
		viewPager.setLayoutParams(lp);
		viewPager.setAdapter(new MyViewPageAdapter());
		viewPager.setOnPageChangeListener(new MyViewpageChangeListener());
		viewPager.setCurrentItem(currentPosition);
		findViewById(R.id.activate_delete).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * The adapter serves the prebuilt views list and creates nothing. A page is added to the pager
	 * when it is instantiated and removed when it is destroyed, and the view itself serves as the
	 * key object.
	 */
	class MyViewPageAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position), 0);
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// This is an identity check, which works because instantiateItem returns the same View
			// object it added.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}
	class MyViewpageChangeListener implements OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			currentPosition=position;
			refereshView();
		}
	}
	private void refereshView(){
		// There are five dot IDs, one per image page. Adding a page needs a matching dot, or the
		// extra page gets no indicator.
		int[] imgsDotId = new int[] { R.id.img_dot_1,
				R.id.img_dot_2, R.id.img_dot_3,
				R.id.img_dot_4, R.id.img_dot_5};
		for (int i = 0; i < imgsDotId.length; i++) {
			if(currentPosition==i){
				((ImageView)findViewById(imgsDotId[i])).setImageResource(R.drawable.blue_dot);
			}else{
				((ImageView)findViewById(imgsDotId[i])).setImageResource(R.drawable.gray_dot);
			}
		}
	}
}
