/*
 * Downloads one image off the UI thread and reports to a callback on the UI thread.
 * beforeImageLoaded runs before the download starts, and the decoded Bitmap, which may be null, is
 * then handed to onImageLoaded.
 */
package com.welbefen.dy.doorbell.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class LoadImageAsynTask extends AsyncTask<String,Void,Bitmap> {

	
	/**
	 * Must be non-null, because both lifecycle hooks call it without a check.
	 */
	ImageTaskCallBack imageTaskCallBack;
	public LoadImageAsynTask(ImageTaskCallBack imageTaskCallBack) {
		this.imageTaskCallBack = imageTaskCallBack;
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		// Only the first argument is used; any further URLs passed to execute are ignored.
		return loadImageFromUrl(params[0]);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		imageTaskCallBack.beforeImageLoaded();
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		imageTaskCallBack.onImageLoaded(result);
	}
	
	public interface ImageTaskCallBack {
		public void onImageLoaded(Bitmap bitmap);
		public void beforeImageLoaded();
	}
	
	
	/**
	 * 根据图片的url路径获得Bitmap对象
	 * 
	 * @param url
	 * @return
	 */
	public static Bitmap loadImageFromUrl(String url) {
		// Returns null for a null or empty url without opening a connection; connection errors are
		// only printed.
		URL m;
		InputStream i = null;
		Bitmap bitmap = null;
		
		if (url != null && !"".equals(url)) {
			try {
				m = new URL(url);
				URLConnection connection = m.openConnection();
				i = connection.getInputStream();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			bitmap = BitmapFactory.decodeStream(i);
			// The stream is closed only if the connection actually returned one.
			if (i != null) {
				try {
					i.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bitmap;
	}

}
