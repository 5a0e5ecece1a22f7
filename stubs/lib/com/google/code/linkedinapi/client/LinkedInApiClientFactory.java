// Stand-in for LinkedIn-J (com.google.code.linkedinapi), which is not rebuilt: its clients answer
// from the stand-in with no network. The profile is the stand-in's member "LinkedIn Member",
// whose id is taken from the access token, with only the asked-for fields filled (it has no picture).
package com.google.code.linkedinapi.client;

import com.google.code.linkedinapi.client.enumeration.ProfileField;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.schema.Person;

import java.util.Set;

public class LinkedInApiClientFactory {

	private LinkedInApiClientFactory() {
	}

	public static LinkedInApiClientFactory newInstance(String consumerKey, String consumerSecret) {
		return new LinkedInApiClientFactory();
	}

	public LinkedInApiClient createLinkedInApiClient(final LinkedInAccessToken accessToken) {
		return new LinkedInApiClient() {
			@Override
			public Person getProfileForCurrentUser(Set<ProfileField> fields) {
				String id = Integer.toHexString(accessToken.getToken().hashCode());
				return new Person(
						fields.contains(ProfileField.ID) ? id : null,
						fields.contains(ProfileField.FIRST_NAME) ? "LinkedIn" : null,
						fields.contains(ProfileField.LAST_NAME) ? "Member" : null,
						null,
						fields.contains(ProfileField.HEADLINE) ? "Member of the stand-in network" : null,
						fields.contains(ProfileField.INDUSTRY) ? "Software" : null,
						fields.contains(ProfileField.CURRENT_STATUS) ? "" : null);
			}
		};
	}
}
