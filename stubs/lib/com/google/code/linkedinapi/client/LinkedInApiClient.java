// Stand-in for LinkedIn-J (com.google.code.linkedinapi): the API client of one signed-in member.
package com.google.code.linkedinapi.client;

import com.google.code.linkedinapi.client.enumeration.ProfileField;
import com.google.code.linkedinapi.schema.Person;

import java.util.Set;

public interface LinkedInApiClient {
	public Person getProfileForCurrentUser(Set<ProfileField> profileFields);
}
