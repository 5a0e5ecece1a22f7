/*
 * Drives LiveAlbumCameraActivity under Robolectric, with thumbnails and overlays written as PNG
 * files that the BackendRule server serves. The first test builds the activity from an intent with
 * parallel array extras and an output path. It fires the preview surface callbacks by hand, taps
 * an overlay, waits for its bitmap to load and presses done. The RecordingBitmap shadow,
 * registered through @Config, logs each compressed bitmap, so the test can check that the saved
 * picture contains the overlay. The second test turns the display to both landscape rotations and
 * checks that the chosen preview size is one the camera reports as supported.
 */
package com.zalnovio.app.pages.livealbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.BackendRule;
import com.zalnovio.app.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

import backend.BackendServer;

/**
 * The live album camera, started by its intent with two overlays served by the backend stand-in, with
 * Robolectric's camera: a chosen overlay is drawn over the picture, which is written as a JPEG and returned.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveAlbumCameraActivityTest.RecordingBitmap.class)
public class LiveAlbumCameraActivityTest {

	/** Robolectric's bitmap, remembering what each written (compressed) bitmap shows. */
	@Implements(Bitmap.class)
	public static class RecordingBitmap extends ShadowLegacyBitmap {
		/**
		 * Static, so the shadow instances and the test read one list; start() clears it so each
		 * test counts only its own writes.
		 */
		static final List<String> written = new ArrayList<String>();

		/**
		 * Records the description before delegating. The legacy shadow builds that description
		 * from the bitmap's size and what was drawn on it, so the test can see what the written
		 * picture holds. The return value and the stream output stay Robolectric's.
		 */
		@Override
		@Implementation
		protected boolean compress(Bitmap.CompressFormat format, int quality, OutputStream stream) {
			written.add(getDescription());
			return super.compress(format, quality, stream);
		}
	}

	@Rule
	public BackendRule backend = new BackendRule();

	@Before
	public void start() throws Exception {
		// BackendRule gives each test its own content folder, and the files written under files/
		// are the ones file(name) points at.
		File content = backend.content();
		new File(content, "files").mkdir();
		for (String name : new String[] { "t1", "t2", "o1", "o2" }) {
			// Thumbnails (names starting with t) are 20 by 40 and overlays are 60 by 40, so a
			// 60-pixel-wide bitmap on the preview shows that the full overlay loaded, not its
			// thumbnail.
			ImageIO.write(new BufferedImage(name.startsWith("t") ? 20 : 60, 40, BufferedImage.TYPE_INT_ARGB), "png", new File(content, "files/" + name + ".png"));
		}
		RecordingBitmap.written.clear();
	}

	private static String file(String name) {
		// Builds the URL of a PNG written in start(); for example, file("o2") ends in
		// /files/o2.png.
		return BackendServer.BASE_URL + "/files/" + name + ".png";
	}

	/**
	 * Alternates real sleeps, which let loading threads run, with 10 ms advances of the main
	 * looper, so that results they post get delivered. It gives up after 500 rounds and then fails
	 * through the final assert.
	 */
	private void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void takesThePictureWithTheChosenOverlayDrawnOverItAndReturnsIt() throws Exception {
		File picture = new File(backend.content(), "picture.jpg");
		// The arrays are parallel: index 1 is id 2, named Stars, with thumbnail t2 and overlay
		// image o2.
		Intent intent = new Intent(Intent.ACTION_MAIN)
				.putExtra(LiveAlbumCameraActivity.EXTRA_IDS, new int[] { 1, 2 })
				.putExtra(LiveAlbumCameraActivity.EXTRA_NAMES, new String[] { "Frame", "Stars" })
				.putExtra(LiveAlbumCameraActivity.EXTRA_THUMBNAILS, new String[] { file("t1"), file("t2") })
				.putExtra(LiveAlbumCameraActivity.EXTRA_IMAGES, new String[] { file("o1"), file("o2") })
				.putExtra(LiveAlbumCameraActivity.EXTRA_IMG_URI, picture.getPath());
		LiveAlbumCameraActivity camera = Robolectric.buildActivity(LiveAlbumCameraActivity.class, intent).setup().get();

		ViewGroup overlays = (ViewGroup) camera.findViewById(R.id.live_album_everlays_container);
		// One child per overlay, in extra order, so child 1 is Stars.
		assertEquals(2, overlays.getChildCount());
		assertEquals("Stars", ((TextView) overlays.getChildAt(1).findViewById(R.id.live_album_overlay_thumbnail_txt)).getText().toString());

		// the device makes the preview's surface: the camera opens
		SurfaceView preview = (SurfaceView) ((ViewGroup) camera.findViewById(R.id.live_album_camera_preview_root)).getChildAt(0);
		SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// The callback list is copied before iterating, so changes to the holder's list during
		// surfaceCreated don't disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceCreated(holder);
		}

		// the tapped overlay shows over the preview
		overlays.getChildAt(1).performClick();
		ImageView overlayImage = (ImageView) camera.findViewById(R.id.live_album_camera_preview_overlay_image);
		// The overlay loads off the main thread, so the drawable only appears after idleUntil lets
		// the load finish and its result post.
		idleUntil(() -> overlayImage.getDrawable() instanceof BitmapDrawable);
		Bitmap overlay = ((BitmapDrawable) overlayImage.getDrawable()).getBitmap();
		assertEquals(60, overlay.getWidth());

		camera.findViewById(R.id.live_album_preview_button_done).performClick();
		// Runs what the done button posted, including writing the picture and finishing.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		assertEquals("file://" + picture.getPath(), shadowOf(camera).getResultIntent().getStringExtra(LiveAlbumCameraActivity.EXTRA_IMG_URI));
		assertTrue(picture.length() > 0);
		// the written picture has the overlay drawn on it, and the overlay (still in the image cache) is intact
		assertEquals(1, RecordingBitmap.written.size());
		// The one written bitmap's description must contain the overlay's own description, meaning
		// the overlay was drawn onto the picture before compress. The full description is the
		// failure message.
		assertTrue(RecordingBitmap.written.get(0), RecordingBitmap.written.get(0).contains(((ShadowLegacyBitmap) shadowOf(overlay)).getDescription()));
		assertFalse(overlay.isRecycled());
	}

	@Test
	public void theLandscapePreviewTakesASupportedSize() throws Exception {
		// An empty id array gives no overlays, so only the preview path runs.
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(LiveAlbumCameraActivity.EXTRA_IDS, new int[0]);
		LiveAlbumCameraActivity camera = Robolectric.buildActivity(LiveAlbumCameraActivity.class, intent).setup().get();
		SurfaceView preview = (SurfaceView) ((ViewGroup) camera.findViewById(R.id.live_album_camera_preview_root)).getChildAt(0);
		SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Each landscape rotation gets a fresh surfaceCreated and a 640 by 480 surfaceChanged,
		// which is when the activity chooses its preview size.
		for (int rotation : new int[] { Surface.ROTATION_90, Surface.ROTATION_270 }) {
			shadowOf(camera.getWindowManager().getDefaultDisplay()).setRotation(rotation);
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, 0, 640, 480);
			}
			// mCamera is read straight from the activity, and its current preview size must be one
			// of its supported sizes.
			Camera.Parameters parameters = camera.mCamera.getParameters();
			assertTrue(parameters.getSupportedPreviewSizes().contains(parameters.getPreviewSize()));
		}
	}
}
