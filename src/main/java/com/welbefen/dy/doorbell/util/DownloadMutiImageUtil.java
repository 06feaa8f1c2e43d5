/*
 * Downloads a list of images with Universal Image Loader and writes each one as a quality-100 JPEG
 * under the storage path plus the configured collection directory. Each finished, failed or
 * cancelled load sends MSG_UPDATE_DOWNLOAD_IMAG_TAGS to the caller's handler with a Boolean result
 * in obj. The static hasException flag is reset at the start of each list, set by any failure, and
 * checked only before a load is started.
 */
package com.welbefen.dy.doorbell.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.DoorBellService;
import com.welbefen.dy.doorbell.modle.MyCollectionImage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class DownloadMutiImageUtil {
	private static String TAG = "DownloadMutiImageUtil";
	
	/**
	 * Set on each downloadImgList call and read later by the loading callbacks when they build the
	 * output file path.
	 */
	private static String imgStorePath;
	
	private static boolean hasException = false;

	public static void downloadImgList(Handler mHandler,final List<MyCollectionImage> list,Context context) {
		// The two parts are joined with no separator added, so the resource string must supply any
		// slash needed.
		imgStorePath =DevMountInfo.getPath(context)+context.getResources().getString(R.string.collection_img_path);
		hasException = false;
		for (MyCollectionImage myCollectionImage : list) {
			if(!hasException){
				// Each entry supplies the source URL and the file name to save under.
				downLoad(myCollectionImage.getImagePath(),myCollectionImage.getSavePath(), context,mHandler);
			}
		}
		
	}

	private static synchronized void downLoad(String httpUrl,final String name, Context context,final Handler hanlder) {
		final ImageLoader imageLoader = ImageLoader.getInstance();
		// The image loader is initialised once, with the default configuration, on first use.
		if (!imageLoader.isInited()) {
			ImageLoaderConfiguration configuration = ImageLoaderConfiguration
					.createDefault(context);
			imageLoader.init(configuration);
		}
		imageLoader.loadImage(httpUrl, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
						// A failure sets the flag and sends obj false. Later iterations that have
						// not yet started their load are then skipped.
						hasException = true;
						Message msg=Message.obtain();
						msg.what=DoorBellService.MSG_UPDATE_DOWNLOAD_IMAG_TAGS;
						msg.obj=false;
						hanlder.sendMessage(msg);
						
						Logger.E(TAG,TAG + "<<downLoad<<onLoadingFailed<<FailReason<<",failReason.getCause());
					}

					@Override
					public synchronized void onLoadingComplete(String imageUri,
							View view, Bitmap loadedImage) {
						com.welbefen.dy.doorbell.activities.update.FileUtil fu=new com.welbefen.dy.doorbell.activities.update.FileUtil();
						FileOutputStream fileOutputStream = null;
						Message msg=Message.obtain();
						msg.what=DoorBellService.MSG_UPDATE_DOWNLOAD_IMAG_TAGS;
						boolean result=false;
						// The target directory is created when missing, before the file is opened.
						if (!fu.isDirectoryExist(imgStorePath)) {
							fu.createSDDir(imgStorePath);
						}
						try {
							// The name is appended directly to the store path.
							File file = new File(imgStorePath	+ name);
							Logger.D(TAG,TAG + "<<downLoad<<onLoadingComplete<<imgStorePath+name<<" + imgStorePath	+ name);
							fileOutputStream = new FileOutputStream(file);
							BufferedOutputStream outStream = new BufferedOutputStream(fileOutputStream);
							// compress returns true only on success. Closing the buffered stream
							// flushes its bytes to the file.
							result=loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
							// flush buffered data to the file
							outStream.close();
						} catch (Exception e) {
							result=false;
							Logger.E(TAG,TAG + "<<downLoad<<onLoadingComplete<<exception<<",e);
						} finally {
							// The bitmap is recycled after writing, whatever the outcome, so it
							// must not be used afterwards.
							if(loadedImage != null) loadedImage.recycle();
							// Each completed load sends exactly one message. obj is true only when
							// compression succeeded.
							if(result){
								msg.obj=true;
								hanlder.sendMessage(msg);
							}else{
								hasException = true;
								msg.obj=false;
								hanlder.sendMessage(msg);
							}
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						Message msg=Message.obtain();
						msg.what=DoorBellService.MSG_UPDATE_DOWNLOAD_IMAG_TAGS;
						msg.obj=false;
						// A cancellation is counted as a failure, just like a load error.
						hasException = true;
						hanlder.sendMessage(msg);
						
					}
		});

	}
}
