/*
 * Shows a list of collected picture-and-text items one at a time in an ImageSwitcher, with the
 * item's HTML content below it and wraparound navigation by arrow buttons or horizontal swipes.
 * Navigation sets directionFlag, switchPosition moves currentPos by it, and setTitleDetail draws
 * the item at currentPos. It takes the image from a bundled resource, a soft-reference cache, or
 * the file under imgStorePath, and offers a download when the file is missing. The share button
 * shares the current item and, for a logged-in account, reports the share so that awarded points
 * are added to the local score.
 */
package com.welbefen.dy.doorbell.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomDialog;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.modle.MyCollectionImage;
import com.welbefen.dy.doorbell.util.BaiduShareUtil;
import com.welbefen.dy.doorbell.util.LoadImageUtil;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.SignOrShareUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.baidu.frontia.api.FrontiaSocialShareListener;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏图文详情
 * 左右切换
 * 
 */
public class ImageTextInfoActivity extends BaseActivity implements View.OnClickListener, ViewSwitcher.ViewFactory{

	private static String TAG = ImageTextInfoActivity.class.getSimpleName();

	private ImageSwitcher showImage;
	private ImageView leftImgIcon,rightImgIcon;
	private TextView tv_details;

	private List<MyCollectionImage> list;
	private MyCollectionImage image;
	private String imgStorePath;
	/**
	 * Static, so the position is shared by every instance of this screen; onCreate resets it from
	 * the extra.
	 */
	private static int currentPos;

	/**
	 * 1 moves forward, -1 moves back, 0 means no navigation has happened yet; it keeps its last
	 * value between moves.
	 */
	private int directionFlag = 0;
	
	/**
	 * Pointer x positions at touch down and touch up, compared to detect a swipe.
	 */
	private float x1 = 0;
    private float x2 = 0;
    
	private static final int FLING_MIN_DISTANCE = 100;


	/**
	 * 图片缓存用的
	 */
	private static HashMap<String,SoftReference<Bitmap>> imageCache;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_text_info);
		initTopButton(R.string.activity_my_image, R.drawable.left_back, R.string.nullstr);
		btn_right.setBackgroundResource(R.drawable.share_icon);
		
		imgStorePath = Environment.getExternalStorageDirectory().getAbsolutePath() + getResources().getString(R.string.collection_img_path);

		list = (List<MyCollectionImage>) getIntent().getSerializableExtra("CollImgList");
		currentPos = getIntent().getIntExtra("currentPos", 0);
		// The position must be a valid index into the list, or get throws before anything is
		// drawn.
		image = list.get(currentPos);

		initView();
	}
	private void initView(){
		leftImgIcon = (ImageView) findViewById(R.id.imageview_left);
		rightImgIcon = (ImageView) findViewById(R.id.imageview_right);
		leftImgIcon.setOnClickListener(this);
		rightImgIcon.setOnClickListener(this);
		
		findViewById(R.id.rightBtn).setOnClickListener(this);
		
		tv_details = (TextView)findViewById(R.id.shop_detail);
		showImage = (ImageSwitcher)findViewById(R.id.imgswitcher);
		showImage.setFactory(this);
		showImage.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		showImage.setOutAnimation(AnimationUtils.loadAnimation(this,android.R.anim.fade_out));

		setTitleDetail();
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == leftImgIcon.getId()){
			directionFlag=-1;
            switchPosition();
            setTitleDetail();
		}else if(v.getId() == rightImgIcon.getId()){
			directionFlag=1;
            switchPosition();
            setTitleDetail();
		}else if (v.getId()==R.id.rightBtn) {
			if (image != null) {
				BaiduShareUtil.showShareImg(ImageTextInfoActivity.this, image, new FrontiaSocialShareListener() {
					
					@Override
					public void onSuccess() {
						// Points are requested only for a logged-in account; a cancelled share
						// does nothing.
						if(sysApplication.isAccountLogin())integralAdd(SignOrShareUtil.TYPE_SHARE_INTENT);
					}
					
					@Override
					public void onFailure(int errCode, String errMsg) {
						Logger.E(TAG, "ShareListener<<onFailure<<分享失败");
						CustomToast.showToast(ImageTextInfoActivity.this, "网络异常");
					}

					@Override
					public void onCancel() {
					}
				});
			}else{
				CustomToast.showToast(this, "暂无图文分享");
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:{
	            x1 = event.getX();
	            break;
			}
	        case MotionEvent.ACTION_UP:{
	            x2 = event.getX();
	            float disY = x1 - x2;
	            // A finger moving right by more than 100 pixels (x2 greater than x1, so disY
	            // negative) goes back one item, and moving left by more than that goes forward.
	            // For example x1 = 300, x2 = 150 gives disY = 150, so it moves forward.
	            if (disY < 0 && Math.abs(disY) > FLING_MIN_DISTANCE) {
	            	directionFlag=-1;
	                switchPosition();
		            setTitleDetail();
		            break;
	            }else if (disY > 0 && Math.abs(disY) > FLING_MIN_DISTANCE) {
	            	directionFlag=1;
	                switchPosition();
		            setTitleDetail();
	            }
	            break;
	        }
			default:
				break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * @Description:签到或分享
	 * @param type
	 */
	protected void integralAdd(int type){
		SignOrShareUtil.signOrShare(sysApplication, type, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int arg0, String response) {
				super.onSuccess(arg0, response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					// Only result 0 carries data; a positive score is shown and added to the
					// cached account score, while zero or less changes nothing.
					if(jsonObject.getInt("result")==0){
						JSONObject data = jsonObject.getJSONObject("data");
						int score = data.getInt("score");
						if(score>0){
							CustomToast.showPlusBonusToast(ImageTextInfoActivity.this, score);
							sysApplication.getAccount().setScore(sysApplication.getAccount().getScore()+score);
						}
					}else{
						CustomToast.showToast(ImageTextInfoActivity.this, jsonObject.getString("message"));
					}
				} catch (JSONException e) {
					CustomToast.showToast(ImageTextInfoActivity.this, "系统出错");
				}
			}
			
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				Logger.E(TAG,"integralAdd<<signOrShare<<JSONException<<"+arg0.getMessage());
				CustomToast.showToast(ImageTextInfoActivity.this, "网络异常");
			}
		});
	}
	
	/**
	 * @Description: 输出显示内容
	 */

	public void setTitleDetail() {

		image = list.get(currentPos);
		// The content is rendered as HTML, so tags in it format the text.
		tv_details.setText(Html.fromHtml(list.get(currentPos).getContent()));
		try{
			// A nonzero resource id means the image ships with the app and needs no file or cache.
			if(image.getResourseId() != 0){
				showImage.setImageResource(image.getResourseId());
			}else{
				if(showImage.getTag() == null){
					// The cache is static and created lazily, so decoded bitmaps outlive this
					// screen. Soft references let the system reclaim them under memory pressure,
					// after which the stale key is dropped and the file is decoded again.
					if(imageCache == null){
						imageCache = new HashMap<String,SoftReference<Bitmap>>();
					}
					if(imageCache.containsKey(image.getSavePath())){
						/**从软引用中读取图片*/
						SoftReference<Bitmap> softReference = imageCache.get(image.getSavePath());
						/**获取对应的Bitmap*/
						Bitmap bitmap = softReference.get();
						if(bitmap != null){//如果Bitmap不是NULL，则直接赋值
							showImage.setImageDrawable(new BitmapDrawable(bitmap));
							return;
						}else{//否则就把该元素删除
							/**把键值对从Map中删除*/
							imageCache.remove(image.getSavePath());
						}
					}
					// The file path is the external storage root plus the collection folder plus
					// the item's save path. A failed decode returns null, which shows the
					// placeholder and asks whether to download.
					Bitmap bm = BitmapFactory.decodeFile(imgStorePath+image.getSavePath());
					if(bm != null){
						showImage.setImageDrawable(new BitmapDrawable(bm));
						imageCache.put(image.getSavePath(), new SoftReference<Bitmap>(bm));
					}else{
						showImage.setImageResource(R.drawable.noimg);
						showLoadImageDialog(showImage,image.getImagePath(),image.getSavePath());
					}
				}
			}
		}catch (Exception e){
			Logger.E(TAG,"<<exception<<",e);
		}
	}
	

	private void showLoadImageDialog(ImageSwitcher item, String imagePath, final String fileName) {
		customDialog = new CustomDialog(ImageTextInfoActivity.this);
		customDialog.setTitle("图片下载");
		customDialog.setMessage("未检测到本地图片，是否网络下载该图片");
		customDialog.setPositiveButton("立即下载", new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				customDialog.dismiss();
				LoadImageUtil.downPicFromNetAndStore(ImageTextInfoActivity.this,null,imagePath,imgStorePath,fileName);
				// Both buttons advance in the last navigation direction; the decline button redraws
				// only after a navigation. With directionFlag still 0, the position stays put and the same item is drawn again.
				switchPosition();
				setTitleDetail();
			}
		});
		customDialog.setNegativeButton("暂不下载", new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				customDialog.dismiss();
				if(directionFlag != 0){
					switchPosition();
					setTitleDetail();
				}
			}
		});
		customDialog.show();
	}

	/**
	 * 准备切换
	 */
	public void switchPosition(){
		// Wraps at both ends: with three items, forward from 2 goes to 0 and back from 0 goes to
		// 2.
		if(directionFlag==1){
			if(++currentPos>list.size()-1) currentPos = 0;
		}else if(directionFlag==-1){
			if(--currentPos<0) currentPos = list.size()-1;
		}
	}

	@Override
	public View makeView() {
		// ImageSwitcher calls this for each of its two child views; each is a black,
		// center-cropped image filling the frame.
		ImageView i = new ImageView(this);
        i.setBackgroundColor(0xFF000000);
        i.setScaleType(ImageView.ScaleType.CENTER_CROP);
        i.setLayoutParams(new FrameLayout.LayoutParams(
        	FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        return i;
    }
}
