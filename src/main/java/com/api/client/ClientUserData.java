/*
 * Holds one client-side record stored in client_user_data, which reportBookError can send in
 * batches. The static factories tag each record with a numeric type and build its content string.
 */
package com.api.client;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 客户端用户缓存的用户数据
 */
@DatabaseTable(tableName = "client_user_data")
public class ClientUserData implements Serializable {

	/**
	 * This is the database key; only _id, content and type are columns, while appid and id stay in
	 * memory.
	 */
	@DatabaseField(id = true)
	private Integer _id;
	@DatabaseField
	private String content;
	@DatabaseField
	private Integer type;
	private String appid = "YOUR_APP_ID";
	private Integer id;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		// Content is trimmed when set, and null stays null.
		this.content = content == null ? null : content.trim();
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public static ClientUserData instanceForBookOffline(String data) {
		ClientUserData item = new ClientUserData();
		item.type = 2;
		item.setContent(data);
		return item;
	}

	public static ClientUserData instanceForBookError(String bookId) {
		ClientUserData item = new ClientUserData();
		item.type = 3;
		// For bookId "42" the content becomes {bookId:42}, with both key and value unquoted.
		item.setContent("{bookId:" + bookId + "}");
		return item;
	}

	public static ClientUserData instanceForSearchKey(String data) {
		ClientUserData item = new ClientUserData();
		item.type = 4;
		item.setContent(data);
		return item;
	}

	public static ClientUserData instanceForUserReport(String bookId,String data) {
		ClientUserData item = new ClientUserData();
		item.type = 5;
		// For bookId "42" and data "spam" the content becomes {bookId:42,action:"spam"}, with data
		// inserted as it is.
		item.setContent("{bookId:" + bookId + ",action:\"" + data + "\"}");
		return item;
	}

}
