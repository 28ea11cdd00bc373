package com.quasatec.client.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images from the web into image views, off the UI thread, and keeps them by URL. A view
 * is tagged with the URL it asked for last, so a reused list row never shows an older image.
 * */
public class ImageUtil {

	private static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	
	public static void loadImage(ImageView imageView, String url) {
		loadImage(imageView, url, false);
	}
	
	/** With force, the image is fetched again even when it is kept. */
	public static void loadImage(final ImageView imageView, final String url, boolean force) {
		imageView.setTag(url);
		Bitmap bitmap = force ? null : cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream in = new URL(url).openStream();
					try {
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					Log.w("quasatec", "image " + url + ": " + e);
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(Bitmap result) {
				if (result == null) {
					return;
				}
				cache.put(url, result);
				if (url.equals(imageView.getTag())) {
					imageView.setImageBitmap(result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
