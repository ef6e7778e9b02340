/*
 * Process-wide holder of fixed client identity values such as version, channel and ids, filled by
 * init when the singleton is first created. Each getter calls init again if its field is empty, so
 * setting the version name to null or an empty string is undone on the next getVersionName.
 */
package com.milevia.xw.ui.util.client;

import android.text.TextUtils;

public class ClientParams {
	private static ClientParams clientParams = null;

	private  String mCnid;
	private String mVersionName;
	private String mApplicationName;
	private String mUmengChannel;
	private  String mSvnCode;
	private int mVersionCode = -1;
	private String uid = "5460334";

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static final synchronized ClientParams Instance() {
		if (clientParams == null) {
			clientParams = new ClientParams();
			clientParams.init();
		}

		return clientParams;
	}

	public  ClientParams setVersionName(String versionName) {
		mVersionName = versionName;
		return this;
	}

	/**
	 * init overwrites every field it sets, including a version name set earlier with
	 * setVersionName.
	 */
	public void init() {
		mVersionName = "2.1.0";
		mVersionCode = 70;
		mApplicationName = "cxb";
		mCnid = "1062";
		 mSvnCode = "8546";
		mUmengChannel = "FreeShu_damai7";

	}

	public String getCnid() {
		if (TextUtils.isEmpty(mCnid)) {
			init();
		}
		return mCnid;
	}

	public String getVersionName() {
		if (TextUtils.isEmpty(mVersionName)) {
			init();
		}
		return mVersionName;
	}

	public String getApplicationName()
	{
		if (TextUtils.isEmpty(mApplicationName)) {
			init();
		}
		return mApplicationName;
	}

	public String getUmengChannel()
	{
		if (TextUtils.isEmpty(mUmengChannel)) {
			init();
		}
		return mUmengChannel;
	}
	
	public int getVersionCode() {
		// -1 is the unset marker, since the field starts at -1.
		if (mVersionCode == -1) {
			init();
		}
		return mVersionCode;
	}

	public String getUid() {
		return uid;
	}


	public String getPkgName() {
		return  "com.mianfeia.book";
	}
}
