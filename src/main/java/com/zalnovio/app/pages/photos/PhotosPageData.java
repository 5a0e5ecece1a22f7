/*
 * Page data for a photos page whose list parser turns each object in the content's "models" JSON
 * array into a PhotosEntry through Gson, each entry exposing a medium image string.
 */
package com.zalnovio.app.pages.photos;

import com.zalnovio.app.data.BaseListData;
import com.zalnovio.app.data.BasePageData;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotosPageData extends BasePageData
{
	public static class PhotosListData extends BaseListData 
	{
		private static final String KEY_MODELS = "models";

		@Override
		protected ArrayList<?> parseData(JSONObject content, int pageType) 
		{
			// A null content yields null rather than an empty list.
			if (content == null) return null; 
			
			Gson gson = new Gson();
			ArrayList<PhotosEntry> photosEntries = new ArrayList<PhotosEntry>();
			// If "models" is missing or an element is not an object, the JSONException ends the
			// loop and the entries parsed so far are returned.
			try 
			{
				JSONArray models = content.getJSONArray(KEY_MODELS);
	
				for (int i = 0; i < models.length(); i++) 
				{
					JSONObject model = models.getJSONObject(i);				
					PhotosEntry photosEntry = gson.fromJson(model.toString(), PhotosEntry.class);
					photosEntries.add(photosEntry);				
				}
			} 
			catch (JSONException e) 
			{ 
			}
			return photosEntries;
		}
	}
	
	/**
	 * Gson fills mediumImage from the JSON key with the same name.
	 */
	public class PhotosEntry 
	{
		String mediumImage;

		public String getMediumImage() 
		{
			return mediumImage;
		}
	}
}
