/*
 * Drives PhotoGalleryActivity as Utils.Navigation.showGallery starts it, with images served from
 * the backend's files directory. start writes three blank 80x60 PNGs named a, b and c. open builds
 * a one-page app, calls showGallery, takes the intent it started and builds the gallery activity
 * from it. The touch helpers build multi-pointer MotionEvents and dispatch them to the
 * TouchViewPager, then advance the main looper so gesture and slideshow handlers run. The tests
 * check that titles and dates follow the current image and cover sharing, closing, the slideshow's
 * start and stop, showing and hiding the bars, and zoom blocking swipes between pages.
 */
package com.zalnovio.app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.zalnovio.app.BackendRule;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.start.AppLaunch;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The photo gallery as the app opens it (Utils.Navigation.showGallery), its images from the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryTest {

	@Rule
	public BackendRule backend = new BackendRule();
	private AppLaunch app;
	private PhotoGalleryActivity gallery;

	@Before
	public void start() throws Exception {
		File content = backend.content();
		new File(content, "files").mkdirs();
		for (String name : new String[] {"a", "b", "c"}) {
			// Blank images are enough, since the tests only need a drawable to load; the names
			// must match those passed to open.
			ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", new File(content, "files/" + name + ".png"));
		}
	}

	private void open(int selected, String... names) {
		app = AppLaunch.launch();
		// A minimal app: one web page, no overridden services, and the TitleShareVia string the
		// share step uses.
		app.createApp("{'globalAppId':'g1','navigationType':0,'header':{'type':0,'content':'App'},"
				+ "'appSettings':{'overrideServices':[]},'appLayout':{'colors':{},'meta':{'isRtl':false}},"
				+ "'localization':{'isRtl':false,'stringsDictionary':{'_decimalSymbol':'.','_digitGroupingSymbol':',',"
				+ "'TitleShareVia':'Share via'}},'pages':[{'id':'web','type':'web-page','label':'Web'}]}");
		String[] urls = new String[names.length];
		String[] titles = new String[names.length];
		String[] times = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			// Each title and time is derived from the image name, so assertions can tell which
			// image is current.
			urls[i] = BackendServer.BASE_URL + "/files/" + names[i] + ".png";
			titles[i] = "Title " + names[i];
			times[i] = "Day " + names[i];
		}
		Utils.Navigation.showGallery(app.activity(), selected, urls, titles, times, titles, times, urls);
		// The started activity is only recorded, not launched, so the gallery is built explicitly
		// from the recorded intent.
		Intent intent = shadowOf(app.activity()).getNextStartedActivity();
		gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, intent).setup().get();
		// Lets the gallery's first posted work, such as image loads, run before the test
		// continues.
		app.idle();
	}

	private TouchViewPager pager() {
		return (TouchViewPager) gallery.findViewById(R.id.pager);
	}

	private String text(int id) {
		return ((TextView) gallery.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		gallery.findViewById(id).performClick();
		app.idle();
	}

	private static MotionEvent event(long down, long time, int action, float... xy) {
		// xy holds x, y pairs, one per pointer: event(d, d, ACTION_DOWN, 50, 50) gives one finger
		// at (50, 50); four values give two fingers with ids 0 and 1.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Obtained with meta state and button state 0, unit precision, device 0, edge flags 0,
		// source 0 and flags 0.
		return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A single tap on the current image, confirmed after the double-tap timeout. */
	private void tap() {
		long down = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart, short enough to count as a tap rather than a
		// press.
		pager().dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, 50, 50));
		pager().dispatchTouchEvent(event(down, down + 50, MotionEvent.ACTION_UP, 50, 50));
		// Advancing the clock 500 ms lets the pending double-tap check expire, so the gesture
		// counts as a single tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** A one-finger swipe to the left across the pager. */
	private void swipeLeft() {
		TouchViewPager pager = pager();
		float y = pager.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// Starts at 80% of the width; ten moves of 6% each, 10 ms apart, carry the finger to 20%,
		// so on a 1000-px pager x runs 800, 740, ..., 200.
		pager.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, pager.getWidth() * 0.8f, y));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(event(down, down + 10 * i, MotionEvent.ACTION_MOVE, pager.getWidth() * (0.8f - 0.06f * i), y));
		}
		// Lifting at 20% after 110 ms gives a fast leftward drag of 60% of the width.
		pager.dispatchTouchEvent(event(down, down + 110, MotionEvent.ACTION_UP, pager.getWidth() * 0.2f, y));
		app.idle();
	}

	/** Two fingers over the pager's middle, from 2 * from px apart to 2 * to px apart. */
	private void pinch(int from, int to) {
		TouchViewPager pager = pager();
		float x = pager.getWidth() / 2f;
		float y = pager.getHeight() / 2f;
		// Each of the eight moves spreads each finger by a further step; pinch(60, 140) gives a
		// step of 10, fingers 120 px apart growing to 280, while pinch(220, 100) gives -15,
		// shrinking 440 px to 200.
		float step = (to - from) / 8f;
		long down = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, x, y - from));
		// Pointer index 1 is encoded into the action by shifting it by ACTION_POINTER_INDEX_SHIFT,
		// so this is the second finger going down.
		pager.dispatchTouchEvent(event(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				x, y - from, x, y + from));
		for (int i = 1; i <= 8; i++) {
			pager.dispatchTouchEvent(event(down, down + 10 + 10 * i, MotionEvent.ACTION_MOVE, x, y - from - step * i, x, y + from + step * i));
		}
		// The second finger lifts first at the final spread, then the first finger ends the
		// gesture.
		pager.dispatchTouchEvent(event(down, down + 100, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				x, y - to, x, y + to));
		pager.dispatchTouchEvent(event(down, down + 110, MotionEvent.ACTION_UP, x, y - to));
		app.idle();
	}

	@Test
	public void browsesTitlesAndDatesSharesAndCloses() throws Exception {
		// External storage is reported as mounted before the share, whose stream is checked to end
		// in sharePic.png.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Opening at index 1 starts on image b.
		open(1, "a", "b", "c");
		assertEquals("Title b", text(R.id.photo_title));
		assertEquals("Day b", text(R.id.photo_date));

		click(R.id.next_button);
		assertEquals("Title c", text(R.id.photo_title));
		click(R.id.back_button);
		// Two backs from c land on a, the first image.
		click(R.id.back_button);
		assertEquals("Title a", text(R.id.photo_title));
		assertEquals("Day a", text(R.id.photo_date));

		View share = gallery.findViewById(R.id.photo_gallery_share_button);
		// Sharing waits until the button shows and the current image has a drawable.
		assertTrue(app.waitUntil(() -> share.getVisibility() == View.VISIBLE && pager().getCurrentImageView().getDrawable() != null, 5000));
		share.performClick();
		assertTrue(app.waitUntil(() -> shadowOf(gallery).peekNextStartedActivity() != null, 5000));
		// The started activity carries the ACTION_SEND intent as its EXTRA_INTENT extra, which
		// holds the title, subject and stream.
		Intent sent = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Title a", sent.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("Day a", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(sent.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("sharePic.png"));

		click(R.id.exit_button);
		// The exit button finishes the activity.
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void shareWhileTheImageIsStillLoadingClosesItsDialog() throws Exception {
		open(0, "a", "b", "c");
		View share = gallery.findViewById(R.id.photo_gallery_share_button);
		assertTrue(app.waitUntil(() -> share.getVisibility() == View.VISIBLE, 5000));
		// the third image is loading: its result waits for the main looper, which stays still meanwhile
		pager().setCurrentItem(2);
		share.performClick();
		// Sleeping without idling keeps the main looper still, so the third image's load result
		// stays undelivered while the share runs.
		Thread.sleep(300);
		// The dialog the share opened must close even though the image it waited for never
		// arrived.
		assertTrue(app.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 3000));
	}

	@Test
	public void slideshowStopsAtTheLastImage() throws Exception {
		open(0, "a", "b");
		click(R.id.play_button);
		// Starting the slideshow hides the bars.
		assertEquals(View.GONE, gallery.findViewById(R.id.bars_container).getVisibility());
		assertTrue(app.waitUntil(() -> pager().getCurrentItem() == 1, 5000));

		// Past the last image the slideshow ends: going back stays back.
		app.waitUntil(() -> false, 3500);
		click(R.id.back_button);
		app.waitUntil(() -> false, 3500);
		// After a manual back at the end, no further slideshow step moves the pager forward again.
		assertEquals(0, pager().getCurrentItem());
	}

	@Test
	public void aTapStopsTheSlideshowAfterPlayWasTappedTwice() throws Exception {
		// Five images keep the slideshow from reaching the end during the test.
		open(0, "a", "b", "c", "a", "b");
		click(R.id.play_button);
		assertTrue(app.waitUntil(() -> pager().getCurrentItem() == 1, 5000));
		click(R.id.play_button);
		assertTrue(app.waitUntil(() -> pager().getCurrentItem() == 2, 5000));
		// A further second passes before the tap, so the slideshow is mid-interval when it is
		// stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		tap();
		app.waitUntil(() -> false, 3500);
		// 3.5 seconds after the tap the pager is still on image 2, so the tap stopped the
		// slideshow.
		assertEquals(2, pager().getCurrentItem());
	}

	@Test
	public void aTapTogglesTheBarsAndSwipeDoesNotPageWhileTheImageIsZoomed() throws Exception {
		open(0, "a", "b", "c");
		// Zooming needs a loaded drawable, so the test waits for it first.
		assertTrue(app.waitUntil(() -> pager().getCurrentImageView().getDrawable() != null, 5000));
		TouchViewPager pager = pager();
		tap();
		// A single tap hides the bars.
		assertEquals(View.GONE, gallery.findViewById(R.id.bars_container).getVisibility());

		// Spreading the fingers from 120 to 280 px apart zooms in.
		pinch(60, 140);
		assertTrue(pager.getCurrentImageView().isZoomed());
		swipeLeft();
		// While zoomed, the swipe leaves the pager on the first image.
		assertEquals(0, pager.getCurrentItem());

		// Closing the fingers from 440 to 200 px apart zooms back out.
		pinch(220, 100);
		assertFalse(pager.getCurrentImageView().isZoomed());
		swipeLeft();
		assertEquals(1, pager.getCurrentItem());
		// After paging, the title follows to image b.
		assertEquals("Title b", text(R.id.photo_title));
	}
}
