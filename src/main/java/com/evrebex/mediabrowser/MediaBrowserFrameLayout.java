/*
 * Browses the media files on the device's storage as a grid, inside a FrameLayout that stacks a
 * "no media" notice under a GridView. A ScannerThread builds a FileNode tree under /storage and
 * posts LOAD_MEDIA_FILES to UiUpdateHandler, which dismisses the progress dialog and shows the
 * root's children. Scans only start from RELOAD_MEDIA_FILES, which reScanStorageDevice sends, so
 * scanStorageDevice always runs on the handler's thread. Clicking a folder descends into it,
 * clicking a file opens it through an ACTION_VIEW intent, and Back climbs to the parent or
 * finishes the Activity. mCurFileNode is written by the scan thread and read on the UI thread,
 * with the volatile mScanComplete flag ordering the two.
 */
package com.evrebex.mediabrowser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class MediaBrowserFrameLayout extends FrameLayout {

	public GridView mGridViewMedia;
	private TextView mTextViewNotice;

	private ImageFetcher mAudioThumbnailFetcher;
	private ImageFetcher mImageThumbnailFetcher;
	private ImageFetcher mVideoThumbnailFetcher;

	private static final String SYS_ROOT_PATH = "/storage";

	private FileNode mCurFileNode;

	/**
	 * These paths get the fixed titles "USB", "SD Card" and "Internal Memory" in the grid instead
	 * of their folder names.
	 */
	private static final String USB_ROOT = SystemProperties.get("ro.cvte.root.usb");
	private static final String EXTERNAL_SD_ROOT = SystemProperties.get("ro.cvte.root.external_sd");
	private static final String SD_ROOT = SystemProperties.get("ro.cvte.root.sd");
	
	private static final int LOAD_MEDIA_FILES = 0;
	private static final int RELOAD_MEDIA_FILES = 1;
	
	/**
	 * Static, so constructing another instance replaces it. The Handler binds to the Looper of the
	 * thread that runs the constructor.
	 */
	private static UiUpdateHandler sUiUpdateHandler;
	private ProgressDialog waitingMediaScannerDialog = null;
	/**
	 * Volatile because the scan thread sets it and the UI thread reads it. It is written after
	 * mCurFileNode, so a reader that sees true also sees the new tree.
	 */
	private volatile boolean mScanComplete = false;
	private ScannerThread mScanThread;

	public MediaBrowserFrameLayout(Context context) {
		this(context, null);
	}

	public MediaBrowserFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.gridViewStyle);
	}

	public MediaBrowserFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		waitingMediaScannerDialog = new ProgressDialog(context);
		waitingMediaScannerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitingMediaScannerDialog.setMessage(context.getString(R.string.loading));
		waitingMediaScannerDialog.setCancelable(true);
		
		sUiUpdateHandler = new UiUpdateHandler();
		// 获取缩略图的图像控制类
		mAudioThumbnailFetcher = new DiskImageFetcher(context, 170, 100,
				R.drawable.media_audio_default, ImageType.MEDIA_THUMBNAIL);
		mImageThumbnailFetcher = new DiskImageFetcher(context, 170, 100,
				R.drawable.media_image_default, ImageType.MEDIA_THUMBNAIL);
		mVideoThumbnailFetcher = new DiskImageFetcher(context, 170, 100,
				R.drawable.media_video_default, ImageType.MEDIA_THUMBNAIL);

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		mTextViewNotice = new TextView(context);
		mTextViewNotice.setText(R.string.no_media);
		mTextViewNotice.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35);
		mTextViewNotice
				.setTextColor(getResources().getColor(android.R.color.white));

		mGridViewMedia = new GridView(context);
		initGridview(context);

		addView(mTextViewNotice, lp);
		addView(mGridViewMedia);
	}

	/**
	 * 初始化GridView
	 * 
	 * @param context
	 */
	private void initGridview(final Context context) {
		mGridViewMedia.setColumnWidth(180);
		mGridViewMedia.setHorizontalSpacing(8);
		mGridViewMedia.setVerticalSpacing(8);

		// The column count is fixed here, and the D-pad handling below reads it back through
		// getNumColumns to find row edges.
		mGridViewMedia.setNumColumns(7);
		mGridViewMedia.setSelector(new ColorDrawable(Color.TRANSPARENT));

		mGridViewMedia.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FileNode fileNode = (FileNode) mGridViewMedia.getAdapter()
						.getItem(position);

				if (fileNode.isLeafNode()) {
					openFile(context, fileNode.getFile());
				} else {
					refreshGridView(fileNode);
				}
			}
		});

		mGridViewMedia.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consume = false;

				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (KeyEvent.KEYCODE_BACK == keyCode) {
						// At the root, Back closes the host Activity, which must be an Activity
						// for this cast to hold. Elsewhere it rebuilds the grid from the parent
						// node.
						if (mCurFileNode.isRootNode()) {
							mGridViewMedia.setSelection(0);
							((Activity) getContext()).finish();
						} else {
							refreshGridView(mCurFileNode.getParentNode());
						}
						
						consume = true;
					} else if (KeyEvent.KEYCODE_DPAD_UP == keyCode) {
						int columnNum = mGridViewMedia.getNumColumns();
						int curPosition = mGridViewMedia.getSelectedItemPosition();

						// Any item in the top row, positions 0 to 6 with 7 columns, jumps to the
						// first item and consumes Up.
						if (curPosition < columnNum) {
							mGridViewMedia.setSelection(0);
							consume = true;
						}
					} else if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {

						int count = mGridViewMedia.getCount();
						int columnNum = mGridViewMedia.getNumColumns();
						int curPosition = mGridViewMedia.getSelectedItemPosition();

						// Right on the last item is consumed so focus stays in the grid. At a
						// row's end, for example position 6 with 7 columns where (6+1) % 7 == 0,
						// it selects position 7, the first item of the next row.
						if (curPosition + 1 == count) {
							consume = true;
						} else if ((curPosition + 1) % columnNum== 0) {
							mGridViewMedia.setSelection(curPosition + 1);
						}
					} else if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode) {
						int columnNum = mGridViewMedia.getNumColumns();
						int curPosition = mGridViewMedia.getSelectedItemPosition();

						// Left on position 0 is consumed. At a row start, for example position 7
						// where (7+1) % 7 == 1, it selects position 6, the last item of the
						// previous row. Position 0 would also match that test, but the first
						// branch catches it.
						if (curPosition == 0) {
							consume = true;
						} else if ((curPosition + 1) % columnNum == 1) {
							mGridViewMedia.setSelection(curPosition - 1);
						}
					}
				}

				return consume;
			}
		});
	}

	/**
	 * Shows the children of fileNode and makes it the node that Back and isOnRoot refer to. Each
	 * call builds a new adapter, resets focus and selection to the first item, and replays the
	 * slide animation. It touches views, so it has to run on the UI thread.
	 */
	public void refreshGridView(FileNode fileNode) {
		mCurFileNode = fileNode;

		// 列表为空时直接显示 "没有内容"。
		boolean hasMediaFiles = mCurFileNode.getChildNodes().size() > 0;
		// An empty folder hides the grid and shows the notice instead, but the empty adapter is
		// still installed below.
		if (hasMediaFiles) {
			mGridViewMedia.setVisibility(View.VISIBLE);
			mTextViewNotice.setVisibility(View.GONE);
		} else {
			mTextViewNotice.setVisibility(View.VISIBLE);
			mGridViewMedia.setVisibility(View.GONE);
		}

		mGridViewMedia.setAdapter(new FileGridViewAdapter(getContext(),
				fileNode.getChildNodes()));

		mGridViewMedia.setFocusableInTouchMode(true);
		mGridViewMedia.requestFocus();
		mGridViewMedia.setSelection(0);

		// Set animation
		LayoutAnimationController controller = AnimationUtils
				.loadLayoutAnimation(getContext(), R.anim.grid_view_slide);
		mGridViewMedia.setLayoutAnimation(controller);
		mGridViewMedia.startLayoutAnimation();
	}

	/**
	 * Inflates a fresh item view on every getView call, without reusing convertView. Files get a
	 * thumbnail from the fetcher that matches their media type plus a small type icon. Folders get
	 * only the folder image.
	 */
	private class FileGridViewAdapter extends ArrayAdapter<FileNode> {

		public FileGridViewAdapter(Context ctx, ArrayList<FileNode> fileNodes) {
			super(ctx, 0, fileNodes);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileNode fileNode = getItem(position);

			View view = LayoutInflater.from(getContext()).inflate(
					R.layout.gridview_item_mediabrowser, null);
			ImageView thumbnailView = view.findViewById(R.id.imageview_media_thumbnail);
			if (fileNode.isLeafNode()) {
				ImageView iconView = view.findViewById(R.id.imageview_media_icon);

				FileType fileType = FileUtils.getFileType(fileNode.getFile());
				// File types other than VIDEO, AUDIO and IMAGE leave both image views as they were
				// inflated.
				switch (fileType) {
				case VIDEO:
					mVideoThumbnailFetcher.loadImage(fileNode.getFilePath(),
							thumbnailView);
					iconView.setImageResource(R.drawable.ic_media_video);
					break;

				case AUDIO:
					mAudioThumbnailFetcher.loadImage(fileNode.getFilePath(),
							thumbnailView);
					iconView.setImageResource(R.drawable.ic_media_audio);
					break;

				case IMAGE:
					mImageThumbnailFetcher.loadImage(fileNode.getFilePath(),
							thumbnailView);
					iconView.setImageResource(R.drawable.ic_media_image);
					break;
				}
			} else {
				thumbnailView.setImageResource(R.drawable.ic_media_folder);
			}

			TextView titleView = view.findViewById(R.id.textview_media_title);
			if (USB_ROOT.equals(fileNode.getFilePath())) {
				titleView.setText("USB");
			} else if (EXTERNAL_SD_ROOT.equals(fileNode.getFilePath())) {
				titleView.setText("SD Card");
			} else if (SD_ROOT.equals(fileNode.getFilePath())) {
				titleView.setText("Internal Memory");
			} else {
				titleView.setText(fileNode.getNodeName());
			}
			titleView.setTypeface(null, Typeface.NORMAL);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			titleView.setSingleLine(true);
			titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);

			return view;
		}
	}
	
	/**
	 * Starts a new scan, or defers it while an earlier scan thread is still unfinished.
	 */
	private void scanStorageDevice(final Context context) {

		if (mScanThread != null) {
			FileSystemFactory.setScanFlag(false);
			// Asking the running scan to stop is not enough on its own; the rescan is posted again
			// every 100 ms, leaving the UI thread free, until the old thread has stored its result,
			// so it cannot overwrite mCurFileNode after the cache is cleared.
			if (!mScanComplete) {
				sUiUpdateHandler.sendEmptyMessageDelayed(RELOAD_MEDIA_FILES, 100);
				return;
			}
		}

		// The dialog is cancelable, so the user can dismiss it, but the scan keeps running.
		waitingMediaScannerDialog.show();
		FileSystemFactory.clearAllCache();
		// The flag is reset before the thread starts, so the handler drops any LOAD_MEDIA_FILES
		// message until this scan finishes.
		mScanComplete = false;
		FileSystemFactory.setScanFlag(true);
		mScanThread = new ScannerThread();
		mScanThread.start();
	}
	
	/**
	 * trigger a rescan of the storage devices
	 */
	public void reScanStorageDevice() {
		sUiUpdateHandler.sendEmptyMessage(RELOAD_MEDIA_FILES);
	}


	/**
	 * Opens the file with any app that accepts ACTION_VIEW for its media family. A file that no
	 * longer exists is ignored, and other file types are sent with an empty MIME type.
	 */
	private void openFile(final Context context, File file) {
		if (file.exists()) {
			String type = "";
			FileType fileType = FileUtils.getFileType(file);
			switch (fileType) {
			case VIDEO:
				type = "video/*";
				break;
			case AUDIO:
				type = "audio/*";
				break;
			case IMAGE:
				type = "image/*";
				break;
			}

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), type);
			context.startActivity(intent);
		}
	}
	
	/**
	 * 用来检查系统存储设备的线程
	 */
	private class ScannerThread extends Thread {
		@Override
		public void run() {
			// Runs off the UI thread. The stop flag that FileSystemFactory.setScanFlag(false) sets
			// is what lets scanStorageDevice and destroy end the scan early.
			mCurFileNode = FileSystemFactory.getFileSystemRootNode(
					SYS_ROOT_PATH, FileType.MEDIA);
			// This flag is set only after mCurFileNode is stored, so the handler never shows a
			// tree that is half assigned.
			mScanComplete = true;

			sUiUpdateHandler.sendEmptyMessage(LOAD_MEDIA_FILES);
		}
	}

	/**
	 * 更新UI
	 */
	private class UiUpdateHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == LOAD_MEDIA_FILES) {
				// Messages that arrive while a scan is still running or a rescan waits are dropped.
				if (mScanComplete && !hasMessages(RELOAD_MEDIA_FILES)) {
					if (waitingMediaScannerDialog != null) {
						waitingMediaScannerDialog.dismiss();
					}
					// Shows the tree that the finished scan stored in mCurFileNode.
					refreshGridView(mCurFileNode);
				}
			} else if (msg.what == RELOAD_MEDIA_FILES) {
				// 显示等待窗口
				scanStorageDevice(getContext());
			}
		}
	}
	
	/**
	 * Returns false before any scan has stored a node.
	 */
	public boolean isOnRoot() {
		return (mCurFileNode != null && mCurFileNode.isRootNode());
	}
	
	/**
	 * @return the mCurFileNode 
	 */
	public FileNode getCurrentFileNode() {
		return mCurFileNode;
	}

	/**
	 * destroy the MediaBrowser object
	 */
	public void destroy() {
		// Removing every queued message also cancels a pending delayed rescan and any load that
		// would refresh views after teardown.
		FileSystemFactory.setScanFlag(false); // stop any running scan
		sUiUpdateHandler.removeCallbacksAndMessages(null);
		waitingMediaScannerDialog.dismiss();
	}
}
