/*
 * Carries nine share texts and links as plain string properties, each with a getter and a setter
 * and no validation, defaults or derived values. Nothing in the class ties the fields together, so
 * any subset may be set and the rest stay null.
 */
package com.zalnovio.app.data;

public class ShareInfo {

	private String mTitle;
	private String mShortDescription;
	private String mTwitterTitle;
	private String mDialogTitle;
	private String mTwitterFrom;
	private String mUrl;
	private String mFacebookDescription;
	private String mEmailBody;
	private String mEmailSubject;
	/**
	 * Every getter returns its field as stored, null until its setter runs; unlike SocialInfo, no
	 * getter here falls back to another field when its own is empty.
	 */
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}
	public String getTwitterFrom() {
		return mTwitterFrom;
	}
	public void setTwitterFrom(String mTwitterFrom) {
		this.mTwitterFrom = mTwitterFrom;
	}
	public String getEmailBody() {
		return mEmailBody;
	}
	public void setEmailBody(String mEmailBody) {
		this.mEmailBody = mEmailBody;
	}
	public String getTwitterTitle() {
		return mTwitterTitle;
	}
	public void setTwitterTitle(String mTwitterTitle) {
		this.mTwitterTitle = mTwitterTitle;
	}
	public String getFacebookDescription() {
		return mFacebookDescription;
	}
	public void setFacebookDescription(String mFacebookDescription) {
		this.mFacebookDescription = mFacebookDescription;
	}
	public String getEmailSubject() {
		return mEmailSubject;
	}
	public void setEmailSubject(String mEmailSubject) {
		this.mEmailSubject = mEmailSubject;
	}
	public String getUrl() {
		return mUrl;
	}
	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}
	public String getDialogTitle() {
		return mDialogTitle;
	}
	public void setDialogTitle(String mDialogTitle) {
		this.mDialogTitle = mDialogTitle;
	}
	public String getShortDescription() {
		return mShortDescription;
	}
	public void setShortDescription(String mShortDescription) {
		this.mShortDescription = mShortDescription;
	}
	
}
