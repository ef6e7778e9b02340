/*
 * Reads and writes typed values in one private SharedPreferences file opened through the XApp
 * application instance, shared by all callers through a lazily created singleton. Each save opens
 * its own editor and commits that single key synchronously, so the value is written before the
 * call returns rather than in the background.
 */
package com.ft.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.milevia.ui.XApp;

public class CommonSettings {

	private static final String SETTINGS_NAME = "opennewsAppPrefs";

	private static CommonSettings sInstance;

	public static CommonSettings getInstance() {
		if (sInstance == null)
			sInstance = new CommonSettings();
		return sInstance;
	}

	/**
	 * getSharedPreferences is called on XApp.getInstance(), so the first getInstance call must
	 * come after that instance exists or it throws NullPointerException.
	 */
	protected CommonSettings() {
		mSharedPrf = XApp.getInstance().getSharedPreferences(SETTINGS_NAME,
				Context.MODE_PRIVATE);
	}

	private SharedPreferences mSharedPrf;

	/**
	 * A null value throws NullPointerException when it is unboxed for putBoolean.
	 */
	public void saveBool(String key, Boolean value) {
		SharedPreferences.Editor sharedata = mSharedPrf.edit();
		sharedata.putBoolean(key, value).commit();
	}

	public boolean readBool(String key, boolean defaultValue) {
		return mSharedPrf.getBoolean(key, defaultValue);
	}

	/**
	 * Missing keys read as false; likewise readStr without a default gives null and readInt gives
	 * 0.
	 */
	public boolean readBool(String key) {
		return mSharedPrf.getBoolean(key, false);
	}

	public void saveStr(String key, String value) {
		SharedPreferences.Editor sharedata = mSharedPrf.edit();
		sharedata.putString(key, value);
		sharedata.commit();
	}

	public String readStr(String key) {
		return mSharedPrf.getString(key, null);
	}

	public String readStr(String key, String localValue) {
		return mSharedPrf.getString(key, localValue);
	}

	public void saveInt(String key, int value) {
		SharedPreferences.Editor sharedata = mSharedPrf.edit();
		sharedata.putInt(key, value);
		sharedata.commit();
	}

	public int readInt(String key) {
		return mSharedPrf.getInt(key, 0);
	}

	public int readInt(String key, int defaultValue) {
		return mSharedPrf.getInt(key, defaultValue);
	}

	public long readLong(String key, long defaultValue) {
		return mSharedPrf.getLong(key, defaultValue);
	}

	public void saveLong(String key, long value) {
		SharedPreferences.Editor sharedata = mSharedPrf.edit();
		sharedata.putLong(key, value);
		sharedata.commit();
	}
}
