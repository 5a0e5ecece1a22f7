/*
 * Answers the tweet query service by running a twitter4j search on a background AsyncTask. Each
 * tweet becomes a small JSON object, and the result is delivered through onPostExecute on the main
 * thread. The Twitter client is built once per executor from OAuth values set in the constructor.
 * executeService acts only on CMS_TWITTER_QUERY_GET and ignores other names. getCacheKey keys
 * results by service name and query text.
 */
package com.zalnovio.app.core.services.override;

import android.content.Context;
import android.os.AsyncTask;

import com.zalnovio.app.core.services.CallBack;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.URLEntity;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterServiceExecutor extends ServiceExecutor {

	Twitter mTwitter = null;

	public TwitterServiceExecutor(Context context, String serviceName, JSONObject getParams, Map<String, Object> postParams, String overrideUrl, Map<String, String> headers,
			Integer timeout) {
		super(context, serviceName, getParams, postParams, overrideUrl, headers, timeout);

		// The four OAuth values are string constants, so every user of the app searches with the
		// same credentials.
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
		cb.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
		cb.setOAuthAccessToken("YOUR_TWITTER_ACCESS_TOKEN");
		cb.setOAuthAccessTokenSecret("YOUR_TWITTER_ACCESS_TOKEN_SECRET");
		
		Configuration configuration = cb.build();
		TwitterFactory tf = new TwitterFactory(configuration);
		mTwitter = tf.getInstance();
	}

	@Override
	public void executeService(final CallBack<JSONObject> resultCb) {

		if (mServiceName.equals("CMS_TWITTER_QUERY_GET")) {


				new AsyncTask<JSONObject, Integer, JSONObject>() {

					@Override
					protected JSONObject doInBackground(JSONObject... params) {

						JSONObject result = new JSONObject();
						JSONArray tweetsArr = new JSONArray();

						try {

							// mGetParams arrives as params[0]. A missing "query" key throws
							// JSONException, which sets success false and leads to fail("Failed").
							Query query = new Query(params[0].getString("query"));
							QueryResult queryResult = mTwitter.search(query);

							for (twitter4j.Status tweet : queryResult.getTweets()) {

								JSONObject tweetObj = new JSONObject();
								tweetObj.put("icon", tweet.getUser().getProfileImageURL());
								tweetObj.put("description", formatTweetText(tweet.getText(), tweet.getURLEntities()));
								// Creation time is stored in whole seconds: 1,700,000,000,500 ms
								// gives 1,700,000,000.
								tweetObj.put("time", tweet.getCreatedAt().getTime() / 1000);
								tweetObj.put("user", tweet.getUser().getName());
								tweetObj.put("screenName", tweet.getUser().getScreenName());
								tweetsArr.put(tweetObj);
							}

							// The same answer as the service map's query service gives
							result.put("success", true);
							result.put("maxAge", 900);
							result.put("result", new JSONObject().put("statuses", tweetsArr));

						} catch (JSONException e) {

							try {
								result.put("success", false);
							} catch (JSONException e1) {
							}

						} catch (TwitterException e) {

							try {
								result.put("success", false);
							} catch (JSONException e1) {
							}
						}

						return result;
					}

					@Override
					protected void onPostExecute(JSONObject result) {

						try {

							// Runs on the main thread; any result without success true reaches the
							// caller only as the fixed text "Failed".
							if (result.getBoolean("success")) {

								resultCb.success(result);
							} else {

								resultCb.fail("Failed");
							}
						} catch (JSONException e) {
						}
					}
				}.execute(mGetParams);

		}
	}

	@Override
	public String getCacheKey() {

		// Combines service name and query, so query "#news" gives
		// twitter4j:CMS_TWITTER_QUERY_GET:#news; a missing query leaves the last part empty.
		return "twitter4j:" + mServiceName + ":" + mGetParams.optString("query");
	}

	// Wraps mentions, hashtags and the tweet's URLs in anchor tags
	private String formatTweetText(String text, URLEntity[] entityArray) {

		// Because \w* also matches an empty run, a lone @ or # is wrapped too. For example, "hi
		// @bob" becomes hi <a href="@bob">@bob</a>.
		String regExp = "([@#]\\w*)";
		String replace = "<a href=\"$1\">$1</a>";

		String formatted = text;

		formatted = formatted.replaceAll(regExp, replace);

		// Each URL entity's text is then used as a pattern and wrapped the same way, so each link
		// becomes an anchor whose href is its own text.
		for (URLEntity entity : entityArray) {

			regExp = "(" + entity.getURL() + ")";
			formatted = formatted.replaceAll(regExp, replace);
		}

		return formatted;
	}
}
