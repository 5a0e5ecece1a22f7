package com.zalnovio.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.Browser;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.IGeoLocation;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.data.ShareInfo;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.gallery.PhotoGalleryActivity;
import com.zalnovio.app.internalbrowser.InternalBrowserActivity;
import com.zalnovio.app.layout.LayoutApplier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Static helpers grouped by concern. init(Context) must run before anything that reads the display
 * metrics, the screen density or the play icon, since those statics are only set there.
 */
public class Utils {

	private static final String EMAIL_REGEX = ".+@.+";

	private static DisplayMetrics mDisplayMetrics;

	private static String APP_VERSION_CODE = null;

	public static int TAB_PLACEMENT = 0;
	public static int GRID_PLACEMENT = 1;
	public static int LIST_PLACEMENT = 2;
	public static int ABOUT_US_PACEMENT = 3;

	/**
	 * Conduit image size ids, indexed by [placement][screen density].
	 */
	private static final int[][] DEVICE_CODE = new int[][] { { 1, 4, 7, 14 }, { 2, 5, 8, 15 }, { 3, 6, 9, 15 }, { 12, 11, 16, 8 } };

	/**
	 *  Contains the current density of the screen. 
	 */
	private static int mScreenDensity = -1;
	
	/**
	 * A method that will prepare the Utils class, should be called as early as possible.  
	 * @param context
	 */
	public static void init(Context context){
		// Kept for later dp conversions and density lookups; both would fail with a null pointer
		// if init had not run first.
		mDisplayMetrics = context.getResources().getDisplayMetrics();
		
		// get version and initials for the Log class
		String applicationVersion = "UnknownVersion\\";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The tag becomes the prefix plus the version code plus a backslash. If the package
			// cannot be found, it keeps "UnknownVersion\".
			applicationVersion = packageInfo.versionCode  + "\\";
		} 
		catch (PackageManager.NameNotFoundException e) {}
		Log.APPLICATION_TAG = Log.APPLICATION_TAG_PREFIX + applicationVersion;
		// The version shown to users (about us) is the one reported to JS (Configuration)
		APP_VERSION_CODE = context.getString(R.string.app_version);
		
		// The cast needs play_video to be a bitmap resource; getBitmap(..., isVideo=true) draws
		// this icon over video thumbnails.
		UI.PLAY_VIDEO_ICON = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.play_video)).getBitmap();
	}
	
	public static void setApplicationVersion(String version){
		APP_VERSION_CODE = version;
		// Overrides the version-code tag set in init with the given version string, in the same
		// "prefix + version + \" form.
		Log.APPLICATION_TAG = Log.APPLICATION_TAG_PREFIX + version + "\\";
	}

	public static String getApplicationVersion(){
		return APP_VERSION_CODE;
	}
	
	/**
	 * Returns null when brand links are hidden or the brand name is blank. When set, the text
	 * starts with two line breaks so it can be appended directly to a share body, and ": link" is
	 * added only if the link is not blank.
	 */
	public static String getApplicationBrandText() {
		String ans = null;
		
		IAppData data = Injector.getInstance().inject(IAppData.class);
		IAppData.IBrand brand = data.getApplicationBrand();
		
		if(brand.showBrandLinks()){
			String brandLink = brand.getBrandLink();
			String brandName = brand.getBrandName();
			if(!Strings.isBlankString(brandName)){
				StringBuilder sb = new StringBuilder();
				// handle the brand link placeholder
				HashMap<String, String> translationParamMap = new HashMap<String, String>();
				translationParamMap.put("brand", brandName);
				sb.append("\n\n").append(LocalizationManager.getInstance().getTranslatedString("SShareMailPowerByBrand", translationParamMap));
				if (!Strings.isBlankString(brandLink)) {
					sb.append(": ").append(brandLink);
				}
				ans = sb.toString();
			}
		}
		return ans;
	}
	
	/**
	 * Wraps android.util.Log and puts APPLICATION_TAG in front of every tag. For example, with
	 * version 57, the tag "Net" is logged as "ConduitApp\57\Net".
	 */
	public static final class Log {

		private static final String APPLICATION_TAG_PREFIX = "ConduitApp\\";
		private static boolean mIsLoggable = true;
		private static String APPLICATION_TAG = "ConduitApp\\";
		
		public static void v(String tag, String msg) {
			if (mIsLoggable)
				android.util.Log.v(APPLICATION_TAG + tag, msg);
		}

		public static void v(String tag, String msg, Throwable tr) {
			if (mIsLoggable)
				android.util.Log.v(APPLICATION_TAG + tag, msg, tr);
		}

		public static void d(String tag, String msg) {
			if (mIsLoggable)
				android.util.Log.d(APPLICATION_TAG + tag, msg);
		}

		public static void d(String tag, String msg, Throwable tr) {
			if (mIsLoggable)
				android.util.Log.d(APPLICATION_TAG + tag, msg, tr);
		}

		public static void i(String tag, String msg) {
			if (mIsLoggable)
				android.util.Log.i(APPLICATION_TAG + tag, msg);
		}

		public static void i(String tag, String msg, Throwable tr) {
			if (mIsLoggable)
				android.util.Log.i(APPLICATION_TAG + tag, msg, tr);
		}

		public static void w(String tag, String msg) {
			if (mIsLoggable)
				android.util.Log.w(APPLICATION_TAG + tag, msg);
		}

		public static void w(String tag, String msg, Throwable tr) {
			if (mIsLoggable)
				android.util.Log.w(APPLICATION_TAG + tag, msg, tr);
		}

		public static void e(String tag, String msg) {
			if (mIsLoggable)
				android.util.Log.e(APPLICATION_TAG + tag, msg);
		}

		public static void e(String tag, String msg, Throwable tr) {
			if (mIsLoggable)
				android.util.Log.e(APPLICATION_TAG + tag, msg, tr);
		}

	}

	/**
	 * Bitmap decoding and processing helpers
	 */
	public static class Images {

		/**
		 * Calculates the sample size needed to decode an image of the given bounds close to the requested size.
		 * @param options options holding the decoded bounds of the image
		 * @param reqWidth the requested width
		 * @param reqHeight the requested height
		 * @return the sample size to decode with
		 */
		public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
			int height = options.outHeight;
			int width = options.outWidth;
			int inSampleSize = 1;
			// The sample size stays 1 unless the image is larger than the request in at least one
			// dimension.
			if (height > reqHeight || width > reqWidth) {
				int heightRatio = Math.round((float) height / (float) reqHeight);
				int widthRatio = Math.round((float) width / (float) reqWidth);
				// Uses the smaller rounded ratio so that neither side ends up much below the
				// request. For example, 4000x3000 with a request of 1000x1000 gives ratios 4 and
				// 3, so the sample size is 3.
				inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			}
			return inSampleSize;
		}

		/**
		 * Decodes the image at the given uri, downsampled to roughly maxSize x maxSize.
		 * @param imageUri the image uri
		 * @param contentResolver resolver used to open the image
		 * @param maxSize the requested maximal dimension
		 * @return the decoded bitmap or null if it could not be read
		 */
		public static Bitmap sampleBitmapFromUri(Uri imageUri, ContentResolver contentResolver, int maxSize) {
			Bitmap bitmap = null;
			try {
				// first pass reads only the bounds
				InputStream is = contentResolver.openInputStream(imageUri);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, options);
				is.close();

				is = contentResolver.openInputStream(imageUri);
				options.inJustDecodeBounds = false;
				// The sample size is computed from outWidth/outHeight, which the bounds pass
				// filled in; this line must stay after that pass.
				options.inSampleSize = calculateInSampleSize(options, maxSize, maxSize);
				bitmap = BitmapFactory.decodeStream(is, null, options);
				is.close();
			}
			catch (IOException e) {}
			// Returns null when the uri cannot be opened or decoded.
			return bitmap;
		}

		/**
		 * Creates a callback that sets the loaded image filled with bgColor, keeping only the image's alpha shape.
		 * @param bgColor the fill color
		 * @return the callback
		 */
		public static BitmapAjaxCallback createBitmapCallbackMasking(final int bgColor) {
			return new BitmapAjaxCallback() {
				@Override
				protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					Bitmap result = bm;
					if (bm != null) {
						Canvas canvas = new Canvas();
						int imageHeight = bm.getHeight();
						int imageWidth = bm.getWidth();
						// Draws on a new ARGB_8888 bitmap so the output has an alpha channel,
						// whatever config the loaded image had.
						result = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
						canvas.setBitmap(result);

						Paint paint = new Paint();
						paint.setFilterBitmap(false);

						Paint color = new Paint();
						color.setColor(bgColor);
						color.setStyle(Paint.Style.FILL_AND_STROKE);
						canvas.drawRect(0, 0, imageWidth, imageHeight, color);

						// DST_IN keeps the color fill only where the image is opaque, scaled by
						// the image's alpha. The result is the image's silhouette in bgColor.
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
						canvas.drawBitmap(bm, 0, 0, paint);
						paint.setXfermode(null);
					}
					iv.setImageBitmap(result);
				}
			};
		}
	}

	/**
	 * This class contains String util functions
	 */
	public static class Strings {

		/**
		 * A function that will check if a string consists of only white spaces. 
		 * @param str the string to check
		 * @return true if the string is blank or consists of only white spaces and false otherwise.
		 */
		public static boolean isBlankString(String str){

			// Null and empty strings both count as blank, so callers can pass null.
			if ((str == null) || (str.length() == 0)) {
				return true;
			}
			int strLen = str.length();
			for (int i = 0; i < strLen; i++) {
				if ((Character.isWhitespace(str.charAt(i)) == false)) {
					return false;
				}
			}
			return true;
		}	

		/**
		 * Checks that the provided String is a valid EMAIL string.
		 * @param emailText
		 * @return True if emailText is an EMAIL string. False otherwise.
		 */
		public static boolean isValidEmail(String emailText) {
			// Only checks for at least one character on each side of an '@'. For example, "a@b"
			// matches, while "@b" and "a@" do not.
			return Pattern.matches(EMAIL_REGEX, emailText);
		}

		/**
		 * Converts integer to a string representation of the string, <b>with leading zeros</b>, for example will return 005 for int 5 if the numOfDigits is 3
		 * @param num The number to convert
		 * @param numOfDigits The number of desired digits
		 * @return
		 */
		public static String intToString(int num, int numOfDigits) {
			// Builds a DecimalFormat pattern made of numOfDigits zeros. With numOfDigits 3, 5
			// becomes "005". Longer numbers are not cut, so 1234 stays "1234".
			char[] zeros = new char[numOfDigits];
			Arrays.fill(zeros, '0');
			DecimalFormat df = new DecimalFormat(String.valueOf(zeros));
			return df.format(num);
		}

		/**
		 * Remove HTML tags from s string.
		 * @param text String containing html code.
		 * @return The string without html tags.
		 */
		public static String stripHTMLTags(String text) {
			int startTag = 0;
			int endTag = 0;
			while(true){
				startTag = text.indexOf("<");
				if(startTag < 0)
					break;
				endTag = text.indexOf(">", startTag);
				// Stops when no '>' follows the '<'; the text from that '<' on is then returned
				// unchanged.
				if(endTag <= 0)
					break;

				// removes every occurrence of the found tag
				text = text.replace(text.substring(startTag, ++endTag), "");
			}

			return text;
		}

		/**
		 * Converts html to styled text without its replacement spans (such as images).
		 * @param text String containing html code.
		 * @return The styled text.
		 */
		public static CharSequence getEmailContent(String text) {
			CharSequence res = Html.fromHtml(text);
			
			// remove replacement spans (e.g. <img>) from html
			if(res!=null){
				SpannableStringBuilder ssb = new SpannableStringBuilder(res);

				ReplacementSpan[] spans = ssb.getSpans(0,ssb.length(), ReplacementSpan.class);
				for (ReplacementSpan span : spans) {
					// Remove original content
					ssb.replace(ssb.getSpanStart(span),ssb.getSpanEnd(span),"");
					// Remove span
					ssb.removeSpan(span);
				}
				res = ssb;
			}
			return res;
		}
		
		public static String removeTag(String html, String tag){
			String removedTag = html;
			
			// Matching ignores case: both the search copy and the tag are lowercased, while the
			// original casing is kept in the returned text.
			String startTAg = "<" + tag.toLowerCase();
			String endTag = "</" + tag.toLowerCase() + ">";
			
			String removedTagLwr = removedTag.toLowerCase();
			int startInd = removedTagLwr.indexOf(startTAg);
			
			while(startInd >= 0){
				int endStartInd = removedTagLwr.indexOf(">", startInd);
				int endInd;
				// A tag that ends in "/>" is self-closing, so it is removed only up to its '>'.
				// Otherwise removal runs through the matching closing tag.
				if(endStartInd >= 0 && removedTag.charAt(endStartInd -1) == '/'){
					endInd = endStartInd +1;
				}
				else {
					endInd = removedTagLwr.indexOf(endTag, endStartInd);
					if(endInd >= 0){
						endInd += endTag.length();
					}
				}
				
				String temp = removedTag.substring(0, startInd);
				// The text after the removed element is kept only when the end lies past the start
				// and inside the string. Otherwise everything from the tag onward is dropped.
				if(endInd > startInd && endInd < removedTag.length()){
					temp += removedTag.substring(endInd);
				}
				removedTag = temp;
				
				removedTagLwr = removedTag.toLowerCase();
				// Searches again from the start of the shortened text, so nested and repeated tags
				// are all removed.
				startInd = removedTagLwr.indexOf(startTAg);
			}
			
			return removedTag;
		}
	}

	/**
	 * Basic UI manipulation
	 */
	public static class UI {

		public static final int DENSITY_XXHIGH = 480;
		public static final int DENSITY_XHIGH = 320;

		private static Bitmap PLAY_VIDEO_ICON;

		/**
		 *  Contains conduit image ID param
		 */
		private static final String IMAGE_SIZE_ID = "sizeId";	
		
		public static String getIconUrl(int placement, String url) {
			int iconCode = getIconCode(placement);
			if ((iconCode >= 0) && (url != null)) {
				// Appends with '&' only when a query already exists past position 0. For example,
				// "x.png?a=1" becomes "x.png?a=1&sizeId=9" and "x.png" becomes "x.png?sizeId=9".
				if (url.indexOf('?') > 0){
					url += "&" + IMAGE_SIZE_ID;
				}
				else{
					url += "?" + IMAGE_SIZE_ID;
				}
				url += "=" + iconCode;
			}
			return url;
		}

		private static int getIconCode(int placement) {
			// A negative placement gives -1, so getIconUrl leaves the url unchanged. The placement
			// must be between 0 and 3 to index DEVICE_CODE.
			return (placement >= 0) ? DEVICE_CODE[placement][getScreenDensity()] : -1;
		}

		/**
		 * Returns the column of DEVICE_CODE matching the screen density.
		 */
		private static int getScreenDensity() {
			// Computed once and cached. Later changes to the display density are not picked up.
			if (mScreenDensity > -1) {
				return mScreenDensity;
			} else {
				switch (mDisplayMetrics.densityDpi) {
				case DisplayMetrics.DENSITY_MEDIUM:
					mScreenDensity = 0;
					break;
				// TV density (213) shares the xhdpi column with 320.
				case DisplayMetrics.DENSITY_TV:
				case UI.DENSITY_XHIGH:
					mScreenDensity = 2;
					break;
				case DisplayMetrics.DENSITY_HIGH:
					mScreenDensity = 1;
					break;
				case UI.DENSITY_XXHIGH:
					mScreenDensity = 3;
					break;
				default:
					mScreenDensity = 0;
					// Densities not listed fall into a column by range: above 480 goes to 3, above
					// 320 goes to 2, and anything else goes to 0. For example, 400 dpi maps to 2
					// and 240 <= dpi < 320 values other than the listed ones map to 0.
					if(mDisplayMetrics.densityDpi > UI.DENSITY_XXHIGH){
						mScreenDensity = 3;
					}
					else if(mDisplayMetrics.densityDpi > UI.DENSITY_XHIGH){
						mScreenDensity = 2;
					}
				}
				return mScreenDensity;
			}
		}

		/**
		 * Converts density-independent pixel (dp) to pixel. 
		 * This unit is used to convert pixel-dependent custom dimensions to ones that will give the same relative dimensions on screens with different densities.
		 * @param dp The value in dp
		 * @return The value in pixels
		 */
		public static int convertDpToPx(float dp){
			// Truncates toward zero. For example, 1.5 dp at density 1.5 is 2.25 px, which becomes
			// 2.
			return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mDisplayMetrics);		
		} 

		// older Android versions lack Display.getSize
		public static Point getScreenDimensions(Activity activity, Point size, DisplayMetrics metrics){

			// Null arguments are replaced with new objects. Otherwise the caller's objects are
			// filled in, and metrics is filled as a side result.
			if(metrics == null){
				metrics = new DisplayMetrics();
			}

			if(size == null){
				size = new Point();
			}


			Display display = activity.getWindowManager().getDefaultDisplay();
			display.getMetrics(metrics);

			int sdkInt = Build.VERSION.SDK_INT;

			// API 14 is the check used here for Display.getSize; below it, the width and height
			// getters are used instead.
			if(sdkInt >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // if Android 4.0 and up
				display.getSize(size);
			} else {
				size.x = display.getWidth();
				size.y = display.getHeight();
			}
			return size;
		}
		
		/**
		 * Helper function for setting an image in the UI.
		 * 
		 * @param imageView The ImageView to set the image in
		 * @param imgUrl The image's url
		 * @param roundness The desired roundness of the image corners
		 */
		public static void setImage(ImageView imageView, String imgUrl, int roundness){
			ImageOptions options = new ImageOptions();
			options.animation = AQuery.FADE_IN_NETWORK;
			options.memCache = true;
			options.fileCache = true;
			options.targetWidth = 0;
			options.fallback = 0;
			options.preset = null;
			options.ratio = 1f;
			// The roundness is given in dp and converted to pixels for AQuery.
			options.round = Utils.UI.convertDpToPx(roundness);

			AQuery aq = new AQuery(imageView);
			
			aq.image(imgUrl, options);
		}
		
		/**
		 * Draw a play icon in the middle of the input image
		 * @param bm
		 * @param playBitmap
		 * @return
		 */
		private static Bitmap drawPlayOnBitmap(Bitmap bm, Bitmap playBitmap) {
			Bitmap bitmapWithPlay = bm;
			Canvas canvas;
			// Mutable bitmaps are drawn on directly, so the caller's bitmap is changed. Immutable
			// ones are copied first, because a Canvas cannot wrap them.
			if(bm.isMutable()){
				canvas = new Canvas(bm);
			}
			else{
				Bitmap.Config type = bm.getConfig();
				bitmapWithPlay = bm.copy(type, true);
				canvas = new Canvas(bitmapWithPlay);
			}
			// Centers the icon. For example, a 200x100 image with a 40x40 icon draws the icon at
			// (80, 30).
			canvas.drawBitmap(playBitmap, bm.getWidth()/2 - playBitmap.getWidth()/2, bm.getHeight()/2 - playBitmap.getHeight()/2, null);
			return bitmapWithPlay;
		}


		/**
		 * Scales the given bitmap to the given width, keeping its aspect ratio and not exceeding the given height.
		 * <p>
		 * If given bitmap is a video, add a play icon on top of it.
		 * <p>
		 * 
		 * @param resources
		 *            the application's resources
		 * @param bm
		 *            the bitmap to scale
		 * @param width
		 *            dimension resource of the desired width of the bitmap
		 * @param height
		 *            dimension resource of the maximal height of the bitmap
		 * @param isVideo
		 *            true if the bitmap is a video sample
		 * @return the scaled bitmap (with play button added in case of a video
		 *         sample)
		 */
		public static Bitmap getBitmap(Resources resources, Bitmap bm,
				int width, int height, boolean isVideo) {
			// width and height are dimension resource ids, not pixel values.
			float maxWidth = resources.getDimension(width);
			float maxHeight = resources.getDimension(height);
			
			return getBitmap(bm, maxWidth, maxHeight, isVideo);
		}

		/**
		 * Scales the given bitmap to the given width, keeping its aspect ratio and not exceeding the given height.<p>
		 * If given bitmap is a video, add a play icon on top of it.
		 * <p>
		 * 
		 * @param bm the bitmap to scale
		 * @param maxWidth the desired width of the bitmap
		 * @param maxHeight the maximal height of the bitmap
		 * @param isVideo true if the bitmap is a video sample 
		 * @return the scaled bitmap (with play button added in case of a video sample)
		 */
		public static Bitmap getBitmap(Bitmap bm, float maxWidth, float maxHeight, boolean isVideo) {
			float dstWidth = maxWidth;
			
			// Height after scaling to maxWidth, then shrunk to fit maxHeight if needed. For
			// example, a 200x100 bitmap with max 100x40 gives height 50 and factor 0.8, so the
			// result is 80x40.
			float currentHeight = bm.getHeight() * (maxWidth / bm.getWidth());
			float dstHeight = currentHeight;
			float factor = maxHeight / currentHeight;
			if (factor < 1) {
				dstHeight = maxHeight;
				dstWidth = maxWidth * factor;
			}

			// The float sizes are truncated to whole pixels. Filtering is off, which gives
			// nearest-neighbour scaling.
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, (int)dstWidth, (int)dstHeight, false);
			if(isVideo){
				resizedBitmap = drawPlayOnBitmap(resizedBitmap, PLAY_VIDEO_ICON);
			}
			return resizedBitmap;
		}

		public static void addShareButton(final SocialInfo siCopy,
				AQuery aq, final FragmentActivity fragAct) { 
			addShareButton(siCopy, aq, fragAct, null, null);	
		}

		public static void addShareButton(final SocialInfo siCopy,
				AQuery aq, final FragmentActivity fragAct, String btnText, String altLinkURL) { 
			aq = aq.id(R.id.share_button_container);
			// The button is hidden only when neither share data nor a fallback URL exists.
			if(siCopy == null && altLinkURL == null){
				aq.gone();
			}
			else{
				if(btnText == null)
					btnText = LocalizationManager.getInstance().getTranslatedString("HtmlTextShareButtonText", null);

				aq.id(R.id.share_button_text).text(btnText);

				final String altURL = altLinkURL;
				aq.id(R.id.share_button_container).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openShareIntent(siCopy, altURL, fragAct);
						
					}
				});
			}
		}
		
		public static void openShareIntent(final SocialInfo siCopy, String altLinkURL, final FragmentActivity fragAct){
			// handle case where just the URL is shared
			Intent shareIntent;
			// With no SocialInfo, the fallback URL is simply opened with ACTION_VIEW instead of a
			// chooser.
			if(siCopy == null){
				shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(altLinkURL));
			}
			else{
				// handle case where more then just URL is shared
				shareIntent = Utils.Social.parseShareData(fragAct, siCopy);
			}
			fragAct.startActivity(shareIntent);
		}

		public static void addShareButton(final ShareInfo siCopy,
				AQuery aq, final FragmentActivity fragAct) {
			aq = aq.id(R.id.share_button_container);
			if(siCopy != null){
				String btnText = LocalizationManager.getInstance().getTranslatedString("HtmlTextShareButtonText", null);
				aq.id(R.id.share_button_text).text(btnText);
				aq.id(R.id.share_button_container).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (siCopy != null) {
							Intent shareIntent = Utils.Social.parseShareData(fragAct, siCopy);
							fragAct.startActivity(shareIntent);
						}
					}
				});
			}
			else{
				aq.gone();
			}

		}

		public static void addShowOnMap(final IGeoLocation dataCopy, final ConduitFragAct fragAct, AQuery aq, final String title) {
			aq = aq.id(R.id.show_on_map_button_container);
			// A location of exactly (0, 0) is treated as having no location, and the button is
			// hidden.
			if(dataCopy != null && (dataCopy.getLatitude() != 0d || dataCopy.getLongitude() != 0d)){
				String btnText = LocalizationManager.getInstance().getTranslatedString("HtmlTextShowOnMapButtonStr", null);
				aq.id(R.id.show_on_map_button_text).text(btnText);
				aq.id(R.id.show_on_map_button_container).clicked(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						fragAct.showMap(dataCopy.getLatitude(), dataCopy.getLongitude(), title, "");

					}
				});
			}
			else{
				aq.gone();
			}
		}

		/**
		 * Sets the FragmentTransaction animation according to the application's navigation type
		 * @param fragTransaction
		 */
		public static void setTransactionAnimByNav(FragmentTransaction fragTransaction){

			INavigationProvider nav = Injector.getInstance().inject(INavigationProvider.class);
			int navigationType = nav.getNavigationType();
			switch(navigationType){
			// List navigation slides: the direction is mirrored for right-to-left layouts so that entering
			// content comes from the reading side. Grid navigation fades. Any other type keeps the default
			// animations.
			case INavigationProvider.NAV_LIST:
				if(AppDataOld.getInstance().getAppLayout().getMeta().isRtl()){
					fragTransaction.setCustomAnimations(
							R.anim.slide_in_left, R.anim.slide_out_right,
							R.anim.slide_in_right, R.anim.slide_out_left);
				}
				else{
					fragTransaction.setCustomAnimations(
							R.anim.slide_in_right, R.anim.slide_out_left,
							R.anim.slide_in_left, R.anim.slide_out_right);
				}
				break;
			case INavigationProvider.NAV_GRID:
				fragTransaction.setCustomAnimations(
						R.anim.fade_in, R.anim.fade_out,
						R.anim.fade_in, R.anim.fade_out);
				break;
			default:
				break;
			}
		}
		
		public static Drawable createDrawableForScreenDivider(int theme, boolean isRtl){
			Drawable res = null;
			// A fully transparent theme color gives null, meaning no divider. Otherwise the
			// gradient fades from the theme color to transparent, starting on the right for RTL.
			if(theme != android.graphics.Color.TRANSPARENT) {
				res =
						new GradientDrawable(
								isRtl ? GradientDrawable.Orientation.RIGHT_LEFT : GradientDrawable.Orientation.LEFT_RIGHT,
										new int[] {theme, android.graphics.Color.TRANSPARENT}
								);
			}
			return res;
		}
		
		public static String  wrapHTMLWithStyle(Resources res, String html, boolean useRTLDirection, String textColor, String linkColor) {
			// Blank html is returned as it is, with no wrapping.
			if (!Strings.isBlankString(html)) {
		    	if (Strings.isBlankString(textColor)) {
		    		textColor = "clr_contTypeA_txt";
		    	}
		    	if (Strings.isBlankString(linkColor)) {
		    		linkColor = "clr_contTypeA_lnkTxt";
		    	}
		    	
		        StringBuilder style = new StringBuilder();
		        String lnkClr = "#";
		        try {
		        	lnkClr += Color.getRGBColorForTag(linkColor);
		        	style.append("; color: #").append(Color.getRGBColorForTag(textColor));
		        	
		        } catch (Exception er) {
		        	Utils.Log.e("Utils.UI", "Error during color conversion: ", er);
		        	style = new StringBuilder();
		        	lnkClr = "#0000FF";
		        }
		            
		        
		        // strip the two-character unit suffix from the dimension string
		        int lenFirst = res.getString(R.dimen.text_title_size_1).length();
		        String firstSizeStr = res.getString(R.dimen.text_title_size_1);
		        float firstSize = Float.parseFloat(firstSizeStr.substring(0,lenFirst-2));
		        
		        style.append("; font-size: ").append(firstSize).append("px");
		        
		        StringBuilder fullhtml = new StringBuilder("<html");
		        if(useRTLDirection){
		        	fullhtml.append(" dir=rtl");
		        }
		        fullhtml.append("><head/>");
		        // The body background is fully transparent so the host view's background shows
		        // through. Every "<a " tag gets the link color inline.
		        fullhtml.append("<body style=\"background-color: rgba(0, 0, 0, 0.00)").append(style).append("\">")
		            .append(html.replaceAll("<a ", "<a style=\"color: " + lnkClr + "\""))
		            .append("</body></html>");
		            
		        html = fullhtml.toString();
		    }
			return html;
		}
	}

	/**
	 * Color conversion helpers
	 */
	public static class Color {

		public static final int DEGREES = 360;

		private static String getRGBColorForTag(String tag) {
			// A blank tag gives the literal "#999999", which already has a '#'; colorToRGB output
			// does not.
			return !Strings.isBlankString(tag) ? colorToRGB(LayoutApplier.getInstance().getDefaultBgColorForTag(tag)) : "#999999";
		}

		private static String colorToRGB(int color) {
			float[] hsv = new float[3];
			android.graphics.Color.colorToHSV(color, hsv);
			// Android gives the hue in degrees, and hsvToRgb expects a value between 0 and 1.
			return hsvToRgb(hsv[0] / DEGREES, hsv[1], hsv[2]);
		}

		/**
		 * Converts an HSV color (all components in [0, 1)) to a hex RGB string without the leading '#'.
		 */
		public static String hsvToRgb(float hue, float saturation, float value) {
			// The integer sector 0 to 5 chooses the component order. A hue of exactly 1.0 gives
			// sector 6 and reaches the exception. For example, hue 0.5 gives h = 3 and f = 0,
			// which produces cyan ordering.
			int h = (int) (hue * 6);
			float f = hue * 6 - h;
			float p = value * (1 - saturation);
			float q = value * (1 - f * saturation);
			float t = value * (1 - (1 - f) * saturation);

			switch (h) {
			case 0:
				return rgbToString(value, t, p);
			case 1:
				return rgbToString(q, value, p);
			case 2:
				return rgbToString(p, value, t);
			case 3:
				return rgbToString(p, q, value);
			case 4:
				return rgbToString(t, p, value);
			case 5:
				return rgbToString(value, p, q);
			default:
				throw new RuntimeException("Something went wrong when converting from HSV to RGB. Input was " + hue + ", " + saturation + ", " + value);
			}
		}

		public static String rgbToString(float r, float g, float b) {
			// Each component is scaled by 256. Full intensity, 1.0, becomes 256, which is "100" in
			// hex and is then mapped to "ff".
			String rs = validateRGB(Integer.toHexString((int) (r * 256)));
			String gs = validateRGB(Integer.toHexString((int) (g * 256)));
			String bs = validateRGB(Integer.toHexString((int) (b * 256)));
			return rs + gs + bs;
		}

		/**
		 * Clamps a full-intensity component to "ff"; anything not two hex digits long becomes "00".
		 */
		private static String validateRGB(String rgbHex) {
			if (rgbHex != null) {
				if (rgbHex.equals("100")) {
					return "ff";
				}
				// Values below 16 produce a single hex digit and come out as "00". For example,
				// 0.05 * 256 = 12 gives "c", which becomes "00".
				if (rgbHex.length() == 2) {
					return rgbHex;
				}
			}
			return "00";
		}
	}

	/**
	 * Helpers for building share intents.
	 */
	public static class Social {

		static List<String> EMAIL_APPS = null;
		/**
		 * Builds a list of application packages that can send emails
		 * @param context
		 */
		private static void buildEmailApps(Context context){
			// Built once per process and cached; apps installed later are not added.
			if(EMAIL_APPS == null){
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				List<ResolveInfo> emailResInfo = context.getPackageManager().queryIntentActivities(emailIntent, 0);
				EMAIL_APPS = new ArrayList<String>();
				if (!emailResInfo.isEmpty()){
					for (ResolveInfo ri : emailResInfo) {
						String packageName = ri.activityInfo.packageName;
						if(!Strings.isBlankString(packageName)){
							EMAIL_APPS.add(packageName);
						}
					}
				}
			}
		}
		
		public static Intent parseShareData(Context context, SocialInfo socialInfo) {
			Intent chooserIntent = null;
			buildEmailApps(context);			
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);
			String link = socialInfo.getUrl();	
			String title = socialInfo.getTitle();

			// When no app handles text/plain sends, this returns null.
			if (!resInfo.isEmpty()) {
				String emailBody = socialInfo.getEmailBody();
				if (!Strings.isBlankString(link)) {
					if (emailBody == null) {
						emailBody = link;
					} else if (!emailBody.contains(link)) {
						if(!Strings.isBlankString(emailBody)){
							emailBody +="\n\n";
						}
						emailBody += link;
					}
				}
				String brandText = Utils.getApplicationBrandText();
				if (emailBody == null) {
					emailBody = "";
				}
				if (brandText != null) {
					emailBody += brandText;
				}

				CharSequence htmlBody = Strings.getEmailContent(emailBody); 
				String body = Strings.stripHTMLTags(emailBody);				
				for (ResolveInfo resolveInfo : resInfo) {
					String packageName = resolveInfo.activityInfo.packageName;
					Intent target = new Intent(android.content.Intent.ACTION_SEND);
					target.setType("text/plain");
					target.setPackage(packageName);
					// Facebook and Twitter get plain link-based text, email apps get the
					// HTML-derived body, and other apps get the body with tags stripped.
					if (packageName.contains("com.facebook.katana") || packageName.contains("com.twitter.android" )) {
						if(packageName.contains("com.twitter")) {
							String twitter = socialInfo.getTwitterTitle();
							if(Strings.isBlankString(twitter)){
								twitter = link;
							}
							else if(!twitter.contains("http://") && !twitter.contains("https://")){
								twitter += " " + link;
							}
							target.putExtra(Intent.EXTRA_TEXT, twitter);
							target.putExtra(Intent.EXTRA_SUBJECT, socialInfo.getTwitterFrom());
							target.putExtra(Intent.EXTRA_TITLE, socialInfo.getTwitterTitle());

						} else {
							// The Facebook app is left out of the chooser when there is no link,
							// or when the link points to a Facebook photo or CDN image.
							if (!Strings.isBlankString(link) && !link.contains("fbcdn.net") && !link.contains("facebook.com/photo")) {
								target.putExtra(Intent.EXTRA_TEXT, link);
								target.putExtra(Intent.EXTRA_SUBJECT, socialInfo.getEmailSubject());
								target.putExtra(Intent.EXTRA_TITLE, title);
							} else {
								continue;
							}							
						}					
						targetedShareIntents.add(target);		
						
					} else {
						if(EMAIL_APPS.contains(packageName)){
							target.putExtra(Intent.EXTRA_TEXT, htmlBody);
						}
						else{
							target.putExtra(Intent.EXTRA_TEXT, body);
						}
						target.putExtra(Intent.EXTRA_SUBJECT, socialInfo.getEmailSubject());
						target.putExtra(Intent.EXTRA_TITLE, title);
						targetedShareIntents.add(target);
					}

				}
				String dialogTitle = socialInfo.getDialogTitle();
				// The first target becomes the chooser's main intent and the remaining ones are
				// offered as extra initial intents. This needs at least one target to be built.
				chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), dialogTitle);
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray( new Parcelable[] {}));
			}

			return chooserIntent;
		}

		/**
		 * Parses the ShareInfo and returns the target share intents for all 
		 * applications that can handle it.
		 * Note that we do currently exclude some activities based on the target application.
		 * @param context
		 * @param shareInfo
		 * @return
		 */
		public static Intent parseShareData(Context context, ShareInfo shareInfo) {	
			Intent chooserIntent = null;
			buildEmailApps(context);			
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);
			String link = shareInfo.getUrl();	
			String title = shareInfo.getTitle();

			if (!resInfo.isEmpty()) {
				String emailBody = shareInfo.getEmailBody();
				if (!Strings.isBlankString(link)) {
					if (emailBody == null) {
						emailBody = link;
					} else if (!emailBody.contains(link)) {
						if(!Strings.isBlankString(emailBody)){
							emailBody +="\n\n";
						}
						emailBody += link;
					}
				}
				String brandText = Utils.getApplicationBrandText();
				if (emailBody == null) {
					emailBody = "";
				}
				if (brandText != null) {
					emailBody += brandText;
				}

				// Unlike the SocialInfo variant, image spans are kept in the email body here.
				CharSequence htmlBody = Html.fromHtml(emailBody); 
				String body = Strings.stripHTMLTags(emailBody);				
				for (ResolveInfo resolveInfo : resInfo) {
					String packageName = resolveInfo.activityInfo.packageName;
					Intent target = new Intent(android.content.Intent.ACTION_SEND);
					target.setType("text/plain");
					target.setPackage(packageName);
					if (packageName.contains("com.facebook.katana") || packageName.contains("com.twitter.android" )) {
						if(packageName.contains("com.twitter")) {
							String twitter = shareInfo.getTwitterTitle();
							if(Strings.isBlankString(twitter)){
								twitter = link;
							}
							else if(!twitter.contains("http://") && !twitter.contains("https://")){
								twitter += " " + link;
							}
							target.putExtra(Intent.EXTRA_TEXT, twitter);
							target.putExtra(Intent.EXTRA_SUBJECT, shareInfo.getTwitterFrom());
							target.putExtra(Intent.EXTRA_TITLE, shareInfo.getTwitterTitle());

						} else {
							if (!Strings.isBlankString(link) && !link.contains("fbcdn.net") && !link.contains("facebook.com/photo")) {
								target.putExtra(Intent.EXTRA_TEXT, link);
								// For Facebook this puts the title in the subject, where the
								// SocialInfo variant uses the email subject.
								target.putExtra(Intent.EXTRA_SUBJECT, title);
							} else {
								continue;
							}							
						}					
						targetedShareIntents.add(target);		
						
					} else {
						if(EMAIL_APPS.contains(packageName)){
							target.putExtra(Intent.EXTRA_TEXT, htmlBody);
						}
						else{
							target.putExtra(Intent.EXTRA_TEXT, body);
						}
						target.putExtra(Intent.EXTRA_SUBJECT, shareInfo.getEmailSubject());
						target.putExtra(Intent.EXTRA_TITLE, title);
						targetedShareIntents.add(target);
					}

				}

				String dialogTitle = shareInfo.getDialogTitle();
				chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), dialogTitle);
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray( new Parcelable[] {}));

			}
			return chooserIntent;
		}

	}

	/**
	 * This class should handle URLs and navigation to different entities
	 * Currently supports opening:
	 * Web URL, Internal browser, Gallery
	 */
	public static final class Navigation {

		public static final String PDF_SUFFIX = ".pdf";
		public static final String GOOGLE_PDF_VIEWER_URL = "https://docs.google.com/gview?embedded=true&url=";
		public static final String MAILTO_PREFIX = "mailto:";

		public static void openInternalBrowser(Context activityContext, String url, boolean useInternalBrowser){
			if(!Strings.isBlankString(url)){
				Intent i;
				// mailto links always go to an external handler, even when the internal browser is
				// requested.
				if(url.startsWith(MAILTO_PREFIX)){
					i = new Intent(Intent.ACTION_VIEW);
					Uri data = Uri.parse(url);
					i.setData(data);
				}
				else {
					if(useInternalBrowser){
						i = new Intent(activityContext, InternalBrowserActivity.class);
						i.putExtra("url", url);
						i.putExtra("is_hide_nav_bar", false);

					}
					else {
						i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// Tags the request with this package's id so the browser can reuse its
						// window for this app.
						i.putExtra(Browser.EXTRA_APPLICATION_ID, activityContext.getPackageName());
					}

				}
				activityContext.startActivity(i);
			}
		}


		public static void showGallery(Context context, int selectedIndex, String[] iamgesUrlArr, String[] titlesArr, String[] timesArr, String[] shareUrlTitles,  String[] shareUrlSubjects,String[] shareUrlTexts){		
			Intent i = new Intent(context,	PhotoGalleryActivity.class);
			i.putExtra("SelectedImageIndex", selectedIndex);	
			i.putExtra("ImageUrls", iamgesUrlArr);		
			i.putExtra("Titles", titlesArr);	
			i.putExtra("TimesArr", timesArr);	
			i.putExtra("ShareInfoTitles", shareUrlTitles);	
			i.putExtra("ShareInfoSubjects", shareUrlSubjects);	
			i.putExtra("ShareInfoTexts", shareUrlTexts);	
			context.startActivity(i);
		}

	}

	/**
	 * A class to manage temporary image files.
	 */
	public static class FileManager {

		/**
		 * Returns an image temp directory:
		 * If external storage is mounted then it will return a tempImages folder under the application's cache on it
		 * Otherwise it will return a tempImages folder under the application's cache directory
		 * 
		 * @param context
		 * @return
		 */
		private static File getImgTempDirectory(Context context) {
			File cacheDir;        
			String sdState = Environment.getExternalStorageState();
			// On mounted external storage the app-specific path is built by hand. Otherwise
			// internal cache storage is used.
			if (sdState.equals(Environment.MEDIA_MOUNTED)) {
				File sdDir = Environment.getExternalStorageDirectory();
				cacheDir = new File(sdDir.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/cache");
			} else {
				cacheDir = context.getCacheDir();
			}    

			File tmpDir = new File(cacheDir.getAbsolutePath() + "/tempImages");
			if(!tmpDir.exists()){
				// The result of mkdirs is not checked, so the returned directory may not exist.
				tmpDir.mkdirs();
			}

			return tmpDir;
		}

		/**
		 * Create a temp file that will later be used as a path 
		 * @param context
		 * @return
		 */
		public static String createTempImgFile(Context context) {
			File storagePath = getImgTempDirectory(context);
			// The file is named after the current millisecond, so two calls in the same
			// millisecond return the same path. Only the path is returned; no file is created.
			File myImage = new File(storagePath, Long.toString(System.currentTimeMillis()) + FILE_FORMAT);
			return myImage.getAbsolutePath();
		}

		private static final String FILE_FORMAT = ".jpg";

		/**
		 * Return unique file name
		 * @param prefix
		 * @return
		 */
		public static String getUniqueImageFilename(String prefix) {
			// A null prefix is replaced with "file_", giving names like "file_" followed by the
			// current time in milliseconds.
			if(prefix==null){
				prefix = "file_";
			}
			Date now = new Date();
			String now_s = String.valueOf(now.getTime());
			return prefix + now_s;
		}

	}

	/**
	 * Simple methods for getting decriptive strings from data types representing time. 
	 */
	public static class DateTime {
		/**
		 * Converts an input time in seconds from 1970 to a string describing how long ago
		 * the action occurred. "x seconds, minutes, hours, days ago"
		 * 
		 * @param timeInSeconds Time in seconds from 1970
		 * @return Descriptive String of how long ago the time occurred.
		 */
		public static String toTimeAgo(long timeInSeconds){
			// Compute intervals
			
			String key;
			HashMap<String, String> param = new HashMap<String, String>();
			
			Date curDate = new Date();
			long diff = curDate.getTime()/1000 - timeInSeconds;
			
			// Times in the future or at the current second both get the plain "seconds ago" text.
			if (diff <= 0){
				key = "SSecondsAgo";
			}
			else if(diff < 60) {
				if(diff < 2){
					key = "SSecondAgo";
				}
				else{
					key = "SNumberSecondsAgo";
					param.put("number", String.valueOf(diff));
				}
			}
			else if(diff < 3600) {
				long numOfMins = diff / 60;
				if(numOfMins < 2){
					key = "SMinuteAgo";
				}
				else{
					key = "SNumberMinutesAgo";
					param.put("number", String.valueOf(numOfMins));
				}
			}
			else if(diff < 86400){
				long numOfHours = diff / 3600;
				if(numOfHours < 2){
					key = "SHourAgo";
				}
				else{
					key = "SNumberHoursAgo";
					param.put("number", String.valueOf(numOfHours));
				}
			}
			else if(diff < 604800){
				long numOfDays = diff / 86400;
				if(numOfDays < 2){
					key = "SDayAgo";
				}
				else{
					key = "SNumberDaysAgo";
					param.put("number", String.valueOf(numOfDays));
				}
			}
			else if (diff < 2540160) {
				long numOfWeeks = diff / 604800;
				if(numOfWeeks < 2){
					key = "SWeekAgo";
				}
				else{
					key = "SNumberWeeksAgo";
					param.put("number", String.valueOf(numOfWeeks));
				}
			} 
			else if (diff < 31449600) {
				// Months are rounded, while the other units are truncated. For example, 3810240 s
				// is 1.5 months, which rounds to 2 and gives "2 months ago".
				long numOfMonths = Math.round(diff / 2540160D);
				if(numOfMonths < 2){
					key = "SMonthAgo";
				}
				else{
					key = "SNumberMonthsAgo";
					param.put("number", String.valueOf(numOfMonths));
				}
			}
			else {
				long numOfYears = diff / 31449600;
				if(numOfYears < 2){
					key = "SYearAgo";
				}
				else{
					key = "SNumberYearsAgo";
					param.put("number", String.valueOf(numOfYears));
				}
			}
			return LocalizationManager.getInstance().getTranslatedString(key, param);
		}

		public static String toTimeAgo(Date date){
			// The date is reduced to whole seconds to match the overload that takes a time in
			// seconds.
			return date == null ? null : Utils.DateTime.toTimeAgo(date.getTime()/1000);
		}

		public static long dateToLong(String dateFormat, String sDate){
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat); 
			// The string is read as UTC unless the format itself contains a zone.
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = new Date();
			try {
				// On a parse failure the current time is returned, not an error value.
				date = sdf.parse(sDate);
			}
			catch (ParseException e){
				e.printStackTrace();
				Utils.Log.v("Utils Class", "Error when trying to convert from String to Date");
			}
			return date.getTime();
		}

	}
}
