/*
 * Shows the media browser layout, starts a storage scan when created and has the browser shut down
 * before the activity is destroyed.
 */
package com.evrebex.mediabrowser;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

	private MediaBrowserFrameLayout mMediaBrowser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mMediaBrowser = findViewById(R.id.gridview_media_browser);
		mMediaBrowser.reScanStorageDevice();
	}

	@Override
	protected void onDestroy() {
		mMediaBrowser.destroy();
		super.onDestroy();
	}
}
