/*
 * A feedback entry stored as a Bmob object, carrying the app version, a device id, the question
 * text with its time, and a reply; entries compare by their id field.
 */
package com.milevia.firebase;

import cn.bmob.v3.BmobInstallation;
import cn.bmob.v3.BmobObject;

import com.milevia.ui.XApp;

import java.util.UUID;

public class FeedBack extends BmobObject {

	public String id;
	public String BID;//设备BMOB ID;
	public String version;
	public boolean replyReadFlag;
	public long questionDate;
	public String questContent;
	public String reply;
	
	/**
	 * Replaces the random id with the content's hash, so two entries with the same text are equal;
	 * content must be non-null.
	 */
	public void setQuestContent(String content) {
		this.questContent = content;
		this.id = String.valueOf(content.hashCode());
	}
	
	public FeedBack() {
		version = XApp.getInstance().getLocalVersionName() + "(" + XApp.getInstance().getLocalVersionCode() + ")";
		replyReadFlag = false;
		id = UUID.randomUUID().toString();
		BID = "dd:" + new BmobInstallation().getInstallationId();
	}
	
	/**
	 * The timestamp is set only here; the plain constructor leaves questionDate at 0.
	 */
	public static FeedBack getNewFeedBack() {
		FeedBack feedback = new FeedBack();
		feedback.questionDate = System.currentTimeMillis();
		return feedback;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == this)
			return true;
		if(!(o instanceof FeedBack))
			return false;
		if(this.id != null && this.id.equals(((FeedBack)o).id)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}
}
