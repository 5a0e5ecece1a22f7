/*
 * Declares the read-only view that the Facebook page screens work with: page data whose feed holds
 * post items, and each post carries its own comments feed. A post also extends the comment
 * interface, so code written for comments accepts posts as well.
 */
package com.zalnovio.app.pages.facebook.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.facebook.FacebookDetailsFragment;

import java.util.List;

public interface IFacebookPageData extends IPageData<IFacebookPageData.IFacebookFeedData>
{
	public interface IFacebookFeedData extends IPageData.IPageFeedData<Void, IFacebookFeedItemData>
	{
		List<IFacebookFeedItemData> getItems();
		IUser getUser();
	}
	
	/**
	 * Both parent interfaces declare getObjectId, so an implementation supplies one method that
	 * serves as the post's id in either role.
	 */
	public interface IFacebookFeedItemData extends IPageData.IPageFeedData<Void, IFacebookCommentsItemData>,IFacebookCommentsItemData
	{
		public String getName();	
		public String getMessage();
		public String getDescription();
		public String getPicture();
		public String getLink();
		public String getVideoUrl();
		public boolean getIsLikeable();
		public boolean getIsCommentable();
		public IPageData.IUser getUser();
		public long getTimeInMilliSeconds();	
		public int getCommentsCount();
		public boolean getCommentsPlusSign();
		void setCommentsPlusSign(Boolean plusSign);
		public boolean getLikesPlusSign();
		void setLikesPlusSign(Boolean plusSign);
		public String getObjectId();
		public SocialInfo getShareInfo();
		/**
		 * The likes count comes back through likesCallback rather than as a return value.
		 */
		public void serviceGetLikesCount(FacebookDetailsFragment.LikesCallback likesCallback);
		void updateComment();
	}
	
	public interface IFacebookCommentsItemData
	{
		public String getObjectId();
		public int getLikeCount();
		public String getFromPicture();
		public String getFromName();
		public String getCommentMessage();
		public long getTime();
		boolean getWasLike();
		void setWasLike(boolean wasLike);
	}
}
