/*
 * Shows the Frontia social share panel for either a collected image or the app itself. Both show
 * methods get a configured FrontiaSocialShare from initShare and fill a FrontiaSocialShareContent
 * with a title from resources, body text and the download link from SysApplication's URL table.
 * They then anchor the panel on the activity's decor view and pass results to the caller's
 * listener. initShare runs Frontia.init on every call before registering client ids and return
 * names for five share targets.
 */
package com.welbefen.dy.doorbell.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.modle.MyCollectionImage;
import com.baidu.frontia.Frontia;
import com.baidu.frontia.api.FrontiaAuthorization;
import com.baidu.frontia.api.FrontiaSocialShare;
import com.baidu.frontia.api.FrontiaSocialShareContent;
import com.baidu.frontia.api.FrontiaSocialShareListener;

public class BaiduShareUtil {

	/**
	 * 图片分享
	 * 
	 * @param context
	 * @param image
	 * @param mShareListener
	 */
	public static void showShareImg(Activity context, MyCollectionImage image,
			FrontiaSocialShareListener mShareListener) {
		SysApplication application = (SysApplication) context.getApplication();
		// 获取分享组件
		FrontiaSocialShare mSocialShare = initShare(context);
		// 构造分享的内容
		FrontiaSocialShareContent mImageContent = new FrontiaSocialShareContent();
		// 内容标题
		mImageContent.setTitle(context.getString(R.string.more_ajb));
		// 内容
		mImageContent.setContent(image.getContent());
		// 图片的路径(远程或者本地路径)
		if (image.getImagePath() != null) {
			// A non-null image path wins and is passed as a URI. Only when it is null is the
			// resource id tried, and an id of 0 leaves the content with no image at all.
			mImageContent.setImageUri(Uri.parse(image.getImagePath()));
		} else if (image.getResourseId() != 0) {
			// Resource images are decoded and passed through BitmapUtil.zoomBitmap, then attached
			// as bitmap data rather than as a URI.
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), image.getResourseId());
			bitmap = BitmapUtil.zoomBitmap(bitmap);
			mImageContent.setImageData(bitmap);
		}
		// 分享链接
		mImageContent.setLinkUrl(application.getUrlCommand().SHARE_LOAD_APP);
		// 分享显示,黑色主题
		mSocialShare.show(context.getWindow().getDecorView(), mImageContent,
				FrontiaSocialShare.FrontiaTheme.DARK, mShareListener);
	}
	
	/**
	 * 分享应用
	 * @param activity
	 * @param mShareListener
	 */
	public static void showShareApp(Activity activity, FrontiaSocialShareListener mShareListener) {
		SysApplication application = (SysApplication) activity.getApplication();
		// 获取分享组件
		FrontiaSocialShare mSocialShare = initShare(activity);
		// 构造分享的内容
		FrontiaSocialShareContent mImageContent = new FrontiaSocialShareContent();
		// 内容标题
		mImageContent.setTitle(activity.getString(R.string.more_ajb));
		// 内容
		mImageContent.setContent(activity.getString(R.string.share_app_content));
		// 分享链接
		mImageContent.setLinkUrl(application.getUrlCommand().SHARE_LOAD_APP);
		// 分享显示,浅色主题
		mSocialShare.show(activity.getWindow().getDecorView(),mImageContent, 
				FrontiaSocialShare.FrontiaTheme.LIGHT,
				mShareListener);
	}

	/**
	 * 初始化分享组件
	 * 
	 * @param context
	 * @return FrontiaSocialShare
	 */
	public static FrontiaSocialShare initShare(Activity context) {
		// 初始化分享组件
		Frontia.init(context, Conf.APIKEY);
		// 获取分享组件
		final FrontiaSocialShare mSocialShare = Frontia.getSocialShare();
		// Binds the share component to the calling activity on each call.
		mSocialShare.setContext(context);

		// 设置微博分享配置
		mSocialShare.setClientId(FrontiaAuthorization.MediaType.SINAWEIBO.toString(), Conf.SINA_APP_KEY);
		// 设置微信分享配置
		mSocialShare.setClientId(FrontiaAuthorization.MediaType.WEIXIN.toString(), Conf.WEIXIN_APP_KEY);
		// 设置腾讯空间分享配置
		mSocialShare.setClientId(FrontiaAuthorization.MediaType.QZONE.toString(), Conf.QQ_APP_KEY);
		// 设置腾讯微博分享配置
		mSocialShare.setClientId(FrontiaAuthorization.MediaType.QQWEIBO.toString(), Conf.QQ_APP_KEY);
		// 设置qq好友分享配置
		mSocialShare.setClientId(FrontiaAuthorization.MediaType.QQFRIEND.toString(), Conf.QQ_APP_KEY);
		
		// 设置分享后,跳转过来的名字
		mSocialShare.setClientName(FrontiaAuthorization.MediaType.QZONE.toString(), context.getString(R.string.more_ajb));
		mSocialShare.setClientName(FrontiaAuthorization.MediaType.QQWEIBO.toString(), context.getString(R.string.more_ajb));
		mSocialShare.setClientName(FrontiaAuthorization.MediaType.QQFRIEND.toString(), context.getString(R.string.more_ajb));
		mSocialShare.setClientName(FrontiaAuthorization.MediaType.SINAWEIBO.toString(), context.getString(R.string.more_ajb));
		mSocialShare.setClientName(FrontiaAuthorization.MediaType.WEIXIN.toString(), context.getString(R.string.more_ajb));
		// QZONE, QQWEIBO and QQFRIEND all get the same QQ key, while all five targets share the
		// more_ajb name as the app name after sharing.
		return mSocialShare;
	}

}
