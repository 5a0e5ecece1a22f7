// Stand-in for LinkedIn-J (com.google.code.linkedinapi): a member's profile; fields that were not
// asked for are null.
package com.google.code.linkedinapi.schema;

public class Person {
	private final String mId;
	private final String mFirstName;
	private final String mLastName;
	private final String mPictureUrl;
	private final String mHeadline;
	private final String mIndustry;
	private final String mCurrentStatus;

	public Person(String id, String firstName, String lastName, String pictureUrl, String headline,
			String industry, String currentStatus) {
		mId = id;
		mFirstName = firstName;
		mLastName = lastName;
		mPictureUrl = pictureUrl;
		mHeadline = headline;
		mIndustry = industry;
		mCurrentStatus = currentStatus;
	}

	public String getId() { return mId; }
	public String getFirstName() { return mFirstName; }
	public String getLastName() { return mLastName; }
	public String getPictureUrl() { return mPictureUrl; }
	public String getHeadline() { return mHeadline; }
	public String getIndustry() { return mIndustry; }
	public String getCurrentStatus() { return mCurrentStatus; }
}
