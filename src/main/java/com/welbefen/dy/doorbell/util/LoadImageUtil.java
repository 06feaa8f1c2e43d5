/*
 * Loads images into ImageViews from the network, backed by two caches: JPEG files in the app's
 * external files directory, and a static map from URL to soft references of Bitmaps. Each loader
 * first shows a placeholder or a cached image, then passes the download to LoadImageAsynTask. That
 * task's UI-thread callbacks set the view, fill the map or write the file. The plain,
 * round-corner, circle and store loaders share the map, keyed by URL alone, so a URL cached by one
 * variant is returned in that shape to the others.
 */
package com.welbefen.dy.doorbell.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class LoadImageUtil {
	static final String TAG = "LoadImageUtil";
	
	/**
	 * 异步方式下载图片
	 * 用于显示图片，并保存在手机磁盘中，文件名为链接中
	 * @param context
	 * @param imageView
	 * @param picURL
	 * @param drawableId
	 */
	public static void getPicture(final Context context,final ImageView imageView,
			final String picURL,final int drawableId) {
		Logger.D(TAG, "picURL is :" + picURL);
		// A null or empty picURL shows the placeholder and never touches the disk or the network.
		if (picURL == null || "".equals(picURL)) {
			imageView.setImageResource(drawableId);
			return;
		}
		// The disk file is named by the part of the full URL after the last '/', so URLs ending in
		// the same name share one file; for example, a/x.jpg and b/x.jpg both map to /x.jpg.
		String url = UrlCommand.getInstance().BASE_URL + picURL;
		String fileName = getFileName(url);
		File file = getFile(context,fileName);
		// A file already on disk is shown as it is and never refreshed, until deleteFileByUrl
		// removes it.
		if (file.exists()) {
			imageView.setImageURI(Uri.fromFile(file));
			Logger.D(TAG, "使用sd卡缓存");
		} else {
			Logger.D(TAG, "从网上下载");
			downPicFromNet(context, imageView, drawableId, url);
		}		
	}
	
	
	/**
	 * Created lazily by the caching loaders; the garbage collector may clear soft-referenced
	 * bitmaps, and the entry is then dropped and the image downloaded again.
	 */
	private static HashMap<String, SoftReference<Bitmap>> imageCache;
	/**
	 * Throws NullPointerException if called before any caching loader has created the map.
	 */
	public static void removeImageCatch(String imagePath) {
		imageCache.remove(imagePath);
	}
	/**
	 * 异步方式下载图片
	 * 显示图片，并保存在手机磁盘中，文件名为链接中
	 * 
	 * @param context
	 * @param imageView
	 * @param drawableId
	 * @param picURL
	 */
	private static void downPicFromNet(final Context context, final ImageView imageView,final int drawableId, final String picURL) {
		// The placeholder set in beforeImageLoaded stays if decoding fails, and in that case
		// nothing is written to disk.
		new LoadImageAsynTask(new LoadImageAsynTask.ImageTaskCallBack() {

			@Override
			public void onImageLoaded(Bitmap bitmap) {
				Logger.D(TAG, "下载完成");
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
					// Saved under the same name that getPicture looks up, so the next call for
					// this URL finds the disk copy; the write runs on the UI thread, as this
					// callback does.
					File imgFile = new File(context.getExternalFilesDir(null),getFileName(picURL));
					FileOutputStream fileOutputStream;
					try {
						fileOutputStream = new FileOutputStream(imgFile);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
						fileOutputStream.close();
						Logger.D(TAG, "图片为：" + bitmap);
					} catch (IOException e) {
						e.printStackTrace();
					}						
				}
								
			}

			@Override
			public void beforeImageLoaded() {
				imageView.setImageResource(drawableId);
			}
		}).execute(picURL);
	}

	/**
	 * 加载网络图片，且第二次加载的时候，直接从imageCatch哈希表格中加载，而不是从网络
	 * @param context
	 * @param imageView
	 * @param drawableId
	 * @param picURL
	 */
	public static void downPicFromNetWork(final Context context, final ImageView imageView,final int drawableId, final String picURL) {
		if (imageCache == null) {
			imageCache = new HashMap<String, SoftReference<Bitmap>>();
		}
		if (imageCache.containsKey(picURL)) {
			SoftReference<Bitmap> softReference = imageCache.get(picURL);
			// get() returns null once the collector has cleared the bitmap, and the code then
			// falls through to a fresh download.
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				// 图片加载完，显示在ImageView上
				return;
			} else {
				imageCache.remove(picURL);
				// 说明图片已经被回收掉，将bitmap从imageCache中删掉;
			}
		}

		new LoadImageAsynTask(new LoadImageAsynTask.ImageTaskCallBack() {

			@Override
			public void onImageLoaded(Bitmap bitmap) {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
					// 图片加载完，显示在ImageView上
					imageCache.put(picURL, new SoftReference<Bitmap>(bitmap)); 
					// 保存到imageCatch中去
				}
			}

			@Override
			public void beforeImageLoaded() {
				imageView.setImageResource(drawableId);
			}

		}).execute(picURL);
	}
	/**
	 * 加载网络上半圆角圆路的图片
	 * @param context
	 * @param imageView
	 * @param drawableId
	 * @param picURL
	 */
	public static void downRoundPicFromNetWork(final Context context, final ImageView imageView,
                                               final int drawableId, final String picURL) {
		if (imageCache == null) {
			imageCache = new HashMap<String, SoftReference<Bitmap>>();
		}
		if (imageCache.containsKey(picURL)) {
			SoftReference<Bitmap> softReference = imageCache.get(picURL);
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				// 图片加载完，显示在ImageView上
				return;
			} else {
				imageCache.remove(picURL);
				// 说明图片已经被回收掉，将bitmap从imageCache中删掉;
			}
		}

		new LoadImageAsynTask(new LoadImageAsynTask.ImageTaskCallBack() {

			@Override
			public void onImageLoaded(Bitmap bitmap) {
				if (bitmap != null) {
					// The rounded copy, at the source's full width and height, is both shown and
					// cached, so later cache hits skip the rounding.
					Bitmap newBitmap = RoundImageUtil.createRoundConerImage(bitmap, bitmap.getWidth(), bitmap.getHeight());
					imageView.setImageBitmap(newBitmap);
					// 图片加载完，显示在ImageView上
					imageCache.put(picURL, new SoftReference<Bitmap>(newBitmap)); 
					// 保存到imageCatch中去
				}
			}

			@Override
			public void beforeImageLoaded() {
				imageView.setImageResource(drawableId);
			}

		}).execute(picURL);
	}
		
	/**
	 * 异步方式下载图片
	 * 不显示图片，只保存在手机磁盘中
	 * 
	 * @param context
	 * @param picURL
	 * @param imgStorePath 存储的目录
	 * @param fileName 文件名
	 */
	public static void downPicFromNetAndStore(final Context context, 
			final String picURL, final String imgStorePath, final String fileName) {
		// Writes the file only, with no view and no memory cache; the directory is created if it
		// is missing and an existing file is overwritten.
		new LoadImageAsynTask(new LoadImageAsynTask.ImageTaskCallBack() {
			@Override
			public void onImageLoaded(Bitmap bitmap) {
				Logger.D(TAG, "下载完成");
				if (bitmap != null) {
				
					File storePathFile = new File(imgStorePath);
					if (!storePathFile.exists()) {
						storePathFile.mkdirs();
					}
					File imgFile = new File(imgStorePath,fileName);
					FileOutputStream fileOutputStream;
					// Any Exception from creating or writing the file is printed, and the
					// downloaded image is then lost.
					try {
						if (!imgFile.exists()) {
							imgFile.createNewFile();
						}
						fileOutputStream = new FileOutputStream(imgFile);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
						fileOutputStream.close();
						Logger.D(TAG, "图片为：" + bitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}						
				}
								
			}
			@Override
			public void beforeImageLoaded() {
				
			}
		}).execute(picURL);
	}
	/**
	 * 异步方式下载图片
	 * 用于显示图片，并保存在手机磁盘中
	 * 
	 * @param context
	 * @param imageView
	 * @param picURL
	 * @param imgStorePath 存储的目录
	 * @param fileName 文件名
	 */
	public static void downPicFromNetAndStore(final Context context, final ImageView imageView,
                                              final String picURL, final String imgStorePath, final String fileName) {

		// This variant reads the shared map but never adds to it, so a hit needs the same URL to
		// have been loaded earlier by another caching loader.
		if (imageCache == null) {
			imageCache = new HashMap<String, SoftReference<Bitmap>>();
		}
		if (imageCache.containsKey(picURL)) {
			SoftReference<Bitmap> softReference = imageCache.get(picURL);
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				// 图片加载完，显示在ImageView上
				File storePathFile = new File(imgStorePath);
				if (!storePathFile.exists()) {
					storePathFile.mkdirs();
				}
				File imgFile = new File(imgStorePath,fileName);
				FileOutputStream fileOutputStream;
				// On a hit the cached bitmap, which may be a rounded or circular copy, is
				// re-encoded to the file in that shape.
				try {
					fileOutputStream = new FileOutputStream(imgFile);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return;
			} else {
				imageCache.remove(picURL);
				// 说明图片已经被回收掉，将bitmap从imageCache中删掉;
			}
		}
		new LoadImageAsynTask(new LoadImageAsynTask.ImageTaskCallBack() {
			@Override
			public void onImageLoaded(Bitmap bitmap) {
				Logger.D(TAG, "下载完成");
				// The view is set even when bitmap is null, which clears it, because this variant
				// has no placeholder.
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
				if (bitmap != null) {
					
					File storePathFile = new File(imgStorePath);
					if (!storePathFile.exists()) {
						storePathFile.mkdirs();
					}
					File imgFile = new File(imgStorePath,fileName);
					FileOutputStream fileOutputStream;
					try {
						fileOutputStream = new FileOutputStream(imgFile);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
						fileOutputStream.close();
						Logger.D(TAG, "图片为：" + bitmap);
					} catch (IOException e) {
						e.printStackTrace();
					}						
				}
								
			}
			@Override
			public void beforeImageLoaded() {
				
			}
		}).execute(picURL);
	}
	
	/**
	 * 加载网络上圆形图片
	 * @param context
	 * @param imageView
	 * @param drawableId
	 * @param picURL
	 */
	public static void downCPicFromNetWork(final Context context, final ImageView imageView,
                                           final int drawableId, final String picURL) {
		if (imageCache == null) {
			imageCache = new HashMap<String, SoftReference<Bitmap>>();
		}
		if (imageCache.containsKey(picURL)) {
			SoftReference<Bitmap> softReference = imageCache.get(picURL);
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				// 图片加载完，显示在ImageView上
				return;
			} else {
				imageCache.remove(picURL);
				// 说明图片已经被回收掉，将bitmap从imageCache中删掉;
			}
		}

		new LoadImageAsynTask(new LoadImageAsynTask.ImageTaskCallBack() {

			@Override
			public void onImageLoaded(Bitmap bitmap) {
				if (bitmap != null) {
					// The circle uses the shorter side; for example, a 200x150 bitmap gives a
					// diameter of 150.
					int diameter = Math.min(bitmap.getWidth(), bitmap.getHeight());
					Bitmap newBitmap = RoundImageUtil.createCircleImage(bitmap, diameter);
					imageView.setImageBitmap(newBitmap);
					// 图片加载完，显示在ImageView上
					imageCache.put(picURL,
							new SoftReference<Bitmap>(newBitmap)); 
					// 保存到imageCatch中去
				}
			}

			@Override
			public void beforeImageLoaded() {
				// A drawableId of 0 means no placeholder, so the view keeps what it showed.
				if (drawableId != 0) {
					imageView.setImageResource(drawableId);
				}
			}

		}).execute(picURL);
	}
		
	private static File getFile(Context context, String fileName) {
		File file = new File(context.getExternalFilesDir(null), fileName);
		return file;
	}

	/**
	 * 通过网络图片的url获得文件名
	 */
	private static String getFileName(String picURL) {
		// The result keeps the leading '/': img/a.jpg gives /a.jpg, and new File(dir, "/a.jpg")
		// still resolves inside dir. A string with no '/' makes lastIndexOf return -1, and
		// substring then throws.
		String fileName = picURL.substring(picURL.lastIndexOf("/"), picURL.length());
		return fileName;
	}

	/**
	 * 根据网络图片的url删除手机缓存
	 */
	public static boolean deleteFileByUrl(Context context, String url) {
		// Returns true only if the file existed and was deleted; since only the name after the
		// last '/' matters, the relative picURL or the full URL finds the same file.
		boolean b = false;
		if (url != null && !"".equals(url)) {
			String fileName = getFileName(url);
			File file = getFile(context, fileName);
			if (file.exists()) {
				b = file.delete();
			}
		} else {
			Logger.D(TAG, "url为空，文件不存在");
		}
		return b;
	}
	/**
	 * Blocking call for callers already off the UI thread; returns null on a malformed URL or an
	 * I/O error.
	 */
	public static Bitmap getBitmapFromUrl(String imgUrl) {  
		Bitmap bitmap = null;  
		try {  
			URL url = new URL(imgUrl);  
			InputStream is = url.openConnection().getInputStream();  
			BufferedInputStream bis = new BufferedInputStream(is);  
			bitmap = BitmapFactory.decodeStream(bis);  
			bis.close();  
		} catch (MalformedURLException e) {  
			e.printStackTrace();  
		} catch (IOException e) {  
			e.printStackTrace();  
		}  
		return bitmap;  
	}  

}
