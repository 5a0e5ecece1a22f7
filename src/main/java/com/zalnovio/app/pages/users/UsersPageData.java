/*
 * Turns a JSON users response into a list of user entries for a users page.
 * UsersListData.parseData reads the total count from the metaData object, then maps each element
 * of the models array to a UserEntry with Gson and keeps the total for getTotal.
 */
package com.zalnovio.app.pages.users;

import com.zalnovio.app.data.BaseListData;
import com.zalnovio.app.data.BasePageData;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersPageData extends BasePageData{

	public static class UserEntry {
		
		/**
		 * Filled by Gson from the JSON field of the same name.
		 */
		String img;
		
		public String getUserImage(){
			return img;
		}
	}
	
	public static class UsersListData extends BaseListData{
		
		private static final String KEY_TOTAL = "total";
		
		/**
		 * Set only when parseData gets non-null data with a readable metaData total; otherwise it
		 * keeps its previous value, 0 at first.
		 */
		private int mTotal;

		@Override
		protected ArrayList<?> parseData(JSONObject data, int requestType) {
			
			ArrayList<UserEntry> usersList = new ArrayList<UsersPageData.UserEntry>();
			
			try {

				Gson gson = new Gson();
				
				if (data != null){
					
					// Read before the models array, so a missing metaData throws and an empty list
					// is returned.
					mTotal = data.getJSONObject("metaData").getInt(KEY_TOTAL);
					
					JSONArray usersArr = data.getJSONArray("models");
					
					int usersArrLen = usersArr.length();
					
					for (int i= 0; i < usersArrLen;i++){
						
						UserEntry entry = gson.fromJson(usersArr.get(i).toString(), UserEntry.class);
								
						
						usersList.add(entry);
						
					}
				}
				
			} catch (JSONException e) {
			}
			
			// A JSONException partway through the loop still returns the entries added before it.
			return usersList;
		}
		
		public int getTotal(){
			return mTotal;
		}
	}
	
	
}
