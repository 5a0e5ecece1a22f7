/*
 * Shows a swipeable full-screen gallery of remote images, with title and date labels and buttons
 * for next, back, close, slideshow and share. onCreateView reads parallel arrays from the
 * arguments, all indexed by pager position, and feeds the URLs to an inner PagerAdapter that loads
 * each page through the image loader. The host activity must implement PhotoGalleryFragListener,
 * because onAttach casts it to get the close callback. The slideshow timer is started from the
 * play button and stopped by onSingleTap, a new play tap or onDestroy. Sharing writes the current
 * bitmap to a PNG on a worker thread and then opens a share chooser.
 */
package com.zalnovio.app.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main Fragment of Photo Gallery
 */
public class PhotoGalleryFragment extends Fragment {
	/**
	 * Argument keys; every array under these keys is read by pager position, so each must have at
	 * least as many entries as the URL array.
	 */
	public static final String KEY_IMAGE_URLS = "ImageUrls";
	public static final String KEY_TITLES_ARR = "Titles";
	public static final String KEY_TIMES_ARR = "TimesArr";
	public static final String KEY_SHARE_INFO_TITLES = "ShareInfoTitles";
	public static final String KEY_SHARE_INFO_SUBJECTS = "ShareInfoSubjects";
	public static final String KEY_SHARE_INFO_TEXTS = "ShareInfoTexts";
	public static final String KEY_SELECTED_IMAGE_INDEX = "SelectedImageIndex";

	public interface PhotoGalleryFragListener {
		void onCloseClicked();
	}

	/**
	 * Creates one page per URL; the inflated layout itself is the page key.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private String[] images;
		private LayoutInflater inflater;
		/**
		 * Made visible when any page finishes loading, not only the current page.
		 */
		private ImageView mShareButton;

		/**
		 * Calls getActivity(), so the adapter can only be built while the fragment is attached.
		 */
		ImagePagerAdapter(String[] images, ImageView shareButtom) {
			this.images = images;
			this.inflater = getActivity().getLayoutInflater();
			mShareButton = shareButtom;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return images.length;
		}

		/**
		 * Inflates a page, starts the async load and adds the page to the pager; the spinner shows
		 * until the load succeeds or fails.
		 */
		@Override
		public Object instantiateItem(View view, int position) {
			View imageLayout = inflater.inflate(R.layout.gallery_photo, null);
			final TouchImageView imageView = (TouchImageView) imageLayout.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

			// Gives the image view a back-reference so single taps can reach onSingleTap.
			imageView.setGalleryFrag(PhotoGalleryFragment.this);
			imageLoader.displayImage(images[position], imageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted() {
					spinner.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(FailReason failReason) {
					// Maps the loader's failure reason to a toast text.
					String message = null;
					switch (failReason) {
						case IO_ERROR:
							message = "Input/Output error";
							break;
						case OUT_OF_MEMORY:
							message = "Out Of Memory error";
							break;
						case UNKNOWN:
							message = "Unknown error";
							break;
					}
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

					spinner.setVisibility(View.GONE);
					// A failed page shows the platform delete icon in place of the photo.
					imageView.setImageResource(android.R.drawable.ic_delete);
				}

				@Override
				public void onLoadingComplete(Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
					mShareButton.setVisibility(View.VISIBLE);
				}
			});

			((ViewPager) view).addView(imageLayout, 0);
			imageLayout.setTag(Integer.valueOf(position));
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Works because instantiateItem returns the page view itself as the key.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved, so restoreState receives nothing.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private ImageView shareButton;
	private String[] mShareInfoTitles;
	private String[] mShareInfoSubjects;
	private String[] mShareInfoTexts;
	PhotoGalleryFragListener mPhotoGalleryFragListener;
	/**
	 * Null until the first play tap; holds the latest slideshow timer.
	 */
	private Timer mSlideshowTimer;
	private TouchViewPager mPager;
	private TextView mImageTitle;
	private TextView mImageDate;
	private String[] mTitles;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.photo_gallery, null);
		shareButton = (ImageView) root.findViewById(R.id.photo_gallery_share_button);
		shareButton.setVisibility(View.INVISIBLE);
		// The arguments bundle must be non-null.
		Bundle args = getArguments();
		String[] imageUrls = args.getStringArray(KEY_IMAGE_URLS);
		mTitles = args.getStringArray(KEY_TITLES_ARR);
		final String[] timesArr = args.getStringArray(KEY_TIMES_ARR);
		mShareInfoTitles = args.getStringArray(KEY_SHARE_INFO_TITLES);
		mShareInfoSubjects = args.getStringArray(KEY_SHARE_INFO_SUBJECTS);
		mShareInfoTexts = args.getStringArray(KEY_SHARE_INFO_TEXTS);
		// Start page defaults to 0 when the key is absent.
		int pagerPosition = args.getInt(KEY_SELECTED_IMAGE_INDEX, 0);

		// Empty URIs show a placeholder. IN_SAMPLE_INT decodes at an integer subsample, and
		// RGB_565 takes 2 bytes per pixel instead of 4, which lowers memory use. Each image fades
		// in over 300 ms.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.image_for_empty_url)
				.resetViewBeforeLoading().cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300)).build();

		mImageTitle = (TextView) root.findViewById(R.id.photo_title);
		mImageDate = (TextView) root.findViewById(R.id.photo_date);
		
		// Labels are set directly for the start page, since the page listener reacts only to page
		// changes; a start at index 0 changes no page.
		mImageTitle.setText(getItemTitle(pagerPosition));
		mImageDate.setText(timesArr[pagerPosition]);
		
		mPager = (TouchViewPager) root.findViewById(R.id.pager);
		mPager.setAdapter(new ImagePagerAdapter(imageUrls, shareButton));
		// Registered before setCurrentItem, so moving to a non-zero start page also updates the
		// labels.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				mImageTitle.setText(getItemTitle(position));
				mImageDate.setText(timesArr[position]);
			}
		});
		mPager.setCurrentItem(pagerPosition);
		setButtons(root);

		return root;
	}

	/**
	 * Looks up the title for a page; used for the start page and on every page change.
	 */
	private String getItemTitle(int position) {
		String title = mTitles[position];
		if(Utils.Strings.isBlankString(title))
		{
			// Blank titles are shown as a single space
			title = " ";
		}
		return title;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast throws ClassCastException if the host does not implement the listener.
		mPhotoGalleryFragListener = (PhotoGalleryFragListener) activity;
	}

	private void setButtons(View root) {
		ImageView nextButton = (ImageView) root.findViewById(R.id.next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int curItem = mPager.getCurrentItem();
				// ViewPager clamps the index, so next on the last page stays on it.
				mPager.setCurrentItem(curItem + 1);
			}
		});

		ImageView backButton = (ImageView) root.findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int curItem = mPager.getCurrentItem();
				// Back on page 0 asks for -1, which the pager clamps to 0.
				mPager.setCurrentItem(curItem - 1);
			}
		});

		ImageView closeButton = (ImageView) root.findViewById(R.id.exit_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPhotoGalleryFragListener.onCloseClicked();
			}
		});

		ImageView playButton = (ImageView) root.findViewById(R.id.play_button);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starting the slideshow toggles the bars, which hides them when they are showing.
				toggleBarsVisibility();
				// A tap on play replaces the previous timer, so cancelTimer always reaches the
				// running one.
				cancelTimer();
				mSlideshowTimer = new Timer();
				// Delay 0 and period 3000 ms: the first tick advances one page at once, then one
				// more page every 3 s.
				mSlideshowTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Timer tasks run on the timer's thread, so the pager is changed on the UI
						// thread.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								int curItem = mPager.getCurrentItem();
								mPager.setCurrentItem(curItem + 1);

								// The task cancels itself once a tick finds the pager on the last
								// page. With 5 images, a tick on index 4 tries index 5, which is
								// clamped, and 5 == 4 + 1 stops the task.
								if (mPager.getAdapter().getCount() == curItem + 1) {
									cancel();
								}
							}
						});
					}
				}, 0, 3000); // every 3 secs
			}
		});

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens on the UI thread and is dismissed on every path through the
				// worker.
				final ProgressDialog progressDlg = ProgressDialog.show(getActivity(), "",
						LocalizationManager.getInstance().getTranslatedString(
								"PhotoGalleryPreparingToShare", null));

				// Finding the bitmap, compressing it and writing the file run on a worker thread.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						int curImageIndex = mPager.getCurrentItem();
						boolean isExternalStorageWriteAble = checkWritable();
						File shareFileFullPath = null;
						if (isExternalStorageWriteAble) {
							File storagePublicDir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.zalnovio.app/tmp");
							if(!storagePublicDir.exists())
							{
								storagePublicDir.mkdirs();
							}
													
							// A fixed file name, so each share overwrites the previous file.
							shareFileFullPath = new File(storagePublicDir, "sharePic.png");
						}

						// get the current image displayed
						TouchImageView currentImageView = mPager.getCurrentImageView();
						// The share button shows once any image has loaded, so the current one may
						// still be loading (no drawable): then there is nothing to share.
						if (!(currentImageView.getDrawable() instanceof BitmapDrawable)) {
							progressDlg.dismiss();
							return;
						}
						Bitmap bitmap = ((BitmapDrawable) currentImageView.getDrawable()).getBitmap();
						// When external storage is not writable, shareFileFullPath stays null and
						// the method writes to internal storage instead.
						saveFileWorldReadAble(shareFileFullPath, bitmap, isExternalStorageWriteAble);
						Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						// The stream URI points to wherever saveFileWorldReadAble wrote the file
						// in each branch.
						if (isExternalStorageWriteAble) {
							shareIntent.putExtra(Intent.EXTRA_STREAM,
									Uri.fromFile(shareFileFullPath));
						} else {
							shareIntent.putExtra(
									Intent.EXTRA_STREAM,
									Uri.fromFile(getActivity().getFileStreamPath(
											"imageshare.png")));
						}
						// Subject, title and text come from the share arrays at the index of the
						// page being shared.
						shareIntent
								.putExtra(Intent.EXTRA_SUBJECT, mShareInfoSubjects[curImageIndex]);
						shareIntent.putExtra(Intent.EXTRA_TITLE, mShareInfoTitles[curImageIndex]);
						shareIntent.putExtra(Intent.EXTRA_TEXT, mShareInfoTexts[curImageIndex]);
						shareIntent.setType("image/png");
						progressDlg.dismiss();
						getActivity().startActivity(
								Intent.createChooser(shareIntent, LocalizationManager
										.getInstance().getTranslatedString(
												"TitleShareVia", null)));
					}
				});
				t.start();
			}
		});
	}

	@SuppressLint("WorldReadableFiles")
	private void saveFileWorldReadAble(File fileName, Bitmap image, boolean inExternalStorage) {
		FileOutputStream fos = null;
		try {
			if (inExternalStorage) {
				fos = new FileOutputStream(fileName);
			} else {
				getActivity().deleteFile("imageshare.png");
				fos = getActivity().openFileOutput("imageshare.png", Context.MODE_WORLD_READABLE);
			}
			image.compress(Bitmap.CompressFormat.PNG, 100 /* ignored for PNG */, fos);
		} catch (FileNotFoundException e) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returns true only for MEDIA_MOUNTED; a read-only mount or any other state counts as not
	 * writable.
	 */
	private boolean checkWritable() {
		boolean externalMediaStorageWritable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			externalMediaStorageWritable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			// to know is we can neither read nor write
		}
		return externalMediaStorageWritable;

	}

	/**
	 * Toggles visibility of the title & bottom bar
	 */
	private void toggleBarsVisibility() {
		// Switches the container between VISIBLE and GONE; INVISIBLE is treated the same as GONE
		// and becomes VISIBLE.
		final View bars = getView().findViewById(R.id.bars_container);
		final int visibility = bars.getVisibility();
		bars.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the slideshow so no tick runs after the fragment is destroyed.
		cancelTimer();
	}

	/**
	 * Leaves the field set; Timer.cancel has no effect on a timer that is already cancelled, so
	 * repeat calls do nothing.
	 */
	private void cancelTimer() {
		if (mSlideshowTimer != null) {
			mSlideshowTimer.cancel();
		}
	}

	/**
	 * Called when user single taps on the image
	 */
	void onSingleTap() {
		// A tap during the slideshow stops it, and the toggle brings back the bars that play hid.
		cancelTimer();
		toggleBarsVisibility();
	}
}
