/*
 * Drives MainActivity under Robolectric over a storage tree rebuilt under target/storage before
 * each test, with system properties pointing the USB, SD and internal roots into it. Tests point
 * the grid at that tree, click, select and send keys, then check titles, icons, intents,
 * thumbnails and the loading dialog. Work done off the main thread is awaited by polling, idling
 * the main looper each time so posted UI updates run.
 */
package com.evrebex.mediabrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaBrowserTest {

	private static final String ROOT = "target/storage";
	private ActivityController<MainActivity> controller;
	private MediaBrowserFrameLayout browser;
	private GridView grid;

	@Before
	public void setUp() throws Exception {
		// The layout reads these once, when its class loads: every test sets the same values.
		ShadowSystemProperties.override("ro.cvte.root.usb", ROOT + "/usb");
		ShadowSystemProperties.override("ro.cvte.root.external_sd", ROOT + "/sd");
		ShadowSystemProperties.override("ro.cvte.root.sd", ROOT + "/internal");
		// Removing the tree first means files added or deleted by one test never reach the next.
		delete(new File(ROOT));
		for (int i = 0; i < 9; i++) {
			write("usb/song" + i + ".MP3");
		}
		// A non-media file and a folder holding only another one, so scans with the MEDIA filter
		// drop both.
		write("usb/notes.txt");
		write("usb/docs/readme.txt");
		write("sd/clip.mp4");
		// An empty file with an image extension: it is listed but cannot be decoded, so it keeps
		// the default picture.
		write("internal/broken.jpg");
		// A real 400x300 picture, so its thumbnail comes from downsampling and cropping.
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
				new FileOutputStream(ROOT + "/internal/photo.png"));
	}

	@Test
	public void startShowsLoadingThenTheStorageRootAndDestroyStopsScans() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.evrebex.mediabrowser");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		Dialog dialog;
		// Holding the factory's lock keeps the scan from ending.
		synchronized (FileSystemFactory.class) {
			// getFileSystemRootNode is a static synchronized method, so the scan started here
			// blocks on the held class lock and the loading dialog is still up.
			controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
			dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
		}
		browser = controller.get().findViewById(R.id.gridview_media_browser);
		waitFor(() -> !dialog.isShowing());
		assertEquals("/storage", browser.getCurrentFileNode().getFilePath());
		assertTrue(browser.isOnRoot());
		boolean empty = browser.getCurrentFileNode().getChildNodes().isEmpty();
		// The grid is hidden when the root has nothing to show.
		assertEquals(empty ? View.GONE : View.VISIBLE, browser.mGridViewMedia.getVisibility());

		controller.destroy();
		// An empty tree shows destroy left the scan flag off, so a new scan stops at once.
		assertTrue(FileSystemFactory.getFileSystemRootNode(ROOT, FileType.MEDIA).getChildNodes().isEmpty());
	}

	@Test
	public void browseShowsTitlesAndIconsAndOpensFoldersOnClick() throws Exception {
		browse();
		// Folders sort by path, internal < sd < usb, which gives this order.
		String[] titles = { "Internal Memory", "SD Card", "USB" };
		assertEquals(3, grid.getCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], title(i));
			assertEquals(R.drawable.ic_media_folder, resId(item(i), R.id.imageview_media_thumbnail));
		}
		click(2);
		assertFalse(browser.isOnRoot());
		// notes.txt and docs hold no media.
		assertEquals(9, grid.getCount());
		// Uppercase extensions still count as audio, and song0 sorts first.
		assertEquals("song0.MP3", title(0));
		assertEquals(R.drawable.ic_media_audio, resId(item(0), R.id.imageview_media_icon));
	}

	@Test
	public void clickOnMediaFileViewsItUnlessItIsGone() throws Exception {
		browse();
		// Matches the order the root lists folders: internal opens with broken.jpg, sd with
		// clip.mp4, usb with song0.MP3.
		String[] types = { "image/*", "video/*", "audio/*" };
		for (int i = 0; i < 3; i++) {
			click(i);
			click(0);
			Intent intent = shadowOf(controller.get()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(Uri.fromFile(browser.getCurrentFileNode().getChildNodes().get(0).getFile()), intent.getData());
			assertEquals(types[i], intent.getType());
			browser.refreshGridView(browser.getCurrentFileNode().getParentNode());
		}
		click(1);
		new File(ROOT + "/sd/clip.mp4").delete();
		click(0);
		// The node is still in the cached tree, but no view intent starts for a file that is gone.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void keysMoveInTheGridAndBackGoesUpThenCloses() throws Exception {
		// A remote drives the box: no touch mode.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
		browse();
		click(2);
		select(3);
		// UP from position 3 lands on 0, so a row holds three items; a consumed key returns true.
		assertTrue(key(KeyEvent.KEYCODE_DPAD_UP));
		assertEquals(0, grid.getSelectedItemPosition());
		assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT));
		select(6);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(7, grid.getSelectedItemPosition());
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(6, grid.getSelectedItemPosition());
		select(8);
		assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));

		// The first BACK goes up one folder; only BACK at the root finishes the activity.
		assertTrue(key(KeyEvent.KEYCODE_BACK));
		assertTrue(browser.isOnRoot());
		assertFalse(controller.get().isFinishing());
		assertTrue(key(KeyEvent.KEYCODE_BACK));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void rescanFromAnotherThreadShowsFilesAddedSince() throws Exception {
		browse();
		write("usb/new.mp3");
		Thread thread = new Thread(() -> browser.reScanStorageDevice());
		thread.start();
		thread.join();
		// The rescan moves the browser off the ROOT folder back to /storage; waiting for the
		// dialog as well means the new scan is done.
		waitFor(() -> !browser.getCurrentFileNode().getFilePath().equals(ROOT) && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("/storage", browser.getCurrentFileNode().getFilePath());
		browser.refreshGridView(FileSystemFactory.getFileSystemRootNode(ROOT, FileType.MEDIA));
		click(2);
		// new.mp3 appearing at all shows the rescan dropped the cached tree; "n" sorts before "s",
		// so it comes first.
		assertEquals("new.mp3", title(0));
	}

	@Test
	public void thumbnailsAreMadeWhereTheyCanBe() throws Exception {
		// The stand-in's getFrameAtTime() reads the frame at 1 us.
		ShadowMediaMetadataRetriever.addFrame(ROOT + "/sd/clip.mp4", 1, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
		browse();
		// In internal, broken.jpg is item 0 and photo.png item 1, by name.
		click(0);
		ImageView broken = item(0).findViewById(R.id.imageview_media_thumbnail);
		ImageView photo = item(1).findViewById(R.id.imageview_media_thumbnail);
		browser.refreshGridView(browser.getCurrentFileNode().getParentNode());
		click(1);
		ImageView clip = item(0).findViewById(R.id.imageview_media_thumbnail);
		// Thumbnails are made on the fetcher's worker thread and set through the main looper, so
		// this polls until both replace their default.
		waitFor(() -> resId(photo) != R.drawable.media_image_default && resId(clip) != R.drawable.media_video_default);
		for (ImageView view : new ImageView[] { photo, clip }) {
			Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
			// A drawable not created from a resource gives 0, so the view now holds a made bitmap;
			// both 400x300 and 640x360 are cropped to 170x100.
			assertEquals(0, resId(view));
			assertEquals(170, bitmap.getWidth());
			assertEquals(100, bitmap.getHeight());
		}
		assertEquals(R.drawable.media_image_default, resId(broken));
	}

	private void browse() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		browser = controller.get().findViewById(R.id.gridview_media_browser);
		grid = browser.mGridViewMedia;
		waitFor(() -> browser.getCurrentFileNode() != null);
		// The shown tree is swapped for the test folder so the fake storage roots appear in the
		// grid.
		browser.refreshGridView(FileSystemFactory.getFileSystemRootNode(ROOT, FileType.MEDIA));
	}

	private View item(int position) {
		// A fresh view from the adapter, so rows can be read without layout or scrolling.
		return grid.getAdapter().getView(position, null, grid);
	}

	private String title(int position) {
		return ((TextView) item(position).findViewById(R.id.textview_media_title)).getText().toString();
	}

	private void click(int position) {
		grid.performItemClick(item(position), position, position);
	}

	private void select(int position) {
		grid.setSelection(position);
		// Runs posted main-thread work so the selection is in place before keys are sent.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean key(int keyCode) {
		boolean consumed = controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		shadowOf(Looper.getMainLooper()).idle();
		return consumed;
	}

	private static int resId(View item, int viewId) {
		return resId(item.findViewById(viewId));
	}

	private static int resId(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 500 tries of 20 ms, about 10 s; a condition still false then is left for the
		// following assertions to catch.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void write(String path) throws Exception {
		File file = new File(ROOT, path);
		file.getParentFile().mkdirs();
		file.createNewFile();
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		// Children go first, since a folder must be empty to be deleted; listFiles() gives null
		// for a plain file or a missing path.
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}
}
