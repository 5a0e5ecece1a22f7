/*
 * Runs a named service through a ServiceExecutor and answers from, or refreshes, the injected
 * ICacheManager according to the execute type. An OverrideServicesManager can swap the executor
 * class and add parameters for a service; otherwise DefaultServiceExecutor runs. The executor is
 * built by reflection and supplies the cache key. A usable cached item may be delivered first, and
 * a network result is cached for its maxAge before it is delivered.
 */
package com.zalnovio.app.core.services;

import android.content.Context;
import android.util.Pair;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.network.cache.ICacheManager;
import com.zalnovio.app.core.services.override.DefaultServiceExecutor;
import com.zalnovio.app.core.services.override.OverrideServicesManager;
import com.zalnovio.app.core.services.override.ServiceExecutor;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesImpl implements IServices {

	private Context mContext;
	private OverrideServicesManager mOverrideServicesManager;
	private ICacheManager mCacheManager;
	/**
	 * When true, cache reads are skipped, but network results are still written to the cache.
	 */
	private boolean mForceNoCache;

	/**
	 * Private and built reflectively with a Context. The cache manager is resolved here, so
	 * ICacheManager must be registered with Injector before this class is injected.
	 */
	private ServicesImpl(Context context) {
		mContext = context;
		mCacheManager = Injector.getInstance().inject(ICacheManager.class);
	}

	@Override
	public void executeService(String serviceName, JSONObject params, final CallBack<JSONObject> resultCb, Map<String, Object> postParams, final int executeType, final String overrideServiceUrl)  throws Exception {
		// The shorter overloads supply no headers and AjaxCallback.NO_TIMEOUT, then delegate to
		// the full form.
		executeService(serviceName, params, resultCb, postParams, executeType, overrideServiceUrl, null, AjaxCallback.NO_TIMEOUT);
	}

	@Override
	public void executeService(String serviceName, JSONObject params, final CallBack<JSONObject> resultCb, Map<String, Object> postParams, final int executeType, final String overrideServiceUrl, int timeout)  throws Exception {
		executeService(serviceName, params, resultCb, postParams, executeType, overrideServiceUrl, null, timeout);
	}

	@Override
	public void executeService(String serviceName, JSONObject params, final CallBack<JSONObject> resultCb, Map<String, Object> postParams, final int executeType, final String overrideServiceUrl, Map<String, String> headers)  throws Exception {
		executeService(serviceName, params, resultCb, postParams, executeType, overrideServiceUrl, headers, AjaxCallback.NO_TIMEOUT);
	}

	@Override
	public void executeService(String serviceName, JSONObject params, final CallBack<JSONObject> resultCb, Map<String, Object> postParams, final int executeType, final String overrideServiceUrl, Map<String, String> headers, int timeout)  throws Exception {
		// Without a Context nothing runs: the checked Exception reaches the caller and no callback
		// fires.
		if (mContext == null) {
			throw new Exception("Context is null. setContext method should be called once before executeService can be called.");
		}

		Pair<Class<? extends ServiceExecutor>, JSONObject> servicePair;

		if (mOverrideServicesManager != null) {
			servicePair = mOverrideServicesManager.getServiceOverride(serviceName);
		} else {
			servicePair = null;
		}

		// With no override manager, or no override for this name, execution falls back to
		// DefaultServiceExecutor with no extra parameters.
		if (servicePair == null) {
			servicePair = new Pair<Class<? extends ServiceExecutor>, JSONObject>(DefaultServiceExecutor.class, null);
		}

		// Override parameters are written into the caller's params object and replace keys it
		// already has. For example, params {id:5} with override {id:7, lang:"en"} becomes {id:7,
		// lang:"en"}. When params is null, the override object itself is passed on.
		if (servicePair.second != null) {
			if (params != null) {
				Iterator<String> iterator = servicePair.second.keys();
				while (iterator.hasNext()) {
					String nextKey = iterator.next();
					params.put(nextKey, servicePair.second.get(nextKey));
				}
			} else {
				params = servicePair.second;
			}
		}
		// The executor class needs a public constructor with exactly these seven parameter types.
		// The timeout is boxed to Integer, so a constructor taking int would not be found.
		final Constructor<? extends ServiceExecutor> serviceExecutorCtor = servicePair.first.getConstructor(Context.class, String.class, JSONObject.class, Map.class, String.class, Map.class, Integer.class);
		final ServiceExecutor serviceExecutor = serviceExecutorCtor.newInstance(mContext, serviceName, params, postParams, overrideServiceUrl, headers, timeout);
		final String cacheKey = serviceExecutor.getCacheKey();

		// With mForceNoCache the item is null, so neither the early cached answer nor the
		// network-fail fallback can happen.
		final ICacheManager.CacheItem item = mForceNoCache ? null : mCacheManager.getItem(cacheKey);

		boolean shouldExecuteService = true;

		// For example, an item expiring 10 s from now is returned as CACHE_VALID and the service
		// is not run. An expired item is returned as CACHE_INVALID and the service still runs.
		if ((item != null) && (executeType == EXEC_TYPE_HIT_AND_RUN || executeType == EXEC_TYPE_HIT_AND_RUN_SILENT)) {
			// Return cached result
			int resultType = RESULT_TYPE_CACHE_INVALID;

			// if cache item is not expired, we don't need to execute the service in background
			if (item.getExpirationTime() > new Date().getTime()) {
				shouldExecuteService = false;
				resultType = RESULT_TYPE_CACHE_VALID;
			}

			JSONObject result = new JSONObject();
			// The stored response must be JSON object text. If it fails to parse, the exception
			// leaves executeService before any network call is made.
			result.put("data", new JSONObject(item.getResponse()));
			result.put("dataSource", resultType);
			resultCb.success(result);
		}

		if (shouldExecuteService) {
			serviceExecutor.executeService(new CallBack<JSONObject>() {

				@Override
				public void success(JSONObject result) {
					try {
						// The response must carry maxAge in seconds and a result value; maxAge 60
						// expires 60000 ms from now. 1000L keeps the product in long arithmetic.
						// The cache is written before the caller is told.
						int maxAge = result.getInt("maxAge");
						// maxAge is in seconds, as for the service map.
						ICacheManager.CacheItem newItem = new ICacheManager.CacheItem(cacheKey, result.get("result").toString(), new Date().getTime() + 1000L * maxAge);
						mCacheManager.setItem(newItem);

						if ((executeType != EXEC_TYPE_HIT_AND_RUN_SILENT) || (item == null)) {
							// in case of hit and run silent the cached result was already returned
							JSONObject returnJson = new JSONObject();
							returnJson.put("data", result.get("result"));
							returnJson.put("dataSource", RESULT_TYPE_CACHE_NETWORK);
							resultCb.success(returnJson);
						}
					} catch (JSONException e) {
						// A missing maxAge or result lands here and reports fail, whatever the
						// execute type.
						resultCb.fail("failed to parse response.");
					}
				}
				@Override
				public void fail(String errorMsg) {
					// For silent hit-and-run with a cached item, the error is dropped because the
					// caller already has data. Hit-on-network-fail with a cached item answers
					// success with the cached data, marked by a dataFrom field instead of
					// dataSource. If that cached text fails to parse, no callback fires.
					if ((executeType != EXEC_TYPE_HIT_AND_RUN_SILENT) || (item == null)) {
						if (executeType == EXEC_TYPE_HIT_ON_NETWORK_FAIL && item != null) {
							try {
								JSONObject responseFromCache = new JSONObject();
								responseFromCache.put("data", new JSONObject(item.getResponse()));
								responseFromCache.put("dataFrom", "responseFromCache");
								resultCb.success(responseFromCache);
							} catch (JSONException e) { }
						} else {
							resultCb.fail(errorMsg);
						}
					}
				}
			});
		}
	}

	@Override
	public void setOverrideServices(JSONArray services) {
		// Each call replaces the previous override set.
		mOverrideServicesManager = new OverrideServicesManager(services);
	}

	@Override
	public void setForceNoCache(boolean forceNoCache){
		mForceNoCache = forceNoCache;
	}
}
