/*
 * Declares loading a named-service map from a URL and looking up each service's URL, method and
 * reload interval by name.
 */
package com.zalnovio.app.core.services;

import org.json.JSONObject;

public interface IServiceMap {

	public void getServiceMap(String serviceMapUrl, final CallBack<JSONObject> callBack);

	public IServiceMapEntry getServiceEntry(String name);

	public interface IServiceMapEntry {

		public String getUrl();

		public int getReloadInterval();

		public String getMethod();

	}

}
