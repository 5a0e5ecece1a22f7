/*
 * Turns Facebook Graph API replies into the JSON shape the app's callbacks expect, for three
 * service names: page data, comments of a post, and likes of a post. For page data, two requests
 * run in parallel: one for page info and one for posts or feed. Their replies write into
 * resultJson, which is nested in finalJson under "result". The synchronized dataFinished and
 * headerFinished join the two replies through two flags. The access token and user id come from
 * the default SharedPreferences and are read again on each executeService. getCacheKey rebuilds
 * URL-like keys from the same params.
 */
package com.zalnovio.app.core.services.override;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.services.CallBack;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookExecutor extends ServiceExecutor {

	/**
	 * These join flags each record that one of the two parallel data replies has arrived. They
	 * start false in the constructor and are read and set only inside the synchronized finish
	 * methods.
	 */
	private boolean dataFlag;
	private boolean headerFlag;
	private String mPostSource;
	/**
	 * Nested in finalJson under "result" by the constructor, so later writes here appear in what
	 * finalJson delivers.
	 */
	private JSONObject resultJson;
	private JSONObject finalJson;
	private Context context;
	private String facebookProfileName;
	private String accessToken;
	private String userId;
	private String mPostId;
	private String mServiceName;
	private int mTake;
	/**
	 * Set by executeService or by the get methods; every asynchronous reply reports through it.
	 */
	private CallBack<JSONObject> resultCallback;
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss+SSSS";
	private SharedPreferences prefs;

	/**
	 * The Graph API's address, ending with "/": the system property "facebook.graph.url", by default
	 * the real one. Runs and tests point it at the Graph stand-in.
	 */
	public static String getGraphUrl() {
		String url = System.getProperty("facebook.graph.url", "https://graph.facebook.com/");
		return url.endsWith("/") ? url : url + "/";
	}

	public FacebookExecutor(Context _context, String serviceName, JSONObject getParams, Map<String, Object> postParams, String overrideUrl, Map<String, String> headers,
			Integer timeout) {
		super(_context, serviceName, getParams, postParams, overrideUrl, headers, timeout);
		
		// The token and user id are read here and again in executeService, so a login after
		// construction is still picked up when the request runs.
		prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		accessToken = prefs.getString("access_token", null);
		userId = prefs.getString("facebook_user_id", null);

		// optString gives an empty string for a missing key, and take defaults to 25 items per
		// page.
		facebookProfileName = getParams.optString("pageName");
		mPostId = getParams.optString("postId");
		mTake = getParams.optInt("take", 25);

		mServiceName = serviceName;
		context = _context;
		finalJson = new JSONObject();
		resultJson = new JSONObject();

		try {
			// extraInfo is itself a JSON string. A "type" of "posts" selects the page's own posts
			// instead of its feed. A blank extraInfo leaves mPostSource null, which means feed.
			String extraInfoString = getParams.optString("extraInfo");
			if (!Utils.Strings.isBlankString(extraInfoString))
				mPostSource = new JSONObject(getParams.optString("extraInfo")).optString("type");
			finalJson.putOpt("result", resultJson);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		dataFlag = false;
		headerFlag = false;

	}

	@Override
	public void executeService(CallBack<JSONObject> resultCb) {

		accessToken = prefs.getString("access_token", null);
		userId = prefs.getString("facebook_user_id", null);

		// The data service starts both requests at once. Their replies can arrive in either order
		// and are joined by dataFinished and headerFinished.
		if (mServiceName.equals("CMS_FACEBOOK_DATA_GET")) {
			resultCallback = resultCb;
			getUserInfo();
			getPostsData();

		} else if (mServiceName.equals("CMS_FACEBOOK_COMMENTS_GET")) {
			getComments(resultCb);
		} else if (mServiceName.equals("CMS_FACEBOOK_LIKES_GET")) {
			getLikes(resultCb);
		}

	}

	private void getPostsData() {

		// An override URL, such as a paging "next" link, is fetched unchanged. Otherwise, for
		// example, pageName "acme", take 25 and no posts type give the Graph base plus
		// acme/feed?access_token=T&limit=25.
		String url = mOverrideUrl;
		if (Utils.Strings.isBlankString(url)) {
			if ("posts".equals(mPostSource))
				url = getGraphUrl() + facebookProfileName + "/posts?access_token=" + accessToken + "&limit=" + mTake;
			else
				url = getGraphUrl() + facebookProfileName + "/feed?access_token=" + accessToken + "&limit=" + mTake;
		}
		AQuery aq = new AQuery(context);

		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// A null json means the request failed or the reply could not be parsed, and the
				// call ends with fail.
				if (json != null) {
					try {
						JSONArray data = new JSONArray();
						JSONArray posts = json.optJSONArray("data");
						for (int i = 0; i < posts.length(); i++) {

							JSONObject post = posts.getJSONObject(i);
							JSONObject resultPost = new JSONObject();

							resultPost.putOpt("icon", post.optString("icon", ""));
							// Every post is marked likeable and commentable, whatever the reply
							// says.
							resultPost.putOpt("likeable", true);
							resultPost.putOpt("commentable", true);

							resultPost.putOpt("time", Utils.DateTime.dateToLong(DATE_FORMAT, post.optString("created_time", "")));
							resultPost.putOpt("videoUrl", post.optString("source", ""));
							resultPost.putOpt("link", post.optString("link", ""));
							resultPost.putOpt("name", post.optString("name", ""));
							JSONObject likes = post.optJSONObject("likes");
							// A "count" field is used as given. Otherwise the count is the size of
							// the returned likes page, and wasLiked is set when any liker id
							// equals the stored user id.
							if (likes != null) {
								if (likes.has("count"))
									resultPost.putOpt("likesCount", likes.optInt("count"));
								else {
									JSONArray likesArray = likes.optJSONArray("data");
									if (likesArray != null) {
										for (int j = 0; j < likesArray.length(); j++) {
											if (likesArray.getJSONObject(j).optString("id", "").equals(userId)) {
												resultPost.putOpt("wasLiked", true);
											}
										}
										resultPost.putOpt("likesCount", likesArray.length());
									} else
										resultPost.putOpt("likesCount", 0);
									JSONObject paging = likes.optJSONObject("paging");
									// A "next" link means more likes exist than were counted. For
									// example, 25 returned with a next page gives likesCount 25
									// with likesPlusSign true.
									if (paging != null && paging.has("next"))
										resultPost.putOpt("likesPlusSign", true);
									else
										resultPost.putOpt("likesPlusSign", false);

								}
							}
							JSONObject comments = post.optJSONObject("comments");
							if (comments != null) {
								// commentCount is the number of comments in this page of the
								// post's comments, not a total.
								resultPost.putOpt("commentCount", comments.optJSONArray("data").length());
								JSONObject paging = comments.optJSONObject("paging");
								if (paging.has("next"))
									resultPost.putOpt("commentsPlusSign", true);
								else
									resultPost.putOpt("commentsPlusSign", false);
							}
							String type = post.optString("type", "");
							resultPost.putOpt("type", type);
							// Only photo posts get a largeImage, built from the object_id as a
							// picture URL carrying the token. For other posts putOpt receives
							// null, which adds nothing, so the key is absent.
							if (type.equals("photo")) {
								String picture = getGraphUrl() + post.optString("object_id") + "/picture?access_token=" + accessToken;
								resultPost.putOpt("largeImage", picture);
							} else
								resultPost.putOpt("largeImage", null);
							JSONObject socialInfo = new JSONObject();
							socialInfo.putOpt("shortDesc", post.optString("message", ""));
							// socialId prefixes the Graph id with "Facebook:", so id "12_34"
							// becomes "Facebook:12_34".
							socialInfo.putOpt("socialId", "Facebook:" + post.optString("id", ""));
							socialInfo.putOpt("imageUrl", post.optString("picture", ""));
							socialInfo.putOpt("url", post.optString("link", ""));

							resultPost.putOpt("socialInfo", socialInfo);
							resultPost.putOpt("message", post.optString("message", ""));
							resultPost.putOpt("image", post.optString("picture", ""));
							resultPost.putOpt("id", post.optString("id", ""));
							// putOpt ignores null values, so selected and shareInfo never appear
							// as keys.
							resultPost.putOpt("selected", null);
							resultPost.putOpt("items", new JSONArray());
							resultPost.putOpt("fromPicture", post.optString("picture", ""));
							resultPost.putOpt("shareInfo", null);
							JSONObject fromOrigin = post.optJSONObject("from");
							if (fromOrigin != null) {
								resultPost.putOpt("fromName", fromOrigin.optString("name", ""));
								JSONObject from = new JSONObject();
								from.putOpt("id", fromOrigin.optString("id", ""));
								from.putOpt("category", fromOrigin.optString("category", ""));
								from.putOpt("name", fromOrigin.optString("name", ""));
								resultPost.putOpt("from", from);
							}
							data.put(resultPost);
						}
						// The reply's paging object is passed through, so a caller can fetch the
						// next page by giving its URL as the override.
						JSONObject pagingObject = json.optJSONObject("paging");
						resultJson.putOpt("paging", pagingObject);
						resultJson.putOpt("data", data);

						// Hands over to the join; success is delivered only after the page info
						// has also arrived.
						dataFinished();
					} catch (JSONException e) {
						e.printStackTrace();
						Utils.Log.v(getClass().getName(), "JSON Error in execute service CMS_FACEBOOK_DATA_GET ");
						resultCallback.fail("Error when trying to retrieve feed data");
					}
				} else {
					Utils.Log.v(getClass().getName(), "Error when trying to retrieve feed data");
					resultCallback.fail("Error when trying to retrieve feed data");
				}
			}
		});
	}

	private void getUserInfo() {

		// Requests the page named in the params; its id, category, likes and name are copied into
		// resultJson.
		String url = getGraphUrl() + facebookProfileName + "?access_token=" + accessToken;
		AQuery aq = new AQuery(context);

		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {
					try {
						// putOpt with a null value adds nothing, so no error key is written.
						// maxAge 900 and success true are set on the outer object.
						finalJson.putOpt("error", null);
						finalJson.putOpt("maxAge", 900);
						finalJson.putOpt("success", true);
						String facebookPageId = json.optString("id", "");

						resultJson.putOpt("id", facebookPageId);
						resultJson.putOpt("category", json.optString("category", ""));
						resultJson.putOpt("likes", json.optInt("likes", 0));
						resultJson.putOpt("name", json.optString("name", ""));
						// The page picture URL is built from the returned id, not from the page
						// name.
						String picture = getGraphUrl() + facebookPageId + "/picture?access_token=" + accessToken;
						resultJson.putOpt("picture", picture);
						headerFinished();
					} catch (JSONException e) {
						e.printStackTrace();
						Utils.Log.v(getClass().getName(), "JSON Error in execute service CMS_FACEBOOK_USER_GET ");
					}
				} else {
					Utils.Log.v(getClass().getName(), "Error when trying to retrieve user data");
					resultCallback.fail("Error when trying to retrieve user data");
				}
			}
		});
	}

	// The result is delivered once both the page info and the posts requests have completed
	synchronized private void dataFinished() {
		// Synchronized so that checking one flag and setting the other cannot interleave. For
		// example, posts arrive first and set dataFlag, then headerFinished sees it and delivers.
		if (headerFlag)
			resultCallback.success(finalJson);
		else
			dataFlag = true;
	}

	synchronized private void headerFinished() {
		// Mirror of dataFinished: whichever of the two replies lands second delivers finalJson.
		if (dataFlag)
			resultCallback.success(finalJson);
		else
			headerFlag = true;
	}

	private void getComments(CallBack<JSONObject> resultCb) {

		resultCallback = resultCb;
		// summary=true asks the Graph API for a summary object, which is read below as the total
		// comment count.
		String url = Utils.Strings.isBlankString(mOverrideUrl) ? getGraphUrl() + mPostId + "/comments?access_token=" + accessToken + "&limit=" + mTake + "&summary=true"
				: mOverrideUrl;
		AQuery aq = new AQuery(context);

		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {

					try {

						JSONArray data = new JSONArray();

						JSONArray comments = json.optJSONArray("data");
						for (int i = 0; i < comments.length(); i++) {
							JSONObject comment = comments.getJSONObject(i);
							JSONObject resultcomment = new JSONObject();
							// getJSONObject throws when a comment lacks "from", and that aborts
							// the whole conversion into the catch.
							JSONObject from = comment.getJSONObject("from");
							resultcomment.putOpt("fromName", from.optString("name", ""));
							// This local userId is the commenter's id and hides the field of the
							// same name inside the loop.
							String userId = from.optString("id", "");

							String picture = getGraphUrl() + userId + "/picture?access_token=" + accessToken;
							resultcomment.putOpt("profilePicture", picture);
							resultcomment.putOpt("message", comment.optString("message", ""));
							resultcomment.putOpt("objectId", comment.optString("id", ""));
							resultcomment.putOpt("time", Utils.DateTime.dateToLong(DATE_FORMAT, comment.optString("created_time", "")));
							data.put(resultcomment);
						}
						JSONObject pagingObject = json.optJSONObject("paging");
						resultJson.putOpt("paging", pagingObject);
						resultJson.putOpt("data", data);
						JSONObject summaryObject = json.optJSONObject("summary");
						// total_comments_count comes from the summary, so it can exceed the number
						// of comments in data, for example 140 against 25 listed.
						resultJson.putOpt("total_comments_count", summaryObject.optInt("total_count"));

						finalJson.putOpt("error", null);
						finalJson.putOpt("maxAge", 900);
						finalJson.putOpt("success", true);
						resultCallback.success(finalJson);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Utils.Log.v(getClass().getName(), "Error when trying to retrieve comments data");
					resultCallback.fail("Error when trying to retrieve comments data");
				}

			}
		});
	}

	private void getLikes(CallBack<JSONObject> resultCb) {
		resultCallback = resultCb;
		// Only the summary's total_count is used; the list of likers in the reply is not read.
		String url = getGraphUrl() + mPostId + "/likes?access_token=" + accessToken + "&summary=true";
		AQuery aq = new AQuery(context);

		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {
					try {
						JSONObject summaryObject = json.optJSONObject("summary");
						resultJson.putOpt("total_likes_count", summaryObject.optInt("total_count"));

						finalJson.putOpt("error", null);
						finalJson.putOpt("maxAge", 900);
						finalJson.putOpt("success", true);
						resultCallback.success(finalJson);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Utils.Log.v(getClass().getName(), "Error when trying to retrieve comments data");
					resultCallback.fail("Error when trying to retrieve comments data");
				}

			}
		});
	}

	@Override
	public String getCacheKey() {
		
		// A next page is cached under its own URL, so it never replaces the first page
		if (!Utils.Strings.isBlankString(mOverrideUrl))
			return mOverrideUrl;

		// The data key picks /posts or /feed just as getPostsData does, so the two sources cache
		// apart. The token is part of every key, so a new token starts a new cache entry.
		if (mServiceName.equals("CMS_FACEBOOK_DATA_GET"))
			return getGraphUrl() + facebookProfileName + ("posts".equals(mPostSource) ? "/posts" : "/feed") + "?access_token=" + accessToken + "&limit=" + mTake;

		else if (mServiceName.equals("CMS_FACEBOOK_COMMENTS_GET"))
			return getGraphUrl() + mPostId + "/comments?access_token=" + accessToken + "&limit=" + mTake;

		else if (mServiceName.equals("CMS_FACEBOOK_LIKES_GET"))
			return getGraphUrl() + mPostId + "/likes?access_token=" + accessToken + "&limit=" + mTake;
		// An unknown service name gets an empty key.
		return "";		
	}

}
