/*
 * Process-wide wrapper around one private SharedPreferences file, offering typed read and save
 * calls by key.
 */
package com.milevia.api.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.milevia.ui.XApp;

public class BaseSettings 
{
	private static final String SETTINGS_NAME = "FTGBAppPrefs";
	private SharedPreferences mSharedPrf;
	
	private static BaseSettings sInstance;
	/**
	 * Created lazily on first call. XApp.getInstance() must already be available, because the
	 * constructor opens the preferences through it.
	 */
	public static BaseSettings getInstance()
	{
		if(sInstance == null)
			sInstance = new BaseSettings();
		return sInstance;
	}

	protected BaseSettings()
	{
		mSharedPrf = XApp.getInstance().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * apply() changes the in-memory value at once and writes to disk in the background. A null
	 * Boolean fails while unboxing.
	 */
	public void saveBool(String key, Boolean value)
	{
		mSharedPrf.edit().putBoolean(key, value).apply();
	}
	
	public boolean readBool(String key, boolean defaultValue)
	{
		return mSharedPrf.getBoolean(key, defaultValue);
	}
	
	public boolean readBool(String key)
	{
		return mSharedPrf.getBoolean(key, false);
	}
	
	public void saveStr(String key, String value)
	{
		mSharedPrf.edit().putString(key, value).apply();
	}
	
	/**
	 * Returns null when the key was never saved.
	 */
	public String readStr(String key)
	{
		return mSharedPrf.getString(key, null);
	}
	
	public void saveInt(String key, int value)
	{
		mSharedPrf.edit().putInt(key, value).apply();
	}
	
	/**
	 * Missing keys read as 0; the other overload lets the caller choose the default.
	 */
	public int readInt(String key)
	{
		return mSharedPrf.getInt(key, 0);
	}
	
	public int readInt(String key, int defaultValue)
	{
		return mSharedPrf.getInt(key, defaultValue);
	}
	
	public long readLong(String key, long defaultValue)
	{
		return mSharedPrf.getLong(key, defaultValue);
	}
	
	public void saveLong(String key, long value)
	{
		mSharedPrf.edit().putLong(key, value).apply();
	}
}
