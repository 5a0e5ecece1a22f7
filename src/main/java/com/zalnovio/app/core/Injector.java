/*
 * Maps an interface class to an implementation class and builds implementations on demand through
 * reflection. registerInjection stores a record per interface holding the implementation class, a
 * singleton flag and an optional Context, and inject looks that record up. inject either builds a
 * fresh instance or returns one kept in mSingletonsMap. Construction uses the no-argument
 * constructor, or the constructor taking one Context when a Context was registered, and private
 * constructors are allowed. An interface must be registered before it is injected.
 */
package com.zalnovio.app.core;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class Injector {

	private static Injector mInstance;

	private HashMap<Class<?>, Injection> mInjectionMap;
	private HashMap<Class<?>, Object> mSingletonsMap;

	private Injector() {
		mInjectionMap = new HashMap<Class<?>, Injection>();
		mSingletonsMap = new HashMap<Class<?>, Object>();
	}

	public static Injector getInstance() {
		if (mInstance == null)
			mInstance = new Injector();
		return mInstance;
	}

	/**
	 * Returns null both for an unregistered interface and when reflective construction fails,
	 * because those exceptions are swallowed. The unchecked cast relies on the registered class
	 * implementing T.
	 */
	public <T> T inject(Class<T> interfaceClass) {
		try {
			if (mInjectionMap.containsKey(interfaceClass)) {
				Injection injection = mInjectionMap.get(interfaceClass);
				if (injection.mIsSingleton) {
					// A singleton is built on the first inject call and stored only if
					// construction succeeds, so a failed build is tried again on the next call.
					if (!mSingletonsMap.containsKey(interfaceClass)) {
						mSingletonsMap.put(interfaceClass, createInstanceFromClass(injection));
					}
					return (T) mSingletonsMap.get(interfaceClass);
				} else {
					return (T) createInstanceFromClass(injection);
				}
			}
		} catch (IllegalAccessException
				| InvocationTargetException
				| InstantiationException
				| NoSuchMethodException e) { }
		return null;
	}

	private Object createInstanceFromClass(Injection injection) throws IllegalAccessException, InvocationTargetException, InstantiationException, NoSuchMethodException {
		Constructor<?> ctor;
		if (injection.mContext == null) {
			ctor = injection.mClass.getDeclaredConstructor();
		} else {
			ctor = injection.mClass.getDeclaredConstructor(Context.class);
		}
		ctor.setAccessible(true);
		return injection.mContext == null ? ctor.newInstance() : ctor.newInstance(injection.mContext);
	}

	public void registerInjection(Class<?> interfaceClass, Class<?> implementationClass, boolean isSingleton, Context context) {
		Injection injection = new Injection();
		injection.mClass = implementationClass;
		injection.mIsSingleton = isSingleton;
		injection.mContext = context;
		// Registering again replaces this record but not a singleton that was already built, and
		// that singleton keeps being returned.
		mInjectionMap.put(interfaceClass, injection);
	}

	public void registerInjection(Class<?> interfaceClass, Class<?> implementationClass, boolean isSingleton) {
		registerInjection(interfaceClass, implementationClass, isSingleton, null);
	}

	private static class Injection {
		private Class<?> mClass;
		private boolean mIsSingleton;
		private Context mContext;
	}

}
