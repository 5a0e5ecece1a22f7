// Stand-in for LinkedIn-J (com.google.code.linkedinapi), a client of the LinkedIn sign-in service,
// which is not rebuilt: the profile fields the app asks for.
package com.google.code.linkedinapi.client.enumeration;

public enum ProfileField {
	FIRST_NAME, LAST_NAME, PICTURE_URL, ID, HEADLINE, INDUSTRY, CURRENT_STATUS, SUMMARY, NUM_RECOMMENDERS
}
