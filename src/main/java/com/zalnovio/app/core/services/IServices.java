/*
 * Declares running named services with a chosen cache policy, optional POST parameters, headers
 * and timeout. It also declares per-service overrides and a switch that turns off cache reads.
 */
package com.zalnovio.app.core.services;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IServices {

	/**
	 * In ServicesImpl, both hit-and-run types return a cached item at once and contact the network
	 * only when that item has expired, and the silent type then withholds the network result.
	 * Force-network ignores the cache for the answer. Hit-on-network-fail goes to the network
	 * first and returns the cached item only if the network fails.
	 */
	public final static int EXEC_TYPE_HIT_AND_RUN = 0;
	public final static int EXEC_TYPE_HIT_AND_RUN_SILENT = 1;
	public final static int EXEC_TYPE_FORCE_NETWORK = 2;
	public final static int EXEC_TYPE_HIT_ON_NETWORK_FAIL = 3;

	/**
	 * Values that ServicesImpl puts under dataSource: a still-valid cache item, an expired cache
	 * item, or a fresh network result.
	 */
	public final static int RESULT_TYPE_CACHE_VALID = 0;
	public final static int RESULT_TYPE_CACHE_INVALID = 1;
	public final static int RESULT_TYPE_CACHE_NETWORK = 2;


	public void setOverrideServices(JSONArray services);

	public void executeService(String serviceName, JSONObject params, final CallBack<JSONObject> resultCb, Map<String, Object> postParams, final int executeType, final String overrideServiceUrl, Map<String, String> headers, int timeout) throws Exception;

	public void executeService(String serviceName, JSONObject params, final CallBack<JSONObject> resultCb, Map<String, Object> postParams, final int executeType, final String overrideServiceUrl, Map<String, String> headers)throws Exception;

	public void executeService(String serviceName, JSONObject params, final CallBack<JSONObject> resultCb, Map<String, Object> postParams, final int executeType, final String overrideServiceUrl, int timeout) throws Exception;

	public void executeService(String serviceName, JSONObject params, CallBack<JSONObject> resultCb, Map<String, Object> postParams, int executeType, String overrideServiceUrl) throws Exception;

	public void setForceNoCache(boolean forceNoCache);

}
