/*
 * Shows the user's collected images in a grid. The grid combines built-in drawable entries,
 * flagged in SharedPreferences, with entries from the image DAO whose files sit under an
 * external-storage directory. The right title button switches between normal mode and delete mode.
 * In normal mode a tap opens ImageTextInfoActivity with the whole list and the tapped position. In
 * delete mode taps mark or unmark entries, and count tracks the marks. Confirming a deletion runs
 * MyTask, which clears the flags or updates the DAO in the background. It then reloads the list,
 * rebuilds the adapter, sends the "image_received_action" broadcast and shows the empty prompt if
 * nothing is left.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomDialog;
import com.welbefen.dy.doorbell.dao.impl.ImageTextDaoImpl;
import com.welbefen.dy.doorbell.modle.MyCollectionImage;
import com.welbefen.dy.doorbell.util.Logger;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏
 */
public class MyCollectionActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "MyCollectionActivity";
	// 图片集合
	private List<MyCollectionImage> list = new ArrayList<MyCollectionImage>();
	// Adapter容器
	private MyCollectionAdapter adapter;
	// GridView控件
	private GridView gridView;
	// 上下文
	private Context context = this;
	// 已选中待删除的图片数量
	private int count = 0;
	// 本地图片是否收藏(配置)
	private SharedPreferences preferences;

	// 状态标志，整型常量：普通状态
	private final int TAG_NORMAL = 0x11;
	// 状态标志，整型常量：删除状态
	private final int TAG_DELETE = 0x12;

	/**
	 * The directory prefix for DAO entries. Each entry's savePath is appended directly, with no
	 * separator added.
	 */
	private String imgStorePath;
	/**
	 * The singleton DAO that supplies the stored collected images and receives updates for deleted
	 * ones.
	 */
	private ImageTextDaoImpl collectionDaoImpl;

	// 默认普通状态
	private int currentTag = TAG_NORMAL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_collection);
		initTopButton(R.string.activity_my_collection, R.drawable.left_back,
				R.string.nullstr);
		imgStorePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + getResources().getString(R.string.collection_img_path);
		preferences = sysApplication.getSharedPreferences();
		collectionDaoImpl = ImageTextDaoImpl.getInstance(this);
		initView();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		// On first load the built-in entries come before the DAO rows. After a deletion, MyTask
		// loads the DAO rows first and appends the built-in entries after them.
		downLocalImg();
		list.addAll(collectionDaoImpl.selectAllCollectionImg());
		gridView = (GridView) findViewById(R.id.my_collection_gridView);
		btn_right.setBackgroundResource(R.drawable.delete_icon);
		btn_right.setOnClickListener(this);
		currentTag = TAG_NORMAL;
		adapter = new MyCollectionAdapter();
		gridView.setAdapter(adapter);
		showDialog();
	}

	/**
	 * 映射收藏本地图片
	 */
	private void downLocalImg() {
		// texts is indexed by the same i as imgIds, so the string array needs at least as many
		// items as imgIds, which holds one entry here.
		String [] texts =getResources().getStringArray(R.array.fine_img_text_arr);
		int [] imgIds = {R.drawable.fine_img_01};
		if (list == null) {
			list = new ArrayList<MyCollectionImage>();
		}
		for (int i = 0; i < imgIds.length; i++) {
			MyCollectionImage  collectionImage = new MyCollectionImage();
			collectionImage.setResourseId(imgIds[i]);
			collectionImage.setContent(texts[i]);
			// The preference key is "localImgCfg_" followed by the drawable id. Only entries whose
			// flag is true are shown, and clearing the flag hides them.
			boolean  localImgCfg = preferences.getBoolean(
					"localImgCfg_" + imgIds[i], false);
			if (localImgCfg) {
				collectionImage.setCollection(localImgCfg? 1:0);
				list.add(collectionImage);
			}
		}
	}

	/**
	 * 提示框:确定删除图片吗
	 * 
	 */
	private void showDeleteDialog() {
		customDialog = new CustomDialog(this);
		customDialog.setTitle("温馨提示");
		customDialog.setMessage("是否要删除这些图片？");
		customDialog.setPositiveButton("确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
				// The dialog is dismissed first, and the deletion then runs off the UI thread in
				// MyTask.
				MyTask task = new MyTask();
				task.execute();
			}
		});
		customDialog.setNegativeButton("取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
			}
		});
		customDialog.setCancelable(false);
		customDialog.show();
	}

	private void showDialog() {
		// With nothing collected, the only button closes the screen. This check runs both at
		// startup and after each deletion.
		if (list == null || list.size() == 0) {
			customDialog = new CustomDialog(this);
			customDialog.setTitle("温馨提示");
			customDialog.setMessage("您还没有收藏图片哦，快点去收藏几张吧!");
			customDialog.setPositiveButton("确定", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog.dismiss();
					onBackPressed();
				}
			});
			customDialog.setCancelable(false);
			customDialog.show();
		}
	}

	// onClick事件处理
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rightBtn:
			// From normal mode, the first tap enters delete mode. In delete mode, a tap with at
			// least one mark asks for confirmation, and a tap with no marks returns to normal
			// mode. notifyDataSetChanged makes getView show or hide the small buttons.
			if (currentTag == TAG_NORMAL) {
				btn_right.setBackgroundResource(R.drawable.delete_red);
				currentTag = TAG_DELETE;
				adapter.notifyDataSetChanged();
			} else if (currentTag == TAG_DELETE) {
				if (count > 0) {
					showDeleteDialog();
				} else {
					btn_right.setBackgroundResource(R.drawable.delete_icon);
					currentTag = TAG_NORMAL;
					adapter.notifyDataSetChanged();
				}
			}
			break;
		}
	}

	private class MyCollectionAdapter extends BaseAdapter {
		/**
		 * A single holder field is reused across getView calls and reassigned on each call, so it
		 * is only valid inside the call that set it.
		 */
		private ViewHolder viewHolder = null;
		private int   itemViewWidth  =0;// Item 宽度
		public MyCollectionAdapter() {
			// Half the screen width is used for both the width and the height of each cell, and it
			// is also the target size when decoding file images.
			itemViewWidth = getWindowManager().getDefaultDisplay().getWidth()/ 2 ;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public class ViewHolder {
			private ImageView img;
			private ImageButton btn;
		}
		
		/**
		 * 更新 View 内容
		 */
		private void changeView(MyCollectionImage collectionImage , int position){
			if (currentTag == TAG_DELETE) {
				// Flag 0 means unmarked. Marking sets flag -1 and collection 0 and increments
				// count, and tapping again restores 0/1 and decrements it. MyTask deletes exactly
				// the entries with flag -1.
				if (collectionImage.getFlag() == 0) {
					collectionImage.setFlag(-1);
					collectionImage.setCollection(0);
					count++;
				} else {
					collectionImage.setFlag(0);
					collectionImage.setCollection(1);
					count--;
				}
				this.notifyDataSetChanged();
			} else if (currentTag == TAG_NORMAL) {
				Intent intent = new Intent(context,
						ImageTextInfoActivity.class);
				// The whole shared list travels with the tapped position, so the detail screen
				// receives every entry, not just the one tapped.
				intent.putExtra("CollImgList", (Serializable) list);
				intent.putExtra("currentPos", position);
				context.startActivity(intent);
			}
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.my_collection_item, null);
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(itemViewWidth,
						itemViewWidth);
				convertView.setLayoutParams(param);
				viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
				viewHolder.btn = (ImageButton) convertView
						.findViewById(R.id.btn);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final MyCollectionImage collectionImage = list.get(position);
			
			// Listeners are rebound on every call, so a recycled view always acts on the item for
			// its current position.
			viewHolder.btn.setOnClickListener(new View.OnClickListener() {
				// 小按钮的点击事件
				@Override
				public void onClick(View v) {
					changeView(collectionImage, position);
				}
			});
			
			convertView.setOnClickListener(new View.OnClickListener() {
				// 大图的点击事件
				@Override
				public void onClick(View v) {
					changeView(collectionImage, position);
				}
			});
			
			if (currentTag == TAG_NORMAL) {//普通状态,没有显示删除小按钮
				viewHolder.btn.setVisibility(View.GONE);
			} else if (currentTag == TAG_DELETE) {//删除状态,显示删除小按钮
				viewHolder.btn.setVisibility(View.VISIBLE);
			}
			//对删除状态的图片显示做处理
			if (collectionImage.getFlag() == 0) {//未选中删除的图片
				viewHolder.btn.setSelected(false);
			}else{//已选中删除的图片
				viewHolder.btn.setSelected(true);
			}
			
			// A non-zero resource id means a built-in drawable. Otherwise the image is loaded from
			// a file, and a missing path, a missing file or a failed decode all show the noimg
			// placeholder.
			if (collectionImage.getResourseId() != 0) {
				viewHolder.img.setImageResource(collectionImage.getResourseId());
			} else if (null != collectionImage.getSavePath()) {
				String filePath = imgStorePath + collectionImage.getSavePath();
				File file = new File(filePath);
				if (file.exists()) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// The bounds-only pass fills outWidth and outHeight without allocating pixels,
					// so the sample size can be chosen before the real decode.
					opts.inJustDecodeBounds = true;
					BitmapFactory
							.decodeFile(
									imgStorePath
											+ collectionImage.getSavePath(),
									opts);
					opts.inSampleSize = getOptionsSampleSize(opts, itemViewWidth,
							itemViewWidth);
					opts.inJustDecodeBounds = false;
					Bitmap bmp = BitmapFactory.decodeFile(filePath, opts);
					if (null != bmp) {
						viewHolder.img.setImageBitmap(bmp);
					} else {
						viewHolder.img.setImageResource(R.drawable.noimg);
					}
				} else {
					viewHolder.img.setImageResource(R.drawable.noimg);
				}
			} else {
				viewHolder.img.setImageResource(R.drawable.noimg);
			}
			return convertView;
		}

		/**
		 * 图片压缩比例
		 * 
		 * @param options
		 * @param newWidth
		 * @param newHeight
		 * @return
		 */
		private int getOptionsSampleSize(BitmapFactory.Options options,
				int newWidth, int newHeight) {
			// The integer division happens before ceil, so each ratio rounds down. For example, a
			// 1000x700 image in a 360-pixel cell gives 1000/360 = 2 and 700/360 = 1, so the sample
			// size is 2.
			int withRatio = (int) Math.ceil(options.outWidth / newWidth);
			int heightRatio = (int) Math.ceil(options.outHeight / newHeight);
			int sampleSize = 1;
			// When the image already fits within the cell in both directions, it is decoded at
			// full size.
			if (withRatio <= 1 && heightRatio <= 1) {
				sampleSize = 1;
			} else {
				sampleSize = withRatio > heightRatio ? withRatio : heightRatio;
			}
			return sampleSize;
		}
	}

	private class MyTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			waitDialog.show();
			waitDialog.setCancelable(false);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			waitDialog.cancel();
			btn_right.setBackgroundResource(R.drawable.delete_icon);
			currentTag = TAG_NORMAL;
			// The list is rebuilt from the DAO, and the built-in entries whose flag is still true
			// are appended. A fresh adapter is then set, so removed entries disappear from the
			// grid.
			list = collectionDaoImpl.selectAllCollectionImg();
			downLocalImg();
			adapter = new MyCollectionAdapter();
			gridView.setAdapter(adapter);
			Intent msgIntent = new Intent("image_received_action");
			context.sendBroadcast(msgIntent);
			showDialog();
			// Resetting the count means the next delete mode starts with no marks counted.
			count = 0;
			// "failed" comes only from the catch in doInBackground. The success path shows no
			// toast.
			if("failed".equals(result)){
				Toast.makeText(MyCollectionActivity.this, "删除失败", 1000).show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Any exception stops the loop, but entries processed before it stay changed, and
				// "failed" is returned.
				for (MyCollectionImage  collectionImage : list) {
					// 删除
					if (collectionImage.getFlag() == -1) {
						if (collectionImage.getResourseId() != 0) {// 本地收藏图片
							// commit writes synchronously, which is acceptable here because this
							// runs on the background thread.
							preferences.edit()
									.putBoolean(
											"localImgCfg_"+ collectionImage.getResourseId(),
											false).commit();
						} else {
							collectionDaoImpl.update(collectionImage);
						}
					}
				}
				return "success";
			} catch (Exception e) {
				Logger.E(TAG, "MyTask<<Exception" + e.getMessage());
				e.printStackTrace();
				return "failed";
			}
		}
	}
}
