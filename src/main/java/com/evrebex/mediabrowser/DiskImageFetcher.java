/*
 * Shows a default picture in an ImageView at once, then makes a thumbnail of the file on one
 * shared background thread and posts it back to the main thread. Pictures are decoded from the
 * file at a reduced size. For other files MediaMetadataRetriever supplies a frame for videos or an
 * embedded picture otherwise. Each result is cropped to the fetcher's width and height.
 */
package com.evrebex.mediabrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes width x height thumbnails of media files on disk, off the UI thread.
 */
public class DiskImageFetcher implements ImageFetcher {

	/**
	 * Static, so every fetcher shares one worker and thumbnails are made one at a time, in request
	 * order.
	 */
	private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Views may only be changed on the main thread, so finished thumbnails are posted through
	 * this.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final int mWidth;
	private final int mHeight;
	private final int mDefaultResId;

	public DiskImageFetcher(Context context, int width, int height, int defaultResId,
			ImageType imageType) {
		mWidth = width;
		mHeight = height;
		mDefaultResId = defaultResId;
	}

	@Override
	public void loadImage(final String path, final ImageView imageView) {
		imageView.setImageResource(mDefaultResId);
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap thumbnail = makeThumbnail(path);
				// Where none can be made, the default picture stays.
				if (thumbnail != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(thumbnail);
						}
					});
				}
			}
		});
	}

	private Bitmap makeThumbnail(String path) {
		Bitmap bitmap = null;
		FileType fileType = FileUtils.getFileType(new File(path));
		if (fileType == FileType.IMAGE) {
			// Decodes at the largest power-of-two reduction that still covers the thumbnail.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// For a 400x300 picture and a 170x100 thumbnail this is min(2, 3) = 2, so decoding
			// gives 200x150; a quotient of 0 or 1 decodes at full size.
			options.inSampleSize = Math.min(options.outWidth / mWidth, options.outHeight / mHeight);
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(path, options);
		} else {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(path);
				if (fileType == FileType.VIDEO) {
					bitmap = retriever.getFrameAtTime();
				} else {
					byte[] picture = retriever.getEmbeddedPicture();
					if (picture != null) {
						bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
					}
				}
			} catch (RuntimeException e) {
				// Not a readable media file: no thumbnail.
			} finally {
				// release() runs even after a failed read, so the retriever is freed on every
				// path.
				try {
					retriever.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, mWidth, mHeight);
	}
}
