/*
 * Loads images into ImageViews using two caches. getPicture prefixes a relative path and shows a
 * file kept in the app's external files directory; when that file is absent, it downloads the
 * image with LoadImageAsynTask and saves it there. downPicFromNetWork instead keeps downloaded
 * bitmaps in a static map of soft references keyed by URL. Both show the given placeholder while
 * loading, and deleteFileByUrl uses getFileName to remove the same file that getPicture writes.
 */
package com.welbefen.authorization_lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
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
import java.net.URLConnection;
import java.util.HashMap;

public class LoadImageUtil {

	final static String TAG = "LoadImageUtil";

	// 图片url地址
	static String photoUrl = "http://192.168.16.194:8080/examples/jsp/";

	/**
	 * Created lazily by downPicFromNetWork and shared by all callers; soft references let the
	 * runtime free bitmaps under memory pressure, so an entry may hold a cleared reference.
	 */
	private static HashMap<String, SoftReference<Bitmap>> imageCache = null;

	/**
	 * 从指定url下载图片到指定的imageview
	 */
	public static void getPicture(final Context context, final ImageView imageView, String picURL, final int drawableId) {
		// Without mounted external storage the disk cache cannot be used, so the placeholder is
		// shown and nothing is fetched.
		if (picURL == null || "".equals(picURL) || !isHasSDcard()) {
			imageView.setImageResource(drawableId);
			return;
		}
		String imgurl = photoUrl + picURL;
		// Only the last path segment becomes the name, so deleteFileByUrl finds this file whether
		// it is given the relative path or the full URL.
		String name = getFileName(imgurl);

		// 本地文件
		File f = getFile(context, name);

		if (f.exists()) {
			imageView.setImageURI(Uri.fromFile(f));
		} else {
			downPicFromNet(context, imageView, drawableId, imgurl);
		}
	}

	public static void removeImageCatch(String key) {
		if (imageCache != null) {
			imageCache.remove(key);
		}
	}

	/**
	 * 从网络下载图片
	 */
	private static void downPicFromNet(final Context context, final ImageView imageView, final int drawableId, final String picURL) {
		LoadImageAsynTask loadImageAsynTask = new LoadImageAsynTask(new LoadImageAsynTask.ImageTaskCallBack() {

			@Override
			public void onImageLoaded(Bitmap result) {
				if (result != null) {
					// 将图片显示到界面上
					imageView.setImageBitmap(result);
					// 如果有SD卡，则把图片下载到本地
					if (isHasSDcard()) {
						// 保存原图到本地
						File f = new File(context.getExternalFilesDir(null), getFileName(picURL));
						FileOutputStream outputStream;
						try {
							outputStream = new FileOutputStream(f);
							// Re-encoded as JPEG at quality 100 under the name getPicture looks
							// for, so the next call for this URL reads the file instead of
							// downloading.
							result.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
							outputStream.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void beforeImageLoaded() {
				imageView.setImageResource(drawableId);
			}

		});

		loadImageAsynTask.execute(picURL);

	}

	/**
	 * 使用缓存进行网络图片的加载
	 */
	public static void downPicFromNetWork(final Context context, final ImageView imageView, final int drawableId, final String picURL) {
		// 缓存集合为空时初始化
		if (imageCache == null) {
			imageCache = new HashMap<String, SoftReference<Bitmap>>();
		}
		// 通过图片的Url地址作为键值，可以确保唯一性
		if (imageCache.containsKey(picURL)) {
			// 从缓存中取出图片
			SoftReference<Bitmap> soft = imageCache.get(picURL);
			// A cleared soft reference yields null; the entry is then removed and the image is
			// downloaded again below.
			Bitmap cacheBitmap = soft.get();
			// 缓存图片获取成功
			if (cacheBitmap != null) {
				BitmapDrawable bd = new BitmapDrawable(cacheBitmap);
				imageView.setImageDrawable(bd);
				return;
			} else {
				Log.e("TAG", "cache bitmap is null");
				imageCache.remove(picURL);
			}
		}
		// 获取图片
		LoadImageAsynTask loadImageAsynTask = new LoadImageAsynTask(new LoadImageAsynTask.ImageTaskCallBack() {

			@Override
			public void onImageLoaded(Bitmap result) {
				// 将图片加载到控件上
				if (result != null) {
					imageView.setImageBitmap(result);
					// Only decoded bitmaps are cached; after a failed download the placeholder
					// stays and no entry is added, so the next call tries again.
					imageCache.put(picURL, new SoftReference<Bitmap>(result));
				}
			}

			@Override
			public void beforeImageLoaded() {
				imageView.setImageResource(drawableId);
			}

		});

		loadImageAsynTask.execute(picURL);
	}

	/**
	 * 创建一个file
	 */
	private static File getFile(Context context, String fileName) {
		File file = new File(context.getExternalFilesDir(null), fileName);
		return file;
	}

	/**
	 * 根据url获取一个文件名
	 */
	private static String getFileName(String picURL) {
		// The slash is kept: for "icons/logo.png" the result is "/logo.png", which File resolves
		// to logo.png inside the parent directory.
		String name = picURL.substring(picURL.lastIndexOf("/"), picURL.length());
		return name;
	}

	/**
	 * 根据图片的url清除本地缓存文件
	 */
	public static boolean deleteFileByUrl(Context context, String url) {
		boolean flag = false;
		// Returns false when the URL is empty, storage is not mounted or the file does not exist;
		// otherwise returns the outcome of File.delete.
		if (url == null || "".equals(url) || !isHasSDcard()) {
			return flag;
		}
		// 本地文件
		String name = getFileName(url);
		File f = getFile(context, name);
		if (f.exists()) {
			return f.delete();
		}
		return flag;
	}

	/**
	 * 判断是否有SD card
	 */
	private static boolean isHasSDcard() {
		String status = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; a read-only mount is treated as having no card, since the
		// cache has to write files.
		if (!status.equals(Environment.MEDIA_MOUNTED)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 通过URL获取图片的Bitmap对象
	 */
	public static Bitmap getBitmapFromUrl(String imgUrl) {
		// A blocking network call: on Android it must run off the main thread, where network I/O
		// throws NetworkOnMainThreadException. A malformed URL or an I/O error yields null.
		Bitmap bitmap = null;
		try {
			URL url = new URL(imgUrl);
			URLConnection connection = url.openConnection();
			InputStream is = connection.getInputStream();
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
