/*
 * Signs a user in to LinkedIn with OAuth and reads their profile, keeping the access token and
 * secret in shared preferences across restarts. The constructor restores a saved token. login
 * either succeeds at once or fetches a request token and opens LinkedinLoginAct. That activity's
 * result arrives in onActivityResult, where the verifier is exchanged for an access token that is
 * saved and reported to the callback kept from login. logout clears both stored values and the
 * in-memory token and client.
 */
package com.zalnovio.app.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zalnovio.app.ConduitFragAct;
import com.google.code.linkedinapi.client.LinkedInApiClient;
import com.google.code.linkedinapi.client.LinkedInApiClientFactory;
import com.google.code.linkedinapi.client.enumeration.ProfileField;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthService;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;
import com.google.code.linkedinapi.schema.Person;

import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkedInSocialProvider extends SocialProvider{

	private static final String CONSUMER_KEY = "YOUR_LINKEDIN_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_LINKEDIN_CONSUMER_SECRET";
	private static final String PREFERENCES_KEY_TOKEN = "LinkedInToken";
	private static final String PREFERENCES_KEY_TOKEN_SECRET = "LinkedInTokenSecret";
	
	private static final String OAUTH_CALLBACK_SCHEME = "x-oauthflow-linkedin";
	private static final String OAUTH_CALLBACK_HOST = "litestcalback";
	private static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://" + OAUTH_CALLBACK_HOST;
	
	public static final String EXTRA_OAUTH_CALLBACK_URL = "oAuthCallBackUrl";
	public static final String EXTRA_OAUTH_TOKEN_URL = "oAuthTokenUrl";
	
	private static final int LOGIN_REQUEST_CODE = 3;
	
	private Context mContext;
	private LinkedInOAuthService mOAuthService;
	private LinkedInApiClientFactory mFactory;
	/**
	 * Null means signed out; login and getLoginStatus both decide from this field alone.
	 */
	private LinkedInAccessToken mAccessToken;
	/**
	 * Built from mAccessToken; getUserInfo reports an error while this is null.
	 */
	private LinkedInApiClient mClient;
	/**
	 * Request token from the latest login, kept so onActivityResult can exchange it together with
	 * the verifier.
	 */
	private LinkedInRequestToken mToken;
	
	/**
	 * Set by login and used later by onActivityResult, which has no callback parameter of its own.
	 */
	private ProviderCallbackContext mLoginCbContext;
	/**
	 * Created in login, so it is bound to the thread that called login, and the token exchange is
	 * posted to run there.
	 */
	private Handler mLoginHandler;

	public LinkedInSocialProvider(Context context) {
		super(context);
		
		mContext = context;
		
		mOAuthService = LinkedInOAuthServiceFactory.getInstance().createLinkedInOAuthService(CONSUMER_KEY, CONSUMER_SECRET);
		mFactory = LinkedInApiClientFactory.newInstance(CONSUMER_KEY, CONSUMER_SECRET);
		
		// Only the token key decides whether a saved session exists; the secret is read afterwards
		// and paired with it.
		String linkedinAccessToken = loadToken(PREFERENCES_KEY_TOKEN);
		
		if(linkedinAccessToken != null){
			String linkedinAccessTokenSecret = loadToken(PREFERENCES_KEY_TOKEN_SECRET);
			mAccessToken = new LinkedInAccessToken(linkedinAccessToken, linkedinAccessTokenSecret);
			mClient = mFactory.createLinkedInApiClient(mAccessToken);
		}
	}

	@Override
	public void login(final ProviderCallbackContext callbackContext) {
		
		// A restored or earlier token skips the web sign-in entirely.
		if(isAccessTokenExist()){
			callbackContext.success();
		}else{
			mLoginHandler = new Handler();
			mLoginCbContext = callbackContext;
			ConduitFragAct.registerLinkedinProvider(this);
			// The request token carries the callback URL that LinkedinLoginAct watches for to
			// detect the end of sign-in.
			mToken = mOAuthService.getOAuthRequestToken(OAUTH_CALLBACK_URL);
			Intent intent = new Intent(mContext,LinkedinLoginAct.class);
			intent.putExtra(EXTRA_OAUTH_TOKEN_URL, mToken.getAuthorizationUrl());
			intent.putExtra(EXTRA_OAUTH_CALLBACK_URL, OAUTH_CALLBACK_URL);
			// Request code 3 lets onActivityResult pick this result out from others.
			callbackContext.startActivitiForResult(intent, LOGIN_REQUEST_CODE);
		}
		
	}

	@Override
	public void logout(ProviderCallbackContext callbackContext) {
		
		// Removing both keys means the next instance's constructor finds no token and starts
		// signed out.
		removeToken(PREFERENCES_KEY_TOKEN);
		removeToken(PREFERENCES_KEY_TOKEN_SECRET);
		
		mAccessToken = null;
		mClient = null;
		callbackContext.success();
	}

	@Override
	public void getLoginStatus(final ProviderCallbackContext callbackContext) {
		JSONObject result = new JSONObject();
		try {
			// Callers receive {"result": true} or {"result": false}.
			result.put("result", isAccessTokenExist());
		} catch (JSONException e) {
		}
		callbackContext.success(result);
	}

	@Override
	public void getUserInfo(final ProviderCallbackContext callbackContext) {
		JSONObject result = new JSONObject();
		JSONObject profile = new JSONObject();
		
		if(mClient == null){
			callbackContext.error();
			return;
		}
		// Fetches only the listed fields for the signed-in user; the JSON below copies seven of
		// them.
		Person personProfile = mClient.getProfileForCurrentUser(EnumSet.of(
                ProfileField.FIRST_NAME,
                ProfileField.LAST_NAME,
                ProfileField.PICTURE_URL,
                ProfileField.ID,
                ProfileField.HEADLINE,
				ProfileField.INDUSTRY,
				ProfileField.CURRENT_STATUS,
				ProfileField.SUMMARY,
				ProfileField.NUM_RECOMMENDERS));
		
		try {
				profile.put("firstName", personProfile.getFirstName());
				profile.put("lastName", personProfile.getLastName());
				profile.put("pictureUrl", personProfile.getPictureUrl());
				profile.put("id", personProfile.getId());
				profile.put("headline", personProfile.getHeadline());
				profile.put("industry", personProfile.getIndustry());
				profile.put("currentStatus", personProfile.getCurrentStatus());
			// Callers get the fields nested under "profile", e.g. {"profile": {"firstName": ...,
			// "lastName": ..., ...}}.
			result.put("profile", profile);
			callbackContext.success(result);
		} catch (JSONException e) {
		}
	}
	
	public boolean isAccessTokenExist(){
		return mAccessToken != null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == LOGIN_REQUEST_CODE){
			if(resultCode == Activity.RESULT_OK){
				Bundle extras = data.getExtras();
				// A missing verifier, as when the callback URL had no oauth_verifier parameter, is
				// reported as an error.
				final String verifier = extras.getString(LinkedinLoginAct.EXTRA_OAUTH_VERIFIER);
				if(verifier != null){
					// Handler.post queues this on the login thread, so it runs after the current
					// callback returns.
					mLoginHandler.post(new Runnable() {
						@Override
						public void run() {
							mAccessToken = mOAuthService.getOAuthAccessToken(mToken, verifier);
							mClient = mFactory.createLinkedInApiClient(mAccessToken);
							// Saving both parts lets a later instance rebuild the client without
							// another sign-in.
							saveToken(PREFERENCES_KEY_TOKEN, mAccessToken.getToken());
							saveToken(PREFERENCES_KEY_TOKEN_SECRET, mAccessToken.getTokenSecret());
							
							JSONObject result = new JSONObject();
							try {
								result.put("result", true);
							} catch (JSONException e) {
							}
							mLoginCbContext.success(result);
						}
					});
				}else{
					mLoginCbContext.error();
				}
			}else{
				// Any result other than RESULT_OK, such as the user backing out, fails the pending
				// login.
				mLoginCbContext.error();
			}
		}
	}
}
