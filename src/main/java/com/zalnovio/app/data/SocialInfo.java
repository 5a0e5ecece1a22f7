/*
 * Holds the texts and links used when sharing content, filled from a JSON object by build or
 * through setters. Several getters fall back when their own field is null: email subject and
 * Twitter title use the title, email body and Facebook description use the short description, and
 * the dialog title uses a translated string. The fallbacks are applied at read time, so setting a
 * field back to null restores its fallback.
 */
package com.zalnovio.app.data;

import com.zalnovio.app.LocalizationManager;

import org.json.JSONObject;

public class SocialInfo{

	private static final String IMAGE_URL_KEY = "imageUrl";
	private static final String DIALOG_TITLE_KEY = "dialogTitle";
	private static final String TWITTER_TITLE_KEY = "twitterTitle";
	private static final String FB_DESC_KEY = "fbDesc";
	private static final String SHORT_DESC_KEY = "shortDesc";
	private static final String TITLE_KEY = "title";
	private static final String EMAIL_SUBJECT_KEY = "emailSubject";
	private static final String URL_KEY = "url";
	private static final String EMAIL_BODY_KEY = "emailBody";
	private static final String TWITTER_FROM_KEY = "twitterFrom";

	
	private String title;
	private String shortDesc;
	private String dialogTitle;
	private String url;
	private String imageUrl;
	private String emailSubject;
	private String emailBody;
	private String fbDesc;
	private String twitterTitle;
	private String twitterFrom;
	
	/**
	 * Returns null for a null object, otherwise a new instance with each of the ten keys read.
	 * isNull is true both for a missing key and for an explicit JSON null, so either leaves the
	 * field null; any other value goes through optString, which turns a non-string value such as a
	 * number into its text form.
	 */
	public static SocialInfo build(JSONObject socialInfo) {
		
		// Get Parameters
		SocialInfo s = null;
		if (socialInfo != null) {
			s = new SocialInfo();

			s.title = socialInfo.isNull(TITLE_KEY) ? null
					: socialInfo.optString(TITLE_KEY, null);
			s.shortDesc = socialInfo.isNull(SHORT_DESC_KEY) ? null
					: socialInfo.optString(SHORT_DESC_KEY, null);
			s.dialogTitle = socialInfo.isNull(DIALOG_TITLE_KEY) ? null
					: socialInfo.optString(DIALOG_TITLE_KEY, null);
			s.imageUrl = socialInfo.isNull(IMAGE_URL_KEY) ? null
					: socialInfo.optString(IMAGE_URL_KEY, null);
			s.url = socialInfo.isNull(URL_KEY) ? null : socialInfo.optString(URL_KEY,
					null);
			s.emailSubject = socialInfo.isNull(EMAIL_SUBJECT_KEY) ? null
					: socialInfo.optString(EMAIL_SUBJECT_KEY, null);
			s.emailBody = socialInfo.isNull(EMAIL_BODY_KEY) ? null
					: socialInfo.optString(EMAIL_BODY_KEY, null);
			s.twitterTitle = socialInfo.isNull(TWITTER_TITLE_KEY) ? null
					: socialInfo.optString(TWITTER_TITLE_KEY, null);
			s.twitterFrom = socialInfo.isNull(TWITTER_FROM_KEY) ? null
					: socialInfo.optString(TWITTER_FROM_KEY, null);
			s.fbDesc = socialInfo.isNull(FB_DESC_KEY) ? null : socialInfo.optString(
					FB_DESC_KEY, null);

		}
		return s;
	}
	
	public String getTwitterFrom() {
		return twitterFrom;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getEmailBody() {
		// With only {"title":"News","shortDesc":"Hi"} read, this returns "Hi", getEmailSubject
		// returns "News" and getFbDesc returns "Hi"; if shortDesc is missing too, this returns
		// null.
		return emailBody == null ? shortDesc : emailBody;
	}
	
	public String getTwitterTitle() {
		return twitterTitle == null ? title : twitterTitle;
	}
	
	public String getFbDesc() {
		return fbDesc == null ? shortDesc : fbDesc;
	}
	
	public String getEmailSubject(){
		return emailSubject == null ? title : emailSubject;
	}
	
	public String getUrl(){
		return url;
	}
	
	public String getImageUrl(){
		return imageUrl;
	}
	
	public String getDialogTitle(){
		// The fallback is looked up on every call through the LocalizationManager singleton with
		// the key TitleShareVia and a null second argument, and it is never stored in dialogTitle.
		return dialogTitle == null ? LocalizationManager.getInstance().getTranslatedString("TitleShareVia", null) : dialogTitle;
	}
	
	public String getShortDesc(){
		return shortDesc;
	}
		
	public void setTwitterFrom(String twitterFrom){ this.twitterFrom = twitterFrom; }
	public void setTitle(String title){ this.title = title;}
	public void setEmailBody(String emailBody){ this.emailBody = emailBody; }
	public void setTwitterTitle(String twitterTitle){ this.twitterTitle = twitterTitle; }
	public void setFbDesc(String fbDesc){ this.fbDesc = fbDesc; }
	public void setEmailSubject(String emailSubject){ this.emailSubject = emailSubject; }
	public void setUrl(String url){ this.url = url; }
	public void setDialogTitle(String dialogTitle){ this.dialogTitle = dialogTitle; }
	public void setShortDesc(String shortDesc){ this.shortDesc = shortDesc; }
	
	
}
