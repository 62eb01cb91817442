package com.galrivia.emojidommaker.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders an SVG to a bitmap off the main thread and shows it in an ImageView; both are held
 * weakly so the task never keeps them alive.
 */
public class RenderPictureDrawableTask extends AsyncTask<Void, Void, Void> {

	private final WeakReference<ImageView> imageViewReference;
	private final WeakReference<SVG> svgWeakReference;
	/**
	 * Each task's own bitmap, so a new task never recycles one that a view is still showing.
	 */
	private Bitmap bitmap;
	private Handler handler;
	private final Logger logger = LoggerFactory.getLogger(RenderPictureDrawableTask.class);


	public RenderPictureDrawableTask(ImageView image, SVG svg) {
		imageViewReference = new WeakReference<>(image);
		svgWeakReference = new WeakReference<>(svg);
		handler = new Handler(Looper.getMainLooper());
	}

	public synchronized void recycleBitmap() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		SVG svg = svgWeakReference.get();
		if (svg != null) {
			// Frees a bitmap this task rendered before, ahead of allocating a new one.
			recycleBitmap();
			logger.info("bitmap is recycled");
			createBitmap(svg);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		final ImageView imageView = imageViewReference.get();
		if (bitmap != null && imageView != null) {
			setImageBitmapInUIThread(imageView);
		}
	}

	/**
	 * Synchronized on the instance, as recycleBitmap is.
	 */
	private synchronized void createBitmap(SVG svg) {
		Picture picture = svg.renderToPicture();

		// Bitmap size is the picture's intrinsic size; ARGB_8888 takes 4 bytes per pixel, e.g.
		// 512x512 is 1 MiB.
		bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawPicture(picture);
	}


	private void setImageBitmapInUIThread(final ImageView imageView) {
		// onPostExecute already runs on the main thread; posting defers the set to the next loop
		// pass.
		handler.post(new Runnable() {
			@Override
			public void run() {
				imageView.setImageBitmap(bitmap);
				logger.info("bitmap is set");
			}
		});
	}
}
