/*
 * Shared single object that likes, unlikes and comments on Facebook graph objects through the
 * Facebook Android SDK. Callers take it from getInstance, call init to give it an Activity and
 * then initFacebookObject, which builds the SDK object and restores a token saved in default
 * SharedPreferences. Every graph call passes through makeAsyncRequest, which sends at once when
 * the session is valid. Otherwise it asks for publish_actions on the UI thread and keeps the call
 * in a PendingRequest, which AuthorizeListener sends again after saving the new token. showDialog
 * collects comment text and stores it on the RequestEntry it gets as request state.
 */
package com.zalnovio.app.pages.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Settings;
import com.zalnovio.app.Utils;
import com.zalnovio.app.cplugins.ConnectPlugin;
import com.zalnovio.app.data.AppDataOld;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookRequest {

	private static final String TAG = "FacebookRequest";
	/**
	 * Created on the first getInstance call and then returned to every caller.
	 */
	private static FacebookRequest sInstance;
	private Facebook mFacebook;
	private static final int MIN_LINE_NUMBER = 3;
	private static final int MAX_LINE_NUMBER = 5;
	/**
	 * Permission asked for when a graph request finds no valid session.
	 */
	private static final String[] FACEBOOK_PREMISSIONS = {
		"publish_actions",
	};
	/**
	 * Set only by init and read by initFacebookObject and loginToFacebook, so init must run before
	 * both.
	 */
	private Activity context;
	private SharedPreferences prefs;
	private String facebookId;

	private FacebookRequest() {
		// Starts from the SDK object held by ConnectPlugin; initFacebookObject replaces it with
		// one built for a given app id.
		mFacebook = ConnectPlugin.getInstance().getFacebookObject();
	}
	
	/**
	 * Only the activity is kept here; the app id has to be passed again to initFacebookObject.
	 */
	public void init (String _facebookId, Activity _context) {
		context = _context;
	}
	
	public static FacebookRequest getInstance() {
		if ( sInstance == null ) {
			sInstance = new FacebookRequest();
		}
		return sInstance;
	}

	public void initFacebookObject (String _facebookId) {
		// Builds a new SDK object for the given app id and restores the token and expiry that the
		// login callbacks save under "access_token" and "access_expires"; null and -1 are the
		// defaults that mean nothing is stored.
		Settings.getInstance().getFacebookAppId();
		facebookId = _facebookId;
		mFacebook = new Facebook(facebookId);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String access_token = prefs.getString("access_token", null);
		Long expires = prefs.getLong("access_expires", -1);

		if(access_token != null) {
			mFacebook.setAccessToken(access_token);
		}

		if(expires != -1) {
			mFacebook.setAccessExpires(expires);
		}
	}

	public void loginToFacebook () {
		// Opens the login dialog only when the session is not valid. On success it saves the token
		// under the keys initFacebookObject reads; errors are only logged and a cancel does
		// nothing.
		String[] permissions = {"publish_stream"};

		if (!mFacebook.isSessionValid())
			mFacebook.authorize(context, permissions, new Facebook.DialogListener() {

				public void onComplete(Bundle values) {

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("access_token",
							mFacebook.getAccessToken());
					editor.putLong("access_expires",
							mFacebook.getAccessExpires());
					editor.commit();
				}

				public void onFacebookError(FacebookError error) {
					Utils.Log.v(getClass().getName(), "Error when trying to login to facebook : Facebook Error");
				}

				public void onError(DialogError e) {
					Utils.Log.v(getClass().getName(), "Error when trying to login to facebook");
					e.printStackTrace();
				}

				public void onCancel() {
				}

			});
	}


	public void likeItem(String objectId, AsyncFacebookRunner.RequestListener requestListener, Object state, Activity activity) {
		// Posts an empty body to the object's likes edge; unlikeItem sends a delete to the same
		// path.
		makeAsyncRequest("/"+objectId+"/likes", new Bundle(), "post", requestListener, objectId, state, activity);
	}

	
	public void commentItem(String objectId, AsyncFacebookRunner.RequestListener requestListener, Object state, String message, Activity activity) {
		// The comment text goes in the "message" parameter of a post to the object's comments
		// edge.
		Bundle parameters = new Bundle();
		parameters.putString("message", message);
		makeAsyncRequest("/"+objectId+"/comments", parameters, "post", requestListener, objectId, state, activity);

	}
	
	
	public void unlikeItem(String objectId, AsyncFacebookRunner.RequestListener requestListener, Object state, Activity activity) {
		makeAsyncRequest("/"+objectId+"/likes", new Bundle(), "delete", requestListener, objectId, state, activity);
	}
	
	public void onAuthrizationDone(int requestCode, int resultCode, Intent data) {
		// Must receive the activity result that ends an authorize started here, so the SDK can
		// finish and call its DialogListener.
		mFacebook.authorizeCallback(requestCode, resultCode, data);	
	}

	private void makeAsyncRequest(String graphPath, Bundle parameters, String httpMethod, AsyncFacebookRunner.RequestListener requestListener, String objectId, Object state, Activity activity) {
		// Has three outcomes: send now on a valid session, authorize and send later, or report an
		// error when there is no SDK object.
		if (mFacebook != null ) {
			if (mFacebook.isSessionValid()) {
				AsyncFacebookRunner asyncFacebookRunner = new AsyncFacebookRunner(mFacebook);
				asyncFacebookRunner.request(graphPath, parameters, httpMethod, requestListener, state);
			} else {
				// Authorize first; the request is replayed once authorization completes
				final PendingRequest pendingRequest = new PendingRequest(graphPath, parameters, httpMethod, requestListener, objectId, state);
				// authorize shows UI, so it is posted to the activity's UI thread; this lets
				// makeAsyncRequest be called from any thread.
				Runnable runnable = new Runnable() {
					public void run() {
						mFacebook.authorize(activity,  FACEBOOK_PREMISSIONS,  new AuthorizeListener(FacebookRequest.this, pendingRequest, activity));
					}
				};
				activity.runOnUiThread(runnable);
			}
		} else {
			// The listener gets a null FacebookError here, so it must accept null.
			requestListener.onFacebookError(null, state);
		}
	}
	
	/**
	 * Holds every argument of a request that waits for authorization, so it can be passed
	 * unchanged to makeAsyncRequest later.
	 */
	public class PendingRequest {
		String pendingGraphPath;
		Bundle pendingParams;
		String pendingHttpMethod;
		AsyncFacebookRunner.RequestListener pendingRequestListener;
		String pendingObjectId;
		Object pendingState;
        PendingRequest(String graphPath, Bundle params, String httpMethod, AsyncFacebookRunner.RequestListener requestListener, String objectId, Object state) {
            pendingGraphPath = graphPath;
            pendingParams = params;
            pendingHttpMethod = httpMethod;
            pendingRequestListener = requestListener;
            pendingObjectId = objectId;
            pendingState = state;
        }
    }
	
	
	/**
	 * Completes an authorize started by makeAsyncRequest and then sends the request that was
	 * waiting.
	 */
	class AuthorizeListener implements Facebook.DialogListener {
	    
		final FacebookRequest mFacebookRequest;
	    final PendingRequest mPendingRequest;
	    final Activity mActivity;
	    
		public AuthorizeListener (FacebookRequest facebookRequest, PendingRequest pendingRequest, Activity activity) {
			this.mFacebookRequest = facebookRequest;
			this.mPendingRequest = pendingRequest;
			this.mActivity = activity;
		}
		
		public void onComplete(Bundle values) {
			// Saves the new token, then starts a "me" request for the user id without waiting for
			// it. Then it sends the pending request again through makeAsyncRequest, which now
			// finds a valid session and goes straight to AsyncFacebookRunner.
			String token = mFacebookRequest.mFacebook.getAccessToken();
			long token_expires = mFacebookRequest.mFacebook.getAccessExpires();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
			prefs.edit().putLong("access_expires", token_expires).commit();
			prefs.edit().putString("access_token", token).commit();
			
			AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebookRequest.mFacebook);
			Bundle params = new Bundle();
			params.putString("fields", "id");
			asyncRunner.request("me", params, new AsyncFacebookRunner.RequestListener() {
				@Override
				public void onComplete(String response, Object state) {
					try {
						JSONObject json = new JSONObject(response);
						// optString gives an empty string when the response has no id, and that
						// value is saved as it is.
						final String userId = json.optString("id");
						prefs.edit().putString("facebook_user_id", userId).commit();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onIOException(IOException e, Object state) {
					e.printStackTrace();
				}

				@Override
				public void onFileNotFoundException(FileNotFoundException e,
						Object state) {
					e.printStackTrace();
				}

				@Override
				public void onMalformedURLException(MalformedURLException e,
						Object state) {
					e.printStackTrace();
				}

				@Override
				public void onFacebookError(FacebookError e, Object state) {
					e.printStackTrace();
				}

			});

			makeAsyncRequest(mPendingRequest.pendingGraphPath, mPendingRequest.pendingParams, 
					mPendingRequest.pendingHttpMethod, mPendingRequest.pendingRequestListener, 
					mPendingRequest.pendingObjectId, mPendingRequest.pendingState, mActivity);
		}
		
		/**
		 * On error or cancel the pending request is dropped and its listener is never called.
		 */
		public void onFacebookError(FacebookError e) {}
		public void onError(DialogError e) {}			
		public void onCancel() {}
	}
	
	
	/**
	 * Passed as request state so that the listener knows which action finished. Each TYPE constant
	 * indexes POST_ACTIONS_TEXT, so TYPE_UNLIKE (2) gives "unlike".
	 */
	public static class RequestEntry {
		public static final int TYPE_LIKE = 0;
		public static final int TYPE_COMMENT = 1;
		public static  final int TYPE_UNLIKE = 2;

		public static String[] POST_ACTIONS_TEXT = new String[] {"like", "comment", "unlike"};
		private final String mObjectId;
		private final int mRequestType;
		private String mComment;

		public RequestEntry (String objectId, int requestType) {
			this.mObjectId = objectId;
			this.mRequestType = requestType;
		}

		public String getObjectId() {
			return mObjectId;
		}

		public int getRequestType() {
			return mRequestType;
		}
		
		public String getComment() {
			return mComment;
		}
		
		public void setComment (String comment) {
			mComment = comment;	
		}

	}

	/**
	 * state must be a RequestEntry, because the OK handler casts it to that type to attach the
	 * comment.
	 */
	public void showDialog(final String objectId, final AsyncFacebookRunner.RequestListener requestListener, final Object state, final Activity activity) {
		final EditText postMessage = new EditText(activity);
		postMessage.setMinLines(MIN_LINE_NUMBER);
	    postMessage.setMaxLines(MAX_LINE_NUMBER);
		// Right-to-left layouts align the text to the right and others to the left, both at the
		// top.
		int messageGravity = AppDataOld.getInstance().getAppLayout().getMeta().isRtl() ? Gravity.RIGHT : Gravity.LEFT;
		postMessage.setGravity(messageGravity | Gravity.TOP);
		postMessage.setHint(LocalizationManager.getInstance().getTranslatedString("HtmlTextCommentDialogPlaceholder", null));

		View messageContent = postMessage;
		// From Honeycomb on, the box sits in a padded LinearLayout. Its minimum height keeps room
		// for three lines: with a line height of 30 px, box padding of 8 px top and bottom and a
		// 40 px dialog padding, this gives 30*3 + 8 + 8 + 80 = 186 px.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// A one-line minimum lets the box grow with the text, while the container keeps the
			// three-line height.
			postMessage.setMinLines(1);
			postMessage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			LinearLayout postContainer = new LinearLayout(activity);
			int padding = Utils.UI.convertDpToPx(20);
			postContainer.setPadding(padding, padding, padding, padding);
			postContainer.setMinimumHeight(postMessage.getLineHeight() * MIN_LINE_NUMBER + postMessage.getPaddingBottom() + postMessage.getPaddingTop() + padding * 2);
			postContainer.addView(postMessage);
			messageContent = postContainer;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.facebook_icon)
		.setTitle(LocalizationManager.getInstance().getTranslatedString("HtmlTextCommentDialogTitle", null))
		.setView(messageContent)
		.setPositiveButton(LocalizationManager.getInstance().getTranslatedString("HtmlTextCommentDialogButtonOkShort", null), new DialogInterface.OnClickListener() {
			public void onClick(	DialogInterface dialog, int which) {

				// The comment is stored on the RequestEntry before the request starts, so the
				// listener can read it when the request finishes.
				final String message = postMessage.getText().toString();

				((RequestEntry) state).setComment(message);
				FacebookRequest.getInstance().commentItem(objectId, requestListener, 
						state, postMessage.getText().toString(), activity);

				dialog.dismiss();
			}

		})
		.setNegativeButton(LocalizationManager.getInstance().getTranslatedString("HtmlTextCommentDialogButtonCancel", null), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();

	}
	
	public void showResultToast(FragmentActivity activity, String toastMessage) {
		// Exceptions from building or showing the toast are logged instead of reaching the caller.
		try {
			Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show();
		} catch (Exception ex) {
			Utils.Log.e(TAG, "Result toast failed: ", ex);
		}
	}
}
