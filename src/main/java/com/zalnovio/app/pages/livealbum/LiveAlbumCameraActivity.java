package com.zalnovio.app.pages.livealbum;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Full-screen camera activity that takes a picture, draws the chosen overlay on it, writes a JPEG
 * to the path in EXTRA_IMG_URI, and returns that path as a file URI.
 */
@SuppressLint("NewApi")
public class LiveAlbumCameraActivity extends Activity {

	private static final String TAG = "LiveAlbum";
	public static final String EXTRA_IDS = "IDS";
	public static final String EXTRA_NAMES = "NAMES";
	public static final String EXTRA_THUMBNAILS = "THUMBNAILS";
	public static final String EXTRA_IMAGES = "IMAGES";
	public static String EXTRA_IMG_URI = "ImageUri";
	public static final int REQUEST_TAKE_PICTURE = 2;
	public Camera mCamera;
	boolean isPreviewRunning = true;
	private CameraSurfaceView mSurfaceView = null;
	private AQuery mOverlayImage;
	private int mSelectedOverlayIndex;
	private String mImages[];
	private String mImgUri;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        // The surface is added at index 0 so the layout's overlay image and buttons are drawn on
        // top of the preview.
        mSurfaceView = new CameraSurfaceView(this);
        setContentView(R.layout.live_album_camera_preview);
        
        FrameLayout root = (FrameLayout)findViewById(R.id.live_album_camera_preview_root);
        
        root.addView(mSurfaceView, 0);
        
        AQuery aq = new AQuery(this, root);
        
        mOverlayImage = aq.id(R.id.live_album_camera_preview_overlay_image);
        
        Button captureButton = (Button)findViewById(R.id.live_album_preview_button_done);
        captureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Taking a picture stops the preview; a second tap before it restarts would throw.
            	if (isPreviewRunning) {
            		isPreviewRunning = false;
            		mCamera.takePicture(null, null, mPicture);
            	}
            }
        });
        
        Button cancelButton = (Button)findViewById(R.id.live_album_preview_button_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
        
        // Get all needed data from the intent
        String[] thumbnails = this.getIntent().getStringArrayExtra(EXTRA_THUMBNAILS);
        String[] names = this.getIntent().getStringArrayExtra(EXTRA_NAMES);
        mImages = this.getIntent().getStringArrayExtra(EXTRA_IMAGES);
        int[] ids = this.getIntent().getIntArrayExtra(EXTRA_IDS);
        mImgUri = this.getIntent().getStringExtra(EXTRA_IMG_URI);
        
        LinearLayout overaysContainer = (LinearLayout)findViewById(R.id.live_album_everlays_container);
        
        LayoutInflater inflater = getLayoutInflater();
        
        // Create all overlay items according to the data received
        for (int i = 0; i < ids.length; i++) {
        	
        	LinearLayout overlay = (LinearLayout)inflater.inflate(R.layout.live_album_overlay_image, null);
        	
        	AQuery overlayAq = new AQuery(this, overlay);
        	
        	overlayAq.id(R.id.live_album_overlay_thumbnail_img).image(thumbnails[i]);
        	overlayAq.id(R.id.live_album_overlay_thumbnail_txt).text(names[i]);
        	
        	overlay.setOnClickListener(new OverlayClickListener(i));
        	
        	overaysContainer.addView(overlay);
        }
        
        // Apply all layout stylings
        LayoutApplier.getInstance().applyColors(root);
	}
	
	private void selectOverlay(int index) {
		mSelectedOverlayIndex = index;
		// The full-size overlay shown over the preview is also the one merged into the captured
		// picture.
		mOverlayImage.image(mImages[mSelectedOverlayIndex]);
	}
	
	private class OverlayClickListener implements OnClickListener {
		
		private int mIndex;
		
		public OverlayClickListener(int index) {
			mIndex = index;
		}

		@Override
		public void onClick(View v) {
			selectOverlay(mIndex);
		}
		
	}
    
	private class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			
			// Get fixed camera size
			Camera.Size size = getFixedCameraSize(width, height);
			int h = size.height;
			int w = size.width;
			
			// Stop preview until setup completes
			if(isPreviewRunning){ mCamera.stopPreview(); }

			// Get current camera params
			Camera.Parameters parameters = mCamera.getParameters();

			// Get current display orientation
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			// In case the preview is started when the phone is in portrait orientation
			if(display.getRotation() == Surface.ROTATION_0){ 
				// In portrait the preview is rotated 90 degrees; the size is a supported one and is
				// passed as it is in every orientation.
				parameters.setPreviewSize(w, h);
				mCamera.setDisplayOrientation(90); 
			}
			// In case the preview is started when the phone is in LandScape orientation
			else if(display.getRotation() == Surface.ROTATION_90){ 
				parameters.setPreviewSize(w, h);
			}
			// In case the preview is started when the phone is in reverse Portrait orientation
			else if(display.getRotation() == Surface.ROTATION_180){ 
				parameters.setPreviewSize(w, h);
			}
			// In case the preview is started when the phone is in reverse Landscape orientation
			else if(display.getRotation() == Surface.ROTATION_270){ 
				parameters.setPreviewSize(w, h);
				mCamera.setDisplayOrientation(180); 
			}	    

			//Set the camera params
			mCamera.setParameters(parameters);
			
			// Start preview	
			previewCamera();

		}
		
		/**
		 * Method: getFixedCameraSize
		 * 
		 * Description: Method used to get the best fixed camera size according
		 * to its parameters (resolutions).
		 */
		private Camera.Size getFixedCameraSize(int height, int width){
			// Returns an exact match if there is one; otherwise the last size with equal height
			// and a width within 100, or else the first supported size.
			Camera.Parameters parameters = mCamera.getParameters();
			List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();

			Camera.Size selectedPreviewSize = null;
			//Sets the camera preview according to the device and camera capabilities
			for (int i = 0; i < supportedPreviewSizes.size(); i++) {
				Camera.Size size = supportedPreviewSizes.get(i);

				if(Math.abs(width - size.width) < MIN_WIDTH_DELTA && (size.height == height)){
					selectedPreviewSize = size;
				}
				if(size.width == width && size.height == height){
					return size;
				}
			}
			if(selectedPreviewSize != null){
				return selectedPreviewSize;
			}
			else{
				return supportedPreviewSizes.get(0);
			}
		}
		private static final int MIN_WIDTH_DELTA = 100;
		private SurfaceHolder mHolder;
		
		public CameraSurfaceView(Context context) {
		super(context);
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
		/**
		 * Method: previewCamera
		 * 
		 * Description: Initiate a preview of the camera in the surface holder
		 *              but before starting the preview, attach the camera to the surface holder.
		 *       
		 */
		public void previewCamera() {
		try {
		mCamera.setPreviewDisplay(mHolder);
		mCamera.startPreview();
		isPreviewRunning = true;
		}
		catch(Exception e) {
		}
		}
		

		/**
		 * Method: surfaceCreated
		 * 
		 * Description: This method is called when the surface holder is created
		 *              it means when the preview is started
		 *       
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				// Opens the default camera; surfaceDestroyed releases it and sets it to null, so
				// it is reopened each time the surface is recreated.
				mCamera = Camera.open();
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			} catch (IOException e) {
				e.printStackTrace();
		} 
		
		    
		}
		
		/**
		 * Method: surfaceDestroyed
		 * 
		 * Description: This method is called when the surface holder is destroyed
		 *              it means when the preview stops
		 *       
		 */
		public void surfaceDestroyed(SurfaceHolder holder) {
				    if(mCamera != null){
				    	mCamera.stopPreview();
				    	mCamera.release();
				    	mCamera = null;  
				    }
				     
				   }

	    }

  private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

    private final static int MAX_SIZE = 1024;

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
    	
    	// Decode the received bytes to Bitmap
    	BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the dimensions so inSampleSize can be chosen before the full
        // decode; decodeByteArray returns no bitmap in this pass.
        o.inJustDecodeBounds = true;
        Bitmap bitmapCaputre = BitmapFactory.decodeByteArray(data, 0, data.length, o);
        
        o.inJustDecodeBounds = false;
        // Caps the decoded image at about 1024x1024 to limit memory, e.g. a 4096x3072 capture is
        // decoded at a sample size greater than 1.
        o.inSampleSize = Utils.Images.calculateInSampleSize(o, MAX_SIZE, MAX_SIZE);
        bitmapCaputre = BitmapFactory.decodeByteArray(data, 0, data.length, o);
       
        // Rotate the bitmap 90 degrees
        Matrix matrix = new Matrix();
        // Always rotates 90 degrees, matching the portrait preview orientation no matter how the
        // device is actually rotated.
        matrix.postRotate(90);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapCaputre, 0, 0, bitmapCaputre.getWidth(), bitmapCaputre.getHeight(), matrix, false);
        bitmapCaputre.recycle();
        bitmapCaputre = rotatedBitmap;
        
        // Get the overlay image
        Drawable overlayDrawable = mOverlayImage.getImageView().getDrawable();
        if (overlayDrawable != null) {
        	Bitmap bitmapOverlay = ((BitmapDrawable)overlayDrawable).getBitmap();
        	
        	// Draw the overlay image on the received captured image
        	Canvas capturedImgCanvas = new Canvas(bitmapCaputre);
        	Matrix overlayMatrix = new Matrix();
        	
        	int cWidth = bitmapCaputre.getWidth();
        	int cHeight = bitmapCaputre.getHeight();
        	int oWidth = bitmapOverlay.getWidth();
        	int oHeight = bitmapOverlay.getHeight();
        	
        	float scale, dx = 0, dy = 0;
        	
        	// Scales the overlay so it fully covers the picture and centres it; the longer side
        	// spills over. For example, a 100x100 overlay on a 768x1024 capture gets a scale of
        	// 10.24, which gives dx = -128.
        	if (oWidth * cHeight > cWidth * oHeight) {
        		scale = (float) cHeight / (float) oHeight;
        		dx = (cWidth - oWidth * scale) * 0.5f;
        	} else {
        		scale = (float) cWidth / (float) oWidth;
        	    dy = (cHeight - oHeight * scale) * 0.5f;
        	}
        	
        	overlayMatrix.setScale(scale, scale);
        	overlayMatrix.postTranslate(dx, dy);
        	
        	capturedImgCanvas.drawBitmap(bitmapOverlay, overlayMatrix, null);
        	
        	// The overlay bitmap is not recycled: the image cache still holds it.
        }
        
        // Save the created image to the given file
        File myImage = new File(mImgUri);

        try {
          FileOutputStream out = new FileOutputStream(myImage);
          // Quality 100 gives the largest JPEG output; a failed write is only logged, and
          // RESULT_OK is still returned.
          bitmapCaputre.compress(Bitmap.CompressFormat.JPEG, 100, out);
          out.flush();
          out.close();
        } catch (FileNotFoundException e) {
          Log.d("In Saving File", "" + e);
        } catch (IOException e) {
          Log.d("In Saving File", "" + e);
        }

        bitmapCaputre.recycle();
        
        Intent intent = new Intent();
        intent.putExtra(EXTRA_IMG_URI, "file://" + mImgUri);
        setResult(RESULT_OK, intent);
        finish();
    }
  };
}
