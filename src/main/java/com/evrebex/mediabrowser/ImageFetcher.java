package com.evrebex.mediabrowser;

import android.widget.ImageView;

/**
 * Loads the picture of a file into an ImageView.
 */
public interface ImageFetcher {

	/**
	 * Shows the default picture at once, then the file's picture once it is made off the UI thread.
	 */
	void loadImage(String path, ImageView imageView);
}
