/*
 * Downloads one image off the main thread and hands the decoded Bitmap to an ImageTaskCallBack.
 * beforeImageLoaded runs before the download starts and onImageLoaded runs after it ends. Only the
 * first URL passed to execute is used.
 */
package com.welbefen.authorization_lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class LoadImageAsynTask extends AsyncTask<String, Void, Bitmap> {
	
	ImageTaskCallBack imageTaskCallBack;

	public LoadImageAsynTask(ImageTaskCallBack imageTaskCallBack) {
		super();
		this.imageTaskCallBack = imageTaskCallBack;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap image = null;
		try {
			// An IOException yields null, so onImageLoaded receives null for a failed download as
			// well as for an empty URL.
			image = getBitmapImage(params[0]);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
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

	public Bitmap getBitmapImage(String imageUrl) throws IOException {
		Bitmap image = null;
		if (imageUrl != null && !"".equals(imageUrl)) {
			URL url;
			url = new URL(imageUrl);
			URLConnection uri = url.openConnection();
			InputStream in = uri.getInputStream();
			try {
				// decodeStream returns null for data it cannot decode; the finally block closes
				// the stream in that case too.
				image = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		}
		return image;
	}

	public static interface ImageTaskCallBack {
		/**
		 * 图片加载完成后调用
		 * @param result
		 */
		public void onImageLoaded(Bitmap result);

		/**
		 * 图片前加载前调用
		 */
		public void beforeImageLoaded();
	}
}
